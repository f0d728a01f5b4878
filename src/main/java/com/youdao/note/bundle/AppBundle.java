/*
 * Installs an app shipped as an asset and tracks the user's guide and checkbox choices in
 * SharedPreferences. It also reports those choices to the server. The constructor loads
 * BundleInfo, whose keys name every preference, log parameter and install action used here. When
 * the checkbox is checked, handleUserClickWithBundleCheckBox restarts MainActivity carrying the
 * install action, and installBundle(Context, Intent) then copies the asset and opens the package
 * installer. reportBundleInfoIfNeed posts the stored statuses, with a static lock and flag shared
 * by all instances so only one report runs at a time.
 */
package com.youdao.note.bundle;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import com.youdao.note.LogRecorder;
import com.youdao.note.YNoteApplication;
import com.youdao.note.activity2.MainActivity;
import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.ui.config.Consts;
import com.youdao.note.utils.network.NetworkUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class AppBundle {

    private BundleInfo mBundleInfo;
    private Context mContext;
    private SharedPreferences mSharedPreferences;
    private YNoteApplication mYNote;
    /**
     * Guards the check-and-clear of bundleInfoReportAvaiable so two threads cannot both start a
     * report.
     */
    private static Object bundleInfoReportLock = new Object();
    public static final String STRING_BUNDLE_INSTALL_TIPS = "bundle_install_tips";
    public static final String ACTION_TO_INSTALL = "bundle_install_action";
    /**
     * Cleared when a report starts and set back only by onFailed, so after a success no further
     * report starts in this process.
     */
    private static boolean bundleInfoReportAvaiable = true;
    private static final String BUNDLE_INFO_NEED_REPORT = "bundle_info_need_report";
    private static final int LOG_TYPE_GUIDE = 0;
    private static final int LOG_TYPE_INSTALL = 1;
    private static final int LOG_TYPE_NOT_INSTALL = 2;

    /**
     * Throws IllegalAccessException when bundle.info could not be read, so callers must handle an
     * absent bundle; every key used afterwards comes from the loaded BundleInfo.
     */
    public AppBundle(Context context, SharedPreferences sharedPreferences) throws IllegalAccessException {
        mContext = context;
        mBundleInfo = new BundleInfo(mContext);
        if (!mBundleInfo.isLoaded()) {
            throw new IllegalAccessException("No bundle info found");
        }
        mSharedPreferences = sharedPreferences;
        mYNote = YNoteApplication.getInstance();
    }

    public boolean needReportBundleInfo() {
        // Defaults to false, so nothing is reported until true has been stored.
        return mSharedPreferences.getBoolean(BUNDLE_INFO_NEED_REPORT, false);
    }

    public boolean setNeedReportBundleInfo(boolean need) {
        // commit() writes synchronously and returns whether the write succeeded; the other setters
        // below follow the same pattern.
        return mSharedPreferences.edit().putBoolean(BUNDLE_INFO_NEED_REPORT, need).commit();
    }

    public boolean setNeedToSendLogGuide(boolean need) {
        return mSharedPreferences.edit().putBoolean(mBundleInfo.mLogGuideSpKey, need).commit();
    }

    public boolean setNeedToSendLogInstall(boolean need) {
        return mSharedPreferences.edit().putBoolean(mBundleInfo.mLogInstallSpKey, need).commit();
    }

    public boolean setNeedToSendLogNotInstall(boolean need) {
        return mSharedPreferences.edit().putBoolean(mBundleInfo.mLogNotInstallSpKey, need).commit();
    }

    public int getGuideStatus() {
        // Reads under the key named in BundleInfo; the result is 0 when the value was never set.
        return mSharedPreferences.getInt(mBundleInfo.mGuideStatusSpkey, 0);
    }

    public boolean setGuideStatus(int need) {
        return mSharedPreferences.edit().putInt(mBundleInfo.mGuideStatusSpkey, need).commit();
    }

    public int getGuideCheckStatus() {
        return mSharedPreferences.getInt(mBundleInfo.mGuideCheckStatusSpKey, 0);
    }

    public boolean setGuideCheckStatus(int need) {
        return mSharedPreferences.edit().putInt(mBundleInfo.mGuideCheckStatusSpKey, need).commit();
    }

    /**
     * 安装捆绑的app，仅当intent中带有对应的安装action时才安装
     */
    public void installBundle(Context context, Intent intent) {
        String bundleInstall = intent.getStringExtra(ACTION_TO_INSTALL);
        // Installs only when the extra equals the configured action; a missing extra is null and
        // never matches.
        if (mBundleInfo.mActionToInstall.equals(bundleInstall)) {
            installBundle(context);
        }
    }

    private void installBundle(Context context) {
        String fileName = mBundleInfo.mBundleAppFileName;
        // Resolves the tips string by resource name in the app's own package; getIdentifier
        // returns 0 when no such resource exists.
        int tipsId = mContext.getResources().getIdentifier(STRING_BUNDLE_INSTALL_TIPS, "string", mContext.getApplicationContext().getPackageName());
        installBackground(fileName, context, tipsId);
    }

    private void installBackground(String fileName, Context context, int resTipsId) {
        // A non-Activity context gets no progress dialog, and the copy and installer launch run on
        // the calling thread.
        if (!(context instanceof Activity)) {
            // For a file name "app" this reads asset bundle/app.png and writes app followed by the
            // current millis plus ".apk", so each install writes a new file.
            installBundledApp("bundle/" + fileName + ".png", fileName + System.currentTimeMillis() + ".apk");
        } else {
            final ProgressDialog pd = new ProgressDialog(context);
            pd.setMessage(context.getString(resTipsId));
            // Not cancelable, so the dialog stays up until onPostExecute dismisses it after the
            // copy finishes.
            pd.setCancelable(false);
            AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    pd.show();
                }

                @Override
                protected Void doInBackground(Void... params) {
                    installBundledApp("bundle/" + fileName + ".png", fileName + System.currentTimeMillis() + ".apk");
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);
                    // Any exception from dismissing is ignored, so the callback never throws.
                    try {
                        if (pd != null && pd.isShowing()) {
                            pd.dismiss();
                        }
                    } catch (Exception e) {
                    }
                }
            };
            task.execute();
        }
    }

    /**
     * Copies the asset into the app's files directory, makes the file readable by all users so the
     * installer can read it through the file URI, and starts an ACTION_VIEW activity with the APK
     * MIME type. FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the
     * application context. Any exception is printed and the install is skipped; the finally block
     * closes the streams.
     */
    private void installBundledApp(String assetName, String outputName) {
        File dstFile = null;
        File dstDir = YNoteApplication.getInstance().getFilesDir();
        dstFile = new File(dstDir.getAbsolutePath() + File.separator + outputName);
        InputStream is = null;
        OutputStream os = null;
        try {
            is = YNoteApplication.getInstance().getAssets().open(assetName);
            os = new FileOutputStream(dstFile);
            copyFile(is, os);
            dstFile.setReadable(true, false);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(dstFile), "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            YNoteApplication.getInstance().startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (os != null) {
                    os.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads in 2048-byte chunks until read returns -1 and writes only the bytes read. For example,
     * a 5000-byte asset is written as 2048, 2048 and 904 bytes.
     */
    private void copyFile(InputStream is, OutputStream os) throws Exception {
        byte[] buffer = new byte[2048];
        while (true) {
            int size=is.read(buffer);
            if (size == -1) {
                break;
            }
            os.write(buffer, 0, size);
        }
        os.flush();
    }

    public void sendGuideLog() {
        // Stores a pending flag only when the network is unavailable; when the network is
        // available, nothing is recorded here.
        if (!mYNote.isNetworkAvailable()) {
            setNeedToSendLogGuide(true);
        }
    }

    public void sendInstallLog() {
        if (!mYNote.isNetworkAvailable()) {
            setNeedToSendLogInstall(true);
        }
    }

    public void sendNotInstallLog() {
        if (!mYNote.isNetworkAvailable()) {
            setNeedToSendLogNotInstall(true);
        }
    }

    /**
     * Returns false only when the package manager finds the bundled app's package;
     * NameNotFoundException means the package is absent, and the method returns true.
     */
    public boolean needToInstall() {
        try {
            PackageInfo pi = mContext.getPackageManager().getPackageInfo(mBundleInfo.mBundleAppPkg, 0);
            if (pi != null) {
                return false;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return true;
    }

    public void handleUserClickWithBundleCheckBox(Activity context, boolean isChecked) {
        // Checked stores status 1 and restarts MainActivity with the install action. CLEAR_TOP
        // with SINGLE_TOP reuses an existing instance instead of stacking a new one. Unchecked
        // stores 0. Either way, a log flag is set only when BundleInfo enables install logs.
        if (isChecked) {
            setGuideCheckStatus(1);
            if (mBundleInfo.mSendInstallLog) {
                sendInstallLog();
            }
            Intent intent = new Intent(context, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra(AppBundle.ACTION_TO_INSTALL, mBundleInfo.mActionToInstall);
            context.startActivity(intent);
        } else {
            setGuideCheckStatus(0);
            if (mBundleInfo.mSendInstallLog) {
                sendNotInstallLog();
            }
        }
    }

    public void reportBundleInfoIfNeed() {
        synchronized (bundleInfoReportLock) {
            LogRecorder recorder = mYNote.getLogRecorder();
            // Reports only when LogRecorder has reported before, the stored flag asks for a
            // report, and no report is in flight.
            if (recorder.isEverReport() && needReportBundleInfo() && bundleInfoReportAvaiable) {
                bundleInfoReportAvaiable = false;
                BundleInfoReportTask reporter = new BundleInfoReportTask();
                reporter.execute();
            }
        }
    }

    /**
     * Posts to the ilogrpt put API; handleResponse treats any response as success.
     */
    private class BundleInfoReportTask extends FormPostHttpRequest<Boolean> implements Consts.APIS {

        public BundleInfoReportTask() {
            super(NetworkUtils.getYNoteMAPI("ilogrpt", "put", null));
        }

        @Override
        protected Boolean handleResponse(String response) throws Exception {
            return true;
        }

        @Override
        protected List<NameValuePair> getExtraParams() {
            List<NameValuePair> value = new ArrayList<NameValuePair>();
            // Both statuses are sent as decimal strings under parameter names from BundleInfo; for
            // example, check status 1 is sent as "1". General and verification-code parameters are
            // appended after them.
            value.add(new BasicNameValuePair(mBundleInfo.mGuideStatusLogParamkey, "" + getGuideStatus()));
            value.add(new BasicNameValuePair(mBundleInfo.mGuideCheckStatusLogParamKey, "" + getGuideCheckStatus()));
            LogRecorder logger = YNoteApplication.getInstance().getLogRecorder();
            logger.addGeneralParameter(value);
            logger.addVerificationCodeParam(value);
            return value;
        }

        @Override
        protected void onSucceed(Boolean result) {
            // Clearing the stored flag stops later reports; bundleInfoReportAvaiable stays false.
            setNeedReportBundleInfo(false);
        }

        @Override
        protected void onFailed(Exception exception) {
            // Re-enables reporting, so the next reportBundleInfoIfNeed call retries.
            bundleInfoReportAvaiable = true;
        }

    }

}
