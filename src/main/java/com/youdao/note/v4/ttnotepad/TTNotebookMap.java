/*
 * Resolves notepad folder ids to folder names and caches them for the duration of an import. clean
 * drops the shared instance so the next import queries the database again.
 */
package com.youdao.note.v4.ttnotepad;

import android.database.Cursor;

import com.youdao.note.utils.CursorHelper;

import java.util.HashMap;
import java.util.Map;

class TTNotebookMap {
    private Map<Long, String> mNotebookMap = new HashMap<Long, String>();
    private static TTNotebookMap sNotebookMap = null;

    public static TTNotebookMap getInstance() {
        if (sNotebookMap == null) {
            sNotebookMap = new TTNotebookMap();
        }
        return sNotebookMap;
    }
    public static void clean() {
        sNotebookMap = null;
    }

    private TTNotebookMap() {

    }

    private static final String query = String.format("SELECT DISTINCT %s FROM %s WHERE %s = ?",
            "name", "folder", "_id");
    public String getNotebookNameById(long notebookId) {
        // A cached null counts as a miss, so an id with no folder row is queried again on every
        // call.
        String name = mNotebookMap.get(notebookId);
        if (name != null ) {
            return name;
        }
        final Cursor cur = TTNotepadImporter.getReadWriteDatabase()
                .rawQuery(query, new String[] { String.valueOf(notebookId) });


        try {
            if (cur.moveToFirst()) {
                name = new CursorHelper(cur).getString("name");
            }
        } finally {
            cur.close();
        }

        // The name is stored even when it is null because no row matched.
        mNotebookMap.put(notebookId, name);
        return name;
    }
}
