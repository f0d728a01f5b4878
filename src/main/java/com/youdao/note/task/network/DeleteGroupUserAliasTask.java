/*
 * Removes the alias set for a user by posting only the user id, then returns the same
 * GroupUserMeta that was passed in; the reply body is ignored.
 */
package com.youdao.note.task.network;

import com.youdao.note.data.group.GroupUserMeta;
import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.network.NetworkUtils;

import org.json.JSONException;

public class DeleteGroupUserAliasTask extends FormPostHttpRequest<GroupUserMeta> {
    private static final String NAME_USERID = "userId";
    /**
     * Held only so handleResponse can return it.
     */
    private GroupUserMeta mUserMeta;

    public DeleteGroupUserAliasTask(GroupUserMeta userMeta) {
        super(NetworkUtils.getYNoteAPI("alias", "delete", null), new Object[]{NAME_USERID, userMeta.getUserID()});
        mUserMeta = userMeta;
    }

    @Override
    protected GroupUserMeta handleResponse(String json) throws JSONException {
        return mUserMeta;
    }
}
