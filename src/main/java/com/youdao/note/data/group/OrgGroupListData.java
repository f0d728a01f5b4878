/*
 * Holds a group list kept in update-time order together with an organisation list, and can reload
 * one group from the local DataSource and move it to its sorted place without re-sorting the rest.
 * reLoadSingleGroupById finds the group, replaces it with fresh data, then calls
 * adjustGroupOrderInSegment, which assumes every other entry is already in comparator order.
 */
package com.youdao.note.data.group;

import android.provider.ContactsContract;

import com.youdao.note.YNoteApplication;
import com.youdao.note.data.BaseData;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.utils.YNoteListComparators;

import java.util.List;

public class OrgGroupListData extends BaseData
{
    private final static long serialVersionUID = 1L;

    private final List<Group> mGroupList;

    private final List<ContactsContract.CommonDataKinds.Organization> mOrgList;
    
    public OrgGroupListData(List<ContactsContract.CommonDataKinds.Organization> orglist, List<Group> sortedList) {
        this.mOrgList = orglist;
        this.mGroupList = sortedList;
    }

    /**
     * Function: 获取群组的数目
     */
    public int getGroupCount()
    {
        return (mGroupList == null) ? 0 : mGroupList.size();
    }

    /**
     * Function: 根据索引获取群组
     * 
     * @param index 群组索引
     */
    public Group getGroup(int index)
    {
        // A null list yields null; otherwise an out-of-range index throws from List.get.
        return (mGroupList == null) ? null : mGroupList.get(index);
    }

    /**
     * Function: 按照群组ID进行定位，重新加载该群组数据
     * 
     * @param groupId
     */
    public boolean reLoadSingleGroupById(long groupId)
    {
        // Linear search by ID. The loop breaks at the match, so the index equals size only when no
        // group matched; that case, like a null list, returns false.
        if (mGroupList != null) {
            DataSource dataSource = YNoteApplication.getInstance().getDataSource();
            int UpBndGroupIdx = 0;
            for (UpBndGroupIdx = 0; UpBndGroupIdx < mGroupList.size(); UpBndGroupIdx++) {
                Group group = mGroupList.get(UpBndGroupIdx);
                if (group.getGroupID() == groupId) {
                    // The match is replaced in place with the freshly loaded group, passed through
                    // setGroupWithExtraInfo, before it is reordered.
                    Group updatedGroup = dataSource.getGroupById(groupId);
                    updatedGroup = dataSource.setGroupWithExtraInfo(updatedGroup);
                    mGroupList.set(UpBndGroupIdx, updatedGroup);
                    break;
                }
            }
            if (UpBndGroupIdx != mGroupList.size()) {
                adjustGroupOrderInSegment(UpBndGroupIdx);
                return true;
            }
        }
        return false;
    }

    /**
     * Function: 群组的更新时间发生了修改，调整该群组在列表中的顺序
     * 
     * @param grpIdx 群组索引
     */
    private void adjustGroupOrderInSegment(int grpIdx)
    {
        // Moves the one element at grpIdx as a single insertion-sort step. It first goes forward,
        // shifting earlier entries down by one while they compare greater; only if it did not move
        // forward does it go backward past later entries that compare smaller. Example: with
        // [A,B,C,D] and C now first in order, B and A shift right and C lands at 0, giving
        // [C,A,B,D].
        int UpBndGroupInnterIdx = 0;
        int LowBndGroupInnterIdx = mGroupList.size();
        int groupIdx = grpIdx;
        Group refGroup = mGroupList.get(groupIdx);
        YNoteListComparators.UpdateTimeDecComparator gpCmp = new YNoteListComparators.UpdateTimeDecComparator();
        int tmpIdx = groupIdx;
        while (tmpIdx > UpBndGroupInnterIdx) // 向前冒泡
        {
            Group targetGp = mGroupList.get(tmpIdx - 1);
            if (gpCmp.compare(targetGp, refGroup) > 0) {
                mGroupList.set(tmpIdx, targetGp);
                --tmpIdx;
            } else {
                break;
            }
        }
        if (tmpIdx == groupIdx) {
            while (tmpIdx + 1 < LowBndGroupInnterIdx) // 向后冒泡
            {
                Group targetGp = mGroupList.get(tmpIdx + 1);
                if (gpCmp.compare(refGroup, targetGp) > 0) {
                    mGroupList.set(tmpIdx, targetGp);
                    ++tmpIdx;
                } else {
                    break;
                }
            }
        }
        // Writes the reference group into its final slot; the earlier set calls only shifted
        // neighbours, so without this step one neighbour would appear twice and the group would be
        // lost.
        mGroupList.set(tmpIdx, refGroup);
    }
}
