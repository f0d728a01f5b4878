package com.youdao.note.datasource.localcache;

import android.content.Context;

/**
 * Scratch files (camera shots, crop results, share images, OCR packs) under the "Temp"
 * subdirectory of the cache root.
 */
public class TempFileCache extends AbstractLocalCache {

    public TempFileCache(Context context) {
        super(context);
    }

    @Override
    protected String getDataName() {
        return "Temp";
    }
}
