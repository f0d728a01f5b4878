/*
 * Runs a camera scan for a note. On start it checks for a camera and opens CameraActivity with a
 * temp directory and the owner id. When that activity returns under GET_SCAN_IMAGE, each
 * ScanImageResData becomes its rendered ScanImageResourceMeta and the list goes back to the
 * caller. A cancel, missing data or an empty list ends the activity with no result set.
 */
package com.youdao.note.activity2.resource;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.youdao.corp.R;
import com.youdao.note.activity2.ActivityConsts;
import com.youdao.note.activity2.YNoteActivity;
import com.youdao.note.camera.CameraActivity;
import com.youdao.note.data.resource.ScanImageResourceMeta;
import com.youdao.note.scan.ScanImageResData;
import com.youdao.note.utils.L;
import com.youdao.note.utils.UIUtilities;

import java.util.ArrayList;

public class ScanImageNoteActivity extends YNoteActivity {
    
    /* 笔记ID */
    private String mOwnerId;

    private boolean isRecreate = false;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_image_note);
        getActionBar().hide();

        Intent intent = getIntent();
        mOwnerId = intent.getStringExtra("ownerId");
        
        if (savedInstanceState != null) {
            onRestoreInstanceState(savedInstanceState);
        }
        
        if (!isRecreate) {
            isRecreate = true;
            dispatchIntent(intent);
        }
    }

    /**
     * A device with neither a back nor a front camera gets a toast and the activity ends;
     * otherwise the scan camera starts at once.
     */
    private void dispatchIntent(Intent intent) {
        PackageManager pm = getPackageManager();
        if (!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA) &&
                !pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
            UIUtilities.showToast(this, R.string.camera_not_found);
            finish();
        } else {
            takePhoto();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        L.d(this, "ImageNoteActivity onActivityResult...");
        
        switch (requestCode) {
            case ActivityConsts.REQUEST_CODE.GET_SCAN_IMAGE:
                // Both RESULT_OK and a result intent are needed; the scanned images arrive as a
                // Serializable list under image-datas.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    @SuppressWarnings("unchecked")
                    ArrayList<ScanImageResData> imageDatas = (ArrayList<ScanImageResData>) data.getSerializableExtra("image-datas");
                    
                    if(imageDatas != null && imageDatas.size() > 0) {
                        ArrayList<ScanImageResourceMeta> metas = new ArrayList<ScanImageResourceMeta>();
                        // Builds one meta per scanned image, in the same order as the scans.
                        for (ScanImageResData imageData : imageDatas) {
                            metas.add(imageData.getRenderImageResourceMeta());
                        }
                        backWithResMeta(metas);
                    } else {
                        finish();
                    }
                } else {
                    finish();
                }
                break;
                
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }
    
    /**
     * The camera gets the data path of the temp file cache as its working directory, and the owner
     * id is passed through unchanged.
     */
    private void takePhoto() {
    	Intent newIntent = new Intent(this, CameraActivity.class);
    	newIntent.setAction("com.youdao.note.action.ADD_CREATE_IMAGE");
        newIntent.putExtra("temp_dir", mDataSource.getTempFileCache().getDataPath());
        newIntent.putExtra("ownerId", mOwnerId);
        startActivityForResult(newIntent, ActivityConsts.REQUEST_CODE.GET_SCAN_IMAGE);
    }
    
    /**
     * 将处理后的结果返回前一个Activity
     */
    private void backWithResMeta(ArrayList<ScanImageResourceMeta> data) {
        // The whole list goes back as one Serializable extra under resourceMeta; with a null list
        // the activity only finishes.
        if (data != null) {
        	Intent result = new Intent();
            result.putExtra("resourceMeta", data);
            setResult(Activity.RESULT_OK, result);
        }
        finish();
    }
}
