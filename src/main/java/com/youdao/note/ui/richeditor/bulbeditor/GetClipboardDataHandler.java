/*
 * Builds the reply to the editor's clipboard request: the clipboard text, the HTML, and, when the
 * HTML ends in an encoded JSON comment, a list of image sizes. For such HTML, each image block in
 * the comment has its clipboard image saved as a note resource, and its id and source are
 * rewritten. The comment is then re-encoded onto the HTML. HTML without the comment is returned
 * unchanged.
 */
package com.youdao.note.ui.richeditor.bulbeditor;

import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import com.youdao.note.YNoteApplication;
import com.youdao.note.data.resource.ImageResourceMeta;
import com.youdao.note.ui.richeditor.YNoteXWalkViewBulbEditor;
import com.youdao.note.utils.EncryptUtils;
import com.youdao.note.utils.image.ImageUtils;
import com.youdao.note.utils.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 把剪贴板的text、html和imageList等数据回传给Editor
 */
public class GetClipboardDataHandler extends BaseJsHandler {

    /**
     * Markers around the encoded block JSON; extractJSONFromHTML requires the end marker to be the
     * last text of the HTML.
     */
    private static final String JSON_COMMENT_START = "<!--[[yne-json-1439286771489]]";
    private static final String JSON_COMMENT_END = "[[yne-json-1439286771489]]-->";

    private static final String KEY_IMAGE_LISt = "imageList";
    private static final String KEY_ID = "id";
    private static final String KEY_TEXT = "text";
    private static final String KEY_HTML = "html";
    private static final String KEY_SOURCE = "source";
    private static final String KEY_IMAGE_WIDTH = "width";
    private static final String KEY_IMAGE_HEIGHT = "height";

    private static final String BLOCK_TYPE = "blockType";
    private static final String BLOCK_TYPE_IMAGE = "image";

    private static final String TAG = "GetClipboardDataHandler";

    public GetClipboardDataHandler() {}

    public GetClipboardDataHandler(YNoteXWalkViewBulbEditor bulbeditor) {
        super(bulbeditor);
    }

    /**
     * Removes each img tag that has a quoted src attribute and keeps the text around it, so a<img
     * src='x.png'>b becomes ab.
     */
    private String copyImageForHTML(String html) {
        String newHtml = "";
        int now = 0;
        Pattern pattern = Pattern.compile("<img[^>]+src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(html);
        while (matcher.find()) {
            newHtml += html.substring(now, matcher.start());
            now = matcher.end();
        }
        newHtml += html.substring(now);

        Log.i(TAG, String.format("copyImageForHTML(%s) => %s", html, newHtml));

        return newHtml;
    }

    /**
     * Returns the block array encoded between the first start marker and the trailing end marker.
     * It returns null when the HTML is null or empty, when either marker is missing, or when the
     * decoded text is not a JSON array.
     */
    private JSONArray extractJSONFromHTML(String html) {
        JSONArray array = null;
        if (html != null && !html.isEmpty() &&
                html.endsWith(JSON_COMMENT_END)) {
            int p = html.indexOf(JSON_COMMENT_START);
            if (p != -1) {
                String s = html.substring(p + JSON_COMMENT_START.length(), html.length() - JSON_COMMENT_END.length());
                s = EncryptUtils.decodeWithBase64(s);

                try {
                    array = new JSONArray(s);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e(TAG, "字符串转JSONArray失败", e);
                }
            }
        }
        return array;
    }

    /**
     * Passes the marker-wrapped format and the array's string form to
     * EncryptUtils.formatAndEncodeWithBase64, producing the comment that replaceImageData appends.
     */
    private String convertJson2Comment(JSONArray blocks) {
        return EncryptUtils.formatAndEncodeWithBase64(JSON_COMMENT_START + "%s" + JSON_COMMENT_END,
                blocks.toString());
    }

    /**
     * Rewrites each image block in place with the id and thumbnail source of its saved copy. Any
     * exception, such as a block without blockType, id or source, ends the loop: earlier blocks
     * keep their new values and later ones stay as they were. Returns true once at least one image
     * block has been rewritten.
     */
    private boolean copyImageForJSON(JSONArray blocks) {
        boolean hasImage = false;
        try {
            for (int i = 0; i < blocks.length(); ++i) {
                JSONObject block = blocks.getJSONObject(i);
                if (block.getString(BLOCK_TYPE).equals(BLOCK_TYPE_IMAGE)) {
                    String id = block.getString(KEY_ID);
                    String source = block.getString(KEY_SOURCE);
                    String[] returnValues = copyImage(id);
                    id = returnValues[0];
                    source = returnValues[1];
                    block.put(KEY_ID, id);
                    block.put(KEY_SOURCE, source);
                    hasImage = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hasImage;
    }

    /**
     * Saves the clipboard image stored for this id as a new resource of the note owner, marks it
     * downloaded and dirty, and registers it with the editor. Returns the new resource id and its
     * thumbnail path, in that order.
     */
    private String[] copyImage(String id) throws IOException {
        String source = FileUtils.getEditorClipBoardImagePathById(id);
        File file =new File(source);
        Uri uri = Uri.fromFile(file);
        ImageResourceMeta meta = ImageUtils.saveImage(uri, mBulbEditor != null ? mBulbEditor.getNoteOwnerId() : null, 2, 0, false);
        meta.setDownloaded(true);
        meta.setDirty(true);
        this.mBulbEditor.registerResource(meta);

        id = meta.getResourceId();
        source = YNoteApplication.getInstance().getDataSource().getThumbnailPath(meta);
        return new String[]{id, source};
    }

    /**
     * With blocks, the HTML is cut at the first start marker and the re-encoded blocks are
     * appended, but only if some image block was rewritten; otherwise the HTML comes back as it
     * was. Without blocks, img tags are stripped.
     */
    private String replaceImageData(String html, JSONArray blocks) {
        String result = html;
        if (blocks != null) {
            if (this.copyImageForJSON(blocks)) {
                result = html.substring(0, html.indexOf(JSON_COMMENT_START));
                result += convertJson2Comment(blocks);
            }
        } else {
            result = this.copyImageForHTML(html);
        }
        return result;
    }

    /**
     * Lists the id, width and height of each image block that has a non-empty id and source and
     * whose bounds can be decoded. It runs after replaceImageData, so the sources already point at
     * the saved thumbnails.
     */
    private JSONArray getReturnImageList(JSONArray blocks) throws JSONException {
        JSONArray array = null;
        if (blocks == null) {
            array = null;
        } else {
            array = new JSONArray();
            int len = blocks.length();
            for (int i = 0; i < len; ++i) {
                JSONObject block = blocks.getJSONObject(i);
                if (block != null && block.getString(BLOCK_TYPE).equals(BLOCK_TYPE_IMAGE)) {
                    JSONObject data;
                    String id = block.getString(KEY_ID);
                    if (id != null && !id.isEmpty()) {
                        String source = block.getString(KEY_SOURCE);
                        if (source != null && !source.isEmpty()) {
                            // only read the image bounds, not the pixels
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inJustDecodeBounds = true;
                            BitmapFactory.decodeFile(source, options);
                            // BitmapFactory sets outWidth and outHeight to -1 when the file cannot
                            // be decoded, and such blocks are skipped.
                            if (options.outWidth != -1 && options.outHeight != -1) {
                                data = new JSONObject();
                                data.put(KEY_ID, id);
                                data.put(KEY_IMAGE_WIDTH, options.outWidth);
                                data.put(KEY_IMAGE_HEIGHT, options.outHeight);
                                array.put(data);
                            }
                        }
                    }
                }
            }
        }
        return array;
    }

    /**
     * blocks is non-null only when the HTML carried the comment, so image copying and imageList
     * apply only to such HTML.
     */
    @Override
    public JSONObject handle(JSONObject message) throws JSONException {
        String html = this.mBulbEditor.getHtmlClipbardData();
        String htmlForPaste = null;
        JSONArray blocks = null;
        JSONArray imageList = null;

        if (html != null) {
            blocks = this.extractJSONFromHTML(html);
            if (blocks != null) {
                htmlForPaste = this.replaceImageData(html, blocks);
                imageList = this.getReturnImageList(blocks);
            } else {
                htmlForPaste = html;
            }
        }

        JSONObject responseData = new JSONObject();
        // The text key is always written, but if the clipboard text is null, org.json's put
        // removes the key instead.
        responseData.put(KEY_TEXT, this.mBulbEditor.getTextClipboardData());
        if (htmlForPaste != null) {
            responseData.put(KEY_HTML, htmlForPaste);
        }
        if (imageList != null) {
            responseData.put(KEY_IMAGE_LISt, imageList);
        }
        return responseData;
    }

}
