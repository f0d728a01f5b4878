/*
 * Takes data.id from the message and passes it to the editor's onClickTable through runOnUiThread,
 * returning null for no reply.
 */
package com.youdao.note.ui.richeditor.bulbeditor;

import com.youdao.note.ui.richeditor.YNoteXWalkViewBulbEditor;

import org.json.JSONException;
import org.json.JSONObject;

public class ClickTableHandler extends BaseJsHandler {
    public ClickTableHandler() {
    }

    public ClickTableHandler(YNoteXWalkViewBulbEditor bulbeditor) {
        super(bulbeditor);
    }

    @Override
    public JSONObject handle(JSONObject message) throws JSONException {
        // A missing "data" object or id throws JSONException here, before anything is posted.
        final String resId = message.getJSONObject("data").getString("id");

        mBulbEditor.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mBulbEditor.onClickTable(resId);
            }
        });

        return null;
    }
}
