package app.matcher;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * LRU cache of compiled regexes, keyed by their source string.
 */
public class PatternCache {

    private LruMap lruCache;

    public PatternCache(int capacity) {
        lruCache = new LruMap(capacity);
    }

    public Pattern getPattern(String regex) {
        Pattern pattern = (Pattern) lruCache.get(regex);
        // Two threads missing at once both compile. The later put replaces the earlier entry with
        // an equal pattern.
        if (pattern == null) {
            // An invalid regex throws PatternSyntaxException here, and nothing is cached.
            pattern = Pattern.compile(regex);
            lruCache.put(regex, pattern);
        }
        return pattern;
    }

    private static class LruMap {
        private int capacity;
        private LinkedHashMap map;

        public LruMap(int capacity) {
            this.capacity = capacity;

            // We multiply with 4/3 to make sure the underlying Map
            // is big enough to hold the desired number of entires without performing a rehash
            map = new LinkedHashMap(capacity * 4 / 3 + 1, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry eldest) {
                    // Since we've already put the new pattern in the cache
                    // we need to check whether the maximum capacity has been exceeded
                    boolean exceeded = size() > LruMap.this.capacity;

                    // If the maximum capacity is exceeded then the oldest entry will be removed
                    // by the LinkedHashMap implementation
                    return exceeded;
                }
            };
        }

        /**
         * Synchronized even for reads, because an access-ordered get reorders the map.
         */
        public synchronized Object get(Object key) {
            return map.get(key);
        }

        public synchronized void put(Object key, Object value) {
            map.put(key, value);
        }
    }

}
