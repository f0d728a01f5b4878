package com.youdao.note.activity2.group;

import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.youdao.corp.R;
import com.youdao.note.activity2.ActivityConsts;
import com.youdao.note.activity2.LockableActivity;
import com.youdao.note.data.BaseData;
import com.youdao.note.data.group.P2PGroup;
import com.youdao.note.data.group.P2PSessionEntryItem;
import com.youdao.note.loader.group.P2PSessionEntryDataLoader;
import com.youdao.note.ui.config.Consts;
import com.youdao.note.ui.pulltorefresh.PullToRefreshBase;
import com.youdao.note.ui.pulltorefresh.PullToRefreshLayout;
import com.youdao.note.utils.UIUtilities;

import java.util.List;

/**
 * 私聊会话列表。点一个会话打开与该用户的 P2PActivity。
 */
public class P2PSessionListActivity extends LockableActivity implements
        AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<List<P2PSessionEntryItem>> {

    private static final int P2P_SESSION_LOADER = 1000;

    private ShareToP2PListActivity.P2PMsgAdapter mAdapter;

    private PullToRefreshLayout mRefreshLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.p2p_session_list_entry);
        setYNoteTitle(getString(R.string.p2p_session_list_entry_title));
        getActionBar().setDisplayHomeAsUpEnabled(true);

        ListView listView = (ListView) findViewById(android.R.id.list);
        UIUtilities.setNeverOverScroll(listView);
        mAdapter = new ShareToP2PListActivity.P2PMsgAdapter(this, null);
        listView.setAdapter(mAdapter);
        listView.setEmptyView(findViewById(R.id.empty));
        listView.setOnItemClickListener(this);
        mRefreshLayout = (PullToRefreshLayout) findViewById(R.id.refresh_layout);
        mRefreshLayout.setPullToRefreshListerner(new PullToRefreshBase.PullToRefreshListerner() {
            @Override
            public boolean onRefresh() {
                refreshFromRemote();
                return true;
            }
        });

        loadData();
        if (mYNote.isNetworkAvailable()) {
            refreshFromRemote();
        }
    }

    private void loadData() {
        if (getLoaderManager().getLoader(P2P_SESSION_LOADER) != null) {
            getLoaderManager().restartLoader(P2P_SESSION_LOADER, null, this);
        } else {
            getLoaderManager().initLoader(P2P_SESSION_LOADER, null, this);
        }
    }

    private void refreshFromRemote() {
        // The result arrives through onUpdate as data type 89.
        mTaskManager.refreshP2PChatSessions(true);
    }

    @Override
    protected void onPause() {
        P2PGroup.update(mDataSource, false);
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Back from a chat: its last message and unread state may have changed.
        if (requestCode == ActivityConsts.REQUEST_CODE.OPEN_P2P_SESSION) {
            loadData();
        }
    }

    @Override
    public Loader<List<P2PSessionEntryItem>> onCreateLoader(int id, Bundle args) {
        return new P2PSessionEntryDataLoader(this);
    }

    @Override
    public void onLoadFinished(Loader<List<P2PSessionEntryItem>> loader, List<P2PSessionEntryItem> data) {
        mAdapter.changeData(data);
    }

    @Override
    public void onLoaderReset(Loader<List<P2PSessionEntryItem>> loader) {
        // Do nothing
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object item = parent.getItemAtPosition(position);
        if (item instanceof P2PSessionEntryItem) {
            Intent intent = new Intent(this, P2PActivity.class);
            intent.putExtra("param", ((P2PSessionEntryItem) item).showedUser);
            startActivityForResult(intent, ActivityConsts.REQUEST_CODE.OPEN_P2P_SESSION);
        }
    }

    @Override
    public void onUpdate(int dataType, BaseData data, boolean succeed) {
        // P2P chat sessions refreshed
        if (dataType == Consts.DATA_TYPE.P2P_CHAT_SESSION_UPDATE) {
            mRefreshLayout.stopRefresh(succeed);
            loadData();
        }
    }
}
