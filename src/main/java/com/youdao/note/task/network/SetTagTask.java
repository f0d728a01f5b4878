/*
 * Uploads the whole tag list as one string body, with parameter and file name "tags" and mime type
 * "binary", to the tag "set" endpoint. It returns the integer "v" from the reply.
 * getTargetStringFile builds that body by joining each tag's JSON into JSON array text.
 */
package com.youdao.note.task.network;

import com.youdao.note.data.Tag;
import com.youdao.note.task.network.base.StringFilePostHttpRequest;
import com.youdao.note.utils.L;
import com.youdao.note.utils.network.NetworkUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SetTagTask extends StringFilePostHttpRequest<Integer> {
    
    private List<Tag> tags;

    public SetTagTask(List<Tag> tags) {
        super(NetworkUtils.getYNoteMAPI("tag", "set", null));
        this.tags = tags;
    }
    
    @Override
    protected String getMimeType() {
        return "binary";
    }
    
    @Override
    protected String getTargetFileName() {
        return "tags";
    }
    
    @Override
    protected String getTargetFileParamName() {
        return "tags";
    }
    
    @Override
    protected String getTargetStringFile() {
        return getString(tags);
    }
    
    /**
     * A tag whose toJson throws is logged and left out. trip records that at least one tag was
     * appended, so the trailing comma is removed only then. Example: tags serialising to {a} and
     * {b} give "[{a},{b}]", while an empty list or all failures give "[]".
     */
    private String getString(List<Tag> tags) {
        StringBuilder sb = new StringBuilder("[");
        boolean trip = false;
        for(Tag tag: tags) {
            try {
                String js = tag.toJson();
                sb.append(js);
                sb.append(",");
                trip = true;
            } catch (JSONException e) {
                L.e(SetTagTask.class, e);
            }
        }
		if(trip) {
			sb.deleteCharAt(sb.length() - 1);
		}
        sb.append("]");
        return sb.toString();
    }
    
    @Override
    protected Integer handleResponse(String response) throws Exception {
        // getInt throws when "v" is absent or not an integer.
        int version = new JSONObject(response).getInt("v");
        return version;
    }

}
