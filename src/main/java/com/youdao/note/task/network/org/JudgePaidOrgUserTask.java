/*
 * Asks the server, through the org API's "isVOUser" method, whether the current user counts as a
 * paid organization user.
 */
package com.youdao.note.task.network.org;

import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.network.NetworkUtils;

public class JudgePaidOrgUserTask extends FormPostHttpRequest<Boolean> {
    public JudgePaidOrgUserTask() {
        super(NetworkUtils.getYNoteAPI("org", "isVOUser", null));
    }

    @Override
    protected Boolean handleResponse(String response) throws Exception {
        // parseBoolean gives true only for the text "true" in any letter case; any other body,
        // null included, gives false.
        boolean isPaidOrgUser = Boolean.parseBoolean(response);
        return isPaidOrgUser;
    }
}
