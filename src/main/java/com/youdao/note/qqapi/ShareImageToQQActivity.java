/*
 * Shows a transparent, title-less screen that shares one image to QQ or QZone and then closes.
 * onCreate reads the image URL and target flag from the launching intent and starts the share at
 * once. The SDK reports back through onActivityResult, which hands the two share request codes to
 * Tencent.onActivityResultData so mIUiListener is called. Each listener outcome finishes the
 * activity, with a toast only on error.
 */
package com.youdao.note.qqapi;

import android.content.Intent;
import android.os.Bundle;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.youdao.corp.R;
import com.youdao.note.activity2.YNoteActivity;
import com.youdao.note.utils.L;
import com.youdao.note.utils.UIUtilities;
import com.youdao.note.utils.social.QQUtils;

public class ShareImageToQQActivity extends YNoteActivity {
    public static final String KEY_IMAGE_URL = "image_url";
    public static final String KEY_IS_QZONE = "is_qzone";

    public String mImageUrl;
    public boolean mIsQzone;

    /**
     * Each callback ends in finish, so the activity never outlives a share result.
     */
    public IUiListener mIUiListener = new IUiListener() {
        @Override
        public void onError(UiError arg0) {
            UIUtilities.showToast(ShareImageToQQActivity.this, R.string.qq_share_failed);
            finish();
        }

        @Override
        public void onComplete(Object arg0) {
            L.d(this, "qq share onComplete");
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
        mImageUrl = intent.getStringExtra(KEY_IMAGE_URL);
        // Falls back to plain QQ when the extra is absent.
        mIsQzone = intent.getBooleanExtra(KEY_IS_QZONE, false);
    }


    private void sendToShare() {
        // Runs inside onCreate, so the share starts as soon as the screen is created.
        new QQUtils.QQImageShareReceptor().setImageUrl(mImageUrl).share(mIsQzone, this, mIUiListener);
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
        // The superclass still sees every request code, including the forwarded ones.
        super.onActivityResult(requestCode, resultCode, data);
    }

}
