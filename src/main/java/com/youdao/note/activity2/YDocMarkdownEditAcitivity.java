/*
 * Markdown editor screen built on the base editor. It closes at once when it has neither a note id
 * nor a draft in the intent. Once the page first loads, it switches to edit layout, passes in
 * either re-edited draft text or the local file's URI, and starts the periodic draft-save check.
 */
package com.youdao.note.activity2;

import android.net.Uri;
import android.text.TextUtils;

import com.youdao.note.utils.EncryptUtils;
import com.youdao.note.utils.L;
import com.youdao.note.utils.io.FileUtils;

import java.io.File;

public class YDocMarkdownEditAcitivity extends BaseMarkdownEditActivity {

    @Override
    protected void initDataIfNeed() {
        super.initDataIfNeed();
        String markdownDraftString = getIntent().getStringExtra("draft_markdown");
        // Both sources missing means there is nothing to edit, so the activity finishes.
        if (TextUtils.isEmpty(mNoteId) && TextUtils.isEmpty(markdownDraftString)) {
            finish();
        }
    }

    @Override
    protected void onWebViewPageFirstFinished() {
        super.onWebViewPageFirstFinished();
        mMarkdownParserLoaded = true;
        mMode = MD_MODE.EDIT;
        setTitleEditable(true);
        invalidateOptionsMenu();
        mEditWebView.loadUrl(
                "javascript: setMobileLayout('edit')");
        // Draft text goes in as the second argument, escaped by encodeJsParameter to fit inside
        // the quoted JavaScript string literal; the empty first argument replaces the file URI.
        if (mIsDraftReEdit && !TextUtils.isEmpty(mEditingFileContent)) {
            String newmEditingFileContent = EncryptUtils.encodeJsParameter(mEditingFileContent);
            mEditWebView.loadUrl(
                    "javascript: setContent('', '" + newmEditingFileContent + "')");
        } else if (FileUtils.exist(getFilePath())){
            mEditWebView.loadUrl(
                    "javascript: setContent('" + Uri.fromFile(new File(getFilePath())) + "')");
        }
        // The first draft-save check is queued only after content has been handed to the page.
        mSaveDraftHandler.sendEmptyMessageDelayed(MESSAGE_SAVE_DRAFT, CHECK_SAVE_DRAFT_INTERVAL);
        L.d(this, "mSaveDraftHandler.sendEmptyMessageDelayed(), onWebViewPageFirstFinished()");
    }

    @Override
    protected void initTitleIfNeed() {
        super.initTitleIfNeed();
        mTitleView.setText(getShowingFileTitleInViewOrEditPage(mNoteMeta.getTitle()));
    }
}
