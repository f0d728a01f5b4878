/*
 * Wraps a GroupFileMeta as a resource stored in the application's group-file cache, with its
 * location in that cache derived from the meta through genRelativePath. getFileId needs a meta to
 * be set, while getRelativePath returns "" when none is.
 */
package com.youdao.note.data.group;

import com.youdao.note.YNoteApplication;
import com.youdao.note.data.AbstractLocalCacheData;
import com.youdao.note.data.resource.IResource;
import com.youdao.note.datasource.localcache.AbstractLocalCache;

public class GroupFile extends AbstractLocalCacheData implements IResource {

    private static final long serialVersionUID = -4031407029816554163L;

    protected GroupFileMeta mMeta;

    public GroupFile() {
    }

    public GroupFile(GroupFileMeta meta) {
        this.mMeta = meta;
    }

    public GroupFileMeta getMeta() {
        return mMeta;
    }

    public void setMeta(GroupFileMeta meta) {
        this.mMeta = meta;
    }

    public long getFileId() {
        return mMeta.getFileID();
    }

    @Override
    protected AbstractLocalCache getLocalCache() {
        return YNoteApplication.getInstance().getDataSource().
                getGroupFileCache();
    }

    @Override
    public String getRelativePath() {
        return mMeta == null ? "" : mMeta.genRelativePath();
    }
}
