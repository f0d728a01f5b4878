/*
 * Holds the result of a share publish request: the request code, the entry, the produced URL,
 * optional content and the permission state. Success depends only on whether a URL is set. So a
 * result built with just a request code counts as failed until setUrl is given a non-null value.
 */
package com.youdao.note.data;

import com.youdao.note.share.SharePermissionState;

public class PublishShareResult {

    private YDocEntryMeta mEntryMeta;
    private int mRequestCode;
    private String mUrl;
    private String mContent;
    private SharePermissionState mPermissionState;

    public SharePermissionState getPermissionState() {
      return mPermissionState;
    }

    public void setPermissionState(SharePermissionState mPermissionState) {
      this.mPermissionState = mPermissionState;
    }

    /**
     * The URL stays null here, so isSuccess returns false.
     */
    public PublishShareResult(int requestCode){
        mRequestCode = requestCode;
    }

    /**
     * A null url also makes isSuccess return false.
     */
    public PublishShareResult(int requestCode, String url){
        mRequestCode = requestCode;
        mUrl = url;
    }

    public void setEntryMeta(YDocEntryMeta meta){
        mEntryMeta = meta;
    }

    public YDocEntryMeta getEntryMeta() {
        return mEntryMeta;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        this.mUrl = url;
    }

    public int getRequestCode() {
        return mRequestCode;
    }

    public void setRequestCode(int requestCode) {
        this.mRequestCode = requestCode;
    }

    public boolean isSuccess(){
      return mUrl != null;
    }

    public String getContent() {
        return mContent;
    }

    public void setContent(String content) {
        mContent = content;
    }

}
