/*
 * Imports notes from a notepad database under ROOT_PATH through one static instance that
 * beginImport creates, doImport uses and endImport discards. doImport copies the user's database
 * to a per-account cache path, then runs four batch importers in sequence against that copy. The
 * package-level static helpers give those importers the shared open database, the success and
 * failure counters, and file lookups under the user folder, all read from the current instance.
 * Each phase's progress is scaled into one overall value for the caller's listener. After the
 * phases the copy is closed and deleted, and a log note summarizing imported and failed notes is
 * generated.
 */
package com.youdao.note.v4.ttnotepad;

import android.database.sqlite.SQLiteDatabase;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.utils.StringUtils;
import com.youdao.note.utils.UIUtilities;
import com.youdao.note.utils.io.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TTNotepadImporter implements TTDataSchema
{
    /**
     * Holds the importer for the current run; only doImport checks it first, so the other static
     * helpers throw NullPointerException if called before beginImport or after endImport.
     */
    private static TTNotepadImporter mInstance = null;
    
    /**
     * 批量导入的步骤
     */
    public static final int IMPORT_STEP = 4;
    
    /**
     * 进度条回调接口
     */
    public static interface ProgressListener
    {
        /**
         * 对进度条进行赋值
         * @param progress 赋值的数据，0.0 -- 1.0
         */
        void setProgress(float progress);
    };
    
    public static String getUserDirPath(String importName)
    {
        // Without a login name the folder "source" is used, e.g. importName "foo" gives ROOT_PATH
        // + "foo/".
        String dirName = (importName != null ? importName : "source");
        return ROOT_PATH + dirName + File.separator;
    }
    
    public static String getUserDBPath(String importName)
    {
        // The constructor builds mDBPath the same way, so both must keep the same file name inside
        // the user folder.
        return getUserDirPath(importName) + ".notepad.db";
    }
    
    public static boolean checkUserDBExist(String importName)
    {
        return new File(getUserDBPath(importName)).exists();
    }
    
    public static String getUserDBCopyPath(String importName, String userName, Boolean isHwAccount)
    {
        String safeName = (importName != null ? importName : "source");
        // The account-kind marker keeps copies apart for the same user name with different account
        // types, e.g. user "u", HW account, null import name gives the folder "u$HW$source"; a
        // null isHwAccount throws on unboxing.
        String cacheDirName = userName + (isHwAccount ? "$HW$" : "$YN$") + safeName;
        return FileUtils.getCacheStorage() + "temp/ttnotepad/" + cacheDirName + File.separator + ".notepad.db";
    }
    
    public static boolean checkUserDBCopyExist(String importName, String userName, Boolean isHwAccount)
    {
        return new File(getUserDBCopyPath(importName, userName, isHwAccount)).exists();
    }
    
    /**
     * 初始化函数
     * <p>在进行一次导入之前必须调用</p>
     * <p>一个导入过程从调用beginImport开始，以调用endImport过程结束，在导入过程中必须在调用beginImport进行
     * 初始化，保证导入过程中beginImport、doImport、endImport三个方法的调用次数关系为1:[1--n]:1</p>
     * @param importName  导入名称，如果无登录名需要传入null
     * @param userName    导入使用的数据库对应的用户名
     * @param isHwAccount 导入用户是否为华为账号
     * @param prgsLsnr    进度条回调设置
     */
    public static void beginImport(String importName, String userName, Boolean isHwAccount, ProgressListener prgsLsnr)
    { 
        // Each call starts a fresh run with new paths, an empty failure list and a zero count; the
        // listener may be null because the phase wrapper checks it.
        mInstance = new TTNotepadImporter(importName, userName, isHwAccount);
        mInstance.mPrgsListener = prgsLsnr;
        mInstance.mFailedNoteList = new ArrayList<FailedNoteInfo>();
        mInstance.mTotalImportCount = 0;
    }
    
    /**
     * <p>导入核心函数，导入逻辑从这里开始</p>
     * <p>本方法必须在beginImport之后调用，如果不调用beginImport则会抛出IllegalStateException异常</p>
     * <p>导入逻辑进行时会不断调用ProgressListener.setProgress，调用此方法也意味着一个导入的开始。</p>
     * @param hasFinished 是否继续之前的导入，false时会先将用户数据库复制一份再导入，true时直接使用已有的副本
     */
    public static void doImport(boolean hasFinished)
    {
        checkImporterState();
        
        // If the original database is missing, the call does nothing and no log note is written.
        if (mInstance.checkUserDBExist()) {
            // copy the user db
            if (!hasFinished)
            {
                try
                {
                    FileUtils.copyFile(mInstance.mDBPath, mInstance.mDBCopyPath);
                }
                catch (Exception e)
                {
                    // A failed copy shows a toast and ends this call before any phase runs.
                    UIUtilities.showToastInServiceIfNeed(YNoteApplication.getInstance(), R.string.tt_copy_db_fail);
                    return;
                }
                
            }
            // inner import
             if (mInstance.checkDBCopyExist()) {
                 mInstance.doInnerImport();
            }
        }
    }
    
    /**
     * <p>导入完成后的清理函数，清理逻辑从这里开始</p>
     * <p>本方法必须在beginImport之后调用</p>
     * <p>清理逻辑中会将初始化时的参数置空，并关闭数据库。</p>
     */
    public static void endImport()
    {
        mInstance.mPrgsListener = null;
        mInstance.mFailedNoteList = null;
        mInstance.mTotalImportCount = 0;
        
        // Closes the database only if a phase opened it and doInnerImport did not already close
        // it; afterwards every static helper fails until beginImport runs again.
        if (mInstance.mDatabase != null)
        {
            mInstance.mDatabase.close();
            mInstance.mDatabase = null;
        }
        
        mInstance = null;
    }
    
    /**
     * Prefix, ending with a separator, for every relative path resolved by checkFileExist,
     * checkNonDirFileLength and getFile.
     */
    private final String mUserDir;
    
    private final String mDBPath;
    private final String mDBCopyPath;
    private final String mImportName;
    
    /**
     * Index of the running phase, written by the loop in doInnerImport and read by the progress
     * wrapper to offset that phase's fraction.
     */
    private int mCurStep;
    
    private ProgressListener mPrgsListener;
    
    private SQLiteDatabase mDatabase = null;
    
    /**
     * Opened on first use and shared by all phases until the copy is deleted or endImport closes it.
     */
    static SQLiteDatabase getReadWriteDatabase()
    {
        if (mInstance.mDatabase == null)
        {
            // Opens the cache copy, never the user's original file, so any writes by the phases go
            // to the copy.
            mInstance.mDatabase = SQLiteDatabase.openDatabase(mInstance.mDBCopyPath, null, SQLiteDatabase.OPEN_READWRITE);
        }
        
        return mInstance.mDatabase;
    }
    
    /**
     * Notes counted across all phases; the log reports this total minus the failed count as
     * successes, so failed notes must also be counted here.
     */
    private int mTotalImportCount;
    private List<FailedNoteInfo> mFailedNoteList;
    
    static void addImportTotalCount(int delta)
    {
        mInstance.mTotalImportCount += delta;
    }
    
    static void addImportFailedNoteInfo(FailedNoteInfo note)
    {
        mInstance.mFailedNoteList.add(note);
    }
    
    static boolean checkFileExist(String path)
    {
        File testFile = new File(mInstance.mUserDir + path);
        return testFile.exists();
    }
    
    static long checkNonDirFileLength(String path)
    {
        File testFile = new File(mInstance.mUserDir + path);
        // -1 marks a missing file, keeping it distinct from an existing empty file of length 0.
        return testFile.exists() ? testFile.length() : -1;
    }
    
    static String checkImageExistWithoutExtentsion(String pathWithoutExt)
    {
        int len = SUPPORTED_IMG_EXTENSION.length;
        // Extensions are tried in array order and the first existing file wins, so earlier entries
        // take priority when several exist; null when none exists.
        for (int ix = 0; ix < len; ++ix)
        {
            String curExt = SUPPORTED_IMG_EXTENSION[ix];
            
            String testPath = pathWithoutExt + curExt;
            
            if (checkFileExist(testPath))
            {
                return curExt;
            }
        }
        return null;
    }
    
    static File getFile(String localName)
    {
        return new File(mInstance.mUserDir + localName);
    }
    
    private static void checkImporterState()
    {
        if (mInstance == null)
        {
            throw new IllegalStateException("TTNotepadImporter is not initialed, use this after calling beginImport");
        }
    }
    
    private TTNotepadImporter(String importName, String userName, Boolean isHwAccount)
    {
        mImportName = importName;
        mUserDir = getUserDirPath(mImportName);
        mDBPath = mUserDir + ".notepad.db";
        mDBCopyPath = getUserDBCopyPath(importName, userName, isHwAccount);
    }
    
    private boolean checkUserDBExist()
    {
        return new File(mDBPath).exists();
    }
    
    private boolean checkDBCopyExist()
    {
        return new File(mDBCopyPath).exists();
    }
    
    private boolean deleteDBCopy()
    {
        return new File(mDBCopyPath).delete();
    }
    
    private void doInnerImport()
    {
        // Maps a phase's own 0..1 progress onto the whole run.
        ProgressListener phasePrgsLsnr = new ProgressListener() {

            @Override
            public void setProgress(float progress)
            {
                if (mPrgsListener != null) {
                    // E.g. the third phase (mCurStep 2) at 0.5 reports (2 + 0.5) / 4 = 0.625, and
                    // the last phase at 1.0 reports 1.0.
                    mPrgsListener.setProgress((mCurStep + progress) / IMPORT_STEP);
                }
            }            
        };
        
        TTBaseBatchesImporter[] ttBaseImporters = {
                new TTCommonBatchesImporter(),
                new TTItemBatchesImport(),
                new TTPageBatchesImporter(),
                new TTGIFBatchesImporter() };

        // Thread.interrupted() is checked only after a phase returns, so a running phase finishes
        // first; the call also clears the interrupt flag.
        for (mCurStep = 0; mCurStep < ttBaseImporters.length; ++mCurStep) {
            ttBaseImporters[mCurStep].doImport(phasePrgsLsnr);
            
            if (Thread.interrupted()) {
                break;
            }            
        }
        
        // This cleanup and the log note run whether the loop finished or was interrupted; the
        // database is closed before its file is deleted.
        TTLabelMap.clean();
        TTNotebookMap.clean();
        if (mDatabase != null)
        {
            mDatabase.close();
            mDatabase = null;
        }
        // With the copy gone, a later doImport(true) finds no copy and imports nothing.
        deleteDBCopy();
        generateLogNote();
    }

    private void generateLogNote()
    {
        TTConvertedSource logSrc = new TTConvertedSource();
        YNoteApplication curApp = YNoteApplication.getInstance();
        logSrc.setTitle(String.format(
                curApp.getString(R.string.tt_import_log_title), 
                StringUtils.getPrettyTime(System.currentTimeMillis())));
        logSrc.addContent(String.format(
                curApp.getString(R.string.tt_import_log_part1),
                (mInstance.mImportName != null ? mInstance.mImportName:curApp.getString(R.string.tt_unlogin_account_name))    ));
        
        // Successes are the total minus the failures, e.g. total 10 with 2 failed fills the
        // summary with 8 and 2.
        int failedCount = mInstance.mFailedNoteList.size();
        logSrc.addContent(String.format(
                curApp.getString(R.string.tt_import_log_part2),
                mInstance.mTotalImportCount - failedCount, failedCount));
        
        if (failedCount > 0)
        {
            logSrc.addContent(curApp.getString(R.string.tt_import_log_part3));
            
            String fmtStr = curApp.getString(R.string.tt_import_log_item);
            
            // Failed notes are numbered from 1, each with its title and formatted modify time.
            for (int ix = 0; ix < failedCount; ++ix)
            {
                FailedNoteInfo failedNote = mInstance.mFailedNoteList.get(ix);
                logSrc.addContent(String.format(fmtStr, ix + 1, failedNote.title, 
                        StringUtils.getPrettyTime(failedNote.modifyTime)));
            }
        }
            
        TTImportNoteGenerator noteGenerator = new TTImportNoteGenerator();
        // The log note goes through the same generator as imported notes, passed as a one-element
        // array.
        noteGenerator.generatorFromTTNote(new TTConvertedSource[]{logSrc});
    }
    
    /**
     * Fields have no accessors and are set directly by package code.
     */
    public static class FailedNoteInfo
    {
        String title;
        long modifyTime;
    }
}
