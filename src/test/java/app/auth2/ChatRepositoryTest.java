/*
 * Checks ChatRepository.watchNewMessages against Firestore: messages already stored when watching
 * starts make up the first count, and only messages added later are reported, until stopListening.
 * Each test uses a fresh request id so its collection starts empty, seeds messages through
 * ChatFragmentTest.writeFromOtherSide, and idles the main looper so Firestore callbacks run before
 * counting. The error callback throws, so any listener error fails the test.
 */
package app.auth2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.Date;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChatRepositoryTest {

    @Test
    public void watchNewMessagesReportsMessagesPastTheFirstCountUntilStopped() {
        String requestId = UUID.randomUUID().toString();
        // "Before" exists when watching starts, so it belongs to the first count and yields no
        // report.
        ChatFragmentTest.writeFromOtherSide(requestId, "Before", new Date());
        ChatRepository repository = new ChatRepository(new ChatConfig("u1", "Ann", requestId, "test", "token"));
        AtomicInteger reports = new AtomicInteger();
        repository.watchNewMessages(reports::incrementAndGet, error -> { throw new AssertionError(error); });
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, reports.get());

        ChatFragmentTest.writeFromOtherSide(requestId, "New", new Date());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, reports.get());

        // After stopping, a further write leaves the count at 1.
        repository.stopListening();
        ChatFragmentTest.writeFromOtherSide(requestId, "Unheard", new Date());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, reports.get());
    }

    @Test
    public void stoppingWhileTheFirstCountIsPendingHearsNothingLater() {
        String requestId = UUID.randomUUID().toString();
        ChatRepository repository = new ChatRepository(new ChatConfig("u1", "Ann", requestId, "test", "token"));
        AtomicInteger reports = new AtomicInteger();
        repository.watchNewMessages(reports::incrementAndGet, error -> { throw new AssertionError(error); });
        // Stopping before the looper idles means the first count has not come back yet; the later
        // write must still go unreported, so stopping must also hold for a count that arrives
        // afterwards.
        repository.stopListening();
        shadowOf(Looper.getMainLooper()).idle();

        ChatFragmentTest.writeFromOtherSide(requestId, "Unheard", new Date());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, reports.get());
    }
}
