/*
 * Contract for a size-bounded key-value cache, implemented by SimpleLRUCache.
 */
package com.dortaza.weism.util;

import java.util.Map;

public interface LRUCache <K, V> {
    public int size();
    public int capacity();
    public V get(K key);
    public void put(K key, V value);
    public void remove(K key);
    public void clear();
    public Map<K, V> map();
}
