/*
 * Hosts an HTML rich-text editor page inside a YNoteXWalkView and relays editing operations
 * between native code and page script. Outgoing calls are wrapped in a Message, Base64-encoded and
 * passed to window.WebViewApi.handleCallFromNative. Until the page reports readiness through
 * onBulbEditorReady, these calls wait in msgQueue and are then replayed in order. Page script
 * calls back through the object registered as NativeApi: synchronous calls are dispatched by name
 * to BaseJsHandler instances bound to this editor, and responses are routed by callbackId to the
 * note-content callback or to one-shot command-availability callbacks. Resource metadata lives in
 * the shared EditorDataSource, and the edit menu and magnifier popups are placed by converting
 * page CSS coordinates into view pixels.
 */
package com.youdao.note.ui.richeditor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.data.EditorUpdateData;
import com.youdao.note.data.INote;
import com.youdao.note.data.TodoGroup;
import com.youdao.note.data.resource.BaseResourceMeta;
import com.youdao.note.data.resource.HandwriteCharacter;
import com.youdao.note.data.resource.ResourceConsts;
import com.youdao.note.log.LogReporter;
import com.youdao.note.log.LogType;
import com.youdao.note.ui.richeditor.bulbeditor.BaseJsHandler;
import com.youdao.note.ui.richeditor.bulbeditor.BulbEditorCommandFactory;
import com.youdao.note.ui.richeditor.bulbeditor.BulbEditorJsHandlerInterface;
import com.youdao.note.ui.richeditor.bulbeditor.EditMenu;
import com.youdao.note.ui.richeditor.bulbeditor.EditMenuItem;
import com.youdao.note.ui.richeditor.bulbeditor.Magnifier;
import com.youdao.note.ui.richeditor.bulbeditor.QueryCmdUsableCallback;
import com.youdao.note.ui.richeditor.bulbeditor.TableCellData;
import com.youdao.note.ui.richeditor.bulbeditor.YNoteXWalkView;
import com.youdao.note.utils.L;
import com.youdao.note.utils.ScreenUtils;
import com.youdao.note.utils.UIUtilities;
import com.youdao.note.utils.editor.EditorUtils;
import com.youdao.note.utils.editor.HTMLUtils;
import com.youdao.note.utils.image.ImageUtils;
import com.youdao.note.utils.io.FileUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

public class YNoteXWalkViewBulbEditor extends FrameLayout implements IYNoteEditor {

    private static final String TAG = "YNoteXWalkViewBulbEditor";

    /**
     * BULB_HTML is appended to a downloaded editor's relative path, while BULBEDITOR_URL is the
     * fallback location inside the bundled assets.
     */
    private final static String BULB_HTML = "/bulb.html";
    private final static String BULBEDITOR_URL = "bulbeditor/bulb.html";
    private static final String FILE_PREFIX = "file://";
    /**
     * Entry points defined by the page script: native responses go to the first and
     * native-initiated calls to the second, each with one Base64 string argument or none.
     */
    private final static String SEND_RESPONSE_API = "window.WebViewApi.handleResponseFromNative";
    private final static String CALL_JS_API = "window.WebViewApi.handleCallFromNative";
    /**
     * Name under which the bridge object is exposed to page script; it is registered before the
     * page loads.
     */
    private final static String NATIVEAPI_NAME = "NativeApi";

    /**
     * Prefix of the callbackId used for queryCmdUsable requests; the text after it is the key into
     * mQueryCmdUsableCallbackMap.
     */
    private final static String CALLBACK_NAME_QUERY_CMD_USABLE = "queryCmdUsable.";

    private YNoteXWalkView mYNoteXWalkView;
    private YNoteRichEditor.RichEditCallback mRichEditCallback;
    private Clipboard mClipboard;

    /**
     * Set by onBulbEditorReady; until then callEditorApi queues messages instead of evaluating
     * script.
     */
    private boolean isBulbEditorReady = false;
    /**
     * Set by showKeyboardIfNeeded and read when the page becomes ready, so a keyboard request made
     * before loading finishes is honored afterwards; it is not cleared here.
     */
    private boolean mNeedShowKeyboard = false;

    /**
     * Messages sent before the page is ready, replayed first-in first-out by onBulbEditorReady.
     */
    private Queue<Message> msgQueue = new LinkedList<>();
    /**
     * A default instance, so resource lookups work before setEditorDataSource is called; a null
     * argument there keeps the current one.
     */
    private YNoteRichEditor.EditorDataSource mEditorDS = new YNoteRichEditor.EditorDataSource();

    /**
     * Bound to the looper of the thread that constructs the view; runOnUiThread, toasts and
     * content callbacks post through it.
     */
    private Handler mHandler = new Handler();
    private Magnifier mMagnifier;
    private EditMenu mEditMenu;

    /**
     * Last arguments passed to showMagnifier; an exact repeat of all seven skips the snapshot
     * work. hideMagnifier resets them to an empty type and zeros.
     */
    private String cachedSelectionPointerType = "";
    private int cachedSelectionPointerClientX;
    private int cachedSelectionPointerClientY;
    private int cachedSelectionPointerTop;
    private int cachedSelectionPointerLeft;
    private int cachedSelectionPointerWidth;
    private int cachedSelectionPointerHeight;

    /**
     * One-shot callbacks for queryCmdUsable, keyed by command name plus callback hash code; each
     * entry is removed once its response arrives.
     */
    private Map<String, QueryCmdUsableCallback> mQueryCmdUsableCallbackMap = new HashMap<>();

    public YNoteXWalkViewBulbEditor(Context context) {
        super(context);
        mClipboard = new Clipboard(context);
        setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        initXWalkView(context);
    }

    /**
     * Builds the web view and registers the bridge before loading the page, so script can reach
     * NativeApi from its first run. The padding and margin calls run before the page is ready, so
     * they are only queued; they are sent right after readiness, ahead of any content queued
     * later.
     */
    private void initXWalkView(Context context) {
        mYNoteXWalkView = new YNoteXWalkView(context);
        mYNoteXWalkView.init(this);
        mYNoteXWalkView.addJavascriptInterface(getBulbJavaScriptBridge(BulbEditorJsHandlerInterface.values()), NATIVEAPI_NAME);
        mYNoteXWalkView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Focuses the web view on each touch; returning false leaves the event to the web
                // view's own handling.
                becomeFirstResponse();
                return false;
            }
        });
        loadUrl(getEditorPath());
        setPaddingLeftAndRight(25);
        setMarginTop(20);
    }
    
    private void loadUrl(String url) {
        mYNoteXWalkView.loadUrl(url);
    }
    
    /**
     * Picks the editor page in this order: a downloaded update if the application reports it
     * usable, else the last usable downloaded editor, else the bundled asset copy. If any step
     * throws, the stack trace is printed and whatever path was assigned so far is returned.
     */
    public String getEditorPath() {
        YNoteApplication app = YNoteApplication.getInstance();
        String editorPath = null, defaultEditorPath = FILE_PREFIX + "/android_asset/" + BULBEDITOR_URL;
        EditorUpdateData updatedEditor = app.getEditorUpdateData();
        EditorUpdateData lastUsableEditor = app.getLastUsableEditorUpdateData();
        try {
            if (app.canUseUpdatedEditor(updatedEditor)) {
                editorPath = FILE_PREFIX + updatedEditor.getRelativePath() + BULB_HTML;
                // When the update differs from the recorded last usable editor, e.g. update id 5
                // versus last usable id 3, the update becomes the last usable one and the pending
                // update is cleared, so later calls take the second branch with id 5.
                if (lastUsableEditor == null || (lastUsableEditor != null && updatedEditor.getId() != lastUsableEditor.getId())) {
                    app.setLastUsableEditorUpdateData(updatedEditor);
                    app.setEditorUpdateData(null);
                }
            } else if (app.canUseUpdatedEditor(lastUsableEditor)) {
                editorPath = FILE_PREFIX + lastUsableEditor.getRelativePath() + BULB_HTML;
            } else {
                editorPath = defaultEditorPath;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        L.d(this, "editor path: " + editorPath);
        return editorPath;
    }

    /**
     * Builds a call such as handleCallFromNative followed by the Base64 text in single quotes; an
     * empty parameter produces an empty call with no argument. Base64 keeps the quotes,
     * backslashes and newlines of the JSON out of the single-quoted script literal.
     */
    private void evaluateJavascript(String api, String para) {
        L.i(TAG, "evaluateJavascript api: " + api + " with para: " + para);
        if (TextUtils.isEmpty(para)) {
            evaluateJavascript(api + "()");
        } else {
            // 参数经Base64编码后作为字符串传给JS
            evaluateJavascript(api + "('" + encodeJsParameter(para) + "')");
        }
    }

    private void evaluateJavascript(String script) {
        mYNoteXWalkView.evaluateJavascript("javascript:" + script);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mYNoteXWalkView != null) {
            mYNoteXWalkView.destroy();
        }
    }

    @Override
    public void setEditorDataSource(YNoteRichEditor.EditorDataSource editorDataSource) {
        // A null data source is ignored, so mEditorDS is never null.
        if (editorDataSource != null) {
            this.mEditorDS = editorDataSource;
        }
    }

    @Override
    public void setEditCallback(YNoteRichEditor.RichEditCallback callback) {
        mRichEditCallback = callback;
    }

    @Override
    public void loadNote(INote note, boolean isDraft) {
        // An empty body sends no setContent message, leaving the page as it is.
        if (TextUtils.isEmpty(note.getBody())) {
            L.i(TAG, "空笔记");
        } else if (EditorUtils.isXMLNote(note.getBody())) {
            // XML类型的笔记直接发给网页层去解析
            L.w(TAG, "加载XML类型的笔记");
            setNoteContent(note.getBody(), false);
        } else {
            L.w(TAG, "加载Html类型的笔记");
            // HTML类型的笔记, 非草稿需要先转换为编辑器格式
            if (isDraft) {
                setNoteContent(note.getBody(), true);
            } else {
                setNoteContent(convertLocalToEditor(note), true);
            }
        }
    }

    /** 加载第三方提供的Html内容*/
    public void loadContentFromThirdParty(String html) {
        setNoteContent(html, true);
    }

    private String convertLocalToEditor(INote note) {
        return HTMLUtils.convertLocalToEditorHtml(note.getBody(), note.getNoteId(),
                note.getGroupId(), mEditorDS.getTodoGroupMap());
    }

    /**
     * Sends setContent with the body and an isHtml flag, where goMerge true marks HTML and false
     * marks XML. Before readiness the message is queued like any other.
     */
    private void setNoteContent(String body, boolean goMerge) {
        JSONObject data = new JSONObject();
        try {
            data.put("content", body);
            data.put("isHtml",  goMerge); // 表示传入内容是否为Html类型
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Message msg = new Message("setContent", data);
        callEditorApi(msg);
    }

    public void getNoteContent() {
        JSONObject data = new JSONObject();
        try {
            data.put("isHtml", false);
            data.put("force", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The callbackId getXmlContent is matched in handleResponseFromWebView and yields isSave
        // true there; getDraftContent uses getXmlContentDraft, which yields false, and also sends
        // force false.
        Message msg = new Message("getContent", data, "getXmlContent");
        callEditorApi(msg);
    }

    public void getDraftContent() {
        JSONObject data = new JSONObject();
        try {
            data.put("isHtml", false);
            data.put("force", false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Message msg = new Message("getContent", data, "getXmlContentDraft");
        callEditorApi(msg);
    }

    public void onTextEditMenuStateChanged(boolean status) {
        Log.d(TAG, String.format("call onTextEditMenuStateChanged(%b)", status));
        callEditorApi(new Message("onTextEditMenuStateChanged", status));
    }

    public void onImagePickerMenuStateChanged(boolean status) {
        Log.d(TAG, String.format("call onImagePickerMenuStateChanged(%b)", status));
        callEditorApi(new Message("onImagePickerMenuStateChanged", status));
    }

    public BaseResourceMeta getResourceMeta(String resId) {
        return mEditorDS.getResourceMeta(resId);
    }

    /**
     * Adds or replaces the meta under its resource id, so page callbacks such as onInsertResource,
     * onRemoveResource and onRequestAttachmentImage can resolve it.
     */
    public void registerResource(BaseResourceMeta resMeta) {
        mEditorDS.getResourceMap().put(resMeta.getResourceId(), resMeta);
    }

    @Override
    public void addResource(BaseResourceMeta resourceMeta) {
        // Registration comes first, so the meta is already in the map when the page reports the
        // insertion back.
        registerResource(resourceMeta);
        switch (resourceMeta.getType()) {
            case ResourceConsts.TYPE_IMAGE:
            case ResourceConsts.TYPE_SCAN_IMAGE: {
                String src = YNoteApplication.getInstance().getDataSource()
                        .getThumbnailPath(resourceMeta);
                String resId = resourceMeta.getResourceId();
                BitmapFactory.Options options = new BitmapFactory.Options();
                // A bounds-only decode reads the thumbnail's width and height without loading
                // pixels, and those sizes go into the insert-image command. Other resource types
                // are only logged and not inserted, though they stay registered.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(src, options);
                execCommand(BulbEditorCommandFactory.createInsertImageCommand(src,
                        resId, options.outWidth, options.outHeight));
                break;
            }
            default:
                L.w(TAG, "不支持的资源类型");
        }
    }

    @Override
    public void updateResource(BaseResourceMeta resourceMeta) {
        L.e(TAG, "不支持updateResource");
    }

    @Override
    public void addBlank() {

    }

    @Override
    public void addReturn() {

    }

    @Override
    public void addCharacter(HandwriteCharacter character) {

    }

    @Override
    public void undo() {

    }

    @Override
    public void addTodoGroup(TodoGroup tg) {

    }

    @Override
    public void updateTodoGroup(TodoGroup tg) {

    }

    @Override
    public void toggleSoftKeyboard() {
        mYNoteXWalkView.toggleSoftKeyboard();
    }

    @Override
    public void hideSoftKeyboard() {
        mYNoteXWalkView.hideSoftKeyboard();
    }

    @Override
    public void showKeyboardIfNeeded() {
        mNeedShowKeyboard = true;
    }

    /**
     * Writes the copied content to the system clipboard, as HTML plus text when supported and as
     * text only otherwise. It then shows a toast saying which content was filtered and refreshes
     * the clipboard image directory.
     */
    public void setClipboardData(String html, final String text, List<ClipImageData> imageDatas,
                                 boolean hasAttachmentFiltered, boolean hasUnknownFiltered) {
        if (mClipboard.isHTMLClipboardSupported()) {
            mClipboard.setHtmlDataPrimaryClip(html, null, text);
        } else {
            mClipboard.setTextDataPrimaryClip(null, text);
        }
        final Context ctx = getContext();
        String msg = ctx.getString(R.string.editor_copy_success);
        // Both flags select the combined message, one flag selects its own message, and neither
        // keeps the plain success message.
        if (hasAttachmentFiltered && hasUnknownFiltered) {
            msg = ctx.getString(R.string.editor_copy_success_attachement_unknown_filtered);
        } else if (hasAttachmentFiltered) {
            msg = ctx.getString(R.string.editor_copy_success_attachment_filtered);
        } else if (hasUnknownFiltered) {
            msg = ctx.getString(R.string.editor_copy_success_unknown_filtered);
        }
        final String finalMsg = msg;
        // The toast is posted through mHandler, so it appears on that handler's thread whichever
        // thread calls this method.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UIUtilities.showToast(ctx, finalMsg);
            }
        });
        handleImageDatas(imageDatas);
    }

    /**
     * Empties the clipboard image directory first, so only images from the latest copy remain,
     * then copies each source to its temporary path. A failed copy is logged and the rest
     * continue; a null list just leaves the directory emptied.
     */
    private void handleImageDatas(List<ClipImageData> imageDatas) {
        FileUtils.deleteDirectory(FileUtils.getEditorClipBoardPathDir());
        if (imageDatas != null) {
            for (ClipImageData data : imageDatas) {
                try {
                    FileUtils.copyFile(data.getSource(), data.getTmpPathByResourceId());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public float getPosYPercent() {
        return 0;
    }

    public String getTextClipboardData() {
        return mClipboard.getCoercedText();
    }

    public String getHtmlClipbardData() {
        return mClipboard.getHTMLTextPrimaryClip();
    }

    @Override
    public void execCommand(JSONObject command) {
        // A command without a name key is logged and dropped. Valid ones are sent as exeCmd with
        // no callbackId, so no response is routed back.
        if (command == null || !command.has("name")) {
            L.w(TAG, "无效的Command: " + command);
        } else {
            callEditorApi(new Message("exeCmd", command, null));
        }
    }

    /**
     * The key is the name followed by the callback's hash code, e.g. bold with hash 12345 gives
     * bold12345 and callbackId queryCmdUsable.bold12345. Querying the same name again with the
     * same callback replaces the waiting entry.
     */
    public void queryCmdUsable(String name, QueryCmdUsableCallback callback) {
        String callbackId = name+callback.hashCode();
        mQueryCmdUsableCallbackMap.put(callbackId, callback);
        callEditorApi(new Message("queryCmdUsable", name, CALLBACK_NAME_QUERY_CMD_USABLE + callbackId));
    }

    @Override
    public void toggleCursor() {

    }

    public void runOnUiThread(Runnable run) {
        mHandler.post(run);
    }

    /**
     * Central sender for native-to-page calls. Once ready, it evaluates immediately on the main
     * thread or posts to mHandler from other threads; before readiness it only queues, which keeps
     * queued messages in their original order.
     */
    public void callEditorApi(final Message msg) {
        if (isBulbEditorReady) {
            if (isMainThread()) {
                evaluateJavascript(CALL_JS_API, msg.toJSONString());
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        evaluateJavascript(CALL_JS_API, msg.toJSONString());
                    }
                });
            }
        } else {
            msgQueue.add(msg);
        }
    }

    private boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Posts the response through mHandler even from the main thread; before readiness it logs an
     * error and sends nothing.
     */
    private void sendResponseToWebView(final String response) {
        if (!isBulbEditorReady) {
            L.e(this, "BulbEditor未初始化完成之前不应执行到此处");
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    evaluateJavascript(SEND_RESPONSE_API, response);
                }
            });
        }
    }

    /**
     * The flag must be set before draining, because otherwise callEditorApi would add each polled
     * message straight back to the queue and the loop would never end. mRichEditCallback must
     * already be set, as onReady is called without a null check.
     */
    public void onBulbEditorReady() {
        isBulbEditorReady = true;
        mRichEditCallback.onReady();
        while (!msgQueue.isEmpty()) {
            callEditorApi(msgQueue.poll());
        }
        // A pending keyboard request opens the keyboard and asks the page to focus at the start,
        // after the queued messages have been sent.
        if (mNeedShowKeyboard) {
            toggleSoftKeyboard();
            callEditorApi(new Message("focusAtStart", new JSONObject()));
        }
    }

    /**
     * Unknown ids are ignored. Only TYPE_IMAGE removals are counted and reported to the log;
     * scanned images go to the callback without that log.
     */
    public void onRemoveResource(String resId) {
        BaseResourceMeta meta = mEditorDS.getResourceMeta(resId);
        if (meta != null) {
            L.i(TAG, "removeResource: " + resId);
            // 删除图片时记录日志
            if (meta.getType() == ResourceConsts.TYPE_IMAGE) {
                YNoteApplication.getInstance().getLogRecorder().addDeletePhotoTimes();
                LogReporter.getInstance().addLog(LogType.ACTION, "DeletePhoto");
            }
            mRichEditCallback.onAttachmentRemoved(meta);
        }
    }

    public void onInsertResource(String resId) {
        BaseResourceMeta meta = mEditorDS.getResourceMeta(resId);
        if (meta != null) {
            L.i(TAG, "insertResource: " + resId);
            mRichEditCallback.onAttachmentAdded(meta);
        } else {
            L.w(TAG, "onInsertResource() can't find meta");
        }
    }

    /**
     * Renders a PNG for each id with known meta and sends a resId-to-path map as
     * updateAttachmentImage. Ids without meta, or whose image fails to save, are left out, and the
     * message is sent even when the map is empty.
     */
    public void onRequestAttachmentImage(List<String> resIds) throws JSONException {
        JSONObject idSrcMap = new JSONObject();
        for (String resId : resIds) {
            BaseResourceMeta resMeta = mEditorDS.getResourceMeta(resId);
            if (resMeta != null) {
                String src = generateAttachmentImage(resMeta);
                if (src != null) {
                    idSrcMap.put(resId, src);
                } else {
                    L.e(TAG, "绘制附件的显示图片失败");
                }
            }
        }
        callEditorApi(new Message("updateAttachmentImage", idSrcMap));
    }

    /**
     * Saves to the note's editor cache path followed by the resource id and .png, e.g. id abc ends
     * in abc.png; returns null when saving throws IOException.
     */
    private String generateAttachmentImage(BaseResourceMeta resMeta) {
        Bitmap bitmap = ImageUtils.generateAttachmentBitmap(resMeta);
        String gsrc = mEditorDS.getYNoteDataSource().getEditorNoteCache(mEditorDS.getNoteId()) +
                resMeta.getResourceId() + ".png";
        try {
            ImageUtils.savePNG(gsrc, bitmap);
        } catch (IOException e) {
            e.printStackTrace();
            gsrc = null;
        }
        return gsrc;
    }

    /**
     * Copies every key of the state object into a map; an empty object produces no callback.
     */
    public void onEditorStateChange(JSONObject data) throws JSONException {
        Iterator<String> keys = data.keys();
        Map<String, Object> styleMap = new HashMap<>();
        while (keys.hasNext()) {
            String key = keys.next();
            styleMap.put(key, data.get(key));
        }
        if (!styleMap.isEmpty()) {
            mRichEditCallback.onBulbEditorStateChange(styleMap);
        }
    }

    public void onContentChange() {
        mRichEditCallback.onTextChanged();
    }

    public void onTextClick() {
        mRichEditCallback.onTextClick();
    }

    public void onCellSelected(TableCellData cellData) {
        mRichEditCallback.onCellSelected(cellData);
    }

    public void onLeaveTable() {
        mRichEditCallback.onLeaveTable();
    }

    public void onClickImage(List<String> resIds, int position) {
        L.i(this, "onClickImage with resIds: " + resIds.toString() + " index :" + position);
        mRichEditCallback.onClickImage(resIds, position);
    }

    public void onClickAttachment(String attachmentId) {
        L.i(this, "onClickAttachment with resId: " + attachmentId);
        mRichEditCallback.onClickAttachment(attachmentId);
    }

    public void onClickTable(String cellId) {
        L.i(this, "onClickTable At : " + cellId);
        mRichEditCallback.onClickTable(cellId);
    }

    public void deleteImages(List<String> resIds) {
        L.i(this, "deleteImage with resIds: " + resIds.toString());
        callEditorApi(new Message("deleteImages", new JSONArray(resIds)));
    }

    public void deleteAttachment(String resId) {
        L.i(this, "deleteAttachment with resId: " + resId);
        callEditorApi(new Message("deleteAttachment", resId));
    }

    public void deleteTable(String tableId) {
        L.i(this, "deleteTable At " + tableId);
        callEditorApi(new Message("deleteTable", tableId));
    }

    /**
     * Any exception while building or sending is printed, and the setCellValue message is then not
     * sent.
     */
    public void setCellValue(TableCellData cellData, boolean isMoveToNext) {
        try {
            JSONObject data = new JSONObject();
            data.put("stringValue", cellData.getValue());
            data.put("tableId", cellData.getTableId());
            data.put("uid", cellData.getUid());
            data.put("moveToNext", isMoveToNext);
            callEditorApi(new Message("setCellValue", data));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setBackground(String resPath) {
        callEditorApi(new Message("setBackground", resPath));
    }

    @Override
    public void toggleKeyboardOnHandwriteExit() {
    }

    @Override
    public void toggleKeyboardOnActivityResult() { }

    @Override
    public void loadNote(String body, boolean goMerge) {
        setNoteContent(body, true);
    }

    @Override
    public void finishEdit(String content) {

    }

    @Override
    public void checkHrSpan() {

    }

    /**
     * retainBody picks the save fetch with callbackId getXmlContent; otherwise the draft fetch is
     * used.
     */
    @Override
    public void getNoteContent(boolean retainBody, boolean justCacheIt) {
        if (retainBody) {
            getNoteContent();
        } else {
            getDraftContent();
        }
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public void destroy() {

    }

    @Override
    public void hideEditMenu() {
        // Clearing the field after dismissing lets the next showEditMenu build a fresh menu and
        // makes repeated calls harmless.
        if (null != mEditMenu) {
            mEditMenu.dismiss();
            mEditMenu = null;
        }
    }

    public String getNoteOwnerId() {
        return mRichEditCallback != null ? mRichEditCallback.getOwnerId() : null;
    }

    /**
     * <br/> Description: 初始化WebkitBridge用于通信.
     */
    private Object getBulbJavaScriptBridge(BulbEditorJsHandlerInterface[] handlers) {
        return new BulbWebkitJavaScriptBridge(handlers);
    }

    private class BulbWebkitJavaScriptBridge extends BulbJavaScriptBridge {
        public BulbWebkitJavaScriptBridge(BulbEditorJsHandlerInterface[] handlers) {
            super(handlers);
        }

        @Override
        @JavascriptInterface
        public String callNativeApiSync(String message) throws JSONException {
            return super.callNativeApiSync(message);
        }

        @Override
        @JavascriptInterface
        public void callNativeApiAsync(String message) throws JSONException {
            super.callNativeApiAsync(message);
        }

        @Override
        @JavascriptInterface
        public void handleResponseFromWebView(String response)
                throws JSONException, XmlPullParserException, IOException {
            super.handleResponseFromWebView(response);
        }
    }

    private class BulbJavaScriptBridge {
        private static final String TAG = "JavaScriptBridge";

        private Map<String, BaseJsHandler> mJsHandlerMap = new HashMap<>();

        /**
         * Instantiates each handler class through its no-argument constructor and binds it to this
         * editor. An exception on any handler ends the loop and is logged, so handlers after it
         * stay unregistered.
         */
        public BulbJavaScriptBridge(BulbEditorJsHandlerInterface[] handlers) {
            try {
                for (BulbEditorJsHandlerInterface handler : handlers) {
                    addJsHandler(handler.getName(), (BaseJsHandler) handler.getHandler().newInstance());
                }
            } catch (Exception e) {
                L.e(TAG, "BulbEditor JsHandler初始化失败");
                e.printStackTrace();
            }
        }

        /**
         * Binding gives the handler access to this editor's public methods; a repeated name
         * replaces the earlier handler.
         */
        private void addJsHandler(String name, BaseJsHandler handler) {
            handler.setBulbEditor(YNoteXWalkViewBulbEditor.this);
            mJsHandlerMap.put(name, handler);
        }

        /**
         * Parses the call, dispatches it to the handler registered under its name and wraps a
         * non-null result as an object with a data key. Returns null for unknown names or a null
         * result; a message without a name throws JSONException to the caller.
         */
        public String callNativeApiSync(String message) throws JSONException {
            JSONObject messageJSON = new JSONObject(message);
            String name = messageJSON.getString("name");
            L.i(TAG, name + "接口调用, 调用参数: " + message);
            BaseJsHandler handler = mJsHandlerMap.get(name);
            JSONObject result = null;
            if (handler != null) {
                result = handler.handle(messageJSON);
            } else {
                L.e(TAG, "不支持的接口调用: " + message);
            }
            String response = null;
            if (result != null) {
                JSONObject responseJSON = new JSONObject();
                responseJSON.put("data", result);
                response = responseJSON.toString();
            }
            return response;
        }

        public void callNativeApiAsync(String message) throws JSONException {
            // TODO: 接受JS异步调用的接口
            L.w(TAG, "暂时不支持异步调用, " + message);
        }

        /**
         * Routes a page response by callbackId. Content results are posted to mHandler, with
         * isSave true only for getXmlContent. Command-availability results run the matching
         * callback on the current thread and then remove it, so a second response for the same key
         * finds nothing.
         */
        public void handleResponseFromWebView(String response)
                throws JSONException, XmlPullParserException, IOException {
            JSONObject responseJSON = new JSONObject(response);
            String callbackId = responseJSON.getString("callbackId");
            L.i(TAG, callbackId + "调用的返回结果： " + response);
            // 获取正文内容
            if ("getXmlContent".equals(callbackId) || "getXmlContentDraft".equals(callbackId)) {
                JSONObject data = responseJSON.getJSONObject("data");
                final String content = data.getString("content");
                final String summary = data.getString("summary");
                final boolean isSave = "getXmlContent".equals(callbackId);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mRichEditCallback.onNoteContentFetched(content, summary, isSave);
                    }
                });
            }
            // 判断命令是否可用
            if(callbackId != null && callbackId.startsWith(CALLBACK_NAME_QUERY_CMD_USABLE)) {
                boolean isUsable = responseJSON.getBoolean("data");
                // lastIndexOf strips the prefix, e.g. queryCmdUsable.bold12345 yields bold12345,
                // the key queryCmdUsable stored.
                String hashKey = callbackId.substring(callbackId.lastIndexOf(CALLBACK_NAME_QUERY_CMD_USABLE) + CALLBACK_NAME_QUERY_CMD_USABLE.length());
                QueryCmdUsableCallback callback = mQueryCmdUsableCallbackMap.get(hashKey);
                if(callback != null) {
                    callback.onQueryCallback(isUsable);
                    mQueryCmdUsableCallbackMap.remove(hashKey);
                }
            }
        }
    }

    public void setKeyBoardMode(int mode) {
        L.d(this, "setKeyBoardMode: " + mode);
        callEditorApi(new Message("setKeyboardMode", mode));
    }

    public void setOcrContent(String noteTitle) {
        callEditorApi(new Message("setEditorOCRContent", noteTitle));
    }

    public void setPaddingLeftAndRight(int padding) {
        callEditorApi(new Message("setPaddingLeftAndRight", padding));
    }

    public void setMarginTop(int margin) {
        callEditorApi(new Message("setMarginTop", margin));
    }

    /**
     * Encodes the UTF-8 bytes as Base64 without line breaks, e.g. ab becomes YWI=; empty or null
     * input gives an empty string. The catch falls back to the platform default charset.
     */
    public String encodeJsParameter(String parmaStr) {
        if (TextUtils.isEmpty(parmaStr)) {
            return "";
        } else {
            try {
                return new String(Base64.encode(parmaStr.getBytes("utf-8"), Base64.NO_WRAP));
            } catch (UnsupportedEncodingException e) {
                return new String(Base64.encode(parmaStr.getBytes(), Base64.NO_WRAP));
            }
        }
    }

    /**
     * Requires the context to be an Activity; any other context throws ClassCastException.
     */
    private int getScreenWidth() {
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }

    /**
     * Converts page CSS pixels with ScreenUtils.dip2px and adds an offset in device pixels, e.g.
     * if dip2px gives 60 for 30 and the offset is 200, the result is 260.
     */
    private int convertCssPixel(int cssPixel, int offset) {
        int dpi = ScreenUtils.dip2px(getContext(), cssPixel);
        return dpi + offset;
    }

    /**
     * <br/> Description: 打开链接.
     */
    public void openUrl(String url) {
        // Also requires an Activity context; the link opens in whatever app handles ACTION_VIEW
        // for that URI.
        Activity ctx = (Activity)getContext();
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        ctx.startActivity(browserIntent);
    }

    /**
     * Top and left are converted and shifted by the web view's position on screen, while width and
     * height are converted but not shifted. The old menu and the magnifier are closed before a new
     * menu is built, and EditMenu computes the final left and top from the screen width and the
     * menu's own size.
     */
    public void showEditMenu(boolean isCursor, int top, int left, int width, int height, EditMenuItem[] menuItems) {
        int[] xwalkLocations = {0, 0};
        mYNoteXWalkView.getLocationOnScreen(xwalkLocations);

        int vOffsetX = xwalkLocations[0];
        int vOffsetY = xwalkLocations[1];
        int vTop = convertCssPixel(top, vOffsetY);
        int vLeft = convertCssPixel(left, vOffsetX);
        int vWidth = convertCssPixel(width, 0);
        int vHeight = convertCssPixel(height, 0);

        hideEditMenu();
        hideMagnifier();

        mEditMenu = new EditMenu(this, menuItems);

        int screenWidth = getScreenWidth();
        int computedLeft = (int)EditMenu.computeLeft(screenWidth, mEditMenu.getWidth(), vLeft, vWidth);
        int computedTop = (int)EditMenu.computeTop(mEditMenu.getHeight(), vTop);
        this.mEditMenu.showAtLocation(this.getRootView(), Gravity.TOP | Gravity.LEFT, computedLeft, computedTop);
    }

    private void becomeFirstResponse() {
        mYNoteXWalkView.requestFocus();
    }

    public void onFocusTitle() {
        hideEditMenu();
        callEditorApi(new Message("resignFirstResponse", new JSONObject()));
    }

    /**
     * Does nothing when the type and all six numbers match the previous call. Otherwise it
     * converts the rectangle to view pixels and shifts top and left by the web view's position in
     * the window. It then snapshots the region Magnifier computes and places the popup at the
     * touch point, using the circular shape only for the cursor type.
     */
    public void showMagnifier(String type, int clientX, int clientY, int top, int left, int width, int height) {
        if (cachedSelectionPointerClientX != clientX ||
                cachedSelectionPointerClientY != clientY ||
                cachedSelectionPointerTop != top ||
                cachedSelectionPointerLeft != left ||
                cachedSelectionPointerWidth != width ||
                cachedSelectionPointerHeight != height ||
                !cachedSelectionPointerType.equals(type)) {
            // The cache is updated before the snapshot, so a failed snapshot is not retried for
            // identical arguments.
            cachedSelectionPointerType = type;
            cachedSelectionPointerClientX = clientX;
            cachedSelectionPointerClientY = clientY;
            cachedSelectionPointerTop = top;
            cachedSelectionPointerLeft = left;
            cachedSelectionPointerWidth = width;
            cachedSelectionPointerHeight = height;

            int vClientX = convertCssPixel(clientX, 0);
            int vClientY = convertCssPixel(clientY, 0);
            int vTop = convertCssPixel(top, 0);
            int vLeft = convertCssPixel(left, 0);
            int vWidth = convertCssPixel(width, 0);
            int vHeight = convertCssPixel(height, 0);

            int[] xwalkLocations = {0, 0};
            mYNoteXWalkView.getLocationInWindow(xwalkLocations);

            vTop += xwalkLocations[1];
            vLeft += xwalkLocations[0];

            int screenWidth = getScreenWidth();
            Context context = getContext();
            Rect clip = Magnifier.computeShapshotRect(context, type, vTop, vLeft, vWidth, vHeight, screenWidth);
            Bitmap bitmap = mYNoteXWalkView.grabSnapshot(clip.left, clip.top, clip.width(), clip.height());
            if (bitmap == null) {
                L.e(this, "snapshot bitmap is null");
            } else {
                hideEditMenu();
                int computedTop, computedLeft;
                boolean isCircle = type.equals("cursor");
                // The client point is shifted here by the window location, because vClientX and
                // vClientY were converted without an offset.
                computedLeft = Magnifier.computeLeft(context, xwalkLocations[0] + vClientX, isCircle, screenWidth);
                computedTop = Magnifier.computeTop(context, xwalkLocations[1] + vClientY, isCircle, screenWidth, type);
                // The first call creates and shows the popup; later calls swap in the new bitmap
                // and move the existing popup.
                if (null == mMagnifier) {
                    mMagnifier = new Magnifier(this, bitmap, isCircle);
                    mMagnifier.showAtLocation(this.getRootView(), Gravity.TOP | Gravity.LEFT,
                            computedLeft, computedTop);
                } else {
                    mMagnifier.updateSnapshot(bitmap);
                    mMagnifier.update(computedLeft, computedTop, -1, -1);
                }
            }
        }
    }

    /**
     * Acts only when a magnifier exists. It clears the snapshot, dismisses the popup and resets
     * the cache, so a later showMagnifier with non-zero values draws again.
     */
    public void hideMagnifier() {
        if (null != mMagnifier) {
            mMagnifier.updateSnapshot(null);
            mMagnifier.dismiss();
            cachedSelectionPointerType = "";
            cachedSelectionPointerClientX = 0;
            cachedSelectionPointerClientY = 0;
            cachedSelectionPointerTop = 0;
            cachedSelectionPointerLeft = 0;
            cachedSelectionPointerWidth = 0;
            cachedSelectionPointerHeight = 0;
            mMagnifier = null;
        }
    }

}
