/*
 * Relays a JavaScript request for attachment images: it collects the resource ids from data.ids
 * into a list, then calls the editor's onRequestAttachmentImage with that list on the UI thread.
 */
package com.youdao.note.ui.richeditor.bulbeditor;

import com.youdao.note.ui.richeditor.YNoteXWalkViewBulbEditor;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestAttachmentImageHandler extends BaseJsHandler {

    public RequestAttachmentImageHandler() {
    }

    public RequestAttachmentImageHandler(YNoteXWalkViewBulbEditor bulbeditor) {
        super(bulbeditor);
    }

    @Override
    public JSONObject handle(JSONObject jsonData) throws JSONException {
        JSONObject dataJson = jsonData.getJSONObject("data");
        JSONArray idArray = dataJson.getJSONArray("ids");
        
        // The ids are copied into a plain list on the calling thread, so the posted task reads no
        // JSON; an empty array gives an empty list.
        final List<String> resIds = new ArrayList<String>();
        
        int len = idArray.length();
        for (int i = 0; i < len; i++) {
            String resId = idArray.getString(i);
            resIds.add(resId);
        }
        
        mBulbEditor.runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                // run cannot throw a checked exception, so a JSONException from the editor is
                // caught and printed here.
                try {
                    mBulbEditor.onRequestAttachmentImage(resIds);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        
        return null;
    }
}
