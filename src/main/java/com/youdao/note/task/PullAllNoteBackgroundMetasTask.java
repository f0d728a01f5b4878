/*
 * Posts a timeStamp form field (0 by default) to the note background listThumbnail API. It parses
 * the JSON array reply into NoteBackground objects and drops entries that fromJsonObject returns
 * as null.
 */
package com.youdao.note.task;

import com.youdao.note.data.NoteBackground;
import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.network.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PullAllNoteBackgroundMetasTask extends FormPostHttpRequest<List<NoteBackground>> {

    private static final String NAME_TIME_STAMP = "timeStamp";

    public PullAllNoteBackgroundMetasTask() {
        this(0);
    }

    public PullAllNoteBackgroundMetasTask(long timeStamp) {
        super(NetworkUtils.getYNoteAPI("personal/notebackground", "listThumbnail", null),
                new Object[]{NAME_TIME_STAMP, timeStamp});
    }

    @Override
    protected List<NoteBackground> handleResponse(String response) throws JSONException {
        // A reply that is not a JSON array throws JSONException, which propagates to the caller.
        JSONArray jsonArray = new JSONArray(response);
        List<NoteBackground> backgrounds = new ArrayList<NoteBackground>();
        int len = jsonArray.length();
        for (int i = 0; i < len; i++) {
            JSONObject object = jsonArray.getJSONObject(i);
            NoteBackground background = NoteBackground.fromJsonObject(object);
            if (background != null) {
                backgrounds.add(background);
            }
        }
        return backgrounds;
    }
}
