/*
 * Shows a one-off promotional or upgrade dialog when the server reports a newer reminder version.
 * checkOnlineRemind throttles requests through a saved timestamp and starts OnlineRemindLoader;
 * the callbacks compare the server version with the locally saved one and pick a dialog by show
 * type. The version is saved only after a dialog is actually shown, so the same reminder is not
 * shown twice. Both dialog fragments take their URLs through a Bundle and fix their window size in
 * onStart.
 */
package com.youdao.note.logic.group;

import android.app.Activity;
import android.app.Dialog;
import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.activity2.LearnSenior;
import com.youdao.note.activity2.SingleWebViewActivity;
import com.youdao.note.data.group.OnlineRemindData;
import com.youdao.note.datasource.Configs;
import com.youdao.note.fragment.dialog.YNoteDialogFragment;
import com.youdao.note.loader.group.OnlineRemindLoader;
import com.youdao.note.log.LogReporter;
import com.youdao.note.log.LogType;
import com.youdao.note.ui.OnlineImageView;
import com.youdao.note.ui.dialog.YNoteDialog;
import com.youdao.note.utils.ScreenUtils;

public class OnlineRemindHelper {

    /**
     * Loader id used for both initLoader and destroyLoader on the activity's LoaderManager, so the
     * two calls must keep the same value.
     */
    private static final int LOADER_ONLINE_REMIND = 628851;

    private Activity mActivity;
    /**
     * Holds the two persisted values, online_remind_request_time and online_remind_version.
     */
    private Configs mConfigs = Configs.getInstance();

    public OnlineRemindHelper(Activity activity) {
        mActivity = activity;
    }

    /**
     * Must be called on an activity whose LoaderManager is usable, since the loader is started
     * from here.
     */
    public void checkOnlineRemind() {
        long currentTime = System.currentTimeMillis();
        // The default of 0 makes the first call on a fresh install always pass the 8-hour check.
        long requestTime = mConfigs.getLong("online_remind_request_time", 0);
        
        //如果距离上次请求超过8小时，则拉取
        if (currentTime - requestTime > 8 * 60 * 60 * 1000) {
            mActivity.getLoaderManager().initLoader(LOADER_ONLINE_REMIND,
                    null, mOnlineRemindLoaderCallbacks);
            mConfigs.set("online_remind_request_time", currentTime);
        }
    }

    /**
     * Created when the helper is constructed, so localVersion below is read from Configs once per
     * helper instance, not once per load.
     */
    private LoaderManager.LoaderCallbacks<OnlineRemindData> mOnlineRemindLoaderCallbacks =
        new LoaderManager.LoaderCallbacks<OnlineRemindData>() {
        
        // Defaults to 1, so a server version of 2 or more is needed for a first reminder to show.
        private int localVersion = mConfigs.getInt(
                "online_remind_version", 1);

        @Override
        public Loader<OnlineRemindData> onCreateLoader(int id, Bundle args) {
            return new OnlineRemindLoader(mActivity, localVersion);
        }

        @Override
        public void onLoadFinished(Loader<OnlineRemindData> loader,
                OnlineRemindData result) {
            // Destroying the loader first means the next initLoader with the same id builds a new
            // OnlineRemindLoader instead of redelivering this cached result.
            mActivity.getLoaderManager().destroyLoader(LOADER_ONLINE_REMIND);
            if (result == null) {
                return;
            }
            
            boolean isEnable = result.getEnable();
            final int serverVesion = result.getVersion();
            boolean isOlderUser = YNoteApplication.getInstance().isOldUser();
            // Nothing is shown unless the server enables the reminder and its version is strictly
            // newer; for example, local 3 with server 3 shows nothing.
            if (isEnable && localVersion < serverVesion) {
                String imgUrl = result.getImgUrl();
                final String jumpUrl = result.getJumpUrl();
                int showType = result.getShowType();
                
                // Show type 0 is the image dialog and needs both URLs. Type 1 is the upgrade
                // dialog and needs an old user plus a jump URL. Any other type, or missing data,
                // shows nothing and leaves the saved version unchanged, so it is rechecked on a
                // later load.
                if (showType == 0
                        && !TextUtils.isEmpty(imgUrl)
                        && !TextUtils.isEmpty(jumpUrl)) {
                    //需要显示在线提醒图片
                    final String url = imgUrl;
                    // Posting defers the fragment show until after onLoadFinished returns, so the
                    // dialog transaction is not committed inside the loader callback.
                    Handler handler = new Handler();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The version is saved only after show() is called, inside the same
                            // posted task.
                            showOnlineRemindDialog(url, jumpUrl);
                            //保存服务器上的版本号
                            mConfigs.set("online_remind_version", serverVesion);
                        }
                    });
                        
                } else if (showType == 1 && isOlderUser
                        && !TextUtils.isEmpty(jumpUrl)) {
                    //需要显示老用户升级群组版提醒对话框
                    Handler handler = new Handler();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showUpgradeGroupRemindDialog(jumpUrl);
                            //保存服务器上的版本号
                            mConfigs.set("online_remind_version", serverVesion);
                        }
                    });
                    
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<OnlineRemindData> loader) {
            
        }
    };
    
    /**
     * Tags the fragment with its class name in the activity's FragmentManager.
     */
    public void showOnlineRemindDialog(String imgUrl, String jumpUrl) {
        OnlineRemindDialogFragment onlineRemindDialog = new OnlineRemindDialogFragment(
                imgUrl, jumpUrl);
        onlineRemindDialog.show(mActivity.getFragmentManager(),
                OnlineRemindDialogFragment.class.getSimpleName());
    }
    
    private void showUpgradeGroupRemindDialog(String jumpUrl) {
        UpgradeGroupRemindDialogFragment dialogFragment = new UpgradeGroupRemindDialogFragment(jumpUrl);
        dialogFragment.show(mActivity.getFragmentManager(),
                UpgradeGroupRemindDialogFragment.class.getSimpleName());
    }

    /**
     * Shows a full-bleed image; tapping the image opens the jump URL in SingleWebViewActivity, and
     * the close icon only dismisses.
     */
    public static class OnlineRemindDialogFragment extends YNoteDialogFragment {
        private String mImgUrl;
        private String mJumpUrl;
        /**
         * Width and height in dp, converted to pixels in onStart.
         */
        private static final int DIALOG_WIDTH = 263;
        private static final int DIALOG_HEIGHT = 417;
        
        /**
         * The empty constructor lets the framework recreate the fragment; the URLs then come back
         * from the saved arguments Bundle.
         */
        public OnlineRemindDialogFragment() {
        }

        /**
         * The URLs are put into arguments rather than fields so they survive recreation;
         * onCreateDialog reads them back.
         */
        public OnlineRemindDialogFragment(String imgUrl, String jumpUrl) {
            Bundle args = new Bundle();
            args.putString("img_url", imgUrl);
            args.putString("jump_url", jumpUrl);
            setArguments(args);
        }
        
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            mImgUrl = getArguments().getString("img_url");
            mJumpUrl = getArguments().getString("jump_url");
            View mView = LayoutInflater.from(getActivity()).inflate(
                    R.layout.dialog_online_remind, null);
            OnlineImageView iv = (OnlineImageView) mView.findViewById(
                    R.id.iv_online_remind_content);
            iv.setHttpUrl(mImgUrl);
            iv.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    // Dismissing before starting the activity keeps the dialog from staying on top
                    // when the user returns.
                    dismiss();
                    Intent intent = new Intent(getActivity(), SingleWebViewActivity.class);
                    intent.putExtra("key_url", mJumpUrl);
                    startActivity(intent);
                }
            });
            
            View closeBtn = mView.findViewById(
                    R.id.iv_online_remind_close);
            closeBtn.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            
            // The content view fills the dialog window here; the real size is set later in
            // onStart.
            YNoteDialog dialog = new YNoteDialog(getYNoteActivity(), R.style.full_screen_no_background_dialog);
            dialog.setContentView(mView, new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT));
            return dialog;
        }
        
        @Override
        public void onStart() {
            super.onStart();
            Window window = getDialog().getWindow();
            WindowManager.LayoutParams wlp = window.getAttributes();
            wlp.width = ScreenUtils.dip2px(getActivity(), DIALOG_WIDTH);
            wlp.height = ScreenUtils.dip2px(getActivity(), DIALOG_HEIGHT);
            window.setAttributes(wlp);
        }
    }
    
    /**
     * Offers old users the group upgrade. Ignore only dismisses, while upgrade logs an action
     * event and opens LearnSenior.
     */
    public static class UpgradeGroupRemindDialogFragment extends YNoteDialogFragment {
        private String mJumpUrl;
        private static final int DIALOG_WIDTH = 250;
        private static final int DIALOG_HEIGHT = 290;
        
        public UpgradeGroupRemindDialogFragment() {
        }

        /**
         * Stores the jump URL in the arguments Bundle so it survives fragment recreation.
         */
        public UpgradeGroupRemindDialogFragment(String jumpUrl) {
            Bundle args = new Bundle();
            args.putString("jump_url", jumpUrl);
            setArguments(args);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            mJumpUrl = getArguments().getString("jump_url");
            View mView = LayoutInflater.from(getActivity()).inflate(
                    R.layout.dialog_upgrade_group_remind, null);
            View ignoreBtn = mView.findViewById(R.id.upgrade_group_remind_ignore);
            ignoreBtn.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            
            View upgradeBtn = mView.findViewById(R.id.upgrade_group_remind_upgrade);
            upgradeBtn.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    dismiss();
                    // The action log is added before LearnSenior is launched, once per tap on
                    // upgrade.
                    LogReporter.getInstance().addLog(LogType.ACTION, "Viewbuyteaminduealert");
                    Intent intent = new Intent(getActivity(), LearnSenior.class);
                    startActivity(intent);
                }
            });
            
            YNoteDialog dialog = new YNoteDialog(getYNoteActivity(), R.style.full_screen_no_background_dialog);
            dialog.setContentView(mView, new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT));
            return dialog;
        }
        
        @Override
        public void onStart() {
            super.onStart();
            Window window = getDialog().getWindow();
            WindowManager.LayoutParams wlp = window.getAttributes();
            wlp.width = ScreenUtils.dip2px(getActivity(), DIALOG_WIDTH);
            wlp.height = ScreenUtils.dip2px(getActivity(), DIALOG_HEIGHT);
            window.setAttributes(wlp);
        }
        
    }
}
