/*
 * Shorthand resource bound to shorthand metadata. Unlike the image resources it extends
 * AbstractResource directly, and getLocalCache supplies the data source's audio cache.
 */
package com.youdao.note.data.resource;

import com.youdao.note.YNoteApplication;
import com.youdao.note.datasource.localcache.AbstractLocalCache;

public class ShorthandResource extends AbstractResource<ShorthandResourceMeta>{ 
    
    private static final long serialVersionUID = 47230177782185758L;

    public ShorthandResource() {
    }
    
    public ShorthandResource(ShorthandResourceMeta shorthandResourceMeta) {
        super(shorthandResourceMeta);
    }
    
    @Override
    protected AbstractLocalCache getLocalCache() {
        return YNoteApplication.getInstance().getDataSource().getAudioCache();
    }
}
