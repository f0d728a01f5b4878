/*
 * Builds the account-and-password sign-in screen: a mail-domain suggestion list under the account
 * field, an optional verification-code row, and buttons that hand off to third-party sign-in
 * through the inherited doOpenAuthLogin. Launch arguments are read into mBundle before any view
 * setup, and they can prefill the account and password and show a back button. Before the
 * inherited common login is called behind a progress dialog, typed credentials are normalized, the
 * password may be cut to 16 characters, and then it is digested with MD5. Server login failures
 * decide which field gets focus, whether the verification row appears, and whether the parent's
 * default handling runs.
 */
package com.youdao.note.fragment.login;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.activity2.ActivityConsts;
import com.youdao.note.activity2.SingleWebViewActivity;
import com.youdao.note.activity2.WebActivity;
import com.youdao.note.data.BaseData;
import com.youdao.note.data.LoginResult;
import com.youdao.note.data.RemoteErrorData;
import com.youdao.note.data.adapter.IGetView;
import com.youdao.note.data.adapter.ListDataAdapter;
import com.youdao.note.exceptions.ServerException;
import com.youdao.note.log.LogType;
import com.youdao.note.task.YNoteFontManager;
import com.youdao.note.ui.LoginVCodeImageView;
import com.youdao.note.ui.dialog.YDocDialogBuilder;
import com.youdao.note.utils.EncryptUtils;
import com.youdao.note.utils.L;
import com.youdao.note.utils.StringUtils;
import com.youdao.note.utils.UIUtilities;

import java.util.ArrayList;
import java.util.Arrays;

public class EntryLoginFragment extends WithOpenAuthLoginFragment implements View.OnClickListener {

    /**
     * Argument keys read from the fragment's arguments: a prefilled account, a prefilled password,
     * and whether to show the back button.
     */
    public static final String DELIVERY_ACCOUNT = "dilivery_account";
    public static final String DELIVERY_PASSWORD = "dilivery_password";
    public static final String SHOW_BACK = "show_back";
    public static final String KEY_FIND_BACK_PASSWORD_URL = "http://reg.163.com/getpasswd/RetakePassword.jsp ";

    /**
     * Domains offered as completions after the account text; their order here is the order shown
     * in the suggestion list.
     */
    private static final String[] MAIL_SUFFIXES = {
        "163.com",
        "126.com",
        "yeah.net",
        "qq.com",
        "vip.163.com",
        "vip.126.com",
        "188.com",
        "gmail.com",
        "sina.com",
        "hotmail.com"};
    private static final String MAIL_SEPARATOR = "@";
    /**
     * Caps how many suggestion rows count toward the list's height, so a longer list scrolls
     * inside a three-row box.
     */
    private static final int MAX_ITEM_NUM = 3;

    private ImageView mSinaWeiboButton;
    private ImageView mQQWeiboButton;
    private ImageView mWXButton;
    private ImageView mQQButton;
    private ImageView mHuaweiButton;
    private ImageView mDingdingButton;
    private ImageView mEnterpriseEmailButton;

    private Button mLoginButton;
    private View mForgetPassword;
    private Button mRegistButton;
    private TextView mMoreButton;
    private View mMoreLogin;

    private EditText mAccount;
    private EditText mPassword;

    private View mVerificationCodeView;
    private View mVerificationCodeDividerView;
    private LoginVCodeImageView mVerificationImageView;
    private View mRefreshVerificationButton;
    private EditText mVerificationCode;

    /**
     * Backing list for the suggestion adapter, rebuilt in place on every keystroke; the adapter's
     * getView reads this field by position.
     */
    private ArrayList<String> mailSuffixesArrayList;
    private ListView mSuggestionListView;

    /**
     * Fragment arguments; may be null, so every reader checks before use.
     */
    private Bundle mBundle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity2_login, container, false);
        // Uses the freshly inflated layout directly, because this runs before onActivityCreated,
        // where the other views are looked up.
        initVerificationCodeView(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Must come before the init calls below, since they read the prefill and back-button flags
        // from mBundle.
        mBundle = getArguments();
        initCommonAcountViews();
        initThirdPartViews();
        initOtherViews();
    }



    private void initOtherViews() {
        View back = findViewById(R.id.back);
        back.setOnClickListener(this);
        // The back button stays hidden unless the arguments explicitly set SHOW_BACK to true.
        boolean showBack = false;
        if (mBundle != null) {
            showBack = mBundle.getBoolean(SHOW_BACK, false);
        }
        back.setVisibility(showBack ? View.VISIBLE : View.GONE);
    }

    private void initCommonAcountViews() {
        mLoginButton = (Button) findViewById(R.id.login);
        mLoginButton.setOnClickListener(this);
        mRegistButton = (Button) findViewById(R.id.register);
        mRegistButton.setOnClickListener(this);
        mForgetPassword = findViewById(R.id.forget_password);
        mForgetPassword.setOnClickListener(this);
        initAcountAndSuggestion();
        initPassword();

    }

    private void initAcountAndSuggestion() {
        mAccount = (EditText) findViewById(R.id.account);
        mSuggestionListView = (ListView) findViewById(R.id.suggestion_list_view);
        //Judge if pass in account name
        if (mBundle != null) {
            String dilivery = mBundle.getString(DELIVERY_ACCOUNT);
            if (dilivery != null) {
                mAccount.setText(dilivery);
            }
        }
        // Copied into a real ArrayList because the fixed-size list from Arrays.asList would throw
        // on the clear() done in the text watcher.
        mailSuffixesArrayList = new ArrayList<>(Arrays.asList(MAIL_SUFFIXES));
        ListDataAdapter<String> adapter = ListDataAdapter.createAdapter(mailSuffixesArrayList, new IGetView() {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Inflates a row only when the list has no recycled view to reuse.
                if (convertView == null) {
                    convertView = LayoutInflater.from(getActivity()).inflate(R.layout.login_suggest_item, null);
                }
                TextView text = (TextView) convertView.findViewById(R.id.suggest_text);
                text.setText(mailSuffixesArrayList.get(position));
                YNoteFontManager.setTypeface(convertView);
                return convertView;
            }
        });
        mSuggestionListView.setAdapter(adapter);
        mSuggestionListView.setVisibility(View.GONE);

        mAccount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reads the field's current text rather than the callback's CharSequence; blank
                // input becomes an empty string before trimming.
                String text = mAccount.getText().toString();

                if (StringUtils.isBlank(text)) {
                    text = "";
                }

                text = text.trim();

                boolean isContainMailSeparator = text.indexOf(MAIL_SEPARATOR) >= 0;

                mailSuffixesArrayList.clear();
                for (int i = 0; i < MAIL_SUFFIXES.length; i++) {
                    if (!isContainMailSeparator) {
                        mailSuffixesArrayList.add(text + MAIL_SEPARATOR + MAIL_SUFFIXES[i]);
                    } else {
                        // Splits at the first "@", so anything after a second "@" becomes part of
                        // the suffix being matched.
                        String textSuffix = text.substring(text.indexOf(MAIL_SEPARATOR) + 1);
                        String textPrefix = text.substring(0, text.indexOf(MAIL_SEPARATOR));
                        if (MAIL_SUFFIXES[i].startsWith(textSuffix)) {
                            mailSuffixesArrayList.add(textPrefix + MAIL_SEPARATOR + MAIL_SUFFIXES[i]);
                        }
                    }
                }

                // The list is rebuilt before measuring, so the rows measured below already show
                // the new suggestions.
                ListDataAdapter<String> adapter = (ListDataAdapter<String>) mSuggestionListView.getAdapter();
                if (adapter != null) {
                    int listHeight = 0;
				    int currentCount = mailSuffixesArrayList.size();
                    // Measures at most the first three rows with unconstrained specs and sums
                    // their heights.
                    for (int i = 0; i < currentCount && i < MAX_ITEM_NUM; i++) {
                        View listItem = adapter.getView(i, null, mSuggestionListView);
                        listItem.measure(0, 0);
                        listHeight += listItem.getMeasuredHeight();
                    }
                    // Adds one divider per counted row: ten suggestions give three rows plus three
                    // dividers, and one suggestion gives one row plus one divider.
                    int num = currentCount > MAX_ITEM_NUM ? MAX_ITEM_NUM : currentCount;
                    listHeight += mSuggestionListView.getDividerHeight() * num;
                    mSuggestionListView.getLayoutParams().height = listHeight;
                    // An empty account hides the list even though ten "@domain" entries were just
                    // built for it, and so does a suffix that matches no domain.
                    if (text.length() == 0 || mailSuffixesArrayList.size() == 0) {
                        mSuggestionListView.setVisibility(View.GONE);
                    } else {
                        mSuggestionListView.setVisibility(View.VISIBLE);
                    }

                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        mSuggestionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
                // setText fires the text watcher again, which would reshow the list with the
                // single completed match, so the list is hidden after setting the text.
                mAccount.setText(mSuggestionListView.getItemAtPosition(i).toString());
                mSuggestionListView.setVisibility(View.GONE);
            }
        });

    }

    private void initPassword() {
        mPassword = (EditText) findViewById(R.id.password);
        //Judge if pass in password
        if (mBundle != null) {
            String dilivery = mBundle.getString(DELIVERY_PASSWORD);
            if (dilivery != null) {
                mPassword.setText(dilivery);
            }
        }

        mPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                boolean consumed = true;
                L.d(this, "actionId is " + actionId);
                // Only the Done action starts a login. When the verification row is visible the
                // action is Next, so this returns false and the editor moves focus as usual.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    startLogin();
                } else {
                    consumed = false;
                }
                return consumed;
            }
        });
        mPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }


            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                //reset typeface
                if (s == null || TextUtils.isEmpty(s.toString())) {
                    YNoteFontManager.setTypeface(mPassword);
                } else {
                    YNoteFontManager.setTypeface(mPassword, Typeface.DEFAULT);
                }
            }
        });
    }

    private void initVerificationCodeView(View layoutView) {
        mVerificationCodeView = layoutView.findViewById(R.id.verification_code_view);
        mVerificationCodeDividerView = layoutView.findViewById(R.id.verification_code_view_divider);
        mVerificationImageView = (LoginVCodeImageView) layoutView.findViewById(R.id.code_img);
        mRefreshVerificationButton = layoutView.findViewById(R.id.refresh_code);
        mVerificationCode = (EditText) layoutView.findViewById(R.id.verification_code);
        YNoteFontManager.setTypeface(mVerificationCodeView);

        mRefreshVerificationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reloads the verification image using the current verification cookie.
                mVerificationImageView.load(mYNote.getVCodeCookie());
            }
        });
    }

    /**
     * Shows or hides the code row and its divider together, and switches the password keyboard
     * action so Done only submits when no code is needed.
     */
    private void showOrHideVCodeView(boolean show) {
        int vis = show ? View.VISIBLE : View.GONE;
        mVerificationCodeDividerView.setVisibility(vis);
        mVerificationCodeView.setVisibility(vis);

        if (show) {
            mPassword.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        } else {
            mPassword.setImeOptions(EditorInfo.IME_ACTION_DONE);
        }

    }

    private void initThirdPartViews() {
        mSinaWeiboButton = (ImageView) findViewById(R.id.sina_login);
        mSinaWeiboButton.setOnClickListener(this);
        mQQWeiboButton = (ImageView) findViewById(R.id.qq_weibo_login);
        mQQWeiboButton.setOnClickListener(this);
        mQQButton = (ImageView) findViewById(R.id.qq_cqq_login);
        mQQButton.setOnClickListener(this);
        mHuaweiButton = (ImageView) findViewById(R.id.huawei_login);
        mHuaweiButton.setOnClickListener(this);
        mDingdingButton = (ImageView) findViewById(R.id.dingding_login);
        mDingdingButton.setOnClickListener(this);
        mWXButton = (ImageView) findViewById(R.id.wx_login);
        mWXButton.setOnClickListener(this);
        mEnterpriseEmailButton = (ImageView) findViewById(R.id.enterprise_email_login);
        mEnterpriseEmailButton.setOnClickListener(this);
        mMoreButton = (TextView)findViewById(R.id.more_button);
        // When more sign-in ways are unavailable, both the "more" button and the extra sign-in
        // panel are hidden.
        boolean isMoreWayToLogin = mYNote.isMoreWayToLoginAvailable();
        if (!isMoreWayToLogin) {
            mMoreButton.setVisibility(View.GONE);
        }
        if(mMoreButton != null) {
			mMoreLogin = findViewById(R.id.more_third_party_login);
            if(!isMoreWayToLogin) {
                mMoreLogin.setVisibility(View.GONE);
            }
            mMoreButton.setOnClickListener(this);
            // The tag holds the expanded state as a Boolean, starting collapsed; the more_button
            // click handler unboxes and toggles it.
            mMoreButton.setTag(false);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                // Posted so the keyboard is hidden and back is pressed after the current click has
                // finished dispatching.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        hideKeyboard();
                        getActivity().onBackPressed();
                    }
                });
                break;
            case R.id.sina_login:
                doOpenAuthLogin(LoginResult.MODE_SINA, ActivityConsts.REQUEST_CODE.SINA_AUTH);
                break;
            case R.id.qq_cqq_login:
                doOpenAuthLogin(LoginResult.MODE_QQ_CQQ, ActivityConsts.REQUEST_CODE.QQ_CQQ_AUTH);
                break;
            case R.id.qq_weibo_login:
                // This button starts no login; it only shows a notice dialog and records a count
                // and an action log.
                showTencentWeiboLoginDeprecatedInfo();
                mLogRecorder.addTime("TencentWeiboLoginTimes");
                mLogReporter.addLog(LogType.ACTION, "TencentWeiboLogin");
                break;
            case R.id.login:
                startLogin();
                break;
            case R.id.forget_password: {
                Intent forgetIntent = new Intent(getActivity(), SingleWebViewActivity.class);
                forgetIntent.putExtra("key_title", getString(R.string.find_back_password));
                forgetIntent.putExtra("key_url", KEY_FIND_BACK_PASSWORD_URL);
                startActivity(forgetIntent);
                break;
            }
            case R.id.register:
                Intent registerIntent = new Intent(getActivity(), WebActivity.class);
                registerIntent.putExtra("web_conetnt", WebActivity.WEB_CONTENT_REGISTER);
                // The registration result comes back in onActivityResult under the REGIST request
                // code.
                startActivityForResult(registerIntent, ActivityConsts.REQUEST_CODE.REGIST);
                break;
            case R.id.wx_login:
                doOpenAuthLogin(LoginResult.MODE_WX, ActivityConsts.REQUEST_CODE.WX_AUTH);
                break;
            case R.id.enterprise_email_login:
                doOpenAuthLogin(LoginResult.MODE_ENTERPRISE_EMAIL, ActivityConsts.REQUEST_CODE.ENTERPRISE_EMAIL_AUTH);
                break;
            case R.id.more_button: {
                // Flips the stored state. Expanding shows the collapse icon and the panel, and
                // collapsing shows the expand icon.
                boolean isMoreExpand = (boolean)mMoreButton.getTag();
                isMoreExpand = !isMoreExpand;
                
                mMoreButton.setTag(isMoreExpand);
                int iconRes = isMoreExpand ? R.drawable.menu_more_collapse : R.drawable.menu_more_expand;
                // Collapsing uses INVISIBLE, which keeps the panel's space in the layout, unlike
                // the GONE used at setup.
                int visiblity = isMoreExpand ? View.VISIBLE : View.INVISIBLE;
				
				mMoreButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, iconRes, 0);
				mMoreLogin.setVisibility(visiblity);
            }
			break;
            case R.id.dingding_login:
                doOpenAuthLogin(LoginResult.MODE_DINGDING, ActivityConsts.REQUEST_CODE.DINGDING_AUTH);
                break;
            case R.id.huawei_login:
                doOpenAuthLogin(LoginResult.MODE_HUAWEI, ActivityConsts.REQUEST_CODE.HUAWEI_AUTH);
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        L.d(this, "requestCode = " + requestCode);
        switch (requestCode) {
            case ActivityConsts.REQUEST_CODE.REGIST:
                L.d(this, "Regist succeed.");
                // Acts only on RESULT_OK with data. A returned password triggers an immediate
                // login with it as given, without the trimming, truncation and digest that
                // startLogin applies.
                if (data != null && resultCode == Activity.RESULT_OK) {
                    L.d(this, "Regist succeed.");
                    String userName = data.getStringExtra("username");
                    String passWord = data.getStringExtra("password");
                    mAccount.setText(userName);
                    if (!TextUtils.isEmpty(passWord)) {
                        showLoginDialog();
                        mPassword.setText(passWord);
                        doCommonLogin(userName, passWord, null);
                    } else {
                        // With no password returned, the account is filled in and focus moves to
                        // the password field, with the suggestion list closed.
                        mSuggestionListView.setVisibility(View.GONE);
                        mPassword.requestFocus();
                    }
                }
                break;
            default:
                // Every other request code, including the third-party sign-in codes, goes to the
                // parent class.
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Validates the form, normalizes the account, prepares the password, and starts the common
     * login. Each rejection shows a toast and sends nothing.
     */
    private void startLogin() {
        getYNoteActivity().checkIsDeletingData();
        String userName = mAccount.getText().toString();
        String passWord = mPassword.getText().toString();
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(passWord)) {
            UIUtilities.showToast(getActivity(), R.string.username_pwd_empty);
        } else {
            // A code is required only while its row is actually on screen (isShown also checks
            // ancestors); otherwise the code field's text is still sent along.
            boolean verificationCodeRequired = mVerificationCodeView.isShown();
            String verificationCode = mVerificationCode.getText().toString();
            if (verificationCodeRequired) {
                if (TextUtils.isEmpty(verificationCode)) {
                    UIUtilities.showToast(getActivity(), R.string.verificationcode_empty);
                    return;
                }
                if (!isValidVCode(verificationCode)) {
                    UIUtilities.showToast(getActivity(), R.string.wrong_vcode);
                    return;
                }
            }
            String tmpUserName = userName.trim().toLowerCase();
            if (!tmpUserName.contains(MAIL_SEPARATOR)) {
                tmpUserName = tmpUserName + "@163.com";
            }
            tmpUserName = tmpUserName.trim();
            if (passWord.length() > 16 && !tmpUserName.endsWith("@126.com")
                    && !tmpUserName.endsWith("@vip.163.com")
                    && !tmpUserName.endsWith("@188.com")) {
                passWord = passWord.substring(0, 16);
            }
            // The digest, not the typed text, is what gets sent to the common login.
            passWord = EncryptUtils.md5Digest(passWord);
            String tmpPassWord = passWord.trim();

            // The normalized name must be non-empty and contain no space, so a name with an inner
            // space is rejected here.
            if (!isValidUserName(tmpUserName)) {
                UIUtilities.showToast(getActivity(), R.string.illegal_username);
            } else {
                if (!TextUtils.isEmpty(tmpPassWord)) {
                    doCommonLogin(tmpUserName, tmpPassWord, verificationCode);
                }
            }
        }
    }

    @Override
    protected void doCommonLogin(String userName, String passWord, String vCode) {
        hideKeyboard();
        showLoginDialog();
        super.doCommonLogin(userName, passWord, vCode);
    }


    /**
     * While the code row is on screen, clears the typed code and posts a reload of the image, so
     * each new attempt uses a fresh code.
     */
    private void updateVerificationCodeIfNeed() {
        if (mVerificationCodeView.isShown()) {
            mVerificationCode.setText(null);
            mVerificationImageView.post(new Runnable() {
                @Override
                public void run() {
                    mVerificationImageView.load(mYNote.getVCodeCookie());
                }
            });
        }
    }

    @Override
    protected void onLoginFailed(BaseData baseData) {
        boolean handled = false;
        RemoteErrorData error = (RemoteErrorData) baseData;
        Exception exception = error.getException();
        if (exception instanceof ServerException) {
            ServerException se = (ServerException) exception;
            int tpCode = se.getTpCode();
            // A wrong password focuses and selects the password, and an unknown user focuses the
            // account. Too many errors only shows a toast.
            if (tpCode == ServerException.TP_CODE_URS.CODE_PASSWORD_ERROR) {
                mPassword.requestFocus();
                mPassword.selectAll();
                UIUtilities.showToast(getActivity(), R.string.pssword_error);
                handled = true;
            } else if (tpCode == ServerException.TP_CODE_URS.CODE_USER_NOT_EXIST) {
                mAccount.requestFocus();
                UIUtilities.showToast(getActivity(), R.string.user_not_exist);
                handled = true;
            } else if (tpCode == ServerException.TP_CODE_URS.CODE_TOO_MANY_ERROR) {
                UIUtilities.showToast(getActivity(), R.string.password_too_many_error);
                handled = true;
            } else {
                // Verification-code errors reveal the code row the first time. After that, while
                // the row is showing, they report a wrong code instead.
                switch (se.getEcode()) {
                    case ServerException.E_CODE.LOGIN_VCODE_REQUIRED:
                    case ServerException.E_CODE.LOGIN_VCODE_INVALID:
                    case ServerException.E_CODE.LOGIN_VCODE_INCORRECT:
                        if (mVerificationCodeView.isShown()) {
                            UIUtilities.showToast(getActivity(), R.string.wrong_vcode);
                        } else {
                            showOrHideVCodeView(true);
                            UIUtilities.showToast(getActivity(), R.string.vcode_required);
                        }
                        handled = true;
                        break;
                    default:
                        break;
                }
            }
            // Runs for every ServerException, so a visible code is always cleared and its image
            // reloaded, including a row revealed just above.
            updateVerificationCodeIfNeed();
        }
        // The parent's default failure handling runs only when none of the cases above matched.
        if (!handled) {
            super.onLoginFailed(baseData);
        }
    }

    /**
     * Accepts any non-empty name without a space; it does not check the address format.
     */
    private boolean isValidUserName(String userName) {
        return !TextUtils.isEmpty(userName) && !userName.contains(" ");
    }

    private boolean isValidVCode(String vCode) {
        return !TextUtils.isEmpty(vCode) && !vCode.contains(" ");
    }

    /**
     * Hides the keyboard from whichever of the three fields has focus. If none is focused, nothing
     * is hidden.
     */
    private void hideKeyboard() {
        if (mAccount.isFocused()) {
            hideKeyboard(mAccount.getWindowToken());
        } else if (mPassword.isFocused()) {
            hideKeyboard(mPassword.getWindowToken());
        } else if (mVerificationCode.isFocused()) {
            hideKeyboard(mVerificationCode.getWindowToken());
        }
    }

    private void hideKeyboard(IBinder binder) {
        // Hides the soft keyboard for the window that owns the given token, with no flags.
        InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(binder, 0);
    }

    private void showTencentWeiboLoginDeprecatedInfo() {
        new YDocDialogBuilder(getActivity()).setTitle(R.string.tencent_weibo_login_deprecate_title)
                .setMessage(R.string.tencent_weibo_login_deprecated_info)
                .setPositiveButton(R.string.jump_staff_service,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // When the network check fails, the dialog's button returns
                                // without opening the service page.
                                if(!mYNote.checkNetworkAvailable()) {
                                    return;
                                }
                                Intent intent = new Intent(getActivity(), SingleWebViewActivity.class);
                                intent.putExtra("key_title", getString(R.string.note_staff_service_title));
                                intent.putExtra("key_url", getString(R.string.note_staff_service_link));
                                startActivity(intent);
                            }
                        }
                ).show(getFragmentManager());
    }

}
