/*
 * Turns an image click message into a list of resource ids plus the clicked position, and hands
 * both to the editor's onClickImage through runOnUiThread, returning null.
 */
package com.youdao.note.ui.richeditor.bulbeditor;

import com.youdao.note.ui.richeditor.YNoteXWalkViewBulbEditor;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClickImageHandler extends BaseJsHandler {
    public ClickImageHandler() {
    }

    public ClickImageHandler(YNoteXWalkViewBulbEditor bulbeditor) {
        super(bulbeditor);
    }

    @Override
    public JSONObject handle(JSONObject message) throws JSONException {
        JSONObject data = message.getJSONObject("data");
        JSONArray ids = data.getJSONArray("ids");
        final int index = data.getInt("index");
        final List<String> resIds = new ArrayList<>();
        // The ids are copied in page order, and the index is passed on without checking it against
        // the list size. For example, ids ["a","b"] with index 1 gives onClickImage([a, b], 1).
        for (int i = 0, len = ids.length(); i < len; i++) {
            resIds.add(ids.getString(i));
        }

        mBulbEditor.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mBulbEditor.onClickImage(resIds, index);
            }
        });

        return null;
    }
}
