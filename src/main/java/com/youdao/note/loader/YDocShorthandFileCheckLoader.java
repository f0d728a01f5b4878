/*
 * Checks a shorthand note's file in the background through ASRUtils.parseShorthandFile, with a
 * loading dialog shown from start until the Boolean result is delivered. The dialog is shown
 * before the superclass starts loading and dismissed before the result is passed on.
 */
package com.youdao.note.loader;

import com.youdao.note.YNoteApplication;
import com.youdao.note.activity2.YNoteActivity;
import com.youdao.note.data.NoteMeta;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.utils.YDocDialogUtils;
import com.youdao.note.utils.audio.ASRUtils;

public class YDocShorthandFileCheckLoader extends OneTimeAsyncTaskLoader<Boolean> {
    private NoteMeta mNoteMeta;
    private DataSource mDataSource = YNoteApplication.getInstance().getDataSource();
    private YNoteActivity mActivity;

    public YDocShorthandFileCheckLoader(YNoteActivity mActivity, NoteMeta mNoteMeta) {
        super(mActivity);
        this.mActivity = mActivity;
        this.mNoteMeta = mNoteMeta;
    }

    @Override
    protected void onStartLoading() {
        YDocDialogUtils.showLoadingNoteDialog(mActivity);
        super.onStartLoading();
    }

    @Override
    public Boolean loadInBackground() {
        return ASRUtils.parseShorthandFile(mDataSource, mNoteMeta);
    }

    @Override
    public void deliverResult(Boolean data) {
        YDocDialogUtils.dismissLoadingNoteDialog(mActivity);
        super.deliverResult(data);
    }
}
