/*
 * Adapts ConcurrentHashMap to KeyValueStore by forwarding store, lookup and contains to put, get
 * and containsKey; a null key or stored value throws NullPointerException.
 */
package app.cache.map;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Concurrent HashMap that implements KeyValueStore.
 */
public final class ConcurrentStore extends ConcurrentHashMap
        implements KeyValueStore {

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

}
