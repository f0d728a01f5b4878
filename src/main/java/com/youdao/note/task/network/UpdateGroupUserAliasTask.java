/*
 * Posts a form to the alias "change" API carrying the user's ID and the wanted alias name, and on
 * success returns the GroupUserMeta it was built with.
 */
package com.youdao.note.task.network;

import com.youdao.note.data.group.GroupUserMeta;
import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.network.NetworkUtils;

import org.json.JSONException;

/**
 * Modify group alias for a user.
 *
 */
public class UpdateGroupUserAliasTask extends FormPostHttpRequest<GroupUserMeta> {

    private static final String NAME_USERID = "userId";
    private static final String NAME_ALIAS_NAME = "aliasName";

    private GroupUserMeta mUserMeta;

    public UpdateGroupUserAliasTask(final GroupUserMeta userMeta) {
        super(NetworkUtils.getYNoteAPI("alias", "change", null), new Object[]{
                NAME_USERID, userMeta.getUserID(),
                NAME_ALIAS_NAME, userMeta.getAliasName(),
        });

        mUserMeta = userMeta;
    }

    @Override
    protected GroupUserMeta handleResponse(String response) throws JSONException {
        // The reply body is not read, so the caller sees only the alias values it sent, not
        // anything the server echoes back.
        return mUserMeta;
    }

}
