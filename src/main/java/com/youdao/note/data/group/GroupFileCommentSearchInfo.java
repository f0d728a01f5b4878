/*
 * Plain holder for one comment search result: ids, time, text and author, all set directly through
 * public fields.
 */
package com.youdao.note.data.group;

import com.youdao.note.data.BaseData;

public class GroupFileCommentSearchInfo extends BaseData {

    private static final long serialVersionUID = 3697863130956053484L;

    public long ID, groupID, fileID, time;
    public String content;
    public GroupUserMeta user;

}
