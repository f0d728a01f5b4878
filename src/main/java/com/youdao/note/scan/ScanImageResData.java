/*
 * Holds one scanned image as a pair of stored resources, the original and the rendered result,
 * plus the enhance type and the ScanQuad used to produce it. Replacing either resource through its
 * setter first deletes the previously held resource from the application data source, so each
 * instance owns the resources it points to.
 */
package com.youdao.note.scan;

import com.youdao.note.YNoteApplication;
import com.youdao.note.data.BaseData;
import com.youdao.note.data.resource.ScanImageResourceMeta;

public class ScanImageResData extends BaseData {

    private static final long serialVersionUID = -5835822409614005038L;

    private ScanImageResourceMeta mOriginScanImageResourceMeta;

    private ScanImageResourceMeta mRenderScanImageResourceMeta;

    private int mEnhanceType;

    private ScanQuad mScanQuad;

    public ScanImageResData() {
    }

    /**
     * Stores both metas as given without deleting anything, unlike the setters.
     */
    public ScanImageResData(ScanImageResourceMeta originImg, ScanImageResourceMeta renderImg) {
        this.mOriginScanImageResourceMeta = originImg;
        this.mRenderScanImageResourceMeta = renderImg;
    }

    public ScanImageResourceMeta getOriginImageResourceMeta() {
        return mOriginScanImageResourceMeta;
    }

    /**
     * Deletes the old origin resource whenever one is held, whatever replaces it; passing null
     * deletes the old one and leaves the field empty.
     */
    public void setOriginImageResourceMeta(ScanImageResourceMeta mOriginImageResourceMeta) {
        if (this.mOriginScanImageResourceMeta != null) {
            YNoteApplication.getInstance().getDataSource().deleteResource(this.mOriginScanImageResourceMeta);
        }
        this.mOriginScanImageResourceMeta = mOriginImageResourceMeta;
    }

    public ScanImageResourceMeta getRenderImageResourceMeta() {
        return mRenderScanImageResourceMeta;
    }

    public void setRenderImageResourceMeta(ScanImageResourceMeta mRenderImageResourceMeta) {
        if (this.mRenderScanImageResourceMeta != null) {
            YNoteApplication.getInstance().getDataSource().deleteResource(this.mRenderScanImageResourceMeta);
        }
        this.mRenderScanImageResourceMeta = mRenderImageResourceMeta;
    }
    
    public int getEnhanceType() {
        return mEnhanceType;
    }

    public void setEnhanceType(int enhanceType) {
        this.mEnhanceType = enhanceType;
    }

    public ScanQuad getScanQuad() {
        return mScanQuad;
    }

    public void setScanQuad(ScanQuad scanQuad) {
        this.mScanQuad = scanQuad;
    }
   
}
