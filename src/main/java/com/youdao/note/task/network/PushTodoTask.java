package com.youdao.note.task.network;

import com.youdao.note.YNoteApplication;
import com.youdao.note.data.NoteBook;
import com.youdao.note.data.resource.TodoResource;
import com.youdao.note.data.resource.TodoResourceMeta;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.task.network.base.StringFilePostHttpRequest;
import com.youdao.note.utils.L;
import com.youdao.note.utils.network.NetworkUtils;
import com.youdao.note.utils.note.ResourceUtils;

import org.apache.http.entity.mime.MultipartUploadListener;
import org.json.JSONException;
import org.json.JSONObject;

public class PushTodoTask extends StringFilePostHttpRequest<TodoResource> {

    private TodoResource todo;

    private String requestFromUserId;

    public PushTodoTask(TodoResource todo, MultipartUploadListener listener) {
        // The creation time is divided by 1000, so a millisecond value such as 1500000000123 is
        // sent under "ct" as 1500000000.
        super(NetworkUtils.getYNoteMAPI("file", "putres", null), new Object[]{"fid", todo.getResourceId(), "ct", todo.getCreatetime() / 1000L});
        this.todo = todo;
        mListener = listener;
        // Captured at construction so updateRootVersionAfterPush can compare it with the user who
        // is signed in when the response arrives.
        this.requestFromUserId = YNoteApplication.getInstance().getUserId_2();
    }

    @Override
    protected String getMimeType() {
        return "binary";
    }

    @Override
    protected String getTargetFileName() {
        return todo.getFileName();
    }

    @Override
    protected String getTargetFileParamName() {
        return "bs";
    }

    @Override
    protected String getTargetStringFile() {
        return todo.toJsonString();
    }

    @Override
    protected TodoResource handleResponse(String json) throws Exception {
        JSONObject jo = new JSONObject(json);
        // Stays -1 when "url" is absent or parsing throws before it is read, and -1 skips the root
        // notebook update below.
        int newRootVersion = -1;
        TodoResourceMeta meta = todo.getMeta();
        // A JSONException, such as a missing "sz", is logged and swallowed. The meta is then still
        // marked downloaded and saved, but it keeps its dirty flag.
        try {
            meta.setLength(jo.getLong("sz"));
            if (jo.has("url")) {
                String url = jo.getString("url");
                meta.setUrl(url);
                newRootVersion = ResourceUtils.extractVersion(url, true);
                meta.setVersion(newRootVersion);
            }
            meta.setDirty(false);
        } catch (JSONException e) {
            L.e(this, "Server return data error", e);
        }
        meta.setDownloaded(true);
        DataSource ds = YNoteApplication.getInstance().getDataSource();
        ds.insertOrUpdateResourceMeta(meta);
        if (newRootVersion != -1) {
            updateRootVersionAfterPush(ds, newRootVersion);
        }
        return todo;
    }

    private void updateRootVersionAfterPush(DataSource ds, int newVersion) {
        // Make sure not be influenced by User change
        if (this.requestFromUserId.equals(YNoteApplication.getInstance().getUserId_2())) {
            // The root notebook is read and rewritten inside one transaction, and endTransaction
            // sits in finally so the transaction is closed even if a read or update throws.
            ds.beginTransaction();
            try {
                NoteBook root = ds.getRootMeta();
                if (root != null) {
                    root.setVersion(newVersion);
                    ds.updateRootNoteBookMeta(root);
                }
                ds.setTransactionSuccessful();
            } finally {
                ds.endTransaction();
            }
        }
    }

}
