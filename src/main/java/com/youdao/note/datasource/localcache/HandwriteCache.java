/*
 * A BaseResourceCache subclass that adds only a constructor and inherits everything else.
 */
package com.youdao.note.datasource.localcache;

import android.content.Context;

public class HandwriteCache extends BaseResourceCache {

    public HandwriteCache(Context context) {
        super(context);
    }
}
