package com.youdao.note.datasource.localcache;

import android.content.Context;

public class ThumbnailCache extends AbstractLocalCache {

    public ThumbnailCache(Context context) {
        super(context);
    }

    @Override
    protected String getDataName() {
        return "Thumbnail";
    }
    
    
}
