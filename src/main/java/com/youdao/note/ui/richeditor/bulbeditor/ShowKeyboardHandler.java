/*
 * Answers a JavaScript request by calling the editor's toggleSoftKeyboard on the UI thread; the
 * message's data is not read.
 */
package com.youdao.note.ui.richeditor.bulbeditor;

import org.json.JSONException;
import org.json.JSONObject;

public class ShowKeyboardHandler extends BaseJsHandler {

    @Override
    public JSONObject handle(JSONObject jsonData) throws JSONException {
        
        mBulbEditor.runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                mBulbEditor.toggleSoftKeyboard();
            }
        });
        
        return null;
    }
}
