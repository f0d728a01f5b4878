/*
 * Base fragment for the app's screens. Its constructor takes the data source, task manager and log
 * objects from the application singleton, and onAttach throws unless the host is a YNoteActivity,
 * which many helpers here just forward to. From onCreate to onDestroy it is registered as a task
 * manager data listener. Local broadcasts are registered and unregistered at the points chosen by
 * a BroadcastConfig's modes, and page start and end go to Umeng analytics when that is enabled.
 * The hidden state is saved and restored across recreation, and the app typeface is applied to the
 * view on start. Subclasses override onUpdate, onCreateBroadcastConfig, onBackPressed and
 * onHomePressed.
 */
package com.youdao.note.fragment;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;

import com.umeng.analytics.MobclickAgent;
import com.youdao.note.LogRecorder;
import com.youdao.note.YNoteApplication;
import com.youdao.note.activity2.YNoteActivity;
import com.youdao.note.activity2.delegate.BaseDelegate;
import com.youdao.note.broadcast.BroadcastConfig;
import com.youdao.note.broadcast.BroadcastIntent;
import com.youdao.note.data.BaseData;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.fragment.dialog.YNoteDialogFragment;
import com.youdao.note.log.LogReporter;
import com.youdao.note.task.TaskManager;
import com.youdao.note.task.YNoteFontManager;
import com.youdao.note.utils.L;
import com.youdao.note.utils.UIUtilities;

public class YNoteFragment extends Fragment implements TaskManager.DataUpdateListener {
    private static final String FRAGMENT_HIDDEN_STATE = "fragment_hiden_state";
    public static final int RESULT_CANCELED = Activity.RESULT_CANCELED;
    public static final int RESULT_OK = Activity.RESULT_OK;

    private YNoteActivity mYNoteActivity;
    /**
     * Set true in onStart and false in onDestroyView, so it tracks whether the view has started
     * rather than onActivityCreated.
     */
    private Boolean mActivityCreated = false;
    /**
     * Stays true until the first onPause, so isFristTimeOnResume tells subclasses whether the
     * fragment has ever been paused.
     */
    private boolean firstTimeOnResume = true;

    private boolean mDebug = false;

    private BroadcastConfig mBroadcastConfig;

    protected YNoteApplication mYNote;
    protected DataSource mDataSource;
    protected TaskManager mTaskManager;
    protected LogRecorder mLogRecorder;
    protected LogReporter mLogReporter;

    /**
     * Filled in the constructor, so these are usable before attach; this needs the application
     * instance to exist already.
     */
    public YNoteFragment() {
        mYNote = YNoteApplication.getInstance();
        mDataSource = mYNote.getDataSource();
        mTaskManager = mYNote.getTaskManager();
        mLogRecorder = mYNote.getLogRecorder();
        mLogReporter = LogReporter.getInstance();
    }

    /**
     * Hook for subclasses; the default config is used with isEmpty checks, so by default nothing
     * is registered.
     */
    protected BroadcastConfig onCreateBroadcastConfig() {
        return new BroadcastConfig();
    }

    /**
     * Built lazily; unRegisterBroadcast resets it to null so the next access builds a fresh config
     * through the hook.
     */
    private BroadcastConfig getBroadcastConfig() {
        if (mBroadcastConfig == null) {
            mBroadcastConfig = onCreateBroadcastConfig();
        }
        return mBroadcastConfig;
    }

    protected void sendLocalBroadcast(String action) {
        mYNote.sendLocalBroadcast(action);
    }

    protected void sendLocalBroadcast(BroadcastIntent intent) {
        mYNote.sendLocalBroadcast(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister in onDestroy.
        mTaskManager.registDataListener(this);
        if (!getBroadcastConfig().isEmpty()) {
            // register mode 1: register on create
            if (getBroadcastConfig().getRegisterMode() == 1) {
                getBroadcastConfig().register(LocalBroadcastManager.getInstance(getActivity()));
            }
        }
        // Through setDebug, the debug log helpers are on exactly in debug packages.
        setDebug(mYNote.isDebugPackage());
    }

    @Override
    public void onStart() {
        super.onStart();
        mActivityCreated = true;
        // The app typeface is applied to the whole view tree each time the fragment starts.
        YNoteFontManager.setTypeface(getView());
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mYNote.uMengLogEnabled()) {
            MobclickAgent.onPageStart(getClass().getName());
        }
        if (!getBroadcastConfig().isEmpty()) {
            // register mode 2: register on resume
            if (getBroadcastConfig().getRegisterMode() == 2) {
                getBroadcastConfig().register(LocalBroadcastManager.getInstance(getActivity()));
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mYNote.uMengLogEnabled()) {
            MobclickAgent.onPageEnd(getClass().getName());
        }
        if (!getBroadcastConfig().isEmpty()) {
            // unregister mode 4: unregister on pause
            if (getBroadcastConfig().getUnregisterMode() == 4) {
                unRegisterBroadcast();
            }
        }
        firstTimeOnResume = false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mActivityCreated = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mTaskManager.unregistDataListener(this);
        if (!getBroadcastConfig().isEmpty()) {
            // unregister mode 3: unregister on destroy
            if (getBroadcastConfig().getUnregisterMode() == 3) {
                unRegisterBroadcast();
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        // Every getYNoteActivity caller relies on this check; super.onAttach runs only when it
        // passes.
        if (activity instanceof YNoteActivity) {
            mYNoteActivity = (YNoteActivity) activity;
            super.onAttach(activity);
        } else {
            throw new IllegalStateException(
                    "must be attached to a YNoteActivity.");
        }
    }

    private void unRegisterBroadcast() {
        getBroadcastConfig().unregister(LocalBroadcastManager.getInstance(getActivity()));
        // Clearing the field makes the next access recreate the config; for example, after a
        // mode-4 unregister in onPause, a mode-2 config registers anew in the next onResume.
        mBroadcastConfig = null;
    }

    protected <T extends YNoteDialogFragment> void dismissDialog(Class<T> dialog) {
        getYNoteActivity().dismissDialog(dialog);
    }

    public ActionBar getActionBar() {
        return getYNoteActivity().getActionBar();
    }

    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Reads the flag written in onSaveInstanceState and hides the fragment again after
		// recreation.
		if (savedInstanceState != null) {
			boolean hidden = savedInstanceState.getBoolean(
					FRAGMENT_HIDDEN_STATE, false);
			if (hidden) {
				getFragmentManager().beginTransaction().hide(this).commit();
			}
		}
	}

    /**
     * Default creates no dialog.
     */
    public Dialog onCreateDialog(int id, Bundle args) {
        return null;
    }

    @Deprecated
    public LayoutInflater getLayoutInflaterFromActivity() {
        return getYNoteActivity().getLayoutInflater();
    }

    protected void showDialog(int id) {
        showDialog(id, null);
    }

    protected void showDialog(int id, Bundle args) {
        getYNoteActivity().showDialog(id, args);
    }

    protected <T extends DialogFragment> T showDialog(Class<T> dialog) {
        return getYNoteActivity().showDialog(dialog);
    }

    protected <T extends DialogFragment> T showDialogAllowingStateLoss(Class<T> dialog) {
        return getYNoteActivity().showDialogAllowingStateLoss(dialog, null);
    }

    protected <T extends DialogFragment> T showDialog(Class<T> dialog, Bundle args) {
        return getYNoteActivity().showDialog(dialog, args);
    }

    public void startManagingCursor(Cursor c) {
        getYNoteActivity().startManagingCursor(c);
    }

    public View findViewById (int viewId) {
        // Searches only the fragment's own view, so it works only after onCreateView has returned
        // a view.
        return getView().findViewById(viewId);
    }

    public View findViewByIdWithinActivity (int viewId) {
        return getYNoteActivity().findViewById(viewId);
    }

    public Context getApplicationContext() {
        return getYNoteActivity().getApplicationContext();
    }

    public void showToast(int textId) {
        UIUtilities.showToast(getYNoteActivity(), textId);
    }

    public void showToast(String text) {
        UIUtilities.showToast(getYNoteActivity(), text);
    }

    protected Intent getIntent() {
        return getYNoteActivity().getIntent();
    }

    protected void setIntent(Intent newIntent) {
        getYNoteActivity().setIntent(newIntent);
    }

    protected boolean needLogin() {
        // True when a user has logged in before but is not logged in now.
        return mYNote.isEverLogin() && !mYNote.isLogin();
    }

    protected void setResult(int resultCode, Intent data) {
        getYNoteActivity().setResult(resultCode, data);
    }

    protected void setResult(int resultCode) {
        getYNoteActivity().setResult(resultCode);
    }

    protected void finish() {
        getYNoteActivity().finish();
    }

    protected PackageManager getPackageManager() {
        return mYNote.getPackageManager();
    }

    protected Object getSystemService(String key) {
        return getYNoteActivity().getSystemService(key);
    }

    protected ContentResolver getContentResolver() {
        return getYNoteActivity().getContentResolver();
    }

    protected ComponentName getComponentName() {
        return getYNoteActivity().getComponentName();
    }

    public <T extends BaseDelegate> T getDelegate(Class<T> delegateClazz) {
        return getYNoteActivity().getDelegate(delegateClazz);
    }

    protected YNoteActivity getYNoteActivity() {
        return mYNoteActivity;
    }

    @Override
    public void onUpdate(int dataType, BaseData respData, boolean succeed) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    protected void onContentChanged() {
        getYNoteActivity().onContentChanged();
    }

    public boolean onBackPressed() {
        // False means the key was not consumed.
        return false;
    }

    public boolean onHomePressed() {
        return false;
    }

    @Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onActivityCreated to restore the hidden state.
		outState.putBoolean(FRAGMENT_HIDDEN_STATE, isHidden());
	}

    protected boolean isFristTimeOnResume() {
        return firstTimeOnResume;
    }

    public boolean isActivityCreated() {
        return mActivityCreated;
    }

    protected void setDebug(boolean debug) {
        // In a non-debug package any argument gives false, so logging can be on only in debug
        // packages.
        if (!mYNote.isDebugPackage()) {
            mDebug = false;
        } else {
            mDebug = debug;
        }
    }

    protected boolean getDebug() {
        return mDebug;
    }

    /**
     * Joins the arguments with no separator, for example Lw("id=", 5) gives "id=5", and does
     * nothing at all when debug is off.
     */
    protected void Lw(Object ...objects) {
        if (mDebug) {
            StringBuilder builder = new StringBuilder();
            for (Object o : objects) {
                builder.append(o);
            }
            L.w(this, builder.toString());
        }
    }

    protected void Ld(Object ...objects) {
        if (mDebug) {
            StringBuilder builder = new StringBuilder();
            for (Object o : objects) {
                builder.append(o);
            }
            L.d(this, builder.toString());
        }
    }

    protected void Li(Object ...objects) {
        if (mDebug) {
            StringBuilder builder = new StringBuilder();
            for (Object o : objects) {
                builder.append(o);
            }
            L.i(this, builder.toString());
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // After every configuration change the resources are reset to defaults, which drops the
        // system font scale.
        restoreDefaultConfiguration();
    }

    public void restoreDefaultConfiguration() {
        final Resources res = getResources();
        final Configuration config = new Configuration();
        config.setToDefaults();
        // On pads the font scale is then set to DEFAULT_PAD_FONT_SCALE instead of the default.
        if (mYNote.isDevicePad()) {
            config.fontScale = YNoteActivity.DEFAULT_PAD_FONT_SCALE;
        }
        res.updateConfiguration(config, res.getDisplayMetrics());
    }
}
