package com.youdao.note.ui.richeditor;

import android.content.Context;
import android.os.Handler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.youdao.note.data.INote;
import com.youdao.note.data.TodoGroup;
import com.youdao.note.data.resource.BaseResourceMeta;
import com.youdao.note.data.resource.HandwriteCharacter;
import com.youdao.note.data.resource.TodoResource;
import com.youdao.note.ui.YNoteClearWebView;
import com.youdao.note.utils.L;
import com.youdao.note.utils.editor.HTMLUtils;

import java.io.IOException;
import java.util.List;

import org.json.JSONObject;

public class YNoteWebViewPlainEditor extends YNoteClearWebView implements IYNoteEditor {
    /**
     * Created in the constructor with no Looper argument, so it posts to the looper of the thread
     * that built the view; the JS bridge callbacks use it to leave the JavaScript thread.
     */
    private Handler mHandler;
    private YNoteRichEditor.RichEditCallback mCallback;
    /**
     * The %s receives the boolean isSave as plain text, so the page calls
     * Htmlout.onBodyFetched(body, true) or (body, false), and that flag comes back unchanged to
     * onBodyFetched.
     */
    private static final String JS_GETBODY = "javascript:window.Htmlout.onBodyFetched(document.body.innerHTML, %s)";
    /**
     * Each %s is filled with a value already passed through toJsString, so the template needs no
     * quotes of its own; for example, id 7 becomes removeElementById("7").
     */
    private static String TEMPLATE_DELETE_ELEMENT_BY_ID = "javascript:removeElementById(%s)";
    private static String TEMPLATE_UPDATE_TODOGROUP_BY_ID = "javascript:updateTodoGroup(%s, %s);";

    public YNoteWebViewPlainEditor(Context context) {
        super(context);
        mHandler = new Handler();
        init();
    }

    @Override
    public void setEditCallback(YNoteRichEditor.RichEditCallback callback) {
        mCallback = callback;
    }

    public void init() {
        setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        // The page script reaches these objects by these exact names; "Htmlout" must match the
        // object named in JS_GETBODY.
        addJavascriptInterface(new ViewJavaScriptInterface(), "View");
        addJavascriptInterface(new MyJavaScriptInteface(), "Htmlout");
        addJavascriptInterface(new TodoJsInterface(), "Todo");

        setWebViewClient(new YNoteWebViewClient());
    }

    @Override
    public void finishEdit(String html) {
        loadUrl("javascript:editDone(" + toJsString(html) + ")");
    }

    private static String toJsString(String value) {
        return JSONObject.quote(value).replace("%", "\\u0025");
    }

    @Override
    public void addTodoGroup(TodoGroup tg) {}

    @Override
    public void addReturn() {}

    @Override
    public void addBlank() {}

    @Override
    public void addResource(BaseResourceMeta rm) {}

    @Override
    public void updateResource(BaseResourceMeta rm) {}

    @Override
    public void addCharacter(HandwriteCharacter character) {}

    public boolean deleteMedia(String resId) {
        // The return value of true is produced at once, without waiting for the page script to run
        // or report whether it found the element.
        loadUrl(String.format(TEMPLATE_DELETE_ELEMENT_BY_ID, toJsString(resId)));
        return true;
    }

    @Override
    public void updateTodoGroup(TodoGroup tg) {
        List<TodoResource> todos = tg.getTodos();
        if (todos == null || todos.isEmpty()) {
            // no todos left: remove the whole group
            loadUrl(String.format(TEMPLATE_DELETE_ELEMENT_BY_ID, toJsString(String.valueOf(tg.getId()))));
            return;
        }
        StringBuilder html = new StringBuilder();
        for (TodoResource r : todos) {
            try {
                html.append(HTMLUtils.serialize(r.toLTagNode()));
            } catch (IOException e) {
                L.e(this, "Serilize todo failed : " + r.getContent(), e);
            }
        }
        html.append(TodoGroup.sAddNewTodoHtml);
        String updateJs = String.format(TEMPLATE_UPDATE_TODOGROUP_BY_ID,
                toJsString(String.valueOf(tg.getId())), toJsString(html.toString()));
        L.i(this, "update todo group : " + updateJs);
        loadUrl(updateJs);
    }

    @Override
    public void setEditorDataSource(YNoteRichEditor.EditorDataSource editorDataSource) {}

    @Override
    public void toggleSoftKeyboard() {}

    @Override
    public void hideSoftKeyboard() {}

    @Override
    public void showKeyboardIfNeeded() {}

    @Override
    public void undo() {}

    @Override
    public float getPosYPercent() {
        return 0;
    }

    @Override
    public void execCommand(JSONObject cmd) {}

    @Override
    public void toggleCursor() {}

    @Override
    public void destroy() {}

    @Override
    public void checkHrSpan() {}

    @Override
    public void hideEditMenu() {}

    @Override
    public void toggleKeyboardOnHandwriteExit() {}

    @Override
    public void toggleKeyboardOnActivityResult() {}

    @Override
    public void loadNote(INote note, boolean selectEnd) {
        loadDataWithBaseURL("file:///android_asset/", HTMLUtils.getEditableHtml(note.getBody()), "text/html", "utf-8", null);
    }

    @Override
    public void loadNote(String content, boolean needTransform) {}

    @Override
    public void getNoteContent(boolean isSave, boolean needTransformLinkSpan) {
        // The call returns at once; the body arrives later through Htmlout.onBodyFetched, which
        // forwards it to mCallback.onNoteContentFetched.
        loadUrl(String.format(JS_GETBODY, isSave));
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public void setBackground(String backgroundName) {}

    /**
     * Its method is called by the page on the WebView's JavaScript thread. The work is posted to
     * mHandler, and any exception the callback throws is caught and logged so it does not escape
     * the posted runnable.
     */
    private class ViewJavaScriptInterface {
        public void viewResource(final String id) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (mCallback != null) {
                            mCallback.viewResource(id);
                        }
                    } catch (Exception e) {
                        L.e(this, "no application.", e);
                    }
                }
            });
        }
    }

    private class MyJavaScriptInteface {
        public void onBodyFetched(final String body, final boolean isSave) {
            L.d(this, body);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mCallback != null) {
                        // The summary is built from the raw body with limit 100 and then passed
                        // through revertHTMLText, while the full body is forwarded unchanged.
                        String summary = HTMLUtils.extractSummary(body, 100);
                        mCallback.onNoteContentFetched(body, 
                                HTMLUtils.revertHTMLText(summary), isSave);
                    }
                }
            });
        }

        public void editContent(final String content) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mCallback != null) {
                        mCallback.onContentEdit(content);
                    }
                }
            });
        }
    }

    private class YNoteWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            mCallback.recoverTodos(view);
        }
    }

    private class TodoJsInterface implements ITodoJsInterface {
        @Override
        public void viewTodoGroup(final String gidAndTids, final String tid) {
            post(new Runnable() {
                @Override
                public void run() {
                    mCallback.viewTodoGroup(gidAndTids, tid);
                }
            });
        }

        @Override
        public void checkTodo(final String gidAndTids, final String tid, final boolean checked) {
            post(new Runnable() {
                @Override
                public void run() {
                    mCallback.checkTodo(gidAndTids, tid, checked);
                }
            });
        }

        @Override
        public void addNewTodo(final String gidAndTids) {
            post(new Runnable() {
                @Override
                public void run() {
                    mCallback.AddNewTodo(gidAndTids);
                }
            });
        }
    }
}
