/*
 * Holds the working bitmap and file URIs for an image editing screen whose UI is an
 * ImageToolFragment in R.id.container. Only on its first creation does it read the source URI,
 * destination URI and picture form from the intent. It closes when the source file is missing;
 * otherwise it deletes stale destination and temp files and decodes the source into mImage. The
 * fragment reads and replaces that bitmap through getOriginImage and updateOriginImage and gets
 * the URIs from the getters. It also receives back presses and, on each resume, an updateUI call
 * through AbsImageFragment. onDestroy deletes the temp file and releases cached bitmaps.
 */
package com.youdao.note.activity2;

import android.app.ActionBar;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;

import com.youdao.corp.R;
import com.youdao.note.fragment.rectification.AbsImageFragment;
import com.youdao.note.fragment.rectification.ImageToolFragment;
import com.youdao.note.utils.UIUtilities;
import com.youdao.note.utils.image.ImageUtils;
import com.youdao.note.utils.io.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;

public class ImageToolActivity extends BaseImageResoueceNoteActivity {
    private Bitmap mImage;
    private boolean isRecreate = false;
    private Uri mImageDstUri;
    private Uri mImageSrcUri;
    private Uri mImageTmpUri;
    private boolean mIsRectifyImage = false;
    private static final String IMAGE_PHOTO_TMP_FILE_FORMAT = "image_tool_photo_%s.jpg";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen is fixed to portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // lock to portrait
        initActionBar();
        if (savedInstanceState != null) {
            onRestoreInstanceState(savedInstanceState);
        }
        // The flag is set before dispatchIntent runs, so the intent is read at most once for this
        // instance.
        if (!isRecreate) {
            isRecreate = true;
            dispatchIntent();
        }
        setContentView(R.layout.activity2_image_tool);

        // The fragment is added only on a fresh start; after recreation the fragment manager
        // brings it back.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(R.id.container, new ImageToolFragment()).commit();
        }
        mNeedLock = false;
    }


    @Override
    public void onResume() {
        super.onResume();
        updateUI();
    }

    private void dispatchIntent() {
        Intent data = getIntent();
        mImageSrcUri = (Uri) data.getParcelableExtra("com.youdao.note.image.IMAGE_URI");
        mImageDstUri = (Uri) data.getParcelableExtra("com.youdao.note.image.RESULT_IMAGE_URI");
        // When the extra is missing, the picture form defaults to 2.
        mPicForm = data.getIntExtra("com.youdao.note.image.PIC_GORM", 2);
        // A null or nonexistent source closes the activity before anything is decoded.
        if (mImageSrcUri == null || !FileUtils.exist(mImageSrcUri)) {
            finish();
            return;
        }
        initImage();
    }

    private void initActionBar() {
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.btn_back);
    }

    private void updateUI(){
        // Assumes the container always holds an AbsImageFragment.
        AbsImageFragment imageFragment = (AbsImageFragment)getFragmentManager().findFragmentById(R.id.container);
        imageFragment.updateUI();
    }

    public Bitmap getOriginImage(){
        return mImage;
    }

    public void updateOriginImage(Bitmap newImage) {
        // A new bitmap replaces the current one only when it differs, and the old one is recycled
        // first unless it already is. Passing the same bitmap does nothing, so it is not recycled
        // while in use; passing null always clears.
        if (newImage == null || !newImage.equals(mImage)) {
            if(mImage != null && !mImage.isRecycled()){
                mImage.recycle();
            }
            mImage = newImage;
        }
    }

    public Uri getImageTmpUri() {
        if (mImageTmpUri == null) {
            // The name is built once and cached, such as "image_tool_photo_<millis>.jpg" in the
            // temp file cache; later calls return the same URI.
            File file = new File(mDataSource.getTempFileCache().getAbsolutePath(String.format(IMAGE_PHOTO_TMP_FILE_FORMAT, System.currentTimeMillis())));
            mImageTmpUri = Uri.fromFile(file);
        }
        return mImageTmpUri;
    }

    public Uri getImageDstUri(){
        return mImageDstUri;
    }

    public Uri getImageSrcUri() {
        return mImageSrcUri;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        switch (item.getItemId()) {
            case android.R.id.home: {
                onBackPressed();
                ret = true;
                break;
            }
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }

        return ret;
    }

    @Override
    public void onBackPressed() {
        AbsImageFragment imageFragment = (AbsImageFragment)getFragmentManager().findFragmentById(R.id.container);
        // The fragment handles the back press in full; the activity's default back handling is not
        // called here.
        imageFragment.dispatchBackPress();
    }

    public void initImage(){
        // Leftover destination and temp files are deleted before the source is decoded again.
        if (mImageDstUri != null && FileUtils.exist(mImageDstUri)) {
            FileUtils.deleteFile(mImageDstUri.getPath());
        }
        if (mImageTmpUri != null && FileUtils.exist(mImageTmpUri)) {
            FileUtils.deleteFile(mImageTmpUri.getPath());
        }

        try {
            mImage = ImageUtils.getBitmapFromUri(mImageSrcUri, true);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            UIUtilities.showToast(this, R.string.out_of_memory_tip);
            System.gc();
            finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mImageSrcUri != null && FileUtils.exist(mImageSrcUri)) {
            ImageUtils.recycleBitmapFromUri(mImageSrcUri);
        }
        // The temp file is deleted and its cached bitmap released; for the source only the cached
        // bitmap is released, and the file itself stays.
        if (mImageTmpUri != null && FileUtils.exist(mImageTmpUri)) {
            FileUtils.deleteFile(mImageTmpUri.getPath());
            ImageUtils.recycleBitmapFromUri(mImageTmpUri);
        }
        System.gc();
    }

    public int getPicForm() {
        return mPicForm;
    }

    public final void setIsRectifyImage(){
        mIsRectifyImage = true;
    }

    public final boolean isRectifyImage(){
        return mIsRectifyImage;
    }
}
