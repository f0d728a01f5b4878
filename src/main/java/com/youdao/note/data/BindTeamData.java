/*
 * Holds a group of user ids and converts it to and from one string. getBase64Str sorts the ids,
 * Base64-encodes the UTF-8 bytes of each, and joins the pieces with "_". fromCursor splits the
 * user_ids column on "_" and decodes each piece back. The Base64 alphabet has no underscore, so
 * the separator never occurs inside a piece.
 */
package com.youdao.note.data;

import android.database.Cursor;
import android.text.TextUtils;
import android.util.Base64;

import com.youdao.note.utils.CursorHelper;

import java.util.ArrayList;
import java.util.Collections;

public class BindTeamData extends BaseData {
    private static final long serialVersionUID = -7266294968068641918L;

    public ArrayList<String> userIdList = null;

    /**
     * A null or empty id leaves the list empty, and getBase64Str then returns null.
     */
    public BindTeamData(String shareeId) {
        userIdList = new ArrayList<String>();
        if (!TextUtils.isEmpty(shareeId)) {
            userIdList.add(shareeId);
        }
    }

    /**
     * Copies the entries into a new list, so later changes to the argument do not affect this
     * object; null entries are copied too.
     */
    public BindTeamData(ArrayList<String> userIds) {
        userIdList = new ArrayList<String>();
        if (userIds != null) {
            for (int i = 0; i < userIds.size(); i++) {
                userIdList.add(userIds.get(i));
            }
        }
    }

    public String getBase64Str() {
        String str = "";
        // An empty list gives null rather than "".
        if (userIdList != null && userIdList.size() == 0) {
            return null;
        }
        // Sorting makes the string independent of insertion order; [b, a] and [a, b] both encode
        // as a's piece followed by b's. The sort also reorders userIdList itself.
        Collections.sort(userIdList);
        try {
            // With Base64.DEFAULT each piece ends in a newline, so "ab" encodes as "YWI=\n".
            str += Base64.encodeToString(userIdList.get(0).getBytes("utf-8"),
                    Base64.DEFAULT);
            for (int i = 1; i < userIdList.size(); i++) {
                str += "_" + Base64.encodeToString(userIdList.get(i).getBytes(
                        "utf-8"), Base64.DEFAULT);
            }
        } catch (Exception e) {
            // Any encoding failure makes the whole result null.
            str = null;
        }
        return str;
    }

    public static BindTeamData fromCursor(Cursor cursor) {
        BindTeamData data = null;
        try {
            CursorHelper helper = new CursorHelper(cursor);
            ArrayList<String> userIdList = new ArrayList<String>();
            String str = helper.getString("user_ids");
            // A null column value makes split throw; the catch prints the trace and the method
            // returns null. An empty value splits into one empty piece, which decodes to a single
            // "" id.
            String[] strs = str.split("_");
            if (strs != null) {
                for (int i = 0; i < strs.length; i++) {
                    byte[] buff = Base64.decode(strs[i], Base64.DEFAULT);
                    String userId = new String(buff, "utf-8");
                    userIdList.add(userId);
                }
            }
            data = new BindTeamData(userIdList);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Linear scan using equals; null entries are skipped, so isContainUser(null) is always false.
     */
    public boolean isContainUser(String userId) {
        if (userIdList != null) {
            for (int i = 0; i < userIdList.size(); i++) {
                String id = userIdList.get(i);
                if (id != null && id.equals(userId)) {
                    return true;
                }

            }
        }
        return false;
    }
}
