/*
 * Local cache whose only change from AbstractLocalCache is supplying "EditorCache" as its data
 * name.
 */
package com.youdao.note.datasource.localcache;

import android.content.Context;

public class EditorNoteCache extends AbstractLocalCache {

    public EditorNoteCache(Context context) {
        super(context);
    }

    @Override
    protected String getDataName() {
        return "EditorCache";
    }

}
