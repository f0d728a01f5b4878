/*
 * Keeps audio files in the same folder as other resources, since it inherits the "Resource" data
 * name unchanged.
 */
package com.youdao.note.datasource.localcache;

import android.content.Context;

public class AudioCache extends BaseResourceCache {
    
    public AudioCache(Context context) {
        super(context);
    }
    
}
