/*
 * Creates metadata for a notebook made on the device: each call sets a new id from IdUtils, the
 * dirty flag, the current time as modify time, and version -1.
 */
package com.youdao.note.data;

import com.youdao.note.utils.IdUtils;
import com.youdao.note.utils.note.YdocUtils;

public class DataFactory {

    public static NoteBook newNotebookMeta(String title) {
        NoteBook notebook = new NoteBook();
        notebook.setNoteBookId(IdUtils.genNotebookId());
        notebook.setDirty(true);
        notebook.setModifyTime(System.currentTimeMillis());
        notebook.setTitle(title);
        notebook.setVersion(-1);
        notebook.setParentID(YdocUtils.getRootDirID());

        return notebook;
    }

    /**
     * Unlike the one-argument form, takes the parent from the caller instead of the root directory
     * id, and sets the domain to DOMAIN_FILE_DIR.
     */
    public static NoteBook newNotebookMeta(String parentId, String title) {
        NoteBook notebook = new NoteBook();
        notebook.setNoteBookId(IdUtils.genNotebookId());
        notebook.setDirty(true);
        notebook.setModifyTime(System.currentTimeMillis());
        notebook.setTitle(title);
        notebook.setVersion(-1);
        notebook.setParentID(parentId);
        notebook.setDomain(NoteBook.DOMAIN_FILE_DIR);

        return notebook;
    }

}
