/*
 * Reads the selected table cell's fields from the message's "data" object, passes a TableCellData
 * to the editor's onCellSelected through runOnUiThread, and returns null, so no reply is sent.
 */
package com.youdao.note.ui.richeditor.bulbeditor;

import com.youdao.note.ui.richeditor.YNoteXWalkViewBulbEditor;

import org.json.JSONException;
import org.json.JSONObject;

public class CellSelectedHandler extends BaseJsHandler {
    private static final String TAG = "OnCellSelectedHandler";

    public CellSelectedHandler() {
    }

    public CellSelectedHandler(YNoteXWalkViewBulbEditor bulbeditor) {
        super(bulbeditor);
    }

    @Override
    public JSONObject handle(JSONObject message) throws JSONException {
        JSONObject data = message.getJSONObject("data");
        // A missing stringValue becomes an empty string. The other fields use get*, which throw
        // JSONException if absent, so handle fails before anything is posted.
        final String value = data.optString("stringValue");
        final boolean hasImage = data.getBoolean("hasImage");
        final String tableId = data.getString("tableId");
        final String uid = data.getString("uid");
        final boolean isLastRow = data.getBoolean("isLastRow");

        mBulbEditor.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mBulbEditor.onCellSelected(new TableCellData(tableId, uid, value, hasImage, isLastRow));
            }
        });

        return null;
    }
}
