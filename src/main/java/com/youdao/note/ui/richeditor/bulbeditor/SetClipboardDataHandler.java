/*
 * Turns a JavaScript clipboard message into one call to the editor's setClipboardData with the
 * HTML, plain text, optional image list and two filter flags. Unlike the other handlers, it makes
 * that call directly rather than posting it to the UI thread.
 */
package com.youdao.note.ui.richeditor.bulbeditor;

import com.youdao.note.ui.richeditor.ClipImageData;
import com.youdao.note.ui.richeditor.YNoteXWalkViewBulbEditor;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SetClipboardDataHandler extends BaseJsHandler {

    public SetClipboardDataHandler() {
    }

    public SetClipboardDataHandler(YNoteXWalkViewBulbEditor bulbeditor) {
        super(bulbeditor);
    }

    private static final String TEXT = "text";
    private static final String HTML = "html";
    private static final String ATTACHMENT_FILTERED = "attachmentFiltered";
    private static final String UNKNOWN_FILTERED = "unknownFiltered";
    private static final String IMAGE_LIST = "imageList";
    private static final String ID = "id";
    private static final String SOURCE = "source";
    
    @Override
    public JSONObject handle(JSONObject jsonData) throws JSONException {
        JSONObject dataJson = jsonData.getJSONObject("data");
        // text and html are required: getString throws JSONException if either is absent, and
        // nothing reaches the editor.
        String text = dataJson.getString(TEXT);
        String html = dataJson.getString(HTML);
        // The two filter flags are optional; optBoolean gives false when a key is absent.
        boolean attachment = dataJson.optBoolean(ATTACHMENT_FILTERED);
        boolean unknown = dataJson.optBoolean(UNKNOWN_FILTERED);
        // optJSONArray gives null when imageList is absent or not an array, and getClipImageDatas
        // then passes null on to the editor.
        JSONArray imageJsonArray = dataJson.optJSONArray(IMAGE_LIST);
        List<ClipImageData> imageDatas = getClipImageDatas(imageJsonArray);
        mBulbEditor.setClipboardData(html, text, imageDatas, attachment, unknown);
        return null;
    }

    private List<ClipImageData> getClipImageDatas(JSONArray imageJsonArray) throws JSONException {
        if(imageJsonArray == null) {
            return null;
        }
        List<ClipImageData> list = new ArrayList<ClipImageData>();
        int len = imageJsonArray.length();
        // Each entry needs both id and source; for example [{"id":"a","source":"b"}] gives one
        // ClipImageData("a","b"), while an empty array gives an empty list, not null.
        for(int i=0;i<len;i++) {
            JSONObject imageJson = imageJsonArray.getJSONObject(i);
            String id = imageJson.getString(ID);
            String source = imageJson.getString(SOURCE);
            list.add(new ClipImageData(id,source));
        }
        return list;
    }
}
