/*
 * Lets the user email a note, with an optional snapshot preview, to at most three addresses.
 * onCreate reads the note id and snapshot bytes from the intent, initUI fills the title from the
 * stored note, and the contact picker appends chosen addresses to the receiver field. Pressing
 * send checks the title, then checkEmails parses the field into the shared receivers string and
 * shows a warning dialog or calls checkIsNoteExist. That shows a progress dialog and pulls the
 * note meta; onUpdate receives the meta, calls doSendMail, and later handles the MAIL_SHARE result
 * by finishing or reporting the error.
 */
package com.youdao.note.activity2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.youdao.corp.R;
import com.youdao.note.data.BaseData;
import com.youdao.note.data.LocalErrorData;
import com.youdao.note.data.Note;
import com.youdao.note.data.NoteMeta;
import com.youdao.note.data.RemoteErrorData;
import com.youdao.note.exceptions.ServerException;
import com.youdao.note.ui.config.Consts;
import com.youdao.note.ui.dialog.YNoteDialogBuilder;
import com.youdao.note.ui.dialog.YNoteProgressDialog;
import com.youdao.note.utils.StringUtils;
import com.youdao.note.utils.UIUtilities;
import com.youdao.note.utils.image.ImageUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MailShareActivity extends LockableActivity {
    /**
     * Group 1 is everything before the first '<' in a "text <...>" entry. It is not trimmed by
     * the pattern, so the caller trims any space before '<' from the candidate.
     */
    private static final Pattern PATTERN = Pattern.compile("^([^<]+)<[^>]*>$");
    /**
     * Request code for MailSelectionActivity; onActivityResult only acts on results carrying this
     * code.
     */
    private static final int REQUEST_PICK_CONTACTS = 1;
    private static final String BUNDLE_NOTE_ID = "bundle_noteId";
    private static final String BUNDLE_NOTE_SNAPSHOT = "bundle_snapshot";
    /**
     * Ids for the managed dialogs built in onCreateDialog; each handler calls removeDialog so the
     * next showDialog builds a fresh instance.
     */
    private static final int DIALOG_INVALID_MAILS = 1;
    private static final int DIALOG_MAILS_EMPTY = 2;
    private static final int DIALOG_TITLE_EMPTY = 3;
    private static final int DIALOG_TRASH = 4;
    private static final int DIALOG_SENDING = 5;
    private static final int DIALOG_SEND_FAILED = 6;
    private static final int DIALOG_RECEIVERS_LIMIT = 7;

    private String noteId;
    private EditText mReceiver;
    private EditText mTitle;
    private EditText mInfo;
    private Bitmap noteSnapshot;
    /**
     * Comma-joined addresses that passed checkEmails; doSendMail and the invalid-mails dialog's
     * send button read it, so it must be rebuilt by checkEmails before either runs.
     */
    private String receivers = "";

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Portrait is requested before the base onCreate runs and before the layout is set.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onCreate(savedInstanceState);
        getActionBar().setTitle(R.string.mail_share_note);
        setContentView(R.layout.activity2_mail_share);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        Intent intent = getIntent();
        if (intent != null) {
            noteId = intent.getStringExtra("noteid");
            // The snapshot is optional; when the extra is absent no preview image is set in
            // initUI.
            byte[] snapshotBytes = intent.getByteArrayExtra("snapshot");
            if (snapshotBytes != null) {
                noteSnapshot = ImageUtils.generateSnapshot(snapshotBytes);
            }

            // Any exception while loading the note or wiring views closes the screen rather than
            // leaving it partly built.
            try {
                initUI();
                initListener();
            } catch (Exception e) {
                finish();
            }
        } else {
            // Without an intent there is no note id to share, so the screen closes at once.
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        // The title is checked before the addresses, so an empty title stops the send without
        // parsing the receiver field.
        if (R.id.menu_send == item.getItemId()) {
            String title = mTitle.getText().toString();
            if (TextUtils.isEmpty(title)) {
                showDialog(DIALOG_TITLE_EMPTY);
            } else {
                checkEmails();
            }
        } else if (item.getItemId() == android.R.id.home) {
            // The up arrow asks for the same discard confirmation as the back key.
            showDialog(DIALOG_TRASH);
        } else {
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.mail_share_menu, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The guard skips a bitmap that is already recycled; the field is then cleared so nothing
        // uses the freed pixels.
        if (noteSnapshot != null && !noteSnapshot.isRecycled()) {
            noteSnapshot.recycle();
        }
        noteSnapshot = null;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putString(BUNDLE_NOTE_ID, noteId);
        // The bitmap itself is stored in the bundle, so the preview survives recreation without
        // the intent's bytes.
        if (noteSnapshot != null)
            bundle.putParcelable(BUNDLE_NOTE_SNAPSHOT, noteSnapshot);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
        // This runs after onCreate, so restored values replace the ones read from the intent.
        noteId = bundle.getString(BUNDLE_NOTE_ID);
        noteSnapshot = bundle.getParcelable(BUNDLE_NOTE_SNAPSHOT);
    }

    private void initUI() {
        // The note is looked up through its meta; a null note means the content can't be shown, so
        // a toast appears and the screen closes.
        NoteMeta meta = mDataSource.getNoteMetaById(noteId);
        Note note = mDataSource.getNote(meta);
        if (note == null) {
            UIUtilities.showToast(this, R.string.cannot_edit_unbuffered_note);
            finish();
        } else {
            if (noteSnapshot != null) {
                ImageView snapshotView = (ImageView) findViewById(R.id.snippet_image);
                snapshotView.setImageBitmap(noteSnapshot);
            }
            mReceiver = (EditText) findViewById(R.id.mail_share_receiver);
            mTitle = (EditText) findViewById(R.id.mail_share_title);
            String title = note.getTitle();
            // The mail subject starts as the note title and can be edited before sending.
            mTitle.setText(title);
            mInfo = (EditText) findViewById(R.id.mail_share_info_text);
        }
    }


    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        Dialog dialog;
        switch (id) {
            case DIALOG_INVALID_MAILS:
                // The message is a blank placeholder here; onPrepareDialog puts in the real text
                // on each show because it lists the addresses rejected by that check.
                dialog =
                        new YNoteDialogBuilder(this)
                                .setTitle(R.string.mail_dialog_invalid_mails_title)
                                .setMessage("")
                                .setCancelable(true)
                                .setPositiveButton(R.string.mail_dialog_invalid_mails_send,
                                        new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Sends to the valid addresses already collected in
                                                // receivers, after the empty and count checks and
                                                // checkIsNoteExist.
                                                if (TextUtils.isEmpty(receivers)) {
                                                    showDialog(DIALOG_MAILS_EMPTY);
                                                } else if (receivers.split(",").length > 3) {
                                                    showDialog(DIALOG_RECEIVERS_LIMIT);
                                                } else {
                                                    checkIsNoteExist();
                                                }

                                            }
                                        })
                                .setNegativeButton(R.string.cancel,
                                        new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Removing rather than dismissing discards the
                                                // dialog, so a later check rebuilds it with its new
                                                // message.
                                                removeDialog(DIALOG_INVALID_MAILS);

                                            }
                                        }).create();
                break;
            case DIALOG_MAILS_EMPTY:
                dialog =
                        new YNoteDialogBuilder(this).setTitle(R.string.mail_dialog_invalid_mails_title)
                                .setMessage(R.string.mail_dialog_invalid_mails_empty)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        removeDialog(DIALOG_MAILS_EMPTY);

                                    }
                                }).create();
                break;
            case DIALOG_TITLE_EMPTY:
                dialog =
                        new YNoteDialogBuilder(this)
                                .setTitle(R.string.mail_dialog_invalid_mails_title)
                                .setMessage(R.string.mail_dialog_invalid_title_empty)
                                .setPositiveButton(R.string.ok,
                                        new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                removeDialog(DIALOG_TITLE_EMPTY);

                                            }
                                        }).create();
                break;
            case DIALOG_TRASH:
                dialog =
                        new YNoteDialogBuilder(this)
                                .setTitle(R.string.mail_dialog_trash_title)
                                .setMessage(R.string.mail_dialog_trash_msg)
                                .setCancelable(true)
                                .setPositiveButton(R.string.ok,
                                        new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Confirming discards the draft and closes the
                                                // screen without sending.
                                                finish();
                                            }
                                        })
                                .setNegativeButton(R.string.cancel,
                                        new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                removeDialog(DIALOG_TRASH);
                                            }
                                        }).create();
                break;
            case DIALOG_SENDING:
                final YNoteProgressDialog progressDialog = new YNoteProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.mail_dialog_sending));
                // Cancelling the progress dialog asks mTaskManager to stop its tasks, which ends
                // the wait for the meta pull or the send.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        mTaskManager.stopAll();
                    }
                });
                break;
            case DIALOG_SEND_FAILED:
                dialog = new YNoteDialogBuilder(this)
                        .setTitle(R.string.mail_share_note)
                        .setMessage(R.string.mail_dialog_send_failed)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                removeDialog(DIALOG_SEND_FAILED);
                            }
                        })
                        .create();
                break;
            case DIALOG_RECEIVERS_LIMIT:
                dialog = new YNoteDialogBuilder(this)
                        .setTitle(R.string.mail_dialog_invalid_mails_title)
                        .setMessage(R.string.mail_dialog_invalid_mails_limit)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                removeDialog(DIALOG_RECEIVERS_LIMIT);
                            }
                        })
                        .create();

                break;
            default:
                dialog = super.onCreateDialog(id, args);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        switch (id) {
            case DIALOG_INVALID_MAILS: {
                // args comes from checkEmails, which always puts invalidMails in it; the
                // ${invalid_mails} marker in the string resource is replaced with the quoted list,
                // such as "\"foo\",\"bar\"".
                String msg = getResources().getString(R.string.mail_dialog_invalid_mails_msg)
                        .replace("${invalid_mails}", args.getString("invalidMails"));
                AlertDialog alert = (AlertDialog) dialog;
                alert.setMessage(msg);
                break;
            }
            default:
                super.onPrepareDialog(id, dialog, args);
                break;
        }
    }

    private void initListener() {
        // Opens the contact picker; the chosen addresses come back through onActivityResult.
        findViewById(R.id.mail_add_receiver).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent1 =
                        new Intent(MailShareActivity.this, MailSelectionActivity.class);
                startActivityForResult(intent1, REQUEST_PICK_CONTACTS);
            }
        });
        // Touching the scroll area hides the keyboard; returning false lets the scroll view still
        // handle the touch.
        findViewById(R.id.scrollView1).setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideSoftKeyboard();
                return false;
            }
        });
    }

    private void hideSoftKeyboard() {
        InputMethodManager manager =
                (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(findViewById(R.id.scrollView1).getWindowToken(), 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_PICK_CONTACTS:
                if (resultCode == RESULT_OK) {
                    EditText editText = (EditText) findViewById(R.id.mail_share_receiver);
                    String s = mReceiver.getText().toString();
                    if (!TextUtils.isEmpty(s)) {
                        s += ",";
                    }
                    String emails = data.getExtras().getString("emails");
                    editText.setText(s + emails);
                    // Moves the cursor to the end so the user can keep typing after the added
                    // addresses.
                    editText.setSelection(editText.getText().length());
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        showDialog(DIALOG_TRASH);
    }

    private void doSendMail() {
        // Uses the receivers built by checkEmails and the title and message as they are at send
        // time; the result arrives in onUpdate as MAIL_SHARE.
        NoteMeta noteMeta = mDataSource.getNoteMetaById(noteId);
        mTaskManager.mailShare(noteMeta, receivers, mTitle.getText().toString(), mInfo
                .getText().toString());
    }

    private void onMailShareSucceed() {
        // The progress dialog opened by checkIsNoteExist is closed before the toast and finish.
        removeDialog(DIALOG_SENDING);
        Toast.makeText(MailShareActivity.this, R.string.mail_send_success, Toast.LENGTH_SHORT)
                .show();
        finish();
    }

    private void onMailShareFailed(Exception e) {
        // The progress dialog is closed first, whatever the cause, so the user can retry.
        removeDialog(DIALOG_SENDING);
        // Server errors map to specific toasts; HTTP 302 is handled like MAIL_BAN and shows the
        // send-limit message.
        if (e != null && e instanceof ServerException) {
            ServerException se = (ServerException) e;
            if (se.getErrorCode() == ServerException.ERROR_CODE.MAIL_BIG) {
                UIUtilities.showToast(this, R.string.mail_size_limit);
            } else if (se.getResponseCode() == 302 || se.getErrorCode() == ServerException.ERROR_CODE.MAIL_BAN) {
                UIUtilities.showToast(this, R.string.mail_send_limit);
            } else if (se.getErrorCode() == ServerException.ERROR_CODE.MAIL_RECV_LIMIT) {
                UIUtilities.showToast(this, R.string.mail_receiver_limit);
            } else {
                UIUtilities.showToast(this, R.string.mail_send_failed);
            }
        } else {
            // A null or non-server exception gets the generic failure dialog instead of a toast.
            showDialog(DIALOG_SEND_FAILED);
        }
    }


    private void checkEmails() {
        // Entries may be separated by an ASCII comma, a full-width comma or a tab, and each is
        // trimmed before checking.
        String[] mails = mReceiver.getText().toString().split("[,，\t]");
        boolean gotMail = false;
        boolean gotInvalid = false;
        List<String> invalidMails = new ArrayList<String>();
        for (int i = 0; i < mails.length; i++) {
            mails[i] = mails[i].trim();
            String mail = mails[i];
            // Blank entries, such as those from a trailing or doubled comma, are skipped and count
            // neither as valid nor invalid.
            if (mail.length() == 0) {
                continue;
            } else {
                gotMail = true;
            }
            if (!StringUtils.isEmail(mail)) {
                Matcher m = PATTERN.matcher(mail);
                if (m.find()) {
                    mail = m.group(1).trim();
                    mails[i] = mail;
                    if (!StringUtils.isEmail(mail)) {
                        // A null slot excludes the entry from receivers; the text extracted from
                        // before '<' is what appears in the invalid list.
                        mails[i] = null;
                        gotInvalid = true;
                        invalidMails.add(mail);
                    }
                } else {
                    // Entries without the "text <...>" shape are reported exactly as typed, after
                    // trimming.
                    mails[i] = null;
                    gotInvalid = true;
                    invalidMails.add(mail);
                }
            }
        }

        // assemble receivers to given form, separated by ","
        StringBuilder sb = new StringBuilder();
        // Joins the non-null slots in their original order; count gives the number of valid
        // addresses for the limit check.
        boolean isFirst = true;
        int count = 0;
        for (String m : mails) {
            if (m != null) {
                if (!isFirst) {
                    sb.append(",");
                }
                sb.append(m);
                isFirst = false;
                count++;
            }
        }
        // receivers holds only valid addresses even when some were rejected, so the invalid
        // dialog's send button can go on with those.
        receivers = sb.toString();
        // assemble invalid mails to given form, separated by "," and with quotation mark
        if (gotInvalid) {
            StringBuilder ib = new StringBuilder();
            isFirst = true;
            for (String im : invalidMails) {
                if (!isFirst) {
                    ib.append(",");
                }
                isFirst = false;
                ib.append("\"");
                ib.append(im);
                ib.append("\"");
            }
            Bundle bundle = new Bundle();
            bundle.putString("invalidMails", ib.toString());
            showDialog(DIALOG_INVALID_MAILS, bundle);
        } else if (!gotMail) {
            showDialog(DIALOG_MAILS_EMPTY);
        } else if (count > 3) {
            showDialog(DIALOG_RECEIVERS_LIMIT);
        } else {
            checkIsNoteExist();
        }
    }

    @Override
    public void onUpdate(int dataType, BaseData data, boolean succeed) {
        // Results of the send started in doSendMail.
        if (dataType == Consts.DATA_TYPE.MAIL_SHARE) {
            if (succeed) {
                onMailShareSucceed();
            } else {
                if (data != null && data instanceof LocalErrorData) {
                    LocalErrorData error = (LocalErrorData) data;
                    // Network failures show a toast and close the progress dialog but keep the
                    // screen open for a retry.
                    if (error.getException() instanceof IOException) {
                        UIUtilities.showToast(this, R.string.network_error);
                        removeDialog(DIALOG_SENDING);
                    } else {
                        onMailShareFailed(error.getException());
                    }
                } else {
                    onMailShareFailed(null);
                }
            }
        } else if (dataType == Consts.DATA_TYPE.NOTE_META) {
            // Result of the meta pull from checkIsNoteExist; only a successful NoteMeta that is
            // not deleted on the server goes on to doSendMail, which keeps the progress dialog
            // open.
            if (succeed) {
                if (data instanceof NoteMeta) {
                    NoteMeta meta = (NoteMeta) data;
                    if (meta.isDeleted()) {
                        removeDialog(DIALOG_SENDING);
                        UIUtilities.showToast(this, R.string.note_deleted_on_server);
                        // A note deleted on the server can't be shared, so the screen closes after
                        // the toast.
                        finish();
                    } else {
                        doSendMail();
                    }
                }
            } else {
                removeDialog(DIALOG_SENDING);
                // RemoteErrorData is reported as a network error; any other failure gets the
                // generic send-failed toast.
                if (data instanceof RemoteErrorData) {
                    UIUtilities.showToast(this, R.string.network_error);
                } else {
                    UIUtilities.showToast(this, R.string.mail_send_failed);
                }
            }
        }
        // The base class always gets the update after this screen's handling, whatever the data
        // type.
        super.onUpdate(dataType, data, succeed);
    }

    private void checkIsNoteExist() {
        // The progress dialog is shown before the pull, and the result arrives in onUpdate as
        // NOTE_META, where the send continues or stops.
        showDialog(DIALOG_SENDING);
        mTaskManager.pullNoteMeta(mDataSource.getNoteMetaById(noteId));
    }
}
