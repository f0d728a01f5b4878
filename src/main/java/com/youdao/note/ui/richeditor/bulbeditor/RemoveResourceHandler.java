/*
 * Forwards a JavaScript request to remove a resource: it reads the resource id from the "data"
 * object and calls the editor's onRemoveResource on the UI thread.
 */
package com.youdao.note.ui.richeditor.bulbeditor;

import com.youdao.note.ui.richeditor.YNoteXWalkViewBulbEditor;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoveResourceHandler extends BaseJsHandler {

    public RemoveResourceHandler() {
    }

    public RemoveResourceHandler(YNoteXWalkViewBulbEditor bulbeditor) {
        super(bulbeditor);
    }

    @Override
    public JSONObject handle(JSONObject jsonData) throws JSONException {
        
        // getJSONObject and getString throw JSONException when data or id is missing, so nothing
        // is posted for such a message.
        JSONObject dataJson = jsonData.getJSONObject("data");
        
        String id = dataJson.getString("id");
        
        mBulbEditor.runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                mBulbEditor.onRemoveResource(id);
            }
        });
        
        return null;
    }
}
