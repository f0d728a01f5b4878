/*
 * Static helpers for the local tree of notes and folders, in three groups. Edits such as create
 * folder, move, rename, favorite, encrypt, offline, stick and delete change rows through the
 * application's DataSource, mostly inside one transaction. Each edit then sends a local broadcast
 * carrying the entry id and a directory flag so that listeners can refresh. The intent builders
 * pick a target activity, fill in extras and hand off to dispatchIntent, which launches from a
 * Fragment, Activity or AbsLogicModule host. Tree queries walk parent chains for encryption or
 * offline flags. The root folder id is the empty string, and pseudo-folders use ids starting with
 * "dummy_".
 */
package com.youdao.note.utils.note;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.youdao.corp.R;
import com.youdao.note.LogRecorder;
import com.youdao.note.YNoteApplication;
import com.youdao.note.activity2.ActionSendActivity;
import com.youdao.note.activity2.NotesListActivity;
import com.youdao.note.activity2.ReadingPasswordActivity;
import com.youdao.note.activity2.SingleNoteActivity;
import com.youdao.note.activity2.TextNoteActivity;
import com.youdao.note.activity2.YDocCodeHighlightViewerActivity;
import com.youdao.note.activity2.YDocDispatchActivity;
import com.youdao.note.activity2.YDocFileViewerActivity;
import com.youdao.note.activity2.YDocGlobalSearchAcitivity;
import com.youdao.note.activity2.YDocImageFileViewerActivity;
import com.youdao.note.activity2.YDocMarkdownCreaterActivity;
import com.youdao.note.activity2.YDocMarkdownViewerActivity;
import com.youdao.note.activity2.YDocOfficeViewerActivity;
import com.youdao.note.activity2.YDocPDFViewerActivity;
import com.youdao.note.activity2.YDocScanNoteActivity;
import com.youdao.note.activity2.YDocScanViewerActivity;
import com.youdao.note.activity2.YDocSearchActivity;
import com.youdao.note.activity2.YDocShorthandActivity;
import com.youdao.note.activity2.YNoteActivity;
import com.youdao.note.broadcast.BroadcastIntent;
import com.youdao.note.data.DataFactory;
import com.youdao.note.data.EmptyInstance;
import com.youdao.note.data.NoteBook;
import com.youdao.note.data.NoteMeta;
import com.youdao.note.data.YDocEntryMeta;
import com.youdao.note.data.YDocEntrySchema;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.fragment.dialog.OfflineDownloadToastDialog;
import com.youdao.note.log.LogReporter;
import com.youdao.note.log.LogType;
import com.youdao.note.logic.AbsLogicModule;
import com.youdao.note.ui.config.Consts;
import com.youdao.note.utils.IdUtils;
import com.youdao.note.utils.StringUtils;
import com.youdao.note.utils.UIUtilities;
import com.youdao.note.utils.io.FileUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * EMPTY_STRINGS2, used by splitEntryPath, is not declared in this class and comes from the
 * implemented interfaces.
 */
public final class YdocUtils implements EmptyInstance, Consts {
    /**
     * Appended by formatTitle and stripped again by getShowingNoteTitleInViewOrEditPage.
     */
    public static final String YDOC_NOTE_EXTENSION = ".note";
    private static final char PATH_SEP = '/';
    /**
     * The first %s is the title or a placeholder and the second is a time suffix or empty, so the
     * title "Plan" becomes "Plan.note".
     */
    private static final String NOTE_TITLE_FORMATTER = "%s%s.note";

    /**
     * No instances; every member is static.
     */
    private YdocUtils() {
    }

    /**
     * Splits at the last '/' into the part between the leading slash and that slash, then the part
     * after it. "/a/b/c" has its last slash at index 4, giving {"a/b", "c"}. "/doc" has its last
     * slash at 0, giving {"doc", ""}. "/" (after trimming) gives EMPTY_STRINGS2. A path with no
     * slash has idx -1, and substring(1, -1) then throws StringIndexOutOfBoundsException.
     */
    public static String[] splitEntryPath(final String entryPath) {
        // Null and "" are rejected before any index work.
        if (TextUtils.isEmpty(entryPath)) {
            throw new IllegalArgumentException("Not valid entry path = " + entryPath);
        }
        int idx = entryPath.lastIndexOf(PATH_SEP);
        return entryPath.trim().equals("/") ? EMPTY_STRINGS2 : (
                idx == 0 ? new String[]{entryPath.substring(1), ""} : new String[]{entryPath.substring(1, idx), entryPath.substring(idx + 1)}
        );
    }

    /**
     * The new notebook is built before the transaction. Inside it, the parent is checked and the
     * log recorder is told about the notebook before the row is written. If an exception escapes
     * the try, endTransaction still runs, but the broadcast after it is skipped.
     */
    public static void createYDocDir(String parentID, String title) {
        NoteBook noteBookMeta = DataFactory.newNotebookMeta(parentID, title);
        YNoteApplication ynote = YNoteApplication.getInstance();
        DataSource dataSource = ynote.getDataSource();
        dataSource.beginTransaction();
        try {
            // A parent that is missing or marked deleted is replaced by the mobile default folder,
            // so the new folder is never stored under a dead parent. The root id "" always passes.
            if (!checkParentExistWhenUpdate(dataSource, parentID)) {
                noteBookMeta.setParentID(ynote.getMobileDefaultFolderId());
            }
            ynote.getLogRecorder().addNoteBook(noteBookMeta);
            dataSource.insertOrUpdateNoteBookMeta(noteBookMeta);
            dataSource.setTransactionSuccessful();
        } finally {
            dataSource.endTransaction();
        }
        // Sent after endTransaction so that receivers reading the database see the committed
        // folder.
        sendYDocEntryOperateBroadcastIntent("com.youdao.note.action.NEW_ENTRY_SAVED", noteBookMeta.getNoteBookId(), true);
    }

    /**
     * A plain action broadcast with no entry extras, for receivers that reload everything.
     */
    public static void sendYDocEntryOperateBroadcastIntent(String action) {
        YNoteApplication ynote = YNoteApplication.getInstance();
        ynote.sendLocalBroadcast(action);
    }

    /**
     * Both extras are added only when entryId is non-empty. Receivers given a null or empty id see
     * neither "operate_entry_id" nor "operate_entry_is_dir".
     */
    public static void sendYDocEntryOperateBroadcastIntent(String action, String entryId, boolean isDir) {
        Intent intent = new Intent(action);
        if (!TextUtils.isEmpty(entryId)) {
            intent.putExtra("operate_entry_id", entryId);
            intent.putExtra("operate_entry_is_dir", isDir);
        }
        BroadcastIntent bIntent = new BroadcastIntent(intent);
        YNoteApplication ynote = YNoteApplication.getInstance();
        ynote.sendLocalBroadcast(bIntent);
    }

    /**
     * Returns true when the entry already sits under newParentID or was moved, and false when the
     * id is unknown or the target folder is missing or deleted. Directories only get a new parent
     * id. Notes also have their cached file moved to the path that matches the new notebook. The
     * broadcast and the log entries follow only a real move.
     */
    public static boolean moveYDocEntry(String entryId, String newParentID) {
        YNoteApplication ynote = YNoteApplication.getInstance();
        DataSource dataSource = ynote.getDataSource();
        YDocEntryMeta entryMeta = dataSource.getYDocEntryById(entryId);
        boolean successful = false;
        if (entryMeta != null) {
            String eId = entryMeta.getEntryId();
            String oldParent = entryMeta.getParentId();
            // 如果原来的父目录和新的目录一样 则不进行操作
            boolean noNeedMove = false;
            // An entry at the root (empty parent) counts as unmoved only when the target is also
            // empty. In that case it returns true with no toast, while a matching non-empty parent
            // shows a toast first.
            if (TextUtils.isEmpty(oldParent)) {
                noNeedMove = TextUtils.isEmpty(newParentID);
            } else {
                if (oldParent.equals(newParentID)) {
                    UIUtilities.showToast(ynote, R.string.ydoc_move_similar_dir);
                    noNeedMove = true;
                } else {
                    noNeedMove = false;
                }
            }
            if (noNeedMove) {
                successful = true;
            } else {
                dataSource.beginTransaction();
                try {
                    // 目标目录不存在时不移动，也不发送广播
                    if (!checkParentExistWhenUpdate(dataSource, newParentID)) {
                        // When the target is missing or deleted, the move stops here and returns
                        // false. The transaction ends without being marked successful, and no
                        // broadcast or log is sent.
                        return false;
                    }
                    // A missing notebook or note row is skipped silently, yet the transaction is
                    // still marked successful and the broadcast still goes out.
                    if (entryMeta.isDirectory()) {
                        NoteBook notebookMeta = dataSource.getNoteBookById(eId);
                        if (notebookMeta != null) {
                            notebookMeta.setParentID(newParentID);
                            dataSource.insertOrUpdateNoteBookMetaWithAdviseName(notebookMeta);
                        }
                    } else {
                        NoteMeta noteMeta = dataSource.getNoteMetaById(eId);
                        if (noteMeta != null) {
                            // 移动文件需要同步修改本地文件路径
                            String oldFilePath = dataSource.getNoteCache(noteMeta.getDomain())
                                    .getAbsolutePath(noteMeta.genRelativePath());
                            noteMeta.setNoteBook(newParentID);
                            String newFilePath = dataSource.getNoteCache(entryMeta.getDomain())
                                    .getAbsolutePath(noteMeta.genRelativePath());
                            // The file moves only after the meta row is written, the two paths
                            // differ and a cached file exists. A note never downloaded locally
                            // just gets its meta row updated.
                            if (dataSource.insertOrUpdateNoteMeta(noteMeta)) {
                                if (!oldFilePath.equals(newFilePath) && FileUtils.exist(oldFilePath)) {
                                    FileUtils.moveFile(oldFilePath, newFilePath);
                                }
                            }
                        }
                    }
                    // Reached only when no exception was thrown above, so a failing write leaves
                    // the transaction uncommitted and skips the broadcast and logs below.
                    dataSource.setTransactionSuccessful();

                    successful = true;
                } finally {
                    dataSource.endTransaction();
                }
                // broadcast update all.
                sendYDocEntryOperateBroadcastIntent("com.youdao.note.action.YDOC_ENTRY_UPDATED", eId, entryMeta.isDirectory());
                // logging
                YNoteApplication.getInstance().getLogRecorder().addTime(!entryMeta.isDirectory() ? "MoveFileTimes" : "MoveFolderTimes");
                // The local counter and the action log both use the directory flag to pick a
                // folder or file key.
                LogReporter.getInstance().addLog(LogType.ACTION, entryMeta.isDirectory() ? "MoveFolder" : "MoveFile");
            }
        }
        return successful;
    }

    /**
     * Toggles the favorite flag from its current value, without a transaction. Logs are written
     * only when adding a favorite. A note whose isMyData is false also gets the extra "MyShare"
     * log pair. The context is used only for the toast, and a null note does nothing.
     */
    public static void changeYDocFavoriteState(final Context context, NoteMeta noteMeta) {
        if (noteMeta != null) {
            YNoteApplication app = YNoteApplication.getInstance();
            DataSource dataSource = app.getDataSource();
            LogRecorder logRecorder = app.getLogRecorder();
            LogReporter logReporter = LogReporter.getInstance();
            boolean hasMarked = noteMeta.getIsFavorite();
            // The new value is the negation of the flag read just above. hasMarked keeps the old
            // value, which the branches below use.
            dataSource.markFavoriteNoteBook(noteMeta, !hasMarked);
            if (!hasMarked) {
                // 收藏成功
                logRecorder.addTime("FavFileTimes");
                logReporter.addLog(LogType.ACTION, "FavFile");
                if (!noteMeta.isMyData()) {
                    logRecorder.addTime("FavMyShareTimes");
                    logReporter.addLog(LogType.ACTION, "FavMyShare");
                }
                UIUtilities.showToast(context, R.string.favorite_note_added);
            } else {
                // 取消收藏成功
                UIUtilities.showToast(context, R.string.favorite_note_canceled);
            }
            // broadcast update all
            YdocUtils.sendYDocEntryOperateBroadcastIntent("com.youdao.note.action.YDOC_ENTRY_UPDATED", noteMeta.getNoteId(), false);
        }
    }

    /**
     * Flips encryption on the caller's entryMeta first and marks it dirty. It then applies the
     * same flipped value to the stored notebook or note row, inside one transaction. The toast
     * depends on the value before the flip: an entry that was encrypted shows the cancel message.
     */
    public static void changeYDocEntryPasswordState(final Context context, YDocEntryMeta entryMeta) {
        YNoteApplication app = YNoteApplication.getInstance();
        DataSource dataSource = app.getDataSource();
        if (entryMeta != null) {
            String eId = entryMeta.getEntryId();
            boolean encrypted = entryMeta.isEncrypted();
            entryMeta.setEncrypt(!encrypted);
            entryMeta.setDirty(true);
            String parentId = entryMeta.getParentId();
            dataSource.beginTransaction();
            try {
                // Only the stored row is moved to the mobile default folder when the parent is
                // gone. The caller's entryMeta keeps its old parent id.
                if (!checkParentExistWhenUpdate(dataSource, parentId)) {
                    parentId = app.getMobileDefaultFolderId();
                }
                if (entryMeta.isDirectory()) {
                    NoteBook meta = dataSource.getNoteBookById(eId);
                    if (meta != null) {
                        meta.setParentID(parentId);
                        // Derived from the value read before entryMeta was flipped, so the row and
                        // entryMeta end with the same flag.
                        meta.setEncrypted(encrypted ? false : true);
                        meta.setDirty(true);
                        dataSource.insertOrUpdateNoteBookMeta(meta);
                    }
                } else {
                    NoteMeta meta = dataSource.getNoteMetaById(eId);
                    if (meta != null) {
                        meta.setNoteBook(parentId);
                        meta.setEncrypted(encrypted ? false : true);
                        meta.setMetaDirty(true);
                        dataSource.insertOrUpdateNoteMeta(meta);
                    }
                }
                dataSource.setTransactionSuccessful();
            } finally {
                dataSource.endTransaction();
            }
            UIUtilities.showToast(context, encrypted ? R.string.cancel_succeed : R.string.set_succeed);
            // broadcast update all
            YdocUtils.sendYDocEntryOperateBroadcastIntent("com.youdao.note.action.YDOC_ENTRY_UPDATED", eId, entryMeta.isDirectory());
        }
    }

    /**
     * 变换离线标志
     */
    public static void changeYDocEntryOfflineState(YNoteActivity context, final YDocEntryMeta entryMeta) {
        if (entryMeta != null && entryMeta.isDirectory()) {
            YNoteApplication app = YNoteApplication.getInstance();
            DataSource dataSource = app.getDataSource();
            LogRecorder logRecorder = app.getLogRecorder();
            LogReporter logReporter = LogReporter.getInstance();
            String entryId = entryMeta.getEntryId();
            NoteBook meta = dataSource.getNoteBookById(entryId);
            // && binds before ||, so this is (not offline and first open) or (offline and first
            // close). An offline notebook while first open is still pending takes the else branch.
            if (!meta.isOffline() && app.isFirstOpenOfflineNoteBook() || meta.isOffline()
                    && app.isFirstCloseOfflineNoteBook()) {
                OfflineDownloadToastDialog dialog = new OfflineDownloadToastDialog();
                Bundle bundle = new Bundle();
                bundle.putSerializable("key_extra_notebook", meta);
                dialog.setArguments(bundle);
                dialog.show(context.getFragmentManager(), OfflineDownloadToastDialog.class.getSimpleName());
            } else {
                // Chosen from the state before the flip below: a notebook that was offline gets
                // the "stopped" message.
                int toastMsg;
                if (meta.isOffline()) {
                    toastMsg = R.string.offline_stopped;
                } else {
                    toastMsg = R.string.offline_started;
                }
                meta.setOffline(!meta.isOffline());
                String parentId = entryMeta.getParentId();
                dataSource.beginTransaction();
                try {
                    if (!checkParentExistWhenUpdate(dataSource, parentId)) {
                        meta.setParentID(app.getMobileDefaultFolderId());
                    }
                    dataSource.insertOrUpdateNoteBookMeta(meta);
                    dataSource.setTransactionSuccessful();
                } finally {
                    dataSource.endTransaction();
                }
                UIUtilities.showToast(context, toastMsg);
                // Read after the flip, so true here means offline was just turned on.
                if (meta.isOffline()) {
                    app.resetDownloadNotesFlag();

                    logRecorder.addTime("OpenOfflineTimes");
                    logReporter.addLog(LogType.ACTION, "OpenOffline");
                }
            }
        }
    }

    /**
     * Toggles whether a directory is stuck in the collection list: an existing stick row is
     * deleted, otherwise one is stored with the current time in milliseconds. No transaction is
     * used and no parent check is made. The broadcast directory flag is always true here because
     * of the guard.
     */
    public static void stickMyCollectionDirEntryOrNot(YNoteActivity context, final YDocEntryMeta entryMeta) {
        if ((entryMeta != null) && entryMeta.isDirectory()) {
            YNoteApplication app = YNoteApplication.getInstance();
            DataSource dataSource = app.getDataSource();
            String eId = entryMeta.getEntryId();
            if (dataSource.isEntrySticked(eId)) {
                dataSource.deleteMyCollectionStickEntryById(eId);
            } else {
                dataSource.insertOrUpdateMyCollectionStickEntry(eId, System.currentTimeMillis());
            }

            sendYDocEntryOperateBroadcastIntent("com.youdao.note.action.YDOC_ENTRY_UPDATED", eId, entryMeta.isDirectory());
        }
    }

    /**
     * Updates the name, dirty flag and modify time on the caller's entryMeta. Inside one
     * transaction it then updates the stored notebook or note row the same way, with a missing
     * parent replaced by the mobile default folder. The log recorder sees each changed row before
     * it is written, and the broadcast and action logs follow the commit.
     */
    public static void reNameYDocEntry(YDocEntryMeta entryMeta, String title) {
        DataSource dataSource = YNoteApplication.getInstance().getDataSource();
        if (entryMeta != null) {
            String eId = entryMeta.getEntryId();
            LogRecorder log = YNoteApplication.getInstance().getLogRecorder();
            long now = System.currentTimeMillis();
            entryMeta.setName(title);
            entryMeta.setDirty(true);
            entryMeta.setModifyTime(now);
            dataSource.beginTransaction();
            try {
                String parentId = entryMeta.getParentId();
                if (!checkParentExistWhenUpdate(dataSource, parentId)) {
                    parentId = YNoteApplication.getInstance().getMobileDefaultFolderId();
                }
                if (entryMeta.isDirectory()) {
                    NoteBook notebookMeta = dataSource.getNoteBookById(eId);
                    if (notebookMeta != null) {
                        notebookMeta.setParentID(parentId);
                        notebookMeta.setTitle(title);
                        notebookMeta.setDirty(true);
                        notebookMeta.setModifyTime(System.currentTimeMillis());
                        log.reNameNoteBook(notebookMeta);
                        dataSource.insertOrUpdateNoteBookMeta(notebookMeta);
                    }
                } else {
                    NoteMeta noteMeta = dataSource.getNoteMetaById(eId);
                    if (noteMeta != null) {
                        noteMeta.setNoteBook(parentId);
                        noteMeta.setTitle(title);
                        noteMeta.setMetaDirty(true);
                        noteMeta.setModifyTime(System.currentTimeMillis());
                        // A note keeps any transaction id it already has. A new id is generated
                        // only when it has none, and it is copied to entryMeta so that both
                        // objects agree.
                        if (TextUtils.isEmpty(noteMeta.getTransactionId())) {
                            String tranId = IdUtils.genTransactionId();
                            noteMeta.setTransactionId(tranId);
                            entryMeta.setTransactionId(tranId);
                        }
                        // The transaction time always mirrors the modify time just set, on both
                        // the note row and entryMeta.
                        noteMeta.setTransactionTime(noteMeta.getModifyTime());
                        entryMeta.setTransactionTime(noteMeta.getModifyTime());
                        log.updateNote(noteMeta);
                        dataSource.insertOrUpdateNoteMeta(noteMeta);
                    }
                }
                dataSource.setTransactionSuccessful();
            } finally {
                dataSource.endTransaction();
            }
            sendYDocEntryOperateBroadcastIntent("com.youdao.note.action.YDOC_ENTRY_UPDATED", eId, entryMeta.isDirectory());
            // logging
            YNoteApplication.getInstance().getLogRecorder().addTime(entryMeta.isDirectory() ? "RenameFolderTimes" : "RenameFileFile");
            LogReporter.getInstance().addLog(LogType.ACTION, entryMeta.isDirectory() ? "RenameFolder" : "RenameFile");
        }
    }

    /**
     * Returns false only for a null entry; in every other case it broadcasts and returns true. For
     * the user's own data it calls markDeleteNotebook or markDeleteNote and logs. For other data
     * only notes are removed, through deleteNoteById with the entry's domain, and directories are
     * left in place. No transaction wraps these calls.
     */
    public static boolean deleteYDocEntry(YDocEntryMeta entryMeta) {
        YNoteApplication app = YNoteApplication.getInstance();
        DataSource dataSource = app.getDataSource();
        boolean successful = false;
        if (entryMeta != null) {
            String eId = entryMeta.getEntryId();
            if (entryMeta.isMyData()) {
                if (entryMeta.isDirectory()) {
                    NoteBook meta = dataSource.getNoteBookById(eId);
                    if (meta != null) {
                        dataSource.markDeleteNotebook(meta);
                    }
                } else {
                    NoteMeta meta = dataSource.getNoteMetaById(eId);
                    if (meta != null) {
                        dataSource.markDeleteNote(meta);
                    }
                }
                app.getLogRecorder().addTime(entryMeta.isDirectory() ? "DeleteFolderTimes" : "DeleteFileTimes");
                LogReporter.getInstance().addLog(LogType.ACTION, entryMeta.isDirectory() ? "DeleteFolder" : "DeleteFile");
            } else {
                if (!entryMeta.isDirectory()) {
                    dataSource.deleteNoteById(entryMeta.getEntryId(), entryMeta.getDomain());
                }
            }
            // broadcast update msg
            sendYDocEntryOperateBroadcastIntent("com.youdao.note.action.YDOC_ENTRY_UPDATED", eId, entryMeta.isDirectory());
            successful = true;
        }
        return successful;
    }

    /**
     * requestCode null means startActivity, and any value means startActivityForResult. Only
     * android.app.Fragment is matched. A null host or any other type, including fragment classes
     * not derived from it, throws IllegalStateException.
     */
    public static void dispatchIntent(Object host, Intent intent, Integer requestCode) {
        if (host instanceof Fragment) {
            Fragment fragment = (Fragment) host;
            if (requestCode != null) {
                fragment.startActivityForResult(intent, requestCode);
            } else {
                fragment.startActivity(intent);
            }
        } else if (host instanceof Activity) {
            Activity activity = (Activity) host;
            if (requestCode != null) {
                activity.startActivityForResult(intent, requestCode);
            } else {
                activity.startActivity(intent);
            }
        } else if (host instanceof AbsLogicModule) {
            AbsLogicModule module = (AbsLogicModule) host;
            if (requestCode != null) {
                module.startActivityForResult(intent, requestCode);
            } else {
                module.startActivity(intent);
            }
        } else {
            throw new IllegalStateException("Host " + host + " is not supported dispatch intent yet");
        }
    }

    /**
     * Same as the full overload with a null action, which later clears the intent's action.
     */
    public static void intentViewEntryDetail(Object host, Context context, YDocEntryMeta entryMeta, String pageName, Integer requestCode) {
        intentViewEntryDetail(host, context, entryMeta, null, pageName, requestCode);
    }

    /**
     * Picks the viewer from the domain and, for files, from the name. All usage keys are gathered
     * in logList and reported in one addMultLogs call. That call runs even when no intent was
     * built, for an entry whose domain is neither note nor file.
     */
    public static void intentViewEntryDetail(Object host, Context context, YDocEntryMeta entryMeta, String action, String pageName, Integer requestCode) {
        LogRecorder logRecorder = YNoteApplication.getInstance().getLogRecorder();
        LogReporter logReporter = LogReporter.getInstance();
        List<String[]> logList = new ArrayList<String[]>();
        // Page names such as "dummy_tag_…" and "dummy_search_…" tell which list the entry was
        // opened from.
        if (pageName != null && pageName.startsWith("dummy_tag_")) {
            logRecorder.addTime("ViewFileFromTagTimes");
            logList.add(new String[]{"ViewFileFromTag"});
        }
        Intent intent = null;

        int domain = entryMeta.getDomain();
        if (domain == YDocEntrySchema.EntryDomain.DOMAIN_NOTE) {
            intent = new Intent(context, SingleNoteActivity.class);
            // The rest of the page name after the prefix becomes the search keyword:
            // "dummy_search_budget" gives "budget".
            if (pageName != null && pageName.startsWith("dummy_search_")) {
                intent.putExtra("keyword", pageName.substring("dummy_search_".length()));
            }
            if (!entryMeta.isMyData()) {
                logRecorder.addTime("ViewMyShareTimes");
                logList.add(new String[]{"ViewMyShare"});
            }
            logRecorder.addViewNoteTimes();
            logList.add(new String[]{"ViewNote"});
            // Only the all-notes and headline pages add an extra total or latest counter. Other
            // page names add none.
            if ("dummy_all_id".equals(pageName)) {
                logRecorder.addTotalViewNoteTimes();
                logList.add(new String[]{"TotalViewNote"});
            } else if ("dummy_headline_id".equals(pageName)) {
                // 打开最新页
                logRecorder.addLatestViewNoteTimes();
                logList.add(new String[]{"LatestViewNote"});
            }
        } else if (domain == YDocEntrySchema.EntryDomain.DOMAIN_FILE) {
            String entryName = entryMeta.getName();
            // Images take their own branch and skip the "ViewFile" log, while every other file
            // name goes through the type checks below.
            if (FileUtils.isImage(entryName)) {
                intent = new Intent(context, YDocImageFileViewerActivity.class);
                logRecorder.addViewPicTimes();
                logList.add(new String[]{"ViewPic"});
                if ("dummy_all_id".equals(pageName)) {
                    logList.add(new String[]{"TotalViewFileAndPic"});
                } else if ("dummy_headline_id".equals(pageName)) {
                    // 打开最新页
                    logList.add(new String[]{"LatestViewFileAndPic"});
                }
            } else {
                // The checks run in order and the first true one picks the viewer. Names that
                // match none open YDocFileViewerActivity. Office, scan and generic files add no
                // type-specific log.
                if (FileUtils.isPDFFile(entryName)) {
                    intent = new Intent(context, YDocPDFViewerActivity.class);
                    logRecorder.addTime("ViewPDFTimes");
                    logList.add(new String[]{"ViewPDF"});
                } else if (FileUtils.isOfficeFile(entryName)) {
                    intent = new Intent(context, YDocOfficeViewerActivity.class);
                } else if (FileUtils.isMarkDownFile(entryName)) {
                    intent = new Intent(context, YDocMarkdownViewerActivity.class);
                    logRecorder.addTime("ViewMarkdownTimes");
                    logList.add(new String[]{"ViewMarkdown"});
                } else if (FileUtils.isCodeHighlightingFile(entryName)) {
                    intent = new Intent(context, YDocCodeHighlightViewerActivity.class);
                    logRecorder.addTime("ViewJSTimes");
                    logList.add(new String[]{"ViewJS"});
                } else if (FileUtils.isShorthandFile(entryName)) {
                    intent = new Intent(context, YDocShorthandActivity.class);
                    logRecorder.addTime("ASROpenNoteTimes");
                    logList.add(new String[]{"ASROpenNote"});
                } else if (FileUtils.isScanFile(entryName)) {
                    intent = new Intent(context, YDocScanViewerActivity.class);
                } else {
                    intent = new Intent(context, YDocFileViewerActivity.class);
                }
                logRecorder.addViewFileTimes();
                logList.add(new String[]{"ViewFile"});
                if ("dummy_all_id".equals(pageName)) {
                    logList.add(new String[]{"TotalViewFileAndPic"});
                } else if ("dummy_headline_id".equals(pageName)) {
                    // 打开最新页
                    logList.add(new String[]{"LatestViewFileAndPic"});
                }
            }
            // Added for images and for all other files alike.
            logList.add(new String[]{"ViewFileAndPic"});
        }
        // Added for every domain, including one that built no intent.
        logList.add(new String[]{"ViewAllFile"});
        logReporter.addMultLogs(LogType.ACTION, logList);
        // When the domain is neither note nor file, no activity is started.
        if (intent != null) {
            intent.setAction(action);
            // Every viewer receives the entry id as "noteid" and its parent folder as "noteBook".
            intent.putExtra("noteid", entryMeta.getEntryId());
            intent.putExtra("noteBook", entryMeta.getParentId());
            dispatchIntent(host, intent, requestCode);
        }
    }

    /**
     * Opens the folder list in pick mode for moving several entries. The filter object is passed
     * through as "select_folder_filter".
     */
    public static void intentMoveEntries(Object host, Context context, Serializable filter, Integer requestCode) {
        Intent intent = new Intent(context, NotesListActivity.class);
        intent.setAction("action_move_entries");
        intent.putExtra("select_folder_filter", filter);
        intent.putExtra("justSelect", true);
        dispatchIntent(host, intent, requestCode);
    }

    /**
     * action must not be null, since it is compared with equals. Third-party and multi-image
     * creation both go to ActionSendActivity. Any action not listed falls through to
     * TextNoteActivity with that action kept.
     */
    public static void intentNewNote(Object host, Context context, String parent, Integer requestCode, String action) {
        Intent intent;
        if (action.equals("com.youdao.note.action.CREATE_THIRD_PARTY")) {
            intent = new Intent(context, ActionSendActivity.class);
            intent.setAction("com.youdao.note.action.CREATE_THIRD_PARTY");
        } else if (action.equals("com.youdao.note.action.CREATE_SCAN_TEXT")) {
            intent = new Intent(context, YDocScanNoteActivity.class);
            intent.setAction("com.youdao.note.action.CREATE_SCAN_TEXT");
        } else if (action.equals("com.youdao.note.action.CREATE_MULTI_IMAGE")) {
            intent = new Intent(context, ActionSendActivity.class);
            intent.setAction("com.youdao.note.action.CREATE_MULTI_IMAGE");
        } else if (action.equals("com.youdao.note.action.CREATE_MARKDOWN_FILE")) {
            intent = new Intent(context, YDocMarkdownCreaterActivity.class);
            intent.setAction(action);
        } else if (action.equals("com.youdao.note.action.CREATE_SHORTHAND_FILE")) {
            intent = new Intent(context, YDocShorthandActivity.class);
            intent.setAction(action);
        } else {
            intent = new Intent(context, TextNoteActivity.class);
            intent.setAction(action);
        }
        intent.putExtra("noteBook", parent);
        dispatchIntent(host, intent, requestCode);
    }

    /**
     * Same as intentSelectNoteBook except that "justSelect" is not set.
     */
    public static void intentMoveFile(Object host, Context context, String id, Integer requestCode) {
        Intent intent = new Intent(context, NotesListActivity.class);
        intent.setAction("action_move");
        intent.putExtra("directory", id);
        dispatchIntent(host, intent, requestCode);
    }

    /**
     * Adds "justSelect" = true to the "action_move" folder list starting at the given directory.
     */
    public static void intentSelectNoteBook(Object host, Context context, String id, Integer requestCode) {
        Intent intent = new Intent(context, NotesListActivity.class);
        intent.setAction("action_move");
        intent.putExtra("directory", id);
        intent.putExtra("justSelect", true);
        dispatchIntent(host, intent, requestCode);
    }

    /**
     * The only builder here that goes through YDocDispatchActivity.
     */
    public static void intentTag(Object host, Context context, Integer requestCode) {
        Intent intent = new Intent(context, YDocDispatchActivity.class);
        intent.setAction("action_tag");
        dispatchIntent(host, intent, requestCode);
    }

    /**
     * This builder and the two after it open the same NotesListActivity and differ only in the
     * action string.
     */
    public static void intentFavorite(Object host, Context context, Integer requestCode) {
        Intent intent = new Intent(context, NotesListActivity.class);
        intent.setAction("action_open_favorite");
        dispatchIntent(host, intent, requestCode);
    }

    public static void intentMyShared(Object host, Context context, Integer requestCode) {
        Intent intent = new Intent(context, NotesListActivity.class);
        intent.setAction("action_open_my_shared");
        dispatchIntent(host, intent, requestCode);
    }

    public static void intentCollection(Object host, Context context, Integer requestCode) {
        Intent intent = new Intent(context, NotesListActivity.class);
        intent.setAction("action_open_my_collection");
        dispatchIntent(host, intent, requestCode);
    }

    /**
     * requestCode is a primitive int here, so it is always boxed and the password screen always
     * starts for a result. The entry name is passed as the title extra.
     */
    public static void intentVerifyReadingPassword(Object host, Context context, YDocEntryMeta entryMeta, int requestCode, boolean shouldPutOnTop) {
        Intent intent = new Intent(context, ReadingPasswordActivity.class);
        intent.setAction("com.youdao.note.action.VERIFY_READING_PASSWORD");
        intent.putExtra(ReadingPasswordActivity.sReadPasswordTitleName, entryMeta.getName());
        intent.putExtra("shouldPutOnTop", shouldPutOnTop);
        dispatchIntent(host, intent, requestCode);
    }

    /**
     * The three pseudo-folders (my shared, favorites, collection) use YDocSearchActivity, and
     * every other id, including root, uses the global search. FLAG_ACTIVITY_CLEAR_TOP makes an
     * existing instance of that search activity in the task come to the front, and activities
     * above it are removed.
     */
    public static void intentSearch(Object host, Context context, String dirId, Integer requestCode) {
        boolean pick = TextUtils.equals(dirId, "dummy_my_shared_id") || TextUtils.equals(dirId, "dummy_favorite_id") || TextUtils.equals(dirId, "dummy_collection_id");
        Intent intent = new Intent(context,
                pick ? YDocSearchActivity.class : YDocGlobalSearchAcitivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("directory", dirId);
        dispatchIntent(host, intent, requestCode);
    }

    /**
     * Folder id and title travel as "directory" and "title".
     */
    public static void intentOpenFolder(Object host, Context context, String dirId, String title, Integer requestCode) {
        Intent intent = new Intent(context, NotesListActivity.class);
        intent.setAction("action_open_folder");
        intent.putExtra("directory", dirId);
        intent.putExtra("title", title);
        dispatchIntent(host, intent, requestCode);
    }

    /**
     * Starts the reading-password screen in set mode, with no entry extras.
     */
    public static void intentSetReadingPassword(Object host, Context context, Integer requestCode) {
        Intent intent = new Intent(context, ReadingPasswordActivity.class);
        intent.setAction("com.youdao.note.action.SET_READING_PASSWORD");
        dispatchIntent(host, intent, requestCode);
    }

    /**
     * The tag id travels in the same "directory" extra that folders use.
     */
    public static void intentOpenTag(Object host, Context context, String tagId, String title, Integer requestCode) {
        Intent intent = new Intent(context, NotesListActivity.class);
        intent.setAction("action_open_tag");
        intent.putExtra("directory", tagId);
        intent.putExtra("title", title);
        dispatchIntent(host, intent, requestCode);
    }

    /**
     * Only the empty string is the root, so null is not treated as root here.
     */
    public static boolean isRootDir(String dirId) {
        return "".equals(dirId);
    }

    /**
     * Root id shared by isRootDir, checkHasEncryptParentToRoot and the parent checks.
     */
    public static String getRootDirID() {
        return "";
    }

    /**
     * 是否有加密子目录
     */
    public static boolean checkHasEncryptedChild(DataSource dataSource, String dirId) {
        boolean encrypt = dataSource.hasEncryptedEntries(dirId);
        if (!encrypt) {
            List<NoteBook> dirList = dataSource.getNoteBooksByParentID(dirId);
            if (dirList != null && dirList.size() > 0) {
                for (NoteBook dir : dirList) {
                    encrypt = checkHasEncryptedChild(dataSource, dir.getNoteBookId());
                    if (encrypt) {
                        break;
                    }
                }
            }
        }
        return encrypt;
    }

    /**
     * 检查父目录完整链路是否有加密目录
     */
    public static boolean checkHasEncryptParentToRoot(DataSource dataSource, YDocEntryMeta entryMeta) {
        return checkHasEncryptParent(dataSource, entryMeta, getRootDirID());
    }

    /**
     * 检测实体完整链路是否有加密目录
     */
    public static boolean checkHasEncryptParent(DataSource dataSource, YDocEntryMeta entryMeta, String topFolderId) {
        if (entryMeta != null) {
            String parent = entryMeta.getParentId();
            if (topFolderId == null || isDummyEntryId(topFolderId)) {
                topFolderId = getRootDirID();
            }
            while (!TextUtils.isEmpty(parent) && !topFolderId.equals(parent)) {
                YDocEntryMeta parentEntryMeta = dataSource.getYDocEntryById(parent);
                if (parentEntryMeta != null) {
                    if (parentEntryMeta.isEncrypted()) {
                        return true;
                    }
                    parent = parentEntryMeta.getParentId();
                } else {
                    parent = null;
                }
            }
        }
        return false;
    }

    /**
     * True when the folder itself or any ancestor up to root is encrypted. A null folder gives
     * false, and a folder with no entry row is judged by its own flag only.
     */
    public static boolean isEncryptedDir(NoteBook dirMeta) {
        DataSource dataSource = YNoteApplication.getInstance().getDataSource();
        boolean encrypted = dirMeta != null ? dirMeta.isEncrypted() : false;
        if (!encrypted && dirMeta != null) {
            YDocEntryMeta entryMeta = dataSource.getYDocEntryById(dirMeta.getNoteBookId());
            if (entryMeta != null) {
                encrypted = checkHasEncryptParentToRoot(dataSource, entryMeta);
            }
        }
        return encrypted;
    }

    /**
     * Walks notebook parents upward until one is offline, returning true. A missing or deleted
     * parent ends the walk with false. meta itself is not examined and must not be null.
     */
    public static boolean checkHasOfflineParent(DataSource dataSource, NoteBook meta) {
        String parent = meta.getParentID();
        boolean result = false;
        while (!TextUtils.isEmpty(parent)) {
            NoteBook pmeta = dataSource.getNoteBookById(parent);
            if (pmeta != null && !pmeta.isDeleted()) {
                if (pmeta.isOffline()) {
                    result = true;
                    break;
                }
                parent = pmeta.getParentID();
            } else {
                parent = null;
            }
        }
        return result;
    }

    /**
     * An empty title gives the placeholder string plus the time from StringUtils.getHMSTime plus
     * ".note". A non-empty title just gets ".note", so "Plan" becomes "Plan.note".
     */
    public static String formatTitle(Context context, String title) {
        return TextUtils.isEmpty(title) ? String.format(NOTE_TITLE_FORMATTER,
                context.getString(R.string.empty_title), StringUtils.getHMSTime()) : String.format(NOTE_TITLE_FORMATTER, title, "");
    }

    /**
     * Removes only a trailing ".note"; lastIndexOf finds that final dot, so "a.b.note" becomes
     * "a.b". Titles without it are returned unchanged, and null stays null.
     */
    public static String getShowingNoteTitleInViewOrEditPage(String title) {
        if (!TextUtils.isEmpty(title) && title.endsWith(YDOC_NOTE_EXTENSION)) {
            int endPos = title.lastIndexOf(".");
            title = title.substring(0, endPos);
        }
        return title;
    }

    /**
     * 获取目录的标题
     */
    public static String resolveDirEntryTitle(String entryId) {
        YNoteApplication ynote = YNoteApplication.getInstance();
        String entryTitle = null;
        if (TextUtils.isEmpty(entryId) || "dummy_headline_id".equals(entryId)) {
            entryTitle = ynote.getResources().getString(R.string.root_dir_name);
        } else if ("dummy_favorite_id".equals(entryId)) {
            entryTitle = ynote.getResources().getString(R.string.favorite_notebook);
        } else if ("dummy_my_shared_id".equals(entryId)) {
            entryTitle = ynote.getResources().getString(R.string.my_shared);
        } else if ("dummy_collection_id".equals(entryId)) {
            entryTitle = ynote.getResources().getString(R.string.my_collection);
        } else {
            YDocEntryMeta checkMeta = ynote.getDataSource().getYDocEntryById(entryId);
            if (checkMeta != null) {
                entryTitle = checkMeta.getName();
            }
        }
        return entryTitle;
    }

    /**
     * 判断ID是否为常量
     */
    public static boolean isConstantEntryId(String id) {
        return id == null || id.equals(getRootDirID()) || id.startsWith("dummy_");
    }


    /**
     * Narrower than isConstantEntryId: null and the root give false.
     */
    public static boolean isDummyEntryId(String id) {
        return id != null && id.startsWith("dummy_");
    }

    /**
     * 更新目录是否存在
     */
    public static boolean checkParentExistWhenUpdate(DataSource dataSource, String id) {
        boolean parentExist = true;
        if (!isRootDir(id)) {
            NoteBook noteBook = dataSource.getNoteBookById(id);
            if (noteBook == null || noteBook.isDeleted()) {
                parentExist = false;
            }
        }
        return parentExist;
    }
}
