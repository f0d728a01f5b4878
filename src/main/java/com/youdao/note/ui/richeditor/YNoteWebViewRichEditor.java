package com.youdao.note.ui.richeditor;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.data.EmptyInstance;
import com.youdao.note.data.INote;
import com.youdao.note.data.TodoGroup;
import com.youdao.note.data.resource.BaseResourceMeta;
import com.youdao.note.data.resource.HandwriteCharacter;
import com.youdao.note.data.resource.HandwriteResource;
import com.youdao.note.data.resource.HandwriteResourceMeta;
import com.youdao.note.data.resource.ResourceConsts;
import com.youdao.note.log.LogReporter;
import com.youdao.note.log.LogType;
import com.youdao.note.task.LocalTask;
import com.youdao.note.task.YNoteCharacterManager;
import com.youdao.note.task.YNoteFontManager;
import com.youdao.note.tool.exception.ImageToolJniException;
import com.youdao.note.tool.img.ImageProcess;
import com.youdao.note.ui.richeditor.YNoteRichEditor.EditorDataSource;
import com.youdao.note.ui.richeditor.YNoteRichEditor.RichEditCallback;
import com.youdao.note.ui.richeditor.bulbeditor.YNoteXWalkView;
import com.youdao.note.ui.skitch.SkitchConsts;
import com.youdao.note.utils.EncryptUtils;
import com.youdao.note.utils.IdUtils;
import com.youdao.note.utils.L;
import com.youdao.note.utils.editor.HTMLUtils;
import com.youdao.note.utils.image.ImageUtils;
import com.youdao.note.utils.io.FileUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YNoteWebViewRichEditor extends FrameLayout implements IYNoteEditor, SkitchConsts.HandWrite {
    /**
     * Character ids the page uses for a line break and a blank inside handwriting-area info;
     * replaceCharacters matches on them, and expandHandwritePackage emits BR for break entries.
     */
    private static final String BR = "BR";
    private static final String SPACE = "SPACE";
    /**
     * Keys of the JSON objects exchanged with the page: id and imgSrc describe one handwritten
     * character, and the rest describe one replacement entry sent by replaceCharacters.
     */
    private static final String FILE_LENGTH = "filelength";
    private static final String IMG_SRC = "imgSrc";
    private static final String DATA_ID = "data-id";
    private static final String ID = "id";
    private static final String ID_TO_REPLACE = "id-to-replace";
    private static final String DATA_RES_HANDWRITE = "data-res-handwrite";

    /**
     * Prefix of every command script; a command is a javascript: call on the page's window.Editor
     * object.
     */
    private static final String JS_EDITOER = "javascript:window.Editor.";
    private static final String JS_BRA ="()";

    /**
     * Method names are also compared against the second element of a SendResult reply to route the
     * result, so each must match the name the page reports back.
     */
    private static final String JS_GETBODY_METHOD_NAME = "getHtmlContent";
    private static final String JS_GETBODY = JS_EDITOER + JS_GETBODY_METHOD_NAME + JS_BRA;

    private static final String JS_GET_HANDWRITE_METHOD_NAME = "getAllHandwriteAreaInfo";
    private static final String JS_GET_HANDWRITE_INFO = JS_EDITOER + JS_GET_HANDWRITE_METHOD_NAME + JS_BRA;
    private static final String JS_DRAFT_METHOD_NAME = "getRawContent";
    private static final String JS_GETDRAFT = JS_EDITOER + JS_DRAFT_METHOD_NAME + JS_BRA;

    /**
     * Each template has a single '%s' slot, which formatAndEncodeWithBase64 fills with the base64
     * form of a JSON array argument.
     */
    private static final String JS_SET_NOTE_HTML = JS_EDITOER + "setHtmlContent('%s')";
    private static final String JS_SET_DRAFT_HTML = JS_EDITOER + "setRawContent('%s')";
    private static final String JS_INSERT_TODO = JS_EDITOER + "insertTodoImage('%s')";
    private static final String JS_UPDATE_TODO = JS_EDITOER + "updateTodoImage('%s')";
    private static final String JS_REMOVE_TODO = JS_EDITOER + "deleteTodoGroupImage('%s')";
    private static final String JS_INSERT_IMAGE = JS_EDITOER + "insertImage('%s')";
    private static final String JS_UPDATE_IMAGE = JS_EDITOER + "updateImage('%s')";
    private static final String JS_INSERT_ATTACHMENT = JS_EDITOER + "insertAttachment('%s')";
    /**
     * Updating an attachment calls the same page method as inserting one.
     */
    private static final String JS_UPDATE_ATTACHMENT = JS_EDITOER + "insertAttachment('%s')";
    private static final String JS_INSERT_CHARACTER_IMG = JS_EDITOER + "insertHandwriteCharacter('%s')";
    private static final String JS_INSERT_CHARACTER_BR = JS_EDITOER + "insertHandwriteBr()";
    private static final String JS_HANDWRITE_BACKSPACE = JS_EDITOER + "handwriteBackspace()";
    private static final String JS_SET_HANDWRITE_INFO = JS_EDITOER + "setHandwriteAreaInfo('%s')";
    private static final String JS_SET_HANDWRITE_EDITABLE = JS_EDITOER + "setHandwriteEditable('%s')";
    private static final String JS_REPLACE_IMAGE = JS_EDITOER + "replaceImageByPresentSrc('%s')";
    private static final String JS_SET_RESOURCE_ZOOM_FACTOR = JS_EDITOER + "setResourceZoomFactor('%s')";
    private static final String JS_SET_HANDWRITE_ZOOM_FACTOR = JS_EDITOER + "setHandwriteZoomFactor('%s')";
    private static final String JS_SET_TYPEFACE = JS_EDITOER + "setTypeFace('%s')";
    private static final String JS_SET_SETTINGS = JS_EDITOER + "setSettings('%s')";
    private static final String JS_DO_PASTE = JS_EDITOER + "doPaste('%s')";
    private static final String JS_SET_POSYPERCENT = JS_EDITOER + "setPosYPercent('%s')";
    private static final String JS_SET_BACKGROUND = JS_EDITOER + "setBackground('%s')";

    /**
     * Argument-free commands that are passed to evaluateJavascript without encoding.
     */
    private static final String JS_MOVE_CARET_OUTOF_TABLE = JS_EDITOER + "moveCaretOutOfTable()";
    private static final String JS_ON_HIDE_HANDWRITE_KEYBOARD = JS_EDITOER + "onHideHandwriteKeyboard()";
    private static final String JS_HIDE_CURSOR = JS_EDITOER + "hideHandwriteCaret()";

    /**
     * Name under which the bridge object from getNativeEditorApis is registered for the page's
     * scripts.
     */
    private static final String NATIVE_APIS = "NativeApis";
    /**
     * Editor page loaded from the app's assets as soon as the view is built.
     */
    private static final String EDITOR_INDEX = "editor/index.html";

    /**
     * Clipboard used by the bridge for copy (SetHTMLData) and paste (RequestPaste).
     */
    private ClipboardManager mClipboardManager;

    private YNoteXWalkView mYNoteXWalkView;
    private RichEditCallback mCallback;
    /**
     * Display density, used by addCharacter to scale handwritten glyphs; forced to 1 when the
     * platform reports zero or less.
     */
    private double mDensity = 1.0;
    /**
     * Handler bound to the thread that constructed the editor; bridge handlers post here so that
     * callbacks, keyboard changes and scripts run on that thread in posting order.
     */
    private Handler mHandler = new Handler();
    /**
     * Default data source, replaced only by a non-null value passed to setEditorDataSource.
     */
    private EditorDataSource mEditorDS = new EditorDataSource();
    /**
     * Set only by the bridge's Ready; until then evaluateJavascript queues scripts and loadContent
     * stores content instead of sending it.
     */
    private boolean mWebViewEditorReady = false;  // if given editor ready?
    /**
     * Only the most recent content given before Ready is kept, because each call overwrites
     * mContentToLoadForWebViewEditor.
     */
    private boolean mLoadBeforeReady = false;  // did this editor be set value before ready
    private String mContentToLoadForWebViewEditor;  // content to be set before editor ready.
    private Paint mPaint = new Paint();
    /**
     * Chooses setRawContent over setHtmlContent in loadContent; only loadNote(INote, boolean)
     * changes it, so other load paths reuse its last value.
     */
    private boolean mIsFromDraft = false;
    /**
     * Read once, by the settings task posted in Ready, so it only has effect when set before the
     * page is ready.
     */
    private boolean mNeedShowKeyboard = false;
    /**
     * FIFO of scripts issued before Ready, drained on mHandler after the settings and content
     * tasks.
     */
    private Queue<String> pendingEditorScriptQueue = new LinkedList<>();
    /**
     * Scroll position restored by the Ready task, and only when greater than zero.
     */
    private float normalViewPosYPercent = 0.0f;
    private boolean mIsGroupEditor = false;

    /**
     * Builds the view, its paint, clipboard handle and web view; the page starts loading here, so
     * Ready can arrive as soon as the page finishes.
     */
    public YNoteWebViewRichEditor(Context context) {
        super(context);
        mDensity = getResources().getDisplayMetrics().density;
        if (mDensity <= 0) {
            mDensity = 1.0f;
        }
        mPaint.setAntiAlias(true);
        mPaint.setFilterBitmap(true);
        mPaint.setDither(true);
        mPaint.setColor(Color.BLACK);

        mClipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        initXWalkView(context);
    }


    /**
     * Should be set before the page reports Ready, because Ready and several bridge handlers call
     * mCallback without a null check.
     */
    public void setEditCallback(RichEditCallback callback) {
        mCallback = callback;
    }

    /**
     * A null argument is ignored, leaving the current data source in place.
     */
    public void setEditorDataSource(EditorDataSource editorDataSource) {
        if (editorDataSource != null) {
            mEditorDS = editorDataSource;
        }
    }

    /**
     * Starts the save chain: the page answers through SendResult, handwriting areas are rebuilt as
     * resources, then the body is requested and delivered through onNoteContentFetched with true.
     */
    public void getNoteContent() {
        String js = JS_GET_HANDWRITE_INFO;
        evaluateJavascript(js);
    }

    /**
     * Requests the page's raw content; the reply reaches onNoteContentFetched with an empty
     * summary and false.
     */
    public void getDraftContent() {
        String js = JS_GETDRAFT;
        evaluateJavascript(js);
    }


    /**
     * The bridge object is registered before the page URL is loaded, so the page's scripts can
     * find NativeApis while they run.
     */
    public void initXWalkView(Context context) {
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mYNoteXWalkView = new YNoteXWalkView(context);
        mYNoteXWalkView.init(this);
        mYNoteXWalkView.addJavascriptInterface(getNativeEditorApis(), NATIVE_APIS);
        loadUrl("file:///android_asset/" + EDITOR_INDEX);
    }

    private void loadUrl(String url) {
        mYNoteXWalkView.loadUrl(url);
    }

    /**
     * Before Ready, scripts are queued rather than dropped; after Ready they run at once on the
     * calling thread, which is why bridge handlers post to mHandler first.
     */
    public void evaluateJavascript(String script) {
        if (!mWebViewEditorReady) {
            pendingEditorScriptQueue.add(script);
        } else {
            mYNoteXWalkView.evaluateJavascript(script);
        }
    }

    /**
     * Falls back to 0 when no web view exists.
     */
    public float getPosYPercent() {
        return mYNoteXWalkView != null ? mYNoteXWalkView.getPosYPercent() : 0;
    }

    /**
     * The web view is destroyed when this view leaves the window.
     */
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mYNoteXWalkView != null) {
            mYNoteXWalkView.destroy();
        }
    }

    public void loadNote(INote note, boolean isDraft) {
        mIsFromDraft = isDraft;
        if (mIsFromDraft) {
            loadContent(note.getBody());
        } else {
            loadContent(convertLocalToEditor(note));
        }
    }

    public void loadContentFromThirdParty(String content) {
        L.d(this, "loadContentFromThirdParty");
        loadContent(content);
    }

    /**
     * When ready, empty content sends nothing; otherwise content is wrapped as a one-element JSON
     * array, so "abc" becomes ["abc"] before encoding. When not ready, the content is stored and
     * replayed by Ready.
     */
    private void loadContent(String content) {
        if ((mWebViewEditorReady)) {
            if (!TextUtils.isEmpty(content)) {
                L.d(this, "load content for editor");
                JSONArray jsonArray = new JSONArray();
                jsonArray.put(content);
                String jContent = jsonArray.toString();
                if (mIsFromDraft) {
                    evaluateJavascript(formatAndEncodeWithBase64(JS_SET_DRAFT_HTML, jContent));
                } else {
                    evaluateJavascript(formatAndEncodeWithBase64(JS_SET_NOTE_HTML, jContent));
                }
            }
        } else {
            mContentToLoadForWebViewEditor = content;
            mLoadBeforeReady = true;
        }
    }

    private String convertLocalToEditor(INote note) {
        return HTMLUtils.convertLocalToEditorHtml(note.getBody(),
                note.getNoteId(), note.getGroupId(),
                mEditorDS.getTodoGroupMap());
    }

    public void addResource(BaseResourceMeta resourceMeta) {
        addOrUpdateResource(resourceMeta, false);
    }

    public void updateResource(BaseResourceMeta resourceMeta) {
        addOrUpdateResource(resourceMeta, true);
    }

    public void addTodoGroup(TodoGroup tg) {
        addOrUpdateTodoGroup(tg, false);
    }

    public void updateTodoGroup(TodoGroup tg) {
        addOrUpdateTodoGroup(tg, true);
    }


    /**
     * Records the meta in the resource map before anything else, so later clicks and deletes from
     * the page can find it even if sending the script fails. Image-like types send [thumbnail
     * path, resource id]; general files and audio get a rendered PNG placeholder and send five
     * fields. Other types are only recorded.
     */
    public void addOrUpdateResource(BaseResourceMeta resourceMeta, boolean update) {
        mEditorDS.getResourceMap().put(resourceMeta.getResourceId(), resourceMeta);
        switch (resourceMeta.getType()) {
            case ResourceConsts.TYPE_IMAGE:
            case ResourceConsts.TYPE_DOODLE:
            case ResourceConsts.TYPE_HANDWRITE:
            case ResourceConsts.TYPE_SCAN_IMAGE: {
                // Thumbnail path comes from the application-wide data source rather than
                // mEditorDS's.
                String src = YNoteApplication.getInstance().getDataSource().getThumbnailPath(resourceMeta);
                JSONArray jsonArray = new JSONArray();
                jsonArray.put(src);
                jsonArray.put(resourceMeta.getResourceId());
                String jContent = jsonArray.toString();
                if (update) {
                    evaluateJavascript(formatAndEncodeWithBase64(JS_UPDATE_IMAGE, jContent));
                } else {
                    evaluateJavascript(formatAndEncodeWithBase64(JS_INSERT_IMAGE, jContent));
                }
                break;
            }
            case ResourceConsts.TYPE_GENERAL:
            case ResourceConsts.TYPE_AUDIO: {
                try {
                    Bitmap bitmap = ImageUtils.generateAttachmentBitmap(resourceMeta);
                    String dir = mEditorDS.getYNoteDataSource().getEditorNoteCache(mEditorDS.getNoteId());
                    // The placeholder is named after the resource id inside the note's editor
                    // cache, so updating the same resource rewrites the same file.
                    String gsrc = dir + resourceMeta.getResourceId() + ".png";
                    ImageUtils.savePNG(gsrc, bitmap);
                    // Order the page receives: local placeholder path, server path, resource id,
                    // file name, length in bytes.
                    JSONArray gJsonArray = new JSONArray();
                    gJsonArray.put(gsrc);
                    gJsonArray.put(HTMLUtils.getServerPath(resourceMeta));
                    gJsonArray.put(resourceMeta.getResourceId());
                    gJsonArray.put(resourceMeta.getFileName());
                    gJsonArray.put(resourceMeta.getLength());
                    String gJContent = gJsonArray.toString();
                    if (update) {
                        evaluateJavascript(formatAndEncodeWithBase64(JS_UPDATE_ATTACHMENT, gJContent));
                    } else {
                        evaluateJavascript(formatAndEncodeWithBase64(JS_INSERT_ATTACHMENT, gJContent));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }

            default:
                break;
        }
    }


    /**
     * Records the group, then serializes it to decide: an empty serialization removes the image
     * from the page and reports the group removed, while non-empty renders the group bitmap to
     * <id>.png in the note cache and inserts or updates it as [path, id].
     */
    public void addOrUpdateTodoGroup(TodoGroup tg, boolean update) {
        mEditorDS.getTodoGroupMap().put(tg.getId(), tg);
        try {
            JSONArray jsonArray = new JSONArray();
            String updatedTgStr = HTMLUtils.serialize(tg.toLTagNode());
            if (TextUtils.isEmpty(updatedTgStr)) {
                jsonArray.put(tg.getId());
                String jContent = jsonArray.toString();
                evaluateJavascript(formatAndEncodeWithBase64(JS_REMOVE_TODO, jContent));
                // Called without a null check, so a callback must be set before an emptied group
                // arrives here.
                mCallback.onTodoGroupRemoved(tg);
            } else {
                Bitmap bm = tg.getTodoGroupBitmap();
                String dir = mEditorDS.getYNoteDataSource().getEditorNoteCache(mEditorDS.getNoteId());
                String gsrc = dir + tg.getId() + ".png";
                ImageUtils.savePNG(gsrc, bm);
                jsonArray.put(gsrc);
                jsonArray.put(tg.getId());
                String jContent = jsonArray.toString();
                if (update) {
                    evaluateJavascript(formatAndEncodeWithBase64(JS_UPDATE_TODO, jContent));
                } else {
                    evaluateJavascript(formatAndEncodeWithBase64(JS_INSERT_TODO, jContent));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void toggleSoftKeyboard() {
        mYNoteXWalkView.toggleSoftKeyboard();
    }

    public void hideSoftKeyboard() {
        mYNoteXWalkView.hideSoftKeyboard();
    }

    public void execCommand(JSONObject cmd) {

    }

    /**
     * Ratio densityDpi / (density × 400); with densityDpi 480 and density 3.0 that is 480 / 1200 =
     * 0.4. If either metric is zero or less, 1.0 is returned.
     */
    public float getHandwriteZoomScale() {
        float scaleFactor = 1.0f;
        int defaultDensityDpi = 400;
        DisplayMetrics dm = getResources().getDisplayMetrics();
        if ((dm.densityDpi > 0) && (dm.density > 0)) {
            scaleFactor = (float) dm.densityDpi / (dm.density * defaultDensityDpi);
        }
        return scaleFactor;
    }

    /**
     * Reciprocal of density; density 2.0 gives 0.5, and a non-positive density gives 1.0.
     */
    public float getResourceZoomScale() {
        float scaleFactor = 1.0f;
        DisplayMetrics dm = getResources().getDisplayMetrics();
        if (dm.density > 0) {
            scaleFactor = 1 / dm.density;
        }
        return scaleFactor;
    }

    /**
     * Read only by the task posted in Ready.
     */
    public void setNormalViewPosYPercent(float yPercent) {
        normalViewPosYPercent = yPercent;
    }

    public float getNormalViewPosYPercent() {
        return normalViewPosYPercent;
    }


    /**
     * Builds a command script from a one-slot template and a JSON argument, through EncryptUtils.
     */
    private String formatAndEncodeWithBase64(String format, String src) {
        return EncryptUtils.formatAndEncodeWithBase64(format, src);
    }

    /**
     * Every bridge handler that takes an info string decodes it with this before parsing it as
     * JSON.
     */
    private String decodeWithBase64(String src) {
        return EncryptUtils.decodeWithBase64(src);
    }

    private Object getNativeEditorApis() {
        return new NativeEditorWebkitApis();
    }

    /**
     * Handlers for calls made by the page. Those that touch the callback, keyboard or scripts
     * mostly post to mHandler, so the work runs in posting order on the editor's thread.
     */
    private class NativeEditorApis {
        /**
         * The flag is set first so scripts issued from here run directly instead of being queued.
         * Three tasks are then posted in order: page settings, the deferred content load, and the
         * flush of queued scripts, so content is set before any script that was queued earlier,
         * such as a resource insert.
         */
        public void Ready() {
            L.d(this, "editor ready");
            mWebViewEditorReady = true;
            mCallback.onReady();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONArray resource_factor = new JSONArray();
                        resource_factor.put(getResourceZoomScale());
                        // Second factor is the attachment drawing width in pixels, truncated to an
                        // int.
                        resource_factor.put((int) getResources().getDimension(R.dimen.attachment_draw_width));
                        evaluateJavascript(formatAndEncodeWithBase64(JS_SET_RESOURCE_ZOOM_FACTOR, resource_factor.toString()));

                        JSONArray handwrite_factor = new JSONArray();
                        handwrite_factor.put(getHandwriteZoomScale());
                        evaluateJavascript(formatAndEncodeWithBase64(JS_SET_HANDWRITE_ZOOM_FACTOR, handwrite_factor.toString()));

                        JSONArray fontStyle = new JSONArray();
                        fontStyle.put(YNoteFontManager.getFontCSS());
                        evaluateJavascript(formatAndEncodeWithBase64(JS_SET_TYPEFACE, fontStyle.toString()));

                        if (getGroupEditorFlag()) {
                            // One settings object with both flags false, sent only for group
                            // editors.
                            JSONArray setting = new JSONArray();
                            JSONObject settingObj = new JSONObject();
                            settingObj.put("handwriteEditable", false);
                            settingObj.put("todoEditable", false);
                            setting.put(settingObj);

                            evaluateJavascript(formatAndEncodeWithBase64(JS_SET_SETTINGS, setting.toString()));
                        }

                        float yPercent = getNormalViewPosYPercent();
                        // A stored value of 0 leaves the page at its default position.
                        if (yPercent > 0.0f) {
                            JSONArray posYPercent = new JSONArray();
                            posYPercent.put(yPercent);
                            evaluateJavascript(formatAndEncodeWithBase64(JS_SET_POSYPERCENT, posYPercent.toString()));
                        }

                        if (mNeedShowKeyboard) {
                            toggleSoftKeyboard();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            if (mLoadBeforeReady) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            loadContent(mContentToLoadForWebViewEditor);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Because mWebViewEditorReady is now true, each polled script goes straight to
                    // the web view; the loop stops when the queue is empty.
                    while (!pendingEditorScriptQueue.isEmpty()) {
                        evaluateJavascript(pendingEditorScriptQueue.poll());
                    }
                }
            });
        }

        /**
         * Expects [level, message] after decoding; malformed input is printed and ignored.
         */
        public void Log(String info) {
            try {
                String msg = decodeWithBase64(info);
                JSONArray jsonArray = new JSONArray(msg);
                L.d(this, "Log: (level:" + jsonArray.getString(0) + " msg:" + jsonArray.getString(1));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Unlike most handlers, this one checks for a callback and runs on the calling thread.
         */
        public void OnDocumentChange() {
            L.d(this, "OnDocumentChange");
            if (mCallback != null) {
                mCallback.onTextChanged();
            }
        }

        /**
         * Argument is [resourceId]. The lookup uses the in-memory map first, then the data source
         * for the current note; an id found in neither produces no callback.
         */
        public void OpenImage(final String info) {
            final String paramArray = decodeWithBase64(info);
            L.d(this, "OpenImage:" + paramArray);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        String resourceId = new JSONArray(paramArray).getString(0);
                        BaseResourceMeta meta = mEditorDS.getResourceMap().get(resourceId);
                        if (meta == null) {
                            meta = mEditorDS.getYNoteDataSource().getResourceMeta(resourceId, mEditorDS.getNoteId());
                        }
                        if (meta != null) {
                            mCallback.onImageClick(meta);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        /**
         * Uses the same lookup and callback as images, so onImageClick also receives attachment
         * metas.
         */
        public void OpenAttachment(final String info) {
            final String paramArray = decodeWithBase64(info);
            L.d(this, "OpenAttachment->" + paramArray);
            OpenImage(info);
        }

        public void OpenTodo(final String info) {
            final String paramArray = decodeWithBase64(info);
            L.d(this, "OpenTodo->" + paramArray);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        String tgId = new JSONArray(paramArray).getString(0);
                        TodoGroup tg = mEditorDS.getTodoGroup(tgId);
                        if (tg != null) {
                            mCallback.onTodoGroupClick(tg);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        /**
         * Argument is [boolean]. True hides the keyboard and, 160 ms later, switches to the
         * handwriting board; false switches to text mode and toggles the keyboard 20 ms later, so
         * the mode change comes before the keyboard in both directions.
         */
        public void SetHandwrite(String info) {
            L.d(this, "SetHandwrite");
            final String strInfo = decodeWithBase64(info);
            try {
                JSONArray jsonArray = new JSONArray(strInfo);
                if (jsonArray.getBoolean(0)) {
                    L.d(this, "Set to handwrite mode");
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                hideSoftKeyboard();
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        mCallback.onCharacterClick();
                                    }
                                }, 160);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } else {
                    L.d(this, "set to handwrite mode -> false");
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                mCallback.onTextClick();
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        toggleSoftKeyboard();
                                    }
                                }, 20);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Returns to text mode without touching the keyboard.
         */
        public void hideHandwriteBoard() {
            L.d(this, "hideHandwriteBoard");
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        mCallback.onTextClick();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        public void RequestReplaceAttachment(String info) {
            L.d(this, "RequestReplaceAttachment");
        }

        /**
         * Only sources starting with "http" are handled, and only when a note id is known. The
         * last '/'-separated segment is taken as the resource id, so a source ending in "/R1" is
         * looked up as R1. If that resource exists locally, the page is sent [remote source, local
         * thumbnail path].
         */
        public void RequestReplaceImage(String info) {
            final String src = decodeWithBase64(info);
            L.d(this, "RequestReplaceImage:" + src);
            if (!TextUtils.isEmpty(src) && src.startsWith("http")) {
                String[] parts = src.split("/");
                if ((parts.length >= 1)) {
                    if (mEditorDS.getNoteId() != null) {
                        String resouceId = parts[parts.length - 1];
                        final BaseResourceMeta localResourceMeta = mEditorDS.getYNoteDataSource().getResourceMeta(resouceId, mEditorDS.getNoteId());
                        if (localResourceMeta != null) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    JSONArray jsonArray = new JSONArray();
                                    jsonArray.put(src);
                                    jsonArray.put(mEditorDS.getYNoteDataSource().getThumbnailPath(localResourceMeta));
                                    String jContent = jsonArray.toString();
                                    evaluateJavascript(formatAndEncodeWithBase64(JS_REPLACE_IMAGE, jContent));
                                }
                            });
                        }
                    }
                }
            }
        }

        public void RequestDeleteTodo(String info) {
            final String todoId = decodeWithBase64(info);
            L.d(this, "RequestDeleteTodo");
            try {
                JSONArray jsonArray = new JSONArray(todoId);
                if (jsonArray.getString(0) != null) {
                    TodoGroup tg = mEditorDS.getTodoGroup(jsonArray.getString(0));
                    if (tg != null) {
                        mCallback.onTodoGroupRemoved(tg);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Argument is [resourceId]. Deleting an image also adds to the photo-deletion counters
         * before the callback is told.
         */
        public void RequestDeleteAttachment(String info) {
            final String attachmentId = decodeWithBase64(info);
            L.d(this, "RequestDeleteAttachment:" + attachmentId);
            try {
                JSONArray jsonArray = new JSONArray(attachmentId);
                if (jsonArray.getString(0) != null) {
                    BaseResourceMeta meta = mEditorDS.getResourceMeta(jsonArray.getString(0));
                    if (meta != null) {
                        if (meta.getType() == ResourceConsts.TYPE_IMAGE) {
                            YNoteApplication.getInstance().getLogRecorder().addDeletePhotoTimes();
                            LogReporter.getInstance().addLog(LogType.ACTION, "DeletePhoto");
                        }
                        mCallback.onAttachmentRemoved(meta);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void RequestReplaceFakeUrlImage(String info) {
            L.d(this, "RequestReplaceFakeUrlImage");
        }

        public void OpenImageOrAttachment(String src, String clickPosition, String targetRect) {
            L.d(this, "RequestReplaceFakeUrlImage");
        }

        public void RequestGetTodoInfo(String todoIds) {
            L.d(this, "RequestGetTodoInfo");
        }

        public void RequestSetTodoInfo(String infos) {
            L.d(this, "RequestSetTodoInfo");
        }

        public void RequestCreateNewTodo(String infos) {
            L.d(this, "RequestCreateNewTodo");
        }

        public void RequestEditTodo(String todoId) {
            L.d(this, "RequestEditTodo");
        }

        /**
         * Argument is [resourceId]; an empty array or empty id is ignored. Otherwise the stored
         * handwriting package is expanded in the background and sent back as editable characters.
         */
        public void RequestSetHandwriteEditable(String info) {
            try {
                final String resInfos = decodeWithBase64(info);
                L.d(this, "RequestSetHandwriteEditable:" + resInfos);
                JSONArray jsonArray = new JSONArray(resInfos);
                if (jsonArray.length() > 0) {
                    final String resId = jsonArray.getString(0);
                    if (!TextUtils.isEmpty(resId)) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                expandHandwritePackage(resId);
                            }
                        });
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void RequestPasting() {
            L.d(this, "RequestPasting");
        }

        /**
         * Replies arrive as [result, methodName]. The body result is [html, summary], the
         * handwriting result is an object keyed by area id, and the draft result is a plain
         * string.
         */
        public void SendResult(String info) {
            String result = decodeWithBase64(info);
            L.d(this, "SendResult( result: " + result + ")");
            try {
                JSONArray jsonArray = new JSONArray(result);
                if (jsonArray.length() > 1) {
                    if (jsonArray.getString(1).equals(JS_GETBODY_METHOD_NAME)) {
                        JSONArray rzt = jsonArray.getJSONArray(0);
                        String body = rzt.getString(0);
                        if (body == null) {
                            body = "";
                        }
                        String sum = rzt.getString(1);
                        if (sum == null) {
                            sum = "";
                        }
                        saveNoteBody(body, sum);
                    } else if (jsonArray.getString(1).equals(JS_GET_HANDWRITE_METHOD_NAME)) {
                        JSONObject jsonObject = jsonArray.getJSONObject(0);
                        L.d(this, "replaceCharacters" + jsonObject);
                        if (jsonObject.length() > 0) {
                            // Rebuilds every area synchronously on this thread before the body is
                            // requested.
                            replaceCharacters(jsonObject);
                        }
                        // Always requested, even with no areas, so the save chain always ends in a
                        // body fetch. replaceCharacters posts its setHandwriteAreaInfo script
                        // before this post, so the page gets the new handwriting before it is
                        // asked for HTML.
                        getBody();
                    } else if (jsonArray.getString(1).equals(JS_DRAFT_METHOD_NAME)) {
                        String body = jsonArray.getString(0);
                        if (body == null) {
                            body = "";
                        }
                        saveDraft(body);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Posted so the request runs after anything already queued on mHandler.
         */
        private void getBody() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    evaluateJavascript(JS_GETBODY);
                }
            });
        }

        /**
         * Converts to local format on the calling thread before posting; if the conversion throws,
         * the exception reaches SendResult's catch and no content is delivered.
         */
        private void saveNoteBody(String body, final String summary) throws Exception {
            final String localBody = HTMLUtils.convertEditorHtmlToLocal(body, mEditorDS);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mCallback != null) {
                        mCallback.onNoteContentFetched(localBody, summary, true);
                    }
                }
            });
        }

        /**
         * Draft replies skip conversion and report an empty summary with false.
         */
        private void saveDraft(final String body) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mCallback != null) {
                        mCallback.onNoteContentFetched(body, "", false);
                    }
                }
            });
        }

        /**
         * For each area id, builds one HandwriteCharacter per page entry, renders them into a new
         * handwrite resource, stores its meta and character pack, and queues a replacement entry.
         * Old resources with the same id are reported removed, and cached character files are
         * renamed in the background. All replacements go to the page in one script at the end.
         */
        private void replaceCharacters(final JSONObject jsonObject) {
            try {
                JSONArray replaceInfoArray = new JSONArray();
                Iterator<String> iterator = jsonObject.keys();
                while (iterator.hasNext()){
                    List<HandwriteCharacter> characterList = new ArrayList<HandwriteCharacter>();
                    List<String> idList = new ArrayList<String>();
                    String handwriteId = iterator.next();
                    JSONArray characters = jsonObject.getJSONArray(handwriteId);
                    for (int i = 0; i < characters.length(); i++) {
                        HandwriteCharacter character = new HandwriteCharacter();
                        String characterId = characters.getJSONObject(i).optString(ID);
                        String characterPath = characters.getJSONObject(i).optString(IMG_SRC);
                        if (characterId != null) {
                            // A BR entry becomes a line break, SPACE becomes a blank bitmap, and
                            // any other id is loaded from its imgSrc file.
                            if (characterId.equals(BR)) {
                                character.setTypeReturn();
                            } else if (characterId.equals(SPACE)) {
                                character.setBitmap(getBlankBitmap());
                            } else {
                                character.setBitmap(getBitmap(characterPath));
                            }
                            // idList stays index-aligned with characterList so the background
                            // renamer can pair each character with its old file id.
                            idList.add(characterId);
                        } else {
                            idList.add("");
                        }
                        characterList.add(character);
                    }

                    Bitmap handwriteBitmap = HandwriteResource.drawHandwrites(characterList);

                    // Both ids stay null when no callback is set.
                    String noteId = null;
                    String ownerId = null;
                    if (mCallback != null) {
                        noteId = mCallback.getNoteId();
                        ownerId = mCallback.getOwnerId();
                    }
                    final HandwriteResourceMeta meta = ImageUtils.saveHandwriteResource(handwriteBitmap, ownerId, null, true);
                    meta.setNoteId(noteId);
                    mEditorDS.mDataSource.insertOrUpdateResourceMeta(meta);
                    String pack = mEditorDS.mDataSource.getCharacterPackPath(meta.getPackageId());
                    // The pack is persisted under the new meta's package id, the same path
                    // expandHandwritePackage loads from later.
                    HandwriteCharacter.persist(pack, characterList, HandwriteResource.bound_width);

                    JSONObject handwriteInfo = new JSONObject();
                    handwriteInfo.put(ID_TO_REPLACE, handwriteId);
                    handwriteInfo.put(IMG_SRC, mEditorDS.mDataSource.getThumbnailPath(meta));
                    handwriteInfo.put(FILE_LENGTH, meta.getLength());
                    handwriteInfo.put(DATA_RES_HANDWRITE, meta.getPackageId());
                    handwriteInfo.put(DATA_ID, meta.getResourceId());
                    replaceInfoArray.put(handwriteInfo);

                    // An area id that is itself a known resource means the area replaced an
                    // existing handwriting image, so that old resource is reported removed.
                    BaseResourceMeta oldMeta = mEditorDS.getResourceMeta(handwriteId);
                    if (oldMeta != null) {
                        if (oldMeta.getType() == ResourceConsts.TYPE_IMAGE) {
                            YNoteApplication.getInstance().getLogRecorder().addDeletePhotoTimes();
                            LogReporter.getInstance().addLog(LogType.ACTION, "DeletePhoto");
                        }
                        mCallback.onAttachmentRemoved(oldMeta);
                    }

                    final String resId = meta.getResourceId();
                    // Renames cached character files to ids built from the new resource id and the
                    // character index, the same scheme expandHandwritePackage uses to find them.
                    // Only handwritten characters are renamed; blanks and breaks keep their ids.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            YNoteCharacterManager.getInstance().cleanQueue();
                            for (int index = 0; index < characterList.size(); index++) {
                                HandwriteCharacter charactert = characterList.get(index);
                                if (charactert.isHandwrite()) {
                                    YNoteCharacterManager.renameCharaceterIfNeeded(mEditorDS.getCharacterDir(), idList.get(index), YNoteCharacterManager.getCharacterId(resId, String.valueOf(index)));
                                }
                            }
                        }
                    }).start();
                }
                // Skipped when no areas were processed. Otherwise the entries are wrapped once
                // more so the page receives a single array argument.
                if (replaceInfoArray.length() > 0) {
                    final JSONArray infowrap = new JSONArray();
                    infowrap.put(replaceInfoArray);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            evaluateJavascript(formatAndEncodeWithBase64(JS_SET_HANDWRITE_INFO, infowrap.toString()));
                        }
                    });
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        /**
         * Argument is [html, plainText]. HTML clips are used from API 16, plain text below that;
         * when the html element is empty, nothing is copied even if text exists.
         */
        public void SetHTMLData(String dataObj) throws JSONException {
            String result = decodeWithBase64(dataObj);
            L.d(this, "setHTMLData:" + result);
            JSONArray jsonArray = new JSONArray(result);
            if (jsonArray.length() > 1) {
                String msgStr = jsonArray.getString(0);
                String msgText = jsonArray.getString(1);
                if (!TextUtils.isEmpty(msgStr)) {
                    if (isHTMLClipboardSupported()) {
                        setHtmlDataPrimaryClip(msgStr, null, msgText);
                    } else {
                        setTextDataPrimaryClip(null, msgText);
                    }
                }

            }
        }

        private void setTextDataPrimaryClip(String label, String text) {
            setPrimaryClipNoException(ClipData.newPlainText(label, text));
        }

        private void setHtmlDataPrimaryClip(String html, String label, String text) {
            setPrimaryClipNoException(ClipData.newHtmlText(label, text, html));
        }

        /**
         * Clipboard failures are logged, not thrown, so the bridge call returns normally.
         */
        private void setPrimaryClipNoException(ClipData clip) {
            try {
                mClipboardManager.setPrimaryClip(clip);
            } catch (Exception e) {
                L.e(this, "setPrimaryClipNoException Exception");
            }
        }

        /**
         * ClipData HTML items are available from API 16 (Jelly Bean).
         */
        private boolean isHTMLClipboardSupported() {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
        }

        /**
         * Returns the first item's HTML, or null below API 16 or when the clipboard is empty.
         */
        private String getHTMLTextPrimaryClip() {
            if (isHTMLClipboardSupported()) {
                ClipData clip = mClipboardManager.getPrimaryClip();
                if (clip != null) {
                    if (clip.getItemCount() > 0) {
                        ClipData.Item item = clip.getItemAt(0);
                        return item.getHtmlText();
                    }
                }
            }
            return null;
        }

        /**
         * Coerces the first item to text, so URI or intent clips still yield a string; null when
         * nothing is available.
         */
        private String getCoercedText() {
            ClipData clip = mClipboardManager.getPrimaryClip();
            if (clip != null) {
                if (clip.getItemCount() > 0) {
                    ClipData.Item item = clip.getItemAt(0);
                    CharSequence sequence = item.coerceToText(getContext());
                    if (sequence != null) {
                        return sequence.toString();
                    }
                }
            }
            return null;
        }

        /**
         * Prefers HTML; the second element tells the page whether the first is plain text. A
         * clipboard holding only "hi" sends ["hi", true], and an empty clipboard sends nothing.
         */
        public void RequestPaste() {
            JSONArray jsonArray = new JSONArray();
            String htmlText = getHTMLTextPrimaryClip();
            if (htmlText != null && !TextUtils.isEmpty(htmlText)) {
                jsonArray.put(htmlText);
                jsonArray.put(false);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        evaluateJavascript(formatAndEncodeWithBase64(JS_DO_PASTE, jsonArray.toString()));
                    }
                });
            } else {
                String plainText = getCoercedText();
                if (plainText != null && !TextUtils.isEmpty(plainText)) {
                    jsonArray.put(plainText);
                    jsonArray.put(true);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            evaluateJavascript(formatAndEncodeWithBase64(JS_DO_PASTE, jsonArray.toString()));
                        }
                    });
                }
            }
        }

        /**
         * Argument is [message]; an empty message shows no toast. The toast is posted to mHandler.
         */
        public void ToastMsg(String msg) {
            try {
                String result = decodeWithBase64(msg);
                L.d(this, "ToastMsg:" + result);
                JSONArray jsonArray = new JSONArray(result);
                if (jsonArray.length() > 0) {
                    final String msgStr = jsonArray.getString(0);
                    if (!TextUtils.isEmpty(msgStr)) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getContext(), msgStr, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each override only delegates to NativeEditorApis; the annotation makes the method callable
     * from the page.
     */
    private class NativeEditorWebkitApis extends NativeEditorApis {
        @JavascriptInterface
        public void Ready() {
            super.Ready();
        }

        @JavascriptInterface
        public void OnDocumentChange() {
            super.OnDocumentChange();
        }

        @JavascriptInterface
        public void OpenImage(String info) {
            super.OpenImage(info);
        }

        @JavascriptInterface
        public void OpenAttachment(String info) {
            super.OpenAttachment(info);
        }

        @JavascriptInterface
        public void OpenTodo(String info) {
            super.OpenTodo(info);
        }

        @JavascriptInterface
        public void SetHandwrite(String info) {
            super.SetHandwrite(info);
        }

        @JavascriptInterface
        public void hideHandwriteBoard() {
            super.hideHandwriteBoard();
        }

        @JavascriptInterface
        public void RequestReplaceAttachment(String info) {
            super.RequestReplaceAttachment(info);
        }

        @JavascriptInterface
        public void RequestReplaceImage(String info) {
            super.RequestReplaceImage(info);
        }

        @JavascriptInterface
        public void RequestDeleteTodo(String info) {
            super.RequestDeleteTodo(info);
        }

        @JavascriptInterface
        public void RequestDeleteAttachment(String info) {
            super.RequestDeleteAttachment(info);
        }

        @JavascriptInterface
        public void RequestReplaceFakeUrlImage(String info) {
            super.RequestReplaceFakeUrlImage(info);
        }

        @JavascriptInterface
        public void OpenImageOrAttachment(String src, String clickPosition, String targetRect) {
            super.OpenImageOrAttachment(src, clickPosition, targetRect);
        }

        @JavascriptInterface
        public void RequestGetTodoInfo(String todoIds) {
            super.RequestGetTodoInfo(todoIds);
        }

        @JavascriptInterface
        public void RequestSetTodoInfo(String infos) {
            super.RequestSetTodoInfo(infos);
        }

        @JavascriptInterface
        public void RequestCreateNewTodo(String infos) {
            super.RequestCreateNewTodo(infos);
        }

        @JavascriptInterface
        public void RequestEditTodo(String todoId) {
            super.RequestEditTodo(todoId);
        }

        @JavascriptInterface
        public void RequestSetHandwriteEditable(String info) {
            super.RequestSetHandwriteEditable(info);
        }

        @JavascriptInterface
        public void RequestPasting() {
            super.RequestPasting();
        }

        @JavascriptInterface
        public void SendResult(String info) {
            super.SendResult(info);
        }

        @JavascriptInterface
        private void getBody() {
            super.getBody();
        }

        @JavascriptInterface
        public void Log(String info) {
            super.Log(info);
        }

        @JavascriptInterface
        private void saveNoteBody(String body, String summary) throws Exception {
            super.saveNoteBody(body, summary);
        }

        @JavascriptInterface
        private void saveDraft(String body) {
            super.saveDraft(body);
        }

        @JavascriptInterface
        private void replaceCharacters(JSONObject jsonObject) {
            super.replaceCharacters(jsonObject);
        }

        @JavascriptInterface
        public void SetHTMLData(String dataObj) throws JSONException {
            super.SetHTMLData(dataObj);
        }

        @JavascriptInterface
        public void RequestPaste() {
            super.RequestPaste();
        }

        @JavascriptInterface
        public void ToastMsg(String msg) {
            super.ToastMsg(msg);
        }
    }

    /**
     * A transparent 80-pixel-high bitmap, matching the height addCharacter gives to each glyph.
     */
    private Bitmap getBlankBitmap() {
        Bitmap bm = Bitmap.createBitmap(BLANK_WIDTH, 80, Bitmap.Config.ARGB_8888);
        return bm;
    }

    private Bitmap getBitmap(final String path) {
        L.e(this, path);
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = false;
        Bitmap bm = BitmapFactory.decodeFile(path.startsWith("file") ? path.substring(7) : path, opts);
        return bm;
    }

    /**
     * On a LocalTask, builds [resourceId, entries] from the stored character pack. Handwritten
     * characters get ids built from the resource id and index, with files written only if missing;
     * blanks share one id; everything else becomes a BR entry. The result is sent back with
     * setHandwriteEditable. An unknown resource id yields an empty result string.
     */
    private void expandHandwritePackage(final String resourceId) {
        LocalTask<Void, String> task = new LocalTask<Void, String>() {
            @Override
            protected String onExecute() throws Exception {
                JSONArray rootArray = new JSONArray();
                JSONArray jsonArray = new JSONArray();
                rootArray.put(resourceId);
                rootArray.put(jsonArray);
                BaseResourceMeta meta = mEditorDS.getResourceMeta(resourceId);
                if (meta == null) {
                    return "";
                }
                String packageId = meta.getPackageId();
                String handwritePackage = mEditorDS.getYNoteDataSource().getCharacterPackPath(packageId);
                try{
                    String characterDir = mEditorDS.getCharacterDir();
                    List<HandwriteCharacter> list = HandwriteCharacter.load(handwritePackage);
                    for (int i = 0; i < list.size(); i++) {
                        if (list.get(i).getCharacterType() == HandwriteCharacter.TYPE_HANDWRITE) {
                            String characterId = YNoteCharacterManager.getCharacterId(resourceId, String.valueOf(i));
                            if (!YNoteCharacterManager.isCharacterFileExist(characterDir, characterId)) {
                                YNoteCharacterManager.writeHandwriteCharacher(characterDir, characterId, list.get(i));
                            }
                            String imgSrc = YNoteCharacterManager.getCharacterPath(characterDir, characterId);
                            JSONObject cjObject = new JSONObject();
                            cjObject.put(ID, characterId);
                            cjObject.put(IMG_SRC, imgSrc);
                            jsonArray.put(cjObject);
                        } else if (list.get(i).getCharacterType() == HandwriteCharacter.TYPE_BLANK) {
                            String characterId =  YNoteCharacterManager.getBlankId();
                            if (!YNoteCharacterManager.isCharacterFileExist(characterDir, characterId)) {
                                YNoteCharacterManager.writeHandwriteCharacher(characterDir, characterId, list.get(i));
                            }
                            String imgSrc = YNoteCharacterManager.getCharacterPath(characterDir, characterId);
                            JSONObject cjObject = new JSONObject();
                            cjObject.put(ID, characterId);
                            cjObject.put(IMG_SRC, imgSrc);
                            jsonArray.put(cjObject);
                        } else {
                            JSONObject cjObject = new JSONObject();
                            cjObject.put(ID, BR);
                            jsonArray.put(cjObject);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Marks the task failed before returning, so onSucceed is not expected to send
                    // a partial list.
                    setExecuteResult(false);
                    return "";
                }
                return rootArray.toString();
            }

            @Override
            protected void onSucceed(String result) {
                evaluateJavascript(formatAndEncodeWithBase64(JS_SET_HANDWRITE_EDITABLE, result));
            }

            @Override
            protected void onFailed(Exception e) {
            }
        };
        task.execute(EmptyInstance.EMPTY_VOIDS);
    }

    /**
     * Writes the character as a PNG at quality 100 only when no file with this id exists, so
     * shared ids such as the blank id are written once. Then it sends [path, id] to insert the
     * character.
     */
    private void insertCharacterImage(HandwriteCharacter ch, String characterId) {
        try {
            String path = YNoteCharacterManager.getCharacterPath(mEditorDS.getCharacterDir(), characterId);
            if (!YNoteCharacterManager.isCharacterFileExist(mEditorDS.getCharacterDir(), characterId)) {
                FileUtils.saveToFileIfParentExist(path, ImageUtils.bitmap2bytes(ch.getBitmap(), Bitmap.CompressFormat.PNG, 100));
            }
            JSONArray jsonArray = new JSONArray();
            jsonArray.put(path);
            jsonArray.put(characterId);
            String jContent = jsonArray.toString();
            evaluateJavascript(formatAndEncodeWithBase64(JS_INSERT_CHARACTER_IMG, jContent));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every blank uses the same id and therefore the same cached file.
     */
    public void addBlank() {
        String characterId = YNoteCharacterManager.getBlankId();
        Bitmap bitmap = getBlankBitmap();
        HandwriteCharacter ch = new HandwriteCharacter();
        ch.setBitmap(bitmap);
        ch.setTypeBlank();
        insertCharacterImage(ch, characterId);
    }

    public void addReturn() {
        evaluateJavascript(JS_INSERT_CHARACTER_BR);
    }

    /**
     * Scales the glyph to 80 × density pixels high, smooths it in GL mode, then redraws it 80
     * pixels high. A 40×160 glyph at density 2 gives scale 0.5, an intermediate of 40×160, and a
     * final 20×80 bitmap, keeping the width-to-height ratio. Each character gets a fresh png
     * resource id.
     */
    public void addCharacter(HandwriteCharacter ch) {
        String characterId = IdUtils.genResourceId("png");
        Bitmap character = ch.getBitmap();
        float scale = 80.0f / character.getHeight();
        Bitmap scaleBitmap = Bitmap.createScaledBitmap(character,
                (int) (character.getWidth() * scale * mDensity),
                (int) (80.0 * mDensity), true);
        if (YNoteApplication.getInstance().getHandwriteMode() == SkitchConsts.HandWrite.MODE_GL) {
            try {
                // Smoothing reads the original and writes into the scaled bitmap, so the original
                // is recycled only after this step.
                ImageProcess.smooth(character, scaleBitmap);
            } catch (ImageToolJniException e) {
                L.e(this, e);
            }
        }
        character.recycle();
        ch.setBitmap(scaleBitmap);
        character = ch.getBitmap();
        // Width is divided by density to undo the density factor applied during scaling; the
        // height is fixed at 80.
        int targetWidth = (int) (character.getWidth() / mDensity);
        Bitmap bitmap = Bitmap.createBitmap(targetWidth, 80, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(character, null, new Rect(0, 0, targetWidth, 80), mPaint);
        character.recycle();
        ch.setBitmap(bitmap);
        insertCharacterImage(ch, characterId);
    }

    /**
     * Removes the last handwritten character on the page rather than undoing general edits.
     */
    public void undo() {
        evaluateJavascript(JS_HANDWRITE_BACKSPACE);
    }

    public boolean isEmpty() {
        return false;
    }

    /**
     * Switches to text mode only once the page is ready and a callback exists.
     */
    public void onFocusTitle() {
        if (mCallback != null && mWebViewEditorReady) {
            mCallback.onTextClick();
            L.d(this, "Focus Title");
        }
    }

    public void onBlurTitle() {
        if (mCallback != null && mWebViewEditorReady) {
            L.d(this, "Blur Title");
        }
    }

    /**
     * Sent as [bgPath]; it is queued if the page is not ready yet.
     */
    public void setBackground(String bgPath) {
        JSONArray jsonArray = new JSONArray();
        jsonArray.put(bgPath);
        evaluateJavascript(formatAndEncodeWithBase64(JS_SET_BACKGROUND, jsonArray.toString()));
    }

    public void hideEditMenu() {

    }

    /**
     * Before Ready the command is dropped rather than queued, unlike direct evaluateJavascript
     * calls.
     */
    public void moveCaretOutOfTable() {
        if (mWebViewEditorReady) {
            L.d(this, "move caret out of handwrite");
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    evaluateJavascript(JS_MOVE_CARET_OUTOF_TABLE);
                }
            });
        }
    }

    /**
     * Also dropped before Ready; afterwards it tells the page the handwriting keyboard was hidden.
     */
    public void toggleKeyboardOnHandwriteExit() {
        if (mWebViewEditorReady) {
            L.d(this, "show keyboard if needed");
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    evaluateJavascript(JS_ON_HIDE_HANDWRITE_KEYBOARD);
                }
            });
        }
    }

    public void destroy() {

    }

    public void toggleCursor() {

    }

    public void toggleKeyboardOnActivityResult() {

    }

    /**
     * Only effective before Ready, since the flag is read once in the Ready settings task.
     */
    public void showKeyboardIfNeeded() {
        mNeedShowKeyboard = true;
    }

    public void checkHrSpan() {

    }

    public void finishEdit(String newContent) {

    }


    /**
     * Read in the Ready settings task, so it must be set before the page is ready.
     */
    public void setGroupEditorFlag(boolean isGroupEditor) {
        mIsGroupEditor = isGroupEditor;
    }

    public boolean getGroupEditorFlag() {
        return mIsGroupEditor;
    }

    /**
     * Sends content through loadContent, using the draft or note choice left by the last
     * loadNote(INote, boolean).
     */
    public void loadNote(String content, boolean needFormat) {
        loadContent(content);
    }

    /**
     * saveOnObtained picks the full save chain (handwriting, then body) over the raw draft fetch.
     */
    public void getNoteContent(boolean saveOnObtained, boolean directly) {
        if (saveOnObtained) {
            getNoteContent();
        } else {
            getDraftContent();
        }
    }
}
