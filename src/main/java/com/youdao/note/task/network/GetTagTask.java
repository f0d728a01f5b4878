/*
 * Fetches every tag from the server and turns each element of the tags array into a Tag flagged as
 * synced.
 */
package com.youdao.note.task.network;

import com.youdao.note.data.Tag;
import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.L;
import com.youdao.note.utils.network.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 获取服务器端所有tag
 *
 */
public class GetTagTask extends FormPostHttpRequest<List<Tag>> {

    public GetTagTask() {
        super(NetworkUtils.getYNoteMAPI("tag", "get", null));
    }

    @Override
    protected List<Tag> handleResponse(String response) throws Exception {
        List<Tag> tags = new ArrayList<Tag>();
        JSONObject jsonObject = new JSONObject(response);
        JSONArray ja = jsonObject.getJSONArray("tags");
        for (int i = 0; i < ja.length(); i++) {
            // A malformed element is logged and skipped, so one bad tag shrinks the list instead
            // of failing the request; a missing tags array still throws.
            try {
                Tag tag = Tag.fromJson(ja.getJSONObject(i));
                tag.setHasSync(true);
                tags.add(tag);
            } catch (Exception e) {
                L.e(this, "convert tag json to tag object failed", e);
            }

        }
        return tags;
    }

}
