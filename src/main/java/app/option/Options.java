/*
 * Holds per-option overrides in a map keyed by Option and serves as a Glide Key, so the overrides
 * feed a disk cache digest. Lookups fall back to the option's own default when no override is
 * stored. Because Option equality uses only the key string, put replaces any earlier value stored
 * for the same key string.
 */
package app.option;

import androidx.collection.ArrayMap;
import androidx.collection.SimpleArrayMap;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.util.CachedHashCodeArrayMap;

import java.security.MessageDigest;

public final class Options implements Key {
    /**
     * Glide's map variant that caches its hash code, which hashCode below reuses.
     */
    private final ArrayMap values = new CachedHashCodeArrayMap();

    private static void updateDigestEntry( Option option,  Object value,  MessageDigest messageDigest) {
        option.updateDigest(value, messageDigest);
    }

    @Override
    public void updateDiskCacheKey( MessageDigest messageDigest) {
        // Each entry is handed to its option's updater, so the updater alone decides what, if
        // anything, enters the digest.
        for (int i = 0; i < this.values.size(); ++i) {
            Option option = (Option) this.values.keyAt(i);
            Object value = this.values.valueAt(i);
            Options.updateDigestEntry(option, value, messageDigest);
        }
    }

    public Object get(Option option) {
        // containsKey is checked instead of testing for null, so an explicitly stored null
        // overrides a non-null default.
        return this.values.containsKey(option) ? this.values.get(option) : option.getValue();
    }

    public void putAll( Options options) {
        // Entries from the other instance overwrite existing entries for equal options.
        this.values.putAll((SimpleArrayMap) options.values);
    }

    public Options put( Option option, Object value) {
        this.values.put(option, value);
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Options) {
            Options other = (Options) o;
            return this.values.equals(other.values);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return this.values.hashCode();
    }

    @Override
    public String toString() {
        return "Options{values=" + this.values + '}';
    }

}
