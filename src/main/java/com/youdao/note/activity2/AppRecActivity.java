/*
 * Hosts a web page of recommended apps, or, when started with the third-party action, a page of
 * apps that can be added, and turns the page's download requests into native downloads. The page
 * calls the JavaScript bridge registered as "client", which packs the app name and link into an
 * App and opens DownLoadConfirmDialog. Confirming there enqueues a DownloadManager request, or
 * opens the link in a browser if that fails. An application-level receiver then posts a status-bar
 * notification that installs the finished APK. LoadingDialog is shown while the page loads and is
 * closed by onPageFinished.
 */
package com.youdao.note.activity2;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.fragment.dialog.ProgressDialogFragment;
import com.youdao.note.fragment.dialog.YNoteDialogFragment;
import com.youdao.note.ui.YNoteWebView;
import com.youdao.note.ui.dialog.YNoteDialogBuilder;
import com.youdao.note.utils.L;
import com.youdao.note.utils.network.TrustHttpsUtils;

import java.io.File;

public class AppRecActivity extends LockableActivity {

    private YNoteWebView webview;

    private static String sRecommendAppUrl = "http://notes.example/MobileAppRec/android/index.html";

    /**
     * Built once when the class is first loaded, so the appended log parameters are the ones
     * current at that moment, not at each launch.
     */
    private static String sThirdPartyAppUrl = "http://notes.example/MobileAppRec/android/sdk/list.html?" + YNoteApplication.getInstance().getLogRecorder().getGeneralParameter();

    public static String sActionShowThirdPartyApps = "com.youdao.note.action.show.registered.thirdparty.apps";

    /**
     * Set only for the third-party action; onPageFinished reads it to decide whether to show the
     * first-time tip.
     */
    private boolean mIsThirdPartyAppsUrl = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity2_app_rec);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        // The intent action chooses both the title and the start URL; any other action, or none,
        // shows the recommendation page.
        if (sActionShowThirdPartyApps.equals(getIntent().getAction())) {
            setTitle(R.string.add_support_app);
            mIsThirdPartyAppsUrl = true;
            initWebView(sThirdPartyAppUrl);
        } else {
            setTitle(R.string.app_rec_title);
            initWebView(sRecommendAppUrl);
        }
        // A loading dialog restored after a turn is the one that onPageFinished closes.
        if (getFragmentManager().findFragmentByTag(LoadingDialog.class.getSimpleName()) == null) {
            showDialog(LoadingDialog.class);
        }
    }

    private void initWebView(String url) {
        webview = (YNoteWebView) findViewById(R.id.web_view);
        webview.getSettings().setBuiltInZoomControls(false);
        // Returning true consumes every long press, so the WebView's own long-press handling never
        // runs.
        webview.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        webview.setWebViewClient(new WebViewClient() {
            // Always returns true, so the WebView never loads a URL on its own: links on the
            // recommendation page's host are loaded into the field webview, and any other host, or
            // a URL with no host, goes to whatever activity handles ACTION_VIEW.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri target = Uri.parse(url);
                String host = target.getHost();
                if (host != null && host.equals(Uri.parse(sRecommendAppUrl).getHost())) {
                    webview.loadUrl(url);
                } else {
                    try {
                        // When no activity can view the URL, the click is only logged and the page
                        // stays as it is.
                        startActivity(new Intent(Intent.ACTION_VIEW, target));
                    } catch (ActivityNotFoundException e) {
                        L.d(this, "no activity for " + url);
                    }
                }
                return true;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                if (mYNote.isSslWarnningEnabled()) {
                    TrustHttpsUtils.alertUserWhenReceivedSSLErrorFromWebViewClient(AppRecActivity.this, handler, error);
                } else {
                    handler.proceed();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                L.d(this, "page finished " + url);
                // Runs on every finished page, including later in-page navigations, so the tip
                // check below repeats each time and relies on its own once-only flag.
                dismissDialog(LoadingDialog.class);
                if(mIsThirdPartyAppsUrl) {
                    showAddAppTipsIfFirstTimeAddApp();
                }
            }
        });
        // Exposes JSInterface to the page's scripts under the name "client"; only methods marked
        // @JavascriptInterface are callable.
        webview.addJavascriptInterface(new JSInterface(), "client");
        webview.loadUrl(url);
    }

    /**
     * The flag is cleared right after the dialog is shown, so the guide appears at most once, even
     * though every page finish calls this method.
     */
    public void showAddAppTipsIfFirstTimeAddApp() {
        if(mYNote.isFirstAddThirdPartyApp()) {
            new YNoteDialogBuilder(this)
                    .setMessage(getString(R.string.add_support_app_guide))
                    .setPositiveButton(R.string.ok, null).create().show();
            mYNote.setNotFirstAddThirdPartyApp();
        }
    }

    @Override
    public void onBackPressed() {
        // Back steps through the WebView history first and leaves the activity only when there is
        // no earlier page.
        if (webview.canGoBack()) {
            webview.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        switch (item.getItemId()) {
            // With web history, home goes back one page; without it, this case falls through to
            // default and the superclass handles home.
            case android.R.id.home:
                if (webview.canGoBack()) {
                    webview.goBack();
                    ret = true;
                    break;
                }
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }



    /**
     * Carries an app's display name and download link from the JavaScript bridge into the confirm
     * dialog's arguments.
     */
    public static class App implements Parcelable {

        public String mName;

        public String mLink;

        public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
            public App createFromParcel(Parcel source) {
                App app = new App();
                // Fields are read in the same order writeToParcel writes them, name then link;
                // changing one side alone would swap the values.
                app.mName = source.readString();
                app.mLink = source.readString();
                return app;
            }

            public App[] newArray(int size) {
                return new App[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(mName);
            dest.writeString(mLink);
        }
    }

    final class JSInterface {

        @JavascriptInterface
        public void download(String name, String url) {
            Bundle args = new Bundle();
            App app = new App();
            app.mLink = url;
            app.mName = name;
            args.putParcelable(DownLoadConfirmDialog.REC_APP, app);
            mLogRecorder.addAppClickTimes();
            showDialog(DownLoadConfirmDialog.class, args);
        }

        @JavascriptInterface
        public void log(String info) {
        }
    }

    public static class DownLoadConfirmDialog extends YNoteDialogFragment {
        /**
         * Looked up once from the application resources when the class loads and used as the
         * prefix of the dialog title.
         */
        private static final String START_DOWNLOAD = YNoteApplication.getInstance().getResources().getString(R.string.begin_download);

        public static final String REC_APP = "recApp";

        private App downloadApp = null;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Requires the dialog to be created with arguments holding an App under REC_APP, as
            // JSInterface.download does; otherwise getArguments() is null and this call throws.
            downloadApp = getArguments().getParcelable(REC_APP);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The title is the prefix, the app name and a question mark; a null name appears as
            // "null".
            return new YNoteDialogBuilder(getActivity())
                    .setTitle(START_DOWNLOAD + downloadApp.mName + "?")
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mYNote.getLogRecorder().addTime("DownloadSdkAppNum");
                            download(downloadApp);
                        }
                    })
                    .create();
        }

        private void download(final App app) {
            // A null app is ignored. On API 9 and above DownloadManager is tried first, and any
            // exception it throws falls back to opening the link in a browser.
            if (app != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                    try {
                        downloadWithDownloadManager(app);
                    } catch (Exception e) {
                        downloadWithBrowser(app);
                    }
                } else {
                    downloadWithBrowser(app);
                }
            }
        }

        private void downloadWithBrowser(final App app) {
            Uri uri = Uri.parse(app.mLink);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // With no activity to handle the link, the trace is printed and nothing else
                // happens.
                e.printStackTrace();
            }
        }

        @TargetApi(9)
        private void downloadWithDownloadManager(final App app) {
            // create a new dir
            File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            if (!downloadDir.exists()) {
                downloadDir.mkdirs();
            }

            // download the app
            DownloadManager.Request req = new DownloadManager.Request(Uri.parse(app.mLink));
            req.setTitle(app.mName);
            // String.valueOf turns a null name into "null", and slashes become underscores so the
            // name stays a single file name: "a/b" becomes "a_b.apk".
            String apkName = String.valueOf(app.mName).replace('/', '_').replace('\\', '_') + ".apk";
            req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, apkName);

            DownloadManager man = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // Notification visibility can only be set on API 11 and above, so older devices
                // keep DownloadManager's default.
                req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
            }
            req.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);

            // Same directory and file name as the request destination; the completion notification
            // installs from this path.
            final String filePath = downloadDir.getAbsolutePath() + File.separator + apkName;

            File destFile = new File(filePath);
            // Any earlier file with the same name is deleted before the download is enqueued.
            if (destFile.exists()) {
                destFile.delete();
            }

            final long apkId = man.enqueue(req);
            // Registered on the application object rather than the dialog, so it keeps listening
            // after the dialog and activity are gone.
            mYNote.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
                        long taskId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                        // Other downloads' completions are ignored; the receiver unregisters
                        // itself only on the broadcast for this enqueue id, and -1 is the default
                        // when the extra is missing.
                        if (taskId != -1 && taskId == apkId) {
                            mYNote.unregisterReceiver(this);
                            toStatusBar(app, filePath);
                        }
                    }
                }
            }, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        }

        @SuppressWarnings("deprecation")
        private void toStatusBar(App app, String filePath) {
            NotificationManager nm = (NotificationManager) mYNote.getSystemService(Context.NOTIFICATION_SERVICE);
            long when = System.currentTimeMillis();
            Notification nn = new Notification(R.drawable.notification, app.mName + mYNote.getString(R.string.download_completed), when);
            nn.flags = Notification.FLAG_AUTO_CANCEL;
            // App defines no hashCode of its own, so each App object gets its own request code and
            // notification id, and a second download does not replace the first notification.
            PendingIntent pi = PendingIntent.getActivity(mYNote, app.hashCode(),
                    getInstallAppsIntent(new File(filePath)), PendingIntent.FLAG_ONE_SHOT);
            nn.setLatestEventInfo(mYNote, mYNote.getString(R.string.download_completed),
                    app.mName, pi);
            nm.notify(app.hashCode(), nn);
        }

        private Intent getInstallAppsIntent(final File file) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            // NEW_TASK is added because the pending intent is created from the application context
            // rather than an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            return intent;
        }
    }

    public static class LoadingDialog extends ProgressDialogFragment {
        public LoadingDialog() {
            super(true);
        }
        @Override
        protected String getMessage() {
            // Message shown while the web page loads; onPageFinished closes the dialog.
            return getString(R.string.loading_page);
        }

    }

}
