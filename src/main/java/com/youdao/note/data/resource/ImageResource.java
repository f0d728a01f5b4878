/*
 * Image resource bound to image metadata. getLocalCache supplies the cache returned by the data
 * source's getScanImageCache.
 */
package com.youdao.note.data.resource;

import com.youdao.note.YNoteApplication;
import com.youdao.note.datasource.localcache.AbstractLocalCache;

public class ImageResource extends AbstractImageResource<ImageResourceMeta> {
    private static final long serialVersionUID = 4236723922684253059L;

    public ImageResource() {
    }

    public ImageResource(ImageResourceMeta imageResourceMeta) {
        super(imageResourceMeta);
    }

    @Override
    protected  AbstractLocalCache getLocalCache() {
        return YNoteApplication.getInstance().getDataSource().getScanImageCache();
    }

}
