/*
 * Represents one member hit, built either from a local cursor row or from server JSON.
 * Cursor-built entries get their display name from handleGroupUserSearchData and fetch their
 * GroupUserMeta lazily by id. JSON-built entries carry both from parsing.
 */
package com.youdao.corp.data;

import android.database.Cursor;
import android.text.TextUtils;

import com.youdao.corp.utils.SearchUtils;
import com.youdao.note.data.group.GroupUserMeta;
import com.youdao.note.utils.CursorHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 搜到的一个成员。显示的名字是备注名、实名、昵称里第一个命中关键字的那个，都不命中时为 null。
 * 两个成员的用户 id 相同即相等。
 */
public class GlobalSearchMemberEntry {
    private String mUserId;
    private String mNickName;
    private String mAliasName;
    private String mRealName;
    private String mDisplayName;
    private GroupUserMeta mGroupUserMeta;

    /**
     * Reads the columns _id, nickName, aliasName and realName. The display name stays null until
     * handleGroupUserSearchData is called.
     */
    public static GlobalSearchMemberEntry fromCursor(Cursor cursor) {
        CursorHelper helper = new CursorHelper(cursor);
        GlobalSearchMemberEntry entry = new GlobalSearchMemberEntry();
        entry.mUserId = helper.getString("_id");
        entry.mNickName = helper.getString("nickName");
        entry.mAliasName = helper.getString("aliasName");
        entry.mRealName = helper.getString("realName");
        return entry;
    }

    /**
     * 在线搜索返回的是用户信息，名字已经命中关键字。
     */
    public static GlobalSearchMemberEntry fromJsonObject(JSONObject jo) throws JSONException {
        GlobalSearchMemberEntry entry = new GlobalSearchMemberEntry();
        // The real name is not set on this path, so a later handleGroupUserSearchData can only
        // match the alias or the nick name.
        entry.mGroupUserMeta = GroupUserMeta.fromJsonObject(jo);
        entry.mUserId = entry.mGroupUserMeta.getUserID();
        entry.mNickName = entry.mGroupUserMeta.getName();
        entry.mAliasName = entry.mGroupUserMeta.getAliasName();
        entry.mDisplayName = entry.mGroupUserMeta.getShownName();
        return entry;
    }

    /**
     * Mutates and returns the same entry. Example: alias "abc", real name "xyz" and keyword "xy"
     * make "abc" fail the check and "xyz" become the display name.
     */
    public static GlobalSearchMemberEntry handleGroupUserSearchData(GlobalSearchMemberEntry member, String keyword) {
        member.mDisplayName = null;
        if (SearchUtils.isMatchKeyword(member.mAliasName, keyword)) {
            member.mDisplayName = member.mAliasName;
        } else if (SearchUtils.isMatchKeyword(member.mRealName, keyword)) {
            member.mDisplayName = member.mRealName;
        } else if (SearchUtils.isMatchKeyword(member.mNickName, keyword)) {
            member.mDisplayName = member.mNickName;
        }
        return member;
    }

    public String getUserId() {
        return mUserId;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public GroupUserMeta getGroupUserMeta() {
        // Cursor-built entries have no meta until the first call, which looks it up by user id and
        // caches it. The lookup result may still be null.
        if (mGroupUserMeta == null) {
            mGroupUserMeta = GroupUserMeta.getGroupUserMetaById(mUserId);
        }
        return mGroupUserMeta;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof GlobalSearchMemberEntry)) {
            return false;
        }
        // Two entries with null ids compare equal, which matches hashCode giving 0 for null.
        return TextUtils.equals(mUserId, ((GlobalSearchMemberEntry) o).mUserId);
    }

    @Override
    public int hashCode() {
        return mUserId == null ? 0 : mUserId.hashCode();
    }
}
