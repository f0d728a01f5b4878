package com.youdao.note.datasource.localcache;

import android.content.Context;

public class VCardResourceCache extends BaseResourceCache {

    public VCardResourceCache(Context context) {
        super(context);
    }

}
