/*
 * Resource cache for doodles, with all of its behaviour inherited from BaseResourceCache.
 */
package com.youdao.note.datasource.localcache;

import android.content.Context;

public class DoodleCache extends BaseResourceCache {

    public DoodleCache(Context context) {
        super(context);
    }
}
