/*
 * Creates a note in a group by reusing the group-note update request with the "create" action. The
 * form fields come from the note: the title, the body converted for the server by EditorUtils, the
 * editor type, a draft id, and flags that ask for modifier, owner and preview info in the reply.
 * The parentId field is added only when the note's meta has a non-zero parent.
 */
package com.youdao.note.task.network;

import com.youdao.note.data.group.GroupNote;
import com.youdao.note.utils.editor.EditorUtils;

public class CreateGroupNoteTask extends UpdateGroupNoteTask {
    private static final String PARENT_ID = "parentId";
    private static final String DRAFT_ID = "draftId";

    public CreateGroupNoteTask(GroupNote note) {
        // The check reads the meta's parent id, while the value sent under parentId is
        // getNoteBook(). For a note that is not a draft, the draftId value is null.
        super(String.format("group/%s/note", note.getNoteMeta().getGroupId()), "create",
                note.getNoteMeta().getParentID() != 0 ?
                        new Object[]{
                                PARENT_ID, note.getNoteBook(),
                                DRAFT_ID, note.isDraft() ? note.getDraftId() : null,
                                "title", note.getTitle(),
                                "content", EditorUtils.convertToServer(note.getNoteMeta(), note.getBody()),
                                "editorType", note.getNoteMeta().getEditorType(),
                                "fetchModifierInfo", true,
                                "fetchOwnerInfo", true,
                                "fetchPreview", true,
                        } :
                        new Object[]{ DRAFT_ID, note.isDraft() ? note.getDraftId() : null,
                                "title", note.getTitle(),
                                "content", EditorUtils.convertToServer(note.getNoteMeta(), note.getBody()),
                                "editorType", note.getNoteMeta().getEditorType(),
                                "fetchModifierInfo", true,
                                "fetchOwnerInfo", true,
                                "fetchPreview", true,
                        });
    }
}
