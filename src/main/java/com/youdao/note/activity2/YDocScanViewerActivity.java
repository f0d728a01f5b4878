/*
 * Shows a scan file note as a list of images. loadDataIfNeed starts a download through
 * DownloadFileTaskManager when the cached version differs from the meta's version or the file is
 * missing, and shows whatever file is present. readScanImages parses that cached JSON into
 * ScanImageResData items, and the download listener refreshes the list when this note's download
 * succeeds. Adding images opens YDocScanNoteActivity; on RESULT_OK the meta is reloaded and
 * updateMeta reloads the data. The listener registered in onCreateIfNeed is removed in
 * onDestroyIfNeed, which also cancels this note's download.
 */
package com.youdao.note.activity2;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.exceptions.ServerException;
import com.youdao.note.scan.ScanImageResData;
import com.youdao.note.scan.ScanImageResPreviewAvtivity;
import com.youdao.note.scan.ScanQuad;
import com.youdao.note.data.resource.ScanImageResourceMeta;
import com.youdao.note.task.local.DownloadFileTaskManager;
import com.youdao.note.ui.scan.ShowScanImageView;
import com.youdao.note.utils.L;
import com.youdao.note.utils.UIUtilities;
import com.youdao.note.utils.io.FileUtils;
import com.youdao.note.utils.network.NetworkUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * 扫描文件（.scan）查看页：文件内容是图片列表（imageList），每项指向原图和处理后图片两个资源。
 */
public class YDocScanViewerActivity extends BaseFileViewActivity implements DownloadFileTaskManager.DownloadYDocFileListener {

    /**
     * Request code that lets handleActivityResultIfNeed recognise the add-images result.
     */
    private static final int REQUEST_ADD_SCAN_IMAGE = 73;

    private ShowScanImageView mScanImagePreviewView;
    private ViewGroup mFooter;
    private TextView mActionBarAddButton;
    /**
     * Shared manager obtained in onCreateIfNeed; onDestroyIfNeed checks it for null before using
     * it.
     */
    private DownloadFileTaskManager mDownloadFileManager;

    @Override
    protected void initContentView() {
        setContentView(R.layout.activity_ydoc_scan_viewer);
        setYNoteTitle(mNoteMeta.getTitle());
        mScanImagePreviewView = (ShowScanImageView) findViewById(R.id.scan_image_preview);
        mScanImagePreviewView.setListener(new ShowScanImageView.ScanImagePreviewActionListener() {
            @Override
            public void onClickItem(ArrayList<ScanImageResData> list, int position) {
                Intent intent = new Intent(YDocScanViewerActivity.this, ScanImageResPreviewAvtivity.class);
                intent.putExtra(ScanImageResPreviewAvtivity.IMAGE_RES_DATA_LIST, list);
                intent.putExtra(ScanImageResPreviewAvtivity.IMAGE_CURRENT_INDEX, position);
                intent.putExtra(ScanImageResPreviewAvtivity.HIDE_FOOTER, true);
                startActivity(intent);
            }
        });
        mFooter = (ViewGroup) findViewById(R.id.viewer_footer_bar);
        mActionBarAddButton = (TextView) findViewById(R.id.menu_add);
        mActionBarAddButton.setOnClickListener(this);
        // The add button is shown only for the user's own notes.
        mActionBarAddButton.setVisibility(mNoteMeta.isMyData() ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onCreateIfNeed() {
        mDownloadFileManager = DownloadFileTaskManager.getInstance();
        mDownloadFileManager.registerListener(this);
    }

    @Override
    protected void onDestroyIfNeed() {
        super.onDestroyIfNeed();
        if (mDownloadFileManager != null) {
            // This note's pending download is cancelled before the listener is removed.
            mDownloadFileManager.cancel(mNoteMeta);
            mDownloadFileManager.unRegisterListener(this);
        }
    }

    @Override
    protected void loadDataIfNeed() {
        // For example, a stored content version of 3 against a meta version of 4 triggers a
        // download even when the file exists. Equal versions with a missing file also download.
        // Without a network nothing is fetched.
        if (mDataSource.getNoteContentVersion(mNoteId) != mNoteMeta.getVersion() || !FileUtils.exist(getFilePath())) {
            if (NetworkUtils.checkNetwork()) {
                try {
                    mDownloadFileManager.download(mNoteMeta);
                } catch (ServerException e) {
                    UIUtilities.showToast(this, R.string.dir_not_exist);
                }
            }
        }
        // Any existing file is shown right away, even an older version; a new download's result
        // arrives through onDownloadYDocFileSucceed.
        if (FileUtils.exist(getFilePath())) {
            mScanImagePreviewView.setScanImageResDatas(readScanImages());
        }
    }

    private String getFilePath() {
        return mDataSource.getNoteCache(mNoteMeta.getDomain()).getAbsolutePath(mNoteMeta.genRelativePath());
    }

    private ArrayList<ScanImageResData> readScanImages() {
        ArrayList<ScanImageResData> datas = new ArrayList<ScanImageResData>();
        try {
            // Expects {"imageList":[...]}, where each entry's OriginImageName and RenderImageName
            // are resource ids looked up within this note.
            JSONArray array = new JSONObject(FileUtils.readFromFileAsStr(getFilePath())).getJSONArray("imageList");
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                ScanImageResData data = new ScanImageResData(
                        (ScanImageResourceMeta) mDataSource.getResourceMeta(json.getString("OriginImageName"), mNoteId),
                        (ScanImageResourceMeta) mDataSource.getResourceMeta(json.getString("RenderImageName"), mNoteId));
                // optInt gives 0 when enhanceType is absent.
                data.setEnhanceType(json.optInt("enhanceType"));
                // userQuad is optional; without it no quad is set on the item.
                if (json.has("userQuad")) {
                    data.setScanQuad(ScanQuad.fromString(json.getString("userQuad")));
                }
                datas.add(data);
            }
        } catch (Exception e) {
            L.e(this, e);
        }
        return datas;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.menu_add) {
            Intent intent = new Intent(this, YDocScanNoteActivity.class);
            intent.setAction("com.youdao.note.action.ADD_CREATE_IMAGE");
            intent.putExtra("note", mNoteId);
            intent.putExtra("noteBook", mNoteMeta.getNoteBook());
            // The new images are added to this note in its notebook; only a RESULT_OK reply
            // triggers a reload.
            startActivityForResult(intent, REQUEST_ADD_SCAN_IMAGE);
        } else {
            super.onClick(v);
        }
    }

    @Override
    protected void handleActivityResultIfNeed(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_ADD_SCAN_IMAGE) {
            if (resultCode == RESULT_OK) {
                // The meta is read again from the data source; if the note is gone, updateMeta
                // closes the activity.
                mNoteMeta = mDataSource.getNoteMetaById(mNoteId);
                updateMeta();
            }
        } else {
            super.handleActivityResultIfNeed(requestCode, resultCode, data);
        }
    }

    @Override
    protected void updateMeta() {
        if (mNoteMeta == null) {
            finish();
            return;
        }
        setYNoteTitle(mNoteMeta.getTitle());
        // Reloading compares versions again, so a changed note is downloaded again.
        loadDataIfNeed();
    }

    @Override
    protected void onPasswordVerified() {
    }

    @Override
    protected Bitmap getIconForShare() {
        // The share icon is the file-type drawable chosen from the note's title.
        return BitmapFactory.decodeResource(getResources(), FileUtils.getYdocTypeResouceId(mNoteMeta.getTitle()));
    }

    @Override
    protected View getFooterView() {
        return mFooter;
    }

    @Override
    protected View getActionBarMoveButton() {
        return findViewById(R.id.menu_move);
    }

    @Override
    protected View getActionBarMoreButton() {
        return findViewById(R.id.menu_more);
    }

    @Override
    protected View getActionBarFavoriteButton() {
        return findViewById(R.id.menu_favorite);
    }

    @Override
    protected View getActionBarCommentButton() {
        return findViewById(R.id.menu_comment);
    }

    @Override
    public void onDownloadYDocFileSucceed(String noteId, int version) {
        // The manager reports downloads for every note, so events are filtered by note id and
        // ignored once mNoteMeta is null.
        if (mNoteMeta != null && noteId.equals(mNoteId)) {
            mScanImagePreviewView.setScanImageResDatas(readScanImages());
        }
    }

    @Override
    public void onDownloadYDocFileFailed(String noteId, int version) {
        // Same filter as for success: only this note's failures show a toast.
        if (mNoteMeta != null && noteId.equals(mNoteId)) {
            UIUtilities.showToast(this, R.string.network_error);
        }
    }

    @Override
    public void onDownloadYDocFileProgressUpdate(String noteId, int version, int progress) {
    }

    @Override
    public void onDownloadYDocCancel(String noteId, int version) {
    }
}
