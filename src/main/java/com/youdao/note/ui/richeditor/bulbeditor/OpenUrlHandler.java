/*
 * Handles a JavaScript request to open a link: it reads the URL string from the "data" field and
 * passes it to the editor's openUrl on the UI thread.
 */
package com.youdao.note.ui.richeditor.bulbeditor;

import org.json.JSONException;
import org.json.JSONObject;

public class OpenUrlHandler extends BaseJsHandler {

    @Override
    public JSONObject handle(JSONObject jsonData) throws JSONException {
        
        final String urlStr = jsonData.getString("data");
        
        mBulbEditor.runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                mBulbEditor.openUrl(urlStr);
            }
        });
        
        return null;
    }
}
