/*
 * Removes one member from a group by posting the member id to the group's member del endpoint.
 */
package com.youdao.note.task.network;

import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.network.NetworkUtils;

import org.json.JSONException;

public class RemoveGroupMemberTask extends FormPostHttpRequest<Boolean> {

    private static final String NAME_MEMBER_ID = "memberId";

    public RemoveGroupMemberTask(long groupID, String memberId) {
        super(NetworkUtils.getYNoteAPI(String.format("group/%s/member", groupID), "del", null), new Object[]{NAME_MEMBER_ID, memberId});
    }

    @Override
    protected Boolean handleResponse(String json) throws JSONException {
        // The body is not inspected; reaching handleResponse is treated as success.
        return true;
    }

}
