/*
 * Manages the favorites Weibo accounts the user has bound, on top of a base activity that owns the
 * list mList, its adapter mListAdapter, the progress dialog and server error handling. Each
 * network action goes through mTaskManager and shows the dialog right after the request is made.
 * Both callbacks dismiss the dialog, and each failure is passed to handleServerFailed. A refresh
 * replaces the whole list through refreshDataList, an unbind removes one row, and a backup start
 * replaces one row with the server's copy. Re-authorizing a row and adding an account both open
 * the same auth screen, and a RESULT_OK reply triggers a full refresh.
 */
package com.youdao.note.activity2;

import android.content.Context;
import android.content.Intent;

import com.youdao.corp.R;
import com.youdao.note.data.RemoteErrorData;
import com.youdao.note.data.WeiboFavoritesAccountMeta;
import com.youdao.note.data.adapter.BaseWeiboAccountListAdapter;
import com.youdao.note.data.adapter.WeiboFavoritesAccountListAdapter;
import com.youdao.note.task.network.GetWeiboFavoritesBindInfoTask;
import com.youdao.note.task.network.WeiboFavoritesStartBackupTask;
import com.youdao.note.task.network.WeiboFavoritesUnbindTask;
import com.youdao.note.utils.UIUtilities;

import java.util.List;

/**
 * 多个微博收藏夹微博账号管理页面
 */
public class WeiboFavoritesAccountManagerActivity extends BaseWeiboAccountManagerActivity<WeiboFavoritesAccountMeta>
        implements WeiboFavoritesAccountListAdapter.WeiboFavoritesAccountItemListener {

    @Override
    public void onReAuth(final int position) {
        authorizeAccount();
    }

    @Override
    protected void refreshBindInfo(List<WeiboFavoritesAccountMeta> list) {
        mTaskManager.getWeiboFavoritesBindInfo(true, true, true,
                new GetWeiboFavoritesBindInfoTask.FavoritesBindInfoCallBack() {
                    @Override
                    public void onSucceed(List<WeiboFavoritesAccountMeta> results) {
                        dismissDialog();
                        refreshDataList(results);
                    }

                    @Override
                    public void onFailed(RemoteErrorData error) {
                        dismissDialog();
                        handleServerFailed(error);
                    }
                });
        showDialog();
    }

    @Override
    protected void authorizeAccount() {
        Intent intent = new Intent(this, WeiboCollectionAuthActivity.class);
        intent.setAction("com.youdao.note.action.WEIBO_FAVORITES_ACCOUNT_AUTH_ACTION");
        startActivityForResult(intent, ActivityConsts.REQUEST_CODE.WEIBO_FAVORITES_ACCOUNT_AUTHORIZE);
    }

    @Override
    protected BaseWeiboAccountListAdapter<WeiboFavoritesAccountMeta> getAdapter(
            Context context, List<WeiboFavoritesAccountMeta> list) {
        return new WeiboFavoritesAccountListAdapter(context, list);
    }

    @Override
    protected void handleUnbind(WeiboFavoritesAccountMeta meta, final int position) {
        String weiboUserId = meta.getWeiboUserId();
        mTaskManager.unBindWeiboFavorites(true, weiboUserId, new WeiboFavoritesUnbindTask.FavoritesUnBindCallback() {
            @Override
            public void onSucceed(boolean result) {
                dismissDialog();
                if (result) {
                    mList.remove(position);
                    mListAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailed(RemoteErrorData error) {
                dismissDialog();
                handleServerFailed(error);
            }
        });
        showDialog();
    }

    @Override
    public void onStartBackup(final int position, final WeiboFavoritesAccountMeta meta) {
        String weiboUserId = meta.getWeiboUserId();
        mTaskManager.startWeiboFavoritesBackup(true, weiboUserId, new WeiboFavoritesStartBackupTask.FavoritesBackupCallback() {
            @Override
            public void onSucceed(WeiboFavoritesAccountMeta result) {
                if (result != null) {
                    boolean isRunning = result.isRunnig();
                    if (isRunning) {
                        UIUtilities.showToast(WeiboFavoritesAccountManagerActivity.this,
                                R.string.weibo_account_manager_backup_isrunnig);
                    } else {
                        UIUtilities.showToast(WeiboFavoritesAccountManagerActivity.this,
                                R.string.weibo_account_manager_backup_succeed);
                    }
                    mList.set(position, result);
                    mListAdapter.notifyDataSetChanged();
                }
                dismissDialog();
            }

            @Override
            public void onFailed(RemoteErrorData error) {
                dismissDialog();
                handleServerFailed(error);
            }

        });
        showDialog();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Code WEIBO_FAVORITES_ACCOUNT_AUTHORIZE matches authorizeAccount. After a successful
            // authorization the full list is fetched again.
            case ActivityConsts.REQUEST_CODE.WEIBO_FAVORITES_ACCOUNT_AUTHORIZE:
                if (resultCode == RESULT_OK) {
                    refreshBindInfo(mList);
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void refreshBindInfo() {
        refreshBindInfo(mList);
    }
}
