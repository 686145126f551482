package app.matcher;

import app.assets.PatternDescription;

public interface PatternMatcher {

    /**
     * Tells whether the text matches the described pattern, or with allowPrefixMatch also begins
     * with a match.
     */
    abstract boolean matches(CharSequence charSequence, PatternDescription description, boolean allowPrefixMatch);
}
