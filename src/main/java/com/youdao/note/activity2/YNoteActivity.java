/*
 * Base activity that the app's screens build on. onCreate pulls shared managers from the
 * application singleton, registers for data updates and broadcasts, and forces a fixed font scale.
 * It then runs a usage-warning gate before calling the subclass hook. The resume and pause pair
 * handles analytics, time accounting and a receiver for remote "delete data" and "go offline"
 * commands. Those commands and checkDeviceDialog coordinate through static LoginDeviceData flags
 * and a processing authority that must be released once no dialog is pending. Fragment and dialog
 * helpers tag each fragment with its class's simple name so lookups by class find it again.
 */
package com.youdao.note.activity2;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.youdao.corp.R;
import com.youdao.note.LogRecorder;
import com.youdao.note.YNoteApplication;
import com.youdao.note.YNoteApplication.LoginDeviceData;
import com.youdao.note.activity2.delegate.BaseDelegate;
import com.youdao.note.broadcast.BroadcastConfig;
import com.youdao.note.broadcast.BroadcastIntent;
import com.youdao.note.data.BaseData;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.fragment.dialog.YNoteDialogFragment;
import com.youdao.note.log.LogReporter;
import com.youdao.note.logic.AppUseWarningHelper;
import com.youdao.note.push.XiaomiPushManager;
import com.youdao.note.service.DeleteDataService;
import com.youdao.note.task.SyncManager;
import com.youdao.note.task.TaskManager;
import com.youdao.note.task.YNoteFontManager;
import com.youdao.note.ui.dialog.YNoteDialogBuilder;
import com.youdao.note.ui.dialog.YNoteProgressDialog;
import com.youdao.note.utils.L;
import com.youdao.note.utils.LaunchUtils;
import com.youdao.note.utils.YNoteRemoteCommandUtils;

import java.util.ArrayList;

/**
 * Implements two callbacks: data-update notifications, which are ignored by default, and
 * broadcasts delivered through the lazily built BroadcastConfig.
 */
public class YNoteActivity extends Activity implements TaskManager.DataUpdateListener, BroadcastConfig.BroadcastCallback {
    protected static final String IGNORE_START_HOME_INTENT = "ignore_start_home_intent";
    /**
     * Intent extra read in onCreate; when it is absent the activity defaults to being recorded as
     * the top activity on every resume.
     */
    public static final String SHOULDPUTONTOP = "shouldPutOnTop";

    /**
     * Font scale that restoreDefaultConfiguration forces on pad devices; phones get the default
     * scale from setToDefaults.
     */
    public static float DEFAULT_PAD_FONT_SCALE = 1.3f;
    /**
     * Pixel gap between the title text and a drawable placed on its right.
     */
    private static int DEFAULT_DRAWABLE_PADDING = 10;


    /**
     * Built on first use by getBroadcastConfig and set back to null by unRegisterBroadcast, so the
     * next access builds and can register a fresh config.
     */
    private BroadcastConfig mBroadcastConfig;

    protected YNoteApplication mYNote;
    protected SyncManager mSyncManager;
    protected TaskManager mTaskManager;
    protected DataSource mDataSource;
    protected LogRecorder mLogRecorder;
    protected LogReporter mLogReporter;

    /**
     * Last known orientation, used so onConfigurationChanged only re-lays out the container when
     * the orientation actually changed.
     */
    private int mCurrentOrientation;

    private TextView mYNoteTitleView;

    /**
     * Can only become true in a debug package (see setDebug); it gates the Lw, Ld and Li helpers.
     */
    private boolean mDebug = false;
    /**
     * Set in onResume and read in onPause to add the visible time, in whole seconds, to the log
     * recorder.
     */
    private long mResumeTime;

    private boolean shouldPutOnTop = true;
    /**
     * Registered in onResume and unregistered in onPause, so remote device commands are handled
     * only by the activity in the foreground.
     */
    private LoginDeviceReceiver mLoginDeviceReceiver = new LoginDeviceReceiver();
    /**
     * Each dialog is kept so a repeated command does not stack a second copy, and so
     * checkDeviceDialog can dismiss it once its flag is cleared.
     */
    private AlertDialog mOfflineDialog = null;
    private AlertDialog mDeleteDialog = null;
    protected YNoteProgressDialog mDeleteDataDialog = null;

    /**
     * Finds the dialog by the simple class name that showDialog used as its tag. Any exception
     * from dismiss, such as dismissing after state was saved, is printed and swallowed.
     */
    public <T extends YNoteDialogFragment> void dismissDialog(Class<T> clazz) {
        T dialog = (T) getFragmentManager().findFragmentByTag(clazz.getSimpleName());
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        L.d(this, "onCreate() called");
        // The singletons are fetched first because every later step and most lifecycle methods use
        // them.
        mYNote = YNoteApplication.getInstance();
        mSyncManager = mYNote.getSyncManager();
        mTaskManager = mYNote.getTaskManager();
        mDataSource = mYNote.getDataSource();
        mLogRecorder = mYNote.getLogRecorder();
        mLogReporter = LogReporter.getInstance();
        // Paired with unregistDataListener in onDestroy.
        mTaskManager.registDataListener(this);
        mCurrentOrientation = getResources().getConfiguration().orientation;
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setIcon(R.drawable.home_up_arrow);
        }
        // Register mode Activity.RESULT_FIRST_USER (value 1) registers once here. Mode 2 registers
        // in onResume instead, and unregister modes 3 and 4 map to onDestroy and onPause.
        if (!getBroadcastConfig().isEmpty() &&
                getBroadcastConfig().getRegisterMode() == Activity.RESULT_FIRST_USER) {
            getBroadcastConfig().register(LocalBroadcastManager.getInstance(this));
        }
        // The argument is ignored outside debug packages, so this just mirrors the package type.
        setDebug(mYNote.isDebugPackage());
        mYNote.hideFloatView();
        if(getIntent()!= null)
            shouldPutOnTop = getIntent().getBooleanExtra(SHOULDPUTONTOP, true);
        // Applied before the subclass restore and the check, so views that subclasses inflate
        // later use the forced font scale.
        restoreDefaultConfiguration();
        // The restore hook runs only when the activity is being recreated.
        if(savedInstanceState != null)
            restoreFromSavedInstanceIfNeed(savedInstanceState);
        // May defer initActivityAfterCheck until the user accepts the warning dialog, or skip it
        // and finish if the user refuses.
        doCheckProcess();
    }

    protected void restoreFromSavedInstanceIfNeed(Bundle savedInstanceState) {
        //子类重写
    }

    /**
     * Subclass initialisation that must wait for the usage gate. It runs synchronously from
     * onCreate when the gate is already passed, later from the dialog callback otherwise, and
     * never if the user refuses.
     */
    protected void initActivityAfterCheck() {
        //子类可重写
    }

    private void doCheckProcess() {
        // Use is allowed if the warning has already been shown or the license is full; otherwise
        // the dialog decides.
        boolean isAllowToUserApp = mYNote.isShowWarningDialogAlready() || mYNote.isFullLicense();
        if (!isAllowToUserApp) {
            AppUseWarningHelper appUseWarningHelper = new AppUseWarningHelper(this);
            appUseWarningHelper.showAppUseWarningDialog(new AppUseWarningHelper.ActionListener() {
                @Override
                public void onRefuse() {
                    YNoteActivity.this.finish();
                }

                @Override
                public void onAccept() {
                    initActivityAfterCheck();
                }
            });
        } else {
            initActivityAfterCheck();
        }
    }

    /**
     * Default subscription to the delete-data-finished action with this activity as the callback.
     * Subclasses may override to supply their own config.
     */
    protected BroadcastConfig onCreateBroadcastConfig() {
        return new BroadcastConfig()
                .addConfig("com.youdao.note.action.DELETE_DATA_SERVICE_FINISHED", this);
    }

    @Override
    public void onBroadcast(Intent intent) {
        if ("com.youdao.note.action.DELETE_DATA_SERVICE_FINISHED".equals(intent.getAction())) {
            L.d(this, "receive broadcast: " + "DELETE_DATA_SERVICE_FINISHED");
            // Re-evaluates the static flags; if sIsDeletingData was cleared, the "deleting"
            // progress dialog is dismissed and the next pending dialog, if any, is shown.
            checkDeviceDialog();
        }
    }

    private BroadcastConfig getBroadcastConfig() {
        if (mBroadcastConfig == null) {
            mBroadcastConfig = onCreateBroadcastConfig();
        }
        return mBroadcastConfig;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // The action bar's home/up button simply closes this activity instead of navigating to
            // a parent.
            case android.R.id.home:
                finish();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    protected void inflateMenu(Menu menu, int menuId) {
        MenuInflater inflater = new MenuInflater(this);
        inflater.inflate(menuId, menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        L.d(this, "onDestroy() called");
        mTaskManager.unregistDataListener(this);
        // This runs after super.onDestroy; the config is only unregistered here when its
        // unregister mode is 3.
        if (!getBroadcastConfig().isEmpty() &&
                getBroadcastConfig().getUnregisterMode() == 3) {
            unRegisterBroadcast();
        }
    }

    private void unRegisterBroadcast() {
        getBroadcastConfig().unregister(LocalBroadcastManager.getInstance(this));
        // Example with register mode 2 and unregister mode 4: onResume registers, onPause
        // unregisters and nulls the field, and the next onResume builds and registers a new
        // config.
        mBroadcastConfig = null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The forced defaults are re-applied on every change because the incoming configuration
        // carries the system's own values, such as font scale.
        restoreDefaultConfiguration();
        if (newConfig.orientation != mCurrentOrientation) {
            mCurrentOrientation = newConfig.orientation;
            // Only the view with id container is re-laid out; a layout without it just skips this
            // step.
            ViewGroup mContainer = (ViewGroup) findViewById(R.id.container);
            if (mContainer != null) {
                mContainer.requestLayout();
            }
        }
    }

    /**
     * These four methods are thin pass-throughs to the application object's local broadcast
     * methods.
     */
    public void sendLocalBroadcast(BroadcastIntent intent) {
        mYNote.sendLocalBroadcast(intent);
    }

    public void sendLocalBroadcast(String action) {
        mYNote.sendLocalBroadcast(action);
    }

    public void sendLocalBroadcastSync(BroadcastIntent intent) {
        mYNote.sendLocalBroadcastSync(intent);
    }

    public void sendLocalBroadcastSync(String action) {
        mYNote.sendLocalBroadcastSync(action);
    }

    /**
     * Delegates are UI-less fragments tagged by their simple class name, so at most one per class
     * is added; a second call with the same class does nothing.
     */
    public <T extends BaseDelegate> void addDelegate(T delegate) {
        if (getDelegate(delegate.getClass()) == null) {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.add(delegate, delegate.getClass().getSimpleName());
            ft.commit();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        View view = findViewById(android.R.id.content);
        // The app typeface is applied to the whole content tree on every start, which also covers
        // views added since the last start.
        YNoteFontManager.setTypeface(view);
        // Push registration is attempted only for a logged-in user with a full license.
        if (mYNote.isLogin() && mYNote.isFullLicense()) {
            XiaomiPushManager.getInstance().registerIfNeed(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mYNote.uMengLogEnabled()) {
            // Automatic duration tracking is turned off and pages are reported manually by class
            // name, matching onPageEnd and onPause in onPause.
            MobclickAgent.openActivityDurationTrack(false);
            MobclickAgent.onPageStart(this.getClass().getName());
            MobclickAgent.onResume(this);
        }
        mYNote.activityResumed();
        mYNote.hideFloatView();
        YNoteFontManager.setTypeface(getActionBar());
        mResumeTime = System.currentTimeMillis();
        L.d(this, "onResume() called");
        if (shouldPutOnTop()) {
            // Skipped when the launching intent passed false for SHOULDPUTONTOP.
            LaunchUtils.setTopActivity(this);
        }
        mLogRecorder.reportIfNecessary();
        mLogRecorder.sdkReportIfNecessory();

        // Register mode 2 registers on every resume; this pairs with unregister mode 4 in onPause,
        // which clears the config.
        if (!getBroadcastConfig().isEmpty() &&
                getBroadcastConfig().getRegisterMode() == 2) {
            getBroadcastConfig().register(LocalBroadcastManager.getInstance(this));
        }


        // Uses the activity's own registerReceiver, not the local broadcast manager, with the two
        // remote-command actions.
        IntentFilter loginDeviceFilter = new IntentFilter();
        loginDeviceFilter.addAction("com.youdao.note.action.ACTION_REQUEST_DELETE");
        loginDeviceFilter.addAction("com.youdao.note.action.ACTION_REQUEST_OFFLINE");

        if (mLoginDeviceReceiver != null) {
            registerReceiver(mLoginDeviceReceiver, loginDeviceFilter);
        }
        // Run on every resume so that flags set while another activity was in front still produce
        // the right dialog here.
        checkDeviceDialog();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mYNote.uMengLogEnabled()) {
            MobclickAgent.onPageEnd(this.getClass().getName());
            MobclickAgent.onPause(this);
        }
        mYNote.activityPaused();
        // Integer division truncates: resumed at 10,000 ms and paused at 12,900 ms adds 2 seconds.
        mLogRecorder.addActivityTime((System.currentTimeMillis() - mResumeTime) / 1000);
        L.d(this, "onPause() called");

        if (!getBroadcastConfig().isEmpty() &&
                getBroadcastConfig().getUnregisterMode() == 4) {
            unRegisterBroadcast();
        }

        // Balances the registration in onResume; each resume and pause pair registers and
        // unregisters once.
        if (mLoginDeviceReceiver != null) {
            unregisterReceiver(mLoginDeviceReceiver);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The floating view is hidden in onCreate and onResume; on stop the application decides
        // whether to show it again.
        mYNote.checkFloatView();
    }

    /**
     * The unchecked cast means the caller's T must match the fragment actually stored under that
     * tag, or a ClassCastException follows at the call site.
     */
    public <T extends Fragment> T findFragment(final Class<? extends Fragment> clazz) {
        return (T) getFragmentManager().findFragmentByTag(clazz.getSimpleName());
    }

    public <T extends BaseDelegate> T getDelegate(Class<T> clazz) {
        return (T) getFragmentManager().findFragmentByTag(clazz.getSimpleName());
    }

    /**
     * Built by reflection, so the class needs a public no-argument constructor. Any failure,
     * including show after state was saved, is logged and the method returns null.
     */
    public <T extends DialogFragment> T showDialog(Class<T> clazz, Bundle args) {
        DialogFragment dialogFragment = null;
        try {
            dialogFragment = clazz.newInstance();
            dialogFragment.setArguments(args);
            dialogFragment.show(getFragmentManager(), clazz.getSimpleName());
        } catch (Exception e) {
            L.e(this, e);
            dialogFragment = null;
        }
        return (T) dialogFragment;
    }

    public <T extends DialogFragment> T showDialogAllowingStateLoss(Class<T> clazz, Bundle args) {
        DialogFragment dialogFragment = null;
        try {
            dialogFragment = clazz.newInstance();
            dialogFragment.setArguments(args);
            // commitAllowingStateLoss lets the dialog be added after onSaveInstanceState, at the
            // cost that it may not be restored if the activity is recreated.
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.add(dialogFragment, clazz.getSimpleName());
            ft.commitAllowingStateLoss();
        } catch (Exception e) {
            L.e(this, e);
            dialogFragment = null;
        }
        return (T) dialogFragment;
    }

    public <T extends DialogFragment> T showDialog(Class<T> clazz) {
        return showDialog(clazz, null);
    }

    protected void hideKeyboard(IBinder windowToken) {
        InputMethodManager ims = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flags 0 hides the keyboard unconditionally; the token must belong to a view in this
        // window.
        ims.hideSoftInputFromWindow(windowToken, 0);
    }

    @Override
    public void onUpdate(int dataType, BaseData data, boolean succeed) {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        // The volume keys always adjust the music stream, with the volume UI and a feedback sound.
        // They are consumed, so the default handling never sees them.
        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                am.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                        AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
                handled = true;
                break;

            case KeyEvent.KEYCODE_VOLUME_DOWN:
                am.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                        AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
                handled = true;

                break;

            default:
                handled = super.onKeyDown(keyCode, event);
                break;
        }
        return handled;
    }

    protected void setDebug(boolean debug) {
        // Outside a debug package the argument is ignored and debugging stays off.
        if (mYNote.isDebugPackage()) {
            mDebug = debug;
        } else {
            mDebug = false;
        }
    }

    protected boolean getDebug() {
        return mDebug;
    }

    /**
     * The arguments are concatenated with no separator, so Lw("count=", 3) logs "count=3", and a
     * null argument appears as "null". Nothing is built unless debugging is on.
     */
    protected void Lw(Object... datas) {
        if (mDebug) {
            StringBuilder sb = new StringBuilder();
            for (Object i : datas) {
                sb.append(i);
            }
            L.w(this, sb.toString());
        }
    }

    protected void Ld(Object... datas) {
        if (mDebug) {
            StringBuilder sb = new StringBuilder();
            for (Object i : datas) {
                sb.append(i);
            }
            L.d(this, sb.toString());
        }
    }

    protected void Li(Object... datas) {
        if (mDebug) {
            StringBuilder sb = new StringBuilder();
            for (Object i : datas) {
                sb.append(i);
            }
            L.i(this, sb.toString());
        }
    }


    public boolean shouldPutOnTop() {
        return shouldPutOnTop;
    }

    //// login device
    private class LoginDeviceReceiver extends BroadcastReceiver {
        /**
         * This field shadows the outer mYNote; both hold the application singleton.
         */
        private YNoteApplication mYNote = YNoteApplication.getInstance();

        /**
         * Scans the pending ids for the signed-in user, stopping at the first match. With ids
         * ["a","b"] and current user "b", index 0 logs and moves on and index 1 breaks. A match
         * while logged in asks the user to confirm logout; otherwise the local data is wiped in a
         * service behind a non-cancelable progress dialog.
         */
        private void handleDeleteAction(Context context) {
            boolean findCurrentUserId = false;
            String curUserId = mYNote.getUserId_2();
            ArrayList<String> ids = LoginDeviceData.sNeedDeleteUserIds;
            for (int i = 0; i < ids.size(); i++) {
                String userId = ids.get(i);
                if (curUserId != null && curUserId.equals(userId)) {
                    findCurrentUserId = true;
                    break;
                }
                L.d(this, "handle delete request, user id = " + mYNote.getUserId_2());
            }

            if (mYNote.isLogin() && findCurrentUserId) {
                ////退出账户
                showDeleteDialog(context);
            } else {
                //不是当前账户则清除该设备下其他账户信息
                LoginDeviceData.sIsDeletingData = true;
                Intent deleteDataIntent = new Intent(context, DeleteDataService.class);
                YNoteActivity.this.startService(deleteDataIntent);
                showDeleteDataDialog(R.string.is_deleting);
            }
        }

        /**
         * With no logged-in user there is nothing to sign out, so the authority is released and
         * the next command can be processed.
         */
        private void handleOfflineAction(Context context) {
            if (!mYNote.isLogin()) {
                LoginDeviceData.releaseProcessAuthority();
            } else {
                showOfflineDialog(context);
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            L.d(this, "LoginDeviceData.sIsProcessing = "
                    + LoginDeviceData.sIsProcessing);

            // Commands arriving during an account switch are dropped before the authority is
            // taken, so nothing is left held.
            if (mYNote.isAccountSwitchTaskExecuting) {
                return;
            }

            //避免重复处理
            if (!LoginDeviceData.holdProcessAuthority()) {
                return;
            }
            // Only reached after this receiver has taken the processing authority, which
            // checkDeviceDialog releases once no dialog remains pending.
            LoginDeviceData.clearRecord();

            String deleteAction = "com.youdao.note.action.ACTION_REQUEST_DELETE";
            String offlineAction = "com.youdao.note.action.ACTION_REQUEST_OFFLINE";

            String action = intent.getAction();
            // Both actions are recorded from the intent before either handler runs;
            // handleDeleteAction then reads LoginDeviceData.sNeedDeleteUserIds.
            if (deleteAction.equals(action)) {
                YNoteRemoteCommandUtils.recordDeleteData(intent);
            } else if (offlineAction.equals(action)) {
                YNoteRemoteCommandUtils.recordOfflineData(intent);
            }

            if (deleteAction.equals(action)) {
                handleDeleteAction(context);
            } else if (offlineAction.equals(action)) {
                handleOfflineAction(context);
            }
        }
    }

    /**
     * The dialog is non-cancelable, and both OK and Back log out with the offline reason. The key
     * listener returns false, so the Back event is not marked consumed.
     */
    private AlertDialog genOfflineDialog(final Context context) {
        String message = getResources().getString(R.string.receive_offline_notice);
        message = String.format(message, mYNote.getUserName());
        YNoteDialogBuilder builder = new YNoteDialogBuilder(context);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                L.d(context, "offline request.");

                L.d(context, "offline start.");

                dialog.dismiss();
                // The context must be an Activity; the call sites pass either this activity or the
                // receiver's context.
                mYNote.logOut((Activity) context,
                        "com.youdao.note.action.request_offline");
            }
        });

        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    L.d(context, "offline request.");
                    L.d(context, "offline start.");

                    dialog.dismiss();
                    mYNote.logOut((Activity) context,
                            "com.youdao.note.action.request_offline");
                }
                return false;
            }
        });


        AlertDialog dialog = builder.create();
        return dialog;
    }

    private void showOfflineDialog(Context context) {
        // A new dialog is built only when none exists or the old one is hidden, so repeated
        // commands reuse the one on screen.
        if (mOfflineDialog == null || !mOfflineDialog.isShowing()) {
            mOfflineDialog = genOfflineDialog(context);
            mOfflineDialog.show();
        }
    }

    private boolean isDialogShowing(AlertDialog dialog) {
        return dialog != null && dialog.isShowing();
    }

    /**
     * Same flow as the offline dialog, except that sIsDeletingData is set before logout so later
     * checks show the "deleting" progress dialog.
     */
    public AlertDialog genDeleteDialog(final Context context) {
        String message = getResources().getString(R.string.receive_delete_notice);
        L.d(this, "delete dialog use username = " + mYNote.getUserName());
        message = String.format(message, mYNote.getUserName());
        YNoteDialogBuilder builder = new YNoteDialogBuilder(context);
        builder.setMessage(message);

        builder.setCancelable(false);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                L.d(context, "delete request.");
                L.d(context, "offline start.");

                LoginDeviceData.sIsDeletingData = true;
                dialog.dismiss();
                mYNote.logOut((Activity) context,
                        "com.youdao.note.action.request_delete");
            }
        });

        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    L.d(context, "delete request.");
                    L.d(context, "offline start.");

                    LoginDeviceData.sIsDeletingData = true;
                    dialog.dismiss();
                    mYNote.logOut((Activity) context,
                            "com.youdao.note.action.request_delete");
                }
                return false;
            }
        });


        AlertDialog dialog = builder.create();
        return dialog;
    }

    public void showDeleteDialog(Context context) {
        if (mDeleteDialog == null || !mDeleteDialog.isShowing()) {
            mDeleteDialog = genDeleteDialog(context);
            mDeleteDialog.show();
        }
    }

    public void restoreDefaultConfiguration() {
        Resources res = getResources(); //得到res
        Configuration config = new Configuration();
        // setToDefaults also gives a font scale of 1, so the user's system font size is
        // overridden. Pads get 1.3 instead.
        config.setToDefaults();
        if (mYNote.isDevicePad()) {
            config.fontScale = DEFAULT_PAD_FONT_SCALE;
        }
        // The updated configuration applies to this activity's Resources object.
        res.updateConfiguration(config, res.getDisplayMetrics());
    }

    /**
     * Non-cancelable, so Back cannot hide it while data is being deleted; it is closed by
     * dismissDeleteDataDialog or checkDeviceDialog.
     */
    protected YNoteProgressDialog genDeleteDataDialog(int resId) {
        YNoteProgressDialog dialog = new YNoteProgressDialog(this);
        String message = getResources().getString(resId);
        dialog.setMessage(message);
        dialog.setCancelable(false);
        return dialog;
    }

    public void showDeleteDataDialog(int resId) {
        // When a dialog is already showing, resId is ignored and the old message stays on screen.
        if (mDeleteDataDialog == null || !mDeleteDataDialog.isShowing()) {
            mDeleteDataDialog = genDeleteDataDialog(resId);
            mDeleteDataDialog.show();
        }
    }

    public void dismissDeleteDataDialog() {
        if (mDeleteDataDialog != null && mDeleteDataDialog.isShowing()) {
            mDeleteDataDialog.dismiss();
        }
    }

    /**
     * An existing hidden dialog is shown again with its earlier message, not the "login later"
     * text; that text is used only when no dialog has been built yet.
     */
    public void checkIsDeletingData() {
        if (LoginDeviceData.sIsDeletingData) {
            if (mDeleteDataDialog == null) {
                showDeleteDataDialog(R.string.is_deleting_data_login_later);
            } else if (!mDeleteDataDialog.isShowing()) {
                mDeleteDataDialog.show();
            }

        }
    }

    /**
     * Works in two phases. First, each showing dialog whose flag is now false is dismissed. Then
     * at most one dialog is shown, in priority order: deleting data, then the delete request, then
     * the offline request. When no flag is set, the processing authority taken in onReceive is
     * released.
     */
    protected void checkDeviceDialog() {
        L.d(this, "check device dialog, " +
                "sIsDeletingData  = " + LoginDeviceData.sIsDeletingData
                + ", sIsNeedOffline = " + LoginDeviceData.sIsNeedOffline
                + ", sIsNeedDelete = " + LoginDeviceData.sIsNeedDelete);
        if (isDialogShowing(mDeleteDataDialog) &&
                !LoginDeviceData.sIsDeletingData) {
            mDeleteDataDialog.dismiss();
        }

        if (isDialogShowing(mOfflineDialog) &&
                !LoginDeviceData.sIsNeedOffline) {
            mOfflineDialog.dismiss();
        }

        if (isDialogShowing(mDeleteDialog) &&
                !LoginDeviceData.sIsNeedDelete) {
            mDeleteDialog.dismiss();
        }


        if (LoginDeviceData.sIsDeletingData) {
            L.d(this, "showDeleteDataDialog");
            showDeleteDataDialog(R.string.is_deleting);
        } else if (LoginDeviceData.sIsNeedDelete) {
            L.d(this, "showDeleteDialog");
            showDeleteDialog(this);
        } else if (LoginDeviceData.sIsNeedOffline) {
            L.d(this, "showOfflineDialog");
            showOfflineDialog(this);
        } else {
            LoginDeviceData.releaseProcessAuthority();
        }

    }

    /**
     * These overloads funnel into the three-argument version; a maxEms of 0 or -1 leaves the width
     * unlimited.
     */
    public void setYNoteTitle(String title, int maxEms) {
        setYNoteTitle(title, maxEms, null);
    }

    public void setYNoteTitle(String title, Drawable drawable) {
        setYNoteTitle(title, 0, drawable);
    }

    public void setYNoteTitle(String title, int maxEms, Drawable drawable) {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            // A new title view is inflated on each call and replaces the previous custom view;
            // mYNoteTitleView always points to the latest one.
            View layoutView = getLayoutInflater().inflate(R.layout.ynote_activity_title, null);
            mYNoteTitleView = (TextView) layoutView.findViewById(R.id.activity_title);
            mYNoteTitleView.setText(title);
            mYNoteTitleView.setGravity(Gravity.CENTER);
            if (maxEms > 0) {
                mYNoteTitleView.setMaxEms(maxEms);
            }

            if (drawable != null) {
                // Bounds must be set explicitly because setCompoundDrawables, unlike its
                // intrinsic-bounds variant, does not size the drawable.
                drawable.setBounds(new Rect(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()));
                mYNoteTitleView.setCompoundDrawablePadding(DEFAULT_DRAWABLE_PADDING);
                mYNoteTitleView.setCompoundDrawables(null, null, drawable, null);
            } else {
                // Clears any drawable left by an earlier call.
                mYNoteTitleView.setCompoundDrawables(null, null, null, null);
            }
            YNoteFontManager.setTypeface(mYNoteTitleView);

            ActionBar.LayoutParams lParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT);
            lParams.gravity = Gravity.CENTER;
            actionBar.setCustomView(layoutView, lParams);
            int mask = ActionBar.DISPLAY_SHOW_CUSTOM;
            // The mask limits the change to the custom-view bit, so the other display options,
            // such as home-as-up, are kept.
            actionBar.setDisplayOptions(mask | actionBar.getDisplayOptions(), mask);
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        }
    }

    public void setYNoteTitle(String title) {
        setYNoteTitle(title, -1);
    }

    public String getYNoteTitle() {
        // Returns "" before any title has been set, or when there was no action bar to hold one.
        return null == mYNoteTitleView ? "" : mYNoteTitleView.getText().toString();
    }

    public DataSource getDataSource() {
        return mDataSource;
    }
}
