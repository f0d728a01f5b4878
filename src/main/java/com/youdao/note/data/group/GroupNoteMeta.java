/*
 * Extends the shared group file metadata with note behavior: the file ID serves as the note ID and
 * the parent ID as the notebook ID, both exposed as strings. Summary and snippet live in a small
 * property map that can be serialized to JSON. Relative cache paths are built from group ID, note
 * ID and either the version or, for drafts, the current user's ID. Instances come from JSON
 * through GroupFileMeta.fromJsonObject plus an optional preview block, or from a database row.
 */
package com.youdao.note.data.group;

import android.database.Cursor;
import android.text.TextUtils;

import com.youdao.note.YNoteApplication;
import com.youdao.note.data.EmptyInstance;
import com.youdao.note.utils.CursorHelper;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupNoteMeta extends GroupFileMeta implements Serializable, EmptyInstance{

    private static final long serialVersionUID = -3897572357774934849L;

    private static final String NAME_SUMMARY = "digest";
    private static final String NAME_PREVIEW = "preview";
    private static final String NAME_SNIPPET = "pictureId";

    /**
     * Holds the digest and pictureId values under their JSON names, so getPropsAsStr can serialize
     * the map directly.
     */
    private Map<String, Object> extProp = new HashMap<String, Object>(1);

    public GroupNoteMeta() {
        domain = DOMAIN_NOTE;
    }

    public GroupNoteMeta(GroupNoteMeta othe) {
        fileID = othe.fileID;
        groupID = othe.groupID;
        parentID = othe.parentID;
        fileName = othe.fileName;
        setLength(othe.getLength());
        setVersion(othe.getVersion());
        creator = othe.creator;
        modifier = othe.modifier;
    }

    public GroupNoteMeta(boolean isDir) {
        setDirty(true);
        createTime = System.currentTimeMillis();
        // A new local note is marked dirty and gets a negative ID from its creation time; for
        // example creation time 1000 gives note ID -1000.
        fileID = -createTime;
        domain = DOMAIN_NOTE;
    }

    @Override
    public String genRelativePath() {
        StringBuilder sb = new StringBuilder();
        sb.append(getGroupId())
                .append(File.separatorChar)
                .append(getNoteId())
                .append(File.separatorChar);
        // Group 5, note 9, version 2 gives 5/9/2; a draft of that note gives 5/9/ followed by the
        // user ID and draft.
        if (isDraft()) {
            sb.append(YNoteApplication.getInstance().getUserId_2())
                    .append("draft");
        } else {
            sb.append(getVersion());
        }
        return sb.toString();
    }
    
    /**
     * @return {groupId}/{noteId}
     */
    public String getRelativeNoteDir() {
    	 return new StringBuilder()
    	 .append(getGroupId())
    	 .append(File.separatorChar)
    	 .append(getNoteId())
    	 .toString();
    }

    public String getIdentityString() {
        return "[" + getNoteId() + "(v" + getVersion() + ")]";
    }

    public String getNoteIdWithVersion() {
        return  getNoteId() + '_' + getVersion();
    }

    /**
     *
     * @param noteId
     * @return noteId split to String[] { noteId, version}
     */
    public static String[] parseNoteIdWithVersionStr(String noteId) {
        // Expects exactly one underscore: 9_2 gives {9, 2}, while 9 or 9_2_1 gives null; split
        // drops trailing empty parts, so 9_ also gives null.
        String[] ret = noteId.split("_");
        if (ret == null || ret.length != 2) {
            ret = null;
        }
        return ret;
    }

    public String getNoteBook() {
        return parentID + "";
    }

    public void setNoteBook(String notebookId) {
        // Long.valueOf throws NumberFormatException for a null or non-numeric ID.
        this.parentID = Long.valueOf(notebookId);
    }

    public String getEntryPath() {
        return "/"+groupID+"/"+fileID;
    }

    public String getName() {
        return getTitle() + ".note";
    }

    @Override
    public String getTitle() {
        // Null or empty titles read as a fixed default, which also feeds getName.
        return TextUtils.isEmpty(title) ? "无标题笔记" : title;
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
        // Keeps fileName in step with the title: Plan gives Plan.note, and an empty title gives
        // the default title plus .note.
        this.fileName = this.getName();
    }

    public long getGroupId() {
        return groupID;
    }

    public void setGroup(long groupId) {
        groupID = groupId;
    }

    @Override
    public long getCreateTime() {
        return createTime;
    }

    @Override
    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public long getModifyTime(){
        // Modify time is stored in the base class's lastUpdateTime field.
        return lastUpdateTime;
    }

    public void setModifyTime(long modifyTime) {
        lastUpdateTime = modifyTime;
    }

    public boolean needSync() {
        return isDirty();
    }

    public String getNoteId() {
        return fileID + "";
    }

    public void setNoteId(String noteId) {
        this.fileID = Long.valueOf(noteId);
    }

    public void setNoteId(long noteId) {
        this.fileID = noteId;
    }

    @Override
    public GroupUserMeta getModifier() {
        return modifier;
    }

    @Override
    public void setModifier(GroupUserMeta modifier) {
        this.modifier = modifier;
    }

    @Override
    public boolean isDraft() {
        return isDraft;
    }

    public String getSummary() {
        return safeString((String) extProp.get(NAME_SUMMARY));
    }

    public void setSummary(String summary) {
        extProp.put(NAME_SUMMARY, summary);
    }

    private String safeString(String str) {
        // Missing map entries come back as empty strings rather than null.
        return TextUtils.isEmpty(str) ? "" : str;
    }

    public String getSnippet() {
        return safeString((String) extProp.get(NAME_SNIPPET));
    }

    public void setSnippet(String FID) {
        extProp.put(NAME_SNIPPET, FID);
    }

    public String getPropsAsStr() {
        if (extProp == null) {
            return "{}";
        }
        // For example, a set summary and snippet give {"digest":...,"pictureId":...}; an empty map
        // gives {}.
        JSONObject jsonObject = new JSONObject(extProp);
        return jsonObject.toString();
    }

    public boolean hasSnippet() {
        return !TextUtils.isEmpty(getSnippet());
    }

    public static GroupNoteMeta fromJsonObject(JSONObject groupNoteJson) throws JSONException {
        GroupNoteMeta note = new GroupNoteMeta();
        GroupFileMeta.fromJsonObject(groupNoteJson, note);
        // The preview block is optional, but when present both digest and pictureId must exist or
        // getString throws.
        JSONObject previewJson = groupNoteJson.optJSONObject(NAME_PREVIEW);
        if (previewJson != null) {
            note.setSummary(previewJson.getString(NAME_SUMMARY));
            note.setSnippet(previewJson.getString(NAME_SNIPPET));
        }
        return note;
    }

    public static GroupNoteMeta fromCursor(Cursor cursor) {
        // Empty cursors give null; otherwise all fields come from GroupFileMeta's column reader on
        // the current row.
        if (cursor.getCount() <= 0) {
            return null;
        }
        CursorHelper cursorHelper = new CursorHelper(cursor);
        return fromCursorHelper(cursorHelper);
    }

    public static GroupNoteMeta fromCursorHelper(CursorHelper cursorHelper) {
        GroupNoteMeta noteMeta = new GroupNoteMeta();
        GroupFileMeta.fromCursorHelper(cursorHelper, noteMeta);
        return noteMeta;
    }
}
