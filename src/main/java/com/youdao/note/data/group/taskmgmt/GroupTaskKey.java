/*
 * Immutable key pairing a group id with an item id, with value equality and a matching hash so it
 * works as a key in hash-based collections.
 */
package com.youdao.note.data.group.taskmgmt;

public final class GroupTaskKey {
    public final long mGroupId;
    public final long mId;
    
    public GroupTaskKey(long groupId, long id) {
        mGroupId = groupId;
        mId = id;
    }
    
    @Override
    public boolean equals(Object obj) {
        boolean isEqual = false;
        if (obj != null && obj instanceof GroupTaskKey) {
            GroupTaskKey key = (GroupTaskKey) obj;
            if (key.mGroupId == mGroupId && key.mId == mId) {
                isEqual = true;
            }
        }
        return isEqual;
    }
    
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 17;
        // Each long is folded to an int by XOR of its high and low halves; for group 1 and id 2
        // the hash is 31*(31*17+1)+2 = 16370.
        result = prime * result + (int) (mGroupId ^ (mGroupId >>> 32));
        result = prime * result + (int) (mId ^ (mId >>> 32));
        return result;
    }
}
