/*
 * An AbstractLocalCache subclass whose only addition is the data name "noteBackGround"; storage
 * behaviour is inherited.
 */
package com.youdao.note.datasource.localcache;

import android.content.Context;

/**
 * 存储笔记的背景数据
 *
 */
public class NoteBackgroundCache extends AbstractLocalCache {

    public NoteBackgroundCache(Context context) {
        super(context);
    }

    @Override
    protected String getDataName() {
        return "noteBackGround";
    }
}
