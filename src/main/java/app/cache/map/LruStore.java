/*
 * Bounded KeyValueStore on LinkedHashMap: after each put, removeEldestEntry drops the eldest entry
 * once size exceeds 50000. The no-arg constructor keeps insertion order, so lookups do not refresh
 * entries.
 */
package app.cache.map;

import java.util.LinkedHashMap;
import java.util.Map;

public final class LruStore extends LinkedHashMap implements KeyValueStore {

    private final int maxSize = 50000;

    @Override
    public void store(final Object key, final Object data) {
        put(key, data);
    }

    @Override
    public Object lookup(final Object key) {
        return get(key);
    }

    @Override
    public boolean contains(final Object key) {
        return containsKey(key);
    }

    @Override
    protected boolean removeEldestEntry(final Map.Entry eldest) {
        return size() > maxSize;
    }

}
