/*
 * Shows a transparent activity that shares a link card (URL, title, description, thumbnail) to QQ
 * or QZone and then closes itself. onCreate copies the intent extras into fields, builds a
 * QQShareReceptor from them and starts the share. Results return through onActivityResult, which
 * hands the share request codes to Tencent.onActivityResultData so mIUiListener is called. On
 * completion the listener records a usage counter and an action log entry chosen by mDomain before
 * finishing. Error shows a toast and cancel simply finishes.
 */
package com.youdao.note.qqapi;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.youdao.corp.R;
import com.youdao.note.activity2.YNoteActivity;
import com.youdao.note.log.LogType;
import com.youdao.note.utils.L;
import com.youdao.note.utils.UIUtilities;
import com.youdao.note.utils.social.QQUtils;

/**
 * @description 分享到QQ的入口activity
 *
 */
public class ShareToQQActivity extends YNoteActivity {
    public static final String KEY_TITLE = "title";
    public static final String KEY_URL = "url";
    public static final String KEY_DESCRIPTION = "description";
    /**
     * The string value is what the intent actually carries, so senders must use this constant
     * rather than retype the key.
     */
    public static final String KEY_THUMB_BITMAP = "thunb_bitmap";
    public static final String KEY_IS_QZONE = "is_qzone";
    public static final String KEY_IS_DIR = "is_dir";
    public static final String KEY_DOMAIN = "domain";

    public String mUrl;
    public String mTitle;
    public String mDescription;
    public boolean mIsQzone;
    public boolean mIsDir;
    public Bitmap mThumbBitmap;
    /**
     * Stays -1 when the launcher omits the extra, and then onComplete records neither counter.
     */
    private int mDomain;

    public IUiListener mIUiListener = new IUiListener() {
        @Override
        public void onError(UiError uierr) {
            UIUtilities.showToast(ShareToQQActivity.this, R.string.qq_share_failed);
            finish();
        }

        @Override
        public void onComplete(Object object) {
            L.d(this, "qq share onComplete");
            // 0: note, 1: file
            if (mDomain == 0) {
                // Counter and action log are written only on a completed share, not on cancel or
                // error.
                mLogRecorder.addTime("SharenoteTimes");
                mLogReporter.addLog(LogType.ACTION, "Sharenote");
            } else if (mDomain == 1) {
                mLogRecorder.addTime("SharefileTimes");
                mLogReporter.addLog(LogType.ACTION, "Sharefile");
            }
            finish();
        }

        @Override
        public void onCancel() {
            finish();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transparent);
        getActionBar().hide();
        handleIntent();
        sendToShare();
    }

    private void handleIntent() {
        Intent intent = getIntent();
        mUrl = intent.getStringExtra(KEY_URL);
        mTitle = intent.getStringExtra(KEY_TITLE);
        mDescription = intent.getStringExtra(KEY_DESCRIPTION);
        // The thumbnail travels inside the intent as a Parcelable, and arrives as a Bitmap or
        // null.
        mThumbBitmap = intent.getParcelableExtra(KEY_THUMB_BITMAP);
        mIsQzone = intent.getBooleanExtra(KEY_IS_QZONE, false);
        mIsDir = intent.getBooleanExtra(KEY_IS_DIR, false);
        mDomain = intent.getIntExtra(KEY_DOMAIN, -1);
    }

    private void sendToShare() {
        // Each setter returns the receptor, so the whole request is built in one chain before
        // share is called.
        new QQUtils.QQShareReceptor().setUrl(mUrl).setTitle(mTitle).setDescription(mDescription)
                .setThumb(mThumbBitmap).share(mIsQzone, this, mIUiListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        // QQ / QZone share request codes
        case 10103:
        case 10104:
            Tencent.onActivityResultData(requestCode, resultCode, data, mIUiListener);
            break;
        default:
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

}
