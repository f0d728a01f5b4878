/*
 * Opens the note that a shortcut intent points to; the intent carries a note id and a user id.
 * dispatchNote finishes early when the user id is missing or the note is already the current one.
 * Otherwise checkShortcutIntent runs login, ownership and deletion checks, and dispatchIntent then
 * picks a viewer activity from the note's domain and file name. A login detour returns through
 * onActivityResult, which starts a sync and re-runs the checks. Each path ends in finish(), the
 * login detour only after its result arrives.
 */
package com.youdao.note.activity2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.youdao.corp.R;
import com.youdao.note.activity2.delegate.SyncbarDelegate;
import com.youdao.note.data.NoteMeta;
import com.youdao.note.utils.LaunchUtils;
import com.youdao.note.utils.UIUtilities;
import com.youdao.note.utils.io.FileUtils;

public class ShortcutActivity extends YNoteActivity {
    private NoteMeta mNoteMeta;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dispatchNote(savedInstanceState);
    }

    /**
     * Looks up the note before branching. A null noteid skips the already-open test and goes on to
     * the checks.
     */
    public void dispatchNote(Bundle instance) {
        Intent intent = getIntent();
        String noteId = intent.getStringExtra("noteid");
        mNoteMeta = mDataSource.getNoteMetaById(noteId);
        if (intent.hasExtra("user_id")) {
            if (null != noteId && noteId.equals(mYNote.getCurrentNoteId())) {
                finish();
            } else {
                checkShortcutIntent(intent);
            }
        } else {
            finish();
        }
    }

    private void checkShortcutIntent(Intent intent) {
        String noteId = intent.getStringExtra("noteid");
        // onActivityResult calls this method directly after a login, so the id and note are looked
        // up again against the store's current state.
        mNoteMeta = mDataSource.getNoteMetaById(noteId);
        if (intent.hasExtra("user_id")) {
            if (null != noteId && noteId.equals(mYNote.getCurrentNoteId())) {
                finish();
                return;
            }
            // The literal "unlogin@unlogin" user id passes the ownership test below for any
            // current user. Any other id must equal mYNote.getUserId_2().
            String shortcutUsrId = intent.getStringExtra("user_id");
            // 曾经登录但当前未登录时，先进入登录
            if (mYNote.isEverLogin() && !mYNote.isLogin()) {
                Intent loginIntent = new Intent(this, LoginActivity.class);
                startActivityForResult(loginIntent, ActivityConsts.REQUEST_CODE.LOGIN_FOR_SHORTCUT);
                return;
            }
            // 校验用户的快捷方式的用户权限，如果快捷方式所指向的笔记不是当前用户所拥有，则取消启动
            if (!shortcutUsrId.equals(mYNote.getUserId_2())
                    && !shortcutUsrId.equals("unlogin@unlogin")) {
                UIUtilities.showToast(mYNote, R.string.note_not_belongto_cur_user);
                finish();
                LaunchUtils.bringTopActivityToFront(ShortcutActivity.this);
                return;
            }
            // 校验要查看的文档是否已被删除
            if (mNoteMeta == null) {
                UIUtilities.showToast(mYNote, R.string.note_has_been_deleted);
                finish();
                LaunchUtils.bringTopActivityToFront(ShortcutActivity.this);
                return;
            }
        }
        // An intent without user_id would skip all three checks, but dispatchNote only calls this
        // method when the extra is present.
        dispatchIntent();
    }

    /**
     * DOMAIN_NOTE opens SingleNoteActivity. DOMAIN_FILE_DIR picks a viewer from the title, testing
     * image, PDF, office, markdown, code, shorthand and scan in that order; the first match wins,
     * and the generic file viewer is the fallback. Any other domain, or a null note, starts
     * nothing. The activity finishes in every case.
     */
    private void dispatchIntent() {
        if (mNoteMeta != null) {
            Intent intent = null;
            if (mNoteMeta.getDomain() == NoteMeta.DOMAIN_NOTE) {
                intent = new Intent(this, SingleNoteActivity.class);
            } else if (mNoteMeta.getDomain() == NoteMeta.DOMAIN_FILE_DIR) {
                String fileName = mNoteMeta.getTitle();
                if (FileUtils.isImage(fileName)) {
                    intent = new Intent(this, YDocImageFileViewerActivity.class);
                } else if (FileUtils.isPDFFile(fileName)) {
                    intent = new Intent(this, YDocPDFViewerActivity.class);
                } else if (FileUtils.isOfficeFile(fileName)) {
                    intent = new Intent(this, YDocOfficeViewerActivity.class);
                } else if (FileUtils.isMarkDownFile(fileName)) {
                    intent = new Intent(this, YDocMarkdownViewerActivity.class);
                }else if (FileUtils.isCodeHighlightingFile(fileName)) {
                    intent = new Intent(this, YDocCodeHighlightViewerActivity.class);
                } else if (FileUtils.isShorthandFile(fileName)) {
                    intent = new Intent(this, YDocShorthandActivity.class);
                } else if (FileUtils.isScanFile(fileName)) {
                    intent = new Intent(this, YDocScanViewerActivity.class);
                } else {
                    intent = new Intent(this, YDocFileViewerActivity.class);
                }
            }
            if (intent != null) {
                intent.putExtra("noteid", mNoteMeta.getNoteId());
                // Each viewer receives the note id, is_check_parent_status set to true and the
                // shortcut action string.
                intent.putExtra("is_check_parent_status", true);
                intent.setAction("com.youdao.shortcut.action");
                startActivity(intent);
            }
        }
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After a successful login a sync starts unless one is already running. If no note was
        // found yet, the same intent is relaunched from mYNote as a fresh ShortcutActivity and
        // this one finishes, so the whole lookup starts over. If the note exists, the checks
        // re-run in place. A cancelled login just finishes.
        switch (requestCode) {
        case ActivityConsts.REQUEST_CODE.LOGIN_FOR_SHORTCUT:
            if (Activity.RESULT_OK == resultCode) {

                SyncbarDelegate synBarDelegate = getDelegate(SyncbarDelegate.class);
                // 登录成功后开始同步
                if (null != synBarDelegate && !synBarDelegate.isSyncing()) {
                    synBarDelegate.startSync(false);
                }

                if (mNoteMeta == null) {
                    Intent intent = getIntent();
                    intent.setClass(mYNote, ShortcutActivity.class);
                    mYNote.startActivity(intent);
                    finish();
                } else {
                    checkShortcutIntent(getIntent());
                }
            } else {
                finish();
            }
            break;

        default:
            super.onActivityResult(requestCode, resultCode, data);
            break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The up button also routes here. The top activity is brought forward before the default
        // back handling finishes this one.
        LaunchUtils.bringTopActivityToFront(ShortcutActivity.this);
        super.onBackPressed();
    }
}
