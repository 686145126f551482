/*
 * Checks that a memoized provider runs its delegate once and keeps that first value, that wrapping
 * it again returns the same instance, and that a delegate which re-enters itself and yields a
 * different value makes get throw.
 */
package app.di;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Provider;

import org.junit.Test;

public class MemoizedProviderTest {

    @Test
    public void theDelegateRunsOnceAndItsValueIsKept() {
        AtomicInteger calls = new AtomicInteger();
        Provider provider = MemoizedProvider.of(calls::incrementAndGet);
        assertEquals(1, provider.get());
        assertEquals(1, provider.get());
        assertEquals(1, calls.get());
        assertSame(provider, MemoizedProvider.of(provider));
    }

    @Test(expected = IllegalStateException.class)
    public void aRecursiveCallThatGivesAnotherValueThrows() {
        AtomicInteger calls = new AtomicInteger();
        Provider[] self = new Provider[1];
        // Trace: on the first call, calls becomes 1, so the delegate re-enters get. The inner call
        // sees 2 and gives "inner", and the outer call then gives "inner outer", a second value
        // that differs from the first.
        self[0] = MemoizedProvider.of(() -> calls.incrementAndGet() == 1 ? self[0].get() + " outer" : "inner");
        self[0].get();
    }
}
