/*
 * Base screen that lists bound accounts under a header row holding a bind button, leaving binding,
 * unbinding and loading to subclasses. onCreate builds the views, then initData creates mList,
 * asks the subclass for an adapter over that same list and calls refreshBindInfo to load it. The
 * bind button starts authorizeAccount only when the network check passes, and the adapter's unbind
 * callback asks for confirmation before calling handleUnbind. Subclasses push results through
 * refreshDataList, which edits mList in place so the adapter sees them, and can wrap requests in
 * showDialog and dismissDialog.
 */
package com.youdao.note.activity2;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.youdao.corp.R;
import com.youdao.note.data.BaseWeiboAccountMeta;
import com.youdao.note.data.RemoteErrorData;
import com.youdao.note.data.adapter.BaseWeiboAccountListAdapter;
import com.youdao.note.ui.dialog.YDocDialogBuilder;
import com.youdao.note.ui.dialog.YNoteProgressDialog;
import com.youdao.note.utils.UIUtilities;
import com.youdao.note.utils.network.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 描述：微博账户管理Activity，由继承本类的Activity负责绑定账号动作<br/>
 */
@SuppressWarnings({ "UnusedDeclaration" })
public abstract class BaseWeiboAccountManagerActivity<T extends BaseWeiboAccountMeta> extends LockableActivity
        implements View.OnClickListener, BaseWeiboAccountListAdapter.BaseWeiboAccountItemListener {

    /**账号列表*/
    private ListView mAccountListView;

    /**头部*/
    private View mHeadView;

    /**绑定账户按钮*/
    private View mBindAccountView;

    /**加载中的LoadDialog*/
    protected YNoteProgressDialog mLoadDialog;

    /**具体的数据列表*/
    protected List<T> mList;

    /**Adapter*/
    protected BaseWeiboAccountListAdapter<T> mListAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weibo_collection_account_manager);
        initViews();
        initData();
    }

    private void initViews() {
        mAccountListView = (ListView) this.findViewById(R.id.account_config_listview);
        // The header is added before setAdapter in initData, the order older ListView versions
        // require for header views.
        mHeadView = this.getLayoutInflater().inflate(R.layout.activity_weibo_collection_account_manager_header, null);
        mBindAccountView = mHeadView.findViewById(R.id.weibo_bind_account);
        mBindAccountView.setOnClickListener(this);
        mAccountListView.addHeaderView(mHeadView);

        // Built before initData runs, so a subclass's refreshBindInfo can already call showDialog.
        mLoadDialog = new YNoteProgressDialog(this);
        mLoadDialog.setMessage(this.getResources().getString(R.string.is_loading));
    }

    @SuppressWarnings("unchecked")
    private void initData() {
        mList = new ArrayList<T>();
        // The adapter wraps this same list instance, which is why refreshDataList mutates mList
        // instead of replacing it.
        mListAdapter = getAdapter(this, mList);
        mAccountListView.setAdapter(mListAdapter);
        refreshBindInfo(mList);
        // Unbind callbacks from the adapter reach this activity only after this call, which
        // follows the first refreshBindInfo.
        mListAdapter.setActionListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.weibo_bind_account:
                // authorizeAccount runs only when checkNetwork returns true; otherwise the click
                // does nothing here.
                if (NetworkUtils.checkNetwork()) {
                    authorizeAccount();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onUnbind(final int position) {
        new YDocDialogBuilder(this)
                .setTitle(R.string.dialog_remind_title)
                .setMessage(R.string.dialog_weibo_remove_bind_tips)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.dialog_weibo_account_unbind_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Checked again at confirm time because the list may have shrunk while the
                        // dialog was open; with 2 items left and position 3, the tap is ignored.
                        if (mList.size() > position) {
                            T meta = mList.get(position);
                            handleUnbind(meta, position);
                        }
                    }
                })
                .show(getFragmentManager());
    }

    protected void showDialog(){
        // The checks make repeated show and dismiss calls harmless.
        if (mLoadDialog != null && !mLoadDialog.isShowing()) {
            mLoadDialog.show();
        }
    }

    protected void dismissDialog() {
        if (mLoadDialog != null && mLoadDialog.isShowing()) {
            mLoadDialog.dismiss();
        }
    }

    // Ignores the error details and shows one generic toast; subclasses can override for specific
    // handling.
    protected void handleServerFailed(RemoteErrorData error) {
        UIUtilities.showToast(this, R.string.server_error_request_failed);
    }

    protected void refreshDataList(List<T> results) {
        // results must be non-null because it is iterated; the null check on mList only matters
        // before initData has run.
        if (mList != null) {
            if (mList.size() > 0) {
                mList.clear();
            }
            for (T meta : results) {
                mList.add(meta);
            }
            mListAdapter.notifyDataSetChanged();
        }
    }

    /** 绑定账户接口 */
    protected abstract void authorizeAccount();

    /**解绑操作*/
    protected abstract void handleUnbind(T meta, int position);

    /**获取适配器*/
    protected abstract BaseWeiboAccountListAdapter<T> getAdapter(Context context, List<T> list);

    /**刷新数据列表*/
    protected abstract void refreshBindInfo(List<T> list);

}
