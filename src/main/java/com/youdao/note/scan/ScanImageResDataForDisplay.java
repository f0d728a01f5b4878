/*
 * Adds the file path of the rendered image to the scan image data, refreshed each time the render
 * resource is replaced so views can load it directly.
 */
package com.youdao.note.scan;

import com.youdao.note.YNoteApplication;
import com.youdao.note.data.resource.ScanImageResourceMeta;

public class ScanImageResDataForDisplay extends ScanImageResData {
    private static final long serialVersionUID = 5341162625872402782L;
    
    /**
     * Stays null until setRenderImageResourceMeta runs.
     */
    private String mRenderPath;

    public String getRenderPath() {
        return mRenderPath;
    }
    
    public void setRenderImageResourceMeta(ScanImageResourceMeta mRenderImageResourceMeta) {
        super.setRenderImageResourceMeta(mRenderImageResourceMeta);
        this.mRenderPath = YNoteApplication.getInstance().getDataSource().getResourcePath(mRenderImageResourceMeta);
    }

}
