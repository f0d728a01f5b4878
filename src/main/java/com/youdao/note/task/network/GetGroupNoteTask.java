/*
 * Downloads a group note's current content, marks its meta as downloaded, and stores both meta and
 * body in the local data source before returning the note. The content is converted to the local
 * editor form before saving; if that fails, the raw content is returned without being stored.
 */
package com.youdao.note.task.network;

import com.youdao.note.YNoteApplication;
import com.youdao.note.data.group.GroupNote;
import com.youdao.note.data.group.GroupNoteMeta;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.L;
import com.youdao.note.utils.editor.EditorUtils;
import com.youdao.note.utils.network.NetworkUtils;

public class GetGroupNoteTask extends FormPostHttpRequest<GroupNote> {

    private static final String NAME_EDITOR_TYPE = "editorType";
    private static final String DRAFT_RELATED = "draftRelated";
    private GroupNoteMeta mNoteMeta = null;
    private boolean async = true;

    public GetGroupNoteTask(GroupNoteMeta noteMeta, int editorType, boolean asy) {
        super(NetworkUtils.getYNoteAPI(String.format("group/%s/note/%s", noteMeta.getGroupId(), noteMeta.getNoteId()), "get-content", null),
                new Object[] {
                        DRAFT_RELATED, "true",
                        NAME_EDITOR_TYPE, editorType
                }, true);
        mNoteMeta = noteMeta;
        async = asy;
    }

    @Override
    protected GroupNote handleResponse(String noteContent) throws Exception {
        // update meta
        DataSource dataSource = YNoteApplication.getInstance().getDataSource();
        // The meta is marked downloaded and saved before the body is converted, so a failed
        // conversion still leaves it flagged as downloaded.
        mNoteMeta.setDownloaded(true);
        dataSource.insertOrUpdateGroupNoteMeta(mNoteMeta);

        // save the note detail
        GroupNote note = new GroupNote(mNoteMeta, null);
        // The save is inside the try, so a failure while storing also falls back to the raw body
        // and returns an unsaved note.
        try {
            note.setBody(EditorUtils.convertToLocal(mNoteMeta, noteContent));
            dataSource.insertOrUpdateGroupNote(note);
        } catch (Exception e) {
            L.e(this, "Failed to convert html to local version.", e);
            note.setBody(noteContent);
        }
        return note;
    }
}
