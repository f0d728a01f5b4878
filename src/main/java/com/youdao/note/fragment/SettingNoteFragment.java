/*
 * Builds the note settings screen. After inflation, onActivityCreated wires each settings row
 * once. Every onResume then re-applies the login-dependent visibility, refreshes the font, cache
 * and image-quality summaries, and registers the cache-size listener until onPause. Most rows send
 * clicks to the shared View onClick switch, while the toggles write straight to mYNote. Clearing
 * the cache goes from a confirm dialog to a progress dialog and a background task, and the task's
 * reset of "cache_size" comes back through the preference listener to refresh the row. The nested
 * quality dialog reports its choice back through this fragment's DialogInterface onClick.
 */
package com.youdao.note.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.youdao.corp.R;
import com.youdao.note.activity2.AppRecActivity;
import com.youdao.note.activity2.PreferenceActivity;
import com.youdao.note.activity2.ShareAccountManageActivity;
import com.youdao.note.activity2.SingleWebViewActivity;
import com.youdao.note.activity2.WeiboAtNoteAccountManagerActivity;
import com.youdao.note.activity2.WeiboFavoritesAccountManagerActivity;
import com.youdao.note.datasource.Configs;
import com.youdao.note.fragment.dialog.NeedLoginDialog;
import com.youdao.note.fragment.dialog.YNoteDialogFragment;
import com.youdao.note.log.LogType;
import com.youdao.note.task.YNoteFontManager;
import com.youdao.note.ui.dialog.YNoteDialogBuilder;
import com.youdao.note.ui.dialog.YNoteProgressDialog;
import com.youdao.note.ui.preference.YNotePreference;
import com.youdao.note.utils.CacheCleaner;
import com.youdao.note.utils.L;
import com.youdao.note.utils.LaunchUtils;
import com.youdao.note.utils.PkgDownloadUtils;
import com.youdao.note.utils.UIUtilities;
import com.youdao.note.utils.network.NetworkUtils;
import com.youdao.note.v4.ttnotepad.TTImportActivity;

import java.text.DecimalFormat;

public class SettingNoteFragment extends YNoteFragment implements View.OnClickListener, DialogInterface.OnClickListener {
    /**
     * Bytes per megabyte; the cache size is stored in bytes and divided by this for display.
     */
    private static final long MIN_CACHE_SIZE = 1024 * 1024;

    /**
     * Sections shown or hidden together by showViewsRelyOnLogin, depending on whether a user is
     * logged in.
     */
    private static final int[] changeableViewsId = {
            R.id.sync_setting,
            R.id.advanced_setting,
            R.id.cache_setting
    };

    private View mSyncSettingViews = null;
    private View mUploadImageQuality = null;
    private TextView mUploadImageQualityTips = null;
    private TextView mUsedFontTips = null;
    private View mCacheTextView = null;

    /**
     * Reacts only to the "cache_size" key, so writes such as the clearing task's reset refresh the
     * cache row while this listener is registered.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener mConfigListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

            if ("cache_size".equals(key)) {
                updateCacheSettingViews();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_setting_note, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume rather than once in init, so after a login or logout the login-only
        // sections are shown or hidden to match.
        showViewsRelyOnLogin();
        updateViews();
        // Paired with the unregister in onPause, so the listener is active only while the fragment
        // is resumed; changes made while paused are picked up by updateViews on the next resume.
        Configs.getInstance().registeSP(mConfigListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        Configs.getInstance().unregisterSP(mConfigListener);
    }

    /**
     * 依赖登录的视图在未登录的状态下不显示
     */
    private void showViewsRelyOnLogin() {
        int mode = View.VISIBLE;
        if(!mYNote.isLogin())
            mode = View.GONE;
        // Applies the same mode to every listed section, so they always appear or disappear
        // together.
        for(int viewId : changeableViewsId) {
            findViewById(viewId).setVisibility(mode);
        }
    }

    private void initViews() {
        // Each init method looks up its rows once. The update methods only touch the fields set
        // here, which is why they null-check mUsedFontTips and mUploadImageQualityTips.
        initViewsForSyncSetting();
        initViewsForBasicSetting();
        initViewsForShortcutSetting();
        initViewsForAdvancedSetting();
        initViewsForCacheSetting();
        initViewsForImageSetting();
        initViewsForAppRecommend();
        initViewsForOtherSetting();
    }

    private void updateViews() {
        updateBasicSettingViews();
        updateCacheSettingViews();
        updateImageSettingViews();
    }

    private void initViewsForSyncSetting() {
        mSyncSettingViews = findViewById(R.id.sync_setting);

        final YNotePreference autoSync = (YNotePreference) (mSyncSettingViews.findViewById(R.id.auto_sync));
        final YNotePreference syncUnderWifi = (YNotePreference) (mSyncSettingViews.findViewById(R.id.only_wifi));

        autoSync.setTitle(R.string.auto_sync);
        autoSync.setChecked(mYNote.isAutoSyncEnable());
        autoSync.setOnCheckedListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning auto sync on stores a period of "15", restarts the sync timer with 15
                // and enables the wifi-only toggle. Turning it off stores "-1", stops auto sync
                // and disables the wifi-only toggle, whose own checked value is kept.
                if(isChecked) {
                    syncUnderWifi.setEnabled(isChecked);
                    mYNote.setAutoSyncPeriod("15");
                    syncUnderWifi.setEnabled(true);
                    mYNote.getSyncManager().resetTime(15);
                } else {
                    syncUnderWifi.setEnabled(false);
                    mYNote.setAutoSyncPeriod("-1");
                    mYNote.getSyncManager().stopAutoSync();
                }
            }
        });

        syncUnderWifi.setTitle(R.string.auto_sync_wifi_only);
        syncUnderWifi.setChecked(mYNote.syncOnlyUnderWifi());
        syncUnderWifi.setOnCheckedListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mYNote.setSyncOnlyUnderWifi(isChecked);
            }
        });
        // The initial enabled state mirrors auto sync, so the wifi-only option can be edited only
        // while auto sync is on.
        syncUnderWifi.setEnabled(mYNote.isAutoSyncEnable());
    }

    private void initViewsForBasicSetting() {
        View fontSettingView = findViewById(R.id.basic_setting).findViewById(R.id.font_setting);
        ((TextView) fontSettingView.findViewById(R.id.text)).setText(R.string.font_setting);
        mUsedFontTips = (TextView) fontSettingView.findViewById(R.id.tips);

        fontSettingView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clears the font-setting never-used flag, then opens PreferenceActivity with the
                // font-setting action and an entry_from extra naming this fragment.
                mYNote.setIsFontSettingNeverUse(false);
                Intent intent = new Intent(getYNoteActivity(), PreferenceActivity.class);
                intent.setAction("com.youdao.note.setting.font_setting");
                intent.putExtra("entry_from","setting_fragment");
                startActivity(intent);
            }
        });
    }

    private void initViewsForShortcutSetting() {
        View shortcutSettingViews = findViewById(R.id.shortcut_setting);
        YNotePreference shortcutNotification = (YNotePreference)(shortcutSettingViews.findViewById(R.id.bar_shortcut));
        shortcutNotification.setTitle(R.string.notification_shortcut_setting);
        shortcutNotification.setChecked(mYNote.getNotificationShortCutChecked());
        shortcutNotification.setOnCheckedListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Stores the new choice first, then asks mYNote to update the notification
                // shortcut.
                mYNote.setNotificationShortCutChecked(isChecked);
                mYNote.updateNotificationShortCut();
            }
        });

        View shortcutLaucher = shortcutSettingViews.findViewById(R.id.laucher_shortcut);
        ((TextView)shortcutLaucher.findViewById(R.id.text)).setText(R.string.shortcut_setting);
        // Handled by the laucher_shortcut case in onClick(View).
        shortcutLaucher.setOnClickListener(this);
    }

    private void initViewsForAdvancedSetting() {
        View AdvanceSettingViews = findViewById(R.id.advanced_setting);
        View offlineView = AdvanceSettingViews.findViewById(R.id.offline_notebook);
        ((TextView) offlineView.findViewById(R.id.text)).setText(R.string.offline_notebook);
        offlineView.setOnClickListener(this);

        View shareAccount = AdvanceSettingViews.findViewById(R.id.share_account);
        ((TextView)shareAccount.findViewById(R.id.text)).setText(R.string.share_account_manage);
        shareAccount.setOnClickListener(this);

        //微博@笔记帐号管理
        View weiboAtNoteAccountManagerView = AdvanceSettingViews.findViewById(R.id.weibo_at_note_account_manager);
        ((TextView) weiboAtNoteAccountManagerView.findViewById(R.id.text)).setText(R.string.weibo_at_note_account_manager);
        weiboAtNoteAccountManagerView.setOnClickListener(new View.OnClickListener() {
            //发送点击日志
            public void onClick(View v) {
                // The manager opens only when checkNetwork returns true. The usage counter and the
                // action log are recorded only when it actually opens.
                if (NetworkUtils.checkNetwork()) {
                    Intent intent = new Intent(getYNoteActivity(), WeiboAtNoteAccountManagerActivity.class);
                    getYNoteActivity().startActivity(intent);
                    mLogRecorder.addTime("WeiboaccountsetTimes");
                    mLogReporter.addLog(LogType.ACTION, "Weiboaccountset");
                }
            }
        });

        // 微博收藏帐号管理
        View weiboFavoritesAccountManagerView = AdvanceSettingViews.findViewById(R.id.weibo_favorites_account_manager);
        ((TextView) weiboFavoritesAccountManagerView.findViewById(R.id.text)).setText(R.string.weibo_favorites_account_manager);
        weiboFavoritesAccountManagerView.setOnClickListener(new View.OnClickListener() {
            //发送点击日志
            public void onClick(View v) {
                if (NetworkUtils.checkNetwork()) {
                    Intent intent = new Intent(getYNoteActivity(), WeiboFavoritesAccountManagerActivity.class);
                    getYNoteActivity().startActivity(intent);
                    mLogRecorder.addTime("WeibocollectsetTimes");
                    mLogReporter.addLog(LogType.ACTION, "Weibocollectset");
                }
            }
        });

        View guardSaveToWX = AdvanceSettingViews.findViewById(R.id.guard_how_to_save_to_wx_area);
        ((TextView) guardSaveToWX.findViewById(R.id.text)).setText(R.string.guard_how_to_save_to_wx);
        guardSaveToWX.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Checks mYNote.isNetworkAvailable and shows a network error toast when offline.
                // Otherwise it opens SingleWebViewActivity with the title and url passed as
                // extras.
                if (mYNote.isNetworkAvailable()) {
                    Intent it = new Intent(getYNoteActivity(), SingleWebViewActivity.class);
                    String title = getYNoteActivity().getResources().getString(R.string.guard_how_to_save_to_wx);
                    it.putExtra("key_title", title);
                    it.putExtra("key_url", "http://app.example/wechat-fav.html");
                    getYNoteActivity().startActivity(it);
                }else {
                    Toast.makeText(getYNoteActivity(), R.string.network_error, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void initViewsForImageSetting() {
        mUploadImageQuality = findViewById(R.id.image_setting).findViewById(R.id.image_quality);
        ((TextView)(mUploadImageQuality.findViewById(R.id.text))).setText(R.string.upload_photo_size_setting);
        mUploadImageQualityTips = (TextView) mUploadImageQuality.findViewById(R.id.tips);

        mUploadImageQuality.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openQualityMenu();
            }
        });
    }

    private void initViewsForCacheSetting() {
        mCacheTextView = findViewById(R.id.cache_setting).findViewById(R.id.clear_cache);
        mCacheTextView.setOnClickListener(this);
    }

    private void initViewsForAppRecommend() {
        View appRecommendViews = findViewById(R.id.app_recommend);
        // The row is shown and given a listener only when app recommendations are enabled;
        // otherwise it is hidden and has no listener.
        if(mYNote.isAppRecommendEnabled()){
            appRecommendViews.setVisibility(View.VISIBLE);
            View appRec = appRecommendViews.findViewById(R.id.app_rec);
            ((TextView)appRec.findViewById(R.id.text)).setText(R.string.app_rec_title);
            appRec.setOnClickListener(this);
        }else {
            appRecommendViews.setVisibility(View.GONE);
        }
    }

    private void initViewsForOtherSetting() {
        View ttnotepadViews = findViewById(R.id.ttnotepad_setting);
        // The import row is made visible and wired only when that package is installed; otherwise
        // its visibility is left as the layout defines it.
        if(PkgDownloadUtils.isPackageInstalled("com.huawei.android.dsm.notepad")){
            ttnotepadViews.setVisibility(View.VISIBLE);
            View ttImport = ttnotepadViews.findViewById(R.id.ttnotepad_import);
            ((TextView)ttImport.findViewById(R.id.text)).setText(R.string.tt_import_entry);
            ttImport.setOnClickListener(this);
        }
    }

    private void openQualityMenu(){
        // The choice made in the dialog comes back through onClick(DialogInterface, int) below.
        showDialog(ImageUploadQualitySelect.class);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // A which equal to CANCEL_ITEM is ignored and leaves the dialog open. Any other value
        // indexes sQualitys, so index 1 stores quality 3; the summary is refreshed before the
        // dialog is dismissed.
        if (which != ImageUploadQualitySelect.CANCEL_ITEM) {
            mYNote.setImageQuality(ImageUploadQualitySelect.sQualitys[which]);
            updateImageSettingViews();
            dismissDialog(ImageUploadQualitySelect.class);
        }
    }

    @Override
    public void onClick(View v) {
        // Shared handler for the rows registered with this: launcher shortcut, offline notebooks,
        // share account, TT import, clear cache and app recommendation.
        switch(v.getId()){
            case R.id.laucher_shortcut:
                mYNote.setIsShortcutSettingNeverUse(false);
                LaunchUtils.onShortcutSettingClick(mYNote,getActivity());
                break;
            case R.id.offline_notebook:
                // Offline notebooks need a login; without one, the login prompt dialog is shown
                // instead of the settings page.
                if (!mYNote.isLogin()) {
                    showDialog(NeedLoginDialog.class);
                } else {
                    Intent intent = new Intent(getYNoteActivity(),
                            PreferenceActivity.class);
                    intent.setAction("com.youdao.note.setting.offline_notebook");
                    intent.putExtra("entry_from","setting_fragment");
                    startActivity(intent);
                }
                break;

            case R.id.share_account:
                startActivity(new Intent(getYNoteActivity(), ShareAccountManageActivity.class));
                break;

            //TT笔记导入入口
            case R.id.ttnotepad_import:
                Intent intent = new Intent(getActivity(),
                        TTImportActivity.class);
                startActivity(intent);
                break;

            case R.id.clear_cache:
                clearLocalCache();
                break;
            case R.id.app_rec:
                if (mYNote.isNetworkAvailable()){
                    mYNote.getLogRecorder().addAppListTimes();
                    // Reuses the intent variable declared in the ttnotepad_import case. A local
                    // declared in one case stays in scope for the later cases of the same switch;
                    // it only has to be assigned before use.
                    intent = new Intent(getActivity(),
                            AppRecActivity.class);
                    startActivity(intent);
                }else {
                    UIUtilities.showToast(getActivity(), R.string.network_error);
                }
                break;
            default:
                break;
        }
    }

    private void updateImageSettingViews(){
        if(mUploadImageQualityTips != null) {
            // Qualities 1 to 4 map to the quality strings in reverse order, for example 3 shows
            // image_upload_quality_1. Any other value falls back to the quality_0 text, the same
            // as 4.
            switch(mYNote.getImageQuality()){
                case 1:
                    mUploadImageQualityTips.setText(R.string.image_upload_quality_3);
                    break;
                case 2:
                    mUploadImageQualityTips.setText(R.string.image_upload_quality_2);
                    break;
                case 3:
                    mUploadImageQualityTips.setText(R.string.image_upload_quality_1);
                    break;
                case 4:
                    mUploadImageQualityTips.setText(R.string.image_upload_quality_0);
                    break;
                default:
                    mUploadImageQualityTips.setText(R.string.image_upload_quality_0);
                    break;
            }
        }
    }

    private void updateBasicSettingViews() {
        if (mUsedFontTips != null) {
            mUsedFontTips.setText(mYNote.getUsedFontName());
        }
    }

    private void updateCacheSettingViews() {
        try {
            // Fills the row only when logged in, which matches the cache section being hidden
            // otherwise.
            if (mYNote.isLogin() && Configs.getInstance() != null) {
                long size = Configs.getInstance().getLong("cache_size", 0);
                // For example, 5,767,168 bytes / 1,048,576 = 5.5 is formatted with one decimal as
                // "5.5" and inserted into the local_cache_size string; 40,000 bytes gives about
                // 0.038, shown as "0.0".
                double sizeShow = size * 1.0 / MIN_CACHE_SIZE;
                DecimalFormat df = new DecimalFormat("0.0");
                String sizeStr = getResources().getString(R.string.local_cache_size);
                sizeStr = String.format(sizeStr, df.format(sizeShow));

                TextView clearView = ((TextView) (findViewById(R.id.cache_text)));
                TextView sizeView = ((TextView) (findViewById(R.id.cache_size)));
                // An empty cache greys out both texts and makes the row unclickable, so clearing
                // can't be started with nothing to clear. Any non-zero size restores the darker
                // color and clickability.
                if (size == 0) {
                    mCacheTextView.setClickable(false);
                    int color = getResources().getColor(R.color.grey);
                    clearView.setTextColor(color);
                    sizeView.setTextColor(color);
                    sizeView.setText(sizeStr);
                } else {
                    mCacheTextView.setClickable(true);
                    int color = getResources().getColor(R.color.text_dark_grey);
                    clearView.setTextColor(color);
                    sizeView.setTextColor(color);
                    sizeView.setText(sizeStr);
                }
            }
        } catch (Exception e) {
            // Any exception while updating the row is only logged, so opening the settings screen
            // carries on.
            L.d(e, "updateLocalCacheView failed");
        }
    }

    private void clearLocalCache() {
        // Marks clear-cache as used even if the user then cancels the confirmation.
        mYNote.setIsClearCacheNeverUse(false);
        YNoteDialogBuilder builder = new YNoteDialogBuilder(getActivity());
        builder.setMessage(getResources().getString(R.string.ensure_clear_all_cache_file));
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                doClearLoaclCache();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void doClearLoaclCache() {
        final YNoteProgressDialog dialog = new YNoteProgressDialog(getActivity());
        dialog.setMessage(getResources().getString(R.string.is_clearing_cache_file));
        // Not cancelable, so the progress dialog stays up until the task's onPostExecute dismisses
        // it.
        dialog.setCancelable(false);
        dialog.show();

        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                boolean b = false;
                // Runs off the main thread. Logging, the cleanup and the reset of "cache_size" to
                // 0 all sit inside the try, so any exception reports failure, and if the cleanup
                // throws, the stored size is left unchanged.
                try {
                    mLogRecorder.addTime("ClearCacheTimes");
                    mLogReporter.addLog(LogType.ACTION, "ClearCache");
                    CacheCleaner.cleanCacheForSpace(mYNote, mYNote.getUserId_2(), mYNote.getUserName());
                    Configs.getInstance().set("cache_size", 0l);
                    b = true;
                } catch (Exception e) {
                    b = false;
                }
                return b;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                // The dialog is dismissed only while the fragment is still attached to an
                // activity. The result toast is shown through mYNote rather than getActivity().
                if (getActivity() != null) {
                    dialog.dismiss();
                }
                if (result) {
                    UIUtilities.showToast(mYNote, R.string.clear_cache_succeed);
                } else {
                    UIUtilities.showToast(mYNote, R.string.clear_cache_failed);
                }
            }

        };
        task.execute();
    }

    /**
     * Single-choice dialog for upload image quality. The checked index is sQualitys.length minus
     * the current quality, the inverse of the sQualitys lookup: quality 4 checks index 0 and
     * quality 1 checks index 3.
     */
    public static class ImageUploadQualitySelect extends YNoteDialogFragment implements DialogInterface.OnClickListener {
        public static final int CANCEL_ITEM = 4;
        /**
         * Maps a list index to a stored quality value; index i gives quality 4 - i.
         */
        public static final int[] sQualitys = {
            4,
            3,
            2,
            1,
        };

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            String[] array = getResources().getStringArray(R.array.image_quality_entries);
            return new YNoteDialogBuilder(getActivity())
                    .setSingleChoiceItems(YNoteFontManager.getSpannableStringArray(array), sQualitys.length
                        - mYNote.getImageQuality(), this)
                    .setNegativeButton(YNoteFontManager.getSpannableString(getString(R.string.cancel)), null)
                    .setTitle(
                            YNoteFontManager.getSpannableString(getResources().getString(
                                    R.string.note_image_upload_quality))).create();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Forwards the click to the fragment found under SettingNoteFragment's simple class
            // name. That fragment must be added with this tag for the choice to be stored; if none
            // is found, the click is dropped.
            DialogInterface.OnClickListener mOnClickListener = (DialogInterface.OnClickListener) getFragmentManager().findFragmentByTag(
                    SettingNoteFragment.class.getSimpleName());
            if (mOnClickListener != null) {
                mOnClickListener.onClick(dialog, which);
            }
        }
    }
}
