/*
 * Wraps a list of GroupFileMeta as a BaseData value; the constructor keeps the given list
 * reference without copying it.
 */
package com.youdao.note.data.group;

import com.youdao.note.data.BaseData;

import java.util.List;

public class ListGroupFileMeta extends BaseData{
    private static final long serialVersionUID = 3857413220220717697L;

    public List<GroupFileMeta> mList = null;
    
    public ListGroupFileMeta(List<GroupFileMeta> fileList) {
        this.mList = fileList;
    }
}
