/*
 * Saves shared text or a clipped link as a new note. Content that is a bare http link goes to a
 * server clipping task when the network is up; anything else is stored locally as it is. Every
 * local store goes through saveNote, which builds the Note and its metadata, inserts it through
 * the application data source and broadcasts a new-entry event. The async variants run the task in
 * the background and may broadcast a save-completed intent; the sync variants run it on the
 * calling thread and never send that broadcast. Toasts and an optional callback report each
 * outcome.
 */
package com.youdao.note.utils.note;

import android.content.Intent;
import android.text.TextUtils;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.data.MailMasterData;
import com.youdao.note.data.Note;
import com.youdao.note.data.NoteMeta;
import com.youdao.note.data.WebClippingData;
import com.youdao.note.task.network.MailMasterWebClippingTask;
import com.youdao.note.task.network.WebClippingTask;
import com.youdao.note.utils.IdUtils;
import com.youdao.note.utils.StringUtils;
import com.youdao.note.utils.UIUtilities;
import com.youdao.note.utils.editor.HTMLUtils;
import com.youdao.note.utils.io.FileUtils;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NoteSaver {

    /**
     * For each save, onSuccess or onFailed is called once, and only when the caller passed a
     * callback.
     */
    public static interface NoteSaverCallback {
        public void onSuccess();
        public void onFailed();
    }

    /**
     * Application singleton, taken when the class loads and shared by all methods for network
     * state, toasts, broadcasts and the data source.
     */
    private static YNoteApplication mYnote = YNoteApplication.getInstance();
    /**
     * Markers that identify text shared from a browser; matching any one of them is enough.
     */
    private static final String[] BROWSER_TEXTS = { "UC浏览器", "手机QQ浏览器", "360安全浏览器手机版", "百度手机浏览器", "傲游手机浏览器", "sc.qq.com"};
    /**
     * The reluctant group captures from the first <h4> up to the nearest </h4>, so the capture can
     * still contain an inner opening <h4>, which getTitleFromHtmlData strips.
     */
    private static Pattern pattern = Pattern.compile("<h4>(.+?)</h4>");

    public static boolean isBrowseIntent(String content) {
        if (TextUtils.isEmpty(content))
            return false;
        else {
            boolean flag = false;
            for (int i = 0; i < BROWSER_TEXTS.length; i++) {
                if (content.contains(BROWSER_TEXTS[i])) {
                    flag = true;
                    break;
                }
            }

            if (flag && (content.indexOf("http") <= 80)) {
                return true;
            }
            else {
                return false;
            }
        }
    }

    public static void smartSaveBasedOnContent(String content) {
        smartSaveBasedOnContent(content, null);
    }

    /**
     * The title is the first h4 heading; if the content is itself a link, the trimmed link;
     * otherwise a default title.
     */
    public static void smartSaveBasedOnContent(String content, String folderKey) {
        String title = getTitleFromHtmlData(content);
        smartSaveBasedOnContent(title, content, folderKey, null);
    }

    public static void smartSaveBasedOnContent(String title, String content, NoteSaverCallback callback) {
        smartSaveBasedOnContent(title, content, null, callback);
    }

    /**
     * Content must be non-null, because isLink trims it. Offline links fall through to localSave
     * and are stored as plain text.
     */
    public static void smartSaveBasedOnContent(String title, String content, String folderKey, NoteSaverCallback callback) {
        if (isLink(content) && mYnote.isNetworkAvailable()) {
            serverSave(title, content, folderKey, true, callback);
        } else {
            localSave(title, content, folderKey, true, callback);
        }
    }

    public static void syncSmartSaveBasedOnContent(String content) {
        syncSmartSaveBasedOnContent(content, null);
    }

    public static void syncSmartSaveBasedOnContent(String content, String folderKey) {
        String title = getTitleFromHtmlData(content);
        syncSmartSaveBasedOnContent(title, content, folderKey, null);
    }

    /**
     * Same routing as the async version, but async=false makes serverSave use syncExecute and
     * suppresses the save-completed broadcast.
     */
    public static void syncSmartSaveBasedOnContent(String title, String content, String folderKey, NoteSaverCallback callback) {
        if (isLink(content) && mYnote.isNetworkAvailable()) {
            serverSave(title, content, folderKey, false, callback);
        } else {
            localSave(title, content, folderKey, false, callback);
        }
    }

    public static void serverSave(final String title, final String content, final String folderKey, final boolean async, final NoteSaverCallback callback) {
        WebClippingTask task = new WebClippingTask(title, content, folderKey) {

            @Override
            protected void onFailed(Exception exception) {
                super.onFailed(exception);
                // When clipping fails, the raw content is still saved locally. The failure toast
                // is shown either way, and the callback reports whether the local save worked.
                boolean saved = saveNote(title, content, folderKey);
                UIUtilities.showToastInServiceIfNeed(mYnote, R.string.save_note_to_default_notebook_failed);
                if (callback != null) {
                    if (saved) {
                        callback.onSuccess();
                    } else {
                        callback.onFailed();
                    }
                }
            }

            @Override
            protected void onSucceed(WebClippingData webClippingData) {
                super.onSucceed(webClippingData);
                // Any type other than "true" means the server did not keep the clip, so a local
                // copy is saved. Only a failed local save ends the call with onFailed.
                if (!webClippingData.getType().equals("true")) {
                    if (!saveNote(title, content, folderKey)) {
                        UIUtilities.showToastInServiceIfNeed(mYnote, R.string.save_note_to_default_notebook_failed);
                        if (callback != null) {
                            callback.onFailed();
                        }
                        return;
                    }
                }
                // A non-empty folderKey selects the "already saved" message; otherwise the
                // default-notebook success message is shown.
                if (!TextUtils.isEmpty(folderKey))
                    UIUtilities.showToastInServiceIfNeed(mYnote, R.string.webclip_already_saved);
                else {
                    UIUtilities.showToastInServiceIfNeed(mYnote, R.string.save_note_to_default_notebook_succeed);
                }
                // The completion broadcast needs both the async path and auto sync being allowed
                // right now.
                if (isAutoSyncAvailable() && async) {
                    Intent intent = new Intent("com.youdao.note.action.ACTION_SAVE_NOTE_COMPLETED");
                    mYnote.sendBroadcast(intent);
                }
                if (callback != null) {
                    callback.onSuccess();
                }
            }
        };
        // The "saving" toast is shown before the task starts, so in the sync case it always comes
        // before the outcome toast.
        UIUtilities.showToastInServiceIfNeed(mYnote, R.string.is_saving);
        if (async) {
            task.execute();
        } else {
            task.syncExecute();
        }
    }

    /**
     * Unlike the text variant, this has no local fallback: a failed task or a false result both
     * end in onFailed.
     */
    public static void serverSave(MailMasterData data, final boolean async, final NoteSaverCallback callback) {
        MailMasterWebClippingTask task = new MailMasterWebClippingTask(data) {

            @Override
            protected void onFailed(Exception exception) {
                UIUtilities.showToastInServiceIfNeed(mYnote, R.string.save_note_to_default_notebook_failed);
                if (callback != null) {
                    callback.onFailed();
                }
            }

            @Override
            protected void onSucceed(Boolean result) {
                if (result) {
                    UIUtilities.showToastInServiceIfNeed(mYnote, R.string.webclip_already_saved);
                    if (isAutoSyncAvailable() && async) {
                        Intent intent = new Intent("com.youdao.note.action.ACTION_SAVE_NOTE_COMPLETED");
                        mYnote.sendBroadcast(intent);
                    }
                    if (callback != null) {
                        callback.onSuccess();
                    }
                } else {
                    UIUtilities.showToastInServiceIfNeed(mYnote, R.string.save_note_to_default_notebook_failed);
                    if (callback != null) {
                        callback.onFailed();
                    }
                }
            }
        };
        UIUtilities.showToastInServiceIfNeed(mYnote, R.string.is_saving);
        if (async) {
            task.execute();
        } else {
            task.syncExecute();
        }
    }

    private static boolean isAutoSyncAvailable() {
        // Auto sync is allowed when it is enabled and either is not limited to Wi-Fi or Wi-Fi is
        // up. For example, enabled plus Wi-Fi-only while on mobile data gives false.
        return (mYnote.isAutoSyncEnable() && (!mYnote.syncOnlyUnderWifi() || mYnote.isWifiAvailable()));
    }

    public static void localSave(String title, String content, String folderKey, boolean async, NoteSaverCallback callback) {
        // A failed local save stops here, so no success toast, broadcast or onSuccess follows.
        if (!saveNote(title, content, folderKey)) {
            UIUtilities.showToastInServiceIfNeed(mYnote, R.string.save_note_to_default_notebook_failed);
            if (callback != null) {
                callback.onFailed();
            }
            return;
        }
        if (!TextUtils.isEmpty(folderKey))
            UIUtilities.showToastInServiceIfNeed(mYnote, R.string.webclip_already_saved);
        else {
            UIUtilities.showToastInServiceIfNeed(mYnote, R.string.save_note_to_default_notebook_succeed);
        }
        if (isAutoSyncAvailable() && async) {
            Intent intent = new Intent("com.youdao.note.action.ACTION_SAVE_NOTE_COMPLETED");
            mYnote.sendBroadcast(intent);
        }
        if (callback != null) {
            callback.onSuccess();
        }
    }

    private static boolean isLink(String content) {
        content = content.trim();
        return content.startsWith("http") && !content.contains(" ");
    }

    private static String getTitleFromHtmlData(String content) {
        content = content.trim();
        if (!isLink(content)) {
            Matcher m = pattern.matcher(content);
            if (m.find()) {
                String ans = m.group(1);
                // For example, "<h4>A<h4>B</h4>" captures "A<h4>B"; cutting after the last inner
                // <h4> leaves "B".
                int index = ans.lastIndexOf("<h4>");
                if (index != -1) {
                    ans = ans.substring(index + "<h4>".length());
                }
                content = ans;
            } else {
                // With no h4 heading, YdocUtils builds a default title from a null argument.
                content = YdocUtils.formatTitle(mYnote, null);
            }
        }
        return content;
    }

    private static boolean saveNote(String title, String body, String folderKey) {
        // Title and body are both adjusted for the target folder key before anything is stored.
        String formattedTitle = StringUtils.formatTitleByFolderKey(title, folderKey);
        body = StringUtils.formatBodyByFolderKey(body, folderKey);
        Note note = new Note(false);
        note.setBody(body);
        note.setTitle(formattedTitle);
        NoteMeta noteMeta = note.getNoteMeta();
        // The summary is extracted from the formatted body with a limit of 100.
        String summary = HTMLUtils.extractSummary(body, 100);
        noteMeta.setSummary(summary);
        String folderId;
        // An explicit folder key is resolved to its folder id; without one, the note goes to the
        // mobile default folder.
        if (!TextUtils.isEmpty(folderKey))
            folderId = FileUtils.getFolderIdByFolderKey(folderKey);
        else
            folderId = mYnote.getMobileDefaultFolderId();
        // The local and server notebooks get the same id, and the dirty flag marks the note as not
        // yet uploaded.
        noteMeta.setNoteBook(folderId);
        noteMeta.setServerNoteBook(folderId);
        noteMeta.setDirty(true);
        noteMeta.setModifyTime(System.currentTimeMillis());
        noteMeta.setTransactionId(IdUtils.genTransactionId());
        // The transaction time is set equal to the modify time recorded just above.
        noteMeta.setTransactionTime(noteMeta.getModifyTime());
        // The length is the body's byte count in the platform default charset, not its character
        // count.
        noteMeta.setLength(note.getBody().getBytes().length);

        try {
            // An IOException is passed to checkException and returns false, so callers show the
            // failure toast. The new-entry broadcast is sent only after a successful insert.
            mYnote.getDataSource().insertOrUpdateNote(note, null);
        } catch (IOException e) {
            UIUtilities.checkException(mYnote, e);
            return false;
        }
        YdocUtils.sendYDocEntryOperateBroadcastIntent("com.youdao.note.action.NEW_ENTRY_SAVED", noteMeta.getNoteId(), false);
        return true;
    }
}
