/*
 * Supplies "HWCharacter" as the data name of a BaseResourceCache subclass; all other behaviour is
 * inherited.
 */
package com.youdao.note.datasource.localcache;

import android.content.Context;

public class HandwriteCharacterCache extends BaseResourceCache {
    public HandwriteCharacterCache(Context context) {
        super(context);
    }

    @Override
    protected String getDataName() {
        return "HWCharacter";
    }
}
