/*
 * Base for on-disk caches, each stored in a subfolder named by getDataName under a hidden root
 * folder in the application's store directory. Items are addressed by paths relative to that
 * subfolder, and saving and reading pass isCrypted to FileUtils so a subclass can switch to
 * encrypted storage. Static helpers prepare the root folder and move or copy content from the
 * older folder name. The constructor creates the data folder at once, so getDataName is called
 * before the subclass constructor body has run.
 */
package com.youdao.note.datasource.localcache;

import android.content.Context;

import com.youdao.note.YNoteApplication;
import com.youdao.note.data.ICacheable;
import com.youdao.note.utils.L;
import com.youdao.note.utils.io.FileUtils;

import java.io.File;
import java.io.IOException;

public abstract class AbstractLocalCache {
    
    private static final String ROOT_STORE = ".YoudaoNote";

    private static final String OLD_ROOT_STORE = "YoudaoNote";

    /**
     * The context must be the YNoteApplication itself, or the cast in the constructor throws.
     */
    private YNoteApplication mYNote = null;

    /**
     * Read on every file access.
     */
    protected boolean isCrypted = false;

    public AbstractLocalCache(Context context) {
        mYNote = (YNoteApplication) context;
        try {
            FileUtils.mkdir(getDataPath(), true);
        } catch (IOException e) {
            L.e(this, "Init cache dir failed", e);
        }
    }

    /**
     * init root cache dir.
     */
    public static boolean initRootCache(File storeDir) {
        boolean ret = true;
        
        // rename
        File oldRootStore = new File(storeDir, OLD_ROOT_STORE);
        File rootStore = new File(storeDir, ROOT_STORE);
        if (oldRootStore.exists() && oldRootStore.isDirectory() && !rootStore.exists()) {
            // The rename result is ignored; if it fails, the code below creates an empty root
            // instead.
            oldRootStore.renameTo(rootStore);
        }
        
        // init
        if (!rootStore.exists()) {
            ret = rootStore.mkdirs();
        } else if(!rootStore.isDirectory()) {
            FileUtils.deleteFile(rootStore);
            ret = rootStore.mkdirs();
        }
        
        // try to create .nomedia file to hide store dir
        if (ret) {
            File nomedia = new File(rootStore, ".nomedia");
            if (nomedia != null && !nomedia.exists()) {
                try {
                    nomedia.createNewFile();
                } catch (IOException e) {
                    L.e(AbstractLocalCache.class, "Failed to create ignore file.", e);
                }
            }
        }
        return ret;
    }

    /**
     * True only if copying the internal old folder succeeded. The external old folder's copy
     * result does not affect the return value, and that folder is deleted only if its copy succeeded.
     */
    public static boolean copyMemCacheToSDcard() {
        if (YNoteApplication.getInstance().getFilesDir() == null) {
            return false;
        }
        boolean ret = false;
        File oldRootStore = new File(YNoteApplication.getInstance().getFilesDir(), OLD_ROOT_STORE);
        File rootStore = new File(YNoteApplication.getInstance().getStoreDir(), ROOT_STORE);
        if (FileUtils.copyDirectory(oldRootStore, rootStore, false)) {
            ret = true;
        }
        // copy old folder in external storage
        File oldRootStoreExternal = new File(YNoteApplication.getInstance().getStoreDir(), OLD_ROOT_STORE);
        if (FileUtils.copyDirectory(oldRootStoreExternal, rootStore, false)) {
            FileUtils.deleteDirectory(oldRootStoreExternal);
        }
        return ret;
    }

    /**
     * Falls back to a fixed sdcard path when there is no store directory, and creates the root
     * folder if needed; the result has no trailing separator.
     */
    public String getYNoteCachePath() {
        String path;
        File file = mYNote.getStoreDir();
        if (file != null) {
            path = file.getPath();
        } else {
            path = "/mnt/sdcard/";
        }
        return getPathCreateIfNotExist(path + "/" + ROOT_STORE);
    }

    /**
     * The mkdirs result is ignored, so the path is returned even if it could not be created.
     */
    protected String getPathCreateIfNotExist(String pathStr) {
        File path = new File(pathStr);
        if (!path.isDirectory()) {
            path.mkdirs();
        }
        return path.getPath();
    }

    /**
     * Used for delete, exist, size and time lookups; save and read instead pass the plain path
     * together with isCrypted to FileUtils.
     */
    public String getAbsolutePath(String relativePath) {
        return FileUtils.getPath(isCrypted, getNotEncryptedAbsolutePath(relativePath));
    }

    /**
     * getDataPath ends with a separator, so relativePath should not start with one; with
     * "Resource" and "a/b" the result is <root>/.YoudaoNote/Resource/a/b.
     */
    private String getNotEncryptedAbsolutePath(String relativePath) {
        return getDataPath() + relativePath;
    }

    /**
     * Returns true whenever it returns; failures surface as IOException.
     */
    public boolean updateCacheItem(ICacheable item) throws IOException {
        String filePath = getNotEncryptedAbsolutePath(item.getRelativePath());
        FileUtils.saveToFile(isCrypted, filePath, item.getContentBytes());
        return true;
    }

    public boolean deleteCacheItem(String relativePath) throws IOException {
        String filePath = getAbsolutePath(relativePath);
        return FileUtils.deleteFile(filePath);
    }
    
    public boolean deleteCacheDir(String relativePath) throws IOException {
        String dirPath = getAbsolutePath(relativePath);
        return FileUtils.deleteDirectory(dirPath);
    }

    public byte[] getCacheItemAsBytes(String relativePath) throws IOException {
        String filePath = getNotEncryptedAbsolutePath(relativePath);
        return FileUtils.readFromFileAsBytes(isCrypted, filePath);
    }
    
    protected String getCacheItemAsString(String relativePath) throws IOException {
        String filePath = getNotEncryptedAbsolutePath(relativePath);
        return FileUtils.readFromFileAsStr(isCrypted, filePath);
    }
    
    public boolean exist(String relativePath) {
        boolean ret = false;
        String filePath = getAbsolutePath(relativePath);
        ret = FileUtils.exist(filePath);
        return ret;
    }
    
    public long getFileSize(String relativePath){
        return FileUtils.getFileSize(getAbsolutePath(relativePath));
    }

    public long getFileModifiedTime(String relativePath) {
        return FileUtils.getFileModifiedTime(getAbsolutePath(relativePath));
    }
    
    /**
     * Deletes the subclass's whole folder, the folder included; within this class only the
     * constructor creates it again.
     */
    public boolean clearCache() {
        return FileUtils.deleteDirectory(getDataPath());
    }

    protected abstract String getDataName();
    
    /**
     * Rebuilt on every call, which also repeats the root folder check in getYNoteCachePath.
     */
    public String getDataPath() {
        StringBuilder pathBuilder = new StringBuilder(getYNoteCachePath());
        pathBuilder.append(File.separatorChar);
        pathBuilder.append(getDataName());
        pathBuilder.append(File.separatorChar);
        return pathBuilder.toString();
    }
}
