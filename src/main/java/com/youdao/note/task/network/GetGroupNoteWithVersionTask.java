/*
 * Downloads a group note's content at the version held in its meta, saves the meta as downloaded,
 * stores the locally converted body and returns the note. Unlike GetGroupNoteTask, the version
 * goes into the URL path, w and h are both sent as 0, and no draftRelated argument is sent.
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

public class GetGroupNoteWithVersionTask extends FormPostHttpRequest<GroupNote> {

    private static final String NAME_EDITOR_TYPE = "editorType";
    private GroupNoteMeta mNoteMeta = null;
    private boolean async = true;

    public GetGroupNoteWithVersionTask(GroupNoteMeta noteMeta, int editorType, boolean asy) {
        super(NetworkUtils.getYNoteAPI(String.format("group/%s/note/%s/version/%s",
                        noteMeta.getGroupId(), noteMeta.getNoteId(), noteMeta.getVersion()),
                        "get-content", null),
                new Object[] {
                        NAME_EDITOR_TYPE, editorType,
                        "w", 0,
                        "h", 0
                }, true);
        mNoteMeta = noteMeta;
        async = asy;
    }

    @Override
    protected GroupNote handleResponse(String noteContent) throws Exception {
        // update meta
        DataSource dataSource = YNoteApplication.getInstance().getDataSource();
        // The meta is saved as downloaded before conversion is attempted, so it keeps that flag
        // even when conversion fails.
        mNoteMeta.setDownloaded(true);
        dataSource.insertOrUpdateGroupNoteMeta(mNoteMeta);

        // save the note detail
        GroupNote note = new GroupNote(mNoteMeta, null);
        // On any exception during conversion or saving, the raw server content becomes the body
        // and the note is returned unsaved.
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
