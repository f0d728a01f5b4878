/*
 * Replaces a shared note's content on the server with the body stored locally, sent as a multipart
 * POST, and returns the updated entry metadata parsed from the reply.
 */
package com.youdao.note.task.network.shared;

import com.youdao.note.YNoteApplication;
import com.youdao.note.data.Note;
import com.youdao.note.data.NoteMeta;
import com.youdao.note.data.YDocEntryMeta;
import com.youdao.note.task.network.base.MultipartPostHttpRequest;
import com.youdao.note.utils.editor.EditorUtils;
import com.youdao.note.utils.network.NetworkUtils;

import org.apache.http.entity.mime.MultipartUploadListener;
import org.json.JSONObject;

public class PushMySharedTask extends MultipartPostHttpRequest<YDocEntryMeta> {
    private static final String NAME_ENTRY_ID = "entryId";
    private static final String NAME_CONTENT = "content";

    public PushMySharedTask(NoteMeta noteMeta, MultipartUploadListener listener) {
        // toArgs has to be static because it runs before super finishes. The note body is
        // therefore read and converted at construction time, not when the request is sent. The
        // listener and mIgnoreFileAnyway are superclass fields set right after.
        super(NetworkUtils.getYNoteAPI("personal/collab", "cover-note", null), toArgs(noteMeta));
        mListener = listener;
        mIgnoreFileAnyway = true;
    }

    /**
     * Loads the full note for this meta through the application data source and converts its body
     * for the server with EditorUtils.convertToServer, keyed by the note id.
     */
    private static Object[] toArgs(NoteMeta noteMeta) {
        String id = noteMeta.getNoteId();
        Note note = YNoteApplication.getInstance().getDataSource().getNote(noteMeta);
        return new Object[]{NAME_ENTRY_ID, id,
                            NAME_CONTENT, EditorUtils.convertToServer(id, note.getBody())};
    }

    @Override
    protected YDocEntryMeta handleResponse(String response) throws Exception {
        // The reply must contain an "entry" object. If it is absent, getJSONObject throws
        // JSONException.
        return YDocEntryMeta.fromShareEntryJsonObject(new JSONObject(response).getJSONObject("entry"));
    }
}
