/*
 * Describes one setting by a non-empty string key, a default value and a KeyUpdater that folds the
 * key bytes and a chosen value into a MessageDigest for cache keys. Equality and hashing use only
 * the key, so options with the same key string clash in a map whatever their defaults or updaters.
 * The ofKey and ofWithValue factories share one updater that writes nothing, so those options
 * leave the digest unchanged.
 */
package app.option;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.util.Preconditions;

import java.security.MessageDigest;

public final class Option {
    /**
     * Shared empty updater: options built with it contribute nothing to a cache digest even when a
     * value is set.
     */
    private static final KeyUpdater noOpUpdater = new KeyUpdater() {
        @Override
        public void update( byte[] keyBytes,  Object value,  MessageDigest messageDigest) {

        }
    };
    private static KeyUpdater getNoOpUpdater() {
        return noOpUpdater;
    }

    private final String key;
    private final Object value;
    private final KeyUpdater updater;

    /**
     * Key bytes are computed lazily on first digest use; a race may compute them twice, but both
     * results hold the same bytes.
     */
    private volatile byte[] encodedKey;

    private Option( String key,  Object value, KeyUpdater updater) {
        // An empty key or a null updater is rejected here, so later calls can rely on both being
        // present.
        this.key = Preconditions.checkNotEmpty(key);
        this.value = value;
        this.updater = Preconditions.checkNotNull(updater);
    }

    public static Option of(String key, Object value, KeyUpdater optionKeyUpdater) {
        return new Option(key, value, optionKeyUpdater);
    }

    private byte[] getKeyBytes() {
        if (this.encodedKey == null) {
            this.encodedKey = this.key.getBytes(Key.CHARSET);
        }
        return this.encodedKey;
    }

    public static Option ofKey(String key) {
        return new Option(key, null, getNoOpUpdater());
    }

    public static Option ofWithValue(String key, Object value) {
        return new Option(key, value, getNoOpUpdater());
    }

    public Object getValue() {
        return this.value;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Option) {
            Option other = (Option) o;
            // Default value and updater are ignored; only the key string decides equality.
            return this.key.equals(other.key);
        }
        return false;
    }

    public void updateDigest( Object value,  MessageDigest messageDigest) {
        this.updater.update(this.getKeyBytes(), value, messageDigest);
    }

    @Override
    public int hashCode() {
        return this.key.hashCode();
    }

    @Override
    public String toString() {
        return "Option{key='" + this.key + '\'' + '}';
    }

    public static interface KeyUpdater {
        void update( byte[] keyBytes,  Object value,  MessageDigest messageDigest);
    }
}
