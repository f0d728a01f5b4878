/*
 * Shares a note to a weibo service. On start it asks the server for a share key for the note named
 * in the arguments, looking it up as a group file or as a personal entry. mhasKeyProcessed records
 * that the request has settled or was not needed, and mKey holds the key only when it succeeded.
 * Send or big-image taps made before then are picked up by the key callbacks, depending on which
 * of mSendingDialog and mViewImageDialog is set. With a key, the big image is a zoomed render at
 * screen width stored in a temp file, and sending goes through ShareNoteToWeiboTask; without one,
 * sending falls back to sendWeiboWithoutImage.
 */
package com.youdao.note.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.youdao.corp.R;
import com.youdao.note.activity2.ShareToWeiboActivity2;
import com.youdao.note.data.AuthMeta;
import com.youdao.note.data.YDocEntryMeta;
import com.youdao.note.data.group.GroupFileMeta;
import com.youdao.note.log.LogType;
import com.youdao.note.task.network.GenerateNoteLinkTask;
import com.youdao.note.task.network.GenerateNoteZoomTask;
import com.youdao.note.task.network.ShareNoteToWeiboTask;
import com.youdao.note.ui.dialog.YNoteProgressDialog;
import com.youdao.note.utils.L;
import com.youdao.note.utils.UIUtilities;
import com.youdao.note.utils.io.IOUtils;

import java.io.InputStream;

public class NoteShareToWeiboFragment extends CommonShareToWeiboFragment {

    /**
     * Becomes true once the key request fails or succeeds, or right away when there is no id or no
     * entry path.
     */
    private boolean mhasKeyProcessed = false;
    private String mKey = null;

    private static final String FILE_NAME = "shareToweiboactivity.jpg";

    /**
     * Non-null only while the user waits for the big image; the key callbacks check it to decide
     * whether to go on to fetch the image.
     */
    private YNoteProgressDialog mViewImageDialog;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle bundles = getArguments();
        String id = bundles.getString("bundle_note_id");
        if (!TextUtils.isEmpty(id)) {
            final boolean groupShare = bundles.getBoolean("bundle_is_group");
            generateNoteKey(id, groupShare);
        } else {
            // Without a note id there is no key to fetch, so a later send goes straight to the
            // no-image path.
            mhasKeyProcessed = true;
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The progress dialog is dismissed here so it does not outlive the fragment.
        dismissViewImageDialog();
    }

    /**
     * A group note needs an existing, non-deleted group file in the note domain, giving the path
     * "/" plus its file id, and isMyData stays true. A personal entry must exist and not be
     * deleted, and only a note gets a path. isMyData still comes from a non-deleted entry even
     * when it is not a note. With no path, the key counts as settled and stays null.
     */
    private void generateNoteKey(String id, boolean isFromGroup) {
        String entryPath = null;
        boolean isMyData = true;
        if (isFromGroup) {
            final GroupFileMeta gfm = mDataSource.getGroupFileMetaById(Long.valueOf(id));
            if (gfm != null && !gfm.isDeleted() && gfm.getDomain() == GroupFileMeta.DOMAIN_NOTE) {
                entryPath = "/" + gfm.getFileID();
            }
        } else {
            final YDocEntryMeta yDocEntry = mDataSource.getYDocEntryById(id);
            if (yDocEntry != null && !yDocEntry.isDeleted()) {
                if (yDocEntry.getDomain() == YDocEntryMeta.EntryDomain.DOMAIN_NOTE) {
                    entryPath = yDocEntry.toNoteMeta().getEntryPath();
                }
                isMyData = yDocEntry.isMyData();
            }

        }

        if (!TextUtils.isEmpty(entryPath)) {
            GenerateNoteLinkTask task = new GenerateNoteLinkTask(entryPath, isMyData) {
                @Override
                protected void onFailed(Exception exception) {
                    super.onFailed(exception);
                    generateNoteKeyFail();
                }

                @Override
                protected void onSucceed(String key) {
                    L.d(this, "generateNoteImage succeed");
                    super.onSucceed(key);
                    // A successful response with a null key is handled as a failure.
                    if (key == null) {
                        generateNoteKeyFail();
                    } else {
                        generateNoteKeySuccess(key);
                    }
                }
            };
            task.execute();
        } else {
            mhasKeyProcessed = true;
        }
    }

    /**
     * Leaves mKey null, so a replayed send goes without the image. A waiting big-image dialog is
     * closed with a toast. Nothing is touched once the fragment is detached.
     */
    private void generateNoteKeyFail() {
        L.d(this, "generateNoteKey failed");
        if (!isAdded()) {
            return;
        }
        mhasKeyProcessed = true;
        if (mViewImageDialog != null) {
            dismissViewImageDialog();
            UIUtilities.showToast(mYNote, R.string.unable_view_big_image);
        }
        if (mSendingDialog != null) {
            onMenuSendClick();
        }
    }

    private void generateNoteKeySuccess(String key) {
        if (!isAdded()) {
            return;
        }
        mhasKeyProcessed = true;
        mKey = key;
        // When both a send and a big-image view are pending, the send is handled first.
        if (mSendingDialog != null) {
            onMenuSendClick();
        }else if(mViewImageDialog!=null){
            generateBigImage(mKey);
        }
    }

    private void generateBigImage(String key) {
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
    
        // The server renders the note at the display's pixel width, and handleResponse reads the
        // whole response body into memory.
        GenerateNoteZoomTask task = new GenerateNoteZoomTask(key, dm.widthPixels) {
            @Override
            protected byte[] handleResponse(InputStream response) throws Exception {
                return IOUtils.toByteArray(response);
            }

            @Override
            protected void onFailed(Exception e) {
                L.d(this, "generateThumbnailImage failed");
                super.onFailed(e);
                if (!isAdded()) {
                    return;
                }
                if (mViewImageDialog != null) {
                    dismissViewImageDialog();
                    UIUtilities.showToast(mYNote, R.string.unable_view_big_image);
                }
            }

            @Override
            protected void onSucceed(byte[] result) {
                L.d(this, "generateThumbnailImage succeed");
                super.onSucceed(result);
                if (!isAdded()) {
                    return;
                }
                // Once this path is set, onBigImageClick shows the image directly instead of
                // fetching it again.
                mBigImgFilePath = ShareToWeiboActivity2.storeThumbnailInTempFile(result, FILE_NAME);
                dismissViewImageDialog();
                showBigImageWithPath();
            }
        };
        task.execute();
    }

    /**
     * Can be called repeatedly; nulling the field also tells the key callbacks that nobody is
     * waiting for the image.
     */
    private final void dismissViewImageDialog() {
        if (mViewImageDialog != null) {
            mViewImageDialog.dismiss();
            mViewImageDialog = null;
        }
    }

    @Override
    protected void onBigImageClick() {
        // Shows at once when the key has settled and either no key exists or the image is already
        // stored. Otherwise a spinner is shown, and the image is fetched now if the key is known,
        // or by generateNoteKeySuccess when the key arrives.
        if (mhasKeyProcessed && (mKey == null || mBigImgFilePath != null)) {
            showBigImageWithPath();
        } else {
            mViewImageDialog = new YNoteProgressDialog(getActivity());
            mViewImageDialog.setMessage(getResources().getString(R.string.is_loading));
            mViewImageDialog.show();
            if (mKey != null) {
                generateBigImage(mKey);
            }
        }
    }
    
    @Override
    protected void onMenuSendClick() {
        // Does nothing until the key has settled; a tap made earlier is replayed from the key
        // callbacks when mSendingDialog is set.
        if (mhasKeyProcessed) {
            if (mKey != null) {
                sendWeiboWithNoteKey();
            } else {
                sendWeiboWithoutImage();
            }
        }
    }

    @Override
    protected void weiboSendFinish(boolean success) {
        super.weiboSendFinish(success);
        
        // Only a successful send adds a share counter and an action log entry.
        if (success) {
            mLogRecorder.addTime("ShareFileTimes");
            mLogReporter.addLog(LogType.ACTION, "ShareFile");
        }
    }
    
    private void sendWeiboWithNoteKey() {
        AuthMeta authMeta = mDataSource.getAuthMetaByType(this.mAuthType);
        String accessToken = authMeta.getAccessToken();
        String openId = authMeta.getOpenId();
        String content = mContentEditText.getText().toString();
        // Only the TYPE_WQQ auth type sends with the key; for any other type this returns without
        // sending or calling weiboSendFinish.
        if (AuthMeta.TYPE_WQQ.equals(this.mAuthType)) {
            ShareNoteToWeiboTask task = new ShareNoteToWeiboTask(mKey, accessToken, openId, content) {
                @Override
                protected void onFailed(Exception exception) {
                    super.onFailed(exception);
                    weiboSendFinish(false);
                }

                @Override
                protected void onSucceed(Boolean result) {
                    super.onSucceed(result);
                    weiboSendFinish(result);
                }
            };
            task.execute();
        }
    }
}
