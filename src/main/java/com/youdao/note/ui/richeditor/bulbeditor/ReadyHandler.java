/*
 * Tells the editor that the web-side editor is ready by calling onBulbEditorReady on the UI
 * thread; the message's JSON data is never read.
 */
package com.youdao.note.ui.richeditor.bulbeditor;

import com.youdao.note.ui.richeditor.YNoteXWalkViewBulbEditor;

import org.json.JSONObject;

public class ReadyHandler extends BaseJsHandler {

    public ReadyHandler() {
    }

    public ReadyHandler(YNoteXWalkViewBulbEditor bulbeditor) {
        super(bulbeditor);
    }

    @Override
    public JSONObject handle(JSONObject jsonData) {
        
        // Posting the call keeps the editor callback on the UI thread whatever thread runs handle.
        mBulbEditor.runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                mBulbEditor.onBulbEditorReady();
            }
        });
        
        return null;
    }
}
