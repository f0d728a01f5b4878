/*
 * Contract for objects that supply a group icon's URL, file ID and cache location.
 */
package com.youdao.note.data.group;

public interface IGroupIcon {
    String getPhotoUrl();

    long getFileID();

    int getCacheType();

    String genPhotoRelativePath();
    
}
