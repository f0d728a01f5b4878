/*
 * Mutable holder for what a view of recordings needs: the recording metadata list, a total time, a
 * resource size, the raw JSON array of list items, file paths, and a flag for whether every
 * resource is downloaded. Fields start as null, zero or false until set. The setters store the
 * given references, so later changes to those lists or that array show through the getters.
 */
package com.youdao.note.data;

import java.util.List;

import org.json.JSONArray;

public class ShorthandViewFileData {
    
    /**
     * Defaults to false until a caller marks all resources as downloaded.
     */
    private boolean isAllResourceDownlloaded;

    private List<ShorthandMeta> shorthandList;
    
    private long mTotalTime;
    
    private long resourceSize;
    
    private JSONArray mShorthandListItemJosn;
    
    private List<String> filePaths;
    
    public boolean isAllResourceDownlloaded() {
        return isAllResourceDownlloaded;
    }
    public void setAllResourceDownlloaded(boolean isAllResourceDownlloaded) {
        this.isAllResourceDownlloaded = isAllResourceDownlloaded;
    }
    public List<ShorthandMeta> getShorthandList() {
        return shorthandList;
    }
    public void setShorthandList(List<ShorthandMeta> shorthandList) {
        this.shorthandList = shorthandList;
    }
    public long getmTotalTime() {
        return mTotalTime;
    }
    public void setmTotalTime(long mTotalTime) {
        this.mTotalTime = mTotalTime;
    }
    public long getResourceSize() {
        return resourceSize;
    }
    public void setResourceSize(long resourceSize) {
        this.resourceSize = resourceSize;
    }
    public JSONArray getmShorthandListItemJosn() {
        return mShorthandListItemJosn;
    }
    public void setmShorthandListItemJosn(JSONArray mShorthandListItemJosn) {
        this.mShorthandListItemJosn = mShorthandListItemJosn;
    }
    public List<String> getFilePaths() {
        return filePaths;
    }
    public void setFilePaths(List<String> filePaths) {
        this.filePaths = filePaths;
    }
    
    
    
    
    
    


}
