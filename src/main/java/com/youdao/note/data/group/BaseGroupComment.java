/*
 * Holds one group comment as a plain bean: numeric ids for itself, its group and a parent, the
 * text, the commenter's metadata, a creation time and a deleted flag. It has no logic of its own,
 * since each getter returns a field and each setter replaces it with no checks. The fields are
 * protected so subclasses can read and write them directly.
 */
package com.youdao.note.data.group;

import com.youdao.note.data.BaseData;

public class BaseGroupComment extends BaseData {
    
    private static final long serialVersionUID = 372932375697480349L;

    protected long mId;
    protected long mGroupId;
    /**
     * A plain long with no value set aside for a comment that has no parent, so an unset parent
     * reads as zero.
     */
    protected long mParentId;
    protected String mContent;
    protected GroupUserMeta mCommenter;
    protected long mCreateTime;
    protected boolean mDeleted;
    
    public long getId() {
        return mId;
    }

    public void setId(long id) {
        this.mId = id;
    }
    
    public long getGroupId() {
        return mGroupId;
    }

    public void setGroupId(long groupId) {
        this.mGroupId = groupId;
    }

    public long getParentId() {
        return mParentId;
    }

    public void setParentId(long parentId) {
        this.mParentId = parentId;
    }

    public String getContent() {
        return mContent;
    }

    public void setContent(String content) {
        this.mContent = content;
    }

    public GroupUserMeta getCommenter() {
        return mCommenter;
    }

    public void setCommenter(GroupUserMeta commenter) {
        this.mCommenter = commenter;
    }

    public long getCreateTime() {
        return mCreateTime;
    }

    public void setCreateTime(long crateTime) {
        this.mCreateTime = crateTime;
    }
    
    public boolean isDeleted() {
        return mDeleted;
    }

    public void setDeleted(boolean deleted) {
        this.mDeleted = deleted;
    }
    
}
