/*
 * Runs one of several reading-password flows on a single screen, chosen by the launching intent's
 * action. The flows are: setting, resetting or changing the password; verifying it plainly, before
 * cancelling it, or before deleting an encrypted document; and proving identity with the login
 * password when it is forgotten. checkIntentAction sets at most one mode flag, onCreate inflates
 * the matching layout stub, and onClick validates input and sends a request through mTaskManager.
 * Results arrive later in onUpdate, which dismisses the progress dialog and either finishes with
 * RESULT_OK or shows an error toast. The forget flow chains two child launches through
 * onActivityResult: an identity check, then a reset.
 */
package com.youdao.note.activity2;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.data.BaseData;
import com.youdao.note.data.LoginResult;
import com.youdao.note.fragment.dialog.ProgressDialogFragment;
import com.youdao.note.task.YNoteFontManager;
import com.youdao.note.ui.config.Consts;
import com.youdao.note.utils.EncryptUtils;
import com.youdao.note.utils.UIUtilities;

public class ReadingPasswordActivity extends LockableActivity implements View.OnClickListener {
    /**
     * Intent extra key for a custom title; only verify and cancel modes read it, and both fall
     * back to the cancel-password title when it is absent or empty.
     */
    public static String sReadPasswordTitleName = "com.youdao.note.readingpassword.titlename";

    /**
     * Root of the layout inflated from the chosen stub; every view lookup in onClick and
     * setUpPasswordText goes through it, so it must be set before either runs.
     */
    private View mCurrentViewLayout;

    private EditText mOldPasswordView;
    private EditText mNewPasswordView;
    private EditText mConfirmPasswordView;

    /**
     * Mode flags, at most one of which checkIntentAction sets from the intent action; the branches
     * in onCreate, onClick and onUpdate all test them.
     */
    private boolean mSettingPassword;
    private boolean mResetPassword;
    private boolean mChangePassword;
    private boolean mVerifyPassword;
    private boolean mDeleteEncryptedYDoc;
    private boolean mCancelPassword;
    private boolean mForgetPassword;
    /**
     * Inclusive length bounds for a new password, checked in onClick before set, reset or change;
     * a 3-character entry, for example, gets a toast and never reaches setReadingPassword.
     */
    private static final int PASSWORD_MIN_LEN = 4;
    private static final int PASSWORD_MAX_LEN = 50;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity2_reading_password);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // Must run before the stub choice below because it sets the flags that pick the layout;
        // its offline finish call does not stop the rest of onCreate from running.
        checkIntentAction();

        ViewStub viewStub = null;
        // Set, reset and forget share one layout; forget mode reshapes it further down.
        if (mSettingPassword || mResetPassword || mForgetPassword) {
            viewStub = (ViewStub) findViewById(R.id.reading_password_setting_view);
        } else if (mChangePassword) {
            viewStub = (ViewStub) findViewById(R.id.reading_password_change_view);
        } else if (mVerifyPassword || mCancelPassword) {
            viewStub = (ViewStub) findViewById(R.id.reading_password_verify_view);
        } else if (mDeleteEncryptedYDoc) {
            viewStub = (ViewStub) findViewById(R.id.reading_password_delete_verify_view);
        }

        if (viewStub != null) {
            mCurrentViewLayout = viewStub.inflate();
            Button confirmButton = (Button) mCurrentViewLayout.findViewById(R.id.confirm_button);
            confirmButton.setOnClickListener(this);
            // The forget link is wired only in the three verify-style modes, and both of its
            // targets report back under the same request code.
            if (mVerifyPassword || mCancelPassword || mDeleteEncryptedYDoc) {
                TextView forgetPasswordView = (TextView) mCurrentViewLayout.findViewById(R.id.forget_reading_password_view);
                forgetPasswordView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (!mYNote.isNetworkAvailable()) {
                            UIUtilities.showToast(ReadingPasswordActivity.this, R.string.network_error);
                        } else {
                            // Login mode 0 re-enters this activity in forget mode; other modes go
                            // to RetrievePassword. Both use request FORGET_READING_PASSWORD,
                            // so onActivityResult continues the same flow either way.
                            if (mYNote.getLoginMode() == LoginResult.MODE_URS) {
                                Intent intent = new Intent(ReadingPasswordActivity.this, ReadingPasswordActivity.class);
                                intent.setAction("com.youdao.note.action.FORGET_READING_PASSWORD");
                                intent.putExtra("shouldPutOnTop", shouldPutOnTop());
                                startActivityForResult(intent, ActivityConsts.REQUEST_CODE.FORGET_READING_PASSWORD);
                            } else {
                                Intent intent = new Intent(ReadingPasswordActivity.this, RetrievePassword.class);
                                intent.putExtra("shouldPutOnTop", shouldPutOnTop());
                                startActivityForResult(intent, ActivityConsts.REQUEST_CODE.FORGET_READING_PASSWORD);
                            }
                        }
                    }
                });
            } else if (mForgetPassword) {
                // Forget mode turns the setting layout into a single-field login-password prompt:
                // the new-password area is hidden, the confirm field gets a new hint, the prompt
                // shows the user's name and the button reads Next.
                View newPasswordsLayout = mCurrentViewLayout.findViewById(R.id.first_password_area);
                newPasswordsLayout.setVisibility(View.GONE);
                EditText confirmEditText = (EditText) mCurrentViewLayout.findViewById(R.id.confirm_password);
                confirmEditText.setHint(R.string.set_password_confirm);
                TextView textView = (TextView) mCurrentViewLayout.findViewById(R.id.enter_user_login_password);
                String userName = mYNote.getUserName();
                textView.setText(String.format(getString(R.string.enter_user_login_password), userName));
                textView.setVisibility(View.VISIBLE);
                confirmButton = (Button) mCurrentViewLayout.findViewById(R.id.confirm_button);
                confirmButton.setText(R.string.next);
            }
        }
        // Attaches the typeface watcher to whichever of the three fields the inflated layout
        // contains.
        setUpPasswordText();
    }

    /**
     * Maps the intent action to one mode flag and a title; a null intent or an unknown action
     * leaves every flag false, so no stub is chosen in onCreate.
     */
    private void checkIntentAction() {
        Intent intent = getIntent();
        if (intent != null) {
            if ("com.youdao.note.action.SET_READING_PASSWORD".equals(intent.getAction())) {
                mSettingPassword = true;
                setTitle(R.string.set_reading_password);
            } else if ("com.youdao.note.action.RESET_READING_PASSWORD".equals(intent.getAction())) {
                mResetPassword = true;
                setTitle(R.string.set_reading_password);
            } else if ("com.youdao.note.action.CHANGE_READING_PASSWORD".equals(intent.getAction())) {
                mChangePassword = true;
                setTitle(R.string.change_reading_password);
            } else if ("com.youdao.note.action.VERIFY_READING_PASSWORD".equals(intent.getAction())) {
                mVerifyPassword = true;
                String titleName = intent.getStringExtra(sReadPasswordTitleName);
                if (TextUtils.isEmpty(titleName)) {
                    setTitle(R.string.cancel_reading_password);
                } else {
                    setTitle(titleName);
                }
            } else if ("com.youdao.note.action.VERIFY_READING_PASSWORD_TO_DELETE_YDOC".equals(intent.getAction())) {
                mDeleteEncryptedYDoc = true;
                setTitle(R.string.delete_encrypted_ydoc);
            } else if ("com.youdao.note.action.CANCEL_READING_PASSWORD".equals(intent.getAction())) {
                mCancelPassword = true;
                String titleName = intent.getStringExtra(sReadPasswordTitleName);
                if (TextUtils.isEmpty(titleName)) {
                    setTitle(R.string.cancel_reading_password);
                } else {
                    setTitle(titleName);
                }
            } else if ("com.youdao.note.action.FORGET_READING_PASSWORD".equals(intent.getAction())) {
                mForgetPassword = true;
                setTitle(R.string.forget_reading_password);
            }

            // network error
            if (!mYNote.isNetworkAvailable() && (mSettingPassword || mResetPassword || mChangePassword || mCancelPassword || mForgetPassword)) {
                UIUtilities.showToast(this, R.string.network_error);
                finish();
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Verify, cancel and delete-document modes skip this check and send their request
        // regardless of the network.
        if (!mYNote.isNetworkAvailable() && (mSettingPassword || mResetPassword || mChangePassword || mForgetPassword)) {
            UIUtilities.showToast(this, R.string.network_error);
            return;
        }
        // Set and reset send an empty old password; both the length check here and the
        // equal-entries check in setReadingPassword must pass before any request goes out.
        if (mSettingPassword || mResetPassword) {
            mNewPasswordView = (EditText) mCurrentViewLayout.findViewById(R.id.first_password);
            mConfirmPasswordView = (EditText) mCurrentViewLayout.findViewById(R.id.confirm_password);
            String firstPassword = mNewPasswordView.getText().toString();
            String confirmPassword = mConfirmPasswordView.getText().toString();
            if (firstPassword.length() < PASSWORD_MIN_LEN || firstPassword.length() > PASSWORD_MAX_LEN) {
                UIUtilities.showToast(this, R.string.invalid_password_tips);
            } else {
                setReadingPassword("", firstPassword, confirmPassword);
            }
        } else if (mChangePassword) {
            mOldPasswordView = (EditText) mCurrentViewLayout.findViewById(R.id.current_password);
            mNewPasswordView = (EditText) mCurrentViewLayout.findViewById(R.id.first_password);
            mConfirmPasswordView = (EditText) mCurrentViewLayout.findViewById(R.id.confirm_password);
            String oldPassword = mOldPasswordView.getText().toString();
            String newPassword = mNewPasswordView.getText().toString();
            String confirmPassword = mConfirmPasswordView.getText().toString();
            // Only the new password is length-checked; the old one is sent as typed, and its
            // correctness shows up in the SET_NOTE_PASSWORD result.
            if (newPassword.length() < PASSWORD_MIN_LEN || newPassword.length() > PASSWORD_MAX_LEN) {
                UIUtilities.showToast(this, R.string.invalid_password_tips);
            } else {
                setReadingPassword(oldPassword, newPassword, confirmPassword);
            }
        } else if (mVerifyPassword || mCancelPassword || mDeleteEncryptedYDoc) {
            mConfirmPasswordView = (EditText) mCurrentViewLayout.findViewById(R.id.confirm_password);
            String confirmPassword = mConfirmPasswordView.getText().toString();
            // The outcome arrives as VERIFY_NOTE_PASSWORD in onUpdate.
            mTaskManager.verifyNotePassword(confirmPassword);
        } else if (mForgetPassword) {
            mConfirmPasswordView = (EditText) mCurrentViewLayout.findViewById(R.id.confirm_password);
            String confirmPassword = mConfirmPasswordView.getText().toString();
            // An empty entry does nothing; otherwise the login password is sent as its MD5 digest,
            // and VerifyDialog stays up until VERIFY_USER_PASSWORD arrives.
            if (!TextUtils.isEmpty(confirmPassword)) {
                confirmPassword = EncryptUtils.md5Digest(confirmPassword);
                mTaskManager.verifyURSUserPassword(confirmPassword);
                showDialog(VerifyDialog.class);
            }
        }
        // Runs after every branch, including those that only showed a toast.
        hideSoftKeyBoard();
    }

    /**
     * getCurrentFocus returns null when no view has focus; the resulting exception is caught and
     * printed instead of crashing the click handler or the Up action.
     */
    private void hideSoftKeyBoard() {
        try {
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(
                            getCurrentFocus().getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Both entries must be non-null and equal. Reset mode ignores oldPassword and calls
     * resetNotePassword, while the other modes pass it to setNotePassword. WaitingDialog then
     * stays up until onUpdate dismisses it.
     */
    private void setReadingPassword(String oldPassword, String newPassword, String confirmPassword) {
        if ((newPassword != null) && (confirmPassword != null) && newPassword.equals(confirmPassword)) {
            if (mResetPassword) {
                mTaskManager.resetNotePassword(newPassword);
            } else {
                mTaskManager.setNotePassword(oldPassword, newPassword);
            }
            showDialog(WaitingDialog.class);
        } else {
            UIUtilities.showToast(this, R.string.diferent_reading_password_tips);
        }
    }

    /**
     * Handles task results for every request type; each case acts only when the current mode sent
     * that request, so results of the other kinds are ignored.
     */
    @Override
    public void onUpdate(int action, BaseData data, boolean success) {
        switch (action) {
            case Consts.DATA_TYPE.SET_NOTE_PASSWORD:
                if (mSettingPassword || mResetPassword || mChangePassword) {
                    if (success) {
                        dismissDialog(WaitingDialog.class);
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        if (mYNote.isLogin()) {
                            mTaskManager.hasNotePassword();
                        }
                    }
                }
                break;
            case Consts.DATA_TYPE.VERIFY_NOTE_PASSWORD:
                if (mVerifyPassword || mCancelPassword || mDeleteEncryptedYDoc) {
                    dismissDialog(WaitingDialog.class);
                    if (success) {
                        setResult(RESULT_OK);
                        finish();
                    } else if (mDeleteEncryptedYDoc) {
                        UIUtilities.showToast(this, R.string.wrong_password_encrypted_ydoc_is_not_deleted);
                    } else {
                        UIUtilities.showToast(this, R.string.wrong_password_please_check);
                    }
                }
                break;
            // Interprets the follow-up query. Change mode with success true means a password
            // exists, so the old entry was wrong: a wrong-password toast is shown and the screen
            // stays for a retry. Change mode with success false shows set_failed and closes. Set
            // mode with success true shows set_failed and closes, and set mode with success false
            // shows set_failed and stays.
            case Consts.DATA_TYPE.CHECK_HAS_NOTE_PASSWORD:
                if (mSettingPassword || mChangePassword) {
                    dismissDialog(WaitingDialog.class);
                    if (mChangePassword && success) {
                        UIUtilities.showToast(this, R.string.wrong_password_please_check);
                    } else {
                        UIUtilities.showToast(this, R.string.set_failed);
                    }
                    if ((success && mSettingPassword) || (!success && mChangePassword)) {
                        finish();
                    }
                }
                break;
            // Identity check of the forget flow; RESULT_OK goes back to the verify-style screen,
            // whose onActivityResult then opens the reset screen.
            case Consts.DATA_TYPE.VERIFY_USER_PASSWORD:
                if (mForgetPassword) {
                    dismissDialog(VerifyDialog.class);
                    if (success) {
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        UIUtilities.showToast(this, R.string.wrong_password_please_check);
                    }
                }
                break;
        }
    }

    /**
     * A successful identity check relaunches this activity in reset mode. Once that reset child
     * returns OK, this screen also returns RESULT_OK and closes, so its caller receives the same
     * result as after a successful verification.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case ActivityConsts.REQUEST_CODE.FORGET_READING_PASSWORD:
                if (RESULT_OK == resultCode) {
                    // Reuses and changes this activity's own launching intent, so its extras, such
                    // as a custom title, carry over into the reset screen.
                    intent = getIntent();
                    intent.setAction("com.youdao.note.action.RESET_READING_PASSWORD");
                    intent.putExtra("shouldPutOnTop", shouldPutOnTop());
                    startActivityForResult(intent, ActivityConsts.REQUEST_CODE.RESET_READING_PASSWORD);
                }
                break;
            case ActivityConsts.REQUEST_CODE.RESET_READING_PASSWORD:
                if (RESULT_OK == resultCode) {
                    setResult(RESULT_OK);
                    finish();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, intent);
        }
    }


    /**
     * Fields absent from the inflated layout come back null and are skipped.
     */
    private void setUpPasswordText() {
        mOldPasswordView = (EditText) mCurrentViewLayout.findViewById(R.id.current_password);
        mNewPasswordView = (EditText) mCurrentViewLayout.findViewById(R.id.first_password);
        mConfirmPasswordView = (EditText) mCurrentViewLayout.findViewById(R.id.confirm_password);

        if (mOldPasswordView != null) {
            mOldPasswordView.addTextChangedListener(new TypefaceSwitcher(mOldPasswordView));
        }
        if (mNewPasswordView != null) {
            mNewPasswordView.addTextChangedListener(new TypefaceSwitcher(mNewPasswordView));
        }
        if (mConfirmPasswordView != null) {
            mConfirmPasswordView.addTextChangedListener(new TypefaceSwitcher(mConfirmPasswordView));
        }
    }


    /**
     * Switches a field's typeface with its content: an empty field gets the font applied by
     * YNoteFontManager, and typed text gets the system default typeface.
     */
    private class TypefaceSwitcher implements TextWatcher {

        private EditText et;

        public TypefaceSwitcher(EditText et) {
            this.et = et;
        }

        @Override
        public void beforeTextChanged(CharSequence s,
                                      int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s,
                                  int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if ((s == null) || TextUtils.isEmpty(s.toString())) {
                YNoteFontManager.setTypeface(et);
            } else {
                YNoteFontManager.setTypeface(et, Typeface.DEFAULT);
            }
        }
    }

    /**
     * Progress dialog shown while a set, reset or change request is pending; onUpdate dismisses it
     * by class.
     */
    public static class WaitingDialog extends ProgressDialogFragment {

        public WaitingDialog() {
            super(false);
        }

        @Override
        protected String getMessage() {
            return getString(R.string.during_setting);
        }
    }

    /**
     * Same dialog with a verifying message, shown only for the forget-mode identity check.
     */
    public static class VerifyDialog extends WaitingDialog {
        @Override
        protected String getMessage() {
            return getString(R.string.during_verifying);
        }
    }


    /**
     * The action-bar Up button hides the keyboard and closes without setting a result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                hideSoftKeyBoard();
                finish();
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
