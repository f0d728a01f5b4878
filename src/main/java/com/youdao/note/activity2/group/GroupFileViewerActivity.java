package com.youdao.note.activity2.group;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.activity2.LockableActivity;
import com.youdao.note.data.group.GroupFile;
import com.youdao.note.data.group.GroupFileMeta;
import com.youdao.note.exceptions.ServerException;
import com.youdao.note.task.group.DownloadGroupFileTaskManager;
import com.youdao.note.task.network.DownloadGroupFileTask.PullGroupFileListener;
import com.youdao.note.utils.L;
import com.youdao.note.utils.StringUtils;
import com.youdao.note.utils.UIUtilities;
import com.youdao.note.utils.UnitUtils;
import com.youdao.note.utils.io.FileUtils;

import java.io.File;
import java.net.URLDecoder;

/**
 * 查看一个群文件（非图片）：显示文件信息，下载后交给能打开它的应用。
 * 文件由 intent 的 "BUNDLE_GROUP_FILE_META" 给出。
 */
public class GroupFileViewerActivity extends LockableActivity implements PullGroupFileListener,
        View.OnClickListener {

    private GroupFileMeta mFileMeta;

    private DownloadGroupFileTaskManager mDownloadManager;

    private ProgressBar mProgressBar;

    private TextView mStateView;

    private Button mActionButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFileMeta = (GroupFileMeta) getIntent().getSerializableExtra("BUNDLE_GROUP_FILE_META");
        if (mFileMeta == null) {
            UIUtilities.showToast(this, R.string.groupfile_notexist);
            finish();
            return;
        }
        setContentView(R.layout.activity_group_file_viewer);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        setYNoteTitle(mFileMeta.getFileName());
        ((ImageView) findViewById(R.id.file_icon)).setImageResource(
                FileUtils.getIconResouceIdForGroupFile(mFileMeta.getFileName()));
        ((TextView) findViewById(R.id.file_name)).setText(mFileMeta.getFileName());
        ((TextView) findViewById(R.id.file_size)).setText(UnitUtils.getSize(mFileMeta.getLength()));
        mProgressBar = (ProgressBar) findViewById(R.id.progress);
        mStateView = (TextView) findViewById(R.id.file_state);
        mActionButton = (Button) findViewById(R.id.btn_action);
        mActionButton.setOnClickListener(this);

        mDownloadManager = DownloadGroupFileTaskManager.getInstance();
        mDownloadManager.registerListener(this);
        updateState();
    }

    @Override
    public void onDestroy() {
        if (mDownloadManager != null) {
            mDownloadManager.unRegisterListener(this);
        }
        super.onDestroy();
    }

    /**
     * Shows view, download or cancel download with the progress, like the revision list rows.
     */
    private void updateState() {
        if (mDownloadManager.isDownloading(mFileMeta)) {
            int progress = mDownloadManager.getDownloadedProgress(mFileMeta);
            mProgressBar.setVisibility(View.VISIBLE);
            mProgressBar.setProgress(progress);
            mStateView.setText(StringUtils.formatString(R.string.downloaded_progress, progress + "%"));
            mActionButton.setText(R.string.groupfile_cancel_download);
        } else {
            mProgressBar.setVisibility(View.GONE);
            mStateView.setText(null);
            mActionButton.setText(mDataSource.getGroupFile(mFileMeta) != null
                    ? R.string.groupfile_view : R.string.groupfile_download);
        }
    }

    @Override
    public void onClick(View v) {
        GroupFile file = mDataSource.getGroupFile(mFileMeta);
        if (file != null) {
            openFile(file);
        } else if (mDownloadManager.isDownloading(mFileMeta)) {
            mDownloadManager.cancel(mFileMeta);
        } else {
            try {
                mDownloadManager.download(mFileMeta);
            } catch (ServerException e) {
                L.e(this, e);
                UIUtilities.showToast(this, R.string.groupfile_notexist);
            }
        }
        updateState();
    }

    private void openFile(GroupFile file) {
        try {
            Uri fileUri = Uri.fromFile(new File(file.getAbslutePath()));
            // The URI is percent-encoded; the extension lookup needs the real characters.
            String extension = FileUtils.getFileExtension(URLDecoder.decode(fileUri.toString(), "utf8"));
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(fileUri, MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            UIUtilities.showToast(this, R.string.no_application);
        } catch (Exception e) {
            L.e(this, e.toString());
        }
    }

    private boolean isMine(long fileId, int version) {
        return fileId == mFileMeta.getFileID() && version == mFileMeta.getVersion();
    }

    private void updateStateOnUiThread(long fileId, int version) {
        if (isMine(fileId, version)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateState();
                }
            });
        }
    }

    @Override
    public void onPullGroupFileProgressUpdate(long fileId, int version, int progress) {
        updateStateOnUiThread(fileId, version);
    }

    @Override
    public void onPullGroupFileSucceed(long fileId, int version) {
        updateStateOnUiThread(fileId, version);
    }

    @Override
    public void onPullGroupFileFailed(long fileId, int version) {
        updateStateOnUiThread(fileId, version);
    }

    @Override
    public void onPullGroupFileCancel(long fileId, int version) {
        updateStateOnUiThread(fileId, version);
    }
}
