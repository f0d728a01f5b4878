/*
 * Shows the stored revisions of one group file, named by the "meta" intent extra, and lets a tap
 * open, download, upload or cancel a revision. A background loader pulls the revision list from
 * the server when the network is up, then reads the local rows and hands them to updateListView,
 * which swaps mDatas and refreshes the adapter. The upload and download managers report through
 * listener callbacks, which post to mUiHandler to either redraw the rows or restart the loader.
 * Listeners are registered in onActivityCreated and removed in onDestroy.
 */
package com.youdao.note.fragment.group;

import android.app.LoaderManager;
import android.content.ActivityNotFoundException;
import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.data.group.GroupFile;
import com.youdao.note.data.group.GroupFileMeta;
import com.youdao.note.exceptions.ServerException;
import com.youdao.note.fragment.YNoteFragment;
import com.youdao.note.task.YNoteFontManager;
import com.youdao.note.task.group.DownloadGroupFileTaskManager;
import com.youdao.note.task.group.UploadGroupFileTaskManager;
import com.youdao.note.task.network.DownloadGroupFileTask;
import com.youdao.note.ui.dialog.YNoteProgressDialog;
import com.youdao.note.ui.group.UserPhotoImageView;
import com.youdao.note.utils.L;
import com.youdao.note.utils.StringUtils;
import com.youdao.note.utils.UIUtilities;
import com.youdao.note.utils.io.FileUtils;

import java.io.File;
import java.net.URLDecoder;
import java.util.LinkedList;
import java.util.List;

public class GroupFileRevisionListFragment extends YNoteFragment implements LoaderManager.LoaderCallbacks<List<GroupFileMeta>>, UploadGroupFileTaskManager.PushGroupFileListener, DownloadGroupFileTask.PullGroupFileListener, AdapterView.OnItemClickListener {
    /**
     * Message codes for mUiHandler: MSG_UPDATE_DATA only redraws the rows with current transfer
     * progress, MSG_LOAD_DATA reruns the database query, MSG_DIR_NOT_EXIST shows a toast.
     */
    private static final int MSG_LOAD_DATA = 10000;
    private static final int MSG_UPDATE_DATA = MSG_LOAD_DATA + 1;
    private static final int MSG_DIR_NOT_EXIST = MSG_UPDATE_DATA + 1;
    private ListView mListView;
    private View mEmptyView;
    private GroupFileMeta mFileMeta;
    private List<GroupFileMeta> mDatas;
    private GroupFilesAdapter mAdapter;
    private UploadGroupFileTaskManager mUploadManager;
    private DownloadGroupFileTaskManager mDownloadManager;
    private YNoteProgressDialog mIsLoadingPd;
    private static final int FILE_LOADER = 1001;
    
    /**
     * Manager callbacks never touch views directly; they post one of the codes above, so view work
     * runs on the thread this Handler was created on.
     */
    private Handler mUiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_LOAD_DATA:
                loadData();
                break;
            case MSG_UPDATE_DATA:
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
                break;
            case MSG_DIR_NOT_EXIST:
                // The toast needs an attached activity; getActivity() is null once the fragment is
                // detached.
                if (isAdded()) {
                    UIUtilities.showToast(getActivity(), R.string.dir_not_exist);
                }
                break;
            }
        };
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        mFileMeta = (GroupFileMeta)getIntent().getSerializableExtra("meta");
        // Without a meta there is no group or file id for the loader, so the screen is closed.
        if(mFileMeta == null) {
        	finish();
        }
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the registerListener calls from onActivityCreated so the shared manager instances
        // stop calling back into a destroyed fragment.
        mUploadManager.unRegisterListener(this);
        mDownloadManager.unRegisterListener(this);
        // Dismissing is wrapped so a failure during teardown is only logged.
        try {
            if (mIsLoadingPd != null) {
                mIsLoadingPd.dismiss();
            }
        } catch(Exception e) {
            L.e(this, e);
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_groupfile_revisionlist, container, false);
        mListView = (ListView) view.findViewById(android.R.id.list);
        UIUtilities.setNeverOverScroll(mListView);
        mEmptyView = view.findViewById(android.R.id.empty);
        mListView.setOnItemClickListener(this);
        return view;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The dialog must exist before initData, because initLoader calls onCreateLoader at once
        // when no loader exists yet, and that shows mIsLoadingPd.
        mIsLoadingPd = new YNoteProgressDialog(getActivity());
        initData();
        mIsLoadingPd.setMessage(getResources().getString(R.string.is_loading));
        mIsLoadingPd.setCancelable(false);
        mUploadManager = UploadGroupFileTaskManager.getInstance();
        mDownloadManager = DownloadGroupFileTaskManager.getInstance();
        mUploadManager.registerListener(this);
        mDownloadManager.registerListener(this);
    }
    
    private void loadData() {
        // restartLoader drops the current loader and builds a new one, forcing a fresh query;
        // initData's initLoader instead reuses an existing loader and its cached list.
        getLoaderManager().restartLoader(FILE_LOADER, null, this);
    }

    private void initData() {
        getLoaderManager().initLoader(FILE_LOADER, null, this);
    }
    

    @Override
    public Loader<List<GroupFileMeta>> onCreateLoader(int id, Bundle args) {
        // Shown each time a loader is created; onLoadFinished dismisses it.
        mIsLoadingPd.setMessage(StringUtils.getString(R.string.is_loading));
        mIsLoadingPd.show();
        return createLoader(getApplicationContext(), mFileMeta.getGroupID(), mFileMeta.getFileID());
    }

    @Override
    public void onLoadFinished(Loader<List<GroupFileMeta>> loader, List<GroupFileMeta> data) {
        // The loader returns null when the cursor has no rows; an empty list is passed instead so
        // the empty view is shown.
        updateListView(data == null ? new LinkedList<GroupFileMeta>() : data);
        mIsLoadingPd.dismiss();
    }

    @Override
    public void onLoaderReset(Loader<List<GroupFileMeta>> loader) {
    }

    private static GroupFileLoader createLoader(Context context, long groupID, long fileID) {
        return new GroupFileLoader(context, groupID, fileID);
    }

    private String composeOpStr(GroupFileMeta meta) {
        String opStr;
        if (meta.getVersion() > 1) {
            opStr = StringUtils.formatString(R.string.groupfile_op_update, meta.getModifier().getName());
        } else {
            opStr = StringUtils.formatString(R.string.groupfile_op_update, meta.getModifier().getName());
        }
        return opStr;
    }

    @Override
    public void onPushGroupFileProgressUpdate(long fileId, int version, long uploadSize) {
        // Progress events only redraw; getView asks the manager for the current size on each bind.
        mUiHandler.sendEmptyMessage(MSG_UPDATE_DATA);
    }

    @Override
    public void onPushGroupFileFailed(long fileId, int version, ServerException se) {
        L.i(this, "Upload failed: " + fileId);
        // A failed upload reloads the rows from the database and, if attached, shows a toast.
        mUiHandler.sendEmptyMessage(MSG_LOAD_DATA);
        if (isAdded()) {
            UIUtilities.showToast(getActivity(), R.string.upload_failed);
        }
    }

    @Override
    public void onPushGroupFileSucceed(long fileId, int version) {
        L.i(this, "Upload succeed: " + fileId);
        mUiHandler.sendEmptyMessage(MSG_LOAD_DATA);
    }

    @Override
    public void onPushGroupFileCancel(long fileId, int version) {
        // A cancelled upload has its local revision row deleted before the reload, so it vanishes
        // from the list.
        GroupFileMeta meta = mDataSource.getGroupFileMetaById(fileId, version);
        if (meta != null) {
            mDataSource.deleteGroupFile(meta);
        }
        mUiHandler.sendEmptyMessage(MSG_LOAD_DATA);
    }
    
    /**
     * Three cases: null shows only the empty view; an empty list with an empty view shows the
     * empty view but still attaches the adapter; otherwise the list is shown. The adapter is made
     * once and reads mDatas directly, so later calls only need notifyDataSetChanged.
     */
    private void updateListView(List<GroupFileMeta> datas) {
        mDatas = datas;
        if (mDatas == null) {
            onListViewEmpty(true);
        } else if (mDatas.isEmpty() && mEmptyView != null) {
            onListViewEmpty(true);
            if (mAdapter == null) {
                mAdapter = new GroupFilesAdapter();
                mListView.setAdapter(mAdapter);
            } else {
                mAdapter.notifyDataSetChanged();
            }
        } else {
            onListViewEmpty(false);
            if (mAdapter == null) {
                mAdapter = new GroupFilesAdapter();
                mListView.setAdapter(mAdapter);
            } else {
                mAdapter.notifyDataSetChanged();
            }
        }
    }
    
    private void onListViewEmpty(boolean isEmpty) {
        if (isEmpty) {
            mListView.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.VISIBLE);
        } else {
            mListView.setVisibility(View.VISIBLE);
            if (mEmptyView != null) {
                mEmptyView.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Holds no list of its own; every method reads the outer mDatas, so replacing that field and
     * notifying is enough to refresh it.
     */
    private class GroupFilesAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mDatas != null ? mDatas.size() : 0;
        }

        @Override
        public GroupFileMeta getItem(int position) {
            return mDatas != null ? mDatas.get(position) : null;
        }
        
        @Override
        public long getItemId(int position) {
            // The row id is the revision's file id, or -1 when there is no data.
            return mDatas != null ? mDatas.get(position).getFileID() : -1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are inflated only when no recycled view is given; the typeface is applied once,
            // at inflation.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(getYNoteActivity());
                convertView = inflater.inflate(R.layout.groupfile_revision_item, parent, false);
                
                YNoteFontManager.setTypeface(convertView);
            }
            UserPhotoImageView photoView = (UserPhotoImageView)convertView.findViewById(R.id.iv_userhead);
            TextView stateView = (TextView)convertView.findViewById(R.id.file_state);
            TextView opView = (TextView)convertView.findViewById(R.id.tv_file_op);
            TextView modifierView = (TextView)convertView.findViewById(R.id.file_modifier);
            
            GroupFileMeta meta = getItem(position);
            photoView.load(meta.getModifier());
            opView.setText(composeOpStr(meta));
            // The state text follows the revision: a clean one shows cancel with a download
            // percent, view when cached, or download; a dirty one shows cancel with an upload
            // percent, or continue upload.
            if (!meta.isDirty()) {
                if (mDownloadManager.isDownloading(meta)) {
                    stateView.setBackgroundDrawable(null);
                    stateView.setText(R.string.groupfile_cancel_download);
                    modifierView.setText(StringUtils.formatString(R.string.downloaded_progress, mDownloadManager.getDownloadedProgress(meta) + "%"));
                } else {
                    // The cache check runs on every bind, so a finished download turns the row to
                    // view on the next redraw.
                    if (mDataSource.getGroupFileCache().exist(meta.genRelativePath())) {
                        stateView.setText(R.string.groupfile_view);
                    } else {
                        stateView.setText(R.string.groupfile_download);
                    }
                    modifierView.setText(StringUtils.getPrettyTime(meta.getLastUpdateTime()));
                }
            } else {
                stateView.setBackgroundDrawable(null);
                if (mUploadManager.isUploading(meta)) {
                    stateView.setText(R.string.groupfile_cancel_upload);
                    
                    // Uploaded bytes become a percent by multiplying by 100 before dividing in
                    // long arithmetic, e.g. 512 of 2048 bytes gives 51200 / 2048 = 25, shown as
                    // 25%.
                    long uploadSize = mUploadManager.getUploadedSize(meta);
                    // an empty file has no progress to divide by
                    int percent = meta.getLength() > 0 ? (int) (uploadSize * 100 / meta.getLength()) : 0;
                    modifierView.setText(StringUtils.formatString(R.string.uploaded_progress, percent + "%"));
                } else {
                    stateView.setText(R.string.continue_upload);
                    modifierView.setText(StringUtils.getPrettyTime(meta.getLastUpdateTime()));
                }
            }
            
            return convertView;
        }
    }

    @Override
    public void onPullGroupFileProgressUpdate(long fileId, int version, int progress) {
        // Download progress, like upload progress, only redraws the rows.
        mUiHandler.sendEmptyMessage(MSG_UPDATE_DATA);
    }

    @Override
    public void onPullGroupFileFailed(long fileId, int version) {
        // A failed download only redraws; no reload is requested.
        mUiHandler.sendEmptyMessage(MSG_UPDATE_DATA);
    }

    @Override
    public void onPullGroupFileSucceed(long fileId, int version) {
        // A finished download reloads the rows from the database.
        mUiHandler.sendEmptyMessage(MSG_LOAD_DATA);
    }

    @Override
    public void onPullGroupFileCancel(long fileId, int version) {
        mUiHandler.sendEmptyMessage(MSG_LOAD_DATA);
    }
    
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The tap follows the same states as the row text: a clean revision with a local file is
        // opened, one being downloaded is cancelled, and otherwise a download starts; a dirty
        // revision has its upload cancelled or resumed.
        GroupFileMeta meta = mAdapter.getItem(position);
        if (!meta.isDirty()) {
            GroupFile file = mDataSource.getGroupFile(meta);
            // A non-null GroupFile means the revision's content is stored locally and can be
            // handed to a viewer app.
            if (file != null) {
        	try {
    		    Intent intent = new Intent();
    		    intent.setAction(android.content.Intent.ACTION_VIEW);
    		    File rField=new File(file.getAbslutePath());
    		    Uri fileUri = Uri.fromFile(rField);
    		    Intent mIntent = new Intent();
    		    mIntent.setAction(android.content.Intent.ACTION_VIEW);
    		    // The URI text is decoded before the extension is taken so percent escapes in the
    		    // file name do not end up in it; getMimeTypeFromExtension gives null for an
    		    // unknown extension, and that type is set as is.
    		    String uri = URLDecoder.decode(fileUri.toString(), "utf8");
    		    String extension = FileUtils.getFileExtension(uri);
    		    String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    		    mIntent.setDataAndType(fileUri,type);
    		    try{
        			getActivity().startActivity(mIntent);
    		    }catch(ActivityNotFoundException anfe){
            		anfe.printStackTrace();
                            UIUtilities.showToast(getActivity(), R.string.no_application);
        		}
    	    } catch (Exception e) {
    		L.e(this, e.toString());
    	    }
            } else if (mDownloadManager.isDownloading(meta)) {
                mDownloadManager.cancel(meta);
            } else {
                try {
                    mDownloadManager.download(meta);
                } catch (ServerException e) {
                    // Any ServerException from starting a download is shown as the
                    // missing-directory toast.
                    mUiHandler.sendEmptyMessage(MSG_DIR_NOT_EXIST);
                }
            }
        } else {
            if (mUploadManager.isUploading(meta)) {
                mUploadManager.cancel(meta);
            } else {
                try {
                    mUploadManager.upload(meta);
                } catch (ServerException se) {
                    // On upload only the FILE_ENTRY_NOT_EXIST code shows the toast; other errors
                    // are dropped.
                    if (se != null && se.getErrorCode() == ServerException.ERROR_CODE.FILE_ENTRY_NOT_EXIST) {
                        mUiHandler.sendEmptyMessage(MSG_DIR_NOT_EXIST);
                    }
                }
            }
        }
    }
    
    /**
     * Static, so it holds no reference to the fragment; the last delivered list is kept in mList
     * and handed back when loading starts again.
     */
    public static class GroupFileLoader extends AsyncTaskLoader<List<GroupFileMeta>> {
        private long mGroupID;
        private long mFileID;
        private List<GroupFileMeta> mList;
        
        public GroupFileLoader(Context context, long groupID, long fileID) {
            super(context);
            mGroupID = groupID;
            mFileID = fileID;
        }
        
        @Override
        public List<GroupFileMeta> loadInBackground() {
            YNoteApplication app = YNoteApplication.getInstance();
            // The server pull runs only with a network, but the database is read either way, so
            // offline the stored revisions are still listed.
            if (app.isNetworkAvailable()) {
                app.getTaskManager().pullGroupFileRevision(mGroupID, mFileID, false);
            }
            Cursor cursor = app.getDataSource().listGroupFileMetasById(mFileID);
            LinkedList<GroupFileMeta> list = null;
            if (cursor != null && cursor.moveToFirst()) {
                list = new LinkedList<GroupFileMeta>();
                do {
                    GroupFileMeta meta = GroupFileMeta.fromCursor(cursor);
                    // addFirst reverses the cursor order: rows A, B, C come back as C, B, A, with
                    // the last row at the top of the list.
                    list.addFirst(meta);
                } while (cursor.moveToNext());
            }
            // The cursor is closed whether or not it had rows; the list stays null when it had
            // none.
            if (cursor != null) {
                cursor.close();
            }
            return list;
        }
        
        @Override
        public void deliverResult(List<GroupFileMeta> data) {
            // The result is cached even when the loader is stopped, so onStartLoading can deliver
            // it later without a new query.
            mList = data;
            if (isStarted()) {
                super.deliverResult(data);
            }
        }
        
        @Override
        protected void onStartLoading() {
            if (mList != null) {
                deliverResult(mList);
            }
            // A new background load runs only when content was marked changed or nothing is
            // cached; otherwise the cached list just delivered is used.
            if (takeContentChanged() || mList == null) {
                forceLoad();
            }
        }
        
        @Override
        protected void onStopLoading() {
            // Cancels any load in flight; onReset reuses this so a reset loader stops its work
            // too.
            cancelLoad();
        }
        
        @Override
        protected void onReset() {
            super.onReset();
            
            onStopLoading();
        }
    }
}
