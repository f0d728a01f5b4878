/*
 * Parses a JSON array of user-id strings into two parallel lists, with an id and its display name
 * at the same index. Ids with a known third-party prefix take their name from that user's local
 * auth record, and other ids use the id itself as the name.
 */
package com.youdao.note.data;

import com.youdao.note.YNoteApplication;
import com.youdao.note.datasource.database.YNoteDB;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class ListDeleteUserData extends BaseData {

    private static final long serialVersionUID = 2251708661791785764L;

    private static final String PREFIX_SINA = "sina";
    private static final String PREFIX_QQ = "qq";
    private static final String PREFIX_WQQ = "wqq";
    
    public ArrayList<String> userIdList = new ArrayList<String>();   
    public ArrayList<String> userNameList = new ArrayList<String>();
    
    public static ListDeleteUserData fromJsonString(String jsonString) {
        ListDeleteUserData data = new ListDeleteUserData();
        
        try {
            JSONArray array = new JSONArray(jsonString);
            for(int i = 0; i < array.length(); i++) {
                String userid = array.optString(i);                
                String userName = null;               
                String authType = null;
                // Prefix match picks the auth type, e.g. "sina123" maps to TYPE_SINA; an id
                // matching no prefix, e.g. "abc", keeps "abc" as its name.
                if(userid.startsWith(PREFIX_SINA)) {
                    authType = AuthMeta.TYPE_SINA;
                } else if(userid.startsWith(PREFIX_QQ)) {
                    authType = AuthMeta.TYPE_CQQ;
                } else if(userid.startsWith(PREFIX_WQQ)) {
                    authType = AuthMeta.TYPE_WQQ;
                }
                if(authType == null) {
                    userName = userid;
                } else {
                    try {
                        // Opens the database for that user id; a missing auth record throws
                        // NullPointerException at getUserName and lands in the catch below.
                        YNoteDB db = new YNoteDB(YNoteApplication.getInstance(), userid);
                        AuthMeta meta = db.getAuthMetaByType(authType);
                        userName = meta.getUserName();
                    } catch (Exception e) {
                        e.printStackTrace();
                        userName = null;
                        
                        // Fall back to the current user's name when the id is the current user
                        final String curUserId = YNoteApplication.getInstance().getUserId_2();
                        final String curUserName = YNoteApplication.getInstance().getUserName();
                        // If the id isn't the current user, the name stays null, and both lists
                        // still get one entry each so indexes stay aligned.
                        if (userid.equals(curUserId)) {
                            userName = curUserName;
                        }
                    }
                }
                 
                data.userIdList.add(userid);
                data.userNameList.add(userName);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            data = null;
        }
        return data;
    }
}
