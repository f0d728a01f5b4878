/*
 * Posts a list of group ids to the group "upgrade" API and reports true once a reply reaches
 * handleResponse, without reading its content.
 */
package com.youdao.note.task.network;

import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.network.NetworkUtils;

import org.json.JSONException;

public class UpgradeGroupTask extends FormPostHttpRequest<Boolean> {

    private static final String GROUP_ID_LIST = "groupIds";

    /**
     * The id list goes out unchanged as a single form value, so any joining of several ids has to
     * be done by the caller.
     */
    public UpgradeGroupTask(String groupIdList) {
        super(NetworkUtils.getYNoteAPI("group", "upgrade", null), new Object[]{
                GROUP_ID_LIST, groupIdList
        });
    }

    @Override
    protected Boolean handleResponse(String response) throws JSONException {
        return true;
    }
}
