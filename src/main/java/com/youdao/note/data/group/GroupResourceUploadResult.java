/*
 * Parses the JSON body of a group resource upload into its URL, size and icon URL, returning null
 * when the text is not a JSON object or lacks resourceUrl.
 */
package com.youdao.note.data.group;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupResourceUploadResult {
    private static final String NAME_RESOURCE_URL = "resourceUrl";
    private static final String NAME_RESOURCE_SIZE = "resourceSize";
    private static final String NAME_ICON_URL = "iconUrl";

    public String resourceUrl;
    public long resourceSize;
    public String iconUrl;

    public static GroupResourceUploadResult fromJson(String jsonStr) {
        GroupResourceUploadResult result = null;
        try {
            final JSONObject object = new JSONObject(jsonStr);
            result = new GroupResourceUploadResult();
            result.resourceUrl = object.getString(NAME_RESOURCE_URL);
            // Size falls back to 0 and the icon URL to an empty string when absent.
            result.resourceSize = object.optLong(NAME_RESOURCE_SIZE);
            result.iconUrl = object.optString(NAME_ICON_URL);
        } catch (JSONException e) {
            result = null;
        }
        return result;
    }

}
