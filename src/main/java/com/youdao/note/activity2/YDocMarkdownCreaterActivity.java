/*
 * Starts the shared markdown editor on a new, empty document. When the editor page first finishes,
 * it switches to edit layout, clears the title and body, makes the title editable and schedules
 * draft saving. When the local page finishes loading, it focuses the editor and, in edit mode,
 * raises the keyboard.
 */
package com.youdao.note.activity2;

import com.youdao.note.utils.L;
import com.youdao.note.utils.UIUtilities;

public class YDocMarkdownCreaterActivity extends BaseMarkdownEditActivity {

    @Override
    protected void onLocalLoadComplete() {
        super.onLocalLoadComplete();
        mEditWebView.requestFocus();
        mEditWebView.loadUrl("javascript: editorFocus()");
        if(this.mMode == MD_MODE.EDIT) {
            UIUtilities.showSoftKeyboard(mEditWebView.getContext(), mEditWebView);
        }
    }

    @Override
    protected void onWebViewPageFirstFinished() {
        super.onWebViewPageFirstFinished();
        this.mMarkdownParserLoaded = true;

        setTitleEditable(true);
        mEditWebView.loadUrl("javascript: setMobileLayout('edit')");
        mEditWebView.loadUrl("javascript: setContent('','')");

        // 延时10秒开始自动保存草稿
        mSaveDraftHandler.sendEmptyMessageDelayed(MESSAGE_SAVE_DRAFT, CHECK_SAVE_DRAFT_INTERVAL);
        L.d(this, "mSaveDraftHandler.sendEmptyMessageDelayed(), onPageFinished()");
    }

}
