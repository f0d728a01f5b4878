/*
 * Ignores the message's contents and only tells the editor, through runOnUiThread, that the
 * content changed. It returns null, so no reply is sent.
 */
package com.youdao.note.ui.richeditor.bulbeditor;

import com.youdao.note.ui.richeditor.YNoteXWalkViewBulbEditor;

import org.json.JSONException;
import org.json.JSONObject;

public class ContentChangeHandler extends BaseJsHandler {
    public ContentChangeHandler() {
    }

    public ContentChangeHandler(YNoteXWalkViewBulbEditor bulbeditor) {
        super(bulbeditor);
    }

    @Override
    public JSONObject handle(JSONObject message) throws JSONException {
        mBulbEditor.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mBulbEditor.onContentChange();
            }
        });
        return null;
    }
}
