/*
 * Scan-image resource bound to scan-image metadata. getLocalCache supplies the cache returned by
 * the data source's getImageCache for this resource.
 */
package com.youdao.note.data.resource;

import com.youdao.note.YNoteApplication;
import com.youdao.note.datasource.localcache.AbstractLocalCache;

public class ScanImageResource extends AbstractImageResource<ScanImageResourceMeta> {
    private static final long serialVersionUID = 4236723922684253059L;

    public ScanImageResource() {
    }

    public ScanImageResource(ScanImageResourceMeta imageResourceMeta) {
        super(imageResourceMeta);
    }

    @Override
    protected AbstractLocalCache getLocalCache() {
        return YNoteApplication.getInstance().getDataSource().getImageCache();
    }

}
