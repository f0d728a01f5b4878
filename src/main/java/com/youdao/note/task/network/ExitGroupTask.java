/*
 * Posts a quit request to the member endpoint of the given group; handleResponse ignores the body
 * and returns true for any reply it receives.
 */
package com.youdao.note.task.network;

import com.youdao.note.data.group.Group;
import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.network.NetworkUtils;

import org.json.JSONException;

public class ExitGroupTask extends FormPostHttpRequest<Boolean> {

    public ExitGroupTask(Group group) {
        super(NetworkUtils.getYNoteAPI(String.format("group/%s/member", group.getGroupID()), "quit", null));
    }

    @Override
    protected Boolean handleResponse(String json) throws JSONException {
        return true;
    }
}
