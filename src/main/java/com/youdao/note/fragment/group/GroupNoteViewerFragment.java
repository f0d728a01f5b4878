/*
 * Shows one group note read-only in a WebView and handles its attachments, audio playback and note
 * actions. onCreate restores the note meta, onActivityCreated builds the views and listeners, and
 * loadNote reads the note from the local cache or the server. An XML body is converted to HTML
 * through a helper WebView before it is loaded into mPlainViewer. Script in the page calls back
 * through the "View" interface to open or download attachments, and download progress is pushed
 * back into the page with javascript: URLs. Edit and share are enabled from parent-folder
 * permissions, role access and group or org expiry, and these are re-checked after membership or
 * folder refreshes.
 */
package com.youdao.note.fragment.group;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.activity2.ActivityConsts;
import com.youdao.note.activity2.ImageGalleryActivity;
import com.youdao.note.activity2.delegate.EditNoteActionBarDelegate;
import com.youdao.note.activity2.group.GroupNoteCommentActivity;
import com.youdao.note.activity2.group.GroupNoteDiffActivity;
import com.youdao.note.activity2.group.GroupNoteEditActivity;
import com.youdao.note.data.BaseData;
import com.youdao.note.data.Note;
import com.youdao.note.data.NoteMeta;
import com.youdao.note.data.Thumbnail;
import com.youdao.note.data.group.Group;
import com.youdao.note.data.group.GroupFileMeta;
import com.youdao.note.data.group.GroupMember;
import com.youdao.note.data.group.GroupNote;
import com.youdao.note.data.group.GroupNoteMeta;
import com.youdao.note.data.group.GroupRoleAccess;
import com.youdao.note.data.resource.AbstractImageResourceMeta;
import com.youdao.note.data.resource.BaseResourceMeta;
import com.youdao.note.data.resource.TodoResourceMeta;
import com.youdao.note.data.watchlist.WatchListActionData;
import com.youdao.note.fragment.YNoteFragment;
import com.youdao.note.log.LogType;
import com.youdao.note.permission.FileAccessPermission;
import com.youdao.note.permission.GroupMembershipChecker;
import com.youdao.note.share.GroupDocSharer;
import com.youdao.note.task.IPullListener;
import com.youdao.note.task.PullResourceTaskManager;
import com.youdao.note.task.PullThumbnailTaskManager;
import com.youdao.note.task.YNoteFontManager;
import com.youdao.note.task.group.GroupNoteSyncManager;
import com.youdao.note.task.group.PullGroupFilesTask;
import com.youdao.note.task.group.PullGroupResourceTaskManager;
import com.youdao.note.task.group.PullGroupThumbnailTaskManager;
import com.youdao.note.task.local.UnzipTask;
import com.youdao.note.task.network.ExportGroupNoteTask;
import com.youdao.note.task.network.GetGroupNoteTask;
import com.youdao.note.task.network.GetGroupNoteWithVersionTask;
import com.youdao.note.task.network.GetResourceTask;
import com.youdao.note.ui.DrawableCenterTextView;
import com.youdao.note.ui.YNotePopupWindow;
import com.youdao.note.ui.YNoteWebView;
import com.youdao.note.ui.audio.AudioPlayerBar;
import com.youdao.note.ui.config.Consts;
import com.youdao.note.ui.dialog.YNoteDialogBuilder;
import com.youdao.note.ui.dialog.YNoteProgressDialog;
import com.youdao.note.ui.richeditor.NoteReaderHelper;
import com.youdao.note.utils.L;
import com.youdao.note.utils.UIUtilities;
import com.youdao.note.utils.UnitUtils;
import com.youdao.note.utils.YDocDialogUtils;
import com.youdao.note.utils.editor.EditorUtils;
import com.youdao.note.utils.editor.HTMLUtils;
import com.youdao.note.utils.io.FileUtils;
import com.youdao.note.utils.io.IOUtils;
import com.youdao.note.utils.watchlist.WatchListUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipException;

public class GroupNoteViewerFragment extends YNoteFragment implements AudioPlayerBar.AudioPlayListener, View.OnClickListener,
        GroupNoteSyncManager.GroupNoteUploadListener,
        GroupDocSharer.IGroupSharerThumbnailMaker {
    /**
     * Script templates filled with String.format and loaded as URLs: the first takes a resource id
     * and a size text, the second a resource id and an image URL. The third takes one object
     * literal built as {id:progress}, which updateResourceState uses for XML notes.
     */
    private static final String JS_UPDATE_PROGRESS_TEXT = "javascript:updateResourceDownloadProgress(\"%s\", \"%s\")";
    private static final String JS_UPDATE_RESOURCE_BUTTON = "javascript:updateResourceButtonImage(\"%s\", \"%s\")";
    private static final String JS_UPDATE_RESOURCE_BUTTON_FROM_XML = "javascript:setAttachmentsState(%s)";

    private YNoteWebView mPlainViewer;
    private View mActionView;
    private AudioPlayerBar mPlayer;
    private View mFootBarView;
    private YNotePopupWindow mPopMenu;
    private TextView mCmtCntView;
    private DrawableCenterTextView mAuthHintView;
    private View mEditBtn;

    /**
     * Created with the fragment, so runnables posted here run on that thread rather than on the
     * WebView's JavaScript thread that calls MyJavaScriptInteface.
     */
    private final Handler handler = new Handler();
    /**
     * Last view intent built by viewOrDownloadResource; sendToViewResource and checkIntent read it
     * later, including from the download-success callback.
     */
    private Intent mIntent = null;
    /**
     * Records whether the last tapped attachment was an image file, which decides what the
     * download-success callback does with it.
     */
    private boolean mImgSelected = false;
    /**
     * Resource metas keyed by resource id, filled from the data source on the first
     * updateResourcesButton call that finds it empty and reused after that.
     */
    private Map<String, BaseResourceMeta> mResourcesMap = new HashMap<>();
    private YNoteProgressDialog mYNoteProgressDialog = null;
    private GroupNote mNote;
    private GroupNoteMeta mNoteMeta;
    private PullResourceTaskManager mPullResourceTaskManager;
    /**
     * True only between onResume and onPause; viewing a downloaded resource, unzipping, the
     * failure toast and the cannot-read dialog all wait on it.
     */
    private boolean mIsTop = false;
    private PullThumbnailTaskManager mPullThumbnailTaskManager;

    private ViewStub mWebViewStub;
    private NoteReaderHelper mNoteReaderHelper;
    /**
     * Set from the note body in onLoadNoteSucceed; it decides whether resource states go to the
     * page as one setAttachmentsState call or as separate button and progress updates.
     */
    private boolean mIsXml = false;
    private String mKeyword;
    private String mStartId;
    private Group mGroupInfo;
    private GroupRoleAccess mGroupRoleAccess;
    /**
     * Pushes each pulled thumbnail into the viewer page; progress and failures are ignored, so a
     * failed thumbnail just stays unloaded.
     */
    private IPullListener<Thumbnail> mPullThumbnailListener = new IPullListener<Thumbnail>() {
        @Override
        public void onSucceed(Thumbnail data) {
            if (data != null) {
                mPlainViewer.loadThumbnail(data);
            }
        }

        @Override
        public void onProgress(Thumbnail data, int progress) {

        }

        @Override
        public void onFailed(Thumbnail data, Exception cause) {

        }
    };

    /**
     * Listener shared with the resource pull manager; every callback first checks that the viewer
     * exists, so events that arrive before initViews are dropped.
     */
    private IPullListener<BaseResourceMeta> mPullResourceListener = new IPullListener<BaseResourceMeta>() {

        @Override
        public void onSucceed(BaseResourceMeta data) {
            if (mPlainViewer != null) {
                mLogRecorder.addGetAttachTimes();
                mLogReporter.addLog(LogType.ACTION, "GetAttach");
                // For an image file the progress dialog from openResource is closed and the file
                // is opened at once if the fragment is in front. Other files only have their page
                // button set to the done state (101); image resource metas get no button.
                if (mImgSelected) {
                    if (mYNoteProgressDialog != null) {
                        mYNoteProgressDialog.dismiss();
                    }

                    if (mIsTop) {
                        sendToViewResource();
                    }
                } else {
                    if (!(data instanceof AbstractImageResourceMeta)) {
                        updateResourceState(data.getResourceId(), data.getLength(), 101);
                    }
                }

                // A finished .zip download is unpacked right away, but only while the fragment is
                // in front; the meta is read again from the data source to get its stored path.
                if (mIsTop && data.getFileName().endsWith(".zip")) {
                    BaseResourceMeta brm = mDataSource.getResourceMeta(data.getResourceId(), mNoteMeta.getNoteId());
                    try {
                        upZipFile(
                                mDataSource.getResourcePath(brm),
                                getUnzipOutputPath(brm));
                    } catch (ZipException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            }
        }

        @Override
        public void onProgress(BaseResourceMeta data, int progress) {
            // Image resource metas have no download button in the page, so only other resources
            // move the button and the dialog's bar, which uses the same 0 to 100 scale as the
            // dialog's max.
            if (mPlainViewer != null && !(data instanceof AbstractImageResourceMeta)) {
                updateResourceState(data.getResourceId(), data.getLength(), progress);
                if (mYNoteProgressDialog != null) {
                    mYNoteProgressDialog.setProgress(progress);
                }
            }
        }

        @Override
        public void onFailed(BaseResourceMeta data, Exception cause) {
            if (mPlainViewer != null) {
                mLogRecorder.addGetAttachTimes();
                mLogReporter.addLog(LogType.ACTION, "GetAttach");
                if (mYNoteProgressDialog != null && mYNoteProgressDialog.isShowing()) {
                    mYNoteProgressDialog.dismiss();
                }

                // -1 puts the page button back to its download state so the user can tap it again.
                updateResourceState(data.getResourceId(), data.getLength(), -1);

                if (mIsTop) {
                    showToast(R.string.failed_save_resource);
                }
            }
        }
    };
    private MenuItem mShareItem;
    private GroupDocSharer mEntrySharer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // A saved state takes priority over the launching intent so a recreated fragment keeps the
        // meta it last showed, including one replaced after an edit or upload.
        if (savedInstanceState != null) {
            mNoteMeta = (GroupNoteMeta) savedInstanceState.getSerializable("BUNDLE_GROUP_NOTE_META");
        } else {
            mNoteMeta = (GroupNoteMeta) getIntent().getSerializableExtra("BUNDLE_GROUP_NOTE_META");
        }
        // With no meta there is nothing to show: the host finishes and onActivityCreated returns
        // early.
        if (mNoteMeta == null) {
            finish();
        } else {
            mKeyword = getIntent().getStringExtra("keyword");
            mGroupInfo = mDataSource.getGroupById(mNoteMeta.getGroupId());
            updateYNoteTitle();
            GroupNoteSyncManager.getInstance().registerUploadGroupNoteListener(this);
            // The fragment is both the sharer's host and its thumbnail maker (see getThumbnail).
            mEntrySharer = new GroupDocSharer(this, this);
            initGroupRoleAccessData();
            // onUpdate reloads role access and permissions when a GROUP_MY_STATE_REFRESH for this
            // note's group arrives.
            mTaskManager.refreshMyStateInGroup(mNoteMeta.getGroupID(), null, true);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("BUNDLE_GROUP_NOTE_META", mNoteMeta);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_group_note_viewer, null, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (mNoteMeta == null) {
            return;
        }
        initViews();
        initListeners();
        loadNote();
        sendWLActionData("FILE_READ");
    }

    @Override
    public void onResume() {
        super.onResume();
        mIsTop = true;
        L.d(this, "onResume()");
        // The sharer reads the host intent on every resume to finish a share flow started earlier.
        mEntrySharer.handleShareCallback(getIntent());

    }

    @Override
    public void onPause() {
        mIsTop = false;
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        GroupNoteSyncManager.getInstance().unRegisterUploadGroupNoteListener(this);
        if (mPlayer != null) {
            mPlayer.stop();
        }
        if (mPullThumbnailTaskManager != null) {
            mPullThumbnailTaskManager.removePullListener(mPullThumbnailListener);
            // Pulls were queued with this fragment's hashCode as the group key, so removing that
            // group drops requests made by this viewer only.
            mPullThumbnailTaskManager.removeGroup(hashCode());
        }

        if (mPullResourceTaskManager != null) {
            mPullResourceTaskManager.removePullListener(mPullResourceListener);
            mPullResourceTaskManager.removeGroup(hashCode());
        }
        destroyNoteReaderHelper();
        System.gc();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Delayed so the new configuration is laid out first; calling the overridden show() again
        // places the open popup from scratch at its fixed offsets.
        mPlainViewer.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (mPopMenu.isShowing()) {
                    mPopMenu.show();
                }
            }

        }, 100L);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.share_webview_menu, menu);
        mShareItem = menu.findItem(R.id.menu_share);
        // Re-run now that mShareItem exists, since an earlier check could not set its visibility.
        checkDirAuthCode();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        if (item.getItemId() == R.id.menu_share) {
            // A dirty meta is a local change not yet published, and sharing it is refused.
            if (isWaitToBePublished(mNoteMeta)) {
                showToast(R.string.group_hint_group_note_meta_wait_to_publish_op_failed);
            } else {
                mEntrySharer.shareGroupDoc(mNoteMeta);
            }
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Needs initViews to have run, because checkDirAuthCode writes mAuthHintView. The edit button
     * is hidden behind the loading indicator until loadHtmlNote calls enableEdit.
     */
    private void loadNote() {
        if (mNoteMeta != null) {
            checkDirAuthCode();
            disableEdit();
            // A clean draft is always fetched from the server. Otherwise the cached note is used
            // when present and marked downloaded, and the server is asked for it in every other
            // case.
            if (mNoteMeta.isDraft() && !mNoteMeta.isDirty()) {
                GetGroupNoteTask task = new GetGroupNoteTask(mNoteMeta, EditorUtils.getEditorFormatType(mNoteMeta.getEditorType()), true) {

                    @Override
                    protected void onFailed(Exception cause) {
                        if (mYNote.isNetworkAvailable()) {
                            UIUtilities.showToast(getActivity(), R.string.load_failed);
                        } else {
                            UIUtilities.showToast(getActivity(), R.string.network_error);
                        }
                    }

                    @Override
                    protected void onSucceed(GroupNote result) {
                        mNote = result;
                        onLoadNoteSucceed();
                    }
                };
                task.execute();
            } else {
                mNote = mDataSource.getGroupNote(mNoteMeta);
                if (mNote == null || !mNoteMeta.isDownloaded()) {
                    GetGroupNoteWithVersionTask task = new GetGroupNoteWithVersionTask(mNoteMeta, EditorUtils.getEditorFormatType(mNoteMeta.getEditorType()), true) {

                        @Override
                        protected void onFailed(Exception cause) {
                            if (mYNote.isNetworkAvailable()) {
                                UIUtilities.showToast(getActivity(), R.string.load_failed);
                            } else {
                                UIUtilities.showToast(getActivity(), R.string.network_error);
                            }
                        }

                        @Override
                        protected void onSucceed(GroupNote result) {
                            mNote = result;
                            onLoadNoteSucceed();
                        }
                    };
                    task.execute();
                } else {
                    onLoadNoteSucceed();
                }
            }

        }
    }

    /**
     * Reports one watch-list action (read, edit, delete, copy) for this file, group and user;
     * mGroupInfo must be non-null or this throws.
     */
    private void sendWLActionData(String actionType) {
        WatchListActionData watchListActionData = new WatchListActionData();
        watchListActionData.setActionType(actionType);
        watchListActionData.addFileId(mNoteMeta.getFileID());
        watchListActionData.setGroupId(mGroupInfo.getGroupID());
        watchListActionData.setOpTime(System.currentTimeMillis());
        watchListActionData.setSubjUserId(mYNote.getUserId_2());
        WatchListUtils.sendWatchListActionDataToServer(watchListActionData);
    }


    /**
     * XML bodies go through the async converter; any other body is wrapped by HTMLUtils.getHtml
     * and loaded directly.
     */
    private void onLoadNoteSucceed() {
        mIsXml = EditorUtils.isXMLNote(mNote.getBody());
        if (mIsXml) {
            L.d(this, "正在加载的笔记内容为XML格式");
            convertXmlToHtmlAndLoad();
        } else {
            loadHtmlNote(HTMLUtils.getHtml(mNote.getBody()));
        }
    }

    private void convertXmlToHtmlAndLoad() {
        initNoteReaderHelper();
        // The callback can arrive after the fragment is detached, so it stops when isAdded is
        // false or the converter returned nothing. Only the first converted string is used, and it
        // replaces the note body.
        mNoteReaderHelper.xml2html(mNote.getBody(), new NoteReaderHelper.XMLConvertorCallback() {
            @Override
            public void onReceive(List<String> xmlList) {
                if (!isAdded() || xmlList.size() == 0) {
                    return;
                }
                mNote.setBody(xmlList.get(0));
                loadHtmlNote(HTMLUtils.getHtml(xmlList.get(0)));
            }
        });
    }

    /**
     * The role is looked up for the current user in this note's group. If the member or role is
     * missing, mGroupRoleAccess keeps its previous value, and a null value means no role limits
     * apply elsewhere.
     */
    private void initGroupRoleAccessData() {
        GroupMember groupMember = mDataSource.getGroupMemberMetaById(mYNote.getUserId_2(), mGroupInfo.getGroupID());
        if (groupMember != null) {
            String role = groupMember.getRole();
            if (!TextUtils.isEmpty(role)) {
                mGroupRoleAccess = mDataSource.getGroupRoleAccessByRoleAndAccessTarget(role, "GROUP_FILE");
            }

        }

    }

    private void initNoteReaderHelper() {
        // A ViewStub can be inflated only once, so the helper is created at most once. It is also
        // not created while the fragment is not visible to the user or after
        // destroyNoteReaderHelper has cleared the stub.
        if (mNoteReaderHelper == null 
                && mWebViewStub != null 
                && getUserVisibleHint()) {
            mNoteReaderHelper = new NoteReaderHelper((WebView) mWebViewStub.inflate());
            mNoteReaderHelper.installConvertor();
        }
    }

    private void destroyNoteReaderHelper() {
        // Clearing the stub first stops initNoteReaderHelper from inflating a new helper after
        // teardown.
        mWebViewStub = null;
        if (mNoteReaderHelper != null) {
            mNoteReaderHelper.uninstallConvertor();
            mNoteReaderHelper = null;
        }
    }

    private void loadHtmlNote(String noteHtml) {
        // The asset base URL lets relative references in the generated HTML resolve against the
        // app's bundled assets.
        mPlainViewer.clearCache(true);
        mPlainViewer.loadDataWithBaseURL("file:///android_asset/", noteHtml, "text/html", "utf-8", null);
        YNoteFontManager.setTypeface(getActionBar());
        mPlainViewer.loadUrl("javascript:recover()");
        // The viewer's meta is replaced by the one carried by the loaded note, so later actions
        // use the fetched version. Thumbnails are pulled only after the page has been requested.
        mNoteMeta = mNote.getNoteMeta();
        enableEdit();
        pullThumbnail();
    }

    private void updateYNoteTitle() {
        String title = mNoteMeta.getTitle();
        if (!TextUtils.isEmpty(title)) {
            // The regex matches a backslash followed by a slash, so a stored title such as a\/b is
            // shown as a/b.
            title = title.replaceAll("\\\\/", "/");
        }
        getYNoteActivity().setYNoteTitle(title);
    }

    private void pullThumbnail() {

        if (mNoteMeta != null) {
            // Every resource meta of type 0 for this note is tagged with the group id and queued
            // under this fragment's hashCode; results arrive in mPullThumbnailListener.
            List<BaseResourceMeta> metas = mDataSource.getResourceMetasByNoteIdAndType(mNoteMeta.getNoteId(), 0);
            for (BaseResourceMeta meta : metas) {
                meta.setGroupId(mNoteMeta.getGroupId());
                mPullThumbnailTaskManager.pull(meta, null, meta.getResourceId(), hashCode());
            }
        }
    }

    private void initViews() {
        mPlainViewer = (YNoteWebView) findViewById(R.id.plain_viewer);
        mActionView = findViewById(R.id.actions);
        mPlayer = (AudioPlayerBar) findViewById(R.id.audio_player);
        mFootBarView = findViewById(R.id.viewer_footer_bar);
        // The anonymous override fixes every show() call, including the re-show after a
        // configuration change, to the same offsets and right gravity.
        mPopMenu = new YNotePopupWindow(getActivity()) {
            @Override
            public void show() {
                show(10, -10, GravityType.RIGHT);
            }
        };
        mCmtCntView = (TextView) findViewById(R.id.tv_comment_count);
        // Shows the comment count stored in the meta; onActivityResult refreshes it after the
        // comment screen returns.
        mCmtCntView.setText(String.valueOf(mNoteMeta.getCommentNum()));

        mAuthHintView = (DrawableCenterTextView) findViewById(R.id.auth_hint);
        mWebViewStub = (ViewStub) findViewById(R.id.webview_note_reader_helper_stub);
        initPopUpMenu();
        UIUtilities.setNeverOverScroll(mPlainViewer);
    }

    private void initPopUpMenu() {
        class Adapter extends YNotePopupWindow.PopupWindowAdapter {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A new row is inflated for every position, ignoring convertView, and the first
                // row has its divider hidden.
                restoreDefaultConfiguration();
                View view = LayoutInflater.from(getActivity()).inflate(R.layout.pop_menu_item3, null);
                YNoteFontManager.setTypeface(view);
                TextView titleView = (TextView) view.findViewById(R.id.title);
                titleView.setTextColor(Color.WHITE);
                titleView.setText(getItem(position));
                if (position == 0) {
                    view.findViewById(R.id.divider).setVisibility(View.INVISIBLE);
                }
                return view;
            }
        }
        Adapter adapter = new Adapter();
        for (String string : getResources().getStringArray(R.array.group_note_viewer_overflow)) {
            adapter.add(string);
        }
        mPopMenu.setContentWidthDip(120);
        mPopMenu.setAdapter(adapter);

        mPopMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows by position: 0 opens version history, 1 saves a copy to the user's
                // notebook, 2 deletes the note. Rows 0 and 1 refuse unpublished metas and drafts
                // whose draft id is the negated file id (for example file id 5 and draft id -5).
                switch (position) {
                    case 0:
                        mPopMenu.dismiss();
                        mLogRecorder.addTime("ViewhistoryTimes");
                        mLogReporter.addLog(LogType.ACTION, "Viewhistory");
                        if (isWaitToBePublished(mNoteMeta)) {
                            showToast(R.string.group_hint_group_note_meta_wait_to_publish_op_failed);
                            break;
                        } else if (-mNoteMeta.getFileID() == mNoteMeta.getDraftId() && mNoteMeta.isDraft()) {
                            UIUtilities.showToast(getActivity(), R.string.group_draft_is_not_supported);
                            break;
                        }
                        Intent it = new Intent(getActivity(), GroupNoteDiffActivity.class);
                        it.putExtra("BUNDLE_GROUP_NOTE_META", mNoteMeta);
                        startActivity(it);
                        break;
                    case 1:
                        mPopMenu.dismiss();
                        if (isWaitToBePublished(mNoteMeta)) {
                            showToast(R.string.group_hint_group_note_meta_wait_to_publish_op_failed);
                            break;
                        } else if (-mNoteMeta.getFileID() == mNoteMeta.getDraftId() && mNoteMeta.isDraft()) {
                            UIUtilities.showToast(getActivity(), R.string.group_draft_is_not_supported);
                            break;
                        }
                        // With no role data the save is allowed; otherwise the role must be
                        // allowed to download group files.
                        if (mGroupRoleAccess == null || mGroupRoleAccess.roleCanDownloadGF()) {
                            exportNoteToDefaultNoteBook();
                        } else {
                            showToast(R.string.group_role_no_access_to_op);
                        }
                        break;
                    case 2:
                        mPopMenu.dismiss();
                        // Deletion is offered only when checkDirAuthCode enabled the edit button
                        // and neither the org nor the group has expired.
                        if (mEditBtn != null
                                && mEditBtn.isEnabled()
                                && !Group.checkOrgExpired(mGroupInfo, getActivity())
                                && !Group.checkGroupExpired(mGroupInfo, getActivity())) {
                            YDocDialogUtils.deleteGroupNote(getActivity(), mNoteMeta);
                            sendWLActionData("FILE_DELETE");
                        }
                        break;
                }
            }
        });
    }

    private void initListeners() {
        // Both pull managers are shared instances; the listeners added here are removed in
        // onDestroy.
        mPullResourceTaskManager = PullGroupResourceTaskManager.getInstance(mDataSource);
        mPullResourceTaskManager.addPullListener(mPullResourceListener);

        mPullThumbnailTaskManager = PullGroupThumbnailTaskManager.getInstance(mDataSource);
        mPullThumbnailTaskManager.addPullListener(mPullThumbnailListener);
        // Page scripts reach MyJavaScriptInteface under the name "View".
        mPlainViewer.addJavascriptInterface(new MyJavaScriptInteface(), "View");

        mPlainViewer.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                highligtKeyword(view);
                if (!TextUtils.isEmpty(mStartId)) {
                    view.loadUrl("javascript:scrollToElement(\"" + mStartId + "\")");
                }
                updateResourcesButton();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                mYNote.sendUrl(getActivity(), url);
                return true;
            }

        });
        ViewGroup footer = (ViewGroup) mActionView;
        // Every child of the footer bar sends clicks to onClick, which tells them apart by view
        // id.
        for (int i = 0; i < footer.getChildCount(); ++i) {
            footer.getChildAt(i).setOnClickListener(this);
        }
        mEditBtn = footer.findViewById(R.id.menu_edit);
        if (mEditBtn != null) {
            mEditBtn.setOnClickListener(this);
        }
        mPlayer.setAudioPlayListener(this);
    }

    /**
     * disableEdit and enableEdit swap the loading indicator and the edit button while a note is
     * being fetched.
     */
    private void disableEdit() {
        if (mActionView != null) {
            View loadingIndicatorView = mActionView.findViewById(R.id.loading);
            View menuEditView = mActionView.findViewById(R.id.menu_edit);
            if (loadingIndicatorView != null) {
                loadingIndicatorView.setVisibility(View.VISIBLE);
            }

            if (menuEditView != null) {
                menuEditView.setVisibility(View.GONE);
            }
        }
    }

    protected void enableEdit() {
        if (mActionView != null) {
            View loadingIndicatorView = mActionView.findViewById(R.id.loading);
            View menuEditView = mActionView.findViewById(R.id.menu_edit);
            if (loadingIndicatorView != null) {
                loadingIndicatorView.setVisibility(View.GONE);
            }

            if (menuEditView != null) {
                menuEditView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void initYNoteProgressDialog(BaseResourceMeta meta) {
        mYNoteProgressDialog = new YNoteProgressDialog(
                getActivity());
        mYNoteProgressDialog.setMessage(meta.getFileName());
        mYNoteProgressDialog.setIndeterminate(false);
        // A max of 100 matches the percentage values passed to setProgress from the pull listener.
        mYNoteProgressDialog.setMax(100);
        mYNoteProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mYNoteProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling the dialog asks the task manager to stop GetResourceTask downloads.
                mTaskManager.stopTask(GetResourceTask.class);
            }
        });
        mYNoteProgressDialog.show();
    }

    /**
     * A dirty meta holds local changes not yet published, and history, export, comment and share
     * refuse it.
     */
    private boolean isWaitToBePublished(GroupFileMeta meta) {
        return meta != null && meta.isDirty();
    }

    private class MyJavaScriptInteface {

        public void log(final String log) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    L.d(this, log);
                }
            });
        }

        /**
         * Called from page script with the current body, which is stored on the note and written
         * to the group note cache; a write failure is only logged.
         */
        public void onBodyFetched(String blogBody) {
            L.d(this, "Note content updated.");
            mNote.setBody(blogBody);
            try {
                mDataSource.updateGroupNoteCache(mNote);
            } catch (IOException e) {
                L.e(this, e);
            }
        }

        public void viewResource(String resourceId) {
            viewOrDownloadResource(resourceId);
        }
    }


    /**
     * Runs on the handler's thread because page script calls come from the WebView's own thread.
     * Image resource metas open in the gallery; other files get a view intent whose MIME type
     * comes from the extension of the URL-decoded local path.
     */
    private void viewOrDownloadResource(final String resourceId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    L.d(this, "resourceId is " + resourceId);

                    BaseResourceMeta meta = mDataSource.getResourceMeta(resourceId, mNoteMeta.getNoteId());
                    if (meta instanceof AbstractImageResourceMeta) {

                        if (mNoteMeta != null) {
                            Intent i = new Intent(getActivity(), ImageGalleryActivity.class);
                            i.putExtra("group_note", mNote);
                            i.putExtra("noteid", mNoteMeta.getNoteId());
                            i.putExtra("resourceid", resourceId);
                            startActivity(i);
                        } else {
                            L.e(this, "Notemeta lost");
                        }
                    } else {

                        if (meta != null) {
                            Uri uri = Uri.fromFile(new File(mDataSource.getResourcePath(meta)));
                            mIntent = new Intent();
                            mIntent.setAction(Intent.ACTION_VIEW);
                            String url = URLDecoder.decode(uri.toString(), "utf8");
                            String extension = FileUtils.getFileExtension(url);
                            String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                            mIntent.setDataAndType(uri, type);
                            openResource(meta);
                        }
                    }
                } catch (Exception e) {
                    // Any failure here, including a decoding error or a missing note meta, is
                    // logged and the tap is ignored.
                    L.e(this, "no application.", e);
                }
            }

            // Image files (judged by path, not meta type) open at once if stored locally, or
            // otherwise show a progress dialog. Other files already stored are unzipped if they
            // end in .zip, or opened and marked done.
            private void openResource(BaseResourceMeta meta) throws IOException {
                if (FileUtils.isImage(meta.genRelativePath())) {
                    mImgSelected = true;
                    if (mDataSource.existResourceIgnoreFlag(meta)) {
                        sendToViewResource();
                        return;
                    }
                    initYNoteProgressDialog(meta);
                } else {
                    mImgSelected = false;
                    if (mDataSource.existResourceIgnoreFlag(meta)) {
                        if (meta.getFileName().endsWith(".zip")) {
                            upZipFile(
                                    mDataSource.getResourcePath(meta),
                                    getUnzipOutputPath(meta));
                            return;
                        }
                        sendToViewResource();
                        updateResourceState(meta.getResourceId(), meta.getLength(), 101);
                        return;
                    } else {
                        updateResourceState(meta.getResourceId(), meta.getLength(), 0);
                    }
                }

                // Every path that reaches this point found no local file, so a pull is queued
                // under this fragment's hashCode; its result comes back through
                // mPullResourceListener.
                if (meta.getVersion() > 0 || !mDataSource.existResourceIgnoreFlag(meta)) {
                    meta.setGroupId(mGroupInfo.getGroupID());
                    mPullResourceTaskManager.pull(meta, null, meta.getResourceId(), hashCode());
                }
            }

        });
    }

    public void updateResourcesButton() {
        if (mNoteMeta != null) {
            if (mResourcesMap.size() == 0) {
                for (BaseResourceMeta meta : mDataSource.getResourceMetasByNoteId(mNoteMeta.getNoteId())) {
                    mResourcesMap.put(meta.getResourceId(), meta);
                }
            }
            for (BaseResourceMeta meta : mResourcesMap.values()) {
                try {
                    if (meta instanceof AbstractImageResourceMeta) {
                        continue;
                    }
                    if (meta instanceof TodoResourceMeta) {
                        continue;
                    }
                    if (mDataSource.existResourceIgnoreFlag(meta)) {
                        updateResourceState(meta.getResourceId(), meta.getLength(), 101);
                    } else {
                        updateResourceState(meta.getResourceId(), meta.getLength(), -1);
                    }
                    updateDownloadProgress(meta.getResourceId(), meta.getLength(), 100, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Output goes to resourceId-name in the resource cache, with the last four characters cut from
     * the name. Both callers first check for a .zip ending, so for a.zip this gives
     * <cache>resourceId-a. An IOException is thrown if the canonical path resolves outside the
     * cache directory.
     */
    private String getUnzipOutputPath(BaseResourceMeta meta) throws IOException {
        String fileName = meta.getFileName();
        String outPutPath = FileUtils.getResourceCacheStorage() + meta.getResourceId() + "-" + fileName.substring(0, fileName.length() - 4);
        String basePath = new File(String.valueOf(FileUtils.getResourceCacheStorage())).getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        String targetPath = new File(outPutPath).getCanonicalPath();
        if (!targetPath.startsWith(prefix)) {
            throw new IOException("Invalid unzip output path: " + outPutPath);
        }
        return outPutPath;
    }

    /**
     * The unzip runs asynchronously in UnzipTask, and this method returns once the task has been
     * started.
     */
    private void upZipFile(String zipFilePath, String outPutPath) throws ZipException, IOException {
        UnzipTask unzipTask = new UnzipTask(getActivity());
        unzipTask.execute(zipFilePath, outPutPath);
    }

    private void sendToViewResource() {

        // Playable URIs are played inline in the audio bar with the footer actions hidden. If
        // playback throws, the bar is hidden again and the intent goes to an external app.
        if (checkIntent()) {
            Uri uri = mIntent.getData();
            if (FileUtils.isPlayable(uri.toString())) {
                mFootBarView.setVisibility(View.VISIBLE);
                mPlayer.setVisibility(View.VISIBLE);
                try {
                    mPlayer.stop();
                    mActionView.setVisibility(View.GONE);
                    mPlayer.play(uri);
                    return;
                } catch (Exception e) {
                    mPlayer.setVisibility(View.GONE);
                    L.e(this, "Failed to play uri " + uri.toString(), e);
                }
            }
            startActivity(mIntent);
        }
    }

    private boolean checkIntent() {
        // Nothing is started, and a toast is shown, when no installed activity can handle mIntent.
        List<ResolveInfo> infos = getPackageManager().queryIntentActivities(mIntent,
                PackageManager.MATCH_DEFAULT_ONLY);
        if (infos.isEmpty()) {
            showToast(R.string.no_application);
            return false;
        }

        return true;
    }

    /**
     * The size text comes from UnitUtils.getSize(length, progress), for example length 2048 at
     * progress 40, and goes to the page's progress label for that resource.
     */
    private void updateDownloadProgress(String resourceId, long length, int progress, boolean isImage) {
        String subTitle = UnitUtils.getSize(length, progress);
        mPlainViewer.loadUrl(String.format(JS_UPDATE_PROGRESS_TEXT, resourceId, subTitle));
    }

    /**
     * progress uses 0 to 100 for a download in progress, 101 for done and -1 for not downloaded.
     * HTML notes map these to an arrow, a download icon or a spinner, with size text at 100, 0 or
     * the given value.
     */
    private void updateResourceState(String resourceId, long length, int progress) {
        if (mIsXml) {
            mPlainViewer.loadUrl(String.format(JS_UPDATE_RESOURCE_BUTTON_FROM_XML, '{' + resourceId + ':' + progress + '}'));
        } else {
            String imageSrc;
            if (progress == 101) {
                imageSrc = "file:///android_asset/arrow.png";
                updateDownloadProgress(resourceId, length, 100, false);
            } else if (progress == -1) {
                imageSrc = "file:///android_asset/download.png";
                updateDownloadProgress(resourceId, length, 0, false);
            } else {
                imageSrc = "file:///android_asset/juhua.gif";
                updateDownloadProgress(resourceId, length, progress, false);

            }
            mPlainViewer.loadUrl(String.format(JS_UPDATE_RESOURCE_BUTTON, resourceId, imageSrc));
        }
    }

    @Override
    public void onUpdate(int type, BaseData baseData, boolean succeed) {
        switch (type) {
            case Consts.DATA_TYPE.GROUP_FILE_UPDATED:
                if (baseData instanceof GroupFileMeta) {
                    // Any updated group file meta leads to a folder sync and a fresh permission
                    // check for this note.
                    pullData();
                }
                break;
            case Consts.DATA_TYPE.START_RECORD:
                if (mPlayer != null) {
                    mPlayer.stop();
                }
                break;
            case Consts.DATA_TYPE.GROUP_MY_STATE_REFRESH:
                if (succeed && baseData != null) {
                    GroupMember groupMember = (GroupMember) baseData;
                    // Only a refresh for this note's group changes role access and the edit and
                    // share state.
                    if (groupMember.getGroupID() == mNoteMeta.getGroupID()) {
                        initGroupRoleAccessData();
                        checkDirAuthCode();
                    }
                }
                break;
            default:
                super.onUpdate(type, baseData, succeed);
                break;
        }
    }

    @Override
    public void onClick(View view) {
        // Edit taps do nothing while the org or the group has expired.
        if (view.getId() == R.id.menu_edit && (Group.checkOrgExpired(mGroupInfo, getActivity()) || Group.checkGroupExpired(mGroupInfo, getActivity()))) {
            return;
        }
        switch (view.getId()) {

            case R.id.menu_comment:
                if (isWaitToBePublished(mNoteMeta)) {
                    showToast(R.string.group_hint_group_note_meta_wait_to_publish_op_failed);
                    break;
                } else if (-mNoteMeta.getFileID() == mNoteMeta.getDraftId() && mNoteMeta.isDraft()) {
                    UIUtilities.showToast(getActivity(), R.string.group_draft_is_not_supported);
                    break;
                }
                Intent intent = new Intent(getActivity(), GroupNoteCommentActivity.class);
                intent.putExtra("BUNDLE_GROUP_FILE_META", mNoteMeta);
                startActivityForResult(intent, ActivityConsts.REQUEST_CODE.FILE_COMMENT);
                break;
            case R.id.menu_overflow:
                if (mPopMenu.isShowing()) {
                    mPopMenu.dismiss();
                } else {
                    mPopMenu.setAnchorView(findViewById(R.id.viewer_footer_bar));
                    mPopMenu.show();
                }
                break;
            case R.id.menu_edit:
                // When the open version is clean but this note id has a dirty or draft version
                // elsewhere, a reminder dialog is shown instead of opening the editor.
                if (!mNoteMeta.isDirty() && !mNoteMeta.isDraft() && mDataSource.hasDirtyOrDraftGroupNote(mNoteMeta.getNoteId())) {
                    Bundle bundle = new Bundle();
                    bundle.putString("noteId", mNoteMeta.getNoteId());
                    bundle.putSerializable("group", mGroupInfo);
                    showDialog(EditNoteActionBarDelegate.HasUnPublishedGroupNoteVersionRemindDialog.class, bundle);
                } else {
                    mLogRecorder.addTime("ModifynoteTimes");
                    mLogReporter.addLog(LogType.ACTION, "Modifynote");
                    Intent intent2 = new Intent(getActivity(), GroupNoteEditActivity.class);
                    intent2.setAction(Intent.ACTION_EDIT);
                    intent2.putExtra("BUNDLE_GROUP_NOTE_META", mNoteMeta);
                    intent2.putExtra("group", mGroupInfo);
                    // The editor returns its result to onActivityResult under REQUEST_CODE.EDIT.
                    startActivityForResult(intent2, ActivityConsts.REQUEST_CODE.EDIT);
                }
                break;
        }
    }

    private void exportNoteToDefaultNoteBook() {
        if (mNote != null) {
            // A dirty note with version 0 is copied into the personal notebook locally; any other
            // note is exported on the server, which needs the network.
            if (mNote.isDirty() && mNote.getVersion() == 0) {
                saveNoteToDefaultNoteBook();
            } else {
                if (mYNote.isNetworkAvailable()) {
                    ExportGroupNoteTask task = new ExportGroupNoteTask(mNote.getNoteMeta().getGroupId(), mNote.getNoteId()) {
                        @Override
                        protected void onPreExecute() {
                            super.onPreExecute();
                            showDialog(EditNoteActionBarDelegate.SavingNoteDialog.class);
                        }

                        @Override
                        protected void onPostExecute(Boolean result) {
                            super.onPostExecute(result);
                            dismissDialog(EditNoteActionBarDelegate.SavingNoteDialog.class);
                        }

                        @Override
                        protected void onSucceed(Boolean result) {
                            String msg = getString(R.string.save_succeed);
                            showToast(msg);
                            sendWLActionData("FILE_COPY_TO_DOC");
                            mLogRecorder.addTime("SavetonoteTimes");
                            mLogReporter.addLog(LogType.ACTION, "Savetonote");
                        }

                        @Override
                        protected void onFailed(Exception cause) {
                            showToast(R.string.save_failed);
                        }
                    };
                    task.execute();
                } else {
                    showToast(R.string.network_error);
                }
            }
        }
    }

    /**
     * Builds a new personal note from the group note's title and body, with a 100 summary limit,
     * the mobile default folder as notebook, dirty set, and the body's byte length in the default
     * charset. Any exception gives false and a failure toast.
     */
    private void saveNoteToDefaultNoteBook() {
        if (mNote != null) {
            AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    try {
                        Note note = new Note(false);
                        note.setBody(mNote.getBody());
                        note.setTitle(mNote.getTitle());
                        NoteMeta noteMeta = note.getNoteMeta();
                        String summary = HTMLUtils.extractSummary(note.getBody(), 100);
                        noteMeta.setSummary(summary);
                        String defaultMobileFolderId = mYNote.getMobileDefaultFolderId();
                        noteMeta.setNoteBook(defaultMobileFolderId);
                        noteMeta.setServerNoteBook(defaultMobileFolderId);
                        noteMeta.setDirty(true);
                        noteMeta.setCreateTime(System.currentTimeMillis());
                        noteMeta.setModifyTime(System.currentTimeMillis());
                        noteMeta.setLength(note.getBody().getBytes().length);
                        mYNote.getDataSource().insertOrUpdateNote(note, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                        return false;
                    }
                    return true;
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    showDialog(EditNoteActionBarDelegate.SavingNoteDialog.class);
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    super.onPostExecute(result);
                    dismissDialog(EditNoteActionBarDelegate.SavingNoteDialog.class);
                    if (result) {
                        String msg = getString(R.string.save_succeed);
                        showToast(msg);
                        mLogRecorder.addTime("SavetonoteTimes");
                        mLogReporter.addLog(LogType.ACTION, "Savetonote");
                    } else {
                        showToast(R.string.save_failed);
                    }
                }
            };
            task.execute();
        }
    }

    @Override
    public void onPlay(MediaPlayer mediaPlayer) {
        // The player bar and the footer actions share space, so each playback event shows one and
        // hides the other.
        UIUtilities.makeViewGone(mActionView);
        UIUtilities.makeViewVisiable(mPlayer);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        UIUtilities.makeViewGone(mPlayer);
        UIUtilities.makeViewVisiable(mActionView);
    }

    @Override
    public boolean onError(MediaPlayer arg0, int arg1, int arg2) {
        return false;
    }

    @Override
    public void onSeekComplete(MediaPlayer arg0) {
    }

    @Override
    public void onClose() {
        UIUtilities.makeViewGone(mPlayer);
        UIUtilities.makeViewVisiable(mActionView);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The sharer gets the first chance at each result; when it reports true, the result is
        // handled.
        if (mEntrySharer.onActivityResult(requestCode, resultCode, data)) {
            return;
        }
        switch (requestCode) {
            case ActivityConsts.REQUEST_CODE.EDIT:
                // A returned note replaces the shown one and is re-rendered. FILE_EDIT is reported
                // on any OK result, even when no note came back.
                if (Activity.RESULT_OK == resultCode) {
                    GroupNote note = (GroupNote) data.getSerializableExtra("note");
                    if (note != null) {
                        mNote = note;
                        mNoteMeta = mNote.getNoteMeta();
                        updateYNoteTitle();
                        onLoadNoteSucceed();
                    }
                    sendWLActionData("FILE_EDIT");
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    // A cancelled edit either closes the viewer back to the file list or refreshes
                    // the folder and reloads the note, since another version may exist.
                    if (data != null && data.getBooleanExtra("is_back_to_file_list", false)) {
                        setResult(Activity.RESULT_CANCELED);
                        finish();
                    } else {
                        pullLastVersionNoteMetaAndNote();
                    }
                }
                break;
            case ActivityConsts.REQUEST_CODE.FILE_COMMENT:
                // The count is re-read from the data source whatever the comment screen returned.
                int commentCount = mDataSource.getGroupFileCommentCountByFileId(mNoteMeta.getFileID());
                mNoteMeta.setCommentNum(commentCount);
                mCmtCntView.setText(String.valueOf(mNoteMeta.getCommentNum()));
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onGroupNoteUploading(String noteId) {

    }

    @Override
    public void onGroupNoteUploadFinished(String noteId, GroupNoteMeta groupNoteMeta) {
        // An unpublished (dirty) meta is replaced by the uploaded one only when the note ids
        // match.
        if (groupNoteMeta != null && mNoteMeta != null && mNoteMeta.isDirty() && noteId.equals(mNoteMeta.getNoteId())) {
            mNoteMeta = groupNoteMeta;
        }

    }

    @Override
    public Bitmap getThumbnail() {
        // The share thumbnail is always the bundled notes icon, and the stream is closed even if
        // decoding throws.
        InputStream is = getResources().openRawResource(R.drawable.file_notes);
        try {
            return BitmapFactory.decodeStream(is);
        } finally {
            IOUtils.closeQuietly(is);
        }
    }

    /**
     * Read and write come from the parent folder and default to true when the folder is not in the
     * data source. Role access and group or org expiry can only narrow them; for example, write
     * access with a role that cannot operate disables edit.
     */
    private void checkDirAuthCode() {
        GroupFileMeta dir = mDataSource.getGroupFileMetaById(mNoteMeta.getParentID());
        boolean canWrite = true;
        boolean canRead = true;
        if (dir != null) {
            FileAccessPermission permission = GroupMembershipChecker.getInstance().getFileAccessPermission(dir, mYNote.getUserId_2(), mGroupInfo.getGroupID(), mDataSource);
            canWrite = permission.canWrite;
            canRead = permission.canRead;
        }
        if (!canRead) {
            showCannotReadDialog();
        }
        boolean canEditNote = canWrite;
        if (mGroupRoleAccess != null) {
            canEditNote = mGroupRoleAccess.roleCanOperateGF() && canWrite;
        }
        boolean canShareNote = canWrite;
        if (mGroupRoleAccess != null) {
            canShareNote = mGroupRoleAccess.roleCanShareGF() && canWrite;
        }

        Group group = mDataSource.getGroupById(mGroupInfo.getGroupID());
        if (group != null) {
            canShareNote &= !group.isGroupExpired();
            canShareNote &= !group.isOrgExpired();
            canEditNote &= !group.isGroupExpired();
            canEditNote &= !group.isOrgExpired();
        }

        // The hint is shown only when the parent folder is known and does not allow user writes.
        mAuthHintView.setVisibility(dir == null || dir.allowUserWrite() ? View.GONE : View.VISIBLE);
        if (mEditBtn != null) {
            mEditBtn.setEnabled(canEditNote);
        }
        if (mShareItem != null) {
            mShareItem.setVisible(canShareNote);
        }
    }

    /**
     * Offline this does nothing; online, after the parent folder syncs, the meta is re-read by
     * file id and the note loaded again.
     */
    private void pullLastVersionNoteMetaAndNote() {
        if (mYNote.isNetworkAvailable()) {
            PullGroupFilesTask pullTask = new PullGroupFilesTask(mGroupInfo.getGroupID(), mNoteMeta.getParentID()) {

                @Override
                protected void onSucceed(Boolean result) {
                    mNoteMeta = mDataSource.getGroupNoteMetaById(mNoteMeta.getFileID());
                    loadNote();
                }

            };
            pullTask.execute();
        }
    }

    /**
     * Syncs the parent folder's files and then re-evaluates permissions; nothing happens offline.
     */
    private void pullData() {
        if (mYNote.isNetworkAvailable()) {
            PullGroupFilesTask pullTask = new PullGroupFilesTask(mGroupInfo.getGroupID(), mNoteMeta.getParentID()) {

                @Override
                protected void onSucceed(Boolean result) {
                    checkDirAuthCode();
                }

            };
            pullTask.execute();
        }
    }

    private void showCannotReadDialog() {
        // Shown only while the fragment is in front. It cannot be cancelled, and its button closes
        // the viewer with is_goto_root_dir set in a RESULT_CANCELED result.
        if (mIsTop) {
            YNoteDialogBuilder builder = new YNoteDialogBuilder(getYNoteActivity());
            builder.setMessage(YNoteFontManager.getSpannableString(getString(R.string.file_has_been_hide_and_cannot_edit)));
            builder.setPositiveButton(YNoteFontManager.getSpannableString(getString(R.string.ok)),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent();
                            intent.putExtra("is_goto_root_dir", true);
                            setResult(Activity.RESULT_CANCELED, intent);
                            finish();
                        }
                    });
            builder.setCancelable(false);
            builder.create().show();
        }
    }

    private void highligtKeyword(WebView webView) {
        // Does nothing when no keyword came with the launching intent.
        if (!TextUtils.isEmpty(mKeyword) && webView != null) {
            // Escape the keyword so it stays inside the JavaScript string literal
            String escapedKeyword = mKeyword.replace("\\", "\\\\").replace("\"", "\\\"");
            webView.loadUrl("javascript: highlightKeyword(\"" + escapedKeyword + "\")");
        }
    }
}
