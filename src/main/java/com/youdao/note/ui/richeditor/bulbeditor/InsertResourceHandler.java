/*
 * Passes the resource id from the message's "data" object to the editor's onInsertResource on the
 * UI thread, and returns null.
 */
package com.youdao.note.ui.richeditor.bulbeditor;

import android.util.Log;

import com.youdao.note.ui.richeditor.YNoteXWalkViewBulbEditor;

import org.json.JSONException;
import org.json.JSONObject;

public class InsertResourceHandler extends BaseJsHandler {

    private static final String TAG = "InsertResourceHandler";

    public InsertResourceHandler() {}

    public InsertResourceHandler (YNoteXWalkViewBulbEditor bulbeditor) {
        super(bulbeditor);
    }

    @Override
    public JSONObject handle(JSONObject message) throws JSONException {
        // A missing "data" or "id" key throws JSONException here, before anything is logged or
        // scheduled.
        JSONObject data = message.getJSONObject("data");
        // Declared final so the Runnable below can capture it.
        final String id = data.getString("id");

        Log.d(TAG, String.format("InsertResourceHandler::handle(...), id: %s", id));

        this.mBulbEditor.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                InsertResourceHandler.this.mBulbEditor.onInsertResource(id);
            }
        });

        return null;
    }
}
