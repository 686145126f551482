/*
 * Tests a size-bounded cache of compiled regexes that drops the least recently used entry when
 * full and lets compile errors reach the caller.
 */
package app.matcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.junit.Test;

public class PatternCacheTest {

    @Test
    public void keepsTheMostRecentlyUsedPatternsUpToItsCapacity() {
        PatternCache cache = new PatternCache(2);
        Pattern digits = cache.getPattern("\\d+");
        Pattern letters = cache.getPattern("[a-z]+");
        assertSame(digits, cache.getPattern("\\d+"));   // digits is now the most recent
        cache.getPattern("x");                           // evicts letters, the least recent
        assertSame(digits, cache.getPattern("\\d+"));
        // After eviction the regex is compiled anew, which gives a distinct object with the same
        // source text.
        assertNotSame(letters, cache.getPattern("[a-z]+"));
        assertEquals("[a-z]+", cache.getPattern("[a-z]+").pattern());
    }

    @Test(expected = PatternSyntaxException.class)
    public void anInvalidRegexThrows() {
        // "(" does not compile, and the PatternSyntaxException escapes getPattern.
        new PatternCache(2).getPattern("(");
    }
}
