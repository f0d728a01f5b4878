/*
 * Shows a long image from a URI passed in the intent inside a WebView, with buttons to save it to
 * the device or share it. If the intent carries no URI, the activity finishes and the view and
 * sharer are never set up. Saving copies the image into the app's public directory and registers
 * it with the media store. Sharing records usage logs and opens a share dialog when the network is
 * available.
 */
package com.youdao.note.activity2;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.youdao.corp.R;
import com.youdao.note.log.LogType;
import com.youdao.note.share.ActionSendImageShareDialogFragment;
import com.youdao.note.share.YDocImageForNoteSharer;
import com.youdao.note.utils.UIUtilities;
import com.youdao.note.utils.image.ImageUtils;
import com.youdao.note.utils.io.FileUtils;

import java.io.File;
import java.io.IOException;

public class LongImagePreviewActivity extends LockableActivity implements View.OnClickListener {

    public static final String KEY_NOTE_ID = "note_id";
    public static final String KEY_IMAGE_URL = "image_url";
    
    private Uri mImageUrl;
    
    private WebView mImagePriviewView;
    
    private View mSaveImageView;
    
    private View mShareImageView;

    private YDocImageForNoteSharer mImageSharer;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_long_image_preview);
        setYNoteTitle(getString(R.string.long_image_preview));
        handleIntent();
        // handleIntent has already called finish for a missing URI; returning here skips initView,
        // which would dereference the null URI.
        if (mImageUrl == null) {
            return;
        }
        initView();
        
        mImageSharer = new YDocImageForNoteSharer(this);
    }
    
    private void initView() {
        mImagePriviewView = (WebView) findViewById(R.id.image_preview);
        // Wide viewport plus overview mode makes the WebView zoom out to fit the image width on
        // the screen.
        mImagePriviewView.getSettings().setUseWideViewPort(true);
        mImagePriviewView.getSettings().setLoadWithOverviewMode(true);
        mImagePriviewView.loadUrl(mImageUrl.toString());
        mSaveImageView = findViewById(R.id.save_image);
        mSaveImageView.setOnClickListener(this);
        mShareImageView = findViewById(R.id.share_image);
        mShareImageView.setOnClickListener(this);
    }

    private void handleIntent(){
        mImageUrl = getIntent().getParcelableExtra(KEY_IMAGE_URL);
        if (mImageUrl == null) {
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.save_image:
            dispatchSaveImageClick();
            break;
        case R.id.share_image:
            dispatchShareImageClick();
            break;
        default:
            break;
        }
    }
    
    private void dispatchShareImageClick(){
    	// Both usage logs are recorded on every tap, even when the network check below fails and
    	// no dialog appears.
    	mLogRecorder.addTime("PicShareTimes");
        mLogReporter.addLog(LogType.ACTION, "PicShare");
        if (mYNote.checkNetworkAvailable()) {
            ActionSendImageShareDialogFragment shareDialog = new ActionSendImageShareDialogFragment(mImageUrl);
            shareDialog.show(getFragmentManager(), shareDialog.getClass().getSimpleName());
        }
    }
    
    private void dispatchSaveImageClick(){
        try {
        	// A timestamp in milliseconds makes each saved file name distinct, for example
        	// note-share-image-1700000000000.jpg.
        	String dstPath = mYNote.getPublicDir() + File.separator + "note-share-image-" + System.currentTimeMillis()
        					+ ".jpg";
        	
        	FileUtils.copyFile(mImageUrl, dstPath);
        	// Registering the copy with the media store makes it visible in gallery apps. This
        	// step is skipped if the copy throws.
        	ImageUtils.addImageToMedia(this, dstPath);
        	
            UIUtilities.showToast(this, R.string.save_image_sucess);
        } catch (IOException e) {
            e.printStackTrace();
            UIUtilities.showToast(this, R.string.save_image_fail);
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The sharer gets the result first; the base class receives it either way.
        if(!mImageSharer.onActivityResult(requestCode, resultCode, data)) {
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
}
