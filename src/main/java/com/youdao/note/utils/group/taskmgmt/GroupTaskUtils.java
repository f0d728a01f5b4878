/*
 * Builds intents that open the group-task screens and passes each one, together with its host and
 * optional request code, to YdocUtils.dispatchIntent. It also shows the dialogs from
 * GroupTaskDialogUtils, setting arguments and, only when requestCode is non-null, a target
 * fragment before show. The dialogs then report back through that fragment's onActivityResult with
 * the same request code. Finally, it sends application broadcasts when a task or a task list
 * changes.
 */
package com.youdao.note.utils.group.taskmgmt;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.activity2.group.SelectGroupMemberActivity;
import com.youdao.note.activity2.group.taskmgmt.GroupTaskActivity;
import com.youdao.note.activity2.group.taskmgmt.GroupTasklistActivity;
import com.youdao.note.activity2.group.taskmgmt.GtaskPrioritySelectActivity;
import com.youdao.note.activity2.group.taskmgmt.MyGtasksActivity;
import com.youdao.note.data.BaseData;
import com.youdao.note.data.group.taskmgmt.GroupTaskUpdateBroadcastIntent;
import com.youdao.note.data.group.taskmgmt.GtaskMeta;
import com.youdao.note.data.group.taskmgmt.GtasklistMeta;
import com.youdao.note.fragment.YNoteFragment;
import com.youdao.note.fragment.dialog.YNoteDialogFragment;
import com.youdao.note.utils.group.taskmgmt.GroupTaskDialogUtils.GTasklistTitleEditDialog;
import com.youdao.note.utils.group.taskmgmt.GroupTaskDialogUtils.GtaskConfirmDeleteDialog;
import com.youdao.note.utils.group.taskmgmt.GroupTaskDialogUtils.GtaskDatePickerDialog;
import com.youdao.note.utils.group.taskmgmt.GroupTaskDialogUtils.GtaskOperationConfirmDialog;
import com.youdao.note.utils.group.taskmgmt.GroupTaskDialogUtils.GtaskOperationDialog;
import com.youdao.note.utils.group.taskmgmt.GroupTaskDialogUtils.SelectGtaskOperationDialog;
import com.youdao.note.utils.group.taskmgmt.GroupTaskDialogUtils.SelectGtasklistOperationDialog;
import com.youdao.note.utils.note.YdocUtils;

public final class GroupTaskUtils {

    private GroupTaskUtils(){}

    // dispatch the intent through the given host
    public static void dispatchIntent(Object host, Intent intent, Integer requestCode) {
        // Every intent builder below goes through this method, so host and requestCode reach
        // YdocUtils unchanged.
        YdocUtils.dispatchIntent(host, intent, requestCode);
    }

    public static void intentOpenMyGTasks(Object host, Context context, Integer requestCode) {
        Intent intent = new Intent(context, MyGtasksActivity.class);
        dispatchIntent(host, intent, requestCode);
    }

    public static void intentOpenGroupTask(Object host, Context context, long groupId, Integer requestCode) {
        Intent intent = new Intent(context, GroupTasklistActivity.class);
        // GroupTasklistActivity is opened by three builders here, told apart only by their action
        // string. action_all_task carries just group_id, while action_single_tasklist and
        // action_select_tasklist also carry gtasklist_id.
        intent.setAction("action_all_task");
        intent.putExtra("group_id", groupId);
        dispatchIntent(host, intent, requestCode);
    }

    public static void intentOpenGtaskDetail(Object host, Context context, long groupId, long gtaskId,
                                             Integer requestCode) {
        // Passes 0 as the comment id, so the gtask_comment_id extra is present even when no
        // comment is meant.
        intentOpenGtaskDetail(host, context, groupId, gtaskId, 0, requestCode);
    }

    public static void intentOpenGtaskDetail(Object host, Context context, long groupId, long gtaskId,
                                             long gtaskCommentId, Integer requestCode) {

        Intent intent = new Intent(context, GroupTaskActivity.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("gtask_id", gtaskId);
        intent.putExtra("gtask_comment_id", gtaskCommentId);
        dispatchIntent(host, intent, requestCode);
    }   

    public static void intentOpenSingleGtasklist(Object host, Context context, long groupId,
                                                 long gtasklistId, Integer requestCode) {

        Intent intent = new Intent(context, GroupTasklistActivity.class);
        intent.setAction("action_single_tasklist");
        intent.putExtra("group_id", groupId);
        intent.putExtra("gtasklist_id", gtasklistId);
        dispatchIntent(host, intent, requestCode);
    }

    public static void intentSelectGtasklist(Object host, Context context, long groupId,
                                               long gtasklistId, Integer requestCode) {

        Intent intent = new Intent(context, GroupTasklistActivity.class);
        intent.setAction("action_select_tasklist");
        intent.putExtra("group_id", groupId);
        intent.putExtra("gtasklist_id", gtasklistId);
        dispatchIntent(host, intent, requestCode);
    }

    public static void intentSelectGtaskExecutor(Object host, Context context, long groupId,
                                                 String executorId, Integer requestCode) {

        Intent intent = new Intent(context, SelectGroupMemberActivity.class);
        // This builder uses the key groupId, unlike the group_id key used by the other builders.
        intent.putExtra("groupId", groupId);
        intent.putExtra("enable_all_select", false);
        intent.putExtra("executor_userid", executorId);
        intent.putExtra("enable_null_myself_select", true);
        // The title string comes from the application instance, not from the context argument.
        intent.putExtra("title", YNoteApplication.getInstance().getString(
                                                                       R.string.title_select_executor));
        dispatchIntent(host, intent, requestCode);
    }

    public static void intentSelectGtaskPriority(Object host, Context context, int curProty,
                                                 Integer requestCode) {
        Intent intent = new Intent(context, GtaskPrioritySelectActivity.class);

        // The current priority is passed as is, so the selection screen can start from it.
        intent.putExtra("cur_priority", curProty);
        dispatchIntent(host, intent, requestCode);
    }


    public static void showDialogGtaskTitleEdit(String title, String initString, YNoteFragment targetFrag, 
                                                Integer requestCode) {
        Bundle bundle = new Bundle();
        bundle.putString(GTasklistTitleEditDialog.PARAM_TITLE, title);
        bundle.putString(GTasklistTitleEditDialog.PARAM_NAME, initString);

        YNoteDialogFragment editFrag = new GTasklistTitleEditDialog();

        // With a null requestCode no target is set; the dialog's result callbacks then have no
        // fragment to call.
        if (null != requestCode )
            editFrag.setTargetFragment(targetFrag, requestCode);

        // Arguments and target are set before show, so onCreateDialog finds them when it runs.
        editFrag.setArguments(bundle);
        editFrag.show(targetFrag.getFragmentManager(), "edit_Fragment");
    }

    public static void showDialogGtaskDatePick(long initTime, YNoteFragment targetFrag, Integer requestCode) {
        Bundle bundle = new Bundle();
        // An initTime of 0 or less makes the picker start on today.
        bundle.putLong(GtaskDatePickerDialog.PARAM_TIME, initTime);

        YNoteDialogFragment fragDialog = new GtaskDatePickerDialog();

        if (null != requestCode)
            fragDialog.setTargetFragment(targetFrag, requestCode);

        fragDialog.setArguments(bundle);
        fragDialog.show(targetFrag.getFragmentManager(), "date_pick");
    }

    public static void showDialogConfirmDelete(String title, String confirmDeleteString,
                                               YNoteFragment targetFrag, Integer requestCode) {
        // This dialog and GtaskOperationDialog receive their data through constructors, which keep
        // it in the arguments.
        YNoteDialogFragment confirmDialog = new GtaskConfirmDeleteDialog(title, confirmDeleteString);
        if (null != requestCode) {
            confirmDialog.setTargetFragment(targetFrag, requestCode);
        }
        // The dialog's simple class name is used as the fragment tag, as in the methods below.
        confirmDialog.show(targetFrag.getFragmentManager(), confirmDialog.getClass().getSimpleName());
    }

    public static void showDialogOperation(String operation, YNoteFragment targetFrag,
                                           Integer requestCode, BaseData data) {
        // The data is stored in the arguments with putSerializable and returned under KAY_DATA on
        // RESULT_OK.
        YNoteDialogFragment dialog = new GtaskOperationDialog(operation, data);
        if ( null != requestCode ) {
            dialog.setTargetFragment(targetFrag, requestCode);
        }
        dialog.show(targetFrag.getFragmentManager(), dialog.getClass().getSimpleName());
    }

    public static void showDialogSelectGtasklistOperation(YNoteFragment targetFrag, Integer requestCode) {
        // The result arrives with KEY_OPERATION set to OPERATION_EDIT or OPERATION_DELETE, or as
        // RESULT_CANCELED without an Intent.
        YNoteDialogFragment dialog = new SelectGtasklistOperationDialog();
        if ( null != requestCode ) {
            dialog.setTargetFragment(targetFrag, requestCode);
        }
        dialog.show(targetFrag.getFragmentManager(), dialog.getClass().getSimpleName());
    }

    public static void showDialogSelectGtaskOperation(YNoteFragment targetFrag, Integer requestCode) {
        // The result arrives with KEY_OPERATION set to OPERATION_MOVE or OPERATION_DELETE, or as
        // RESULT_CANCELED without an Intent.
        YNoteDialogFragment dialog = new SelectGtaskOperationDialog();
        if ( null != requestCode ) {
            dialog.setTargetFragment(targetFrag, requestCode);
        }
        dialog.show(targetFrag.getFragmentManager(), dialog.getClass().getSimpleName());
    }

    public static void showDialogGtaskOperationConfirm(String msg, String okString,
                                                       String cancelString, YNoteFragment targetFrag,
                                                       Integer requestCode) {
        YNoteDialogFragment dialog = new GtaskOperationConfirmDialog();

        // All three strings must be in the Bundle, because the dialog reads them straight from its
        // arguments to build the message and button labels.
        Bundle bundle = new Bundle();
        bundle.putString(GtaskOperationConfirmDialog.PARAM_MESSAGE, msg);
        bundle.putString(GtaskOperationConfirmDialog.PARAM_OK_STRING, okString);
        bundle.putString(GtaskOperationConfirmDialog.PARAM_CANCEL_STRING, cancelString);

        dialog.setArguments(bundle);
        if (null != requestCode) {
            dialog.setTargetFragment(targetFrag, requestCode);
        }
        dialog.show(targetFrag.getFragmentManager(), dialog.getClass().getSimpleName());

    }

    public static void sendGtaskUpdateBroadcast(GtaskMeta meta) {
        Intent intent = new Intent();
        // The action string lets receivers pick task updates apart from the task-list updates sent
        // below.
        intent.setAction("com.youdao.note.action.GROUP_TASK_UPDATE");

        // The wrapper writes the task id, its task-list id and its executor into the intent before
        // it is sent through the application.
        GroupTaskUpdateBroadcastIntent wIntent = new GroupTaskUpdateBroadcastIntent(intent);
        wIntent.setGtaskUpdate(meta.getId(), meta.getTasklistId(), meta.getExecutor());
        YNoteApplication.getInstance().sendLocalBroadcast(wIntent);
    }

    public static void sendGtasklistUpdateBroadcast(GtasklistMeta meta) {
        Intent intent = new Intent();
        intent.setAction("com.youdao.note.action.GROUP_TASKLIST_UPDATE");

        GroupTaskUpdateBroadcastIntent wIntent = new GroupTaskUpdateBroadcastIntent(intent);
        // A task-list update carries only the list id.
        wIntent.setGtasklistUpdate(meta.getId());
        YNoteApplication.getInstance().sendLocalBroadcast(wIntent);
    }

}
