/*
 * Shows the offline-notebook settings screen: a list of notebooks marked for offline use, a
 * Wi-Fi-only download switch as the first list header, a placeholder header when the list is
 * empty, and a sync button in the action bar. An AsyncTaskLoader reads the offline notebooks
 * ordered by level on a background thread and fills in each notebook's total size by walking its
 * notes and sub-notebooks. onLoadFinished passes the list to the adapter and shows or hides the
 * empty header. Switching a row off saves the notebook and then runs the adapter's filter, which
 * drops rows no longer marked offline. A finished sync-down of offline notebooks reloads the whole
 * list through onUpdate.
 */
package com.youdao.note.fragment;

import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.activity2.ActivityConsts;
import com.youdao.note.activity2.LoginActivity;
import com.youdao.note.activity2.YNoteActivity;
import com.youdao.note.activity2.delegate.SyncbarDelegate;
import com.youdao.note.data.BaseData;
import com.youdao.note.data.NoteBook;
import com.youdao.note.data.NoteMeta;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.fragment.dialog.OfflineDownloadToastDialog;
import com.youdao.note.log.LogType;
import com.youdao.note.task.YNoteFontManager;
import com.youdao.note.ui.ActionBarSyncButton;
import com.youdao.note.ui.config.Consts;
import com.youdao.note.ui.preference.YNotePreference;
import com.youdao.note.ui.pulltorefresh.SyncNotifyPullToRefreshLayout;
import com.youdao.note.utils.CursorHelper;
import com.youdao.note.utils.UIUtilities;

import java.util.ArrayList;
import java.util.List;

public class OfflineNoteBookSettingFragment extends YNoteFragment implements
        LoaderManager.LoaderCallbacks<List<NoteBook>> {

    /**
     * Loader id used both to look up an existing loader and to start one, so it must stay the same
     * in every call.
     */
    private static final int LOADER_OFFLINE = 1000;
    private ListView mListView;
    private OfflineNoteBooksSettingAdapter mAdapter;
    private static View mEmptyView;

    SyncNotifyPullToRefreshLayout mRefreshLayout;

    /**
     * restartLoader is needed once the loader exists, because initLoader would reuse it and hand
     * back its old result instead of querying again.
     */
    private void loadData() {
        Loader<List<NoteBook>> loadder = getLoaderManager()
                .getLoader(LOADER_OFFLINE);
        if (null != loadder) {
            getLoaderManager().restartLoader(LOADER_OFFLINE, null, this);
        } else {
            getLoaderManager().initLoader(LOADER_OFFLINE, null, this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_offline_notebook_setting,
                container, false);
        mListView = (ListView) view.findViewById(android.R.id.list);
        YNoteFontManager.setTypeface(mListView);
        // The Wi-Fi header is added here, before any adapter is set, so it stays as the first row;
        // the empty view is only inflated and is attached later by updateEmptyView.
        initHeadViews();
        initEmptyHeadViews();
        setHasOptionsMenu(true);
        initPullToRefreshLayout(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActionBar().setTitle(R.string.offline_notebook);
        // Loading starts only here, after the activity exists, because the loader is created with
        // getActivity().
        loadData();
    }

    private void initPullToRefreshLayout(View view) {
        mRefreshLayout = (SyncNotifyPullToRefreshLayout) view.findViewById(R.id.refresh_layout);
        // The layout is registered only to follow sync notifications; the next line turns off
        // pull-to-refresh itself.
        getDelegate(SyncbarDelegate.class).registerNotifyListener(mRefreshLayout);
        mRefreshLayout.setEnableForRefresh(false);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onUpdate(int dataType, BaseData data, boolean succeed) {
        // Any sync-down of offline notebooks reloads the list and the sizes, whatever the value of
        // succeed.
        if (dataType == Consts.DATA_TYPE.SYNC_DOWN_OFFLINE_NOTEBOOKS) {
            loadData();
        }
        super.onUpdate(dataType, data, succeed);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.ydoc_actionbar_syncbutton_menu, menu);
        MenuItem syncMenu = menu.findItem(R.id.menu_sync);
        View syncButtonView = syncMenu.getActionView();
        ActionBarSyncButton button =
                (ActionBarSyncButton) syncButtonView.findViewById(R.id.actionbar_sync_icon_view);
        button.setSyncButtonClickListener(new ActionBarSyncButton.SyncButtonClickListener() {
            @Override
            public boolean onSyncButtonStart() {
                // Stays false unless a sync actually starts: when logged out it opens login, and
                // when offline it only shows a network error.
                boolean result = false;
                if (!mYNote.isLogin()) {
                    Intent loginIntent = new Intent(getActivity(), LoginActivity.class);
                    getActivity().startActivityForResult(loginIntent, ActivityConsts.REQUEST_CODE.LOGIN);
                } else if (mYNote.isNetworkAvailable()) {
                    mLogRecorder.addIconSyncTimes();
                    mLogReporter.addLog(LogType.ACTION, "IconSync");
                    result = getDelegate(SyncbarDelegate.class).startSync(true);
                } else {
                    UIUtilities.showToast(getActivity(), R.string.network_error);
                }
                return result;
            }

            @Override
            public void onSyncButtonCancel() {
                mLogRecorder.addStopSyncTimes();
                mLogReporter.addLog(LogType.ACTION, "StopSync");
                getDelegate(SyncbarDelegate.class).stopSync(true);
            }

        });
        getDelegate(SyncbarDelegate.class).registerNotifyListener(button);
        // The button is set to its syncing state only if a sync is already running when the menu
        // is built, so it does not show idle during a sync.
        if (mYNote.getSyncManager().isSyncing()) {
            button.setSyncState(true);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Sets the notebook's length to the sum of its notes' lengths plus the totals of all
     * sub-notebooks, found by recursion; for example, notes of 100 and 200 with one child whose
     * notes total 50 gives 350. Each sub-notebook's own length is also set along the way. It runs
     * on the loader's background thread.
     */
    private void calcNoteBookSize(NoteBook noteBook) {
        String nbId = noteBook.getNoteBookId();
        Cursor cursorN = mDataSource.listNoteByNotebook(nbId);
        CursorHelper helperN = new CursorHelper(cursorN);
        long nbSize = 0;
        try {
            while (helperN.moveToNext()) {
                NoteMeta noteMeta = NoteMeta.fromCursorHelper(helperN);
                nbSize += noteMeta.getLength();
            }
        } finally {
            // Closed in finally so the cursor is released even if reading a note fails partway.
            cursorN.close();
        }
        List<NoteBook> subNoteBooks =
                mDataSource.getNoteBooksByParentID(nbId);
        if (subNoteBooks != null && subNoteBooks.size() > 0) {
            for (NoteBook subNoteBook : subNoteBooks) {
                calcNoteBookSize(subNoteBook);
                nbSize += subNoteBook.getLength();
            }
        }
        noteBook.setLength(nbSize);
    }

    private void initHeadViews() {
        mListView.setHeaderDividersEnabled(false);
        View kitView = getLayoutInflaterFromActivity().inflate(
                R.layout.fragment_offline_notebook_wifi_setting, mListView, false);
        mListView.addHeaderView(kitView);
        CompoundButton cb = (CompoundButton) kitView.findViewById(R.id.checkable);
        // The listener is cleared before setChecked so that showing the stored value does not
        // write the preference back.
        cb.setOnCheckedChangeListener(null);
        cb.setChecked(mYNote.isDownNoteBookOnlyUnderWifi());
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mYNote.setDownNoteBookOnlyUnderWifi(isChecked);
            }
        });
        YNoteFontManager.setTypeface(kitView);
    }

    private void initEmptyHeadViews() {
        mEmptyView = getLayoutInflaterFromActivity().inflate(
                R.layout.ydoc_browser_empty_view, mListView, false);
        TextView emptyText = (TextView) mEmptyView.findViewById(R.id.empty_text);
        emptyText.setText(R.string.empty_offline_notebook_setting);
        emptyText.setCompoundDrawablesWithIntrinsicBounds(0,
                R.drawable.fragment_offline_notebook_setting_blank, 0, 0);
        // The tag holds a Boolean that tells whether the empty view is currently attached as a
        // header; updateEmptyView reads it and must keep it in step with addHeaderView and
        // removeHeaderView.
        mEmptyView.setTag(false);
        YNoteFontManager.setTypeface(mEmptyView);
    }

    @Override
    public Loader<List<NoteBook>> onCreateLoader(int id, Bundle args) {
        AsyncTaskLoader<List<NoteBook>> loader = new AsyncTaskLoader<List<NoteBook>>(getActivity()) {
            @Override
            public List<NoteBook> loadInBackground() {
                // The query result is used without a null check, so it must return a list,
                // possibly empty.
                List<NoteBook> list = mDataSource.listOfflineNoteBookOrderByLevel();
                if (list.size() > 0)
                    for (NoteBook nb : list)
                        calcNoteBookSize(nb);
                return list;
            }

            @Override
            protected void onStartLoading() {
                super.onStartLoading();
                // AsyncTaskLoader does not load on its own, so every start and restart forces a
                // fresh query and computes the sizes again.
                forceLoad();
            }
        };
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<List<NoteBook>> noteBooksLoader,
                               List<NoteBook> noteBooks) {
        // The adapter is built once; later loads swap its data, which also discards the filter's
        // snapshot.
        if (mAdapter != null) {
            mAdapter.changeData(noteBooks);
        } else {
            mAdapter = new OfflineNoteBooksSettingAdapter(getYNoteActivity(), noteBooks);
            mListView.setAdapter(mAdapter);
        }
        // A null list counts the same as an empty one and shows the placeholder.
        updateEmptyView(noteBooks != null && !noteBooks.isEmpty());
    }

    @Override
    public void onLoaderReset(Loader<List<NoteBook>> loader) {
    }

    private void updateEmptyView(boolean hasData) {
        // When there is data the empty header is removed; otherwise it is added as a
        // non-selectable header, so tapping it does nothing.
        boolean isEmptyAdded = (Boolean) mEmptyView.getTag();
        if (hasData) {// greater than 0
            if (isEmptyAdded) {
                mListView.removeHeaderView(mEmptyView);
                mEmptyView.setTag(false);
            }
        } else {// == 0
            if (!isEmptyAdded) {
                mListView.addHeaderView(mEmptyView, null, false);
                mEmptyView.setTag(true);
            }
        }
    }

    /**
     * Holds two lists: mOfflineNoteBooks is what the rows show, and mOriginalValues is the
     * snapshot the filter selects from. mLock guards both, because Filter runs performFiltering on
     * a worker thread.
     */
    private class OfflineNoteBooksSettingAdapter extends BaseAdapter implements Filterable {

        private YNoteActivity mContext;

        private List<NoteBook> mOfflineNoteBooks = null;

        private DataSource mDataSource;

        private YNoteApplication mApp;

        private ResultFilter mFilter;

        /**
         * Stays null until the first filter pass copies the displayed list; changeData sets it
         * back to null so the next pass copies the new data.
         */
        private List<NoteBook> mOriginalValues = null;

        private final Object mLock = new Object();

        public OfflineNoteBooksSettingAdapter(YNoteActivity context, List<NoteBook> nbs) {
            mContext = context;
            mOfflineNoteBooks = nbs;
            mApp = YNoteApplication.getInstance();
            mDataSource = mApp.getDataSource();
        }

        public void changeData(List<NoteBook> data) {
            synchronized (mLock) {
                mOfflineNoteBooks = data;
                mOriginalValues = null;
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return null == mOfflineNoteBooks ? 0 : mOfflineNoteBooks.size();
        }

        @Override
        public NoteBook getItem(int position) {
            return null == mOfflineNoteBooks ? null : mOfflineNoteBooks.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they change whenever the filter removes a row.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // One-time setup of a new row: the state icon is made visible with no background and
            // no margins, and both text lines are limited to one line and end in an ellipsis.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(
                        R.layout.simple_offline_note_book_item, parent, false);
                holder = new ViewHolder();
                holder.nbPref = (YNotePreference) convertView.findViewById(R.id.pref);
                holder.mStateView = (ImageView) holder.nbPref.findViewById(R.id.image);
                holder.mStateView.setBackgroundDrawable(null);
                holder.mStateView.setVisibility(View.VISIBLE);
                LinearLayout.LayoutParams layParas =
                        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                layParas.setMargins(0, 0, 0, 0);
                holder.mStateView.setLayoutParams(layParas);
                TextView textView = (TextView) holder.nbPref.findViewById(R.id.title);
                textView.setSingleLine();
                textView.setEllipsize(TextUtils.TruncateAt.END);
                textView = (TextView) holder.nbPref.findViewById(R.id.subTitle);
                textView.setSingleLine();
                textView.setEllipsize(TextUtils.TruncateAt.END);
                convertView.setTag(holder);
                YNoteFontManager.setTypeface(convertView);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Final so the listener below can change and save this notebook.
            final NoteBook meta = getItem(position);
            holder.nbPref.setTitle(meta.getTitle());
            holder.nbPref.setSubTitle(meta.getFormatSize());
            // The old listener is removed before setChecked; otherwise binding a recycled row
            // would fire the previous notebook's listener.
            holder.nbPref.setOnCheckedListener(null);
            holder.nbPref.setChecked(meta.isOffline());
            // The icon shows whether the notebook still has content to download.
            if (meta.needtoDownload()) {
                holder.mStateView.setImageResource(R.drawable.offline_notebook_not_synced);
            } else {
                holder.mStateView.setImageResource(R.drawable.offline_notebook_synced);
            }
            holder.nbPref.setOnCheckedListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The first time offline is turned on, or the first time it is turned off, the
                    // dialog is shown and nothing is saved here. Otherwise the flag is set and
                    // saved, and turning it on also calls resetDownloadNotesFlag.
                    if ((isChecked && mApp.isFirstOpenOfflineNoteBook()) ||
                            (!isChecked && mApp.isFirstCloseOfflineNoteBook())) {
                        showOfflineDownloadToastDialog(meta);
                    } else {
                        final int TOAST_RES_ID =
                                isChecked ? R.string.offline_started : R.string.offline_stopped;
                        meta.setOffline(isChecked);
                        UIUtilities.showToast(mContext, TOAST_RES_ID);
                        mDataSource.insertOrUpdateNoteBookMeta(meta);
                        if (isChecked) {
                            mApp.resetDownloadNotesFlag();
                        }
                        // Filters again so that a notebook just switched off leaves the list; with
                        // rows A, B and C, switching off B leaves A and C.
                        getFilter().filter("");
                    }

                }
            });
            return convertView;
        }

        /**
         * Sends the notebook to the dialog under the argument key, and filters again when the
         * dialog closes so the rows follow the notebook's offline flag from then on.
         */
        protected void showOfflineDownloadToastDialog(final NoteBook meta) {
            OfflineDownloadToastDialog dialog = new OfflineDownloadToastDialog();
            Bundle bundle = new Bundle();
            bundle.putSerializable("key_extra_notebook", meta);
            dialog.setArguments(bundle);
            dialog.setOnDialogDismissListener(new OfflineDownloadToastDialog.OnDialogDismissListener() {
                @Override
                public void onDialogDiamiss() {
                    getFilter().filter("");
                }
            });
            dialog.show(mContext.getFragmentManager(), OfflineDownloadToastDialog.class
                    .getSimpleName());
        }

        @Override
        public Filter getFilter() {
            // Created lazily and reused, so every call shares one filter.
            if (mFilter == null) {
                mFilter = new ResultFilter();
            }
            return mFilter;
        }

        class ResultFilter extends Filter {
            @Override
            protected FilterResults performFiltering(CharSequence prefix) {
                FilterResults filterResults = new FilterResults();
                List<NoteBook> data;
                synchronized (mLock) {
                    // The snapshot is copied only once per data set. Later passes reuse it, and
                    // because it holds the same NoteBook objects, a setOffline call shows up when
                    // isOffline is checked.
                    if (mOriginalValues == null) {
                        mOriginalValues = new ArrayList<NoteBook>(mOfflineNoteBooks);
                    }
                    data = mOriginalValues;
                }

                // The prefix plays no part in choosing rows; only the offline flag is used.
                int count = data.size();
                List<NoteBook> newData = new ArrayList<NoteBook>(count);
                prefix.toString().toLowerCase();

                // Only notebooks still marked offline are kept
                for (int i = 0; i < count; i++) {
                    NoteBook noteBook = data.get(i);
                    if (noteBook.isOffline()) {
                        newData.add(noteBook);
                    }
                }

                filterResults.values = newData;
                filterResults.count = newData.size();
                return filterResults;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the UI thread, replacing only the displayed list, while mOriginalValues
                // keeps the full set.
                mOfflineNoteBooks = (List<NoteBook>) results.values;
                updateEmptyView(mOfflineNoteBooks != null && !mOfflineNoteBooks.isEmpty());

                // An empty result invalidates the data set instead of only reporting a change.
                if (results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        }

        private class ViewHolder {
            public YNotePreference nbPref;

            public ImageView mStateView;
        }
    }
}
