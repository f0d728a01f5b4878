/*
 * Caches, per entry id, an entry's image-type resource metas (image, handwriting and doodle types)
 * read from the data source, in one process-wide LRU cache. A cached list is reused only while the
 * caller's entry modify time is not newer than the time it was stored with. Otherwise the list is
 * reloaded, and the cache slot is replaced or removed.
 */
package com.youdao.note.data;

import android.util.LruCache;

import com.youdao.note.YNoteApplication;
import com.youdao.note.data.resource.AbstractImageResourceMeta;
import com.youdao.note.data.resource.BaseResourceMeta;
import com.youdao.note.data.resource.ResourceConsts;
import com.youdao.note.datasource.DataSource;

import java.util.ArrayList;
import java.util.List;

public enum  YdocEntryAffinityMetaCache {
    INSTANCE;

    /**
     * Pairs a cached list with the entry modify time it was loaded for.
     */
    private static class ImageCacheWrapper {
        public long entryModifyTime;
        public List<AbstractImageResourceMeta> value;
    }

    private static final int CACHE_MAX_SIZE = 500;

    private DataSource mDataSource = YNoteApplication.getInstance().getDataSource();

    /**
     * Size is counted in list items rather than in entries, so the 500 limit bounds the total
     * number of metas cached across all entries.
     */
    private LruCache<String, ImageCacheWrapper> mImageCache = new LruCache<String, ImageCacheWrapper>(CACHE_MAX_SIZE) {
        @Override
        protected int sizeOf(String key, ImageCacheWrapper value) {
            return (value == null || value.value == null) ? 0 : value.value.size();
        }
    };

    /**
     * Returns null when the entry has no image-type resources. The limit and the 8192 value are
     * passed straight to the data source query.
     */
    public List<AbstractImageResourceMeta> getImageResourceMetaListById(String entryId, int limit, long entryModifyTime) {
        ImageCacheWrapper valueWrapper = mImageCache.get(entryId);
        // A stored time older than the caller's is treated as a miss; an equal or newer stored
        // time is served from the cache.
        if (valueWrapper == null || valueWrapper.entryModifyTime < entryModifyTime) {
            valueWrapper = null;
            List<BaseResourceMeta> temp = mDataSource.getResourceMetasByNoteIdAndTypeWithFileLength(entryId, limit, 8192,
                    ResourceConsts.TYPE_IMAGE, ResourceConsts.TYPE_HANDWRITE, ResourceConsts.TYPE_DOODLE);
            if (temp != null && temp.size() > 0) {
                List<AbstractImageResourceMeta> imageList = new ArrayList<AbstractImageResourceMeta>();
                for (BaseResourceMeta baseMeta : temp) {
                    // Only metas of the image base type are kept; anything else the query returns
                    // is dropped.
                    if (baseMeta instanceof AbstractImageResourceMeta) {
                        imageList.add((AbstractImageResourceMeta) baseMeta);
                    }
                }
                if (imageList.size() > 0) {
                    valueWrapper = new ImageCacheWrapper();
                    valueWrapper.entryModifyTime = entryModifyTime;
                    valueWrapper.value = imageList;
                }
            }
            if (valueWrapper != null) {
                mImageCache.put(entryId, valueWrapper);
            } else {
                // Removing the slot on an empty result keeps an older list from being served
                // later.
                mImageCache.remove(entryId);
            }
        }
        return valueWrapper != null ? valueWrapper.value : null;
    }
}
