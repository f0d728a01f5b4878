/*
 * Shows the comments on one note and lets the user add a top-level comment or reply to someone
 * else's comment. onCreate reads the NoteMeta from the intent and asks the task manager to pull
 * comments from the server. It then starts a loader that reads the locally stored comments for
 * that note into mDatas, which backs the list adapter. Server results come back through onUpdate:
 * added, deleted or pulled comments restart the loader, and note-meta updates refresh whether the
 * comment bar is shown. The bottom bar switches between an add button and an edit-plus-send pair.
 * mReplyComment holds the comment being answered until the bar is hidden again.
 */
package com.youdao.note.activity2;

import android.app.Dialog;
import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.data.BaseData;
import com.youdao.note.data.FileComment;
import com.youdao.note.data.NoteMeta;
import com.youdao.note.data.RemoteErrorData;
import com.youdao.note.data.group.GroupUserMeta;
import com.youdao.note.exceptions.ServerException;
import com.youdao.note.fragment.dialog.YNoteDialogFragment;
import com.youdao.note.log.LogType;
import com.youdao.note.ui.WithBackEventEditText;
import com.youdao.note.ui.config.Consts;
import com.youdao.note.ui.dialog.YNoteProgressDialog;
import com.youdao.note.ui.dialog.YNoteSingleChoiceDialogBuilder;
import com.youdao.note.ui.dialog.YNoteSingleChoiceDialogParams;
import com.youdao.note.ui.group.UserPhotoImageView;
import com.youdao.note.utils.StringUtils;
import com.youdao.note.utils.UIUtilities;

import java.util.ArrayList;
import java.util.List;

public class NoteCommentActivity extends LockableActivity implements LoaderManager.LoaderCallbacks<List<FileComment>>, AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * Intent extra key whose value must be a Serializable NoteMeta; initViews reads mNoteMeta
     * straight away through refreshView, so the caller has to supply it.
     */
    public static final String BUNDLE_NOTE_META = "bundle_note_meta";

    /**
     * Loader id that updateDatas uses to decide between initLoader and restartLoader.
     */
    private static final int COMMENT_LOADER = 1;

    private ListView mListView;
    private CommentAdapter mAdapter;

    private View mCommentLayout;
    private View mAddView;
    private WithBackEventEditText mContentView;
    private View mSendView;
    /**
     * Comment the next send will answer; null means the send is a top-level comment. Set by
     * replyComment and cleared by hideinputViews.
     */
    private FileComment mReplyComment;

    /**
     * Rows the adapter shows. It starts empty so the list has zero rows before the first load, and
     * onLoadFinished replaces it as a whole.
     */
    private List<FileComment> mDatas = new ArrayList<FileComment>();
    private NoteMeta mNoteMeta;

    /**
     * Raised when an add-comment result arrives, whether it succeeded or not, and consumed by the
     * next load that returns at least one row.
     */
    private boolean mShouldScrollToTop = false;

    /**
     * Created only when no comments are cached locally; dismissed on FILE_COMMENT_PULLED or in
     * onDestroy.
     */
    private YNoteProgressDialog mIsLoadingPd;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ydoc_file_comment);
        Intent intent = getIntent();
        mNoteMeta = (NoteMeta) intent.getSerializableExtra(BUNDLE_NOTE_META);
        setYNoteTitle(getString(R.string.note_comment));
        initViews();
        // The pull runs asynchronously, so updateDatas first shows whatever is cached; the
        // FILE_COMMENT_PULLED callback reloads once the server answers.
        pullFileComment();
        updateDatas();
    }

    private void initViews() {
        mListView = (ListView) findViewById(R.id.list);
        mListView.setSelector(R.drawable.list_item_bg_selector);
        UIUtilities.setNeverOverScroll(mListView);
        mAdapter = new CommentAdapter();
        mListView.setAdapter(mAdapter);
        // Touching the list only hides the keyboard and returns false, so scrolling and item
        // clicks still go through while the input views stay visible.
        mListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideInputIME();
                return false;
            }
        });
        View emptyView = findViewById(R.id.empty_page);
        // With no rows there is no item click to collapse the bar, so touching the empty page both
        // hides the keyboard and collapses the input views.
        emptyView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideInputIME();
                delayHideInputViews();
                return false;
            }
        });
        mListView.setEmptyView(emptyView);
        mListView.setOnItemClickListener(this);

        mCommentLayout = findViewById(R.id.add_comment_layout);
        mAddView = findViewById(R.id.add);
        mAddView.setOnClickListener(this);
        mSendView = findViewById(R.id.send);
        mSendView.setOnClickListener(this);
        mContentView = (WithBackEventEditText) findViewById(R.id.content);
        mContentView.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Send is enabled only for non-blank text; typing "   " trims to length 0 and
                // disables it.
                mSendView.setEnabled(s.toString().trim().length() > 0);
            }
        });
        // A back press while the keyboard is open arrives here; the input bar collapses after the
        // delayed hide.
        mContentView.setOnImeBackListener(new WithBackEventEditText.ImeBackListener() {
            @Override
            public void onImeBack(WithBackEventEditText ctrl, String text) {
                delayHideInputViews();
            }
        });
        refreshView();
    }

    private void refreshView() {
        // The whole comment bar disappears when the note disallows comments. This runs again after
        // NOTE_META updates and after a comment-closed error.
        mCommentLayout.setVisibility(mNoteMeta.isCommentEnable() ? View.VISIBLE : View.GONE);
    }

    private boolean isInputView() {
        // Input mode is read from the edit text's visibility, which showInputViewsAndIME and
        // hideinputViews always switch together with the send and add views.
        return mContentView.getVisibility() == View.VISIBLE;
    }

    private void showInputViewsAndIME() {
        mContentView.setVisibility(View.VISIBLE);
        mSendView.setVisibility(View.VISIBLE);
        mAddView.setVisibility(View.GONE);
        // Each opening starts with an empty draft; the hint set by replyComment is kept.
        mContentView.setText("");
        mContentView.requestFocus();
        UIUtilities.showSoftKeyboard(this, mContentView);
    }

    private void hideInputIME() {
        UIUtilities.hideInputMethod(this, mContentView);
    }

    private void hideinputViews() {
        // The hint is cleared so that opening through the add button, which sets no hint, does not
        // show a stale "reply to" text.
        mContentView.setHint("");
        mContentView.setVisibility(View.GONE);
        mContentView.clearFocus();
        mSendView.setVisibility(View.GONE);
        mAddView.setVisibility(View.VISIBLE);
        // Clearing the reply target here makes the next send a top-level comment.
        mReplyComment = null;
    }

    private void delayHideInputViews() {
        // Posts the hide on the edit text's handler so it runs 200 ms later on the UI thread
        // instead of immediately.
        mContentView.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideinputViews();
            }
        }, 200);
    }

    private void pullFileComment() {
        // The count comes from the local store by note id. Zero means there is nothing cached to
        // show, so a progress dialog covers the wait for the server.
        int count = mDataSource.getFileCommentCountByFileId(mNoteMeta.getNoteId());
        if (count == 0) {
            mIsLoadingPd = new YNoteProgressDialog(this);
            mIsLoadingPd.show();
        }
        mTaskManager.pullFileComment(mNoteMeta, true);
    }
    private void updateDatas() {
        // getLoader returns null on the first call. Later calls restart the loader, so the cursor
        // is queried again after a change rather than reusing the earlier result.
        Loader<List<FileComment>> loader = getLoaderManager().getLoader(COMMENT_LOADER);
        if (loader != null)
            getLoaderManager().restartLoader(COMMENT_LOADER, null, this);
        else
            getLoaderManager().initLoader(COMMENT_LOADER, null, this);
    }

    @Override
    public void onBackPressed() {
        // Back collapses the input bar first; only a second press leaves the screen.
        if (isInputView()) {
            hideinputViews();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the progress dialog if the activity ends before the pull result arrives.
        if (mIsLoadingPd != null && mIsLoadingPd.isShowing())
            mIsLoadingPd.dismiss();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Results with request code 71 are consumed here without action and are not passed to
            // the superclass.
            case 71:
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onUpdate(int type, BaseData result, boolean succeeded) {
        switch (type) {
            case Consts.DATA_TYPE.NOTE_META:
                // Only a meta for this same note id replaces mNoteMeta, so the comment-enable flag
                // follows the server copy.
                if (succeeded && (result != null && result instanceof NoteMeta)) {
                    NoteMeta nodeMeta = (NoteMeta) result;
                    if (nodeMeta.getNoteId().equals(mNoteMeta.getNoteId())) {
                        mNoteMeta = nodeMeta;
                        refreshView();
                    }
                }
                break;
            case Consts.DATA_TYPE.FILE_COMMENT_ADD:
                // Set before the outcome is checked, so even a failed add makes the next non-empty
                // load scroll to the first row.
                mShouldScrollToTop = true;
                if (succeeded && (result != null)) {
                    UIUtilities.showToast(this, R.string.comment_success);
                    updateDatas();
                    // Own notes and shared notes are counted under different log keys.
                    if (mNoteMeta.isMyData()) {
                        mLogRecorder.addTime("AddCommentsTimes");
                        mLogReporter.addLog(LogType.ACTION, "AddComments");
                    } else {
                        mLogRecorder.addTime("MyShareAddCommentsTimes");
                        mLogReporter.addLog(LogType.ACTION, "MyShareAddComments");
                    }
                } else if (!succeeded && result != null && result instanceof RemoteErrorData) {
                    Exception ex = ((RemoteErrorData) result).getException();
                    // 1011: commenting has been closed on the server
                    if (ex instanceof ServerException && ((ServerException) ex).getErrorCode() == ServerException.ERROR_CODE.FILE_COMMENT_CLOSED) {
                        UIUtilities.showToast(this, R.string.file_comment_closed);
                        // Requests a fresh meta from the server but does not wait for it: the
                        // local flag is cleared and the bar hidden at once.
                        mTaskManager.pullNoteMeta(mNoteMeta);
                        mNoteMeta.setCommentEnable(false);
                        refreshView();
                    } else {
                        UIUtilities.showToast(this, R.string.comment_failed);
                    }
                } else {
                    UIUtilities.showToast(this, R.string.comment_failed);
                }
                break;
            case Consts.DATA_TYPE.FILE_COMMENT_DELETE:
                updateDatas();
                break;
            case Consts.DATA_TYPE.FILE_COMMENT_PULLED:
                // The progress dialog closes whatever the pull outcome.
                if (mIsLoadingPd != null && mIsLoadingPd.isShowing())
                    mIsLoadingPd.dismiss();
                if (succeeded && (result != null)) {
                    // A successful pull reports the note's meta; the list reloads only when its id
                    // matches this screen's note.
                    NoteMeta nodeMeta = (NoteMeta) result;
                    if (TextUtils.equals(nodeMeta.getNoteId(), mNoteMeta.getNoteId())) {
                        updateDatas();
                    }
                }
                break;
        }
    }

    private void sendComment(FileComment fileComment, String comment, String at) {
        // A parent id of 0 marks a top-level comment, which Holder.setComment relies on: replying
        // to comment 42 stores 42, and the row then shows that parent above the reply.
        FileComment fc = new FileComment(mNoteMeta.getNoteId(),
                mNoteMeta.getSharedKey(), fileComment == null ? 0
                        : fileComment.getId(), comment);
        // On a shared note the owner's id is sent as the auth user; on the user's own note it is
        // the current user's id.
        boolean isShare = !mNoteMeta.isMyData();
        String authUser = isShare ? mNoteMeta.getOwnerId() :
                mYNote.getUserId_2();
        mTaskManager.addFileComment(this, fc, authUser, at, isShare);
    }

    private void replyComment(FileComment fileComment) {
        String hint = getString(R.string.add_comment);
        if (fileComment != null) {
            // Builds a hint such as the reply string followed by "Name:" so the user can see whom
            // they answer.
            hint  = getString(R.string.reply) + fileComment.getCommenter().getName() + ":";
        }
        mContentView.setHint(hint);
        showInputViewsAndIME();
        // onClick's send branch reads this when the user submits.
        mReplyComment = fileComment;
    }

    private void removeComment(FileComment fileComment) {
    }

    @Override
    public Loader<List<FileComment>> onCreateLoader(int id, Bundle args) {
        // Each load queries the local store on a background thread for this note's comments in
        // cursor order.
        return new AsyncTaskLoader<List<FileComment>>(this) {
            @Override
            public List<FileComment> loadInBackground() {
                List<FileComment> datas = new ArrayList<FileComment>();
                Cursor c = mDataSource.getAllFileCommentsCursorByFileId(mNoteMeta.getNoteId());
                if (c != null) {
                    try {
                        // An exception partway through stops the read and returns the rows
                        // gathered so far; the finally block closes the cursor either way.
                        while (c.moveToNext()) {
                            FileComment comment = FileComment.fromCursor(c);
                            datas.add(comment);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        c.close();
                    }
                }
                return datas;
            }

            @Override
            protected void onStartLoading() {
                // Always forcing a load means every start re-queries the store instead of
                // delivering a held result.
                super.forceLoad();
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<List<FileComment>> loader, List<FileComment> data) {
        mDatas = data;
        int count = mDatas.size();
        // The title shows the row count, for example 3 formatted into n_note_comment.
        setYNoteTitle(getString(R.string.n_note_comment, count));
        mAdapter.notifyDataSetChanged();
        // With zero rows the scroll is skipped and the flag stays raised for a later non-empty
        // load.
        if (count > 0 && mShouldScrollToTop) {
            mListView.setSelectionFromTop(0, 0);
            mShouldScrollToTop = false;
        }
    }

    private class CommentAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mDatas != null ? mDatas.size() : 0;
        }

        @Override
        public FileComment getItem(int position) {
            return mDatas != null ? mDatas.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // The row id is the comment's own id, or -1 while there is no list.
            return mDatas != null ? mDatas.get(position).getId() : -1L;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled: a Holder is attached once per inflated view and reused on later
            // binds.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.file_comment_item_view, parent, false);
                convertView.setTag(new Holder(convertView));
            }
            FileComment comment = getItem(position);
            Holder holder = ((Holder) convertView.getTag());
            holder.setComment(comment);
            return convertView;
        }

        private class Holder {
            TextView mUserName;
            TextView mCommentDate;
            TextView mPreComment;
            TextView mCurComment;
            UserPhotoImageView mHeadImage;

            public Holder(View convertView) {
                mUserName = (TextView) convertView.findViewById(R.id.user_name);
                mCommentDate = (TextView) convertView.findViewById(R.id.comment_date);
                mPreComment = (TextView) convertView.findViewById(R.id.pre_comment);
                mCurComment = (TextView) convertView.findViewById(R.id.cur_comment);
                mHeadImage = (UserPhotoImageView) convertView.findViewById(R.id.head_image);
            }

            public void setComment(FileComment comment) {
                GroupUserMeta userMeta = comment.getCommenter();
                mHeadImage.load(userMeta);
                mUserName.setText(userMeta.getName());
                mCommentDate.setText(StringUtils.getPrettyTimeByToday(comment.getCreateTime()));
                // A removed comment shows the deleted text even if it is also banned.
                if (comment.isRemoved()) {
                    mCurComment.setText(R.string.comment_deleted);
                } else if (comment.isBanned()) {
                    mCurComment.setText(R.string.comment_banned);
                } else {
                    mCurComment.setText(comment.getContent());
                }
                if (comment.getParentId() != 0) {
                    mPreComment.setVisibility(View.VISIBLE);
                    // The parent comes from the local store on each bind, on the UI thread, not
                    // from mDatas. If it is not found, it is shown as deleted.
                    FileComment preComment = mDataSource.getFileCommentById(comment.getParentId());
                    if (preComment == null || preComment.isRemoved()) {
                        mPreComment.setText(R.string.comment_deleted);
                    } else if (preComment.isBanned()) {
                        mPreComment.setText(R.string.comment_banned);
                    } else {
                        StringBuilder sb = new StringBuilder();
                        // Shows the quoted parent as "name:content".
                        sb.append(preComment.getCommenter().getName()).append(":");
                        sb.append(preComment.getContent());
                        mPreComment.setText(sb.toString());
                    }
                } else {
                    mPreComment.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<List<FileComment>> loader) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Item clicks do nothing when comments are disabled, and nothing when the tapped comment
        // is the user's own.
        if (mNoteMeta.isCommentEnable()) {
            FileComment comment = mAdapter.getItem(position);
            if (!comment.getCommenter().getUserID().equals(mYNote.getUserId_2())) {
                // If the input bar is open, a tap on another comment only collapses it; a second
                // tap opens the options dialog.
                if (isInputView()) {
                    hideInputIME();
                    delayHideInputViews();
                } else {
                    CommentOptDialog commentOptDialog = new CommentOptDialog();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable(CommentOptDialog.SELECTED_COMMENT, comment);
                    commentOptDialog.setArguments(bundle);
                    commentOptDialog.show(getFragmentManager(), CommentOptDialog.class.getSimpleName());
                }

            }
        }
    }

    /**
     * Options dialog for one comment. The comment travels in the fragment arguments so the dialog
     * can be rebuilt, and choices call back into the host activity.
     */
    public static class CommentOptDialog extends YNoteDialogFragment {

        public static final String SELECTED_COMMENT = "selected_comment";

        private FileComment mComment;

        public static final int INDEX_REPLY = 0;
        public static final int INDEX_REMOVE = 1;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Reads the comment that onItemClick placed under SELECTED_COMMENT.
            mComment = (FileComment) getArguments().getSerializable(SELECTED_COMMENT);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // which is the position of the chosen entry in items; position 0 is the reply
                    // entry.
                    switch (which) {
                        case INDEX_REPLY:
                            ((NoteCommentActivity) getActivity()).replyComment(mComment);
                            break;
                        case INDEX_REMOVE:
                            ((NoteCommentActivity) getActivity()).removeComment(mComment);
                            break;
                        default:
                            break;
                    }
                }
            };
            String[] items;
            items = new String[]{getString(R.string.reply)};
            YNoteSingleChoiceDialogBuilder builder = new YNoteSingleChoiceDialogBuilder(getActivity(),
                    YNoteSingleChoiceDialogParams.Type.CENTER_ALIGN_TEXT_ONLY);
            // -1 leaves no entry preselected; the cancel button has no listener and just closes
            // the dialog.
            builder.setSingleChoiceItems(items, -1, listener);
            builder.setNegativeButton(R.string.cancel, null);
            return builder.create();
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add:
                showInputViewsAndIME();
                break;
            case R.id.send:
                // Sending needs network. A top-level comment also needs non-empty text, while a
                // reply passes this check whatever the text, leaving that to the send button's
                // enabled state.
                if (mYNote.checkNetworkAvailable() &&
                        ((mReplyComment == null && !TextUtils.isEmpty(mContentView.getEditableText().toString()))
                                || mReplyComment != null)) {
                    // The at argument is always null from here. After sending, the bar collapses
                    // and the reply target clears; the outcome returns through onUpdate as
                    // FILE_COMMENT_ADD.
                    sendComment(mReplyComment, mContentView.getEditableText().toString(), null);
                    hideInputIME();
                    hideinputViews();
                }
                break;
        }
    }
}
