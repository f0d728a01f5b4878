/*
 * Supplies "GroupFile" as the data name of a BaseResourceCache subclass; all other behaviour is
 * inherited.
 */
package com.youdao.note.datasource.localcache;

import android.content.Context;

public class GroupFileCache extends BaseResourceCache {
    public GroupFileCache(Context context) {
        super(context);
    }

    @Override
    protected String getDataName() {
        return "GroupFile";
    }
}
