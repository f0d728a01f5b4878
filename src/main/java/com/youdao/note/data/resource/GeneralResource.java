/*
 * Resource built on AbstractResource rather than the image base, with its data in the general
 * resource cache that getLocalCache looks up through the application's data source on each call.
 */
package com.youdao.note.data.resource;

import com.youdao.note.YNoteApplication;
import com.youdao.note.datasource.localcache.AbstractLocalCache;

public class GeneralResource extends AbstractResource<GeneralResourceMeta> {
    private static final long serialVersionUID = 92391487031707L;

    public GeneralResource() {
    }

    public GeneralResource(GeneralResourceMeta meta) {
        super(meta);
    }

    @Override
    protected AbstractLocalCache getLocalCache() {
        return YNoteApplication.getInstance().getDataSource().getGeneralResourceCache();
    }
}
