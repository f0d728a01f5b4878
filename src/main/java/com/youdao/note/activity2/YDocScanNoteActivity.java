/*
 * Turns a camera capture into a new scan note. On first creation the activity checks the intent
 * action and that the device has a camera, then starts CameraActivity for a result. The returned
 * list of scanned images, the chosen notebook id and an optional note id go into a bundle for
 * CreateNewScanNoteLoader, which builds the note. On success it logs usage, sends a new-entry
 * broadcast and, when sync settings allow, a save-completed broadcast. Every path then finishes
 * the activity.
 */
package com.youdao.note.activity2;

import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.youdao.corp.R;
import com.youdao.note.camera.CameraActivity;
import com.youdao.note.datasource.Configs;
import com.youdao.note.log.LogType;
import com.youdao.note.scan.ScanImageResData;
import com.youdao.note.task.local.CreateNewScanNoteLoader;
import com.youdao.note.utils.L;
import com.youdao.note.utils.UIUtilities;

import java.util.ArrayList;
import java.util.List;

public class YDocScanNoteActivity extends YNoteActivity {

    /**
     * This id is used to restart the loader and is checked in onCreateLoader. Any other id
     * produces no loader.
     */
    private static final int LOADER_ID_CREATE_NOTE = 0x1111;
    /**
     * These three keys are shared by createNewScanNote, which writes the bundle, and
     * onCreateLoader, which reads it, so they must match on both sides.
     */
    private static final String KEY_NOTEBOOK_ID = "notebook_id";
    private static final String KEY_IMAGE_DATAS = "image_datas";
    private static final String KEY_NOTE_ID = "note_id";

    //重建标识
    private boolean isRecreate = false;

    /**
     * The owner id comes from the launching intent and is forwarded both to the camera screen and
     * to the loader.
     */
    private String mOwnerId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getActionBar().hide();

        Intent intent = getIntent();
        mOwnerId = intent.getStringExtra("ownerId");

        // A restored instance has already started the camera, so setting the flag stops
        // dispatchIntent from starting a second capture. The pending result still arrives in
        // onActivityResult.
        if (savedInstanceState != null) {
            onRestoreInstanceState(savedInstanceState);
            isRecreate = true;
        }

        //分发Intent
        if (!isRecreate) {
            isRecreate = true;
            dispatchIntent(intent);
        }
    }

    private void dispatchIntent(Intent intent) {
        String action = intent.getAction();
        // Only these two actions are accepted; any other action ends the activity without starting
        // the camera.
        if (!"com.youdao.note.action.CREATE_SCAN_TEXT".equals(action) &&
                !"com.youdao.note.action.ADD_CREATE_IMAGE".equals(action)) {
            finish();
            return;
        }

        PackageManager pm = getPackageManager();
        //检测是否有相机模块
        if (!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA) &&
                !pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
            UIUtilities.showToast(this, R.string.camera_not_found);
            finish();
            return;
        }

        takePhoto(action);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        L.d(this, "YDocScanNoteActivity onActivityResult...");
        switch (requestCode) {
            case ActivityConsts.REQUEST_CODE.GET_SCAN_IMAGE:
                // A cancelled capture or missing data finishes without calling setResult, so the
                // caller gets the default result.
                if (resultCode == RESULT_OK && data != null) {
                    @SuppressWarnings("unchecked")
                    ArrayList<ScanImageResData> imageDatas =
                            (ArrayList<ScanImageResData>) data.getSerializableExtra("image-datas");
                    // If the extra is absent, the list is null and createNewScanNote finishes at
                    // once.
                    createNewScanNote(imageDatas);
                } else {
                    finish();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    public void takePhoto(String action) {
        Intent intent = new Intent(this, CameraActivity.class);
        intent.setAction(action);
        // The camera screen is given the data source's temp cache path as the folder for its
        // working files.
        intent.putExtra("temp_dir",
                mDataSource.getTempFileCache().getDataPath());
        intent.putExtra("ownerId",mOwnerId);
        startActivityForResult(intent, ActivityConsts.REQUEST_CODE.GET_SCAN_IMAGE);
    }

    private void createNewScanNote(ArrayList<ScanImageResData> imageDatas) {
        // An empty or null list creates no note.
        if (imageDatas == null || imageDatas.size() == 0 ) {
            finish();
            return;
        }
        // The note extra may be null; it is passed to the loader unchanged.
        final String noteBookId = getIntent().getStringExtra("noteBook");
        final String noteId = getIntent().getStringExtra("note");

        String newNoteBookId = noteBookId;
        // When the caller gave no notebook (the desktop shortcut), it uses the last-used notebook
        // unless that notebook no longer exists. Otherwise it uses the mobile default folder,
        // which is then saved as the last-used notebook.
        if(noteBookId == null){
            newNoteBookId = Configs.getInstance().getString("last_note_book",null);
            // For example, if the saved id points to a notebook that exsitNoteBook reports
            // missing, the id is cleared, so the next check falls back to the mobile default
            // folder and saves it as the new last-used notebook.
            if(!TextUtils.isEmpty(newNoteBookId) && !mDataSource.exsitNoteBook(newNoteBookId)){
                newNoteBookId = null;
            }
            if(TextUtils.isEmpty(newNoteBookId)){
                newNoteBookId = mYNote.getMobileDefaultFolderId();
                Configs.getInstance().set("last_note_book",newNoteBookId);
            }
        }

        Bundle bundle = new Bundle();
        bundle.putString(KEY_NOTEBOOK_ID,newNoteBookId);
        bundle.putSerializable(KEY_IMAGE_DATAS,imageDatas);
        bundle.putString(KEY_NOTE_ID,noteId);
        // restartLoader replaces any earlier loader with this id, so each call builds a fresh
        // loader from this bundle.
        getLoaderManager().restartLoader(LOADER_ID_CREATE_NOTE,bundle,mLoaderCallback);
    }

    private LoaderManager.LoaderCallbacks<Boolean> mLoaderCallback =
            new LoaderManager.LoaderCallbacks<Boolean>() {
                @Override
                public Loader<Boolean> onCreateLoader(int id, Bundle bundle) {
                    if (id != LOADER_ID_CREATE_NOTE || bundle == null) {
                        return null;
                    }
                    String noteBookId = bundle.getString(KEY_NOTEBOOK_ID);
                    String noteId = bundle.getString(KEY_NOTE_ID);
                    @SuppressWarnings("unchecked")
                    List<ScanImageResData> scanImageResDatas = (List<ScanImageResData>)
                            bundle.getSerializable(KEY_IMAGE_DATAS);
                    // The activity's owner id is passed along with the notebook id, note id and
                    // image list.
                    return new CreateNewScanNoteLoader(YDocScanNoteActivity.this, mOwnerId,noteBookId,noteId, scanImageResDatas);
                }

                @Override
                public void onLoadFinished(Loader<Boolean> loader, Boolean aBoolean) {
                    // Logging, the broadcasts and RESULT_OK happen only when the loader reports
                    // success.
                    if (aBoolean) {
                        mLogRecorder.addTime("AddFileTimes");
                        mLogRecorder.addScanTimes(1);
                        mLogReporter.addLog(LogType.ACTION, "AddFile");
                        mLogReporter.addLog(LogType.ACTION, "AddScan");

                        sendLocalBroadcast("com.youdao.note.action.NEW_ENTRY_SAVED");

                        if (isSyncNoteEnable()) {
                            Intent intent = new Intent("com.youdao.note.action.ACTION_SAVE_NOTE_COMPLETED");
                            sendBroadcast(intent);
                        }

                        setResult(RESULT_OK);
                    }
                    // The activity finishes on failure too, leaving the default result.
                    finish();
                }

                @Override
                public void onLoaderReset(Loader<Boolean> loader) {
                }
            };

    /**
     * If auto sync is on and wifi-only is on without wifi, this gives false. If wifi-only is off,
     * it gives true whether or not wifi is available.
     */
    private boolean isSyncNoteEnable() {
        return mYNote.isAutoSyncEnable() &&
                (!mYNote.syncOnlyUnderWifi() || mYNote.isWifiAvailable());
    }
}
