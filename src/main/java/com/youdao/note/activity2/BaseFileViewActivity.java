package com.youdao.note.activity2;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;

import com.youdao.corp.R;
import com.youdao.note.broadcast.BroadcastConfig;
import com.youdao.note.data.BaseData;
import com.youdao.note.data.NoteMeta;
import com.youdao.note.data.StatePopMenuItem;
import com.youdao.note.data.YDocEntryMeta;
import com.youdao.note.logic.YDocEntryOperator;
import com.youdao.note.logic.YDocOverflowFuncBox;
import com.youdao.note.share.ISharerThumbnailMaker;
import com.youdao.note.share.YDocEntrySharer;
import com.youdao.note.ui.config.Consts;
import com.youdao.note.utils.L;
import com.youdao.note.utils.ScreenUtils;
import com.youdao.note.utils.UIUtilities;
import com.youdao.note.utils.note.YdocUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 笔记/文件查看页的基类：读取 intent 中的 "noteid"，校验阅读密码，处理底部栏的收藏、移动、评论和更多菜单。
 * 子类提供布局（initContentView）和底部栏按钮，并在各 *IfNeed 回调里做自己的事。
 */
public abstract class BaseFileViewActivity extends LockableActivity implements View.OnClickListener {

    protected static final int REQUEST_VERIFY_READING_PASSWORD = 39;

    private static final int ID_POP_MENU_REFRESH = 1001;
    private static final int ID_POP_MENU_RENAME = 1002;
    private static final int ID_POP_MENU_PASSWORD = 1003;
    private static final int ID_POP_MENU_SAVE = 1004;
    private static final int ID_POP_MENU_DELETE = 1005;

    protected String mNoteId;
    protected NoteMeta mNoteMeta;
    protected YDocEntrySharer mEntrySharer;
    protected YDocEntryOperator mEntryOperator;

    protected View mActionBarMoreButton;
    protected View mActionBarFavoriteButton;
    protected View mActionBarMoveButton;
    private View mActionBarCommentButton;

    private YDocOverflowFuncBox mOverflowBox;
    private boolean mPasswordVerified = false;
    private boolean mCheckPasswordOnResume = false;
    private boolean mIsVisible = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getNoteInfo();
        if (mNoteId != null && mNoteMeta == null) {
            L.d(this, "note not found : " + mNoteId);
            onNoteAlreadyDeleted();
            return;
        }
        mEntryOperator = new YDocEntryOperator(this);
        mEntrySharer = new YDocEntrySharer(this, new ISharerThumbnailMaker() {
            @Override
            public Bitmap getThumbnail() {
                return getIconForShare();
            }
        });
        mOverflowBox = new YDocOverflowFuncBox();
        initContentView();
        initActionButtons();
        onCreateIfNeed();
        loadDataIfNeed();
        verifyReadingPasswordIfNeeded(true);
        refreshFromRemote();
    }

    @Override
    protected void restoreFromSavedInstanceIfNeed(Bundle savedInstanceState) {
        mNoteId = savedInstanceState.getString("noteid");
    }

    /**
     * 读取要查看的笔记，mNoteId 为空时 mNoteMeta 也为空（新建）。
     */
    protected void getNoteInfo() {
        if (mNoteId == null) {
            mNoteId = getIntent().getStringExtra("noteid");
        }
        if (mNoteId != null) {
            mNoteMeta = mDataSource.getNoteMetaById(mNoteId);
        }
    }

    private void initActionButtons() {
        if (mActionBarMoreButton == null) {
            mActionBarMoreButton = getActionBarMoreButton();
        }
        if (mActionBarFavoriteButton == null) {
            mActionBarFavoriteButton = getActionBarFavoriteButton();
        }
        if (mActionBarMoveButton == null) {
            mActionBarMoveButton = getActionBarMoveButton();
        }
        mActionBarCommentButton = getActionBarCommentButton();
        View[] buttons = {mActionBarMoreButton, mActionBarFavoriteButton, mActionBarMoveButton, mActionBarCommentButton};
        for (View button : buttons) {
            if (button != null) {
                button.setOnClickListener(this);
            }
        }
        if (mActionBarMoveButton != null && mNoteMeta != null) {
            mActionBarMoveButton.setVisibility(mNoteMeta.isMyData() ? View.VISIBLE : View.GONE);
        }
        updateFavoriteState();
        updateCommentEnableState();
    }

    private void updateFavoriteState() {
        if (mActionBarFavoriteButton != null && mNoteMeta != null) {
            mActionBarFavoriteButton.setSelected(mNoteMeta.getIsFavorite());
        }
    }

    protected void updateCommentEnableState() {
        if (mActionBarCommentButton != null && mNoteMeta != null) {
            mActionBarCommentButton.setVisibility(mNoteMeta.isCommentEnable() ? View.VISIBLE : View.GONE);
            mActionBarCommentButton.setSelected(mNoteMeta.hasComment());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mIsVisible = true;
        if (mCheckPasswordOnResume) {
            mCheckPasswordOnResume = false;
            verifyReadingPasswordAgainIfNeeded();
        }
        onResumeIfNeed();
    }

    @Override
    protected void onPause() {
        mIsVisible = false;
        onPauseIfNeed();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (mEntryOperator != null) {
            onDestroyIfNeed();
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (mEntrySharer != null) {
            mEntrySharer.handleShareCallback(intent);
        }
    }

    public boolean isVisible() {
        return mIsVisible;
    }

    // ---------------- 阅读密码 ----------------

    /**
     * 笔记本身或其上层目录加密、且本页还未校验过时需要输入阅读密码。
     */
    protected boolean needVerifyPasswordWhenStart() {
        if (mPasswordVerified || mNoteMeta == null) {
            return false;
        }
        return mNoteMeta.isEncrypted()
                || YdocUtils.checkHasEncryptParentToRoot(mDataSource, mDataSource.getYDocEntryById(mNoteId));
    }

    /**
     * @param fromOnCreate 为 true 时忽略此前的校验结果（页面换了笔记），重新校验
     */
    public void verifyReadingPasswordIfNeeded(boolean fromOnCreate) {
        if (fromOnCreate) {
            mPasswordVerified = false;
        }
        if (needVerifyPasswordWhenStart()) {
            YDocEntryMeta entryMeta = mDataSource.getYDocEntryById(mNoteId);
            YdocUtils.intentVerifyReadingPassword(this, this, entryMeta, REQUEST_VERIFY_READING_PASSWORD, shouldPutOnTop());
        }
    }

    /**
     * 笔记刷新后可能变为加密，此时再校验一次。
     */
    protected void verifyReadingPasswordAgainIfNeeded() {
        verifyReadingPasswordIfNeeded(false);
    }

    /**
     * 页面不可见时推迟到 onResume 再校验。
     */
    protected void checkPasswordWhenResume() {
        mCheckPasswordOnResume = true;
    }

    // ---------------- 结果与广播 ----------------

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mEntryOperator != null && mEntryOperator.onActivityResult(requestCode, resultCode, data)) {
            return;
        }
        if (mEntrySharer != null && mEntrySharer.onActivityResult(requestCode, resultCode, data)) {
            return;
        }
        handleActivityResultIfNeed(requestCode, resultCode, data);
    }

    protected void handleActivityResultIfNeed(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_VERIFY_READING_PASSWORD) {
            if (resultCode == RESULT_OK) {
                mPasswordVerified = true;
                onPasswordVerified();
            } else {
                finish();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected BroadcastConfig onCreateBroadcastConfig() {
        return super.onCreateBroadcastConfig()
                .addConfig("com.youdao.note.action.SYNC_SUCCEED", this)
                .addConfig("com.youdao.note.action.YDOC_ENTRY_UPDATED", this);
    }

    @Override
    public void onBroadcast(Intent intent) {
        String action = intent.getAction();
        if ("com.youdao.note.action.SYNC_SUCCEED".equals(action)
                || ("com.youdao.note.action.YDOC_ENTRY_UPDATED".equals(action)
                        && mNoteId != null && mNoteId.equals(intent.getStringExtra("operate_entry_id")))) {
            reloadNoteMeta();
        } else {
            super.onBroadcast(intent);
        }
    }

    @Override
    public void onUpdate(int dataType, BaseData data, boolean succeed) {
        // 5: refreshYDocMeta 的结果
        if (dataType == Consts.DATA_TYPE.NOTE_META && succeed && data instanceof NoteMeta && mNoteMeta != null
                && mNoteMeta.getNoteId().equals(((NoteMeta) data).getNoteId())) {
            reloadNoteMeta();
        } else {
            super.onUpdate(dataType, data, succeed);
        }
    }

    private void reloadNoteMeta() {
        if (mNoteId == null) {
            return;
        }
        NoteMeta meta = mDataSource.getNoteMetaById(mNoteId);
        if (meta == null || meta.isDeleted()) {
            onNoteAlreadyDeleted();
            return;
        }
        mNoteMeta = meta;
        updateMeta();
        updateFavoriteState();
        updateCommentEnableState();
    }

    protected void refreshFromRemote() {
        if (mNoteMeta != null && mYNote.isNetworkAvailable()) {
            mTaskManager.refreshYDocMeta(mNoteMeta, true);
        }
    }

    protected void onNoteAlreadyDeleted() {
        UIUtilities.showToast(this, R.string.note_deleted_on_server);
        finish();
    }

    // ---------------- 返回键 ----------------

    @Override
    public void onBackPressed() {
        if (!handleBackPressed()) {
            super.onBackPressed();
        }
    }

    /**
     * @return 是否已处理返回键
     */
    protected boolean handleBackPressed() {
        return false;
    }

    // ---------------- 底部栏 ----------------

    @Override
    public void onClick(View v) {
        if (mNoteMeta == null) {
            return;
        }
        if (v == mActionBarMoreButton) {
            showNotePopMenu(v);
        } else if (v == mActionBarFavoriteButton) {
            YdocUtils.changeYDocFavoriteState(this, mNoteMeta);
            mNoteMeta = mDataSource.getNoteMetaById(mNoteId);
            updateFavoriteState();
        } else if (v == mActionBarMoveButton) {
            onMenuMoveClick();
        } else if (v == mActionBarCommentButton) {
            Intent intent = new Intent(this, NoteCommentActivity.class);
            intent.putExtra(NoteCommentActivity.BUNDLE_NOTE_META, mNoteMeta);
            startActivity(intent);
        }
    }

    private void showNotePopMenu(View anchor) {
        List<StatePopMenuItem> items = new ArrayList<StatePopMenuItem>();
        addNotePopMenuItemsIfNeed(items);
        YDocOverflowFuncBox.OverflowItem[] data = new YDocOverflowFuncBox.OverflowItem[items.size()];
        for (int i = 0; i < items.size(); i++) {
            final StatePopMenuItem item = items.get(i);
            data[i] = new YDocOverflowFuncBox.IconTitleItem(item.getIconRes(), item.getTextRes(),
                    new YDocOverflowFuncBox.OverflowFunctionCallback() {
                        @Override
                        public void excute() {
                            onPopupMenuItemClick(item.menuId);
                        }
                    });
        }
        mOverflowBox.setOverflowData(data);
        mOverflowBox.invokePopupWindow(anchor, 0, 0, ScreenUtils.dip2px(this, 180));
    }

    /**
     * 子类可在基本菜单项（刷新、重命名、加密、转存、删除）的基础上增减。
     */
    protected void addNotePopMenuItemsIfNeed(List<StatePopMenuItem> items) {
        items.add(new StatePopMenuItem(ID_POP_MENU_REFRESH, R.string.refresh, R.drawable.single_note_overflow_refresh));
        if (mNoteMeta.isMyData()) {
            items.add(new StatePopMenuItem(ID_POP_MENU_RENAME, R.string.ydoc_opt_rename, R.drawable.single_note_overflow_detail));
            items.add(new StatePopMenuItem(ID_POP_MENU_PASSWORD,
                    R.string.ydoc_opt_stop_password, R.drawable.single_note_overflow_unlock,
                    R.string.ydoc_opt_start_password, R.drawable.single_note_overflow_lock,
                    new StatePopMenuItem.StateChecker() {
                        @Override
                        public boolean getStateOn() {
                            return mNoteMeta.isEncrypted();
                        }
                    }));
        } else {
            items.add(new StatePopMenuItem(ID_POP_MENU_SAVE, R.string.ydoc_save_from_share, R.drawable.single_note_overflow_move));
        }
        items.add(new StatePopMenuItem(ID_POP_MENU_DELETE, R.string.ydoc_opt_del, R.drawable.single_note_overflow_delete));
    }

    protected void onPopupMenuItemClick(int itemId) {
        switch (itemId) {
            case ID_POP_MENU_REFRESH:
                refreshFromRemote();
                break;
            case ID_POP_MENU_RENAME:
                performEntryOperation(YDocEntryOperator.OP_RENAME, false);
                break;
            case ID_POP_MENU_PASSWORD:
                performEntryOperation(YDocEntryOperator.OP_PASSWORD, false);
                break;
            case ID_POP_MENU_SAVE:
                onSaveMenuClick();
                break;
            case ID_POP_MENU_DELETE:
                performEntryOperation(YDocEntryOperator.OP_DEL, true);
                break;
            default:
                break;
        }
    }

    /**
     * 把别人共享的笔记转存到自己的笔记。
     */
    public void onSaveMenuClick() {
        performEntryOperation(YDocEntryOperator.OP_SAVE_FROM_SHARE, false);
    }

    protected void onMenuMoveClick() {
        performEntryOperation(YDocEntryOperator.OP_MOVE, false);
    }

    private void performEntryOperation(int opCode, final boolean finishAfter) {
        YDocEntryMeta entryMeta = mDataSource.getYDocEntryById(mNoteId);
        if (entryMeta == null) {
            return;
        }
        mEntryOperator.performOperation(mNoteMeta.getNoteBook(), entryMeta, opCode, new YDocEntryOperator.OperateCallback() {
            @Override
            public void operateEntry(YDocEntryMeta meta) {
                if (finishAfter) {
                    finish();
                } else {
                    reloadNoteMeta();
                }
            }
        });
    }

    // ---------------- 子类实现 ----------------

    protected abstract void initContentView();

    protected abstract void loadDataIfNeed();

    protected abstract void updateMeta();

    protected abstract void onPasswordVerified();

    protected abstract Bitmap getIconForShare();

    protected abstract View getFooterView();

    protected View getActionBarMoveButton() {
        return null;
    }

    protected View getActionBarMoreButton() {
        return null;
    }

    protected View getActionBarFavoriteButton() {
        return null;
    }

    protected View getActionBarCommentButton() {
        return null;
    }

    protected void onCreateIfNeed() {
    }

    protected void onResumeIfNeed() {
    }

    protected void onPauseIfNeed() {
    }

    protected void onDestroyIfNeed() {
        mEntryOperator.onDestory();
        mEntrySharer.onDestory();
        mOverflowBox.onDestory();
    }
}
