/*
 * Accumulates one converted note: its title, notebook, store path, description, labels, a content
 * string, and parallel lists of resource messages, paths and add flags. Each accepted resource
 * leaves a "%s" placeholder in the content, so the placeholders line up with the list entries in
 * order.
 */
package com.youdao.note.v4.ttnotepad;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;

import java.util.ArrayList;
import java.util.List;

class TTConvertedSource {
    /**
     * 25 MiB, which is 26,214,400 bytes. Only lengths strictly above this are refused.
     */
    private static final long MAX_FILE_SIZE = 25 * 1024 * 1024;
    private static final String LARGE_FILE_NOTICE = 
            YNoteApplication.getInstance().getString(R.string.tt_large_file_notice);
    
    private String mTitle;
    private String mNotebookName;
    private String mStorePath;
    private StringBuilder mContent;
    private List<String> mResMsgList;
    private List<String> mResPathList;
    private List<String> mLabelList;
    private List<Boolean> mAddList;
    private String mDescription;
    private int mSize;
    
    public TTConvertedSource() {
        mContent = new StringBuilder();
        mResMsgList = new ArrayList<String>();
        mResPathList = new ArrayList<String>();
        mLabelList = new ArrayList<String>();
        mAddList = new ArrayList<Boolean>();
        mSize = 0;
    }
    public void setTitle(final String title) {
        mTitle = title;
    }

    public String getTitle() {
        return mTitle == null ? "" : mTitle;
    }
    
    public void setNotebookName(final String notebookName) {
        mNotebookName = notebookName;
    }
    
    public String getNotebookName() {
        return mNotebookName;
    }
    
    public void setStorePath(final String storePath) {
        mStorePath = storePath;
    }
    
    public String getStorePath() {
        return mStorePath == null ? "" : mStorePath;
    }
    
    public void setDescription(final String desc) {
        mDescription = desc;
    }
    
    public String getDescription() {
        return mDescription;
    }
      
    public void addContent(final String cont) {
        mContent.append(cont);
    }
    
    /**
     * A file over the limit adds the notice text and is not recorded. Otherwise a "%s" placeholder
     * is appended and the message, path and flag go into the lists at the same index, with mSize
     * counting them. Example: two accepted images give content "…%s…%s" and two entries in each
     * list.
     */
    public void addResource(final String resMsg, final String path, final boolean add, final long length) {
        if (length > MAX_FILE_SIZE) {
            addContent(LARGE_FILE_NOTICE);
            
        } else {
            addContent("%s");
            
            mResMsgList.add(resMsg);
            mResPathList.add(path);
            mAddList.add(add);
            ++mSize;
        }  
    }
    
    public void addLabelArray(final List<String> array) {
        mLabelList.addAll(array);
    }
    
    public String getContent() {
        return mContent.toString();
    }
    
    public String[] getAllResMsg() {
        // mSize equals each resource list's length, so the array is filled exactly.
        String[] res = new String[mSize];
        return mResMsgList.toArray(res);
    }
    
    public String[] getAllResPaths() {
        String[] res = new String[mSize];
        return mResPathList.toArray(res);
    }
    
    public String[] getAllLabels() {
        String[] res = new String[mLabelList.size()];
        return mLabelList.toArray(res);
    }
    
    public Boolean[] getAllAdds() {
        Boolean[] res = new Boolean[mSize];
        return mAddList.toArray(res);
    }
    
    @Override
    public String toString() {
        return mContent.toString();
    }

    public interface TTConvertable {
        TTConvertedSource convert();
    }
    
}
