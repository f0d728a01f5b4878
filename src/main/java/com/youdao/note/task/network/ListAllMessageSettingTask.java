/*
 * Fetches per-group message settings from self/getsettings. Each element of the JSON array reply
 * becomes one GroupMember holding the group id, user id, message setting, and sound and vibrate
 * switches, kept in server order.
 */
package com.youdao.note.task.network;

import com.youdao.note.data.group.GroupMember;
import com.youdao.note.data.group.ListGroupMember;
import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.network.NetworkUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListAllMessageSettingTask extends FormPostHttpRequest<ListGroupMember> {
    private final static String NAME_GROUP_ID = "groupId";
    private final static String NAME_MESSAGE_SETTING = "mobileMsgSetting";
    private final static String NAME_USER_ID = "userId";
    private final static String NAME_VIBRATE_SETTING = "shakeSetting";
    private final static String NAME_SOUND_SETTING = "soundSetting";

    private final static String PATH_GET_SETTING = "getsettings";

    public ListAllMessageSettingTask() {
        super(NetworkUtils.getYNoteAPI("self", PATH_GET_SETTING, null));
    }

    @Override
    protected ListGroupMember handleResponse(String response) throws Exception {
        JSONArray arr = new JSONArray(response);
        ListGroupMember lgm = new ListGroupMember();
        GroupMember groupMember;
        JSONObject item;
        // The list starts empty, so an empty array yields a ListGroupMember with an empty list
        // rather than null.
        lgm.list = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            item = arr.optJSONObject(i);
            groupMember = new GroupMember();
            // groupId, userId and mobileMsgSetting are required. If any is missing, getLong,
            // getString or getInt throws JSONException, and the whole list is lost.
            groupMember.setGroupID((item.getLong(NAME_GROUP_ID)));
            groupMember.setUserID(item.getString(NAME_USER_ID));
            groupMember.setMessageSetting(item.getInt(NAME_MESSAGE_SETTING));
            // Sound and shake default to 1 when absent, so a missing field means on. Any nonzero
            // value, such as 2, also maps to true; only 0 maps to false.
            int soundMode = item.optInt(NAME_SOUND_SETTING, 1);
            groupMember.setSoundMode(soundMode != 0);
            int shakeMode = item.optInt(NAME_VIBRATE_SETTING, 1);
            groupMember.setVibrateMode(shakeMode != 0);
            lgm.list.add(groupMember);
        }
        return lgm;
    }
}
