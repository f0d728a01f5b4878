/*
 * Keeps decoded bitmaps in one process-wide cache keyed by string. getInstance returns a single
 * instance, which the holder class creates when it is first accessed. Each public method forwards
 * to a LazyLruCache whose entries are weighed by their pixel memory.
 */
package com.youdao.note.utils.image;

import android.graphics.Bitmap;

public class BitmapMemCache {
    private LazyLruCache<String, Bitmap> cache;
    /**
     * Capacity is 8 * 1024 * 1024 = 8388608, in the same unit that sizeOf returns (bytes).
     */
    private  int mCapacity = 8 * 1024 * 1024; // 缓存内存的容量

    private static class BitmapMemCacheHolder {
        static final BitmapMemCache bitmapMemCache = new BitmapMemCache();
    }

    public static synchronized BitmapMemCache getInstance() {
        return BitmapMemCacheHolder.bitmapMemCache;
    }

    private BitmapMemCache() {
        cache = new LazyLruCache<String, Bitmap>(mCapacity) {

            @Override
            protected int sizeOf(String key, Bitmap value) {
                // For a 100x100 ARGB_8888 bitmap, row bytes are 400, so the entry weighs 400 * 100
                // = 40000; a null value weighs 0.
                return value==null ? 0 : value.getRowBytes() * value.getHeight(); // 获取bitmap占用的内存字节数
            }

            @Override
            protected Bitmap create(String key) {
                // No bitmap is built for an absent key, so the cache cannot fill a miss by itself.
                return null;
            }

            @Override
            protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
                super.entryRemoved(evicted, key, oldValue, newValue);
            }

        };
    }

    /**
     * 存入bitmap。如果存入失败，则不能回收bm，否则保存到缓存中的bitmap对象可能已经为空
     * */
    public Bitmap put(String key, Bitmap bm) {
        // A null key is never stored, and the caller gets null back.
        if(key == null)
            return null;
        return cache.put(key, bm);
    }

    public void remove(String key) {
        cache.evict(key);
    }

    public Bitmap get(String key) {
        return key == null ? null : cache.get(key);
    }

    /** 谨慎使用！除非确认内存缓存中的bitmap不再有用，否则会导致再次访问时很慢 */
    public void clearAll() {
        cache.clear();
    }
}
