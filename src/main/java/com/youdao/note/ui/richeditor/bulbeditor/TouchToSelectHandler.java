/*
 * Relays touches on a selection handle from JavaScript: when isIn is true the editor shows its
 * magnifier for the given pointer type, touch point and box, and otherwise hides it, always on the
 * UI thread.
 */
package com.youdao.note.ui.richeditor.bulbeditor;

import org.json.JSONException;
import org.json.JSONObject;

public class TouchToSelectHandler extends BaseJsHandler {

    @Override
    public JSONObject handle(JSONObject jsonData) throws JSONException {
   
        JSONObject dataJson = jsonData.getJSONObject("data");

        final boolean isIn = dataJson.getBoolean("isIn");
        // Every field is required even when isIn is false, because each getter throws
        // JSONException on a missing key before the branch runs.
        final String type = dataJson.getString("type");
        final int clientX = dataJson.getInt("clientX");
        final int clientY = dataJson.getInt("clientY");
        final int top = dataJson.getInt("top");
        final int left = dataJson.getInt("left");
        final int width = dataJson.getInt("width");
        final int height = dataJson.getInt("height");

        mBulbEditor.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isIn) {
                    // type is passed through unchecked.
                    mBulbEditor.showMagnifier(type, clientX, clientY, top, left, width, height);
                } else {
                    mBulbEditor.hideMagnifier();
                }
            }
        });

        return null;
    }
}
