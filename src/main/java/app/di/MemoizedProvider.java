package app.di;

import com.google.common.base.Preconditions;

import javax.inject.Provider;

/**
 * A {@link Provider} implementation which memoizes the result of another provider.
 */
public final class MemoizedProvider implements Provider {

    // Marker for "not computed yet"; compared by reference.
    private static final Object UNINITIALIZED = new Object();

    // Double-checked locking: the cached value is volatile and starts uninitialized.
    private volatile Object value = UNINITIALIZED;

    // Cleared once the value has been computed, so it can be garbage collected.
    private volatile Provider delegate;

    private MemoizedProvider(Provider delegate) {
        this.delegate = delegate;
    }

    /**
     * Returns a {@link Provider} that caches the value from the given delegate provider.
     * A delegate that already is a {@link MemoizedProvider} is returned as it is.
     */
    public static Provider of(Provider delegate) {
        Preconditions.checkNotNull(delegate);
        // Wrapping a memoizing provider again would only add a second lock and cache.
        return (delegate instanceof MemoizedProvider) ? delegate : new MemoizedProvider(delegate);
    }

    /**
     * Throws if a reentrant call from the delegate already stored a different value; the same
     * reference is accepted.
     */
    private static Object checkValue(Object value, Object newValue) {
        if (value != UNINITIALIZED && value != newValue) {
            throw new IllegalStateException(
                    "Scoped provider was invoked recursively returning "
                            + "different results: "
                            + value
                            + " & "
                            + newValue
                            + ". This is likely due to a circular dependency.");
        }
        return newValue;
    }

    @Override
    public Object get() {
        // Read the volatile field once; after the first computation no lock is taken.
        Object local = value;
        if (local == UNINITIALIZED) {
            synchronized (this) {
                // Re-read under the lock, because another thread may have computed the value
                // meanwhile.
                local = value;
                if (local == UNINITIALIZED) {
                    local = delegate.get();
                    // The field is read again because the delegate may have re-entered this
                    // provider and already set it.
                    value = checkValue(value, local);
                    // Delegate can be garbage collected now!
                    delegate = null;
                }
            }
        }
        return local;
    }
}
