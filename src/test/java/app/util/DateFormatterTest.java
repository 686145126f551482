/*
 * Checks that DateFormatter parses server timestamps as UTC milliseconds and formats them back to
 * the same ISO text with milliseconds. Also checks that unreadable text parses to 0 and that email
 * validation rejects incomplete addresses and null.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DateFormatterTest {

    @Test
    public void serverDatesAreUtcMillisecondsAndBack() {
        long time = DateFormatter.parseDate("2030-01-02T03:04:05.678Z");

        assertEquals(1893553445678L, time);
        assertEquals("2030-01-02T03:04:05.678Z", DateFormatter.format(time));
    }

    @Test
    public void anUnreadableDateIsZero() {
        // Unparseable text yields 0 instead of an exception.
        assertEquals(0, DateFormatter.parseDate("next Tuesday"));
    }

    @Test
    public void emailsAreChecked() {
        assertTrue(DateFormatter.isValidEmail("ann@b.example"));
        assertFalse(DateFormatter.isValidEmail("ann@"));
        // Null gives false rather than throwing.
        assertFalse(DateFormatter.isValidEmail(null));
    }
}
