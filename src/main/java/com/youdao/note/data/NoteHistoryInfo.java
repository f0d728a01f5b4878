/*
 * Holds one entry of a note's version history: title, version number, checksum, modification time
 * and the users who worked on that version. fromJsonObject builds an instance from a JSON object,
 * scaling the modification time by 1000 and turning each element of an optional collabMembers
 * array into a GroupUserMeta. getCollabUsersInfo then joins those users' shown names into one
 * display string. The class is Serializable, so an instance can be passed on as a whole.
 */
package com.youdao.note.data;

import com.youdao.note.data.group.GroupUserMeta;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoteHistoryInfo implements Serializable {

    private static final long serialVersionUID = 4416886811976810939L;

    private static final String NAME_TITLE = "title";
    private static final String NAME_VERSION = "version";
    private static final String NAME_CHECK_SUM = "checksum";
    private static final String NAME_MODIFY_TIME = "modifyTime";
    private static final String NAME_COLLAB_MEMBERS = "collabMembers";

    private String title;
    private int version;
    private long modifyTime;
    private String checkSum;
    private List<GroupUserMeta> operatorList;

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public long getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(long modifyTime) {
        this.modifyTime = modifyTime;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCheckSum() {
        return checkSum;
    }

    public void setCheckSum(String checkSum) {
        this.checkSum = checkSum;
    }

    public List<GroupUserMeta> getOperatorList() {
        return operatorList;
    }

    public void setOperatorList(List<GroupUserMeta> operatorList) {
        this.operatorList = operatorList;
    }

    public static NoteHistoryInfo fromJsonObject(final JSONObject jsonObject) throws JSONException {
        NoteHistoryInfo listItemNoteInfo = new NoteHistoryInfo();

        listItemNoteInfo.version = jsonObject.getInt(NAME_VERSION);
        listItemNoteInfo.checkSum = jsonObject.getString(NAME_CHECK_SUM);
        // The stored value is 1000 times the JSON value, e.g. 1700000000 becomes 1700000000000.
        listItemNoteInfo.modifyTime = jsonObject.getLong(NAME_MODIFY_TIME) * 1000;
        listItemNoteInfo.title = jsonObject.getString(NAME_TITLE);

        // When the collabMembers key is absent, operatorList stays null rather than an empty list;
        // getCollabUsersInfo treats null and empty alike.
        List<GroupUserMeta> collabMemberList = null;
        if (jsonObject.has(NAME_COLLAB_MEMBERS)) {
            JSONArray collabJA = jsonObject.optJSONArray(NAME_COLLAB_MEMBERS);
            int memberCount = collabJA.length();
            // The list is presized to the array length and keeps the array's order, one
            // GroupUserMeta per element.
            collabMemberList = new ArrayList<GroupUserMeta>(memberCount);

            for (int i = 0; i < memberCount; ++i) {
                collabMemberList.add(GroupUserMeta.fromJsonObject(collabJA.getJSONObject(i)));
            }
        }

        listItemNoteInfo.operatorList = collabMemberList;
        return listItemNoteInfo;
    }

    /**
     * Separates names with " , ": members A and B give "A , B", a single member gives just its
     * name, and a null or empty list gives "".
     */
    public String getCollabUsersInfo() {
        StringBuilder collabUsersInfo = new StringBuilder();
        if (this.operatorList != null && this.operatorList.size() > 0) {
            int memberCount = this.operatorList.size();
            collabUsersInfo.append(this.operatorList.get(0).getShownName());
            for (int i = 1; i < memberCount; i++) {
                collabUsersInfo.append(" , " + this.operatorList.get(i).getShownName());
            }
        }
        return collabUsersInfo.toString();
    }
}
