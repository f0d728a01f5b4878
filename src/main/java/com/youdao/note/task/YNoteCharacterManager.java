/*
 * Saves handwriting characters to disk on a worker thread and reads, checks and renames their
 * files. Each character is stored as two files in a directory: a PNG image and a strokes text
 * file, named by the id and the suffix. saveToFile queues a save task and starts a worker when
 * none is running; the worker drains the queue and stops once it finds it empty. The running flag
 * is tested and changed under one lock on both sides, so a task queued while the worker is
 * finishing is either seen by that worker or starts a new one.
 */
package com.youdao.note.task;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.youdao.note.data.resource.HandwriteCharacter;
import com.youdao.note.utils.image.ImageUtils;
import com.youdao.note.utils.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.ReentrantLock;

public class YNoteCharacterManager {
    private static final String PNG = "png";
    private static final String STROKES = "strokes";

    /**
     * Eagerly created single instance, shared by every caller of getInstance.
     */
    private static YNoteCharacterManager mInstance = new YNoteCharacterManager();
    private static String[] SUFFIXS = new String[]{ PNG, STROKES };

    private BlockingQueue<SaveCharacterTask> mTaskQueue = new LinkedBlockingQueue<SaveCharacterTask>();

    private ReentrantLock mLock = new ReentrantLock();

    private Thread mThread = null;
    private boolean mThreadRunning = false;

    public static YNoteCharacterManager getInstance() {
        return mInstance;
    }

    private Thread getThread() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                mThreadRunning = true;
                while (true) {
                    try {
                        // remove throws when the queue is empty, which happens if cleanQueue
                        // emptied it after the last check; the catch absorbs this, and the
                        // empty-queue check then ends the thread. A failed write of one task also
                        // does not stop the remaining ones.
                        SaveCharacterTask task = mTaskQueue.remove();
                        YNoteCharacterManager.writeHandwriteCharacher(task.mFilePath,
                                task.mId, task.mHandwriteCharacter);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    mLock.lock();
                    try {
                        if (mTaskQueue.size() == 0) {
                            mThreadRunning = false;
                            break;
                        }
                    } finally {
                        mLock.unlock();
                    }
                }
            }
        });

        return thread;
    }

    /**
     * The task is queued before start, so a newly started worker always finds at least one entry.
     */
    public void saveToFile(String dirPath, String id, HandwriteCharacter ch) {
        mLock.lock();

        try {
            if (mThreadRunning == false) {
                mThread = getThread();
                mTaskQueue.add(new SaveCharacterTask(dirPath, id, ch));
                mThreadRunning = true;
                mThread.start();
            } else {
                mTaskQueue.add(new SaveCharacterTask(dirPath, id, ch));
            }
        } finally {
            mLock.unlock();
        }

    }

    /**
     * Drops queued saves only; a write already in progress still finishes.
     */
    public void cleanQueue() {
        mLock.lock();

        try {
            mTaskQueue.clear();
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Example: handwrite id "h1" and index "3" give "h1-3".
     */
    public static String getCharacterId(String handwriteId, String index) {
        return handwriteId + "-" + index;
    }

    public static String getBlankId() {
        return "blank";
    }

    public void saveHandwrite() {
    }

    /**
     * Never returns null: a missing or unreadable image leaves the bitmap null, and a failed
     * strokes read leaves the strokes null.
     */
    public static HandwriteCharacter readHandwriteCharacter(String path, String id) {
        HandwriteCharacter ch = new HandwriteCharacter();

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(getPath(path, id, PNG), opts);
        ch.setBitmap(bitmap);

        String strokes = null;
        try {
            strokes = FileUtils.readFromFileAsStr(getPath(path, id, STROKES));
        } catch (IOException e) {
            e.printStackTrace();
        }
        ch.setStrokes(strokes);
        return ch;
    }

    public static boolean isCharacterFileExist(String path, String id) {
        File file = new File(getPath(path, id, PNG));

        return file.exists();
    }

    public static String getCharacterPath(String path, String id) {
        return getPath(path, id, PNG);
    }

    /**
     * Each part is written only when present: a null or recycled bitmap writes no PNG, and empty
     * strokes write no strokes file; the PNG is encoded at quality 100.
     */
    public static void writeHandwriteCharacher(String path, String id, HandwriteCharacter ch)
        throws IOException {
        Bitmap bitmap = ch.getBitmap();
        if (bitmap != null && !bitmap.isRecycled()) {
            FileUtils.saveToFileIfParentExist(getPath(path, id, PNG),
                    ImageUtils.bitmap2bytes(bitmap, Bitmap.CompressFormat.PNG, 100));
        }

        String strokes = ch.getStrokes();
        if (!TextUtils.isEmpty(strokes)) {
            FileUtils.saveToFileIfParentExist(getPath(path, id, STROKES), strokes.getBytes());
        }
    }

    /**
     * The PNG and the strokes file are each renamed only when they exist; equal ids leave
     * everything untouched.
     */
    public static void renameCharaceterIfNeeded(String path, String srcId, String dstId) {
        if (!dstId.equals(srcId)) {
            for (String suffix : SUFFIXS) {
                String srcPath = getPath(path, srcId, suffix);
                String dstPath = getPath(path, dstId, suffix);

                File srcFile = new File(srcPath);
                File dstFile = new File(dstPath);

                if (srcFile.exists()) {
                    srcFile.renameTo(dstFile);
                }
            }
        }
    }

    /**
     * The directory is joined without a separator, so it must end with one: "/d/", "h1-3" and
     * "png" give "/d/h1-3.png".
     */
    private static String getPath(String path, String id, String type) {
        return String.format("%s%s.%s", path, id, type);
    }

    public class SaveCharacterTask {
        public String mFilePath;
        public String mId;
        public HandwriteCharacter mHandwriteCharacter;

        public SaveCharacterTask(String dirPath, String id, HandwriteCharacter ch) {
            mFilePath = dirPath;
            mId = id;
            mHandwriteCharacter = ch;
        }
    }
}
