package com.youdao.note.fragment.login;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.youdao.corp.R;
import com.youdao.note.LogRecorder;
import com.youdao.note.activity2.YNoteActivity;
import com.youdao.note.data.AccountData;
import com.youdao.note.data.BaseData;
import com.youdao.note.data.DataFactory;
import com.youdao.note.data.LoginResult;
import com.youdao.note.data.Note;
import com.youdao.note.data.NoteBackground;
import com.youdao.note.data.NoteBook;
import com.youdao.note.data.NoteMeta;
import com.youdao.note.data.RemoteErrorData;
import com.youdao.note.data.Tag;
import com.youdao.note.data.UserMeta;
import com.youdao.note.data.resource.AbstractResource;
import com.youdao.note.data.resource.BaseResourceMeta;
import com.youdao.note.data.resource.ResourceConsts;
import com.youdao.note.data.resource.TodoResource;
import com.youdao.note.data.resource.TodoResourceMeta;
import com.youdao.note.datasource.Configs;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.exceptions.ServerException;
import com.youdao.note.fragment.YNoteFragment;
import com.youdao.note.fragment.dialog.ProgressDialogFragment;
import com.youdao.note.log.LogType;
import com.youdao.note.service.GroupPreloadService;
import com.youdao.note.service.TodoService;
import com.youdao.note.ui.config.Consts;
import com.youdao.note.utils.AccountUtils;
import com.youdao.note.utils.CursorHelper;
import com.youdao.note.utils.DataUpgradeUtils;
import com.youdao.note.utils.L;
import com.youdao.note.utils.UIUtilities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Subclasses start a login through `doCommonLogin` and can react after the user switch by
 * overriding `onSwitchLoginUser`.
 */
public class BaseLoginFragment extends YNoteFragment {

    /**
     * Set only by `storeLoginResult`; while it is still null, a successful `USERMETA_RESULT` shows
     * a login error toast instead of switching the user.
     */
    private LoginResult mLoginResult = null;
    /**
     * True when the logged-out database has at least one note in the placeholder notebook
     * "default_notebook"; it decides whether a real default notebook must be ensured before notes
     * are remapped.
     */
    private boolean hasNotesInOldDefaultNoteBook = false;
    private ArrayList<Note> offlineNotes = new ArrayList<Note>(0);
    private ArrayList<NoteBook> offlineNoteBooks = new ArrayList<NoteBook>(0);
    private ArrayList<ArrayList<BaseResourceMeta>> resourceLists = new ArrayList<ArrayList<BaseResourceMeta>>(0);
    //离线保存的代办事件
    private ArrayList<TodoResource> mUnloginTodo = new ArrayList<TodoResource>();
    //离线保存的标签
    private ArrayList<Tag> mUnLoginTag = new ArrayList<Tag>();
    //离线保存的tagid对应noteid列表
    private HashMap<String, ArrayList<String>> mUnLoginTagToNote = new HashMap<String, ArrayList<String>>();
    /**
     * Replaced by `loadNoteBackground` with the backgrounds read from the logged-out database.
     */
    private List<NoteBackground> mUnloginNoteBackgrounds = new ArrayList<NoteBackground>();

    /**
     * Passed as the last argument of `loginWithHttps`; subclasses may change it before calling
     * `doCommonLogin`.
     */
    protected boolean mIsModifyLoginStatus = true;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Only starts the request; the outcome comes back asynchronously through `onUpdate` as
     * `LOGIN_RESULT`.
     */
    protected void doCommonLogin(String userName, String passWord, String vCode) {
        mTaskManager.loginWithHttps(userName, passWord, vCode, false, mIsModifyLoginStatus);
    }

    @Override
    public void onUpdate(int dataType, BaseData data, boolean succeed) {
        // Updates that arrive after the fragment is detached are dropped, because the handlers
        // below use `getActivity()` and resource strings.
        if (!isAdded()) {
            return;
        }
        switch (dataType) {
            case Consts.DATA_TYPE.LOGIN_RESULT:
                // On success the login dialog stays up, because `storeLoginResult` goes on to
                // request the user meta and the dialog is dismissed only when that answer arrives.
                if (succeed) {
                    LoginResult result = (LoginResult) data;
                    storeLoginResult(result);
                } else {
                    dismissLoginDialog();
                    onLoginFailed(data);
                }
                break;
            case Consts.DATA_TYPE.USERMETA_RESULT:
                // A user meta result with no stored login result can't be tied to an account. A
                // failed user meta result takes the `onLoginFailed` path either way. The dialog is
                // dismissed in every case.
                if (mLoginResult == null && succeed) {
                    UIUtilities.showToast(getActivity(), R.string.login_error);
                } else {
                    if (succeed) {
                        switchLoginUser((UserMeta) data);
                    } else {
                        onLoginFailed(data);
                    }
                }
                dismissLoginDialog();
        }
    }

    /**
     * `mLoginResult` must be assigned first: `switchLoginUser` and the transfer code read it later
     * when the user meta arrives.
     */
    protected void storeLoginResult(LoginResult result) {
        mLoginResult = result;
        storeInCommonDB(mLoginResult);
        onSendLoginSucceed(mLoginResult);
    }

    /**
     * Builds the account row for the shared database. The login mode is stored as text, e.g. mode
     * 1 becomes "1", and `loginTime` is the current wall-clock milliseconds.
     */
    private void storeInCommonDB(LoginResult result) {
        AccountData data = new AccountData();
        data.userId = result.getUserId();
        data.userName = result.getUserName();
        data.cookie = result.getYNoteSession();
        data.token = result.getYNotePC();
        data.loginMode = "" + result.getLoginMode();
        data.loginTime = System.currentTimeMillis();
        data.inMemo = true;
        mDataSource.insertOrUpdateAccount(data);
    }

    public static class LoginingDialog extends ProgressDialogFragment {
        /**
         * The dialog cannot be dismissed by the user; if it is cancelled anyway, `onCancel` stops
         * all running tasks of the task manager.
         */
        public LoginingDialog() {
            super(true);
            setCancelable(false);
        }

        @Override
        protected String getMessage() {
            return getString(R.string.loging);
        }

        @Override
        protected void onCancel() {
            mTaskManger.stopAll();
        }
    }

    protected final void showLoginDialog() {
        showDialog(LoginingDialog.class);
    }

    protected final void dismissLoginDialog() {
        dismissDialog(LoginingDialog.class);
    }

    protected void onSendLoginSucceed(LoginResult result) {
        // `loadDirtyNotes` runs before the user, session and `Configs` are changed, reading the
        // logged-out data while `isEverLogin` is still false. `pullUserMeta(true)` then answers
        // with `USERMETA_RESULT`.
        loadDirtyNotes();
        mYNote.setYNotePc(result.getYNotePC());
        mYNote.setYNoteSession(result.getYNoteSession());
        mYNote.setUserName(result.getUserName());
        mYNote.setUserId(result.getUserId(), result.getLoginMode());
        Configs.reset();
        mTaskManager.pullUserMeta(true);
    }

    protected void onLoginFailed(BaseData data) {
        L.d(this, "loginFailed");
        // Assumes failure data is always a `RemoteErrorData` carrying a non-null exception; other
        // data would throw here.
        RemoteErrorData error = (RemoteErrorData) data;
        Exception exception = error.getException();
        YNoteActivity activity = getYNoteActivity();
        L.d(this, "loginFailed," + exception.toString());
        if (exception instanceof ServerException) {
            ServerException ex = ((ServerException) exception);
            // E_CODE.REQUEST_DELETE shows its own dialog. Other server errors show the auth-failed
            // toast, and non-server errors show a generic login error.
            if (ex.getEcode() == ServerException.E_CODE.REQUEST_DELETE) {
                activity.showDeleteDataDialog(R.string.is_deleting_data_login_later);
            } else {
                UIUtilities.showToast(activity, R.string.auth_failed);
            }
        } else {
            UIUtilities.showToast(activity, R.string.login_error);
        }
    }

    private void switchLoginUser(UserMeta userMeta) {
        // The login state is set before the transfer, and the subclass hook runs only after all
        // local data has been written.
        mYNote.setIsInLoginState(true);
        transforUnloginDataIfNeeded(userMeta);
        onSwitchLoginUser(userMeta, mLoginResult);
    }

    protected void onSwitchLoginUser(UserMeta userMeta, LoginResult loginResult) {

    }

    //本地缺少默认笔记本时重新创建，返回默认笔记本id
    private String checkAndMigrateForOldDefaultNoteBook(String oldDefaultNoteBookId) {
        NoteBook oldDefaultNoteBook = null;
        if (!TextUtils.isEmpty(oldDefaultNoteBookId)) {
            oldDefaultNoteBook = mDataSource.getNoteBookById(oldDefaultNoteBookId);
        }
        // Example: with id "abc" missing locally, a notebook named after the default-notebook
        // string is created with id "abc" and not dirty, since the server already knows it. With
        // an empty id, a new dirty notebook with its generated id is created and that id is
        // returned for the notes to use.
        if (oldDefaultNoteBook == null) {
            NoteBook defaultBook = DataFactory.newNotebookMeta(getString(R.string.defalt_notebook));
            if (!TextUtils.isEmpty(oldDefaultNoteBookId)) {
                defaultBook.setNoteBookId(oldDefaultNoteBookId);
                defaultBook.setDirty(false);
            } else {
                defaultBook.setDirty(true);
                oldDefaultNoteBookId = defaultBook.getNoteBookId();
            }
            mDataSource.insertOrUpdateNoteBookMeta(defaultBook);
        }
        return oldDefaultNoteBookId;
    }

    private void transforUnloginDataIfNeeded(UserMeta userMeta) {
        // Only a device that has never completed a login transfers logged-out data; otherwise only
        // the URS branch below runs.
        if (!mYNote.isEverLogin()) {
            Configs.reset();
            String oldDefaultNoteBookId = userMeta.getDefaultNoteBook();
            if (hasNotesInOldDefaultNoteBook) {
                oldDefaultNoteBookId = checkAndMigrateForOldDefaultNoteBook(oldDefaultNoteBookId);
            }
            LogRecorder mLogRecorder = mYNote.getLogRecorder();
            mLogRecorder.report(LogRecorder.LOGIN_STATUS_FISTLOGIN);
            mLogReporter.addLog(LogType.ACTION, "Login");

            int idx = 0;
            boolean transferFailed = false;
            // Notebooks are written before notes. The placeholder notebook was already left out by
            // `loadDirtyNotes`.
            for (NoteBook notebook : offlineNoteBooks) {
                mDataSource.insertOrUpdateNoteBookMeta(notebook);
            }
            for (Note note : offlineNotes) {
                // resourceLists is parallel to offlineNotes, so advance for every entry
                ArrayList<BaseResourceMeta> noteResources = resourceLists.get(idx++);
                if (note != null) {
                    NoteMeta tmpMeta = note.getNoteMeta();
                    // Notes in the placeholder notebook are moved to the account's default
                    // notebook in both the local and server notebook fields.
                    if ("default_notebook".equals(tmpMeta.getNoteBook())) {
                        tmpMeta.setNoteBook(oldDefaultNoteBookId);
                        tmpMeta.setServerNoteBook(oldDefaultNoteBookId);
                    }
                    try {
                        mDataSource.insertOrUpdateNote(note);
                    } catch (IOException e) {
                        L.d(this, "failed to save offline note " + tmpMeta.getNoteId() + ", " + e.toString());
                        transferFailed = true;
                        // A failed note skips its resources, and `transferFailed` keeps
                        // `setEverLogin` from running, so the next login tries the whole transfer
                        // again.
                        continue;
                    }
                    for (BaseResourceMeta meta : noteResources) {
                        L.d(this, "add resource " + meta.getResourceId());
                        AbstractResource<?> resource = mDataSource.getResource(meta);
                        mDataSource.insertOrUpdateResource(resource);
                    }
                }
            }

            // 保存离线时的代办事件
            for (TodoResource todo : mUnloginTodo) {
                if (todo != null) {
                    todo.persist(mDataSource);
                }
            }
            TodoService.initAlarms(getActivity());
            saveTags();
            saveNoteBackground();
            if (!transferFailed) {
                mYNote.setEverLogin();
            }
            // 设置自动同步时间和默认值 [登录时]
            mYNote.setAutoSyncPeriod("15");
            //新用户wifi下更新
            mYNote.setSyncOnlyUnderWifi(true);

            DataUpgradeUtils.markAsUpdated();
        } else {
            // Only MODE_URS updates the URS user DB and runs the data upgrade check.
            if (mLoginResult.getLoginMode() == LoginResult.MODE_URS) {
                mYNote.updateUrsUserDB(mLoginResult.getUserName());
                DataUpgradeUtils.updateDataIfNeed();
            }
        }
        dismissLoginDialog();

        UserMeta oriMeta = mDataSource.getUserMeta();
        // A user with no stored user meta gets now as the last sync time; an existing one keeps
        // its previous value.
        if (oriMeta == null) {
            userMeta.setLastSynceTime(System.currentTimeMillis());
        } else {
            userMeta.setLastSynceTime(oriMeta.getLastSynceTime());
        }
        userMeta.setLastLoginTime(System.currentTimeMillis());
        mDataSource.insertOrUpdateUserMeta(mLoginResult.getUserId(), userMeta);

        // The host gets `RESULT_OK`, and other components are told through the local broadcast
        // action "com.youdao.note.action.LOGIN" before group data is pulled and the screen
        // finishes.
        setResult(Activity.RESULT_OK);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("com.youdao.note.action.LOGIN"));

        AccountUtils.pullGroupUserMetaAfterLogin();
        GroupPreloadService.startDirectly(getActivity());


        System.gc();
        finish();
    }

    //存储（离线）笔记背景信息
    private void saveNoteBackground() {
        // Writes each background read by `loadNoteBackground` into the logged-in data source.
        if (mUnloginNoteBackgrounds != null) {
            for (NoteBackground noteback : mUnloginNoteBackgrounds) {
                mDataSource.insertOrUpdateNoteBackground(noteback);
            }
        }
    }

    //存储（离线）标签
    private void saveTags() {
        // Writes the tag list first, then the note id list of each tag, keyed by tag id.
        Tag.TagAccessor ta = mDataSource.getTagAccessor();
        ta.updateTags(mUnLoginTag);
        for (String tid : mUnLoginTagToNote.keySet()) {
            List<String> notes = mUnLoginTagToNote.get(tid);
            ta.updateTagNotes(tid, notes);
        }
    }

    private void loadDirtyNotes() {
        if (!mYNote.isEverLogin()) {
            // Opens its own `DataSource` on the logged-out database name, separate from
            // `mDataSource`, and closes it at the end.
            DataSource dataSource = new DataSource(mYNote, mYNote.getUnLoginDBName());

            NoteMeta[] offlineNoteMetas = dataSource.listAllNotesAsArray();
            hasNotesInOldDefaultNoteBook = dataSource.getNotesCountInNoteBook("default_notebook") > 0;

            // The collections are rebuilt so that a repeated login does not add entries twice.
            offlineNotes = new ArrayList<Note>();
            offlineNoteBooks = new ArrayList<NoteBook>();
            mUnloginTodo = new ArrayList<TodoResource>();
            resourceLists = new ArrayList<ArrayList<BaseResourceMeta>>(offlineNoteMetas.length);
            Cursor cursor = dataSource.listAllNoteBooks();
            try {
                CursorHelper helper = new CursorHelper(cursor);
                while (helper.moveToNext()) {
                    NoteBook tmpBook = NoteBook.fromCursorHelper(helper);
                    // The placeholder notebook itself is not copied, because its notes are
                    // remapped to the account's default notebook.
                    if (!"default_notebook".equals(tmpBook.getNoteBookId())) {
                        offlineNoteBooks.add(tmpBook);
                    }
                }
            } finally {
                cursor.close();
            }

            for (int i = 0; i < offlineNoteMetas.length; i++) {
                offlineNotes.add(dataSource.getNote(offlineNoteMetas[i]));
                ArrayList<BaseResourceMeta> metas = new ArrayList<BaseResourceMeta>();
                for (BaseResourceMeta meta : dataSource.getResourceMetasByNoteId(offlineNoteMetas[i].getNoteId())) {
                    if (meta.getType() != ResourceConsts.TYPE_TODO) {
                        metas.add(meta);
                    } else {
                        mUnloginTodo.add(TodoResource.fromDb((TodoResourceMeta) meta, dataSource));
                    }
                }
                resourceLists.add(metas);
            }
            loadTags(dataSource);
            loadNoteBackground(dataSource);
            L.d(this, "Found " + offlineNoteMetas.length + " offline notes.");
            dataSource.close();
        }
    }

    //读取（离线）笔记背景信息
    private void loadNoteBackground(DataSource dataSource) {
        mUnloginNoteBackgrounds = dataSource.getAllNoteBackgrounds();
    }

    //读取（离线）标签
    private void loadTags(DataSource dataSource) {
        Tag.TagAccessor ta = dataSource.getTagAccessor();
        // Casts the returned lists to `ArrayList`, relying on the tag accessor to return that
        // type; each tag's note ids are stored under the tag id.
        mUnLoginTag = (ArrayList<Tag>) ta.getTags(false);
        for (Tag tag : mUnLoginTag) {
            ArrayList<String> noteids = (ArrayList<String>) ta.getNoteIdsByTagId(tag.getId());
            mUnLoginTagToNote.put(tag.getId(), noteids);
        }
    }


}
