/*
 * Fetches one organization by id: the constructor builds the org/{id} address with method "get",
 * and handleResponse parses the whole response as a JSON object into an Organization.
 */
package com.youdao.note.task.network.org;

import com.youdao.note.data.organization.Organization;
import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.network.NetworkUtils;

import org.json.JSONObject;

public class GetOrgTask extends FormPostHttpRequest<Organization> {
    public GetOrgTask(long orgId) {
        super(NetworkUtils.getYNoteAPI(String.format("org/%s", orgId), "get", null));
    }

    @Override
    protected Organization handleResponse(String response) throws Exception {
        JSONObject entity = new JSONObject(response);
        return Organization.fromJsonObject(entity);
    }
}
