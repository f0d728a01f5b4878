/*
 * Asks the self/tg/isOldGroupUser endpoint whether the current user is an old group user and
 * returns its "status" flag.
 */
package com.youdao.note.task.network;

import com.youdao.note.task.network.base.GetHttpRequest;
import com.youdao.note.utils.network.NetworkUtils;

import org.json.JSONObject;

public class QueryOldUserTask extends GetHttpRequest<Boolean> {

    public QueryOldUserTask() {
        super(NetworkUtils.getYNoteAPI("self/tg/isOldGroupUser", null, null));
    }

    @Override
    protected Boolean handleResponse(String json) throws Exception {
        JSONObject object = new JSONObject(json);
        // optBoolean yields false when "status" is missing or cannot be read as a boolean.
        boolean isOldUser = object.optBoolean("status", false);
        return isOldUser;
    }
}
