/*
 * Hosts one WebView that loads a URL from the launching Intent, shows a loading dialog until a
 * page finishes, and lets the user share the current page. onCreate reads the extras, builds the
 * dialog, then configures the WebView and starts the load. The WebViewClient keeps mUrl pointing
 * at the last finished page, and the chrome client stores each received title and calls the
 * onGetTitleCompleted hook. YDocUrlSharer uses this activity as its listener: it pulls a picture
 * through getThumbnail and reports completion through onShareDone. The back key walks the web
 * history before leaving the screen.
 */
package com.youdao.note.activity2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.youdao.corp.R;
import com.youdao.note.log.LogType;
import com.youdao.note.share.YDocUrlSharer;
import com.youdao.note.ui.YNoteWebView;
import com.youdao.note.ui.dialog.YNoteProgressDialog;
import com.youdao.note.utils.UIUtilities;
import com.youdao.note.utils.image.ImageUtils;
import com.youdao.note.utils.io.FileUtils;

import java.io.FileNotFoundException;

/**
 * 单页面WebView，用于显示广告等
 */
@SuppressWarnings("deprecation")
@SuppressLint("NewApi")
public class BaseSharedWebViewActivity extends LockableActivity implements ActivityConsts.INTENT_EXTRA,
        YDocUrlSharer.IYDocLinkSharerListener {

    /**分享来源*/
    public static final String SHARE_FROM = "share_from";

    /**URL*/
    public static final String KEY_URL = "key_url";

    /**YDOC Thumb*/
    public static final String SHARE_THUMB_PATH = "share_thumb_path";

    /**
     * Assigned in initView; the lifecycle overrides below dereference it, so they rely on onCreate
     * having completed.
     */
    protected YNoteWebView mWebView;

    /**webView载入的URL*/
    protected String mUrl;

    /**页面Title*/
    protected String mTitle;

    /**分享时的Thumbnail地址*/
    protected String mShareThumbPath;

    /**分享来源*/
    protected int mShareFrom;


    /**
     * Shown by loadWebView and dismissed when a page finishes or the activity is destroyed.
     */
    private YNoteProgressDialog mLoadDialog;
    /**
     * Created in initView with this activity as listener; onActivityResult offers results to it
     * before anything else.
     */
    protected YDocUrlSharer mWebviewSharer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.single_webview);
        // Order matters: initData sets mUrl before initView loads it, and initDialog must run
        // before initView because loadWebView calls mLoadDialog.show().
        this.initData();
        this.initDialog();
        this.initView();
    }

    @Override
    public void onResume() {
        mWebView.onResume();
        super.onResume();
    }

    @Override
    protected void onPause() {
        mWebView.onPause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Dismissing a still-showing dialog before destruction keeps its window from outliving the
        // activity.
        if (mLoadDialog != null && mLoadDialog.isShowing()) {
            mLoadDialog.dismiss();
        }
        mWebView.destroy();
        super.onDestroy();
    }

    private void initData() {
        Intent intent = this.getIntent();
        // A missing extra leaves mUrl null.
        mUrl = intent.getStringExtra(KEY_URL);
        mShareThumbPath = intent.getStringExtra(SHARE_THUMB_PATH);
        // Defaults to 0 when absent, which is neither 5 nor 6, so no fixed thumbnail or share
        // logging applies.
        mShareFrom = intent.getIntExtra(SHARE_FROM, 0);
    }

    private void initDialog() {
        mLoadDialog = new YNoteProgressDialog(this);
        mLoadDialog.setMessage(this.getResources().getString(R.string.is_loading));
    }

    /**
     * init WebView, WebChromeClient and WebViewClient, then turn Html5 features on.
     */
    @SuppressWarnings("unused")
    @SuppressLint({ "SetJavaScriptEnabled" })
    private void initView() {
        mWebviewSharer = new YDocUrlSharer(this, this);
        // Mail sharing is turned off for pages shown here.
        mWebviewSharer.setIsMailEnable(false);
        mWebView = (YNoteWebView) this.findViewById(R.id.content_webview);
        WebChromeClient wvcc = new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                // Can fire more than once per page, so the hook may run repeatedly.
                BaseSharedWebViewActivity.this.mTitle = title;
                onGetTitleCompleted();
            }
        };
        mWebView.setWebChromeClient(wvcc);
        mWebView.setVisibility(View.VISIBLE);
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setDefaultTextEncodingName("UTF-8");
        webSettings.setJavaScriptEnabled(true);
        // setMediaPlaybackRequiresUserGesture exists only from API 17, so older devices skip it;
        // with false, page media may start without a tap.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webSettings.setMediaPlaybackRequiresUserGesture(false);
        }
        this.turnHtml5FeaturesOn();
        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.endsWith(".apk")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    BaseSharedWebViewActivity.this.startActivity(intent);
                    return true;
                } else {
                    return super.shouldOverrideUrlLoading(view, url);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Overwritten on every finished page, so a reload after unlocking reloads the
                // current page rather than the original extra.
                mUrl = url;
                super.onPageFinished(view, url);
                if (mLoadDialog != null && mLoadDialog.isShowing()) {
                    mLoadDialog.dismiss();
                }
            }
        });
        loadWebView();
    }

    /**
     * turn WebView Features on, which will help manipulate part of Html tags.
     */
    @SuppressLint("SdCardPath")
    private void turnHtml5FeaturesOn() {
        WebSettings ws = mWebView.getSettings();
        ws.setAllowFileAccess(true);
        // These two settings exist only from API 16.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            ws.setAllowFileAccessFromFileURLs(false);
            ws.setAllowUniversalAccessFromFileURLs(false);
        }
        ws.setDomStorageEnabled(true);
        ws.setDatabaseEnabled(true);
        // Points WebView database storage at the parent directory of the app's own database file,
        // so both sit in the same folder.
        ws.setDatabasePath(this.getDatabasePath(mDataSource.getDb().getDatabaseName()).getParent());
        // 8 × 1024 × 1024 bytes.
        ws.setAppCacheMaxSize(8388608L);
        ws.setAppCacheEnabled(true);
        ws.setAppCachePath(this.getCacheDir().getPath());
    }

    /**
     * Empty hook, called from the chrome client each time a title arrives, after mTitle is
     * updated.
     */
    protected void onGetTitleCompleted()
    {

    }

    /**
     * load WebView content from the url
     */
    private void loadWebView() {
        // Called both from initView and after a successful unlock; each call shows the dialog
        // again until onPageFinished dismisses it.
        mWebView.loadUrl(mUrl);
        mLoadDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When the sharer consumes the result, this method returns at once and super is not
        // called.
        if (mWebviewSharer.onActivityResult(requestCode, resultCode, data)) {
            return;
        }
        // Reloads mUrl, which by now holds the last finished page.
        if (requestCode  == ActivityConsts.REQUEST_CODE.UNLOCK && resultCode == Activity.RESULT_OK) {
            loadWebView();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through web history first; only with no history left does the activity's
        // default handling run.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public Bitmap getThumbnail(int maxWidth, int maxHeight) {
        Bitmap bitmap = null;
        // Tries three sources in order: the image file at mShareThumbPath, then the bundled
        // drawable when mShareFrom is 5 or 6, then a snapshot of the WebView. A
        // FileNotFoundException leaves bitmap null, so the snapshot is used.
        if (mShareThumbPath != null && FileUtils.exist(mShareThumbPath)) {
            try {
                bitmap = ImageUtils.getBitmapFromUri(mShareThumbPath, maxWidth, maxHeight, true);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            if (mShareFrom == 5 || mShareFrom == 6) {
                bitmap = ImageUtils.getBitmapFromRes(R.drawable.ydoc_note_l);
                // Scales to exactly maxWidth × maxHeight, ignoring the drawable's aspect ratio.
                bitmap = Bitmap.createScaledBitmap(bitmap, maxWidth, maxHeight, true);
            }
        }
        if (bitmap == null) {
            bitmap = UIUtilities.getThumbDataFromWebView(this, mWebView, maxWidth, maxHeight);
        }
        return bitmap;
    }

    @Override
    public void onShareDone(int toServer) {
        // Logging happens only for toServer values other than 5 and 6; for example mShareFrom 5
        // with toServer 1 records BannerShareTimes, while mShareFrom 5 with toServer 6 records
        // nothing.
        final boolean isNotWbShare = (toServer != 5 && toServer != 6);
        if (5 == mShareFrom && isNotWbShare) {
            mLogRecorder.addTime("BannerShareTimes");
            mLogReporter.addLog(LogType.ACTION, "BannerShare");
        } else if (6 == mShareFrom && isNotWbShare) {
            mLogRecorder.addTime("ScreenAdShareTimes");
            mLogReporter.addLog(LogType.ACTION, "ScreenAdShare");
        }
    }

}
