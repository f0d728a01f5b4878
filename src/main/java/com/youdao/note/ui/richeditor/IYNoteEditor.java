package com.youdao.note.ui.richeditor;

import com.youdao.note.data.INote;
import com.youdao.note.data.TodoGroup;
import com.youdao.note.data.resource.BaseResourceMeta;

import org.json.JSONObject;

public interface IYNoteEditor extends IHandWriteEditor {

    void destroy();
    
    void finishEdit(String callbackId);

    void execCommand(JSONObject json);

    void toggleSoftKeyboard();

    void hideSoftKeyboard();

    void toggleKeyboardOnHandwriteExit();
    
    void toggleKeyboardOnActivityResult();
    
    void showKeyboardIfNeeded();

    void checkHrSpan();

    void setBackground(String background);

    /**
     * 加载一个新的note
     * 
     * @param note
     *            note
     * @param async
     *            是否异步
     */
    void loadNote(INote note, boolean async);

    /**
     * 加载一个新的note
     * 
     * @param html
     *            RichEditor的html标识
     * @param async
     *            是否异步
     */
    void loadNote(String html, boolean async);

    /**
     * async has the same meaning as in loadNote.
     */
    void getNoteContent(boolean async, boolean forceSave);

    void updateTodoGroup(TodoGroup todoGroup);

    void addTodoGroup(TodoGroup todoGroup);

    void updateResource(BaseResourceMeta resourceMeta);

    void addResource(BaseResourceMeta resourceMeta);

    /**
     * 切换光标显示
     */
    void toggleCursor();

    float getPosYPercent();

    void setEditorDataSource(YNoteRichEditor.EditorDataSource mEditorDataSource);
    
    void setEditCallback(YNoteRichEditor.RichEditCallback mRichEditCallback);

    void hideEditMenu();
    
    boolean isEmpty();

}
