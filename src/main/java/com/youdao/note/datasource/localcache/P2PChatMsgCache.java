package com.youdao.note.datasource.localcache;

import android.content.Context;

public class P2PChatMsgCache extends BaseResourceCache {


    public P2PChatMsgCache(Context context) {
        super(context);
    }

    @Override
    protected String getDataName() {
        return "P2PChatMsg";
    }
}
