/*
 * Resource cache for general resources, relying entirely on BaseResourceCache's behaviour.
 */
package com.youdao.note.datasource.localcache;

import android.content.Context;

public class GeneralResourceCache extends BaseResourceCache {

    public GeneralResourceCache(Context context) {
        super(context);
    }

}
