/*
 * Tests text against a PatternDescription's regular expression, compiling each expression once and
 * reusing it from a cache owned by this matcher instance.
 */
package app.matcher;

import app.assets.PatternDescription;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CachedPatternMatcher implements PatternMatcher {

    private final PatternCache patternCache;

    private CachedPatternMatcher() {
        // Holds at most 100 compiled patterns and evicts the least recently used one.
        patternCache = new PatternCache(100);
    }

    public static PatternMatcher create() {
        return new CachedPatternMatcher();
    }

    // A prefix match counts only if allowPrefixMatch is set
    private static boolean matchesPattern(CharSequence charSequence, Pattern pattern, boolean allowPrefixMatch) {
        Matcher matcher;
        // lookingAt needs a match at the start and matches needs the whole text, so pattern ab on
        // text abc passes only with allowPrefixMatch.
        if (!(matcher = pattern.matcher(charSequence)).lookingAt())
            return false;
        return matcher.matches() ? true : allowPrefixMatch;
    }

    @Override
    public boolean matches(CharSequence charSequence, PatternDescription description, boolean allowPrefixMatch) {
        String regex = description.getPattern();
        // An empty expression never matches.
        if (regex.length() == 0)
            return false;
        else
            return matchesPattern(charSequence, patternCache.getPattern(regex), allowPrefixMatch);
    }
}
