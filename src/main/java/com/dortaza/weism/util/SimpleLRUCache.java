/*
 * Implements LRUCache over the support library's LruCache. That class evicts the least recently
 * used entries once its size limit is passed, and marks an entry most recently used on get.
 */
package com.dortaza.weism.util;

import android.support.v4.util.LruCache;

import java.util.Map;

public class SimpleLRUCache<K, V> implements LRUCache<K, V> {

    private int mCapacity;
    private LruCache<K, V> mCache;

    public SimpleLRUCache(int capacity) {
        mCapacity = capacity;
        mCache = new LruCache<K, V>(capacity);
    }

    @Override
    public int size() {
        return mCache.size();
    }

    @Override
    public int capacity() {
        return mCapacity;
    }

    @Override
    public V get(K key) {
        return mCache.get(key);
    }

    @Override
    public void put(K key, V value) {
        mCache.put(key, value);
    }

    @Override
    public void remove(K key) {
        mCache.remove(key);
    }

    @Override
    public void clear() {
        mCache.evictAll();
    }

    @Override
    public Map<K, V> map() {
        // snapshot() returns a copy ordered from least to most recently accessed, so changing it
        // does not affect the cache.
        return mCache.snapshot();
    }

}
