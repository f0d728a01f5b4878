/*
 * Downloads app package files through the system DownloadManager and keeps one in-progress
 * download in application-wide state on YNoteApplication. startYNoteDownload cancels any earlier
 * download, enqueues a new one through download, and records its id, path and version. Later,
 * getDownloadResult reads that download's status. completeYNoteDownload then promotes the recorded
 * path and version to the latest package on success, clears the in-progress fields, and may post a
 * notification whose tap opens the package installer. isNewVersion prunes matching package files
 * and decides whether a new download is worthwhile; the last helpers query installed packages.
 */
package com.youdao.note.utils;

import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.service.VersionUpdateService;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class PkgDownloadUtils {

    /**
     * Returns the DownloadManager id of the enqueued request, or -1 if any step throws, and
     * callers treat -1 as failure. The file is written to the public Downloads directory as
     * dstFileName. downloadByWifi limits the transfer to Wi-Fi; otherwise mobile data is allowed
     * as well.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static long download(Context context, String urlStr, String title,
            String dstFileName, boolean background, boolean downloadByWifi) {
        long downloadId = -1;
        try {
            File downloadPath = Environment
                    .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            // Creates the public Downloads directory when it is absent, because the request's
            // destination is placed inside it.
            if (!downloadPath.exists()) {
                downloadPath.mkdirs();
            }
            DownloadManager.Request request = new DownloadManager.Request(
                    Uri.parse(urlStr));
            L.d(context, "download url = " + urlStr);
            request.setTitle(title);
            request.setDestinationInExternalPublicDir(
                    Environment.DIRECTORY_DOWNLOADS, dstFileName);
            if (downloadByWifi) {
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
            } else {
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI
                        | DownloadManager.Request.NETWORK_MOBILE);
            }
            // Notification visibility is set only on Honeycomb or later: background hides the
            // system download notification, otherwise it is shown.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                if (background) {
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
                } else {
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
                }
            }
            DownloadManager downloadmanager = (DownloadManager) context
                    .getSystemService(Context.DOWNLOAD_SERVICE);
            downloadId = downloadmanager.enqueue(request);
        } catch (Exception e) {
            L.d(context, "download enqueue failed: " + e);
        }
        return downloadId;
    }

    /**
     * completeYNoteDownload calls this only for successful results, which are the only ones where
     * getDownloadResult fills title and filePath. The notification id is the hash of result.title,
     * so a later notification with the same title replaces the earlier one.
     */
    public static void showNotification(Context context,
        DownloadManageResult result, String appname) {
        String title = context.getResources().getString(R.string.download_completed);
        String text = appname;
        long when = System.currentTimeMillis();
        PendingIntent pIntent = getInstallPkgIntent(context, result.filePath);
        Notification n = new Notification.Builder(context)
                .setAutoCancel(true)
                .setContentTitle(title)
                .setContentText(text)
                .setWhen(when)
                .setSmallIcon(R.drawable.notification)
                .setContentIntent(pIntent).getNotification();
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(result.title.hashCode(), n);
    }

    /**
     * Maps the DownloadManager status onto the flags. Successful sets completed and isSucceed plus
     * the title and local file path. Failed sets completed only. Any other status, such as
     * pending, running or paused, leaves both flags false. If no row matches downloadId, the
     * result is returned as constructed.
     */
    public static DownloadManageResult getDownloadResult(Context context, long downloadId) {
        DownloadManageResult result = new DownloadManageResult();
        DownloadManager downloadPackageManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query downloadPackageQuery = new DownloadManager.Query();
        downloadPackageQuery.setFilterById(downloadId);
        Cursor downloadPackageCursor = downloadPackageManager.query(downloadPackageQuery);
        if (downloadPackageCursor.moveToFirst()) {
            int status = downloadPackageCursor.getInt(downloadPackageCursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                result.completed = true;
                result.isSucceed = true;
                result.title = downloadPackageCursor.getString(downloadPackageCursor.getColumnIndex(DownloadManager.COLUMN_TITLE));
                result.filePath = downloadPackageCursor.getString(downloadPackageCursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
            } else if (status == DownloadManager.STATUS_FAILED) {
                result.completed = true;
                result.isSucceed = false;
            } else {
                result.completed = false;
                result.isSucceed = false;
            }
        }
        // The cursor is closed whether or not a row was found.
        downloadPackageCursor.close();
        return result;
    }

    /**
     * Builds a one-shot activity intent that views the file with the Android package MIME type, so
     * the installer handles it. NEW_TASK is added because the intent is launched from a
     * notification rather than from an activity.
     */
    private static PendingIntent getInstallPkgIntent(Context context,
            String dstFilePath) {
        File file = new File(dstFilePath);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.fromFile(file),
                "application/vnd.android.package-archive");
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                intent, PendingIntent.FLAG_ONE_SHOT);
        return pendingIntent;
    }

    /**
     * Only one package download is tracked at a time: a recorded one is removed from
     * DownloadManager and every in-progress field is reset before the new download starts. If
     * enqueueing fails, the state stays reset and nothing is recorded.
     */
    public static void startYNoteDownload(String versionName, String downloadUrlStr, boolean background, boolean downloadByWifi) {
        YNoteApplication ynote = YNoteApplication.getInstance();
        if (ynote.getYNotePkgDownloadingId() != -1) {
            DownloadManager downloadPackageManager = (DownloadManager) ynote.getSystemService(Context.DOWNLOAD_SERVICE);
            downloadPackageManager.remove(ynote.getYNotePkgDownloadingId());
        }
        ynote.setYNotePkgDownloading(false);
        ynote.setYNotePkgDownloadingId(-1);
        ynote.setYNotePkgDownloadingPath(null);
        ynote.setYNotePkgDownloadingVersion(null);

        // The timestamp makes each file name unique; for example, version 5.1 at millis 1234 gives
        // ynote_5.1_1234.apk. The full path below rebuilds the same string, so both expressions
        // must change together.
        String curTime = String.valueOf(System.currentTimeMillis());
        String title = ynote.getString(R.string.app_name);
        String dstFileName = "ynote_" + versionName + "_" + curTime + ".apk";
        long downloadid = PkgDownloadUtils.download(ynote, downloadUrlStr, title,
                dstFileName, background, downloadByWifi);
        if (downloadid == -1) {
            return;
        }
        String dstFilePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + File.separator +
                "ynote_" + versionName + "_" + curTime + ".apk";

        // Recorded only after a successful enqueue; completeYNoteDownload later reads the path and
        // version from here.
        ynote.setYNotePkgDownloading(true);
        ynote.setYNotePkgDownloadingId(downloadid);
        ynote.setYNotePkgDownloadingPath(dstFilePath);
        ynote.setYNotePkgDownloadingVersion(versionName);
        ynote.setYNotePkgDownloadInBackground(background);
    }

    /**
     * On success, the recorded version and path become the latest package, which isNewVersion and
     * checkToDeletePkg read later. The in-progress fields are cleared in every case.
     */
    public static void completeYNoteDownload(Context context, DownloadManageResult result) {
        YNoteApplication ynote = YNoteApplication.getInstance();
        if (result.isSucceed) {
            ynote.setLastestYNotePkgVersion(ynote.getYNotePkgDownloadingVersion());
            ynote.setLastestYNotePkgPath(ynote.getYNotePkgDownloadingPath());
        }
        ynote.setYNotePkgDownloading(false);
        ynote.setYNotePkgDownloadingId(-1);
        ynote.setYNotePkgDownloadingPath(null);
        ynote.setYNotePkgDownloadingVersion(null);

        // The background flag is not among the cleared fields, so it still holds the value set by
        // startYNoteDownload.
        if (!ynote.isYNotePkgDownloadInBackground() && result.isSucceed) {
            showNotification(context, result, context.getResources().getString(R.string.app_name));
        }
    }

    /**
     * Deletes every file in the public Downloads directory whose name contains
     * ynote_<newVersionName>_. A file is kept if its name appears in the latest package path or in
     * the in-progress download path. Any exception is printed and swallowed.
     */
    public static void checkToDeletePkg(String newVersionName) {
        try {
            YNoteApplication ynote = YNoteApplication.getInstance();
            String dstFilePath =  Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
            File dstFile = new File(dstFilePath);
            if (dstFile != null && dstFile.exists()) {
                String[] fileList = dstFile.list();
                if (fileList != null) {
                    ArrayList<String> oldVersionNames = new ArrayList<String>();
                    for (int i = 0; i < fileList.length; ++i) {
                        if (fileList[i].contains("ynote_" + newVersionName + "_")) {
                            oldVersionNames.add(fileList[i]);
                        }
                    }

                    Collections.sort(oldVersionNames);
                    for (int i = 0; i < oldVersionNames.size(); ++i) {
                        String delName = oldVersionNames.get(i);
                        String prevPath = ynote.getLastestYNotePkgPath();
                        String preparePath = ynote.getYNotePkgDownloadingPath();
                        // A null latest or in-progress path protects no file from deletion.
                        if ((prevPath == null || !prevPath.contains(delName)) &&
                                (preparePath == null || !preparePath.contains(delName))) {
                            L.d(ynote, "delete pkg : " + dstFilePath + File.separator + delName);
                            File newFile = new File(dstFilePath + File.separator + delName);
                            newFile.delete();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when compareVersion ranks newVersionName above the installed version and
     * at least one of these holds: no downloaded package version is recorded, compareVersion also
     * ranks newVersionName above the recorded one, or the recorded package file is missing.
     * Matching package files are pruned first. The method returns false if this app's own package
     * info cannot be read.
     */
    public static boolean isNewVersion(String newVersionName) {
        YNoteApplication ynote = YNoteApplication.getInstance();
        try {
            checkToDeletePkg(newVersionName);
            String selfName = ynote.getPackageManager().getPackageInfo(ynote.getPackageName(),PackageManager.GET_CONFIGURATIONS).versionName;
            String backgoundName = ynote.getLastestYNotePkgVersion();
            if (VersionUpdateService.compareVersion(newVersionName, selfName) > 0 && (backgoundName == null ||
                   VersionUpdateService.compareVersion(newVersionName, backgoundName) > 0 || !isFileExist(ynote.getLastestYNotePkgPath()))) {
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    private static boolean isFileExist(String path) {
        File file = new File(path);
        return file.exists();
    }

    /**
     * A NameNotFoundException means not installed; the returned package info is discarded.
     */
    public static boolean isPackageInstalled(String packagename) {
        PackageManager pm = YNoteApplication.getInstance().getPackageManager();
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    /**
     * Returns the installed versionCode of packageName, or -1 when the package is not found.
     */
    public static int getVersionCode(String packageName) {
        PackageManager packageManager = YNoteApplication.getInstance().getPackageManager();
        int versionCode = -1;
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_CONFIGURATIONS);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return versionCode;
    }

}
