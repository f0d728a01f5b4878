/*
 * Keeps two append-only text logs per user under the app's external files directory: an operation
 * log fed by the note and notebook event methods, and a crash log fed by crashLogPrint. Every line
 * starts with a yyMMddHHmmss timestamp from one shared formatter. When a log is opened, one larger
 * than 1 MiB is deleted and restarted with a header of user id and device condition. opReport and
 * crashReport gzip a log and upload it as a multipart POST; on success the writer is closed, the
 * log and its .zip copy are deleted, and a fresh log is opened.
 */
package com.youdao.note.utils;

import android.text.TextUtils;

import com.youdao.note.LogRecorder;
import com.youdao.note.YNoteApplication;
import com.youdao.note.data.NoteBook;
import com.youdao.note.data.NoteMeta;
import com.youdao.note.task.network.base.MultipartPostHttpRequest;
import com.youdao.note.utils.io.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.GZIPOutputStream;

public class OpLogRecorder {
    /**
     * File extensions of the crash and operation logs; each is also the multipart parameter name
     * and the suffix of the uploaded file name.
     */
    private static final String CRLOG = ".acr";
    private static final String OPLOG = ".adr";
    public static final int BUFFERSIZE = 1024;

    private static final String USER_DEL_NOTE = "[usr]del note ";

    private static final String USER_ADD_NOTE = "[usr]add note ";

    private static final String USER_MOVE_NOTE = "[usr]mv note ";

    private static final String USER_UPDATE_NOTE = "[usr]update note ";

    private static final String USER_DEL_NOTEBOOK = "[usr]del noteBook ";

    private static final String USER_ADD_NOTEBOOK = "[usr]add noteBook ";

    private static final String USER_RENAME_NOTEBOOK = "[usr]rename noteBook ";

    private static final String SYNC_DEL_NOTE = "[sync]del note ";

    private static final String SYNC_ADD_NOTE = "[sync]add note ";

    private static final String SYNC_MOVE_NOTE = "[sync]mv note ";

    private static final String SYNC_UPDATE_NOTE = "[sync]update note ";

    private static final String SYNC_DEL_NOTEBOOK = "[sync]del noteBook ";

    private static final String SYNC_ADD_NOTEBOOK = "[sync]add noteBook ";

    private static final String SYNC_UPDATE_NOTEBOOK = "[sync]update noteBook ";

    private static final String DATA_DEL_NOTE = "[datas]del note ";

    private static final String DATA_INSERT_OR_UPDATE_NOTE = "[datas]update note ";

    private static final String DATA_MOVE_NOTE = "[datas]mv note ";

    private static final String DATA_DEL_NOTEBOOK = "[datas]del noteBook ";

    private static final String DATA_INSERT_OR_UPDATE_NOTEBOOK = "[datas]update noteBook ";

    private static final String HY_PUSH_BIND = "[hy] bind push server ";

    private static final String OPLOG_UPLOAD_URL = "https://crash-report.example/crash/upload";

    /**
     * Checked only when a log is opened, so a log may grow past this limit while it stays open.
     */
    private static final Long LOGFILE_SPACE_LIMIT = 1048576l; // 1024*1024 = 1M

    private String logFileName;

    private String crashFileName;

    /**
     * Appending writer for the operation log; it is not replaced when opening fails, which is why
     * every writer method checks onRecord, cleared on that failure.
     */
    private PrintWriter logPrint = null;

    private PrintWriter crLogPrint = null;

    /**
     * Static, so at most one operation-log upload is pending across all instances; cleared in
     * opReport and set again in UploadLogTask.onPostExecute.
     */
    private static boolean opReportAvaiable = true;

    /**
     * Set back to true when a crash upload finishes; crashReport itself does not check it.
     */
    public static boolean crReportAvaiable = true;

    /**
     * Base file names of the two logs, joined with the extensions above.
     */
    private String opLogString = "kcbd537f7f621ae1x6";

    private String crashLogString = "f7f621kcbae1xd53";

    /**
     * Gates every operation-log write and opReport; crashLogPrint does not look at it.
     */
    private boolean onRecord = true;

    private LogRecorder logRecorder = null;

    private String usrId = null;

    /**
     * Formatter and Date reused for every timestamp; both are mutable and SimpleDateFormat is not
     * thread-safe, so they are touched only inside the synchronized time methods.
     */
    private SimpleDateFormat sdf = null;

    private Date mDate = null;

    /**
     * The operation log is opened before the crash log; each init resolves the directory through
     * getLogDirName, which also refreshes usrId before the header is written.
     */
    public OpLogRecorder(LogRecorder logRecorderIn) {
        logRecorder = logRecorderIn;
        sdf = new SimpleDateFormat("yyMMddHHmmss");
        mDate = new Date();
        opLogInit();
        crashLogInit();

    }

    /**
     * Builds the external files dir plus "/YNoteFiles/" plus the user id with dots replaced by
     * underscores, creating it if missing; for the id "a.b" the last part is "a_b". It reloads
     * usrId as a side effect, so it must run before that field is read.
     */
    public String getLogDirName() {

        getUserId();
        String sdCardDir, logDirName;

        sdCardDir = YNoteApplication.getInstance().getExFileDir()
                .getPath();
        logDirName = sdCardDir + "/YNoteFiles";

        logDirName += "/" + usrId.replace(".", "_");
        File logdir = new File(logDirName);
        if (!logdir.exists()) {
            logdir.mkdirs();
        }

        return logDirName;
    }

    /**
     * Opens the operation log for appending with auto-flush, so each println reaches the file at
     * once. A missing file, or one over LOGFILE_SPACE_LIMIT that gets deleted, counts as new and
     * receives the header.
     */
    public void opLogInit() {

        boolean lgFileExists = true;
        logFileName = getLogDirName() + "/" + opLogString + OPLOG;
        File logFile = new File(logFileName);
        if (!logFile.exists()) {
            lgFileExists = false;
        } else {
            if (logFile.length() > LOGFILE_SPACE_LIMIT) {
                logFile.delete();
                lgFileExists = false;
            }
        }
        try {
            logPrint = new PrintWriter(new FileWriter(logFileName, true), true);

            if (lgFileExists == false) {
                // Goes through logPrint, so the header is dropped if recording was switched off
                // earlier.
                logPrint("\nuser id: " + usrId + "\n"
                        + logRecorder.dumpDeviceCondition());
            }

        } catch (IOException e) {

            // Stops all operation-log writes, since logPrint was not replaced by a working writer.
            RecordOff();
        }
    }

    /**
     * Uses the logged-in user id, falling back to LogRecorder's IMEI when the id is empty or
     * equals the not-logged-in value.
     */
    public void getUserId() {
        usrId = YNoteApplication.getInstance().getUserId_2();
        if (TextUtils.isEmpty(usrId) || "unlogin@unlogin".equals(usrId) ) {
            usrId = logRecorder.getIMEI();
        }
    }

    public String getLogFileName() {
        return logFileName;
    }

    public void RecordOn() {
        onRecord = true;
    }

    public void RecordOff() {
        onRecord = false;
    }

    /**
     * Writes a raw line after the timestamp; the typed methods below do the same with a fixed tag
     * such as [usr], [sync] or [datas] followed by the item's identity string.
     */
    public void logPrint(String op) {
        if (onRecord) {
            logPrint.println(getCurrentTime() + op);
        }
    }

    public void logSyncPrint(String op) {
        if (onRecord) {
            logPrint.println(getCurrentTime() + "[sync]" + op);
        }
    }

    public void userDelNote(NoteMeta noteMeta) {
        if (onRecord) {
            logPrint.println(getCurrentTime() + USER_DEL_NOTE + noteMeta.getIdentityString());
        }
    }

    public void userAddNote(NoteMeta noteMeta) {
        if (onRecord) {
            logPrint.println(getCurrentTime() + USER_ADD_NOTE + noteMeta.getIdentityString());
        }
    }

    public void userMoveNote(NoteMeta noteMeta) {
        if (onRecord) {
            logPrint.println(getCurrentTime() + USER_MOVE_NOTE + noteMeta.getIdentityString());
        }
    }

    public void userUpdateNote(NoteMeta noteMeta) {
        if (onRecord) {
            logPrint.println(getCurrentTime() + USER_UPDATE_NOTE + noteMeta.getIdentityString());
        }
    }

    public void userDelNoteBook(NoteBook noteBook) {
        if (onRecord) {
            logPrint.println(getCurrentTime() + USER_DEL_NOTEBOOK + noteBook.getIdentityString());
        }
    }

    public void userAddNoteBook(NoteBook noteBook) {
        if (onRecord) {
            logPrint.println(getCurrentTime() + USER_ADD_NOTEBOOK + noteBook.getIdentityString());
        }
    }

    public void userReNameNoteBook(NoteBook noteBook) {
        if (onRecord) {
            logPrint.println(getCurrentTime() + USER_RENAME_NOTEBOOK + noteBook.getIdentityString());
        }
    }

    public void syncDelNote(NoteMeta noteMeta) {
        if (onRecord) {
            logPrint.println(getCurrentTime() + SYNC_DEL_NOTE + noteMeta.getIdentityString());
        }
    }

    public void syncAddNote(NoteMeta noteMeta) {
        if (onRecord) {
            logPrint.println(getCurrentTime() + SYNC_ADD_NOTE + noteMeta.getIdentityString());
        }
    }

    public void syncMoveNote(NoteMeta noteMeta) {
        if (onRecord) {
            logPrint.println(getCurrentTime() + SYNC_MOVE_NOTE + noteMeta.getIdentityString());
        }
    }

    public void syncUpdateNote(NoteMeta noteMeta) {
        if (onRecord) {
            logPrint.println(getCurrentTime() + SYNC_UPDATE_NOTE + noteMeta.getIdentityString());
        }
    }


    public void syncDelNoteBook(NoteBook noteBook) {
        if (onRecord) {
            logPrint.println(getCurrentTime() + SYNC_DEL_NOTEBOOK + noteBook.getIdentityString());
        }
    }

    public void syncAddNoteBook(NoteBook noteBook) {
        if (onRecord) {
            logPrint.println(getCurrentTime() + SYNC_ADD_NOTEBOOK + noteBook.getIdentityString());
        }
    }

    public void syncUpdateNoteBook(NoteBook noteBook) {
        if (onRecord) {
            logPrint.println(getCurrentTime() + SYNC_UPDATE_NOTEBOOK + noteBook.getIdentityString());
        }
    }

    public void dataDelNote(NoteMeta noteMeta) {
        if (onRecord) {
            logPrint.println(getCurrentTime() + DATA_DEL_NOTE + noteMeta.getIdentityString());
        }
    }

    public void dataInsertOrUpdateNote(NoteMeta noteMeta) {
        if (onRecord) {
            logPrint.println(getCurrentTime() + DATA_INSERT_OR_UPDATE_NOTE + noteMeta.getIdentityString());
        }
    }

    public void dataMoveNote(NoteMeta noteMeta) {
        if (onRecord) {
            logPrint.println(getCurrentTime() + DATA_MOVE_NOTE + noteMeta.getIdentityString());
        }
    }

    public void dataDelNoteBook(NoteBook noteBook) {
        if (onRecord) {
            logPrint.println(getCurrentTime() + DATA_DEL_NOTEBOOK + noteBook.getIdentityString());
        }
    }

    public void dataInsertOrUpdateNoteBook(NoteBook noteBook) {
        if (onRecord) {
            logPrint.println(getCurrentTime() + DATA_INSERT_OR_UPDATE_NOTEBOOK + noteBook.getIdentityString());
        }
    }

    public void bindHyPushServerFailed(String failedReason) {
        if (onRecord) {
            logPrint.println(getCurrentTime() + HY_PUSH_BIND + failedReason);
        }
    }

    /**
     * Both time methods refresh the shared Date under the instance lock; this one appends a space
     * so following text is separated from the 12-digit stamp.
     */
    public synchronized String getCurrentTime() {
        mDate.setTime(System.currentTimeMillis());
        return sdf.format(mDate) + " ";
    }

    /**
     * Bare 12-digit stamp used inside upload file names.
     */
    public synchronized String getCurRawTime() {
        mDate.setTime(System.currentTimeMillis());
        return sdf.format(mDate);
    }

    /**
     * Streams logFile into a gzip file in 1024-byte chunks; finish writes the gzip trailer.
     * Returns false on any exception, in which case a partial zip file may remain. Closing the
     * gzip stream closes os as well.
     */
    public boolean compress(String logFile, String zipLogFile) {
        boolean result = false;

        FileInputStream is = null;
        FileOutputStream os = null;
        GZIPOutputStream gos = null;
        try {
            is = new FileInputStream(new File(logFile));
            os = new FileOutputStream(new File(zipLogFile));
            gos = new GZIPOutputStream(os);
            byte[] data = new byte[BUFFERSIZE];
            int count;
            while ((count = is.read(data, 0, BUFFERSIZE)) != -1) {
                gos.write(data, 0, count);
            }
            gos.finish();
            gos.flush();
            result = true;

        } catch (Exception e) {
        } finally {
            IOUtils.closeQuietly(is);
            IOUtils.closeQuietly(gos);
            IOUtils.closeQuietly(os);
        }
        return result;
    }

    /**
     * Starts an upload only when recording is on and no operation-log upload is pending, then
     * clears the flag until the task finishes. The zip is sent when compression succeeds,
     * otherwise the raw log; the remote name is user id, underscore, raw time, then ".zip.adr" or
     * ".adr".
     */
    public synchronized void opReport() {

        if (onRecord && opReportAvaiable) {

            opReportAvaiable = false;
            UploadLogTask uploadLogTask = null;
            // Refreshes usrId so the upload name matches the current login.
            getUserId();
            String zipLogFile = logFileName + ".zip";
            if (compress(logFileName, zipLogFile)) {
                uploadLogTask = new UploadLogTask(zipLogFile, usrId + "_" + getCurRawTime() + ".zip" + OPLOG);
            } else {
                uploadLogTask = new UploadLogTask(logFileName, usrId + "_" + getCurRawTime() + OPLOG);
            }
            if (uploadLogTask != null) {
                uploadLogTask.execute();
            }
        }
    }

    /**
     * Mirrors opLogInit for the crash log, except that an IOException leaves crLogPrint unset and
     * recording on; crashLogPrint checks the writer for null instead.
     */
    public void crashLogInit() {

        boolean lgFileExists = true;
        crashFileName = getLogDirName() + "/" + crashLogString + CRLOG;
        File logFile = new File(crashFileName);
        if (!logFile.exists()) {
            lgFileExists = false;
        } else {
            if (logFile.length() > LOGFILE_SPACE_LIMIT) {
                logFile.delete();
                lgFileExists = false;
            }
        }
        try {
            crLogPrint = new PrintWriter(new FileWriter(crashFileName, true), true);

            if (lgFileExists == false) {
                crashLogPrint("\nuser id: " + usrId + "\n"
                        + logRecorder.dumpDeviceCondition());
            }

        } catch (IOException e) {

        }
    }

    public void crashLogPrint(String ex) {
        if (crLogPrint != null) {
            crLogPrint.println(getCurrentTime() + ex);
        }
    }

    /**
     * Multipart upload of one operation log file; mFile stays null when the source file does not
     * exist.
     */
    private class UploadLogTask extends MultipartPostHttpRequest<Boolean> {

        protected File mFile;
        protected String mFileName;


        public UploadLogTask(String srcFileName, String desFileName) {
            super(OPLOG_UPLOAD_URL, true);
            mFileName = desFileName;
            File file = new File(srcFileName);
            if (file.exists()) {
                mFile = file;
            }
        }

        @Override
        protected File getTargetFile() {
            return mFile;
        }

        @Override
        protected String getTargetFileName() {
            return mFileName;
        }

        @Override
        protected String getTargetFileParamName() {
            return OPLOG;
        }

        @Override
        protected Boolean handleResponse(String response) throws Exception {
            L.d(this, "Got reponse for oplog report." + response);
            return Boolean.TRUE;
        }

        @Override
        protected void onSucceed(Boolean result) {

            if (logPrint != null) {
                logPrint.close();
            }
            File logfile = new File(logFileName);
            if (logfile.exists()) {
                logfile.delete();
            }
            File logfile1 = new File(logFileName + ".zip");
            if (logfile1.exists()) {
                logfile1.delete();
            }
            opLogInit();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            OpLogRecorder.opReportAvaiable = true;
        }
    }

    /**
     * Same flow as UploadLogTask but for the crash log, sent under the .acr parameter.
     */
    private class UploadCrashLogTask extends MultipartPostHttpRequest<Boolean> {

        protected File mFile;
        protected String mFileName;

        public UploadCrashLogTask(String srcFileName, String desFileName) {
            super(OPLOG_UPLOAD_URL, true);
            mFileName = desFileName;
            File file = new File(srcFileName);
            if (file.exists()) {
                mFile = file;
            }
        }

        @Override
        protected File getTargetFile() {
            return mFile;
        }

        @Override
        protected String getTargetFileName() {
            return mFileName;
        }

        @Override
        protected String getTargetFileParamName() {
            return CRLOG;
        }

        @Override
        protected Boolean handleResponse(String response) throws Exception {
            L.d(this, "Got reponse for crash log report." + response);

            return Boolean.TRUE;
        }

        @Override
        protected void onSucceed(Boolean result) {

            if (crLogPrint != null) {
                crLogPrint.close();
            }
            File logfile = new File(crashFileName);
            if (logfile.exists()) {
                logfile.delete();
            }
            File logfile1 = new File(crashFileName + ".zip");
            if (logfile1.exists()) {
                logfile1.delete();
            }
            crashLogInit();
            logRecorder.resetNotReportCrashTimes();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            OpLogRecorder.crReportAvaiable = true;
        }
    }

    /**
     * Compresses and uploads the crash log like opReport, with no recording or pending-upload
     * check. With async false it returns syncExecute's result; otherwise the task is started and
     * true is returned at once.
     */
    public synchronized boolean crashReport(boolean async) {

        UploadCrashLogTask uploadLogTask = null;
        getUserId();
        String zipLogFile = crashFileName + ".zip";
        if (compress(crashFileName, zipLogFile)) {
            uploadLogTask = new UploadCrashLogTask(zipLogFile, usrId + "_" + getCurRawTime() + ".zip" + CRLOG);
        } else {
            uploadLogTask = new UploadCrashLogTask(crashFileName, usrId + "_" + getCurRawTime() + CRLOG);
        }
        if (uploadLogTask != null) {
            if (!async) {
                return uploadLogTask.syncExecute();
            } else {
                uploadLogTask.execute();
            }
        }
        return true;
    }

}
