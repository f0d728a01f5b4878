/*
 * Represents the cached thumbnail of an image resource: its path and length come from the wrapped
 * AbstractImageResourceMeta, and storage goes to the data source's thumbnail cache.
 */
package com.youdao.note.data;

import com.youdao.note.YNoteApplication;
import com.youdao.note.data.resource.AbstractImageResourceMeta;
import com.youdao.note.datasource.localcache.AbstractLocalCache;

/**
 * the thumbnail of a image
 */
public class Thumbnail extends AbstractLocalCacheData {
    private static final long serialVersionUID = -8566065805593351592L;
    public static final int sMinThumnailWidth = 100;
    public static final int sMaxThumnailWidth = 720;
    /**
     * Nine tenths of the shorter screen side, computed once when the class loads, so the
     * application instance must already exist; for example, a 1080 by 1920 screen gives 1080 * 9 /
     * 10 = 972.
     */
    public static final int sDefaultWidth = Math.min(YNoteApplication.getInstance().getScreenHeight(), YNoteApplication.getInstance().getScreenWidth()) * 9 / 10;
    private AbstractImageResourceMeta imageMeta;
    
    public Thumbnail(AbstractImageResourceMeta imageMeta) {
        this.imageMeta = imageMeta;
    }
    
    public void setMeta(AbstractImageResourceMeta imageMeta) {
        this.imageMeta = imageMeta;
    }
    
    @Override
    public String getRelativePath() {
        return imageMeta.genRelativePath();
    }
   
    public AbstractImageResourceMeta getImageMeta() {
        return imageMeta;
    }
    
    @Override
    public long getLength() {
        return imageMeta.getLength();
    }
    
    @Override
    protected AbstractLocalCache getLocalCache() {
        return YNoteApplication.getInstance().getDataSource().getThumbnailCache();
    }

}
