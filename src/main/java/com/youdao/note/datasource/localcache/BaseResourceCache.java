/*
 * Sets the cache folder to the constant "Resource", which the base constructor can safely read
 * before this class's constructor body runs.
 */
package com.youdao.note.datasource.localcache;

import android.content.Context;

public abstract class BaseResourceCache extends AbstractLocalCache {

    public BaseResourceCache(Context context) {
        super(context);
    }

    @Override
    protected String getDataName() {
        return "Resource";
    }
}
