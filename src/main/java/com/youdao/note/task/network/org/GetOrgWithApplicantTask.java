/*
 * Fetches an organization for a given applicant through the org/{orgId}/applicant/{applicantId}
 * address with method "getOrgInfo", reading the organization from the response's nested "org"
 * object.
 */
package com.youdao.note.task.network.org;

import com.youdao.note.data.organization.Organization;
import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.network.NetworkUtils;

import org.json.JSONObject;

public class GetOrgWithApplicantTask extends FormPostHttpRequest<Organization> {

    private static final String JSON_KEY_ORG = "org";

    public GetOrgWithApplicantTask(long orgId, String applicantId) {
        super(NetworkUtils.getYNoteAPI(String.format("org/%s/applicant/%s",
                orgId, applicantId), "getOrgInfo", null));
    }

    @Override
    protected Organization handleResponse(String response) throws Exception {
        // getJSONObject throws if "org" is missing or is not an object, so the request fails
        // rather than returning null.
        return Organization.fromJsonObject(new JSONObject(response).getJSONObject(JSON_KEY_ORG));
    }
}
