/*
 * Pushes an edited group note to the note's "update" method and parses the reply into a
 * GroupNoteMeta. The URL path is built from the note's group ID and note ID. toArgs prepares the
 * form: title, the body converted to server format, the editor type derived from the body, and
 * three flags asking the server to include modifier, owner and preview data. A second constructor
 * accepts any base path, method and argument array. The class also keeps a PushGroupNoteResult
 * that callers set and read around the request.
 */
package com.youdao.note.task.network;

import com.youdao.note.data.group.GroupNote;
import com.youdao.note.data.group.GroupNoteMeta;
import com.youdao.note.data.group.PushGroupNoteResult;
import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.editor.EditorUtils;
import com.youdao.note.utils.network.NetworkUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateGroupNoteTask extends FormPostHttpRequest<GroupNoteMeta> {

    /**
     * These names are protected so that other request classes can reuse the same field names.
     */
    protected static final String NAME_TITLE = "title";
    protected static final String NAME_CONTENT = "content";
    protected static final String NAME_GROUP_FETCH_MODIFIER = "fetchModifierInfo";
    protected static final String NAME_GROUP_FETCH_OWNER = "fetchOwnerInfo";
    protected static final String NAME_GROUP_FETCH_PREVIEW = "fetchPreview";
    protected static final String NAME_EDITOR_TYPE = "editorType";

    private PushGroupNoteResult mPushGroupNoteResult;

    public UpdateGroupNoteTask(GroupNote note) {
        super(
            NetworkUtils.getYNoteAPI(String.format("group/%s/note/%s", note.getNoteMeta().getGroupId(), note.getNoteId()), "update", null),
            toArgs(note));
    }
    
    /**
     * Generic constructor for other group-note paths and methods. The caller supplies the full
     * argument array, and the base flag is passed as true.
     */
    public UpdateGroupNoteTask(String basePath, String method, Object[] extraArgs) {
        super(NetworkUtils.getYNoteAPI(basePath, method, null), extraArgs, true);
    }

    @Override
    protected GroupNoteMeta handleResponse(String noteContent) throws JSONException {
        JSONObject object = new JSONObject(noteContent);
        return GroupNoteMeta.fromJsonObject(object);
    }

    private static Object[] toArgs(GroupNote note) {
        // The editor type is computed from the raw body before conversion and sent alongside the
        // converted content.
        int contentFormatType = EditorUtils.getEditorFormatType(note.getBody());
        return new Object[] { NAME_TITLE, note.getTitle(),
                              NAME_CONTENT, EditorUtils.convertToServer(note.getNoteMeta(), note.getBody()),
                              NAME_EDITOR_TYPE, contentFormatType,
                              NAME_GROUP_FETCH_MODIFIER, true,
                              NAME_GROUP_FETCH_OWNER, true,
                              NAME_GROUP_FETCH_PREVIEW, true,
        };
    }

    /**
     * Created on first access, so this getter never returns null. After
     * setPushGroupNoteResult(null), the next call creates a new empty result.
     */
    public PushGroupNoteResult getPushGroupNoteResult() {
        if (mPushGroupNoteResult == null) {
            mPushGroupNoteResult = new PushGroupNoteResult();
        }
        return mPushGroupNoteResult;
    }

    public void setPushGroupNoteResult(PushGroupNoteResult pushNoteResult) {
        mPushGroupNoteResult = pushNoteResult;
    }

}
