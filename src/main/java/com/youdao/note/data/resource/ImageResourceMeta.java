/*
 * Metadata for an image resource, typed as TYPE_IMAGE, that also records where the picture came
 * from and where its temporary file lives. The origin is stored in the inherited transientValues
 * map rather than in a field. The temp path is derived from genRelativePath.
 */
package com.youdao.note.data.resource;

import com.youdao.note.YNoteApplication;

import java.io.File;

public class ImageResourceMeta extends AbstractImageResourceMeta {
    private static final long serialVersionUID = -7126086004970813649L;
    
    private static final String KEY_PICFROM = "picFrom";
    
    public static final int FROM_ORIGIN = 0; // 默认值
    public static final int FROM_PHOTO = 1;
    public static final int FROM_CAMERA = 2;
    public static final int FROM_SCAN = 3;
    
    private static final String sTempExtension = ".tmp";
    
    public ImageResourceMeta() {
        setType(ResourceConsts.TYPE_IMAGE);
    }
    
    public ImageResourceMeta(BaseResourceMeta meta) {
        super(meta);
        setType(ResourceConsts.TYPE_IMAGE);
    }

    public int getPicFrom() {
        // A missing entry reads as FROM_ORIGIN, so a meta that never called setPicFrom reports 0.
        Integer picFrom = (Integer) transientValues.get(KEY_PICFROM);
        return (picFrom == null ? FROM_ORIGIN : picFrom.intValue());
    }
    
    public void setPicFrom(int picfrom) {
        transientValues.put(KEY_PICFROM, picfrom);
    }
    
    /**
     * Uses the resource's store-relative path with .tmp appended, so relative path p maps to p.tmp
     * under the store directory.
     */
    public File getTempFile() {
        File file = new File(YNoteApplication.getInstance().getStoreDir(), genRelativePath()
                + sTempExtension);
        return file;
    }
  
    @Override
    public boolean equals(Object obj) {
        return super.equals(obj);
    }
    
    @Override
    public BaseResourceMeta copy() {
        return new ImageResourceMeta(this);
    }
}
