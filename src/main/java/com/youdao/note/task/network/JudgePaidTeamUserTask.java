/*
 * Asks the server for the current user's team info and reduces the JSON reply to the teamGroupUser
 * flag. A missing or non-boolean field reads as false. A body that is not a JSON object throws.
 */
package com.youdao.note.task.network;

import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.network.NetworkUtils;

import org.json.JSONObject;

public class JudgePaidTeamUserTask extends FormPostHttpRequest<Boolean> {

    private static final String TEAM_GROUP_USER_KEY = "teamGroupUser";

    public JudgePaidTeamUserTask() {
        super(NetworkUtils.getYNoteAPI("self", "getTeamInfo", null));
    }

    @Override
    protected Boolean handleResponse(String response) throws Exception {
        JSONObject obj = new JSONObject(response);
        return obj.optBoolean(TEAM_GROUP_USER_KEY, false);
    }
}
