/*
 * Shows a menu with two entries that open the at-note account manager and the favorites account
 * manager. A tap on either entry only acts when the network check passes, and then does nothing
 * else and shows no message. Each launch is followed by a timed counter and an action log under
 * keys specific to that entry. Nothing is read back from the opened pages.
 */
package com.youdao.note.activity2;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.youdao.corp.R;
import com.youdao.note.log.LogType;
import com.youdao.note.utils.network.NetworkUtils;

/**
 * 微博账号管理页面
 * 
 * 进入@笔记微博账号或收藏夹微博账号的管理页面
 */
public class WeiboCollectionManagerActivity extends LockableActivity implements
        View.OnClickListener {

    /**
     * Both views are clickable rows whose clicks this activity handles itself in onClick.
     */
    private View mAtNoteAccountManager;
    private View mFavoriteAccountManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weibo_collection_manager);
        setYNoteTitle(getString(R.string.weibo_account_manager));
        initViews();
    }

    private void initViews() {
        mAtNoteAccountManager = findViewById(R.id.at_note_account_manager);
        mAtNoteAccountManager.setOnClickListener(this);
        mFavoriteAccountManager = findViewById(R.id.favorites_account_manager);
        mFavoriteAccountManager.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.at_note_account_manager:
                // Offline taps are ignored without a toast, unlike the config page.
                if (NetworkUtils.checkNetwork()) {
                    onAtNoteAccountConfig();
                }
                break;
            case R.id.favorites_account_manager:
                if (NetworkUtils.checkNetwork()) {
                    onFavoritesAccountConfig();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Request codes WEIBO_AT_NOTE_ACCOUNT_MANAGER and WEIBO_FAVORITES_ACCOUNT_MANAGER are not
     * handled here, so nothing refreshes when the user returns. Usage is recorded after the page
     * is launched.
     */
    private void onFavoritesAccountConfig() {
        Intent intent = new Intent(this, WeiboFavoritesAccountManagerActivity.class);
        startActivityForResult(intent, ActivityConsts.REQUEST_CODE.WEIBO_FAVORITES_ACCOUNT_MANAGER);
        mLogRecorder.addTime("WeibocollectsetTimes");
        mLogReporter.addLog(LogType.ACTION, "Weibocollectset");
    }

    /**
     * At-note counterpart of onFavoritesAccountConfig: same order of launch then logging, but with
     * its own manager class, request code and log keys.
     */
    private void onAtNoteAccountConfig() {
        Intent intent = new Intent(this, WeiboAtNoteAccountManagerActivity.class);
        startActivityForResult(intent, ActivityConsts.REQUEST_CODE.WEIBO_AT_NOTE_ACCOUNT_MANAGER);
        mLogRecorder.addTime("WeiboaccountsetTimes");
        mLogReporter.addLog(LogType.ACTION, "Weiboaccountset");
    }
}
