/*
 * Requests suggested tags for the item "fid", at most "limit" of them, from the tag "auto"
 * endpoint and returns them as a list of strings.
 */
package com.youdao.note.task.network;

import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.L;
import com.youdao.note.utils.network.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class SmartTagTask extends FormPostHttpRequest<List<String>> {

    public SmartTagTask(String fid, int limit) {
        super(
            NetworkUtils.getYNoteMAPI("tag", "auto", null),
            new Object[] { "fid", fid,
                           "limit", limit, });
    }

    @Override
    protected List<String> handleResponse(String response) throws Exception {
        List<String> list = new ArrayList<String>();
        // Any failure is logged, and the items collected so far are returned instead of an error.
        // Failures include a reply that is not a JSON array and an element that is not a String,
        // whose cast throws. Example: ["a","b",3] returns [a, b], and "{}" returns an empty list.
        try {
            JSONArray ja = new JSONArray(response);
            for(int i=0; i<ja.length(); i++) {
                list.add((String)ja.get(i));
            }
        } catch (Exception e) {
            L.e(this, "Server return data error", e);
        }
        return list;
    }
}
