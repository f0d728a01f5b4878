/*
 * Handles a hide request by calling the editor's hideEditMenu through runOnUiThread, ignoring the
 * message and returning null.
 */
package com.youdao.note.ui.richeditor.bulbeditor;

import org.json.JSONException;
import org.json.JSONObject;

public class HideEditMenuHandler extends BaseJsHandler {

    @Override
    public JSONObject handle(JSONObject message) throws JSONException {
        this.mBulbEditor.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                HideEditMenuHandler.this.mBulbEditor.hideEditMenu();
            }
        });
        return null;
    }
}
