/*
 * Forwards an editor state change to the editor: the message's "data" object is passed to
 * onEditorStateChange through runOnUiThread, and handle returns null. A missing "data" key throws
 * JSONException before anything is scheduled.
 */
package com.youdao.note.ui.richeditor.bulbeditor;

import com.youdao.note.ui.richeditor.YNoteXWalkViewBulbEditor;

import org.json.JSONException;
import org.json.JSONObject;

public class EditorStateChangeHandler extends BaseJsHandler {

    public EditorStateChangeHandler() {}

    public EditorStateChangeHandler(YNoteXWalkViewBulbEditor bulbeditor) {
        super(bulbeditor);
    }

    @Override
    public JSONObject handle(JSONObject message) throws JSONException {
        final JSONObject data = message.getJSONObject("data");

        this.mBulbEditor.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    // run cannot throw a checked exception, so a JSONException here is caught and
                    // printed.
                    EditorStateChangeHandler.this.mBulbEditor.onEditorStateChange(data);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        return null;
    }

}
