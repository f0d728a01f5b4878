/*
 * Counts log records per local day in a private SharedPreferences file keyed by each record's
 * message key, then uploads them to the group log API as one JSON file. addMultLogs adds a batch
 * of records to the counts under mCacheLock and resets the cache once the current time passes the
 * stored valid-until time. doReport then posts to the main thread, which starts a LogReportTask
 * only when none is running and the network is available. The task drains and clears the cache
 * into a file of general device fields plus each record repeated as many times as it was counted.
 * On success it deletes the file and checks for newer records; on failure it keeps the file for a
 * later attempt.
 */
package com.youdao.note.log;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.youdao.note.LogRecorder;
import com.youdao.note.YNoteApplication;
import com.youdao.note.task.network.base.FilePostHttpRequest;
import com.youdao.note.utils.DeviceInfoUtils;
import com.youdao.note.utils.ThreadUtils;
import com.youdao.note.utils.io.IOUtils;
import com.youdao.note.utils.network.NetworkUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Request;

import org.json.JSONException;
import org.json.JSONObject;

class InstantLogReporter extends LogReporter {

    private static final String NAME_PREFIX = "Ynote-InstantLogReporter->";

    private static final String CACHE_FILE_FORMAT = "InstantLogReporter_cache_file_%s.log";

    /**
     * Reserved keys live in the same preferences as the log counts and are skipped when logs are
     * written out.
     */
    private static final String KEY_CACHE_VALID_TIME = LogMessageUnit.toReservedKey("cache_valid_time");

    private static final String KEY_HAS_LOG_CACHE = LogMessageUnit.toReservedKey("has_log_cache");

    /**
     * 86,400,000 ms.
     */
    private static final long ONE_DAY = TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS);

    private SharedPreferences mLogCache;

    private final String mName;

    /**
     * True while counts are waiting to be sent; it is volatile because doReport reads it without
     * holding mCacheLock.
     */
    private volatile boolean mHasLogCache;

    private Object mCacheLock = new Object();

    /**
     * End of the current day's cache window, the next local midnight; 0 means no window yet, so
     * the first addMultLogs starts one.
     */
    private volatile long mCacheValidTime;

    /**
     * Non-null while an upload is running; this keeps a second task from starting.
     */
    private LogReportTask mInnerTask;

    public InstantLogReporter(Context context, String name) {
        mName = name;
        String cacheFileName = NAME_PREFIX + mName;
        mLogCache = context.getSharedPreferences(cacheFileName, Context.MODE_PRIVATE);
        // Both flags are restored from disk, so counts cached before the process was restarted
        // still get sent.
        mHasLogCache = mLogCache.getBoolean(KEY_HAS_LOG_CACHE, false);
        mCacheValidTime = mLogCache.getLong(KEY_CACHE_VALID_TIME, 0);
    }

    @Override
    public void dump() {
        // Starts an upload only if counts are cached.
        doReport();
    }

    @Override
    public void clear() {
        synchronized (mCacheLock) {
            mHasLogCache = false;
            mCacheValidTime = 0;
            mLogCache.edit().clear().apply();
        }
    }

    @Override
    public void addMultLogs(LogType type, List<String[]> multValues) {
        long curTime = System.currentTimeMillis();
        // 1.存入缓存
        synchronized (mCacheLock) {
            SharedPreferences.Editor editor = mLogCache.edit();
            boolean cacheCleared = false;
            // 若未过当天0点不要重置日志总缓存，当某些系统时间更改或是时间错乱，忍着，等明天修复好之后再传！！！
            if (curTime > mCacheValidTime) {
                // 得重新弄个新的日志缓存了！
                mHasLogCache = false;
                editor.clear();
                cacheCleared = true;
                // 设置下一阶段的缓存有效期
                mCacheValidTime = getNextValidTime(curTime);
                editor.putLong(KEY_CACHE_VALID_TIME, mCacheValidTime);
            }

            // 首次添加日志，标记有日志缓存
            if (!mHasLogCache) {
                mHasLogCache = true;
                editor.putBoolean(KEY_HAS_LOG_CACHE, mHasLogCache);
            }

            // Parallel lists that fold duplicates within the batch; a batch of records a, b, a
            // gives keys [ka, kb] and counts [2, 1].
            List<String> allKeys = new ArrayList<String>();
            List<Integer> counts = new ArrayList<Integer>();
            // 统计在这次添加的日志中，重复的项,并组装内存中的日志缓存概要，
            for (String[] multValue : multValues) {
                // 得到日志的key
                String key = LogMessageUnit.toKey(type, multValue, 0, multValue.length);
                int idx = allKeys.indexOf(key);
                if (idx >= 0) {
                    counts.set(idx, counts.get(idx) + 1);
                } else {
                    allKeys.add(key);
                    counts.add(1);
                }
            }
            // 添加所有的日志，即更新日志的个数！
            int n = allKeys.size();
            for (int i = 0; i < n; i++) {
                String key = allKeys.get(i);
                // 得到当前日志的缓存个数统计
                int currentCount = cacheCleared ? 0 : mLogCache.getInt(key, 0);
                // 更新缓存的统计
                editor.putInt(key, counts.get(i) + currentCount);
            }
            editor.apply();
        }
        doReport();
    }

    private final long getNextValidTime(long curTime) {
        // Returns the start of curTime's local day plus ONE_DAY; 15:30 on any day gives 00:00 of
        // that day plus 24 hours.
        Calendar cal = new GregorianCalendar();
        cal.setTimeInMillis(curTime);
        return new GregorianCalendar(cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH),
                cal.get(Calendar.DATE)).getTimeInMillis() + ONE_DAY;
    }

    private void doReport() {
        // Only the main thread checks and creates the report task, so mInnerTask is not raced by
        // logging threads.
        if (mHasLogCache) {
            // 判断是否有检查任务，没有新建一个！
            ThreadUtils.executeInMainThread(new Runnable() {
                @Override
                public void run() {
                    checkReportTaskInMainThread();
                }
            });
        }
    }

    private void checkReportTaskInMainThread() {
        // With no network nothing starts; the next addMultLogs or dump call tries again.
        if (mInnerTask == null
                && YNoteApplication.getInstance().isNetworkAvailable()) {
            mInnerTask = new LogReportTask(mName);
            mInnerTask.execute();
        }
    }

    private class LogReportTask extends FilePostHttpRequest<Boolean> {
        private File mFile;

        private String mLogFilePath;

        public LogReportTask(String name) {
            super(NetworkUtils.getYNoteAPI("group/log", "android", null));
            // The path is fixed per reporter name, so a file left by a failed upload is found and
            // reused on the next try.
            mLogFilePath = LogReporter.getLogStorageDir().getAbsolutePath() + File.separator
                    + String.format(CACHE_FILE_FORMAT, name);
        }

        @Override
        protected void appendRequestHeader(Request.Builder requestBuilder) {
            // mFile is set by getTargetFile, so the headers are added only after a file exists;
            // parameters-length carries the file's byte size.
            if (mFile != null) {
                requestBuilder.header("Content-Type", getMimeType());
                requestBuilder.header("parameters-length", String.valueOf(mFile.length()));
            }
        }

        @Override
        protected String getMimeType() {
            return "application/ynote-stream";
        }

        @Override
        protected File getTargetFile() {
            File file = new File(mLogFilePath);
            if (file.exists()) {
                // A file is kept only if its last modification falls within the day before the
                // cache's valid-until time. A file written after that time, or more than a day
                // before it, is deleted and rebuilt.
                long dur = mCacheValidTime - file.lastModified();
                if (dur < 0 || dur > ONE_DAY) {
                    file.delete();
                }
            }
            if (!file.exists()) {
                // Building the file drains the cache, so a reused file already holds those logs
                // and the cache is left untouched.
                boolean result = genReportFile(file);
                if (!result) {
                    // 写入失败，如果有文件，就删除！
                    return null;
                }
            }
            if (file.exists()) {
                mFile = file;
            }
            return mFile;
        }

        @Override
        protected Boolean handleResponse(String response) throws Exception {
            // The response body is ignored; any response that reaches here counts as success.
            return true;
        }

        @Override
        protected void onSucceed(Boolean result) {
            super.onSucceed(result);
            File file = new File(mLogFilePath);
            file.delete();
            // The gate is cleared before the check, so records that arrived during the upload
            // start a new task right away.
            mInnerTask = null;
            if (mHasLogCache) {
                checkReportTaskInMainThread();
            }
        }

        @Override
        protected void onFailed(Exception e) {
            super.onFailed(e);
            // The file stays on disk, and the next doReport builds a new task that resends it.
            mInnerTask = null;
        }

        private boolean genReportFile(File file) {
            boolean result;
            Writer writer = null;
            try {
                writer = new BufferedWriter(new OutputStreamWriter(
                        new FileOutputStream(file), "UTF-8"), 512);
                // The output is one JSON object: the general fields, a comma, then the "attr"
                // array of log records.
                writer.write("{");
                result = writeGeneralParams(writer);
                if (result) {
                    writer.write(",");
                    result = writeReportLogs(writer);
                    writer.write("}");
                }
            } catch (IOException e) {
                result = false;
            } finally {
                IOUtils.closeQuietly(writer);
            }
            if (!result) {
                // A partly written file is removed, so a later attempt rebuilds it instead of
                // sending broken JSON.
                file.delete();
            }
            return result;
        }

        private boolean writeReportLogs(Writer writer) throws IOException {
            // 得到所有的日志相关参数
            Map<String, ?> all = null;
            // The snapshot and the clear happen in one locked step, so records added meanwhile
            // land in the fresh cache; the valid-until time is written back to keep the current
            // day's window.
            synchronized (mCacheLock) {
                if (mHasLogCache) {
                    all = mLogCache.getAll();
                    // 得重新弄个新的日志缓存了！
                    mHasLogCache = false;
                    // 将原有的日志缓存全部抛弃！
                    mLogCache.edit()
                                .clear()
                                .putBoolean(KEY_HAS_LOG_CACHE, mHasLogCache)
                                .putLong(KEY_CACHE_VALID_TIME, mCacheValidTime)
                                .apply();
                }
            }
            boolean result = true;
            if (all != null && !all.isEmpty()) {
                try {
                    writer.write("\"attr\":[");
                    boolean firstLog = true;
                    for (Map.Entry<String, ?> entry : all.entrySet()) {
                        String key = entry.getKey();
                        if (LogMessageUnit.isReservedKey(key)) {
                            continue;
                        }
                        // 如果日志的统计为零，也跳过！
                        int count = (Integer) entry.getValue();
                        if (count == 0) {
                            continue;
                        }
                        // 写入同一种日志的数据
                        JSONObject obj = new JSONObject();
                        // The key is decoded back into its field pairs, and the same object is
                        // written count times; a key counted 3 becomes three identical entries in
                        // the array.
                        Iterator<Map.Entry<String, String>> iter = LogMessageUnit.asUnit(key).iterator();
                        Map.Entry<String, String> pairs;
                        while (iter.hasNext()) {
                            pairs = iter.next();
                            obj.put(pairs.getKey(), pairs.getValue());
                        }
                        for (int i = 0; i < count; i++) {
                            if (firstLog) {
                                firstLog = false;
                            } else {
                                writer.write(",");
                            }
                            writer.write(obj.toString());
                        }
                    }
                    writer.write("]");
                } catch (JSONException e) {
                    result = false;
                }
            }
            return result;
        }

        private boolean writeGeneralParams(Writer writer) throws IOException {
            boolean result = true;
            YNoteApplication ynote = YNoteApplication.getInstance();
            LogRecorder recorder = ynote.getLogRecorder();
            // Device and app fields are collected here; a JSONException makes the whole file fail.
            JSONObject json = new JSONObject();
            try {
                json.put("imei", recorder.getIMEI());
                json.put("mid", recorder.getMid());

                json.put("net", recorder.getNetCondition());
                json.put("apn", recorder.getAPNName());
                json.put("login", recorder.getLoginMode());
                json.put("level", DeviceInfoUtils.getDeviceLevel());
                json.put("location", recorder.getInstallLocation());
                json.put("phoneVersion", "android");
                json.put("model", recorder.getModel());

                String vendor = ynote.getVendor();
                json.put("vendor", vendor);
                String firstVendor = ynote.getFirstInstallVendor();
                if (!TextUtils.isEmpty(firstVendor)) {
                    // When no first-install vendor is recorded, the current vendor stands in for
                    // it.
                    json.put("first_vendor", firstVendor);
                } else {
                    json.put("first_vendor", vendor);
                }
                json.put("keyfrom", ynote.getKeyFrom());

                WindowManager wm = (WindowManager) ynote.getSystemService(Context.WINDOW_SERVICE);
                DisplayMetrics dm = new DisplayMetrics();
                wm.getDefaultDisplay().getMetrics(dm);
                int w = dm.widthPixels;
                int h = dm.heightPixels;
                int dpi = dm.densityDpi;
                json.put("dpi", dpi);
                json.put("resolution", w + "*" + h);

                json.put("bg", ynote.inBackground());

                // 记录物理尺寸
                json.put("size", (1.0 * w / dpi) + "*" + (1.0 * h / dpi));
                json.put("os_arch", System.getProperty("os.arch"));
                json.put("cpu_abi", Build.CPU_ABI);
            } catch (JSONException e) {
                result = false;
            }
            if (result) {
                String str = json.toString().trim();
                // The outer braces are stripped so that genReportFile can add the attr member to
                // the same object; {"a":1} is written as "a":1.
                writer.write(str.substring(1, str.length() - 1));
            }
            return result;
        }
    }
}
