/*
 * Holds a vCard attachment's resource. Unlike to-dos, its content goes through the general
 * resource cache, reached from the application's DataSource.
 */
package com.youdao.note.data.resource;

import com.youdao.note.YNoteApplication;
import com.youdao.note.datasource.localcache.AbstractLocalCache;

public class VCardResource extends AbstractResource<VCardResourceMeta> {

    private static final long serialVersionUID = 3421729154306318453L;

    @Override
    protected AbstractLocalCache getLocalCache() {
        YNoteApplication application = YNoteApplication.getInstance();
        return application.getDataSource().getGeneralResourceCache();
    }

    public VCardResource() {
    }

    public VCardResource(VCardResourceMeta meta) {
        super(meta);
    }
}
