package com.youdao.note.utils.image;

import android.util.LruCache;

/**
 * LruCache whose entries are built on a miss by create() and dropped one by one or all at once.
 */
public class LazyLruCache<K, V> extends LruCache<K, V> {

    public LazyLruCache(int maxSize) {
        super(maxSize);
    }

    public V evict(K key) {
        return remove(key);
    }

    public void clear() {
        evictAll();
    }
}
