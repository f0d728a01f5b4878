/*
 * Imports several notes into a group, holding back encrypted notes until the reading password is
 * verified. convertIntoGroup loads each note's metadata into the base class's full list and into a
 * separate list of unencrypted notes. If the two lists differ in size, a password screen opens and
 * onModuleResult later picks which list to convert; otherwise all notes are converted at once.
 * onConvertCompleted closes the importing dialog, reports the result by error code, and finishes
 * the activity if any note was imported.
 */
package com.youdao.note.logic.group;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.youdao.corp.R;
import com.youdao.note.activity2.ActivityConsts;
import com.youdao.note.activity2.ReadingPasswordActivity;
import com.youdao.note.activity2.SingleWebViewActivity;
import com.youdao.note.activity2.YNoteActivity;
import com.youdao.note.data.NoteMeta;
import com.youdao.note.data.group.Group;
import com.youdao.note.fragment.YNoteFragment;
import com.youdao.note.fragment.dialog.ProgressDialogFragment;
import com.youdao.note.log.LogType;
import com.youdao.note.logic.AbsYDocConvertToGroupHelper;
import com.youdao.note.ui.dialog.YDocDialogBuilder;
import com.youdao.note.ui.dialog.YNoteDialogBuilder;
import com.youdao.note.utils.StringUtils;
import com.youdao.note.utils.UIUtilities;

import java.util.ArrayList;
import java.util.List;

public class MultiYDocConvertIntoGroupHelper extends AbsYDocConvertToGroupHelper {

    /**
     * Unencrypted subset of mAllNoteToConvert; it exists only between prepareBeforeConvert and
     * cleanAfterConvert and is null otherwise.
     */
    private List<NoteMeta> mNonEncryptedNoteToConvert;

    public MultiYDocConvertIntoGroupHelper(YNoteActivity activity, Group group) {
        super(activity, group);
    }

    public MultiYDocConvertIntoGroupHelper(YNoteFragment fragment, Group group) {
        super(fragment, group);
    }

    @Override
    protected void prepareBeforeConvert() {
        super.prepareBeforeConvert();
        // Created after the base preparation, so each run starts from an empty subset.
        mNonEncryptedNoteToConvert = new ArrayList<>();
    }

    @Override
    protected void cleanAfterConvert() {
        super.cleanAfterConvert();
        mNonEncryptedNoteToConvert = null;
    }

    public void convertIntoGroup(String[] noteIds) {
        prepareBeforeConvert();

        for (String noteId : noteIds) {
            NoteMeta noteMeta = mDataSource.getNoteMetaById(noteId);
            if (!noteMeta.isEncrypted()) {
                mNonEncryptedNoteToConvert.add(noteMeta);
            }
            mAllNoteToConvert.add(noteMeta);
        }

        // The sizes differ exactly when at least one note is encrypted. Example: three notes with
        // one encrypted give 3 and 2, so the password screen opens, while three unencrypted notes
        // give 3 and 3 and convert at once.
        if (mAllNoteToConvert.size() != mNonEncryptedNoteToConvert.size()) {
            Intent intent = new Intent(getContext(), ReadingPasswordActivity.class);
            intent.setAction("com.youdao.note.action.VERIFY_READING_PASSWORD");
            // The result comes back in onModuleResult under request code VERIFY_READING_PASSWORD.
            // Cleanup waits until then.
            startActivityForResult(intent, ActivityConsts.REQUEST_CODE.VERIFY_READING_PASSWORD);
        } else {
            // With no encrypted notes, conversion and cleanup happen right away, with no password
            // step.
            convertNotesToGroup(mAllNoteToConvert);
            cleanAfterConvert();
        }
    }

    @Override
    protected void convertNotesToGroup(List<NoteMeta> noteMetas) {
        super.convertNotesToGroup(noteMetas);
    }

    @Override
    protected void onModuleResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            // A verified password imports every note, and any other result imports only the
            // unencrypted ones after a toast.
            case ActivityConsts.REQUEST_CODE.VERIFY_READING_PASSWORD:
                if(Activity.RESULT_OK != resultCode) {
                    UIUtilities.showToast(getContext(), R.string.encrypted_note_is_not_imported);
                }

                // The list is chosen when the result arrives, and the runnable cleans up only
                // after converting, so the chosen list is still filled when it is converted.
                final List<NoteMeta> target = Activity.RESULT_OK == resultCode ? mAllNoteToConvert : mNonEncryptedNoteToConvert;
                // The conversion is queued on mHandler instead of running inside this result
                // callback.
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        convertNotesToGroup(target);
                        cleanAfterConvert();
                    }
                });

                break;
        }

        // The base class sees every result, including request VERIFY_READING_PASSWORD.
        super.onModuleResult(requestCode, resultCode, intent);
    }

    @Override
    protected void onConvertCompleted(CONVERT_ERROR_CODE errCode, int successful) {
        getYNoteActivity().dismissDialog(ImportingNoteDialog.class);

        switch (errCode) {
            case SUCCEED:
                mLogRecorder.addTime("uploadfileTimes");
                mLogReporter.addLog(LogType.ACTION, "uploadfile");
                // Also reports the number of imported notes as the count of the AddNote event.
                mLogRecorder.umengEventLog(getYNoteActivity(), "AddNote", successful);
                UIUtilities.showToast(getYNoteActivity(), R.string.group_hint_import_note_succeed);
                break;

            case TOO_BIG_RESOURCE:
                UIUtilities.showToast(getYNoteActivity(), StringUtils.formatString(R.string.group_hint_import_single_note_resource_failed,
                        mGroup.getSingleResourceLimitAsString()));
                break;

            case TOO_BIG_RESOURCES_FOR_SOME_NOTES:
                UIUtilities.showToast(getYNoteActivity(), StringUtils.formatString(R.string.group_hint_import_note_resource_failed,
                        mGroup.getSingleResourceLimit()));
                break;
            // Quota overflow shows the remaining space in a dialog the user must close, rather
            // than in a toast.
            case OVER_QUATO_LIMIT:

                new YNoteDialogBuilder(getYNoteActivity())
                    .setMessage(StringUtils
                            .formatString(R.string.group_hint_import_note_over_quota_limit, mGroup.getRemainSpaceAsString()))
                    .setNegativeButton(R.string.i_know, null)
                    .show();
                break;

            case TOO_BIG_FILE:
                String errMessage = null;

                // Team groups get a plain notice with the single-file limit; other groups also get
                // a button that opens an in-app web page titled with the group_corp string.
                if (mGroup.getGroupType().equals("team")) { // team group
                    errMessage = StringUtils.formatString(R.string.team_group_import_beyond_max_file_size, mGroup.getSingleFileLimitAsString());
                    new YDocDialogBuilder(getYNoteActivity())
                            .setTitle(R.string.group_dialog_hint)
                            .setMessage(errMessage)
                            .setNegativeButton(R.string.ok, null)
                            .show(getYNoteActivity().getFragmentManager());
                } else { // normal group
                    errMessage = StringUtils.formatString(R.string.normal_group_import_beyond_max_file_size, mGroup.getSingleFileLimitAsString());
                    new YDocDialogBuilder(getYNoteActivity())
                            .setTitle(R.string.group_dialog_hint)
                            .setMessage(errMessage)
                            .setNegativeButton(R.string.cancel, null)
                            .setPositiveButton(R.string.learn_group_corp, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(getYNoteActivity(), SingleWebViewActivity.class);
                                    intent.putExtra("key_title", getYNoteActivity().getString(R.string.group_corp));
                                    intent.putExtra("key_url", "http://app.example/biz/?keyfrom=offline");
                                    getYNoteActivity().startActivity(intent);
                                }
                            })
                            .show(getYNoteActivity().getFragmentManager());
                }

                break;

            // The generic failure names the network when none is available, and otherwise shows a
            // plain import failure.
            case OTHER:
                if (mYNote.isNetworkAvailable()) {
                    UIUtilities.showToast(getYNoteActivity(), R.string.group_hint_import_note_failed);
                } else {
                    UIUtilities.showToast(getYNoteActivity(), R.string.network_error);
                }
                break;
            default:
                break;
        }

        // At least one imported note closes the activity, even alongside an error code; with none
        // imported the activity stays open.
        if (successful > 0){
            getYNoteActivity().finish();
        }
    }

    /**
     * Progress dialog with no title and the importing message; onConvertCompleted dismisses it.
     */
    public static class ImportingNoteDialog extends ProgressDialogFragment {
        public ImportingNoteDialog() {
            super(false);
        }

        @Override
        protected String getTitle() {
            return null;
        }

        @Override
        protected String getMessage() {
            return getString(R.string.group_hint_importing_note);
        }
    }
}
