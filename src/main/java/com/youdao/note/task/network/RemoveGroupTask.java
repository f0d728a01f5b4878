/*
 * Deletes a group by posting to its del endpoint with the sync flag always set to true.
 */
package com.youdao.note.task.network;

import com.youdao.note.data.group.Group;
import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.network.NetworkUtils;

import org.json.JSONException;

public class RemoveGroupTask extends FormPostHttpRequest<Boolean> {

    private static final String NAME_SYNC = "sync";

    public RemoveGroupTask(Group group) {
        super(NetworkUtils.getYNoteAPI(String.format("group/%s", group.getGroupID()), "del", null), new Object[]{NAME_SYNC, true});
    }

    @Override
    protected Boolean handleResponse(String json) throws JSONException {
        // The body is not inspected; any response passed here is reported as a successful
        // deletion.
        return true;
    }

}
