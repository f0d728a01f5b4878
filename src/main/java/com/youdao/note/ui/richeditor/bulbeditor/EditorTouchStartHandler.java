/*
 * Reacts to a touch-start message by calling the editor's onTextClick through runOnUiThread; the
 * message content is ignored and handle returns null.
 */
package com.youdao.note.ui.richeditor.bulbeditor;

import com.youdao.note.ui.richeditor.YNoteXWalkViewBulbEditor;

import org.json.JSONObject;

public class EditorTouchStartHandler extends BaseJsHandler {

    public EditorTouchStartHandler() {}

    public EditorTouchStartHandler(YNoteXWalkViewBulbEditor bulbeditor) {
        super(bulbeditor);
    }

    @Override
    public JSONObject handle(JSONObject message) {
        this.mBulbEditor.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                EditorTouchStartHandler.this.mBulbEditor.onTextClick();
            }
        });

        return null;
    }

}
