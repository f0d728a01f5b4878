/*
 * Works out a user's role in a group and their file permissions from locally stored group and
 * membership data. It is a lazily created singleton held in InstanceHolder.
 */
package com.youdao.note.permission;

import com.youdao.note.data.group.Group;
import com.youdao.note.data.group.GroupFileMeta;
import com.youdao.note.data.group.GroupMember;
import com.youdao.note.datasource.DataSource;

/**
 * 用于检测某个group member的身份
 * 
 */
public class GroupMembershipChecker {
    private GroupMembershipChecker() {
    }

    private static class InstanceHolder {
        private static GroupMembershipChecker sChecker = new GroupMembershipChecker();
    }
    public static GroupMembershipChecker getInstance() {
        return InstanceHolder.sChecker;
    }

    /**
     * Returns false when the group is not in the local DataSource, even if a membership record
     * exists.
     */
    public boolean isFounderOrManager(String userId, long groupId,
            DataSource dataSource) {
        Group group = dataSource.getGroupById(groupId);
        if (group != null) {
            GroupMember userMembership = dataSource.getGroupMemberMetaById(
                    userId, groupId);
            if (isFounder(userMembership, userId, group.getOwnerID())
                    || isManager(userMembership)) {
                return true;
            } else
                return false;
        } else
            return false;
    }

    /**
     * Being the group owner counts as founder even when no membership record exists. userID must
     * not be null because equals is called on it.
     */
    public boolean isFounder(GroupMember userMembership, String userID,
            String ownerID) {
        return userID.equals(ownerID) ? true
                : (userMembership != null ? userMembership.isFounder() : false);
    }

    public boolean isManager(GroupMember userMembership) {
        return userMembership != null ? userMembership.isManager() : false;
    }

    /**
     * A null membership record returns false, as in isManager.
     */
    public boolean isReader(GroupMember userMembership) {
        return userMembership != null ? userMembership.isReader() : false;
    }

    /**
     * Precedence is founder, then manager, then reader, then anyone else. For example, a manager
     * whose file allows manager read but not write gets read true, write false. A user with no
     * membership record gets the plain user read and write flags. With no group or a null
     * fileMeta, both flags stay false.
     */
    public FileAccessPermission getFileAccessPermission(GroupFileMeta fileMeta,
            String userId, long groupId, DataSource dataSource) {
        FileAccessPermission permission = new FileAccessPermission(false, false);
        Group group = dataSource.getGroupById(groupId);
        if (group != null && fileMeta != null) {
            GroupMember userMembership = dataSource.getGroupMemberMetaById(
                    userId, groupId);
            if (isFounder(userMembership, userId, group.getOwnerID())) {
                permission = permission.changePermission(true, true);
            } else if (isManager(userMembership)) {
                permission = permission.changePermission(
                        fileMeta.allowManagerRead(),
                        fileMeta.allowManagerWrite());
            } else if (isReader(userMembership)) {
                // Readers never get write access, whatever the file's user write flag says.
                permission = permission.changePermission(
                        fileMeta.allowUserRead(), false);
            } else {
                permission = permission.changePermission(
                        fileMeta.allowUserRead(), fileMeta.allowUserWrite());
            }
            return permission;
        }
        return permission;
    }
}
