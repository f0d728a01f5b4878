/*
 * Pairs a group ID with one member's GroupUserMeta so both travel as a single BaseData value.
 */
package com.youdao.note.data.group;

import com.youdao.note.data.BaseData;

public class GroupUserData extends BaseData
{
    private static final long serialVersionUID = -140387878770965373L;

    public long groupId;

    public GroupUserMeta user;

    public GroupUserData(long groupID, GroupUserMeta usr)
    {
        this.groupId = groupID;
        this.user = usr;
    }
}
