/*
 * Parses one page of a shared-entries listing from JSON into note metadata. fromJsonString reads
 * the values array, the truncated flag and the truncatedMarker time. It converts each entry object
 * to YDocEntryMeta and keeps only the non-directory entries, as NoteMeta, in listing order.
 */
package com.youdao.note.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareData extends BaseData implements Serializable {
    private static final long serialVersionUID = 936411817182584518L;
    private static final String NAME_ENTRY_LIST = "values";
    private static final String NAME_ENTRY = "entry";
    private static final String NAME_HAS_NEXT = "truncated";
    private static final String NAME_TRUNCATED_TIME = "truncatedMarker";

    private final List<NoteMeta> mUpdatedDocs = new ArrayList<NoteMeta>();
    private long mLastTime = 0;
    private boolean mHasNext = false;

    public int size() {
        return mUpdatedDocs.size();
    }

    public boolean hasNext() {
        return mHasNext;
    }

    /**
     * Returns 0 when the page is not truncated, even if a marker was present.
     */
    public long getLastTimeIfHasNext() {
        return mHasNext ? mLastTime : 0;
    }

    public List<NoteMeta> getUpdatedDocs() {
        return mUpdatedDocs;
    }

    public static ShareData fromJsonString(String jsonStr)
        throws JSONException {
        ShareData shareData = new ShareData();
        JSONObject json = new JSONObject(jsonStr);
        // A missing values array throws JSONException, while a missing truncated flag or
        // truncatedMarker defaults to false or 0 through the opt getters.
        JSONArray entryListArray = json.getJSONArray(NAME_ENTRY_LIST);
        shareData.mHasNext = json.optBoolean(NAME_HAS_NEXT);
        shareData.mLastTime = json.optLong(NAME_TRUNCATED_TIME);
        int count = entryListArray.length();
        for (int i = 0; i < count; i++) {
            JSONObject entryJson =
                entryListArray.getJSONObject(i).getJSONObject(NAME_ENTRY);
            YDocEntryMeta meta =
                YDocEntryMeta.fromShareEntryJsonObject(entryJson);
            if (!meta.isDirectory()) {
                NoteMeta noteMeta = meta.toNoteMeta();
                shareData.mUpdatedDocs.add(noteMeta);
            }
        }
        return shareData;
    }

}
