/*
 * Hosts one concrete note editor inside a LinearLayout and forwards nearly every call to it
 * through the mEditor field. initEditorMode picks and creates that editor (native text, plain web,
 * rich HTML web or bulb editor), and it must run before loadNote and the other forwarding methods,
 * which dereference mEditor without a null check. The callback, the EditorDataSource, the group
 * flag and the normal view Y percent are kept here and handed to the editor when it is created;
 * the callback and data source setters also push to an editor that already exists. Mode-specific
 * methods check both mCurrentMode and the editor's class, and do nothing when either does not
 * match. Handwriting input from IHandWrite is forwarded to the editor, while the drawing-related
 * IHandWrite methods do nothing here.
 */
package com.youdao.note.ui.richeditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.youdao.note.YNoteApplication;
import com.youdao.note.data.INote;
import com.youdao.note.data.Thumbnail;
import com.youdao.note.data.TodoGroup;
import com.youdao.note.data.resource.BaseResourceMeta;
import com.youdao.note.data.resource.HandwriteCharacter;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.ui.richeditor.bulbeditor.QueryCmdUsableCallback;
import com.youdao.note.ui.richeditor.bulbeditor.TableCellData;
import com.youdao.note.ui.skitch.ISkitchMeta;
import com.youdao.note.ui.skitch.SkitchConsts;
import com.youdao.note.ui.skitch.handwrite.IHandWrite;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class YNoteRichEditor extends LinearLayout implements IHandWrite, SkitchConsts, SkitchConsts.HandWrite {

    public static final int EDITOR_TYPE_HTML = 0;
    public static final int EDITOR_TYPE_XML = 1;
    /**
     * The default type has the same value as EDITOR_TYPE_XML.
     */
    public static final int EDITOR_TYPE_DEFAULT = 1;

    /**
     * Passed to setEditorType; only EDITOR_GROUP turns the group flag on.
     */
    public static final int EDITOR_NOTE = 0;
    public static final int EDITOR_GROUP = 1;

    public static final int SHOW_KEYBOARD = 2;
    public static final int HIDE_KEYBOARD = 1;

    /**
     * The single active editor, null until initEditorMode creates one; it is never replaced once
     * set.
     */
    private IYNoteEditor mEditor;
    /**
     * Kept so that a rich HTML editor created later starts with this value.
     */
    private float mNormalViewPosYPercent = 0.0f;
    private boolean mIsGroupEditor  = false;

    public static class EditorDataSource{
        /**
         * Taken from the application singleton when each instance is created.
         */
        public DataSource mDataSource = YNoteApplication.getInstance().getDataSource();
        private Map<String, BaseResourceMeta> mResourceMetaMap = new HashMap<String, BaseResourceMeta>();
        private Map<String, TodoGroup> mTodoGroupMap = new HashMap<String, TodoGroup>();
        public Set<String> mDirtyHandwriteIdSet = new HashSet<String>(); //脏的手写涂鸦id列表

        /**
         * Lazily filled by getCharacterDir.
         */
        private String mCharacterDir;
        private String mNoteId; 

        public EditorDataSource(){}

        /**
         * A null argument keeps the empty default map, so the map getters never return null;
         * non-null maps are stored as given.
         */
        public EditorDataSource(Map<String, BaseResourceMeta> resourceMetaMap,
                Map<String, TodoGroup> todoGroupMap) {
            if (resourceMetaMap != null) {
                mResourceMetaMap = resourceMetaMap;
            }
            if (todoGroupMap != null) {
                mTodoGroupMap = todoGroupMap;
            }
        }

        public void setNoteId(String noteId) {
            mNoteId = noteId;
        }

        public String getNoteId() {
            return mNoteId;
        }

        public DataSource getYNoteDataSource() {
            return mDataSource;
        }

        public Map<String, BaseResourceMeta> getResourceMap() {
            return mResourceMetaMap;
        }

        public Map<String, TodoGroup> getTodoGroupMap() {
            return mTodoGroupMap;
        }

        /**
         * A non-empty result is cached, so call this after setNoteId; a later change of note id
         * will not refresh a cached directory, while an empty result is looked up again on the
         * next call.
         */
        public String getCharacterDir() {
            if (!TextUtils.isEmpty(mCharacterDir)) {
                return mCharacterDir;
            } else {
                mCharacterDir = getYNoteDataSource().getEditorNoteCache(mNoteId);
                return mCharacterDir;
            }
        }

        /**
         * Checks the in-memory map first and only queries the DataSource on a miss, scoped by
         * mNoteId; for example, an id added through the map is returned without a database lookup.
         */
        public BaseResourceMeta getResourceMeta(String resId) {
            if (mResourceMetaMap != null) {
                BaseResourceMeta meta = mResourceMetaMap.get(resId);
                if (meta != null) {
                    return meta;
                }
            }
            return mDataSource.getResourceMeta(resId, mNoteId);
        }

        /**
         * Unlike resources, there is no DataSource fallback: an unknown id yields null.
         */
        public TodoGroup getTodoGroup(String groupId) {
            return mTodoGroupMap != null ? mTodoGroupMap.get(groupId) : null;
        }
    }

    //编辑器回调接口
    public interface RichEditCallback {
        void onAttachmentAdded(BaseResourceMeta resourceMeta);

        void onAttachmentRemoved(BaseResourceMeta resourceMeta);

        void viewResource(String resId);

        void viewTodoGroup(String groupId, String groupName);

        void recoverTodos(WebView webview);

        void onImageClick(BaseResourceMeta resourceMeta);

        void checkTodo(String todoId, String todoText, boolean isChecked);

        void onTodoGroupRemoved(TodoGroup todoGroup);

        void onContentEdit(String groupId);

        void onTodoGroupClick(TodoGroup todoGroup);

        boolean isWriteStarted();

        void onTextClick();

        void onTextChanged();

        void AddNewTodo(String todoId);

        void onCharacterClick();

        void onNoteContentFetched(String id, String content, boolean isMoveCursorToEnd);

        void onReady();

        String getOwnerId();

        String getNoteId();

        void onCellSelected(TableCellData selectedCell);

        void onClickTable(String tableId);

        void onLeaveTable();

        void onClickImage(List<String> mediaFlows, int startIndex);

        void onClickAttachment(String resId);

        void onBulbEditorStateChange(Map<String, Object> state);
    }

    /**
     * 编辑模式
     */
    public static final int MODE_INIT = 0;               //初始
    public static final int MODE_NATIVE_EDITOR = 1;      //原生编辑器
    public static final int MODE_PLAIN_WEB_EDITOR = 2;   //纯文本Web编辑器
    public static final int MODE_RICH_HTML_WEB_EDITOR = 3;//富文本编辑器
    public static final int MODE_WEB_BULBEDITOR = 4;      //XWalkView载体的编辑器
    private int mCurrentMode = MODE_INIT;//默认是初始

    private RichEditCallback mCallback;
    /**
     * A default instance exists so that loadNote and initEditorMode can set the note id even if
     * setEditorDataSource is never called.
     */
    private EditorDataSource mEditorDS = new EditorDataSource();

    /**
     * Records the default display's height in pixels as pageHeight, or 1200 when no WindowManager
     * is available.
     */
    public YNoteRichEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
        WindowManager wm = (WindowManager) context.getSystemService(
                Context.WINDOW_SERVICE);
        if (wm != null) {
            DisplayMetrics dm = new DisplayMetrics();
            Display display = wm.getDefaultDisplay();
            display.getMetrics(dm);
            pageHeight = dm.heightPixels;
        } else {
            pageHeight = 1200;
        }
    }

    public YNoteRichEditor(Context context) {
        this(context, null);
    }
    
    /**
     * A null argument keeps the current data source but still re-sends it to an existing editor.
     * Editors created later receive it in the ensure methods, except the plain web editor, which
     * only gets it through this method.
     */
    public void setEditorDataSource(final EditorDataSource editorDataSource){
        if (editorDataSource != null) {
            this.mEditorDS = editorDataSource;
        }
        if (mEditor != null) {
            mEditor.setEditorDataSource(mEditorDS);
        }
    }
    
    /**
     * Stored even if null; editors created later receive it at creation.
     */
    public void setEditCallback(final RichEditCallback callback){
        this.mCallback = callback;
        if (mEditor != null) {
            mEditor.setEditCallback(mCallback);
        }
    }
     
    /**
     * The note id is copied from the callback first, so resource lookups during loading are scoped
     * to this note.
     */
    public void loadNote(INote note, boolean isDraft, int draftEditorType){
        if(mCallback != null){
           mEditorDS.setNoteId(mCallback.getNoteId());
        }
        mEditor.loadNote(note, isDraft);        
    }
    
    public void loadNote(String htmlFormatContent, boolean needFormat){
        if(mCallback != null){
            mEditorDS.setNoteId(mCallback.getNoteId());
         }
        mEditor.loadNote(htmlFormatContent, needFormat);
    }
    
    public void addAttachment(BaseResourceMeta resourceMeta){
        mEditor.addResource(resourceMeta);
    }

    public void addTodoGroup(TodoGroup tg){
        mEditor.addTodoGroup(tg);
    }

    /**
     * Only the first call creates an editor, because each ensure method returns early once mEditor
     * is set; a later call with a different mode changes only mCurrentMode. An unrecognized value
     * such as MODE_INIT creates nothing but is still stored as the current mode.
     */
    public void initEditorMode(int mode){
        if(mode == MODE_NATIVE_EDITOR){
            YNoteRichEditor.this.ensureTextView();
        }else if(mode == MODE_PLAIN_WEB_EDITOR){            
            YNoteRichEditor.this.ensureWebView();
        }else if(mode == MODE_RICH_HTML_WEB_EDITOR){
            YNoteRichEditor.this.ensureWebViewEditor();
        }else if (mode == MODE_WEB_BULBEDITOR) {
            YNoteRichEditor.this.ensureXWalkViewBulbEditor();
        }

        // The note id is refreshed after the editor exists, so it shares the updated data source.
        if(mCallback != null){
            mEditorDS.setNoteId(mCallback.getNoteId());
         }
        
        mCurrentMode = mode;
    }

    public void getNoteContent(boolean saveOnObtained,boolean directly){
        mEditor.getNoteContent(saveOnObtained,directly);
     }

    public void finishEdit(String newContent){
        mEditor.finishEdit(newContent);
     }
    
    /**
     * init runs before the view is attached; the callback and data source are given after mEditor
     * is assigned.
     */
    private void ensureTextView() {
        if (mEditor == null) {
            YNoteEditTextEditor yNoteEditTextEditor = new YNoteEditTextEditor(getContext());
            yNoteEditTextEditor.init();
            super.addView(yNoteEditTextEditor);
            mEditor = yNoteEditTextEditor;
            mEditor.setEditCallback(mCallback);
            mEditor.setEditorDataSource(mEditorDS);
        }
    }

    private void ensureWebView() {
        if (mEditor == null) {
            YNoteWebViewPlainEditor yNoteWebViewContent = new YNoteWebViewPlainEditor(getContext());
            // On every touch it asks the parent to lay out again. Returning false lets the web
            // view still handle the touch itself.
            yNoteWebViewContent.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    YNoteRichEditor.this.getParent().requestLayout();
                    return false;
                }
            });
            super.addView(yNoteWebViewContent);
            mEditor = yNoteWebViewContent;
            mEditor.setEditCallback(mCallback);
        }
    }

    private void ensureWebViewEditor() {
        if (mEditor == null) {
            YNoteWebViewRichEditor yNoteWebViewEditor = new YNoteWebViewRichEditor(getContext());
            super.addView(yNoteWebViewEditor);
            mEditor = yNoteWebViewEditor;
            mEditor.setEditCallback(mCallback);
            mEditor.setEditorDataSource(mEditorDS);
            // Applies the stored percent and group flag, so setEditorType must be called before
            // this editor is created for the flag to take effect.
            yNoteWebViewEditor.setNormalViewPosYPercent(mNormalViewPosYPercent);
            yNoteWebViewEditor.setGroupEditorFlag(mIsGroupEditor);
        }
    }

    private void ensureXWalkViewBulbEditor() {
        if (mEditor == null) {
            YNoteXWalkViewBulbEditor xWalkView = new YNoteXWalkViewBulbEditor(getContext());
            super.addView(xWalkView);
            mEditor = xWalkView;
            mEditor.setEditCallback(mCallback);
            mEditor.setEditorDataSource(mEditorDS);
        }
    }
    
    public void updateAttachment(BaseResourceMeta resourceMeta){
        mEditor.updateResource(resourceMeta);
    }

    /**
     * A null group returns false without touching the editor; otherwise the result is true
     * whatever the editor does.
     */
    public boolean updateTodoGroup(TodoGroup tg){
        if(tg == null) {
            return false;
        }
        mEditor.updateTodoGroup(tg);
        return true;
    }
    
    public int getCurrentMode(){
        return mCurrentMode;
    }
    
    public boolean isModeNativieEditor(){
        return mCurrentMode == MODE_NATIVE_EDITOR;
    }
    
    public boolean isModePlainWebEditor(){
        return mCurrentMode == MODE_PLAIN_WEB_EDITOR;
    }
    
    public boolean isModeRichHtmlEditor(){
        return mCurrentMode == MODE_RICH_HTML_WEB_EDITOR;
    }

    public boolean isModeWebBulbEditor() {
        return mCurrentMode == MODE_WEB_BULBEDITOR;
    }

    public void destroy(){
        mEditor.destroy();
    }

    /**
     * Screen height in pixels, fixed at construction.
     */
    private int pageHeight;

    public int getPageHeight() {
        return pageHeight;
    }

    /**
     * Asks the editor to check its horizontal-rule spans before each draw; this throws if no
     * editor has been created.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        mEditor.checkHrSpan();
        super.onDraw(canvas);
    }

    /**
     * Drawing-related IHandWrite methods have no behavior here, so no bitmap is produced.
     */
    @Override
    public Bitmap getBitmap() {
        return null;
    }

    @Override
    public void trash() {
        
    }

    @Override
    public void initSkitchMeta(ISkitchMeta skitchMeta) {
        
    }

    @Override
    public void setIswritting(boolean isWritting) {
        
    }

    @Override
    public void startCursorDrawer() {
        
    }

    @Override
    public void stopCursorDrawer() {
        
    }

    
    /**
     * Redraw is requested on the parent, which must be a View; postInvalidate may be called from
     * any thread.
     */
    @Override
    public void invalidateCanvas() {
        ((View)getParent()).postInvalidate();
    }

    /**
     * The width is stored in the application object, so it is shared with every other user of that
     * setting.
     */
    @Override
    public void setPaintWidth(float width) {
        YNoteApplication.getInstance().setHandWritePaintWidth(width);
    }

    @Override
    public float getPaintWidth() {
        return YNoteApplication.getInstance().getHandWritePaintWidth();
    }

    /**
     * Divides the current width by the span between MAX_PAINT_WIDTH and MIN_PAINT_WIDTH; the
     * minimum is not subtracted from the width itself.
     */
    @Override
    public float getPaintWidthRatio() {
        return getPaintWidth() / (MAX_PAINT_WIDTH - MIN_PAINT_WIDTH);
    }

    @Override
    public void addBlank() {
        mEditor.addBlank();
    }

    @Override
    public void addReturn() {
        mEditor.addReturn();
    }

    @Override
    public void addCharacter(HandwriteCharacter character) {
        mEditor.addCharacter(character);
    }

    @Override
    public void undo() {
        mEditor.undo();
    }

    public void execCommand(JSONObject action) {
        mEditor.execCommand(action);
    }

    /**
     * Only the bulb editor answers. In any other mode the callback is never invoked, so callers
     * must not wait on it.
     */
    public void queryCmdUsable(String cmd, QueryCmdUsableCallback callback) {
        if (isModeWebBulbEditor() && mEditor instanceof YNoteXWalkViewBulbEditor) {
            ((YNoteXWalkViewBulbEditor)mEditor).queryCmdUsable(cmd, callback);
        }
    }

    public void toggleSoftKeyboard() {
        mEditor.toggleSoftKeyboard();
    }

    public void hideSoftKeyboard() {
        mEditor.hideSoftKeyboard();
    }

    public boolean isEmpty() {
        return mEditor.isEmpty();
    }

    public void toggleCursor() {
        mEditor.toggleCursor();
    }

    public void toggleKeyboardOnHandwriteExit() {
        mEditor.toggleKeyboardOnHandwriteExit();
    }

    public void toggleKeyboardtOnActivityResult() {
        mEditor.toggleKeyboardOnActivityResult();
    }

    public float getPosYPercent() {
        return mEditor.getPosYPercent();
    }

    public void showKeyboardIfNeeded() {
        mEditor.showKeyboardIfNeeded();
    } 

    /**
     * Any value other than EDITOR_GROUP clears the flag. It only reaches a rich HTML editor
     * created after this call.
     */
    public void setEditorType( int type){
        if( type == EDITOR_GROUP){
            mIsGroupEditor = true;
        }else{
            mIsGroupEditor = false;
        }
    }

    /**
     * Both of these methods act only on the native text editor.
     */
    public void requestLayoutEditText() {
        if (isModeNativieEditor() && mEditor instanceof YNoteEditTextEditor) {
            ((YNoteEditTextEditor)mEditor).requestLayout();
        }
    }

    public void invalidateImage(int scrollY) {
        if (isModeNativieEditor() && mEditor instanceof YNoteEditTextEditor) {
            ((YNoteEditTextEditor)mEditor).invalidateImage(scrollY);
        }
    }
    
    /*****************************************************************
     * special for YNoteWebViewPlainEditor
     ****************************************************************/
    public boolean deleteMedia(String mediaId){
        if(isModePlainWebEditor() && mEditor instanceof YNoteWebViewPlainEditor){
            return ((YNoteWebViewPlainEditor)mEditor).deleteMedia(mediaId);
        }
        return true;
    }
    
    public void loadThumbnail(Thumbnail thumbnail){
        if(isModePlainWebEditor() && mEditor instanceof YNoteWebViewPlainEditor){
            ((YNoteWebViewPlainEditor)mEditor).loadThumbnail(thumbnail);
        }
    }

    /**
     * Both the rich HTML and bulb editors receive focus, but only the rich HTML editor receives
     * onBlurTitle.
     */
    public void onFocusTitle() {
        if (isModeRichHtmlEditor() && mEditor instanceof YNoteWebViewRichEditor) {
            ((YNoteWebViewRichEditor)mEditor).onFocusTitle();
        }
        if (isModeWebBulbEditor() && mEditor instanceof YNoteXWalkViewBulbEditor) {
            ((YNoteXWalkViewBulbEditor)mEditor).onFocusTitle();
        }
    }

    public void onBlurTitle() {
        if (isModeRichHtmlEditor() && mEditor instanceof YNoteWebViewRichEditor) {
            ((YNoteWebViewRichEditor)mEditor).onBlurTitle();
        }
    }

    public void moveCaretOutOfTable() {
        if (isModeRichHtmlEditor() && mEditor instanceof YNoteWebViewRichEditor) {
            ((YNoteWebViewRichEditor)mEditor).moveCaretOutOfTable();
        }
    }

    /**
     * Stored for a rich HTML editor created later, and also forwarded to one that already exists.
     */
    public void setNormalViewPosYPercent(float normalViewPosYPercent) {
        mNormalViewPosYPercent = normalViewPosYPercent;
        if (isModeRichHtmlEditor() && mEditor instanceof YNoteWebViewRichEditor) {
            ((YNoteWebViewRichEditor)mEditor).setNormalViewPosYPercent(normalViewPosYPercent);
        }
    }

    public void onTextEditMenuStateChanged(boolean showing) {
        if (isModeWebBulbEditor() && mEditor instanceof YNoteXWalkViewBulbEditor) {
            ((YNoteXWalkViewBulbEditor)mEditor).onTextEditMenuStateChanged(showing);
        }
    }

    public void onImagePickerMenuStateChanged(boolean showing) {
        if (isModeWebBulbEditor() && mEditor instanceof YNoteXWalkViewBulbEditor) {
            ((YNoteXWalkViewBulbEditor)mEditor).onImagePickerMenuStateChanged(showing);
        }
    }

    public void deleteImages(List<String> resIdList) {
        if (isModeWebBulbEditor() && mEditor instanceof YNoteXWalkViewBulbEditor) {
            ((YNoteXWalkViewBulbEditor)mEditor).deleteImages(resIdList);
        }
    }

    public void deleteAttachment(String resId) {
        if (isModeWebBulbEditor() && mEditor instanceof YNoteXWalkViewBulbEditor) {
            ((YNoteXWalkViewBulbEditor)mEditor).deleteAttachment(resId);
        }
    }

    public void deleteTable(String tableId) {
        if (isModeWebBulbEditor() && mEditor instanceof YNoteXWalkViewBulbEditor) {
            ((YNoteXWalkViewBulbEditor)mEditor).deleteTable(tableId);
        }
    }

    public void setCellValue(TableCellData data, boolean moveDown) {
        if (isModeWebBulbEditor() && mEditor instanceof YNoteXWalkViewBulbEditor) {
            ((YNoteXWalkViewBulbEditor)mEditor).setCellValue(data, moveDown);
        }
    }

    /**
     * Calls the editor's setBackground with a path, not this view's background.
     */
    public void setBackGround(String path) {
        mEditor.setBackground(path);
    }

    public void hideEditMenu() {
        mEditor.hideEditMenu();
    }

    public void setKeyBoardMode(int mode) {
        if (isModeWebBulbEditor() && mEditor instanceof YNoteXWalkViewBulbEditor) {
            ((YNoteXWalkViewBulbEditor)mEditor).setKeyBoardMode(mode);
        }
    }

    /**
     * Outside the bulb editor, the OCR text is dropped and only an error is logged.
     */
    public void setOcrContent(String content) {
        if (isModeWebBulbEditor() && mEditor instanceof YNoteXWalkViewBulbEditor) {
            ((YNoteXWalkViewBulbEditor)mEditor).setOcrContent(content);
        } else {
            Log.e("MyLog", "Editor does not support OCR result");
        }
    }

}
