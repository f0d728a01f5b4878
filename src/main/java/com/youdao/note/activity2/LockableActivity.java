/*
 * Base activity that puts screens behind a pin lock and asks the user to log in again when the
 * session is no longer valid. Each onResume registers a receiver for the session-invalid broadcast
 * and checks the stored session length. It then starts PinlockActivity for a result when lock
 * conditions hold. onActivityResult writes the outcome to the unlocked flag kept in mYNote. onStop
 * clears that flag once the app leaves the foreground, so the next resume of any subclass asks for
 * the pin again. Subclasses adjust this through setNeedLock, setFinishOnCancelLock and the
 * onStopWhenAppOnBackground hook.
 */
package com.youdao.note.activity2;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.KeyEvent;

import com.youdao.corp.R;
import com.youdao.note.ui.dialog.YNoteDialogBuilder;

public abstract class LockableActivity extends YNoteActivity {

    /**
     * Read only through needLock(), so a subclass can either set this or override needLock() to
     * decide per state.
     */
    protected boolean mNeedLock = true;
    /**
     * When true, cancelling the pin screen also finishes this activity, in addition to the home or
     * finish step that always follows a cancel.
     */
    protected boolean mFinishOnCancelLock = false;

    /**
     * onActivityResult runs before the onResume that follows it. This flag stops that resume from
     * relaunching the pin screen right after the user cancelled it.
     */
    private boolean mFromPinlockCancelState = false;
    /**
     * Registered in every onResume and unregistered in every onPause, so the calls stay paired.
     * Unregistering a receiver that is not registered throws IllegalArgumentException.
     */
    private GeneralBroadcastReceiver mGeneralReceiver = new GeneralBroadcastReceiver();
    /**
     * Created lazily and reused, so repeated session-invalid signals show at most one dialog at a
     * time.
     */
    private AlertDialog mReloginDialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // Dismissing before destruction keeps the dialog window from outliving its activity.
        if (mReloginDialog != null && mReloginDialog.isShowing()) {
            mReloginDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // RECEIVER_NOT_EXPORTED, available from TIRAMISU, keeps other apps from delivering this
        // action to the receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mGeneralReceiver, new IntentFilter("com.youdao.note.action.REFRESH_SESSION_INVAILD"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mGeneralReceiver, new IntentFilter("com.youdao.note.action.REFRESH_SESSION_INVAILD"));
        }
        // For any user id other than unlogin@unlogin, the session must be longer than the 10
        // characters of "YNOTE_SESS". A 10-character session shows the relogin dialog, while an
        // 11-character one passes.
        if (!mYNote.getUserId_2().equals("unlogin@unlogin") && mYNote.getYNoteSession().length() < "YNOTE_SESS".length() + 1) {
            showReloginDialog(this);
        }

        // All five conditions must hold. REORDER_TO_FRONT brings an existing PinlockActivity
        // forward instead of stacking a second one.
        if (!mFromPinlockCancelState && mYNote.isPinlockEnable() && needLock() && !mYNote.isUnlocked() && mYNote.isLogin()) {
            Intent intent = new Intent(this, PinlockActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivityForResult(intent, ActivityConsts.REQUEST_CODE.UNLOCK);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Resetting here limits the skip to the single resume right after a cancel.
        mFromPinlockCancelState = false;
        unregisterReceiver(mGeneralReceiver);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Once the app has left the foreground, the pin lock is required again.
        if (!isAppOnForeground(true)) {
            mYNote.setIsUnlocked(false);
            onStopWhenAppOnBackground();
        }
    }

    /**
     * Empty by default. onStop calls it only after finding the app in the background, and after
     * the unlocked flag has been cleared.
     */
    protected void onStopWhenAppOnBackground() {

    }

    protected void setFinishOnCancelLock(boolean finish) {
        mFinishOnCancelLock = finish;
    }

    protected boolean needLock() {
        return mNeedLock;
    }

    protected void setNeedLock(boolean needLock) {
        mNeedLock = needLock;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // UNLOCK is the request code used for PinlockActivity in onResume.
            case ActivityConsts.REQUEST_CODE.UNLOCK:
                // On a cancel, the flag stays locked. The activity finishes if the launching
                // intent sets ignore_start_home_intent. Otherwise the home screen is started, so
                // the locked content is left behind the launcher.
                if (resultCode == RESULT_CANCELED) {
                    mFromPinlockCancelState = true;
                    mYNote.setIsUnlocked(false);
                    if (mFinishOnCancelLock) {
                        finish();
                    }
                    if (getIntent() != null && getIntent().getBooleanExtra("ignore_start_home_intent", false)) {
                        finish();
                    } else {
                        Intent intent = new Intent(Intent.ACTION_MAIN);
                        intent.addCategory(Intent.CATEGORY_HOME);
                        startActivity(intent);
                    }
                } else {
                    // Any result other than RESULT_CANCELED counts as a successful unlock.
                    mYNote.setIsUnlocked(true);
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Only the most recent task from getRunningTasks(1) is examined. fromOnStop matters only in
     * the branch below API 23.
     */
    private boolean isAppOnForeground(boolean fromOnStop) {
        boolean result = true;
        Context context = getApplicationContext();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = context.getPackageName();
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        ActivityManager.RunningTaskInfo info = am.getRunningTasks(1).get(0);
        ComponentName topActivity = info.topActivity;
        if (info.numRunning > 0 && powerManager.isScreenOn() && (topActivity != null)) {
            if (!topActivity.getPackageName().equals(packageName)) {
                // foreground task is other than our app
                result = false;
            } else {
                // Below API 23, the task's root activity on top while stopping counts as background
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && fromOnStop
                        && topActivity.equals(info.baseActivity)) {
                    result = false;
                }
            }
        } else {
            // no running activity, screen off or no top activity
            result = false;
        }
        return result;
    }

    /**
     * The dialog cannot be cancelled, and both of its exits, OK and the back key, dismiss it and
     * log out through mYNote.
     */
    private AlertDialog genReloginDialog(final Activity activity) {
        final YNoteDialogBuilder builder = new YNoteDialogBuilder(activity);
        builder.setMessage(R.string.relogin_message);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                mYNote.logOut(activity);
            }
        });

        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss();
                    mYNote.logOut(activity);
                }
                // Returning false leaves the key event unconsumed.
                return false;
            }
        });
        AlertDialog dialog = builder.create();
        return dialog;
    }

    private void showReloginDialog(Activity activity) {
        if (mReloginDialog == null) {
            mReloginDialog = genReloginDialog(activity);
        }
        if (!mReloginDialog.isShowing()) {
            mReloginDialog.show();
        }
    }

    public class GeneralBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is checked again and the dialog is skipped while the user id equals
            // unlogin@unlogin.
            if ("com.youdao.note.action.REFRESH_SESSION_INVAILD".equals(intent.getAction())) {
                if (!"unlogin@unlogin".equals(mYNote.getUserId_2())) {
                    showReloginDialog(LockableActivity.this);
                }
            }
        }
    }
}
