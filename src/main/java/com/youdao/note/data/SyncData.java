/*
 * Parses one page of a sync response into the root notebook, four lists of deleted or updated
 * notebooks and notes, and the paging marker. fromJsonString reads each element's entry object as
 * a YDocEntryMeta and routes it by its directory and deletion flags. Callers read the lists and,
 * when more data remains, use getLastDocIdIfHasNext to request the next page.
 */
package com.youdao.note.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncData extends BaseData implements Serializable {
    private static final String NAME_TRUNCATED_ID = "truncatedMarker";
    private static final String NAME_HAS_NEXT = "truncated";
    private static final String NAME_ENTRY = "entry";
    private static final String NAME_ENTRY_LIST = "values";

    private static final long serialVersionUID = 936411817182584518L;
    private NoteBook root;
    private final List<NoteBook> mDeletedDirs = new ArrayList<NoteBook>();
    private final List<NoteBook> mUpdatedDirs = new ArrayList<NoteBook>();
    private final List<NoteMeta> mDeletedDocs = new ArrayList<NoteMeta>();
    private final List<NoteMeta> mUpdatedDocs = new ArrayList<NoteMeta>();
    private String mLastDocId = null;
    private boolean mHasNext = false;

    /**
     * The root notebook is held apart and is not counted here.
     */
    public int size() {
        return mDeletedDirs.size()
                + mUpdatedDirs.size()
                + mDeletedDocs.size()
                + mUpdatedDocs.size();
    }

    public String getLastDocIdIfHasNext() {
        return mHasNext ? mLastDocId : null;
    }

    public List<NoteBook> getDeletedDirs() {
        return mDeletedDirs;
    }

    public List<NoteBook> getUpdatedDirs() {
        return mUpdatedDirs;
    }

    public List<NoteMeta> getDeletedDocs() {
        return mDeletedDocs;
    }

    public List<NoteMeta> getUpdatedDocs() {
        return mUpdatedDocs;
    }

    public NoteBook getRoot() {
        return root;
    }

    public static SyncData fromJsonString(String jsonStr) throws JSONException {
        SyncData syncData = new SyncData();
        JSONObject json = new JSONObject(jsonStr);
        JSONArray entryListArray = json.getJSONArray(NAME_ENTRY_LIST);
        // optBoolean gives false and optString gives an empty string when the keys are absent. A
        // page without "truncated" therefore ends paging, and one marked truncated but lacking a
        // marker yields an empty id.
        syncData.mHasNext = json.optBoolean(NAME_HAS_NEXT);
        syncData.mLastDocId = json.optString(NAME_TRUNCATED_ID);
        int count = entryListArray.length();
        for (int i = 0; i < count; i++) {
            JSONObject elementObj = entryListArray.getJSONObject(i).getJSONObject(NAME_ENTRY);
            YDocEntryMeta meta = YDocEntryMeta.fromJsonObject(elementObj);
            if (meta.isDirectory()) {
                NoteBook dir = meta.toNoteBook();
                // The root test runs before the deletion test, so a directory that is root, or
                // whose parent id is "0", becomes root even when it is marked deleted. If several
                // entries qualify, the last one wins.
                if (dir.isRoot() || "0".equals(dir.getParentID())) {
                    syncData.root = dir;
                } else if (meta.isDeleted() || meta.isErased()) {
                    syncData.mDeletedDirs.add(dir);
                } else {
                    syncData.mUpdatedDirs.add(dir);
                }
            } else if (meta.isDeleted() || meta.isErased()) {
                syncData.mDeletedDocs.add(meta.toNoteMeta());
            } else {
                syncData.mUpdatedDocs.add(meta.toNoteMeta());
            }
        }
        return syncData;
    }
}
