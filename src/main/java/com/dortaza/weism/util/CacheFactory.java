/*
 * Hands out LRUCache instances backed by SimpleLRUCache, so callers depend only on the interface.
 */
package com.dortaza.weism.util;

public class CacheFactory {
    public static <K, V> LRUCache<K, V> createLRUCache(int maxSize) {
        return new SimpleLRUCache<K, V>(maxSize);
    }
}
