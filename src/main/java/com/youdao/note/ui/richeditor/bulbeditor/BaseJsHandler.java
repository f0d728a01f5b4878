/*
 * Base for handlers of messages from the bulb editor page. A subclass reads the JSON message in
 * handle and may return a JSON reply. mBulbEditor, set by the constructor or setBulbEditor, must
 * be present before handle runs.
 */
package com.youdao.note.ui.richeditor.bulbeditor;

import com.youdao.note.ui.richeditor.YNoteXWalkViewBulbEditor;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseJsHandler {
    protected YNoteXWalkViewBulbEditor mBulbEditor;

    public BaseJsHandler() {
    }

    public BaseJsHandler(YNoteXWalkViewBulbEditor bulbeditor) {
        mBulbEditor = bulbeditor;
    }

    public void setBulbEditor(YNoteXWalkViewBulbEditor bulbeditor) {
        mBulbEditor = bulbeditor;
    }

    public abstract JSONObject handle(JSONObject message) throws JSONException;
}
