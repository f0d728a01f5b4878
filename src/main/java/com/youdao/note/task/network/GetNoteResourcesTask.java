/*
 * Fetches the resource list of one note and turns each JSON entry into a BaseResourceMeta for that
 * note. Entries are parsed one at a time, and any entry that fails is logged and dropped. Each
 * meta takes its type, id, version, name, size and modify time from short JSON field names. It
 * takes its download URL from the reply, or builds one from version and id when the reply has
 * none.
 */
package com.youdao.note.task.network;

import com.youdao.note.YNoteApplication;
import com.youdao.note.data.resource.BaseResourceMeta;
import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.L;
import com.youdao.note.utils.network.NetworkUtils;
import com.youdao.note.utils.note.ResourceUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetNoteResourcesTask extends FormPostHttpRequest<List<BaseResourceMeta>> {
    /**
     * The note id goes out as fileId and is kept so that every parsed meta can be tied to it.
     */
    public GetNoteResourcesTask(String noteId) {
        super(NetworkUtils.getYNoteAPI("personal/resource", "get", null), new String[]{NAME_ID, noteId});
        mNoteId = noteId;
    }

    @Override
    protected List<BaseResourceMeta> handleResponse(String responseString) throws Exception {
        JSONArray ja = new JSONArray(responseString);
        List<BaseResourceMeta> list = new ArrayList<BaseResourceMeta>();
        for (int i = 0; i < ja.length(); ++i) {
            JSONObject jo = ja.getJSONObject(i);
            try {
                BaseResourceMeta meta = convertFromJson(jo);
                meta.setDirty(false);
                list.add(meta);
            } catch (Exception e) {
                L.e(this, "failed convert json to meta : ", e);
            }
        }
        return list;
    }

    /**
     * The rt field picks the concrete meta type through ResourceUtils. The mt field is in seconds
     * and is scaled to milliseconds, so 1500000000 becomes 1500000000000.
     */
    private BaseResourceMeta convertFromJson(JSONObject jo) throws JSONException {
        BaseResourceMeta meta = ResourceUtils.genEmptyResourceMeta(jo.getInt(IResourceField.rt), null);
        String id = jo.getString(IResourceField.rid);
        meta.setResourceId(id);
        int ver = jo.getInt(IResourceField.v);
        meta.setVersion(ver);
        meta.setFileName(jo.getString(IResourceField.rn));
        meta.setLength(jo.getInt(IResourceField.sz));
        meta.setNoteId(mNoteId);
        meta.setModifyTime(jo.getLong(IResourceField.mt) * 1000);

        // A server-supplied url wins. Otherwise the path is built as yws/res/version/id on the
        // corporate or regular host, chosen by usingCorp(), so version 3 and id abc give
        // yws/res/3/abc.
        if (jo.has(IResourceField.url))
            meta.setUrl(jo.getString(IResourceField.url));
        else {
            String url;
            if (YNoteApplication.getInstance().usingCorp()) {
                url = String.format("http://note-corp.example/yws/res/%d/%s", ver, id);
            } else {
                url = String.format("http://note.example/yws/res/%d/%s", ver, id);
            }

            meta.setUrl(url);
        }

        return meta;
    }

    /**
     * Short JSON key names of a resource entry. convertFromJson reads rt, rid, rn, v, sz, mt and
     * url.
     */
    public interface IResourceField {
        String rt = "rt";
        String p = "p";
        String rid = "rid";
        String rn = "rn";
        String v = "v";
        String sz = "sz";
        String mt = "mt";
        String rm = "rm";
        String url = "url";
        String uid = "uid";
    }

    /**
     * Set by the constructor and copied into every meta built from the reply.
     */
    private String mNoteId;

    private static final String NAME_ID = "fileId";
}
