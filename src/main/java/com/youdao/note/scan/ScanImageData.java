/*
 * Serializable pair of paths for one scan, the source photo and its rendered result, plus a flag
 * saying whether clear may delete the source. clear deletes whichever files exist and then forgets
 * both paths.
 */
package com.youdao.note.scan;

import com.youdao.note.data.BaseData;
import com.youdao.note.utils.io.FileUtils;

public class ScanImageData extends BaseData {

    private static final long serialVersionUID = -42230909712061324L;

    private String mOriginImage;

    private String mRenderImage;

    /**
     * Defaults to true, so clear deletes the source unless told otherwise.
     */
    private boolean mIsDeleteOriginImage = true;


    public ScanImageData() {

    }

    public ScanImageData(final String originImage, final String resultImage) {
        mOriginImage = originImage;
        mRenderImage = resultImage;
    }

    public String getOriginImage() {
        return mOriginImage;
    }

    public void setOriginImage(final String originImage) {
        this.mOriginImage = originImage;
    }

    public String getRenderImage() {
        return mRenderImage;
    }

    public void setRenderImage(final String renderImage) {
        this.mRenderImage = renderImage;
    }

    public boolean isDeleteOriginImage() {
        return mIsDeleteOriginImage;
    }

    public void setIsDeleteOriginImage(final boolean isDeleteOriginImage) {
        this.mIsDeleteOriginImage = isDeleteOriginImage;
    }

    /**
     * Both paths are null afterwards, so a second call deletes nothing.
     */
    public void clear() {
        if (mIsDeleteOriginImage && mOriginImage != null && FileUtils.exist(mOriginImage)) {
            FileUtils.deleteFile(mOriginImage);
        }

        if (mRenderImage != null && FileUtils.exist(mRenderImage)) {
            FileUtils.deleteFile(mRenderImage);
        }

        mOriginImage = null;
        mRenderImage = null;
    }
}
