package com.youdao.note.datasource.localcache;

import android.content.Context;

public class OrgInfoCache extends BaseResourceCache {
    public OrgInfoCache(Context context) {
        super(context);
    }

    @Override
    protected String getDataName() {
        return "OrgInfo";
    }
}
