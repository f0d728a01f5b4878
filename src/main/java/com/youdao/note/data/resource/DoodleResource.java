/*
 * Image resource whose data lives in the doodle cache: the meta constructor wraps a
 * DoodleResourceMeta, and getLocalCache reaches that cache through the application's data source.
 */
package com.youdao.note.data.resource;

import com.youdao.note.YNoteApplication;
import com.youdao.note.datasource.localcache.AbstractLocalCache;

public class DoodleResource extends AbstractImageResource<DoodleResourceMeta> {
    private static final long serialVersionUID = 305941034930279L;

    public DoodleResource() {
    }

    public DoodleResource(DoodleResourceMeta meta) {
        super(meta);
    }

    @Override
    protected AbstractLocalCache getLocalCache() {
        return YNoteApplication.getInstance().getDataSource().getDoodleCache();
    }
}
