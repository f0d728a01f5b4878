/*
 * Hosts the two-step scan edit flow: a ScanEditFragment shown first and a ScanFilterFragment laid
 * over it. The origin and result image paths, the enhance type and an optional ScanQuad come in
 * through the intent. A temporary rectify file path is made in the temp cache and handed to the
 * edit fragment, and later to the filter fragment together with the result path. The fragments
 * call change2FilterFrag, back2EditFrag and backWithResultImage, and mIsFilterFragVisible tracks
 * which step is on screen so back and home step back instead of leaving.
 */
package com.youdao.note.scan;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.youdao.corp.R;
import com.youdao.note.activity2.YNoteActivity;
import com.youdao.note.utils.UIUtilities;
import com.youdao.note.utils.image.ImageUtils;
import com.youdao.note.utils.io.FileUtils;

public class ScanImgProcessActivity extends YNoteActivity {
    public static final String KEY_FROM_MANULLY = "com.youdao.note.image.from_manully";
    public static final String KEY_IMAGE_PATH = "com.youdao.note.image.IMAGE_PATH";
    public static final String KEY_RESULT_IMAGE_PATH = "com.youdao.note.image.RESULT_IMAGE_PATH";
    /** 扫描边沿参数 */
    public static final String KEY_SCAN_QUAD = "com.youdao.note.image.scan_quad";
    
    public static final String KEY_ENHANCE_TYPE = "com.youdao.note.image.enhance_type";
    private static final String RECTIFY_TMP_FILE_FORMAT = "scan_rectify_%s.jpg";
    
    private static final String TAG_SCAN_EDIT = "tag_scan_edit";
    private static final String TAG_SCAN_FILTER = "tag_scan_filter";
    
    private String mOriginImagePath;
    private String mResultImagePath;
    private String mTempRectifyImagePath;
    
    /**
     * True while the filter fragment is on top; it decides whether back or home pops the back
     * stack or leaves the activity.
     */
    private boolean mIsFilterFragVisible;
    private boolean mIsFromManully;
    private int mEnhanceType;
    private ScanQuad mScanQuad;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_image_edit);
        // handleIntent must run first so the paths exist before the fragment is created; if it
        // calls finish, onCreate still goes on to add the fragment, because finish only schedules
        // the close.
        handleIntent();
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(R.id.scan_img_process_frag_container, 
                ScanEditFragment.newFragment(mOriginImagePath, mTempRectifyImagePath,mScanQuad), 
                TAG_SCAN_EDIT);
        ft.commit();
    }
    
    private void handleIntent(){
        Intent intent = getIntent();
        mIsFromManully = intent.getBooleanExtra(KEY_FROM_MANULLY, false);
        mOriginImagePath = intent.getStringExtra(KEY_IMAGE_PATH);
        mResultImagePath = intent.getStringExtra(KEY_RESULT_IMAGE_PATH);
        mScanQuad = (ScanQuad) intent.getSerializableExtra(KEY_SCAN_QUAD);
        mEnhanceType = intent.getIntExtra(KEY_ENHANCE_TYPE, 0);
        // Named with the current time in milliseconds, as scan_rectify_<millis>.jpg, so each
        // launch gets its own file; onDestroy deletes it.
        mTempRectifyImagePath = 
                mDataSource.getTempFileCache().getAbsolutePath(String.format(RECTIFY_TMP_FILE_FORMAT, System.currentTimeMillis()));
        if (mOriginImagePath == null || mResultImagePath == null) {
            UIUtilities.showToast(this, R.string.edit_image_failed);
            finish();
        }
    }
    
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
        case android.R.id.home:
            // With the filter step showing, home returns to the edit step and is consumed;
            // otherwise a .tmp origin is removed and the event falls through to the default
            // handling.
            if (mIsFilterFragVisible) {
                result = true;
                back2EditFrag();
                return result;
            } else {
                deleteOriImage();
            }
            //if not filter fragment visible,distribute this event in default
        default:
            result = super.onOptionsItemSelected(item);
            break;
        }
        return result;
    }

    
    @Override
    public void onBackPressed() {
        if (mIsFilterFragVisible) {
            back2EditFrag();
        } else {
            deleteOriImage();
            super.onBackPressed();
        }
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        deleteTempImage();
    }
    
    public void change2FilterFrag(ScanQuad scanQuad){
        // The quad is stored even when the filter step already shows, so backWithResultImage
        // returns the latest one.
        this.mScanQuad = scanQuad;
        if (!mIsFilterFragVisible) {
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            Fragment scanEditFrag = fm.findFragmentByTag(TAG_SCAN_EDIT);
            if (scanEditFrag != null) {
                ft.hide(scanEditFrag);
            }
            ft.add(R.id.scan_img_process_frag_container, 
                    ScanFilterFragment.newFragment(mTempRectifyImagePath, mResultImagePath,
                            mEnhanceType), TAG_SCAN_FILTER);
            // Adding to the back stack lets back2EditFrag undo this add and the hide together,
            // bringing the edit fragment back.
            ft.addToBackStack(null);
            ft.commit();
            mIsFilterFragVisible = true;
        }
    }
    
    public void back2EditFrag(){
        if (mIsFilterFragVisible) {
            FragmentManager fm = getFragmentManager();
            fm.popBackStack();
            mIsFilterFragVisible = false;
        }
    }
    
    /**
     * Returns the origin and result paths, the chosen filter index as KEY_ENHANCE_TYPE and the
     * quad stored by change2FilterFrag.
     */
    public void backWithResultImage(int filterIndex){
        Intent data = new Intent();
        data.putExtra(KEY_IMAGE_PATH, mOriginImagePath);
        data.putExtra(KEY_RESULT_IMAGE_PATH, mResultImagePath);
        data.putExtra(KEY_ENHANCE_TYPE, filterIndex);
        data.putExtra(KEY_SCAN_QUAD, mScanQuad);
        setResult(RESULT_OK, data);
        finish();
    }
    
    /**
     * Frees cached bitmaps for each of the three paths whose file still exists.
     */
    private void recycleImage(){
        if (mOriginImagePath != null && FileUtils.exist(mOriginImagePath)) {
            ImageUtils.recycleBitmapFromUri(mOriginImagePath);
        }
        if (mTempRectifyImagePath != null && FileUtils.exist(mTempRectifyImagePath)) {
            ImageUtils.recycleBitmapFromUri(mTempRectifyImagePath);
        }
        if (mResultImagePath != null && FileUtils.exist(mResultImagePath)) {
            ImageUtils.recycleBitmapFromUri(mResultImagePath);
        }
    }
    
    private void deleteTempImage(){
        FileUtils.deleteFile(mTempRectifyImagePath);
    }

    /**
     * Only origins with a .tmp suffix are deleted; origins with any other name stay on disk.
     */
    public void deleteOriImage() {
        if (mOriginImagePath.endsWith(".tmp")) {
            FileUtils.deleteFile(mOriginImagePath);
        }
    }
    
    /**
     * Recycles bitmaps and notifies each fragment found by tag before closing; every exit,
     * including backWithResultImage and a failed intent check, passes through here.
     */
    public void finish(){
        recycleImage();
        FragmentManager fm = getFragmentManager();
        Fragment editFrag = fm.findFragmentByTag(TAG_SCAN_EDIT);
        if (editFrag != null && editFrag instanceof ScanEditFragment) {
            ((ScanEditFragment) editFrag).onActivityFinish();
        }
        Fragment filterFrag = fm.findFragmentByTag(TAG_SCAN_FILTER);
        if (filterFrag != null && filterFrag instanceof ScanFilterFragment) {
            ((ScanFilterFragment) filterFrag).onActivityFinish();
        }
        super.finish();
    }
}
