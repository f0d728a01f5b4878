/*
 * Base screen for image-resource notes that turns off locking and returns an image result to the
 * caller.
 */
package com.youdao.note.activity2;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.youdao.note.utils.io.FileUtils;

import java.io.IOException;

public class BaseImageResoueceNoteActivity extends LockableActivity {

    public static final String KEY_IMAGE_URI = "com.youdao.note.image.IMAGE_URI";
    public static final String KEY_RESULT_IMAGE_URI = "com.youdao.note.image.RESULT_IMAGE_URI";
    public static final String KEY_IMAGE_PIC_FORM = "com.youdao.note.image.PIC_GORM";
    public int mPicForm;

    public static final int DIALOG_ID_AUTO_DETECT = 100;
    public static final int DIALOG_ID_COMPLETE = 101;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set after super.onCreate, so screens built on this class are never locked.
        mNeedLock = false;
    }

    /**
     * Copies the source image's file path to the output path when an output URI is given, then
     * returns the output URI with RESULT_OK. When outputUri is null no copy is made, and the
     * result carries null data.
     */
    public void saveImageAndComplete(Uri sourceImageUri, Uri outputUri) {
        if (outputUri != null) {
            try {
                FileUtils.copyFile(sourceImageUri.getPath(), outputUri.getPath());
            } catch (IOException e) {
                e.printStackTrace();
                finish();
            }
        }

        Intent intent = new Intent();
        intent.setData(outputUri);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
}
