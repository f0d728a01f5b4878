/*
 * Posts one member's message, sound and vibrate settings for a group to that group's
 * "changeMobileSetting" API. The two boolean modes go out as 1 or 0. The task reports true without
 * reading the reply.
 */
package com.youdao.note.task.network;

import com.youdao.note.data.group.GroupMember;
import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.network.NetworkUtils;

import org.json.JSONException;

public class UpdateMyStateInGroupTask extends FormPostHttpRequest<Boolean> {

    private static final String NAME_MSG_SETTING = "messageSetting";
    private static final String NAME_SOUND_SETTING = "soundSetting";
    private static final String NAME_VIBRATE_SETTING = "shakeSetting";

    public UpdateMyStateInGroupTask(GroupMember groupMember) {
        super(NetworkUtils.getYNoteAPI(String.format(
                "group/%s/self", groupMember.getGroupID()),
                "changeMobileSetting", null), new Object[]{
                NAME_MSG_SETTING, groupMember.getMessageSetting(),
                NAME_SOUND_SETTING, getPostNumber(groupMember.isSoundModeSet()),
                NAME_VIBRATE_SETTING, getPostNumber(groupMember.isVibrateModeSet())
        });
    }

    /**
     * Maps a flag to the number the form sends: true becomes 1 and false becomes 0, so sound on
     * with vibrate off posts soundSetting=1 and shakeSetting=0.
     */
    private static int getPostNumber(boolean flag) {
        return flag ? 1 : 0;
    }

    @Override
    protected Boolean handleResponse(String response) throws JSONException {
        // The reply body is not examined; returning here counts as success.
        return true;
    }
}
