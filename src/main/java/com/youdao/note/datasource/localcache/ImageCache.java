/*
 * A BaseResourceCache subclass that adds only a constructor; every operation is inherited.
 */
package com.youdao.note.datasource.localcache;

import android.content.Context;

/**
 * 笔记中图像数据到文件的cache
 *
 */
public class ImageCache extends BaseResourceCache {

    public ImageCache(Context context) {
        super(context);
    }

}
