/*
 * Minimal object store contract; isEmpty matches java.util.Map's own method.
 */
package app.cache.map;

public interface KeyValueStore {

    Object lookup(Object key);

    void store(Object key, Object data);

    boolean contains(Object key);

    boolean isEmpty();

}
