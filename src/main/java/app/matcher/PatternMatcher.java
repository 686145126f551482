package app.matcher;

import app.assets.PatternDescription;

public interface PatternMatcher {

    /**
     * Tells whether the text matches the described pattern. The flag's meaning is set by
     * implementations.
     */
    abstract boolean matches(CharSequence charSequence, PatternDescription description, boolean flag);
}
