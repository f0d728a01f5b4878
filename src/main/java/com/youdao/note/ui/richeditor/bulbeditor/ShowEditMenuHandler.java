/*
 * Asks the editor to show its edit menu: it reads whether the selection is collapsed, the
 * selection's top, left, width and height, and the menu items from "data", then calls showEditMenu
 * with them on the UI thread.
 */
package com.youdao.note.ui.richeditor.bulbeditor;

import com.youdao.note.ui.richeditor.YNoteXWalkViewBulbEditor;

import org.json.JSONException;
import org.json.JSONObject;

public class ShowEditMenuHandler extends BaseJsHandler {

    public ShowEditMenuHandler() {
    }

    public ShowEditMenuHandler(YNoteXWalkViewBulbEditor bulbeditor) {
        super(bulbeditor);
    }

    @Override
    public JSONObject handle(JSONObject jsonData) throws JSONException {

        JSONObject dataJson = jsonData.getJSONObject("data");

        // Every field is read before anything is posted, so a missing key throws JSONException
        // from handle and no menu is shown.
        final boolean selectionCollapsed = dataJson.getBoolean("selectionCollapsed");
        final int selectionTop = dataJson.getInt("selectionTop");
        final int selectionLeft = dataJson.getInt("selectionLeft");
        final int selectionWidth = dataJson.getInt("selectionWidth");
        final int selectionHeight = dataJson.getInt("selectionHeight");
        final EditMenuItem[] items = EditMenuItem.parseFromJSON(dataJson);

        // The bounds go to the editor exactly as read, with no unit conversion here.
        mBulbEditor.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mBulbEditor.showEditMenu(selectionCollapsed, selectionTop, selectionLeft, selectionWidth, selectionHeight, items);
            }
        });

        return null;
    }
}
