package com.youdao.note.datasource.localcache;

import android.content.Context;

public class SnippetCache extends AbstractLocalCache {

    public SnippetCache(Context context) {
        super(context);
    }

    @Override
    protected String getDataName() {
        return "Snippet";
    }
}
