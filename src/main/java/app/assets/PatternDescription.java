package app.assets;

/**
 * Holds the regular expression that a PatternMatcher checks text against.
 */
public interface PatternDescription {
    String getPattern();
}
