/*
 * Takes data.id from the message and passes it to the editor's onClickAttachment through
 * runOnUiThread, returning null for no reply.
 */
package com.youdao.note.ui.richeditor.bulbeditor;

import com.youdao.note.ui.richeditor.YNoteXWalkViewBulbEditor;

import org.json.JSONException;
import org.json.JSONObject;

public class ClickAttachmentHandler extends BaseJsHandler {
    public ClickAttachmentHandler() {
    }

    public ClickAttachmentHandler(YNoteXWalkViewBulbEditor bulbeditor) {
        super(bulbeditor);
    }

    @Override
    public JSONObject handle(JSONObject message) throws JSONException {
        // The id is read on the calling thread, so a missing id throws JSONException here instead
        // of inside the posted runnable.
        final String resId = message.getJSONObject("data").getString("id");

        mBulbEditor.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mBulbEditor.onClickAttachment(resId);
            }
        });

        return null;
    }
}
