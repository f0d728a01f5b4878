package com.youdao.note.datasource.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import com.youdao.note.data.GroupExt;
import com.youdao.note.data.NoteBook;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class YNoteDB extends SQLiteOpenHelper implements DataSchema {

    public int getAllOrgCount() {
        int result = 0;

        String sql = "select count(*) from organization";
        Cursor cursor = getReadableDatabase().rawQuery(sql, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                result = cursor.getInt(0);
            }
        } catch (Throwable exp) {
            cursor.close();
            throw exp;
        }
        cursor.close();

        return result;
    }

    public Cursor getYdocEntriesByParentId(String parentId, int limits, String... excludeIds) {
        List<String> excluded = inArgs(excludeIds);

        String sql = createYDocQuerySql(
                // 所有目录
                createQueryCondition("notebook_group= ? and ownerId is NULL", null, null),
                // 所有Note
                createQueryCondition("notebook= ? and ownerId is NULL", null, null),
                // 按照修改时间排序
                createQueryCondition("is_deleted= 0 and ", null, String.format("_id not in (%s) order by %s desc, %s desc limit %d", makePlaceholders(excluded.size()), "is_directory", "modify_time", limits))
        );
        // The bind order follows the text: parent id for the note_books half, parent id for the
        // note_meta half, then the excluded ids for the outer clause. String.valueOf turns a null
        // parentId into the text "null", not SQL NULL.
        List<String> args = new ArrayList<String>();
        args.add(String.valueOf(parentId));
        args.add(String.valueOf(parentId));
        args.addAll(excluded);
        return getReadableDatabase().rawQuery(sql, args.toArray(new String[0]));
    }

    public Cursor getYdocEntriesByParentIdSortByTitle(String parentId, int limits, String... excludeIds) {
        String sql = createYDocQuerySql(
                // 所有目录
                createQueryCondition("notebook_group= ? and ownerId is NULL", null, null),
                // 所有Note
                createQueryCondition("notebook= ? and ownerId is NULL", null, null),
                // 按照标题排序
                createQueryCondition("is_deleted= %s", new Object[]{0}, String.format("order by %s desc, %s COLLATE LOCALIZED limit %d", "is_directory", "name", limits))
        );
        return getReadableDatabase().rawQuery(sql, new String[]{String.valueOf(parentId), String.valueOf(parentId)});
    }

    public Cursor getYdocEntriesByParentIdSortByCreateTime(String parentId, int limits, String... excludeIds) {
        String sql = createYDocQuerySql(
                // 所有目录
                createQueryCondition("notebook_group= ? and ownerId is NULL", null, null),
                // 所有Note
                createQueryCondition("notebook= ? and ownerId is NULL", null, null),
                // 按照创建时间排序
                createQueryCondition("is_deleted= %s", new Object[]{0}, String.format("order by %s desc, %s desc limit %d", "is_directory", "create_time", limits))
        );
        return getReadableDatabase().rawQuery(sql, new String[]{String.valueOf(parentId), String.valueOf(parentId)});
    }

    public Cursor getYdocNonDirtyEntriesByParentId(String parentId, int limits) {
        String sql = createYDocQuerySql(
                createQueryCondition("notebook_group= ? ", null, null),
                createQueryCondition("notebook= ? ", null, null),
                createQueryCondition("is_deleted= %s and (is_directory = %s or is_dirty = %s)", new Object[]{0, 1, 0},
                        String.format("order by %s desc, %s desc limit %d", "is_directory", "modify_time", limits))
        );
        return getReadableDatabase().rawQuery(sql, new String[]{String.valueOf(parentId), String.valueOf(parentId)});
    }

    public Cursor getYdocFolderEntriesByParentId(String parentId, int limits, String... excludeIds) {
        List<String> excluded = inArgs(excludeIds);

        // Reads note_books only. It uses the same projection as the directory half of
        // createYDocQuerySql, so its cursor has the same columns as the union queries.
        String sql = String.format("select %s from %s where %s = ? and %s = %s and %s not in (%s) order by %s desc limit %d;"
                , "_id AS _id, ownerId AS ownerId, version AS version, title AS name, notebook_group AS parent_id, server_parent AS server_parent_id, create_time AS create_time, modify_time AS modify_time, 0 AS file_size, 0 AS is_favorited, is_deleted AS is_deleted, is_encrypted AS is_encrypted, -1 AS entry_type, 1 AS domain, 1 AS is_directory, is_dirty AS is_dirty, is_dirty AS metaDirty, public_shared AS is_public_shared, transmitId AS transmit_id, transactionId AS transaction_id, transactionTime AS transaction_time, props AS properties, search_engine_enable AS search_engine_enable, 'd-00' AS note_background_id, 1 AS note_editor_type, null AS checksum"
                , "note_books"
                , "parent_id"
                , "is_deleted"
                , 0
                , "_id"
                , makePlaceholders(excluded.size())
                , "modify_time"
                , limits);

        List<String> args = new ArrayList<String>();
        args.add(String.valueOf(parentId));
        args.addAll(excluded);
        Cursor cursor = getReadableDatabase().rawQuery(sql, args.toArray(new String[0]));
        return cursor;
    }

    public Cursor getYdocSpecialFolderEntriesByParentId(String parentId, int limits, String... includeIds) {
        List<String> included = inArgs(includeIds);

        String sql = String.format("select %s from %s where %s = ? and %s = %s and %s in (%s) order by %s desc limit %d;"
                , "_id AS _id, ownerId AS ownerId, version AS version, title AS name, notebook_group AS parent_id, server_parent AS server_parent_id, create_time AS create_time, modify_time AS modify_time, 0 AS file_size, 0 AS is_favorited, is_deleted AS is_deleted, is_encrypted AS is_encrypted, -1 AS entry_type, 1 AS domain, 1 AS is_directory, is_dirty AS is_dirty, is_dirty AS metaDirty, public_shared AS is_public_shared, transmitId AS transmit_id, transactionId AS transaction_id, transactionTime AS transaction_time, props AS properties, search_engine_enable AS search_engine_enable, 'd-00' AS note_background_id, 1 AS note_editor_type, null AS checksum"
                , "note_books"
                , "parent_id"
                , "is_deleted"
                , 0
                , "_id"
                , makePlaceholders(included.size())
                , "modify_time"
                , limits);

        List<String> args = new ArrayList<String>();
        args.add(String.valueOf(parentId));
        args.addAll(included);
        Cursor cursor = getReadableDatabase().rawQuery(sql, args.toArray(new String[0]));
        return cursor;
    }

    public Cursor getYDocFolderEntriesByParentId(String... parentIds) {
        List<String> parentIdList = inArgs(parentIds);

        String sql = "select " + "_id AS _id, ownerId AS ownerId, version AS version, title AS name, notebook_group AS parent_id, server_parent AS server_parent_id, create_time AS create_time, modify_time AS modify_time, 0 AS file_size, 0 AS is_favorited, is_deleted AS is_deleted, is_encrypted AS is_encrypted, -1 AS entry_type, 1 AS domain, 1 AS is_directory, is_dirty AS is_dirty, is_dirty AS metaDirty, public_shared AS is_public_shared, transmitId AS transmit_id, transactionId AS transaction_id, transactionTime AS transaction_time, props AS properties, search_engine_enable AS search_engine_enable, 'd-00' AS note_background_id, 1 AS note_editor_type, null AS checksum" + " from note_books where parent_id"
                + " in (" + makePlaceholders(parentIdList.size()) + ") and is_deleted = 0";

        Cursor cursor = getReadableDatabase().rawQuery(sql, parentIdList.toArray(new String[0]));
        return cursor;
    }

    public Cursor getYDocEntryById(String ydocId) {
        String sql = createYDocQuerySql(
                createQueryCondition("is_deleted= 0 and _id= ? ", null, null),
                createQueryCondition("is_deleted= 0 and _id= ? ", null, null),
                null
        );
        return getReadableDatabase().rawQuery(sql, new String[]{String.valueOf(ydocId), String.valueOf(ydocId)});
    }

    public Cursor getYDocEntryByIdSet(String[] ydocIds) {
        List<String> ydocIdList = inArgs(ydocIds);
        String placeholders = makePlaceholders(ydocIdList.size());
        String sql = createYDocQuerySql(
                createQueryCondition("is_deleted= 0 and _id in (" + placeholders + ")", null, null),
                createQueryCondition("is_deleted= 0 and _id in (" + placeholders + ")", null, null),
                null
        );
        // The same id list appears once in each half of the union, so the ids are bound twice in a
        // row.
        List<String> args = new ArrayList<String>(ydocIdList);
        args.addAll(ydocIdList);
        return getReadableDatabase().rawQuery(sql, args.toArray(new String[0]));
    }

    public Cursor getYDocEntryByTitle(String groupId, String title) {
        String sql = createYDocQuerySql(
                createQueryCondition("is_deleted= 0 and title= %s and notebook_group=%s", new Object[]{"?", "?"}, null),
                createQueryCondition("is_deleted= 0 and title= %s and notebook=%s", new Object[]{"?", "?"}, null),
                null
        );
        return getReadableDatabase().rawQuery(sql, new String[]{title, groupId, title, groupId});
    }

    public Cursor getYDocLastestEntryByTitle(String title) {
        String sql = createYDocQuerySql(
                createQueryCondition("is_deleted= 0 and transactionId not null and title= %s", new Object[]{"?"}, null),
                createQueryCondition("is_deleted= 0 and transactionId not null and title= %s", new Object[]{"?"}, null),
                null
        );
        return getReadableDatabase().rawQuery(sql, new String[]{title, title});
    }

    public Cursor getYDocLastestEntries(int limit) {
        String sql = createYDocQuerySql(
                createQueryCondition("is_deleted= 0 and transactionId not null", null, null),
                createQueryCondition("is_deleted= 0 and transactionId not null", null, null),
                createQueryCondition(null, null, "order by transaction_time desc limit " + limit)
        );
        return getReadableDatabase().rawQuery(sql, null);
    }

    public Cursor getEncryptedEntries(String parentId) {
        String sql = createYDocQuerySql(
                createQueryCondition("notebook_group =? and is_deleted= 0 and is_encrypted = 1", null, null),
                createQueryCondition("notebook =? and is_deleted= 0 and is_encrypted = 1", null, null),
                createQueryCondition(null, null, "order by modify_time desc")
        );
        return getReadableDatabase().rawQuery(sql, new String[]{String.valueOf(parentId), String.valueOf(parentId)});
    }

    public Cursor getYDocFavoriteEntries(int limit) {
        String sql = String.format("select %s from %s where %s = 1 and %s = 0 order by %s desc limit %d;"
                , "_id AS _id, ownerId AS ownerId, version AS version, title AS name, notebook AS parent_id, server_notebook AS server_parent_id, create_time AS create_time, modify_time AS modify_time, length AS file_size, is_favorite AS is_favorited, is_deleted AS is_deleted, is_encrypted AS is_encrypted, entry_type AS entry_type, domain AS domain, 0 AS is_directory, is_dirty AS is_dirty, meta_dirty AS metaDirty, public_shared AS is_public_shared, transmitId AS transmit_id, transactionId AS transaction_id, transactionTime AS transaction_time, props AS properties, search_engine_enable AS search_engine_enable, background_id AS note_background_id, editorType AS note_editor_type,checksum AS checksum"
                , "note_meta"
                , "is_favorited"
                , "is_deleted"
                , "modify_time"
                , limit);

        Cursor cursor = getReadableDatabase().rawQuery(sql, null);
        return cursor;
    }

    public Cursor getYDocFavoriteEntriesSortByTitle(int limit) {
        String sql = String.format("select %s from %s where %s = 1 and %s = 0 order by %s COLLATE LOCALIZED limit %d;"
                , "_id AS _id, ownerId AS ownerId, version AS version, title AS name, notebook AS parent_id, server_notebook AS server_parent_id, create_time AS create_time, modify_time AS modify_time, length AS file_size, is_favorite AS is_favorited, is_deleted AS is_deleted, is_encrypted AS is_encrypted, entry_type AS entry_type, domain AS domain, 0 AS is_directory, is_dirty AS is_dirty, meta_dirty AS metaDirty, public_shared AS is_public_shared, transmitId AS transmit_id, transactionId AS transaction_id, transactionTime AS transaction_time, props AS properties, search_engine_enable AS search_engine_enable, background_id AS note_background_id, editorType AS note_editor_type,checksum AS checksum"
                , "note_meta"
                , "is_favorited"
                , "is_deleted"
                , "name"
                , limit);

        Cursor cursor = getReadableDatabase().rawQuery(sql, null);
        return cursor;
    }

    public Cursor getYDocFavoriteEntriesSortByCreateTime(int limit) {
        String sql = String.format("select %s from %s where %s = 1 and %s = 0 order by %s desc limit %d;"
                , "_id AS _id, ownerId AS ownerId, version AS version, title AS name, notebook AS parent_id, server_notebook AS server_parent_id, create_time AS create_time, modify_time AS modify_time, length AS file_size, is_favorite AS is_favorited, is_deleted AS is_deleted, is_encrypted AS is_encrypted, entry_type AS entry_type, domain AS domain, 0 AS is_directory, is_dirty AS is_dirty, meta_dirty AS metaDirty, public_shared AS is_public_shared, transmitId AS transmit_id, transactionId AS transaction_id, transactionTime AS transaction_time, props AS properties, search_engine_enable AS search_engine_enable, background_id AS note_background_id, editorType AS note_editor_type,checksum AS checksum"
                , "note_meta"
                , "is_favorited"
                , "is_deleted"
                , "create_time"
                , limit);

        Cursor cursor = getReadableDatabase().rawQuery(sql, null);
        return cursor;
    }

    public int getYDocFavoriteCount() {
        String sql =
                String.format("select count(*) from %s where %s = 1 and %s = 0;",
                        "note_meta",
                        "is_favorite",
                        "is_deleted");
        SQLiteStatement statement = getReadableDatabase().compileStatement(sql);
        try {
            // A count from simpleQueryForLong is narrowed to int. The statement is closed even if
            // the query throws.
            return (int) statement.simpleQueryForLong();
        } finally {
            statement.close();
        }
    }

    public Cursor getYDocSearchFavoriteEntries(String keyword) {
        String entryId = DBUtils.escape(keyword);

        // The keyword is matched as a substring: it is wrapped in '%' and bound as an argument,
        // and the LIKE clause declares '!' as its escape character.
        String sql = String.format("select %s from %s where %s = 1 and %s = 0 and %s like ? escape '!';"
                , "_id AS _id, ownerId AS ownerId, version AS version, title AS name, notebook AS parent_id, server_notebook AS server_parent_id, create_time AS create_time, modify_time AS modify_time, length AS file_size, is_favorite AS is_favorited, is_deleted AS is_deleted, is_encrypted AS is_encrypted, entry_type AS entry_type, domain AS domain, 0 AS is_directory, is_dirty AS is_dirty, meta_dirty AS metaDirty, public_shared AS is_public_shared, transmitId AS transmit_id, transactionId AS transaction_id, transactionTime AS transaction_time, props AS properties, search_engine_enable AS search_engine_enable, background_id AS note_background_id, editorType AS note_editor_type,checksum AS checksum"
                , "note_meta"
                , "is_favorited"
                , "is_deleted"
                , "title");

        Cursor cursor = getReadableDatabase().rawQuery(sql, new String[]{"%" + entryId + "%"});
        return cursor;
    }

    public Cursor getYDocSearchEntriesByParentId(String keyword, String... parentIds) {
        List<String> parentIdList = inArgs(parentIds);
        String placeholders = makePlaceholders(parentIdList.size());
        String entryId = DBUtils.escape(keyword);
        String pattern = "%" + entryId + "%";

        String sql = createYDocQuerySql(
                createQueryCondition("notebook_group in(" + placeholders + ") and is_deleted= 0 and title like ? escape '!'",
                        null, null),
                createQueryCondition("notebook in(" + placeholders + ") and is_deleted= 0 and title like ? escape '!'",
                        null, null),
                createQueryCondition(null, null, "order by modify_time desc")
        );
        // The bind order matches the text of each half: the parent ids, then the pattern, then
        // both again for the note_meta half.
        List<String> args = new ArrayList<String>(parentIdList);
        args.add(pattern);
        args.addAll(parentIdList);
        args.add(pattern);
        return getReadableDatabase().rawQuery(sql, args.toArray(new String[0]));
    }

    // 将有脏数据的笔记本按照level从小到大排列
    public List<NoteBook> listDirtyNoteBookOrderByLevel() {
        String[] parentIds = new String[]{"", "1"};
        List<String> parentIdList = inArgs(parentIds);
        List<String> ids = new LinkedList<String>();
        String sql = "select * from %s where %s in (%s) and %s is NULL";
        List<NoteBook> dirtyNoteBooks = new LinkedList<NoteBook>();
        int dirtyNoteBookCount = 0;

        // The matching endTransaction runs in finally, so a query that throws still closes the
        // transaction.
        beginTransaction();
        try {
            do {
                Cursor cursor = getReadableDatabase().rawQuery(
                    String.format(sql, "note_books", "notebook_group", makePlaceholders(parentIdList.size()), "ownerId"),
                    parentIdList.toArray(new String[0]));
                if (cursor != null) {
                    try {
                        dirtyNoteBookCount = cursor.getCount();
                        if (cursor.moveToFirst() && dirtyNoteBookCount > 0) {
                            do {
                                NoteBook nb = NoteBook.fromCursor(cursor);
                                if (nb.isDirty() || nb.isMoved()) {
                                    dirtyNoteBooks.add(nb);
                                }
                                ids.add(nb.getNoteBookId());
                            } while (cursor.moveToNext());

                            // Only reached when the pass returned rows, so ids is never empty
                            // here. Clearing it lets the next pass collect only its own level.
                            parentIdList = inArgs(ids.toArray(new String[0]));
                            ids.clear();
                        }
                    } finally {
                        cursor.close();
                    }
                }
            } while (dirtyNoteBookCount > 0);
        } finally {
            endTransaction();
        }

        return dirtyNoteBooks;
    }

    // Unions note books (as directories) and note metas into one ydoc entry projection.
    private String createYDocQuerySql(String notebookSql, String noteMetaSql, String ydocKeyword) {
        if (TextUtils.isEmpty(notebookSql)) {
            notebookSql = "";
        }

        if (TextUtils.isEmpty(noteMetaSql)) {
            noteMetaSql = "";
        }

        if (TextUtils.isEmpty(ydocKeyword)) {
            ydocKeyword = "";
        }

        String result = String.format("SELECT * FROM (SELECT %s FROM %s %s UNION SELECT %s FROM %s %s) %s"
                , "_id AS _id, ownerId AS ownerId, version AS version, title AS name, notebook_group AS parent_id, server_parent AS server_parent_id, create_time AS create_time, modify_time AS modify_time, 0 AS file_size, 0 AS is_favorited, is_deleted AS is_deleted, is_encrypted AS is_encrypted, -1 AS entry_type, 1 AS domain, 1 AS is_directory, is_dirty AS is_dirty, is_dirty AS metaDirty, public_shared AS is_public_shared, transmitId AS transmit_id, transactionId AS transaction_id, transactionTime AS transaction_time, props AS properties, search_engine_enable AS search_engine_enable, 'd-00' AS note_background_id, 1 AS note_editor_type, null AS checksum"
                , "note_books"
                , notebookSql
                , "_id AS _id, ownerId AS ownerId, version AS version, title AS name, notebook AS parent_id, server_notebook AS server_parent_id, create_time AS create_time, modify_time AS modify_time, length AS file_size, is_favorite AS is_favorited, is_deleted AS is_deleted, is_encrypted AS is_encrypted, entry_type AS entry_type, domain AS domain, 0 AS is_directory, is_dirty AS is_dirty, meta_dirty AS metaDirty, public_shared AS is_public_shared, transmitId AS transmit_id, transactionId AS transaction_id, transactionTime AS transaction_time, props AS properties, search_engine_enable AS search_engine_enable, background_id AS note_background_id, editorType AS note_editor_type,checksum AS checksum"
                , "note_meta"
                , noteMetaSql
                , ydocKeyword);

        return result;
    }

    /**
     * Builds one clause of the union query. A non-empty sql gets " where " in front, and the order
     * text is appended after it. When array is given, sql passes through String.format, so any
     * literal '%' in it would be read as a format code; LIKE patterns are therefore bound as
     * arguments, never put into the text. Example: ("is_deleted= %s", {0}, "order by x desc")
     * gives " where is_deleted= 0 order by x desc".
     */
    private String createQueryCondition(String sql, Object[] array, String order) {
        StringBuilder builder = new StringBuilder();
        if (!TextUtils.isEmpty(sql)) {
            builder.append(" where ");
            if (array != null) {
                builder.append(String.format(sql, array));
            } else {
                builder.append(sql);
            }
            builder.append(" ");
        }

        if (!TextUtils.isEmpty(order)) {
            builder.append(order);
        }

        return builder.toString();
    }

    /**
     * Builds a comma-separated list of count '?' markers. 3 gives "?, ?, ?" and 0 gives "".
     */
    private static String makePlaceholders(int count) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                builder.append(", ");
            }
            builder.append('?');
        }
        return builder.toString();
    }

    /**
     * The returned list always has at least one element. With null or no values it holds one empty
     * string, so the matching makePlaceholders call yields "?" and never an empty "in ()". Null
     * elements become the text "null" through String.valueOf.
     */
    private static List<String> inArgs(String... values) {
        List<String> args = new ArrayList<String>();
        if (values != null) {
            for (String value : values) {
                args.add(String.valueOf(value));
            }
        }
        if (args.isEmpty()) {
            args.add("");
        }
        return args;
    }

    /**
     * Same level-by-level walk as listDirtyNoteBookOrderByLevel, except the root level is the
     * notebooks whose notebook_group is "", with no ownerId filter. Deleted notebooks are left out
     * of the result, but their ids are still followed, so offline children of a deleted notebook
     * are kept.
     */
    public List<NoteBook> listOfflineNoteBookOrderByLevel() {
        List<String> parentIdList = inArgs();
        List<String> ids = new LinkedList<String>();
        String sql = "select * from %s where %s in (%s)";
        List<NoteBook> offlineNoteBooks = new LinkedList<NoteBook>();
        int offlineNoteBooksCount = 0;

        beginTransaction();
        try {
            do {
                Cursor cursor = getReadableDatabase().rawQuery(
                        String.format(sql, "note_books", "notebook_group", makePlaceholders(parentIdList.size())),
                        parentIdList.toArray(new String[0]));
                if (cursor != null) {
                    try {
                        offlineNoteBooksCount = cursor.getCount();
                        if (cursor.moveToFirst() && offlineNoteBooksCount > 0) {
                            do {
                                NoteBook nb = NoteBook.fromCursor(cursor);
                                if (!nb.isDeleted() && nb.isOffline()) {
                                    offlineNoteBooks.add(nb);
                                }
                                ids.add(nb.getNoteBookId());
                            } while (cursor.moveToNext());

                            parentIdList = inArgs(ids.toArray(new String[0]));
                            ids.clear();
                        }
                    } finally {
                        cursor.close();
                    }
                }
            } while (offlineNoteBooksCount > 0);
        } finally {
            endTransaction();
        }

        return offlineNoteBooks;
    }

    /**
     * Returns each notebook_group value once.
     */
    public Cursor listNoteBookGroupName() {
        String sql = "select distinct %s from %s";

        return getReadableDatabase().rawQuery(String.format(sql, "notebook_group", "note_books"), null);
    }

    /**
     * Moves every notebook whose group is noteBookOldGroupId into noteBookNewGroupId. The
     * arguments are bound as new id first, old id second.
     */
    public void updateNoteBookGroupWithNewFolderId(String noteBookNewGroupId, String noteBookOldGroupId) {
        String sql = "update %s set %s=? where %s = ?";
        getWritableDatabase().execSQL(
                String.format(sql, "note_books", "notebook_group", "notebook_group"),
                new String[] { noteBookNewGroupId, noteBookOldGroupId });
    }

    /**
     * The row is keyed by the group id in _id.
     */
    public boolean insertOrUpdateGroupExt(GroupExt groupExt) {
        ContentValues values = new ContentValues();
        values.put("_id", groupExt.getGroupId());
        values.put("last_update_time", groupExt.getNotesLastUpdateTime());
        values.put("last_update_id", groupExt.getNotesLastUpdateId());
        return DBUtils.replaceValues(getWritableDatabase(), "groups_ext", values);
    }

    /**
     * The cursor is closed when this returns, so getGroupExtFromCursor must read all it needs
     * before returning. The long id is bound as its decimal text.
     */
    public GroupExt getGroupExtByGroupId(long groupId) {
        Cursor cursor = getReadableDatabase().query("groups_ext",
                null,
                "_id = ?",
                new String[]{String.valueOf(groupId)},
                null,
                null,
                null,
                null);
        try {
            return getGroupExtFromCursor(cursor);
        } finally {
            cursor.close();
        }
    }
}
