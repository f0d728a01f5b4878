package com.youdao.note.datasource.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import com.youdao.note.data.AuthMeta;
import com.youdao.note.data.NoteBook;
import com.youdao.note.data.NoteMeta;
import com.youdao.note.data.SignInData;
import com.youdao.note.data.Tag;
import com.youdao.note.data.UserMeta;
import com.youdao.note.data.resource.BaseResourceMeta;
import com.youdao.note.utils.CursorHelper;
import com.youdao.note.utils.EncryptUtils;
import com.youdao.note.utils.note.ResourceUtils;

import java.util.ArrayList;
import java.util.List;

public class YNoteDB extends SQLiteOpenHelper implements DataSchema {

    /**
     * Received and group resources are excluded here. getRealAllResources applies no filter at
     * all.
     */
    public ArrayList<BaseResourceMeta> getAllResources() {
        Cursor cursor = getReadableDatabase().query("resource_meta", null, "is_received" + " = ? and " + "is_group" + " = ?", new String[] {"0", "0"} , null, null, null, null);
        try {
            return getResourcesFromCursor(cursor);
        }finally {
            cursor.close();
        }
    }
    public ArrayList<BaseResourceMeta> getAllNoneLocalTypeResources() {
        SQLiteDatabase db = getReadableDatabase();
        // This applies the same received and group filter, and keeps only rows whose lType is -1.
        Cursor cursor = db.query("resource_meta", null, "is_received" + " = ? and " + "is_group" + " = ? and lType = -1", new String[] {"0", "0"} , null, null, null, null);
        try {
            return getResourcesFromCursor(cursor);
        } finally {
            cursor.close();
        }
    }
    public ArrayList<BaseResourceMeta> getRealAllResources() {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query("resource_meta", null, null, null, null, null, null, null);
        try {
            return getResourcesFromCursor(cursor);
        }finally {
            cursor.close();
        }
    }
    /**
     * The type values are joined into the IN list as text. Only the note id is bound as an
     * argument.
     */
    public ArrayList<BaseResourceMeta> getResourceMetasByNoteIdAndType(String noteId, Integer... type) {
        String str = TextUtils.join(",", type);
        String sql = "SELECT * FROM " + "resource_meta" + " WHERE " + "noteid" + " = ?" + " AND " + "type" + " IN " + "(" + str + ")" + ";";
        Cursor cursor = getReadableDatabase().rawQuery(sql, new String[] {String.valueOf(noteId)});
        try {
            return getResourcesFromCursor(cursor);
        }finally {
            cursor.close();
        }
    }

    /**
     * At most limit rows are returned, each with length at least minFileLength and one of the
     * given types.
     */
    public ArrayList<BaseResourceMeta> getResourceMetasByNoteIdAndTypeWithFileLength(String noteId, int limit, int minFileLength, Integer... type) {
        String str = TextUtils.join(",", type);
        String sql = "SELECT * FROM " + "resource_meta" + " WHERE " + "noteid" + " = ?" + " AND length >= " + "\"" + minFileLength + "\"" + " AND " + "type" + " IN " + "(" + str + ")" + " limit " + limit + ";";

        Cursor cursor = getReadableDatabase().rawQuery(sql, new String[] {String.valueOf(noteId)});
        try {
            return getResourcesFromCursor(cursor);
        }finally {
            cursor.close();
        }
    }
    public ArrayList<BaseResourceMeta> getResourceMetasByType(int type) {
        Cursor cursor = getReadableDatabase().query("resource_meta", null, "type = ?" + " and " + "is_received" + " = ? and " + "is_group" + " = ?", new String[] {String.valueOf(type), "0", "0"} , null, null, null, null);
        try {
            return getResourcesFromCursor(cursor);
        }finally {
            cursor.close();
        }
    }
    /**
     * A note counts as moved when server_notebook differs from notebook. In SQL a NULL on either
     * side makes "!=" yield NULL, so such rows count only if is_dirty = 1. The ownerId IS NULL
     * filter leaves out every row that has an owner id.
     */
    public ArrayList<NoteMeta> getDirtyAndMovedNoteMetas() {
        StringBuilder sb = new StringBuilder();
        sb.append("(");
        sb.append("is_dirty");
        sb.append(" = 1 or ");
        sb.append("server_notebook");
        sb.append(" != ");
        sb.append("notebook");
        sb.append(") and ");
        sb.append("ownerId");
        sb.append(" is NULL");
        SQLiteDatabase db = getReadableDatabase();

        Cursor cursor = db.query("note_meta", null, sb.toString(), null, null, null, null);

        ArrayList<NoteMeta> metas = new ArrayList<NoteMeta>(cursor.getCount());
        try {
            while (cursor.moveToNext()) {
                NoteMeta meta = NoteMeta.fromCursor(cursor);
                metas.add(meta);
            }
        } finally {
            cursor.close();
        }
        return metas;
    }

    /**
     * This selects notes whose metadata changed but whose content is not dirty. A row whose
     * is_dirty is NULL also fails "!= 1" and is left out. Rows with an owner id are excluded, as
     * in getDirtyAndMovedNoteMetas.
     */
    public List<NoteMeta> getMetaDirtyNoteMetas() {
        StringBuilder sb = new StringBuilder();
        sb.append("meta_dirty");
        sb.append(" = 1 and ");

        sb.append("is_dirty");
        sb.append(" != 1 and ");
        sb.append("ownerId");
        sb.append(" is NULL");

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query("note_meta", null, sb.toString(), null, null, null, null);
        ArrayList<NoteMeta> metas = new ArrayList<NoteMeta>(cursor.getCount());
        try{
            while(cursor.moveToNext()){
                NoteMeta meta = NoteMeta.fromCursor(cursor);
                metas.add(meta);
            }
        }finally{
            cursor.close();
        }
        return metas;
    }
    /**
     * isGroup selects between group and non-group rows. Only dirty resources of the given note are
     * returned.
     */
    public ArrayList<BaseResourceMeta> getDirtyResourcesOf(String noteId, boolean isGroup) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query("resource_meta", null, "is_dirty" + " = 1 and " + "noteid" + " = ? and " + "is_group" + " = ?", new String[] {noteId, isGroup ? "1" : "0"}, null, null, null, null);
        try{
            return getResourcesFromCursor(cursor);
        } finally{
            cursor.close();
        }

    }
    /**
     * ownerId is copied from the note meta with this note id. If no such note exists, ownerId is
     * left as ResourceUtils set it. A null parse result is returned as null.
     */
    public BaseResourceMeta getResourceById(String resourceId, String noteId) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query("resource_meta", null, "_id" + " = ? and " + "noteid" + " = ?", new String[] {resourceId, noteId}, null, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                BaseResourceMeta brm = ResourceUtils.fromCursor(cursor);
                if (brm != null) {
                    NoteMeta note = getNoteMetaById(noteId);
                    if (note != null) {
                    	brm.setOwnerId(note.getOwnerId());
                    }
                }
                return brm;
            } else {
                return null;
            }
        } finally {
            cursor.close();
        }
    }


    /**
     * This returns every resource row with this id, whatever note it belongs to. Rows that
     * ResourceUtils cannot parse are skipped, and each owner id comes from the resource's own
     * note.
     */
    public List<BaseResourceMeta> getResourceById(String resourceId){
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query("resource_meta", null, "_id" + " = ?", new String[] {resourceId}, null, null, null, null);
        List<BaseResourceMeta> list=new ArrayList<BaseResourceMeta>();
        try {
            if (cursor.moveToFirst()) {
               do{
                   BaseResourceMeta brm = ResourceUtils.fromCursor(cursor);
                   if (brm != null) {
                       NoteMeta note = getNoteMetaById(brm.getNoteId());
                       if (note != null) {
                           brm.setOwnerId(note.getOwnerId());
                       }
                       list.add(brm);
                   }
               }while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    public UserMeta getUserMeta(String userId) {
        SQLiteDatabase db = getReadableDatabase();
        UserMeta userMeta = null;

        Cursor cursor = db.query("user", null, "_id" + " = ?", new String[] { userId }, null, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                userMeta = UserMeta.fromCursor(cursor);
            }
        } finally {
            cursor.close();
        }

        return userMeta;
    }

    /**
     * The method always returns true. The result of replaceValues is ignored.
     */
    public boolean insertOrUpdateUserMeta(String userid, UserMeta meta) {
        ContentValues cv = new ContentValues();
        cv.put("_id", userid);
        cv.put("used_space", meta.getUsedSpace());
        cv.put("quota_space", meta.getQuotaSpace());
        cv.put("default_notebook", meta.getDefaultNoteBook());
        cv.put("last_push_time", meta.getLastPushTime());
        cv.put("note_password", meta.getPassword());
        cv.put("tag_version", meta.getTagVersion());
        // A last sync time of zero or less leaves last_sync_time out of the values entirely.
        if(meta.getLastSynceTime()>0) {
            cv.put("last_sync_time", meta.getLastSynceTime());
        }
        cv.put("senior_deadline", meta.getSeniorAccountDeadLine());
        cv.put("is_senior", meta.isSeniorAccount());
        cv.put("device_notify", meta.isDeviceNotify());
        cv.put("web_notify", meta.isWebNotify());
        cv.put("cell_phone", meta.getCellPhone());
        cv.put("share_data_sync_time", meta.getShareDataSyncTime());
        DBUtils.replaceValues(getWritableDatabase(), "user", cv);
        return true;
    }


    /**
     * This returns null when no row has that type. If several rows match, only the first is used.
     */
    public AuthMeta getAuthMetaByType(String type) {
        AuthMeta authMeta = null;
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query("auth", null, "type" + " = ?", new String[] { type }, null, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                authMeta = AuthMeta.fromCursor(cursor);
            }
            return authMeta;
        } finally {
            cursor.close();
        }
    }

    public boolean insertOrUpdateAuthMeta(AuthMeta meta) {
        ContentValues cv = new ContentValues();
        cv.put("type", meta.getType());
        // An empty open id is stored as "" without encryption. The access token is always passed
        // to aesEncryptInfo.
        if(TextUtils.isEmpty(meta.getOpenId())) {
            cv.put("open_id", "");
        } else {
            cv.put("open_id", EncryptUtils.aesEncryptInfo(meta.getOpenId()));
        }
        cv.put("access_token", EncryptUtils.aesEncryptInfo(meta.getAccessToken()));
        cv.put("user_name", meta.getUserName());
        cv.put("user_id", meta.getUserId());
        cv.put("expires_in", meta.getExpiresIn());

        return DBUtils.replaceValues(getWritableDatabase(), "auth", cv);
    }

    /**
     * This returns true even when no row had that type.
     */
    public boolean deleteAuthMetaByType(String type) {
        getWritableDatabase().delete("auth", "type" + " = ?", new String[] { type });
        return true;
    }


    /**
     * Only the first row is used, and null is returned when the table is empty.
     */
    public SignInData getSignInData() {
        Cursor cursor = getReadableDatabase().query("sign_in", null, null, null, null, null, null, null);
        SignInData signInData = null;
        try {
            if (cursor.moveToFirst()) {
                signInData = SignInData.fromCursor(cursor);
                return signInData;
            }
            return null;
        } finally {
            cursor.close();
        }
    }
    public boolean insertOrUpdateSignInData(SignInData data) {
        ContentValues cv = new ContentValues();
        // Every call writes the same fixed key, so all writes target one row. getSignInData reads
        // only the first row.
        cv.put("primary_key", "primary_key_value");
        cv.put("space", data.getSpace());
        cv.put("time", data.getTime());
        cv.put("total", data.getTotal());
        return DBUtils.replaceValues(getWritableDatabase(), "sign_in", cv);
    }

    public boolean insertOrUpdateNoteMeta(final NoteMeta noteMeta) {
        ContentValues cv = new ContentValues();

        cv.put("notebook", noteMeta.getNoteBook());
        cv.put("_id", noteMeta.getNoteId());
        cv.put("author", noteMeta.getAuthor());
        cv.put("title", noteMeta.getTitle());
        cv.put("create_time", noteMeta.getCreateTime());
        cv.put("modify_time", noteMeta.getModifyTime());
        cv.put("server_notebook", noteMeta.getServerNoteBook());
        cv.put("version", noteMeta.getVersion());
        cv.put("length", noteMeta.getLength());
        cv.put("last_sync_time", noteMeta.getLastSyncTime());
        cv.put("props", noteMeta.getPropsAsStr());
        cv.put("is_dirty", noteMeta.isDirty());
        cv.put("is_deleted", noteMeta.isDeleted());
        cv.put("source", noteMeta.getSourceUrl());
        cv.put("position_y_percent", noteMeta.getPosYPercent());
        cv.put("is_favorite", noteMeta.getIsFavorite());
        cv.put("app_key", noteMeta.getAppKey());
        cv.put("sdk_key", noteMeta.getSDKKey());
        cv.put("entry_type", noteMeta.getEntryType());
        cv.put("meta_dirty", noteMeta.isMetaDirty());
        cv.put("checksum", noteMeta.getChecksum());
        cv.put("domain", noteMeta.getDomain());
        cv.put("snippet_handwrite", noteMeta.isSnippetHandwrite());

        // The transaction id and time are put only when the id is non-empty, and the transmit id
        // only when it is non-empty. Otherwise those columns are left out of the values.
        String transactionId = noteMeta.getTransactionId();
        if (!TextUtils.isEmpty(transactionId)) {
            cv.put("transactionId", transactionId);
            cv.put("transactionTime", noteMeta.getTransactionTime());
        }
        String transmitId = noteMeta.getTransmitId();
        if (!TextUtils.isEmpty(transmitId)) {
            cv.put("transmitId", noteMeta.getTransmitId());
        }

        cv.put("public_shared", noteMeta.isPublicShared());
        cv.put("domain", noteMeta.getDomain());
        // Tags are rewritten only for metas flagged as coming from the server. This happens before
        // the note row itself is replaced.
        if (noteMeta.isFromServer()) {
            Tag.TagAccessor tagAccessor = new Tag.TagAccessor(getWritableDatabase());
            tagAccessor.updateNoteTags(noteMeta.getNoteId(), noteMeta.getTags());
        }
        cv.put("is_encrypted", noteMeta.isEncrypted());
        cv.put("name_path", noteMeta.getNamePath());
        cv.put("editorType", noteMeta.getEditorType());
        cv.put("search_engine_enable", noteMeta.isSearchEngineEnable());
        cv.put("background_id", noteMeta.getBackgroundId());
        cv.put("ownerId", noteMeta.getOwnerId());
        return DBUtils.replaceValues(getWritableDatabase(), "note_meta", cv);
    }

    /**
     * bindString rejects null, so both values pass through String.valueOf and a null becomes the
     * text "null". The method returns true only if at least one row matched the note id.
     */
    public boolean setNoteMetaTransmitId(String noteId, String transmitId) {
        String sql = "update %s set %s=? where %s=?";
        SQLiteDatabase db = getWritableDatabase();
        SQLiteStatement sqLiteStatement = db.compileStatement(String.format(sql,
                "note_meta", "transmitId", "_id"));
        sqLiteStatement.bindString(1, String.valueOf(transmitId));
        sqLiteStatement.bindString(2, String.valueOf(noteId));
        if (sqLiteStatement.executeUpdateDelete() > 0) {
            return true;
        }
        return false;
    }

    /**
     * 将笔记标记为已删除，同时可以更新笔记的路径
     */
    public boolean markDeleteNote(NoteMeta noteMeta, String namePath) {
        // Setting both deleted and dirty means the note is picked up by getDirtyAndMovedNoteMetas.
        // A non-empty path also moves the note to notebook "1".
        noteMeta.setDeleted(true);
        noteMeta.setDirty(true);
        if (!TextUtils.isEmpty(namePath)) {
            noteMeta.setNoteBook("1");
            noteMeta.setNamePath(namePath);
        }
        return insertOrUpdateNoteMeta(noteMeta);
    }

    public boolean markFavoriteNote(NoteMeta noteMeta, boolean isFavorite) {
        noteMeta.setIsFavorite(isFavorite);
        return insertOrUpdateNoteMeta(noteMeta);
    }
    /**
     * Only notes not yet deleted are touched, and each one is also marked dirty. A null notebook
     * id is bound as the text "null".
     */
    public void markDeleteNotesInNotebook(String noteBookId) {
        String sql = "update %s set %s=%s, %s=%s where %s = ? and %s = %s";
        String command = String.format(sql,
                "note_meta", "is_deleted", 1, "is_dirty", 1, "notebook", "is_deleted", 0);
        getWritableDatabase().execSQL(command, new Object[] { String.valueOf(noteBookId) });
    }

    /**
     * 将笔记本标记为已删除，同时可以更新笔记本的路径
     */
    public boolean markDeleteNoteBook(NoteBook noteBook, String namePath) {
        // Setting both deleted and dirty marks the notebook for deletion. A non-empty path also
        // sets its parent to "1".
        noteBook.setDeleted(true);
        noteBook.setDirty(true);
        if (!TextUtils.isEmpty(namePath)) {
            noteBook.setParentID("1");
            noteBook.setNamePath(namePath);
        }
        return insertOrUpdateNoteBookMeta(noteBook);
    }

    /**
     * The tag links of the note are removed along with the row. The method returns true whether or
     * not a row matched.
     */
    public boolean deleteNoteMeta(final NoteMeta noteMeta) {
        SQLiteDatabase db = getWritableDatabase();
        String[] whereArgs = new String[] { noteMeta.getNoteId() };
        db.delete("note_meta", "_id" + " = ?", whereArgs);
        Tag.TagAccessor tagAccessor = new Tag.TagAccessor(getWritableDatabase());
        tagAccessor.removeNote(noteMeta.getNoteId());
        return true;
    }

    /**
     * This returns null when the table is empty. Only the first row is read.
     */
    public NoteBook getRootMeta() {
        NoteBook root = null;
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.query("root_note_books", null, null, null, null, null, null);
        try {
            if (c.getCount() > 0 && c.moveToFirst()) {
                root = new NoteBook();
                CursorHelper hp = new CursorHelper(c);
                root.setCreateTime(hp.getLong("create_time"));
                root.setModifyTime(hp.getLong("modify_time"));
                root.setVersion(hp.getInt("version"));
                root.setLastSyncTime(hp.getLong("last_sync_time"));
                root.setTitle(hp.getString("title"));
                root.setDirty(hp.getBoolean("is_dirty"));
                root.setDeleted(hp.getBoolean("is_deleted"));
                root.setNoteBookId(hp.getString("_id"));
                root.setNoteNumber(hp.getInt("note_number"));
                root.setParentID(hp.getString("notebook_group"));
                root.setNotesAllDownloaded(hp.getBoolean("isNotesAllDownloaded"));
                root.setOffline(hp.getBoolean("offline"));
            }
        } finally {
            c.close();
        }

        return root;
    }

    /**
     * The root notebook is always stored under the empty id, not the server id. Once the row is
     * written, notebooks that point at the server root id are moved to point at the empty id.
     */
    public boolean updateRootNoteBookMeta(NoteBook meta) {
        ContentValues cv = new ContentValues();
        cv.put("_id", "");
        cv.put("create_time", meta.getCreateTime());
        cv.put("modify_time", meta.getModifyTime());
        cv.put("version", meta.getVersion());
        cv.put("last_sync_time", meta.getLastSyncTime());
        cv.put("title", meta.getTitle());
        cv.put("is_dirty", meta.isDirty());
        cv.put("note_number", meta.getNoteNumber());
        cv.put("is_deleted", meta.isDeleted());
        if (DBUtils.replaceValues(getWritableDatabase(), "root_note_books", cv)) {
            // Re-parent notebooks from the server root id to the local root id
            updateNoteBookWhenRootMetaUpdated(meta.getNoteBookId(), "");
            return true;
        }

        return false;
    }

    /**
     * String.valueOf turns a null id into the text "null". A null server root id therefore matches
     * notebook_group values equal to "null", not SQL NULL.
     */
    private void updateNoteBookWhenRootMetaUpdated(String svrRootID, String localRootID) {
        String sql = "update %s set %s=? where %s=?";
        String command = String.format(sql, "note_books", "notebook_group", "notebook_group");
        getWritableDatabase().execSQL(command, new Object[] { String.valueOf(localRootID), String.valueOf(svrRootID) });
    }

    public boolean insertOrUpdateNoteBookMeta(NoteBook noteBook) {
        ContentValues cv = new ContentValues();
        cv.put("_id", noteBook.getNoteBookId());
        cv.put("create_time", noteBook.getCreateTime());
        cv.put("modify_time", noteBook.getModifyTime());
        cv.put("version", noteBook.getVersion());
        cv.put("last_sync_time", noteBook.getLastSyncTime());
        cv.put("title", noteBook.getTitle());
        cv.put("is_dirty", noteBook.isDirty());
        cv.put("is_deleted", noteBook.isDeleted());
        cv.put("note_number", noteBook.getNoteNumber());
        cv.put("notebook_group", noteBook.getParentID());
        cv.put("server_parent", noteBook.getServerParentID());
        cv.put("offline", noteBook.isOffline());
        cv.put("isNotesAllDownloaded", noteBook.isNotesAllDownloaded());
        cv.put("is_encrypted", noteBook.isEncrypted());

        String transactionId = noteBook.getTransactionId();
        // A transaction id holding the literal text "null" is skipped like an empty one. The
        // transaction time is written only together with the id.
        if (!TextUtils.isEmpty(transactionId) && !transactionId.equals("null")) {
            cv.put("transactionId", transactionId);
            cv.put("transactionTime", noteBook.getTransactionTime());
        }

        String transmitId = noteBook.getTransmitId();
        if (!TextUtils.isEmpty(transmitId)) {
            cv.put("transmitId", transmitId);
        }
        cv.put("public_shared", noteBook.isPublicShared());
        cv.put("server_parent", noteBook.getServerParentID());
        cv.put("name_path", noteBook.getNamePath());
        cv.put("search_engine_enable", noteBook.getSearchEngineEnable());
        cv.put("ownerId", noteBook.getOwnerId());
        return DBUtils.replaceValues(getWritableDatabase(), "note_books", cv);
    }

    public Cursor getAllNoteMetasCursor() {
        // Casting modify_time orders by numeric value rather than by text. For example, 9 sorts
        // below 10, where text order would put "9" above "10". The caller owns the returned cursor
        // and must close it.
        String order = String.format("cast(%s as Long) desc", "modify_time");
        Cursor cursor = getReadableDatabase().query("note_meta", null, "is_deleted" + " = ?", new String[] { "0" }, null, null, order, null);
        return cursor;
    }

    /**
     * Only undeleted notes flagged as encrypted are returned, newest first. The caller must close
     * the cursor.
     */
    public Cursor getAllEncryptedNoteMetasCursor() {
        String order = String.format("cast(%s as Long) desc", "modify_time");
        Cursor cursor = getReadableDatabase().query("note_meta", null, "is_deleted" + " = ? and " + "is_encrypted" + " = ?", new String[] { "0", "1" }, null, null, order, null);
        return cursor;
    }

    /**
     * The inner join drops notes whose notebook row is missing, as well as notes in notebooks
     * whose is_encrypted is not '0'. Results are newest first, and the caller must close the
     * cursor.
     */
    public Cursor getAllPublicNoteMetasCursor() {
        String rawSql =
                String.format("select %s.* from %s,%s where %s = %s and %s = '0' and %s = '0' order by cast(%s as Long) desc",
                        "note_meta",
                        "note_meta",
                        "note_books",
                        "note_meta" + "." + "notebook",
                        "note_books" + "." + "_id",
                        "note_meta" + "." + "is_deleted",
                        "note_books" + "." + "is_encrypted",
                        "note_meta" + "." + "modify_time");
        Cursor cursor = getReadableDatabase().rawQuery(rawSql, null);
        return cursor;
    }
}
