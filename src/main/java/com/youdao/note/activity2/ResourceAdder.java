/*
 * Adds files given as URIs to a note's resources by sorting them into vCard, image, audio and
 * other groups and starting one add task per non-empty group. The tasks report back through this
 * class's onFinishOne, onFinishAll, onFailed and onResouceTooLarge. These keep a count of the
 * resources still pending and forward events to a ResourceAddCallback, which owns the progress
 * dialog. One shared instance is reused: getInstance rebinds it to the current activity and
 * callback, and destroy releases them, so getInstance must be called again before the next use.
 */
package com.youdao.note.activity2;

import android.content.DialogInterface;
import android.net.Uri;
import android.widget.Toast;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.data.EmptyInstance;
import com.youdao.note.data.resource.BaseResourceMeta;
import com.youdao.note.data.resource.IResourceMeta;
import com.youdao.note.data.resource.ImageResourceMeta;
import com.youdao.note.task.local.AbsAddResourceTask;
import com.youdao.note.task.local.AddImageResourceTask;
import com.youdao.note.task.local.AddOtherResourceTask;
import com.youdao.note.task.local.AddVCardResourceTask;
import com.youdao.note.utils.L;
import com.youdao.note.utils.UIUtilities;
import com.youdao.note.utils.io.FileUtils;

import java.util.ArrayList;
import java.util.List;

public class ResourceAdder implements DialogInterface.OnCancelListener {
    /**
     * Single shared instance; destroy clears only its activity and callback, not the instance
     * itself.
     */
    private static ResourceAdder mInstance = null;
    private YNoteActivity mActivity;
    private AbsAddResourceTask<?> mTask;
    /**
     * Tasks of the current batch, cleared by every addResourceFromUri call; onCancel stops all of
     * them.
     */
    private final List<AbsAddResourceTask<?>> mTasks = new ArrayList<AbsAddResourceTask<?>>();
    private ResourceAddCallback mCallback;
    /**
     * Resources neither finished nor rejected in the current batch; onFinishOne and
     * onResouceTooLarge decrement it, and onFinishAll dismisses the dialog only when it is zero or
     * below.
     */
    private int mResourceCount;
    /**
     * Size limit handed to each task when the task is constructed, so it has to be stored before
     * any task starts.
     */
    private long mUploadLimit;

    /**
     * Later calls keep the same instance and only swap in the new activity and callback, so an
     * earlier caller's callback stops receiving events.
     */
    public static ResourceAdder getInstance(YNoteActivity activity, ResourceAddCallback callback) {
    	L.i("ResourceAdder", "Init ResourceAdder with callback : " + callback);
        if(mInstance == null) {
            mInstance = new ResourceAdder(activity, callback);
        } else {
            mInstance.mActivity = activity;
            mInstance.mCallback = callback;
        }
        return mInstance;
    }

    private ResourceAdder(YNoteActivity activity, ResourceAddCallback callback) {
        mActivity = activity;
        mCallback = callback;
    }

    public void addResourceFromUri(long uploadLimit, String ownerID, Uri... uris) {
        List<Uri> imageUrisList = new ArrayList<Uri>();
        List<Uri> audioUrisList = new ArrayList<Uri>();
        List<Uri> otherUrisList = new ArrayList<Uri>();
        List<Uri> vCardUrisList = new ArrayList<Uri>();
        mUploadLimit = uploadLimit;
        // Null URIs are skipped and not counted. The order of tests matters: a vCard check on the
        // URI comes first, then an image check on the file name, then an audio check on the URI,
        // and everything else goes to other.
        for (Uri uri : uris) {
            if (uri == null) {
                continue;
            }
            String fileName = FileUtils.getFileNameFromUri(uri);
            if(FileUtils.isVCard(uri)) {
                vCardUrisList.add(uri);
            }else if(FileUtils.isImage(fileName)){
                imageUrisList.add(uri);
            } else if (FileUtils.isAudio(uri)) {
                audioUrisList.add(uri);
            } else {
                otherUrisList.add(uri);
            }
        }
        // Example: 2 images and 1 audio file give a count of 3. After both images finish one by
        // one the count is 1, so the image task's onFinishAll leaves the dialog up until the audio
        // file brings the count to 0.
        mResourceCount = vCardUrisList.size() + imageUrisList.size() + audioUrisList.size() + otherUrisList.size();
        mTasks.clear();
        if (vCardUrisList.size() > 0) {
            // Each non-empty group starts its own task and overwrites mTask. Cancel reaches
            // every task in mTasks; destroy reaches only the last one started.
            addVCardResource(5, ownerID, vCardUrisList.toArray(new Uri[0]));
            mTasks.add(mTask);
        }
        if (imageUrisList.size() > 0) {
            addImageResource(1, ownerID, imageUrisList.toArray(new Uri[0]));
            mTasks.add(mTask);
        }
        if (audioUrisList.size() > 0) {
            // Audio and other files both use AddOtherResourceTask and differ only in the type code
            // passed.
            addOtherResource(4, ownerID, audioUrisList.toArray(new Uri[0]));
            mTasks.add(mTask);
        }
        if (otherUrisList.size() > 0) {
            addOtherResource(1, ownerID, otherUrisList.toArray(new Uri[0]));
            mTasks.add(mTask);
        }
    }

    /**
     * Each group asks the callback to show its dialog, so a batch with several groups calls
     * onShowDialog several times.
     */
    private void addImageResource(int from, String ownerID, Uri... uris) {
        if(mCallback !=null) {
            mCallback.onShowDialog();
        }
        mTask = new AddImageResourceTask(uris, from, ownerID, mUploadLimit) {

            @Override
            protected void onFailed(Exception e) {
                ResourceAdder.this.onFailed(e);
            }

            @Override
            protected void onFinishOne(ImageResourceMeta resourceMeta) {
                // Each meta is marked downloaded before it is forwarded; the other two task kinds
                // do the same.
                resourceMeta.setDownloaded(true);
                ResourceAdder.this.onFinishOne(resourceMeta);
            }

            @Override
            protected void onFinishAll(ImageResourceMeta resourceMeta) {
                resourceMeta.setDownloaded(true);
                ResourceAdder.this.onFinishAll(resourceMeta);
            }

            @Override
            protected void onResouceTooLarge(String fileName, long fileSize) {
                ResourceAdder.this.onResouceTooLarge(fileName, fileSize);
            }
        };
        mTask.execute(EmptyInstance.EMPTY_VOIDS);
    }

    private void addOtherResource(int type, String ownerID, Uri... uris) {
        if(mCallback !=null) {
            mCallback.onShowDialog();
        }
        // Type 0 is refused; images must go through addImageResource.
        if(type == 0) {
            throw new IllegalArgumentException("You should use the addImageResource()");
        }
        mTask = new AddOtherResourceTask(type, ownerID, mUploadLimit, uris) {

            @Override
            protected void onFinishOne(BaseResourceMeta resourceMeta) {
                resourceMeta.setDownloaded(true);
                ResourceAdder.this.onFinishOne(resourceMeta);
            }

            @Override
            protected void onFinishAll(BaseResourceMeta resourceMeta) {
                resourceMeta.setDownloaded(true);
                ResourceAdder.this.onFinishAll(resourceMeta);
            }

            @Override
            protected void onFailed(Exception e) {
                ResourceAdder.this.onFailed(e);
            }

            @Override
            protected void onResouceTooLarge(String fileName, long fileSize) {
                ResourceAdder.this.onResouceTooLarge(fileName, fileSize);
            }
        };
        mTask.execute(EmptyInstance.EMPTY_VOIDS);
    }

    private void addVCardResource(int type, String ownerID, Uri... uris) {
        if(mCallback !=null) {
            mCallback.onShowDialog();
        }
        if(type != 5){
            throw new IllegalArgumentException("invalid type: " + type);
        }
        mTask = new AddVCardResourceTask(type, ownerID, mUploadLimit, uris) {
            @Override
            protected void onFinishOne(BaseResourceMeta resourceMeta) {
                resourceMeta.setDownloaded(true);
                ResourceAdder.this.onFinishOne(resourceMeta);
            }

            @Override
            protected void onFinishAll(BaseResourceMeta resourceMeta) {
                resourceMeta.setDownloaded(true);
                ResourceAdder.this.onFinishAll(resourceMeta);
            }

            @Override
            protected void onFailed(Exception e) {
                ResourceAdder.this.onFailed(e);
            }

            @Override
            protected void onResouceTooLarge(String fileName, long fileSize) {
                ResourceAdder.this.onResouceTooLarge(fileName, fileSize);
            }
        };
        mTask.execute(EmptyInstance.EMPTY_VOIDS);
    }

    /**
     * Dismisses the dialog, cancels the last started task and drops the activity and callback, so
     * later task events are no longer forwarded to a callback.
     */
    public void destroy(){
        if(mCallback!=null){
            mCallback.onDismissDialog();
        }
        if(mTask!=null){
            mTask.cancel(true);
        }
        mActivity = null;
        mCallback = null;
    }

    /**
     * Logs the error and dismisses the dialog before the failure toast and the callback's own
     * onFailed.
     */
    public void onFailed(Exception e) {
    	L.e(this, "", e);
    	if(mCallback != null) {
    	    mCallback.onDismissDialog();
    	}
    	Toast.makeText(mActivity, R.string.add_resource_failed, Toast.LENGTH_LONG).show();
        if(mCallback !=null) {
            mCallback.onFailed(e);
        }
    }

    /**
     * Decrements the pending count that onFinishAll tests, and passes each meta on as soon as it
     * completes.
     */
    public void onFinishOne(IResourceMeta resourceMeta) {
    	L.i(this, "Finish add one resource with callback : " + mCallback);
    	mResourceCount--;
        if(mCallback!=null) {
            mCallback.onFinishOne(resourceMeta);
        }
    }

    /**
     * Each group's task calls this when it is done; the dialog closes only once nothing is
     * pending, but the callback receives onFinishAll for every group.
     */
    public void onFinishAll(IResourceMeta resourceMeta) {
    	if(mCallback!=null && mResourceCount <= 0) {
    	    mCallback.onDismissDialog();
    	}
    	if(mCallback !=null) {
    	    mCallback.onFinishAll(resourceMeta);
    	}
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
    	L.i(this, "Cancel Resource add task: " + mTask + ":" + mCallback);
    	// Stops every task started for the current batch.
    	for (AbsAddResourceTask<?> task : mTasks) {
    	    task.stop(true);
    	}
    	if(mCallback!=null){
            mCallback.onCancle();
    	}
    }

    /**
     * A file over the limit gets a toast whose text depends on whether the account is senior, and
     * it counts as done so the pending count can still reach zero.
     */
    public void onResouceTooLarge(String fileName, long fileSize) {
        UIUtilities.showToast(mActivity, YNoteApplication.getInstance().isSeniorAccount() ? R.string.too_big_file_senior_warning : R.string.too_big_file_warning);
        mResourceCount--;
    }

    /**
     * Receiver of progress events; it owns the dialog opened through onShowDialog and closed
     * through onDismissDialog.
     */
    public interface ResourceAddCallback{
        void onShowDialog();
        void onDismissDialog();
        void onFinishOne(IResourceMeta resourceMeta);
        void onFinishAll(IResourceMeta resourceMeta);
        void onFailed(Exception e);
        void onCancle();
    }
}
