/*
 * Relays a leave-table message to the editor by running onLeaveTable through runOnUiThread; the
 * message body is not read and handle returns null.
 */
package com.youdao.note.ui.richeditor.bulbeditor;

import com.youdao.note.ui.richeditor.YNoteXWalkViewBulbEditor;

import org.json.JSONObject;

public class LeaveTableHandler extends BaseJsHandler {

    private static final String TAG = "OnLeaveTableHandler";

    public LeaveTableHandler() {}

    public LeaveTableHandler (YNoteXWalkViewBulbEditor bulbeditor) {
        super(bulbeditor);
    }

    @Override
    public JSONObject handle(JSONObject message) {
        this.mBulbEditor.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                LeaveTableHandler.this.mBulbEditor.onLeaveTable();
            }
        });

        return null;
    }
}
