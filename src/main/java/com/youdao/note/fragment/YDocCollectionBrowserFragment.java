/*
 * Extends the generic document browser so that the folder opened with id "dummy_collection_id" is
 * listed by its own loader and drawn with config rows and icon-mapped folder rows. On creation it
 * asks for the reading password when the external folder is encrypted and finishes if verification
 * fails. When the network is up, it checks at most once per 24 hours whether bound accounts have
 * expired or will expire within 48 hours. getYDocListLoader sets mIsMyCollectionDir, which then
 * steers view typing, the operate menu and the directory returned by getCurrentDir and
 * getNewFileDir. Clicking an icon folder records its name in CollectionOverflowFunctionController,
 * which adds an account-manager overflow item for one name; going back clears it.
 */
package com.youdao.note.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.youdao.corp.R;
import com.youdao.note.activity2.ActivityConsts;
import com.youdao.note.activity2.ReadingPasswordActivity;
import com.youdao.note.activity2.WeiboAtNoteAccountManagerActivity;
import com.youdao.note.activity2.WeiboCollectionConfigActivity;
import com.youdao.note.activity2.WeiboCollectionManagerActivity;
import com.youdao.note.activity2.YouDaoAdBrowser;
import com.youdao.note.data.NoteBook;
import com.youdao.note.data.OptMenuAdapter;
import com.youdao.note.data.RemoteErrorData;
import com.youdao.note.data.WeiboAtNoteAccountMeta;
import com.youdao.note.data.YDocEntryMeta;
import com.youdao.note.datasource.Configs;
import com.youdao.note.loader.YDocEncryMyCollectionListEntryInDirLoader;
import com.youdao.note.log.LogType;
import com.youdao.note.logic.YDocEntryOperator;
import com.youdao.note.logic.YDocOverflowFuncBox.IconTitleItem;
import com.youdao.note.logic.YDocOverflowFuncBox.OverflowFunctionCallback;
import com.youdao.note.logic.YDocOverflowFuncBox.OverflowItem;
import com.youdao.note.task.network.GetWeiboAtNoteBindInfoTask;
import com.youdao.note.ui.config.MyCollectionConsts;
import com.youdao.note.ui.config.YDocGlobalListConfig;
import com.youdao.note.ui.config.YDocGlobalListConfig.SortMode;
import com.youdao.note.ui.config.YDocItemViewFactory.MyCollectionConfigHolder;
import com.youdao.note.ui.config.YDocItemViewFactory.MyCollectionDirHolder;
import com.youdao.note.ui.dialog.YDocDialogBuilder;
import com.youdao.note.ui.dialog.YNoteSingleChoiceDialogBuilder;
import com.youdao.note.ui.dialog.YNoteSingleChoiceDialogParams;
import com.youdao.note.utils.CursorHelper;
import com.youdao.note.utils.StringUtils;
import com.youdao.note.utils.network.NetworkUtils;

import java.util.List;

public class YDocCollectionBrowserFragment extends YDocBrowserFragment {

    /**
     * Set on every loader creation and true only while the collection root is listed. It is read
     * by getItemViewTypeForList, getNewFileDir, getCurrentDir and showOperateMenu, so these follow
     * the most recently created loader.
     */
    private boolean mIsMyCollectionDir;
    /**
     * Passed to the collection loader; this class never reassigns it.
     */
    private boolean mFilter = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The password check only starts the activity; the result arrives later in
        // onActivityResult, where a failed check finishes the fragment.
        checkEncryForMyCollection();
        // The expiry check needs the network, and it limits itself to once a day.
        if (mYNote.isNetworkAvailable()) {
            checkWeiboAccountExpireState();
        }
    }

    /**
     * The reading-password check starts only when the external folder exists and is encrypted. Its
     * result is handled under request code VERIFY_READING_PASSWORD.
     */
    private void checkEncryForMyCollection() {
        NoteBook book = mYNote.getExternalFolder();
        if (book != null && book.isEncrypted()) {
            Intent intent = new Intent(getActivity(), ReadingPasswordActivity.class);
            intent.setAction("com.youdao.note.action.VERIFY_READING_PASSWORD");
            startActivityForResult(intent, ActivityConsts.REQUEST_CODE.VERIFY_READING_PASSWORD);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The view tag set for the row decides the path: config rows open their settings and never
        // reach the base click handling.
        Object holder = view.getTag();
        if (holder instanceof MyCollectionConfigHolder) {
            handleClickConfigEvent(holder);
        } else {
            // Runs before the base handler, so the overflow controller already holds the folder
            // name when the base navigation runs.
            handleClickDirEventIfNeed(holder);
            super.onItemClick(adapterView, view, position, id);
        }

    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        Object holder = view.getTag();
        if (holder instanceof MyCollectionConfigHolder) {
            // Config rows always consume the long click (true), even when no dialog is shown.
            return handleLongClickEnvent(holder);
        } else {
            return super.onItemLongClick(adapterView, view, position, id);
        }
    }

    private boolean handleLongClickEnvent(Object holder) {
        String configName = ((MyCollectionConfigHolder) holder).mConfigName;
        // Only one config name offers deletion. Choosing delete stores true under the key
        // "my_collection_default_note_item" and reloads the list.
        if (!TextUtils.isEmpty(configName) &&
                "\u652f\u6301\u4fdd\u5b58\u5230\u4e91\u7b14\u8bb0\u7684\u5e94\u7528".equals(configName)) {
            showDeleteItemDialog("my_collection_default_note_item");
        }
        return true;
    }

    private void handleClickConfigEvent(Object holder) {
        final String configName = ((MyCollectionConfigHolder) holder).mConfigName;
        // Does nothing when the name is empty or NetworkUtils.checkNetwork() returns false.
        if (!TextUtils.isEmpty(configName) && NetworkUtils.checkNetwork()) {
            // One name opens a native settings activity with request code 95 and logs the view.
            // Every other name opens a web page looked up in CONFIG_URL_MAP.
            if ("\u6765\u81ea\u65b0\u6d6a\u5fae\u535a".equals(configName)) {
                Intent intent = new Intent(getActivity(), WeiboCollectionConfigActivity.class);
                startActivityForResult(intent, 95);
                mLogRecorder.addTime("ViewweibosetTimes");
                mLogReporter.addLog(LogType.ACTION, "Viewweiboset");
            } else {
                // A name missing from the map yields null, and that null is passed on as the
                // "key_url" extra.
                String url = MyCollectionConsts.CONFIG_URL_MAP.get(configName);
                openConfigWebView(url);
                addParams(configName);
            }
        }
    }

    private void openConfigWebView(String url) {
        final Intent viewIntent = new Intent(getYNoteActivity(), YouDaoAdBrowser.class);
        viewIntent.putExtra("key_url", url);
        startActivity(viewIntent);
    }


    private void addParams(String configName) {
        // Only this one config name adds log entries; other names log nothing.
        if ("\u5fae\u4fe1\u6536\u85cf".equals(configName)) {
            mLogRecorder.addTime("ViewwechatsetTimes");
            mLogReporter.addLog(LogType.ACTION, "Viewwechatset");
        }
    }


    @Override
    protected int getItemViewTypeForList(Cursor cursor) {
        // Order of checks: the config row with _id "config_entry_id" gets type 8. In the
        // collection root, a directory with an empty ownerId whose name is a key of ICON_MAP gets
        // 3 or 7. Every other row gets the base type.
        int type;
        final CursorHelper cursorHelper = new CursorHelper(cursor);
        if ("config_entry_id".equals(cursorHelper.getString("_id"))) {
            type = 8;
        } else {
            if (mIsMyCollectionDir) {
                String ownerId = cursorHelper.getString("ownerId");
                String folderName = cursorHelper.getString("name");
                boolean isDir = cursorHelper.getBoolean("is_directory");
                // Example: ownerId "", is_directory true, a name present in ICON_MAP and edit mode
                // off gives 7; the same row with edit mode and multiple selection on gives 3.
                if (TextUtils.isEmpty(ownerId) && isDir && MyCollectionConsts.ICON_MAP.containsKey(folderName)) {
                    // Returns directly, so the base type logic is skipped for these folders.
                    return mOverflowController.mEnableEditMode && enableMultipleSelection() ? 3 : 7;
                }
            }
            type = super.getItemViewTypeForList(cursor);
        }
        return type;
    }

    @Override
    protected void bindViewForList(View view, Context context, Cursor cursor) {
        Object holder = view.getTag();
        if (holder instanceof MyCollectionConfigHolder) {
            MyCollectionConfigHolder configHolder = (MyCollectionConfigHolder) holder;
            final CursorHelper cursorHelper = new CursorHelper(cursor);
            String configName = cursorHelper.getString("name");
            // The icon is resolved from ICON_MAP by the row's name, the same map used to pick this
            // row type.
            configHolder.setConfigName(configName, getResources().getDrawable(MyCollectionConsts.ICON_MAP.get(configName)));
        } else if (holder instanceof MyCollectionDirHolder) {
            MyCollectionDirHolder dirHolder = (MyCollectionDirHolder) holder;
            YDocEntryMeta meta = YDocEntryMeta.fromCursor(cursor);
            String folderName = meta.getName();
            // setData fills the row first; the lines after it replace the icon, show the edit view
            // only in edit mode and, when the sort mode is by creation time, replace the time text
            // with the creation time.
            dirHolder.setData(meta, false);
            dirHolder.mType.setImageDrawable(getResources().getDrawable(MyCollectionConsts.ICON_MAP.get(folderName)));
            dirHolder.setFolderName(folderName);
            MyCollectionDirHolder.setViewVisibility(dirHolder.mEdit, mOverflowController.mEnableEditMode);
            final SortMode sortMode = YDocGlobalListConfig.getInstance().getBrowserSortMode();
            if (sortMode == SortMode.SORT_BY_CREATE_TIME) {
                dirHolder.mTime.setText(StringUtils.getPrettyTime(meta.getCreateTime()));
            }
        } else {
            super.bindViewForList(view, context, cursor);
        }
    }

    @Override
    protected Loader<Cursor> getYDocListLoader(LoadRecord lr, int visHeight) {
        Loader<Cursor> loader;
        // The collection root is recognised only by this folder id. Its loader gets mFilter and
        // the current sort mode, not the folder id.
        if ("dummy_collection_id".equals(lr.folderId)) {
            mIsMyCollectionDir = true;
            loader = new YDocEncryMyCollectionListEntryInDirLoader(getActivity(), visHeight, mFilter, YDocGlobalListConfig.getInstance().getBrowserSortMode());
        } else {
            mIsMyCollectionDir = false;
            loader = super.getYDocListLoader(lr, visHeight);
        }
        return loader;
    }


    @Override
    public String getNewFileDir() {
        // In the collection root, new files go to mYNote.getExternalFolderId() instead of the base
        // directory.
        return mIsMyCollectionDir ? mYNote.getExternalFolderId() : super.getNewFileDir();
    }

    @Override
    public String getCurrentDir() {
        // Share and operate actions pass getCurrentDir(), so in the root they target the external
        // folder id.
        return mIsMyCollectionDir ? mYNote.getExternalFolderId() : super.getCurrentDir();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case ActivityConsts.REQUEST_CODE.VERIFY_READING_PASSWORD:
                // Any result other than RESULT_OK, including a cancel, closes the fragment. This
                // request code is not passed to the base handler.
                if (Activity.RESULT_OK != resultCode) {
                    finish();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    protected void initContentData() {
        // The base init runs first; the collection controller then replaces whatever controller is
        // set. The casts elsewhere rely on this.
        super.initContentData();
        if (mOverflowController != null) {
            mOverflowController = null;
        }
        mOverflowController = new CollectionOverflowFunctionController();
    }

    private void handleClickDirEventIfNeed(Object holder) {
        if (holder instanceof MyCollectionDirHolder) {
            String folderName = ((MyCollectionDirHolder) holder).mFolderName;
            // The folder name is stored only for a non-empty name and only when the controller is
            // the collection subclass.
            if (!TextUtils.isEmpty(folderName) && mOverflowController instanceof CollectionOverflowFunctionController) {
                ((CollectionOverflowFunctionController) mOverflowController).updateShowOverflowItem(folderName);
            }
        }
    }

    private void resetOverflow() {
        // The stored folder name is cleared only when the current path record's title equals it,
        // i.e. when leaving the folder whose click was recorded.
        String currentFolderName = getCurrentPathRecord().folderTitle;
        if (!TextUtils.isEmpty(currentFolderName) && mOverflowController instanceof CollectionOverflowFunctionController) {
            String configFolderName = ((CollectionOverflowFunctionController) mOverflowController).getConfigFolderName();
            if (currentFolderName.equals(configFolderName)) {
                ((CollectionOverflowFunctionController) mOverflowController).resetOverflow();
            }
        }
    }

    @Override
    public boolean onBackPressed() {
        // Reads the current path record before the base back handling runs.
        resetOverflow();
        return super.onBackPressed();
    }

    @Override
    protected void showOperateMenu(final YDocEntryMeta meta) {
        // In the collection root a dialog built here replaces the base menu; everywhere else the
        // base menu is shown.
        if (mIsMyCollectionDir) {
            YNoteSingleChoiceDialogBuilder builder = new YNoteSingleChoiceDialogBuilder(getActivity(),
                    YNoteSingleChoiceDialogParams.Type.CENTER_ALIGN_TEXT_ONLY);
            final OptMenuAdapter menuAdapter = new OptMenuAdapter(getActivity(), meta);
            // Directories also get a stick or cancel-stick item, chosen by whether the entry is
            // already stuck.
            if (meta.isDirectory()) {
                if (mDataSource.isEntrySticked(meta.getEntryId())) {
                    menuAdapter.addMenuItem(3, OptMenuAdapter.OPT_STICK, R.string.ydoc_opt_cancel_stick);
                } else {
                    menuAdapter.addMenuItem(3, OptMenuAdapter.OPT_STICK, R.string.ydoc_opt_stick);
                }
            }
            builder.setAdapter(menuAdapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    int id = (int) menuAdapter.getItemId(i);
                    if (id == OptMenuAdapter.OPT_SHARE) {
                        // Sharing goes ahead for the user's own entries or entries with shared
                        // state 0; anything else shows the invalid-share hint.
                        if (meta.isMyData() || meta.getSharedState() == 0) {
                            mEntrySharer.shareYdocEntry(getCurrentDir(), meta);
                        } else {
                            mEntryOperator.showInvalidSharedNoteHint(meta, null);
                        }
                        return;
                    }
                    // Map the menu item id to the operator's action code
                    int action = YDocEntryOperator.OP_NONE;
                    // A new callback is created for every menu click and handed to the operator.
                    CommenOptCallback commenOptCallback = new CommenOptCallback();
                    switch (id) {
                        case OptMenuAdapter.OPT_OFFLINE:
                            action = YDocEntryOperator.OP_OFFLINE;
                            break;
                        case OptMenuAdapter.OPT_PASSWORD:
                            action = YDocEntryOperator.OP_PASSWORD;
                            break;
                        case OptMenuAdapter.OPT_RENAME:
                            action = YDocEntryOperator.OP_RENAME;
                            break;
                        case OptMenuAdapter.OPT_MOVE:
                            action = YDocEntryOperator.OP_MOVE;
                            break;
                        case OptMenuAdapter.OPT_DEL:
                            action = YDocEntryOperator.OP_DEL;
                            break;
                        case OptMenuAdapter.OPT_SAVE_FROM_SHARE:
                            action = YDocEntryOperator.OP_SAVE_FROM_SHARE;
                            break;
                        case OptMenuAdapter.OPT_STICK:
                            action = YDocEntryOperator.OP_STICK;
                            break;
                        default:
                            break;
                    }
                    // Menu ids without a mapping do nothing.
                    if (action != YDocEntryOperator.OP_NONE) {
                        mEntryOperator.performOperation(getCurrentDir(), meta, action, commenOptCallback);
                    }
                }
            });
            builder.setNegativeButton(R.string.cancel, null);
            builder.create().show();
        } else {
            super.showOperateMenu(meta);
        }
    }

    @Override
    public void onBroadcast(Intent intent) {
        super.onBroadcast(intent);
        // For entry updates flagged as directory operations, stick entries outside the collection
        // folder are removed. The flag defaults to false when the extra is absent.
        if ("com.youdao.note.action.YDOC_ENTRY_UPDATED".equals(intent.getAction())) {
            boolean hasOperateDir = intent.getBooleanExtra("operate_entry_is_dir", false);
            if (hasOperateDir) {
                mDataSource.deleteStickEntriesNotInMyCollection(mYNote.getExternalFolderId(), -1);
            }
        }
    }

    // Query the Weibo binding state at most once a day
    private void checkWeiboAccountExpireState() {
        Configs configs = Configs.getInstance();
        // The stored time defaults to 0, so the first run always queries.
        long lastRequestTime = configs.getLong("weibo_at_note_account_request_time", 0L);
        long now = System.currentTimeMillis();
        // 24 * 60 * 60 * 1000 = 86,400,000 ms. The timestamp is saved before the request is sent,
        // so the next query waits a day even if this one fails.
        if (now - lastRequestTime > 24 * 60 * 60 * 1000) {
            configs.set("weibo_at_note_account_request_time", now);
            mTaskManager.getWeiboAtNoteBindInfo(true, new GetWeiboAtNoteBindInfoTask.AtNoteBindInfoCallBack() {


                @Override
                public void onSucceed(List<WeiboAtNoteAccountMeta> bindInfoes) {
                    boolean isWillExpired = false;
                    boolean isHadExpired = false;
                    for (WeiboAtNoteAccountMeta meta : bindInfoes) {
                        // Expiry is createAt plus expireIn, compared directly with now from
                        // System.currentTimeMillis().
                        long expireTime = meta.getExpireIn() + meta.getCreateAt();
                        // The first expired account ends the loop, and the expired dialog takes
                        // priority over the warning.
                        if (expireTime <= now) {
                            isHadExpired = true;
                            break;
                        } else if (expireTime - now < 48 * 60 * 60 * 1000) {
                            isWillExpired = true;
                        }
                    }
                    if (isHadExpired) {
                        showWeiboHadExpiredDialog();
                    } else if (isWillExpired) {
                        showWeiboWillExpiredDialog();
                    }
                }

                @Override
                public void onFailed(RemoteErrorData errorData) {

                }
            });
        }
    }


    /**
     * Cancel leads to the authorization reminder; authorize opens the account manager.
     */
    public void showWeiboHadExpiredDialog() {
        YDocDialogBuilder dialogBuilder = new YDocDialogBuilder(getActivity());
        dialogBuilder.setMessage(R.string.dialog_weibo_account_had_expired_tips)
                .setNegativeButton(R.string.dialog_weibo_account_cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showWeiboAuthRemindDialog();
                    }
                })
                .setPositiveButton(R.string.dialog_weibo_account_authorize, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        manageWeiboAtNoteAccount();
                    }
                })
                .show(getFragmentManager());
    }

    /**
     * Same wiring as the expired dialog; only the message differs.
     */
    public void showWeiboWillExpiredDialog() {
        YDocDialogBuilder dialogBuilder = new YDocDialogBuilder(getActivity());
        dialogBuilder.setMessage(R.string.dialog_weibo_account_will_expired_tips)
                .setNegativeButton(R.string.dialog_weibo_account_cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showWeiboAuthRemindDialog();
                    }
                })
                .setPositiveButton(R.string.dialog_weibo_account_authorize, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        manageWeiboAtNoteAccount();
                    }
                })
                .show(getFragmentManager());
    }

    private void showDeleteItemDialog(final String deleteItem) {
        YNoteSingleChoiceDialogBuilder builder = new YNoteSingleChoiceDialogBuilder(getActivity(),
                YNoteSingleChoiceDialogParams.Type.CENTER_ALIGN_TEXT_ONLY);
        // A single-item list, so only index 0 (delete) acts.
        final String[] mUserOperateMenuItems = {
                getString(R.string.delete)};
        builder.setItems(mUserOperateMenuItems, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (which == 0) {
                    // The given key is stored as true, then the list loader restarts.
                    Configs.getInstance().set(deleteItem, true);
                    restartLoaderForList();
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    private void manageWeiboAtNoteAccount() {
        Intent intent = new Intent(getActivity(), WeiboAtNoteAccountManagerActivity.class);
        // Request code 98. Both the account-setting and accept-notice counters are logged.
        startActivityForResult(intent, 98);
        mLogRecorder.addTime("WeiboaccountsetTimes");
        mLogReporter.addLog(LogType.ACTION, "Weiboaccountset");
        mLogRecorder.addTime("AcceptnoticeTimes");
        mLogReporter.addLog(LogType.ACTION, "Acceptnotice");
    }

    private void showWeiboAuthRemindDialog() {
        YDocDialogBuilder dialogBuilder = new YDocDialogBuilder(getActivity());
        dialogBuilder.setMessage(R.string.dialog_weibo_account_auth_tips)
                .setNegativeButton(R.string.dialog_weibo_account_know, null)
                .setPositiveButton(R.string.dialog_weibo_account_go, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        manageWeiboAtNoteAccount();
                    }
                })
                .show(getFragmentManager());
        // The reject counter is logged when the reminder is shown, whichever button is pressed
        // later.
        mLogRecorder.addTime("RejectnoticeTimes");
        mLogReporter.addLog(LogType.ACTION, "Rejectnotice");
    }

    /**
     * Holds the folder name from the last icon-folder click. The extra overflow item depends only
     * on that name, and the fragment clears it on back.
     */
    protected class CollectionOverflowFunctionController extends OverflowFunctionController {
        private static final int FIRST_POSITION = 0;
        /**
         * Null or empty means no extra item; set by updateShowOverflowItem and cleared by
         * resetOverflow.
         */
        private String mFolderName;

        protected CollectionOverflowFunctionController() {
            super();
        }

        @Override
        protected void addOverflowItem(List<OverflowItem> overflowItemList) {
            // Items are added only for a non-empty name and a non-null list, and only when the
            // name equals one literal.
            if (!TextUtils.isEmpty(mFolderName)) {
                if (overflowItemList != null) {
                    if ("\u6765\u81ea\u65b0\u6d6a\u5fae\u535a".equals(mFolderName)) {
                        addSinaAccoutConfigItem(overflowItemList);
                    }
                }
            }
        }

        private void addSinaAccoutConfigItem(List<OverflowItem> overflowItemList) {
            OverflowItem item = new IconTitleItem(R.drawable.popup_edit, R.string.weibo_collection_account_manager, new OverflowFunctionCallback() {
                @Override
                public void excute() {
                    Intent intent = new Intent(YDocCollectionBrowserFragment.this.getActivity(), WeiboCollectionManagerActivity.class);
                    // Started through the hosting activity with request code 94, so the result
                    // goes to the activity's onActivityResult, not this fragment's.
                    YDocCollectionBrowserFragment.this.getActivity().startActivityForResult(intent, 94);
                }
            });
            // Inserted at index 0, so it comes before the base items.
            overflowItemList.add(FIRST_POSITION, item);
        }

        public void updateShowOverflowItem(String folderName) {
            mFolderName = folderName;
        }

        public void resetOverflow() {
            mFolderName = null;
        }

        public String getConfigFolderName() {
            return mFolderName;
        }
    }
}
