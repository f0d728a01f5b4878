/*
 * Holds a public list of GroupMember as a BaseData value; it starts null.
 */
package com.youdao.note.data.group;

import com.youdao.note.data.BaseData;

import java.util.List;

public class ListGroupMember extends BaseData
{

    private static final long serialVersionUID = 2917640742321116983L;

    public List<GroupMember> list;

}
