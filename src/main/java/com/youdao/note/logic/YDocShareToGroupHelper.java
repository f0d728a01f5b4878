/*
 * Shares a set of notes into a group by loading their metadata and handing it to the base class's
 * conversion, with a progress dialog shown for the whole operation. When the group's current
 * directory id is zero, it first tries to pull the group's files. It then takes the directory id
 * from the locally stored root entry before converting. onConvertCompleted closes the dialog,
 * reports the outcome by error code, and finishes the activity if at least one note went through.
 */
package com.youdao.note.logic;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.activity2.YNoteActivity;
import com.youdao.note.data.NoteMeta;
import com.youdao.note.data.group.Group;
import com.youdao.note.data.group.GroupFileMeta;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.fragment.YNoteFragment;
import com.youdao.note.fragment.dialog.ProgressDialogFragment;
import com.youdao.note.log.LogType;
import com.youdao.note.task.group.PullGroupFilesTask;
import com.youdao.note.ui.dialog.YNoteDialogBuilder;
import com.youdao.note.utils.StringUtils;
import com.youdao.note.utils.UIUtilities;

public class YDocShareToGroupHelper extends AbsYDocConvertToGroupHelper {

    private YNoteApplication mYNote = YNoteApplication.getInstance();
    private DataSource mDataSource = mYNote.getDataSource();

    /**
     * Group whose current directory id is read before sharing and set from the root entry after a
     * pull.
     */
    private Group mGroup;

    public YDocShareToGroupHelper(YNoteActivity activity, Group group) {
        super(activity, group);
        mGroup = group;
    }

    public YDocShareToGroupHelper(YNoteFragment fragment, Group group) {
        super(fragment, group);
        mGroup = group;
    }

    /**
     * The dialog shown here stays up until onConvertCompleted dismisses it; each id is looked up
     * in the data source and queued in mAllNoteToConvert after prepareBeforeConvert.
     */
    public void shareToGroup(String[] noteIds) {
        getYNoteActivity().showDialog(SharingNoteDialog.class);

        prepareBeforeConvert();
        for (String noteId: noteIds) {
            NoteMeta noteMeta = mDataSource.getNoteMetaById(noteId);
            mAllNoteToConvert.add(noteMeta);
        }
        // A zero directory id sends the share through the pull so a root directory can be found;
        // any other id is used as it is.
        if(mGroup.getCurDirID() == 0){
            pullData();
        } else{
            shareToGroupWithCurDirID();
        }
    }

    private void shareToGroupWithCurDirID(){
        convertNotesToGroup(mAllNoteToConvert);
    }

    /**
     * The pull runs only when a network is available. Success, failure and a skipped pull all go on
     * to share, using whatever root metadata is stored locally at that point.
     */
    public void pullData(){
        if(mYNote.isNetworkAvailable()){
            PullGroupFilesTask pullTask = new PullGroupFilesTask(mGroup.getGroupID(), 0) {
                @Override
                protected void onSucceed(Boolean result) {
                    onPullDataCompleted();
                }

                @Override
                protected void onFailed(Exception e) {
                    onPullDataCompleted();

                }
            };
            pullTask.execute();
        } else {
            onPullDataCompleted();
        }
    }

    protected void onPullDataCompleted() {
        GroupFileMeta rootMeta = mDataSource.getRootGroupFileMetaByGroupId(mGroup.getGroupID());
        // With no stored root entry the id stays zero, and sharing still proceeds with it.
        if(rootMeta != null){
            mGroup.setCurDirID(rootMeta.getFileID());
        }
        shareToGroupWithCurDirID();
    }

    @Override
    protected void onConvertCompleted(CONVERT_ERROR_CODE errCode, int successful) {
        getYNoteActivity().dismissDialog(SharingNoteDialog.class);

        switch (errCode) {
            case SUCCEED:
                mLogRecorder.addTime("CooperateShareTimes");
                mLogReporter.addLog(LogType.ACTION, "CooperateShare");
                UIUtilities.showToast(getYNoteActivity(), R.string.share_succ);
                break;
            case TOO_BIG_RESOURCE:
                UIUtilities.showToast(getYNoteActivity(), StringUtils.formatString(R.string.share_single_note_to_group_resource_failed,
                        mGroup.getSingleResourceLimitAsString()));
                break;
            case TOO_BIG_RESOURCES_FOR_SOME_NOTES:
                UIUtilities.showToast(getYNoteActivity(), StringUtils.formatString(R.string.share_note_to_group_resource_failed,
                    mGroup.getSingleResourceLimit()));
                break;
            case OVER_QUATO_LIMIT:
                // Quota overflow gets a dialog with the group's remaining space instead of a
                // toast.
                new YNoteDialogBuilder(getYNoteActivity())
                    .setMessage(StringUtils.formatString(R.string.share_note_to_group_over_quota_limit,
                                mGroup.getRemainSpaceAsString()))
                    .setNegativeButton(R.string.i_know, null)
                    .show();
                break;
            case OTHER:
                // The generic failure names the network when none is available, and otherwise
                // shows a plain share failure.
                if (mYNote.isNetworkAvailable()) {
                    UIUtilities.showToast(getYNoteActivity(), R.string.share_failed);
                } else {
                    UIUtilities.showToast(getYNoteActivity(), R.string.network_error);
                }
                break;
            default:
                break;
        }

        // The activity finishes whenever at least one note was shared, even alongside an error
        // code such as TOO_BIG_RESOURCES_FOR_SOME_NOTES; with zero successes the user stays on the
        // screen.
        if (successful > 0 ){
            getYNoteActivity().finish();
        }
    }

    /**
     * Progress dialog with no title and the sharing message; it is shown in shareToGroup and
     * dismissed in onConvertCompleted.
     */
    public static class SharingNoteDialog extends ProgressDialogFragment {
        public SharingNoteDialog() {
            super(false);
        }

        @Override
        protected String getTitle() {
            return null;
        }

        @Override
        protected String getMessage() {
            return getString(R.string.sharing_note);
        }
    }

}
