/*
 * Runs as a transparent activity that obtains one image from an existing resource, the in-app
 * album picker or the camera, and sends it to ImageToolActivity for editing. It then saves the
 * edited file as an ImageResourceMeta through a loader and returns it to the caller.
 * dispatchIntent chooses the source from the intent action. onActivityResult then chains the steps
 * by request code: capture or pick, then IMAGE_TOOL, then the save loader. mImageUri, mResultUri
 * and picFrom are shared by these steps and kept in the saved instance state, and a multi-image
 * album pick skips editing and is passed straight back.
 */
package com.youdao.note.activity2.resource;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.youdao.corp.R;
import com.youdao.note.activity2.ActivityConsts;
import com.youdao.note.activity2.AlbumListActivity;
import com.youdao.note.activity2.ImageToolActivity;
import com.youdao.note.activity2.YNoteActivity;
import com.youdao.note.data.resource.ImageResourceMeta;
import com.youdao.note.task.local.SaveAsImageResourceMetaLoader;
import com.youdao.note.utils.L;
import com.youdao.note.utils.UIUtilities;
import com.youdao.note.utils.io.FileUtils;

import java.io.File;
import java.util.List;

/**
 * 插入图片的时候弹出的一层透明Activity<br>
 * 使它完全继承YNoteActivity的生命周期
 */
public class ImageNoteActivity extends YNoteActivity implements
        LoaderManager.LoaderCallbacks<ImageResourceMeta> {

    /**
     * The %s in both formats is filled with System.currentTimeMillis(), so each run gets new names
     * in the temp file cache, such as origin_<millis>.jpg for the camera output.
     */
    private final static String ORIGIN_TMP_FILE_FORMAT = "origin_%s.jpg";
    private final static String RESULT_TMP_FILE_FORMAT = "result_%s.jpg";

    /* 存放结果图片地址的bundle key */
    private final static String KEY_RESULT_IMAGE = "result_image";

    /* 原始图片文件 */
    private Uri mImageUri;

    /* 处理过后的图片文件 */
    private Uri mResultUri;

    /* 图片来源：1(本地)还是2(拍摄) */
    private int picFrom;

    /* 笔记ID */
    private String mOwnerId;

    /**
     * Set to true before the first dispatch and saved with the state, so a recreated activity does
     * not open the picker or camera a second time.
     */
    private boolean isRecreate = false;
    
    /**
     * Used by restartLoader in saveAsImageResMata; onCreateLoader builds the same save loader
     * whatever id it gets.
     */
    private final static int LOADER_ID_SAVE_AS_IMAGE_RES  = 0x199;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_transparent);
        getActionBar().hide();

        Intent intent = getIntent();
        mOwnerId = intent.getStringExtra("ownerId");
        
        if (savedInstanceState != null) {
            // Restores the base state first; the fields below are then read back from the keys
            // written in onSaveInstanceState.
            onRestoreInstanceState(savedInstanceState);
            isRecreate = savedInstanceState.getBoolean("isRecreate", false);
            mImageUri = savedInstanceState.getParcelable("imageUri");
            mResultUri = savedInstanceState.getParcelable("resultUri");
            // picFrom itself is the default, so a missing key leaves the current value.
            picFrom = savedInstanceState.getInt("picFrom", picFrom);
        }
        
        if (!isRecreate) {
            isRecreate = true;
            dispatchIntent(intent);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("isRecreate", isRecreate);
        outState.putParcelable("imageUri", mImageUri);
        outState.putParcelable("resultUri", mResultUri);
        outState.putInt("picFrom", picFrom);
    }

    /**
     * Chooses the source from the intent action and starts the first step; an action other than
     * the three checked starts nothing and leaves the activity open.
     */
    private void dispatchIntent(Intent intent) {
        // ImageToolActivity receives this URI under its result-image key.
        mResultUri = Uri.fromFile(new File(mDataSource.getTempFileCache().getAbsolutePath(String.format(RESULT_TMP_FILE_FORMAT, System.currentTimeMillis()))));
        String action = intent.getAction();
        
        if ("com.youdao.note.action.VIEW_RESOURCE".equals(action)) {
        	ImageResourceMeta resourceMeta = (ImageResourceMeta) intent.getSerializableExtra("resourceMeta");
            if (resourceMeta == null) {
                UIUtilities.showToast(this, R.string.no_image_selected);
                finish();
                return;
            }
            
            // An existing resource already has a stored file, so editing starts at once; picFrom
            // is not set on this path.
            mImageUri = Uri.fromFile(new File(mYNote.getDataSource().getResourcePath(resourceMeta)));
            startImageToolActivity();
            
        } else if (Intent.ACTION_GET_CONTENT.equals(action)) { // Galley
            
            // The picker returns its selection as a list of paths under
            // com.youdao.note.key.ImageList, which case PICKPHOTO reads.
            Intent i = new Intent(this,AlbumListActivity.class);
            i.setAction(Intent.ACTION_GET_CONTENT);
            i.putExtra("request_code",ActivityConsts.REQUEST_CODE.PICKPHOTO);
            startActivityForResult(i, ActivityConsts.REQUEST_CODE.PICKPHOTO);
            
        } else if (MediaStore.ACTION_IMAGE_CAPTURE.equals(action)) {
            
            PackageManager pm = getPackageManager();
            // With neither a back nor a front camera, the capture is refused before any temp file
            // URI is made.
            if (!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA) &&
                    !pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
                UIUtilities.showToast(this, R.string.camera_not_found);
                finish();
                return;
            }
            
            mImageUri = Uri.fromFile(new File(mDataSource.getTempFileCache().getAbsolutePath(String.format(ORIGIN_TMP_FILE_FORMAT, System.currentTimeMillis()))));
            takePhoto();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        L.d(this, "ImageNoteActivity onActivityResult...");
        
        // The request codes are SNAPSHOT for the camera, PICKPHOTO for the album and IMAGE_TOOL
        // for the image tool. They must stay distinct from codes that super handles.
        switch (requestCode) {
        
            /* 摄像头 */
            case ActivityConsts.REQUEST_CODE.SNAPSHOT:
                // picFrom 2 marks a camera image, so backWithResMeta later deletes the captured
                // original.
                if (resultCode == Activity.RESULT_OK) {
                	picFrom = 2;
                    if (mImageUri != null && FileUtils.exist(mImageUri)) {
                        startImageToolActivity();
                    } else {
                        UIUtilities.showToast(this, R.string.no_image_selected);
                        finish();
                    }
                } else {
                    finish();
                }
                break;
            
            /* 相册 */
            case ActivityConsts.REQUEST_CODE.PICKPHOTO:
            	// picFrom 1 marks a local image, whose original file is kept.
            	picFrom = 1;
                if (data == null) {
                    UIUtilities.showToast(this, R.string.no_image_selected);
                    finish();
                    break;
                }
                
                @SuppressWarnings("unchecked")
                List<String> list  = (List<String>)data.getSerializableExtra("com.youdao.note.key.ImageList");
                if(data != null && data.getSerializableExtra("com.youdao.note.key.ImageList") != null ) {
                    
                    if(list.isEmpty()) {
                        UIUtilities.showToast(this, R.string.no_image_selected);
                        finish();
                        break;
                    }
                    
                    // With several images picked, the picker's intent is returned as this
                    // activity's result, with no editing or saving.
                    if (list.size() > 1) {
                        setResult(Activity.RESULT_OK,data);
                        finish();
                        break;
                    }
                    
                    // With one image, its path becomes the intent's data URI, and the file must
                    // exist before editing starts.
                    String pic = list.get(0);
                    data.setData(Uri.fromFile(new File(pic)));
                    
                    if (data != null && data.getData() != null) {
                        if (!FileUtils.exist(data.getData())) {
                            UIUtilities.showToast(this, R.string.no_image_selected);
                            finish();
                            break;
                        } else {
                            mImageUri = data.getData();
                            startImageToolActivity();
                        }
                    } else {
                        UIUtilities.showToast(this, R.string.no_image_selected);
                        finish();
                        break;
                    }
                } else {
                    UIUtilities.showToast(this, R.string.no_image_selected);
                    finish();
                }
                break;

            /* 图像编辑 */
            case ActivityConsts.REQUEST_CODE.IMAGE_TOOL:
                // A result intent carries the URI of the edited file to save; RESULT_OK with no
                // intent calls takePhoto, which captures again into mImageUri when that is set.
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                    	saveAsImageResMata(data.getData());
                    } else {
                        takePhoto();
                    }
                } else {
                    finish();
                }
                break;

            /* 其他 */
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }
    
    /**
     * Passes the source URI, the target URI for the edited image and picFrom to ImageToolActivity;
     * its answer comes back in case IMAGE_TOOL.
     */
    private void startImageToolActivity() {
        
        Intent intent = new Intent(this, ImageToolActivity.class);
        intent.putExtra("com.youdao.note.image.IMAGE_URI", mImageUri);
        intent.putExtra("com.youdao.note.image.RESULT_IMAGE_URI", mResultUri);
        intent.putExtra("com.youdao.note.image.PIC_GORM", picFrom);
        
        startActivityForResult(intent, ActivityConsts.REQUEST_CODE.IMAGE_TOOL);
    }
    
    /**
     * Does nothing unless mImageUri is set; the camera writes to that URI through EXTRA_OUTPUT and
     * reports back in case SNAPSHOT.
     */
    private void takePhoto() {

        if (mImageUri != null) {
            // An older file at this path is cleared first. Otherwise the exist check in case
            // SNAPSHOT could pass on a stale image after a failed capture.
            FileUtils.deleteFile(new File(mImageUri.getPath()));
            Intent newIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            newIntent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
            startActivityForResult(newIntent, ActivityConsts.REQUEST_CODE.SNAPSHOT);
        }
    }
    
    /**
     * 将结果保存为图片资源
     * @param uri
     */
    private void saveAsImageResMata(Uri uri) {
    	// If the edited file is missing, the activity ends and no result is set.
    	if (uri == null || !FileUtils.exist(uri)) {
        	finish();
        	return;
        }
    	
    	Bundle bundle = new Bundle();
    	bundle.putParcelable(KEY_RESULT_IMAGE, uri);
    	// restartLoader drops any earlier loader under this id, so each call saves the URI it is
    	// given now.
    	getLoaderManager().restartLoader(LOADER_ID_SAVE_AS_IMAGE_RES, bundle, this);
    }
    
    /**
     * 将处理后的结果返回前一个Activity
     */
    private void backWithResMeta(ImageResourceMeta meta) {
        
        // For a camera image the captured original is deleted. A null meta finishes without
        // calling setResult, so the caller gets the default result.
        if (picFrom == 2) {
            FileUtils.deleteFile(mImageUri.getPath());
        }
        if (meta != null) {
        	Intent result = new Intent();
            result.putExtra("resourceMeta", meta);
            setResult(Activity.RESULT_OK, result);
        }
        
        finish();
    }
    
    @Override
	public Loader<ImageResourceMeta> onCreateLoader(int id, Bundle args) {
		// args is the bundle built in saveAsImageResMata; the loader also receives picFrom and
		// mOwnerId as they are when it is created.
		Uri resultImageUri = args.getParcelable(KEY_RESULT_IMAGE);
		return new SaveAsImageResourceMetaLoader(this, resultImageUri, picFrom, mOwnerId);
	}

	@Override
	public void onLoadFinished(Loader<ImageResourceMeta> loader, ImageResourceMeta data) {
		// The loader's result ends the activity through backWithResMeta.
		backWithResMeta(data);
	}

	@Override
	public void onLoaderReset(Loader<ImageResourceMeta> loader) {
	}

}
