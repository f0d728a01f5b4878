/*
 * Reads and writes local cache files through native methods, keeping both a plain path and an
 * ecpPath for each item. saveToFile writes to a ".tmp" sibling of the plain path and has the
 * native side verify it against a 24-byte hash. Only after that check passes is the temp file
 * renamed onto ecpPath, and any plain file is then removed. readFromFile prefers the ecpPath file
 * over the plain one and tells the native reader which kind it is reading.
 */
package com.youdao.note.datasource.localcache;

import com.youdao.note.LogRecorder;
import com.youdao.note.YNoteApplication;
import com.youdao.note.utils.io.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * Each instance must be built with the application, from which it takes the log recorder.
 */
public class YNoteFileHelper {      

    /**
     * saveNative fills the md5 buffer that checkSaveStatus then checks the written file against.
     * readNative fills a buffer the caller sized to the file length.
     */
    private native int saveNative(String path, byte[] buffer, byte[] md5);
    private native int checkSaveStatus(String file_path, byte[] md5);
    private native int readNative(int isCrypted, String path, byte[] buffer);

    private native int getWindowSize(String path);

    /**
     * Multiplier for MIN_WINDOW_SIZE. For example, setWriteWindowSize(3) makes getWriteWindowSize
     * return 150000.
     */
    private int windowSize = 1;
    public final static String sTemp = ".tmp";

    private YNoteApplication mYNote;
    private LogRecorder mLogRecoder;
    /**
     * Size of the hash buffer handed to saveNative and checkSaveStatus.
     */
    private static int HEAD_SIZE = 24;

    private static int MIN_WINDOW_SIZE = 50000;

    /**
     * Private so that callers must go through the constructor that supplies the application.
     */
    private YNoteFileHelper(){
    }

    public YNoteFileHelper(YNoteApplication yNote){
        mYNote = yNote;
        mLogRecoder = mYNote.getLogRecorder();
    }

    public void saveToFile(String path, String ecpPath, byte[] bytes) throws IOException{
        File file = new File(path);
        File ecpFile = new File(ecpPath);
        File tmpFile = new File(path + sTemp);
        String exist = null;
        // The existing file is looked up before writing, because the plain file must still be
        // deleted after a successful rename.
        if(ecpFile.exists()){
            exist = ecpPath;
        }
        else if(file.exists()){
            exist = path;
        }
        FileUtils.createNewFile(tmpFile);
        int checkCode = 0;
        int count = 3;
        byte[] hash = new byte[HEAD_SIZE];
        int exitCode;
        // Retries only when the verification fails, up to 3 attempts in total. A failed first
        // write leaves checkCode at 0, so the loop stops and the exitCode error is thrown below.
        do {
            exitCode = saveNative(path + sTemp, bytes, hash);
            if (exitCode == 0) {
                checkCode = checkSaveStatus(path + sTemp, hash);
            }
        }
        while (checkCode != 0 && --count > 0);
        if(exitCode == 0 && checkCode == 0){
	        // The verified temp file becomes the ecpPath file. If the rename fails, the temp file
	        // is removed and the old files are left untouched.
	        if (!tmpFile.renameTo(ecpFile)) {
	            tmpFile.delete();
	            throw new IOException("Write Local Cache Error: rename failed!");
	        }
	        // Once the ecpPath copy is in place, a leftover plain file is deleted so reads no
	        // longer find two copies.
	        if(exist != null && file.exists()){
	        	file.delete();
	        }
        }
        else {
            tmpFile.delete();
            if (exitCode != 0) {
                throw new IOException("Write Local Cache Error:" + exitCode);
            }
            if (checkCode != 0) {
                throw new IOException("Write Local Cache Error: file check error!");
            }
        }
    }

    public void setWriteWindowSize(int size){
        windowSize = size;
    }

    private int getWriteWindowSize(){
        return windowSize * MIN_WINDOW_SIZE;
    }

    /**
     * Returns null when neither file exists. The ecpPath file wins if both exist, and readNative
     * gets 1 for that file and 0 for the plain one. The buffer is sized from the file length cast
     * to int, before the native read fills it.
     */
    public byte[] readFromFile(int isCrypted, String path, String ecpPath) throws IOException  {
        File file = new File(path);
        File ecpFile = new File(ecpPath);
        boolean isEcpFile = false;
        if(ecpFile.exists()){
            isEcpFile = true;
            path = ecpPath;
        }
        else if (!file.exists()) {
            return null;
        }
        int length = 0;
        if(isEcpFile){
        	length = (int) ecpFile.length();
        }
        else{
        	length = (int) file.length();
        }
        byte[] bytes = new byte[length];
        int exitCode = readNative(isEcpFile ? 1 : 0, path, bytes);
        if (exitCode != 0) {
            throw new IOException("Read Local Cache Error:" + exitCode);
        }
        return bytes;
    }
}
