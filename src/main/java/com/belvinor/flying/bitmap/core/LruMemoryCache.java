package com.belvinor.flying.bitmap.core;

import android.support.v4.util.LruCache;

/**
 * In-memory LRU cache; subclasses override sizeOf to weigh entries.
 */
public class LruMemoryCache<K, V> extends LruCache<K, V> {

    public LruMemoryCache(int maxSize) {
        super(maxSize);
    }
}
