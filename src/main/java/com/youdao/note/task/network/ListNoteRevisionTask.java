/*
 * Fetches a note's revision history from personal/history, sending fileId and myShare as form
 * fields. Each element of the JSON array reply becomes a NoteHistoryInfo, in server order.
 */
package com.youdao.note.task.network;

import com.youdao.note.data.NoteHistoryInfo;
import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.network.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListNoteRevisionTask extends FormPostHttpRequest<List<NoteHistoryInfo>> {

    public ListNoteRevisionTask(String fileID, boolean isMyShared) {
        super(NetworkUtils.getYNoteAPI("personal/history", "mobile", null),
                new Object[]{ "fileId", fileID, "myShare", isMyShared });
    }

    @Override
    protected List<NoteHistoryInfo> handleResponse(String str) throws JSONException {
        JSONObject object;
        // A body that is not an array, or an element that is not an object, throws JSONException
        // and drops the partial list. An empty array gives an empty list.
        JSONArray array = new JSONArray(str);
        int length = array.length();
        List<NoteHistoryInfo> noteHistoryInfoList = new ArrayList<NoteHistoryInfo>(length);
        for (int i = 0; i < length; ++i) {
            object = array.getJSONObject(i);
            noteHistoryInfoList.add(NoteHistoryInfo.fromJsonObject(object));
        }
        return noteHistoryInfoList;
    }
}
