/*
 * Supplies "GroupInfo" as the data name of a BaseResourceCache subclass; everything else is
 * inherited.
 */
package com.youdao.note.datasource.localcache;

import android.content.Context;

public class GroupInfoCache extends BaseResourceCache {
    public GroupInfoCache(Context context) {
        super(context);
    }

    @Override
    protected String getDataName() {
        return "GroupInfo";
    }
}
