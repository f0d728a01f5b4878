/*
 * Team-membership purchase page. It loads a web page, with a phone-model parameter, into a
 * WebView, and the page starts a purchase through payYear on the "client" JavaScript bridge. A
 * purchase first asks for login if needed. It then queries the payment status, and a refund in
 * progress stops it. Otherwise Alipay is used directly, or a bottom dialog offers Huawei, Alipay
 * or WeChat. mIsEnableResponse blocks Back, menu items and repeat taps while a purchase runs. It
 * is re-enabled on pause, on dialog dismissal, on a refund and on errors. Completion arrives
 * through the PayTools callbacks, the shared WeChat result checked in onResume, or request code
 * 51.
 */
package com.youdao.note.activity2;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.data.PaymentStatus;
import com.youdao.note.fragment.dialog.YNoteDialogFragment;
import com.youdao.note.log.LogType;
import com.youdao.note.task.network.JudgePaidTeamUserTask;
import com.youdao.note.task.network.QueryPaymentTask;
import com.youdao.note.ui.YNoteWebView;
import com.youdao.note.ui.dialog.YNoteDialog;
import com.youdao.note.utils.AccountUtils;
import com.youdao.note.utils.DeviceInfoUtils;
import com.youdao.note.utils.UIUtilities;
import com.youdao.note.utils.social.PayTools;
import com.youdao.note.utils.social.WXUtils;

public class LearnSenior extends LockableActivity implements PayTools.PayResultCallback {

    /**
     * Format string whose single %s gets MODEL_HUAWEI or MODEL_OTHER, depending on isEmui.
     */
    private static final String BASE_URL = "https://note.example/mobile/VIP/group.html?phoneModel=%s";
    private static final String VIP_POST_FIX = "&isgroupuser=1";
    private static final String MODEL_HUAWEI = "huawei";
    private static final String MODEL_OTHER = "other";

    /**
     * The what value PayTools uses to post a Huawei pay result back to the handler below.
     */
    private static final int HANDLER_EVENT_HUAWEI_PAY_RESULT = 1000;

    private WebView mWebView;

    /**
     * True while the user may act. It is set false when payYear starts and set true again by
     * onPause, dialog dismissal, a refund in progress or payError.
     */
    private boolean mIsEnableResponse = true;

    /**
     * Process-wide WeChat pay result. It is reset in loadWebView so a stale result cannot close
     * this page, and a result code of 0 is treated as success in onResume.
     */
    private WXUtils.WXPayResult mWXPayResult = WXUtils.WXPayResult.getInstance();

    private boolean isEmui = false;
    
    private PayTools payTools;

    /**
     * Runs on the main thread, where the activity creates it. It passes the Huawei result string
     * in msg.obj to PayTools for parsing.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case HANDLER_EVENT_HUAWEI_PAY_RESULT:
                payTools.parseHuaweiPayResult(LearnSenior.this, (String)msg.obj);
                break;

            default:
                break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.learn_senior);
        mWebView = (WebView) findViewById(R.id.web_view);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        isEmui = DeviceInfoUtils.isEMUI();
        isEmui = false;

        loadWebView();
        // Records one view of the purchase page for each creation.
        mLogReporter.addLog(LogType.ACTION, "Viewbuyteam");
    }

    private void loadWebView() {
        // Web cookies are set up before the first load and cleared again in onDestroy.
        YNoteWebView.initWebCookie();
        String url = String.format(BASE_URL, isEmui ? MODEL_HUAWEI : MODEL_OTHER);
        // The cache is cleared on every open, so the purchase page is fetched fresh.
        mWebView.clearCache(true);
        mWebView.loadUrl(url);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.addJavascriptInterface(new JSInterface(), "client");

        // Refreshes the stored membership status, but only for a logged-in user.
        if (mYNote.isLogin()) {
            AccountUtils.getAndUpdateSeniorStat(mDataSource, true);
        }

        mWXPayResult.reset();
        payTools = PayTools.getInstance();
        // This activity receives onPaySuccess and onPayError from the shared PayTools instance.
        payTools.setPayResultCallback(this);
    }

    @Override
    public void onResume() {
        // WeChat pay returns here through a resume rather than a callback. Success (code 0) clears
        // the shared result, reports RESULT_OK and closes the page before the normal resume work
        // runs.
        if (mWXPayResult.getResultCode() == 0) {
            mWXPayResult.reset();
            setResult(RESULT_OK);
            finish();
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Any pause, including leaving for the login screen or a payment app, re-enables Back and
        // the menu.
        mIsEnableResponse = true;
        super.onPause();
    }

    @Override
    public void onDestroy() {
        YNoteWebView.clearWebCookie();
        // Queries the paid-team status on every destroy, whether or not a purchase took place.
        judgePaidTeamUser();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // While a purchase is in progress, menu items including Up are consumed and do nothing.
        return !mIsEnableResponse ? true : super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (mIsEnableResponse) {
            super.onBackPressed();
        }
    }

    private void sendMainLogin() {
        mYNote.sendMainActivity(this, "com.youdao.note.action.login");
    }

    private class JSInterface {

        /**
         * Called by page script on the WebView's JavaScript bridge thread, not the main thread.
         */
        @JavascriptInterface
        public void payYear() {
            if (mIsEnableResponse) {
                // Cleared before anything else, so repeated taps are ignored until one of the
                // reset points re-enables responses.
                mIsEnableResponse = false;
                if (!mYNote.isLogin()) {
                    sendMainLogin();
                } else {
                    pay("gy1",null,null,null,null);
                }
            }
        }
    }

    /**
     * The three discount strings only change the dialog labels, and v is not read. payYear passes
     * nulls, so it gets plain labels. Only type "gy1" is counted as a year-pack attempt.
     */
    public void pay(final String type, final String huaweiDiscountInfo, final String alipalyDiscountInfo, final String wechatDiscountInfo, final View v){
        if("gy1".equals(type)){
            YNoteApplication.getInstance().getLogRecorder().addYearPackTimes();
        }
        // The payment status is checked before any payment method is offered. A failed query goes
        // to payError, which re-enables input and shows a network error.
        QueryPaymentTask qt = new QueryPaymentTask(){
            @Override
            protected void onFailed(Exception e) {
                super.onFailed(e);
                payError();
            }

            @Override
            protected void onSucceed(PaymentStatus result) {
                super.onSucceed(result);
                // A purchase with a refund in progress is refused, and input is re-enabled so the
                // user can leave.
                if (result.isRefunding()) {
                    mIsEnableResponse = true;
                    UIUtilities.showToast(LearnSenior.this, R.string.refunding);
                } else {
                    choosePayMethod(type, huaweiDiscountInfo, alipalyDiscountInfo, wechatDiscountInfo);
                }
            }
        };
        qt.execute();
    }

    /**
     * Goes straight to Alipay for one unit when neither WeChat is supported nor the device is
     * EMUI. Otherwise the user picks from the dialog.
     */
    private void choosePayMethod(String type, String huaweiDiscountInfo, String alipayDiscountInfo, String wechatDiscountInfo) {
        boolean justHasAlipay = true;

        if (WXUtils.isWXSupported() || isEmui) {
            justHasAlipay = false;
        }

        if (justHasAlipay) {
            payWithAlipay(type, 1);
        } else {
            showChoosePayMethodDialog(type, huaweiDiscountInfo, alipayDiscountInfo, wechatDiscountInfo);
        }
    }

    private void showChoosePayMethodDialog(String type, String huaweiDiscountInfo, String alipayDiscountInfo, String wechatDiscountInfo){
        ChoosePayMethodDialog choosePayMethodDialog = new ChoosePayMethodDialog(type, huaweiDiscountInfo, alipayDiscountInfo, wechatDiscountInfo);
        choosePayMethodDialog.show(getFragmentManager(), choosePayMethodDialog.getClass().getSimpleName());
    }


    /**
     * Static with a public no-argument constructor, so the framework can recreate it. State is
     * therefore read back from the arguments Bundle in onCreateDialog rather than kept only in
     * fields.
     */
    public static class ChoosePayMethodDialog extends YNoteDialogFragment {
        private static final String PAY_METHOD_NORMAL_FORMAT = "<font color='#FF157EFB'>%s</font>";
        /**
         * Puts the discount text in red after the blue method name. For example, label "Alipay"
         * with discount "9折" renders as blue "Alipay" followed by red "9折".
         */
        private static final String PAY_METHOD_DISCOUNT_FORMAT = "<font color='#FF157EFB'>%s</font><font color='#FF0000'>%s</font>";
        private static final String KEY_VIP_TYPE = "vip_type";
        private static final String KEY_HUAWEI_DISCOUNT = "huawei_discount";
        private static final String KEY_ALIPAY_DISCOUNT = "alipay_discount";
        private static final String KEY_WECHAT_DISCOUNT = "wechat_discount";
        private String mVipType;
        private String huaweiDiscountInfo;
        private String alipayDiscountInfo;
        private String wechatDiscountInfo;
        private LearnSenior mHost;

        public ChoosePayMethodDialog() {
        }

        public ChoosePayMethodDialog(String type, String huaweiDiscountInfo, String alipayDiscountInfo, String wechatDiscountInfo) {
            mVipType = type;
            this.huaweiDiscountInfo = huaweiDiscountInfo;
            this.wechatDiscountInfo = wechatDiscountInfo;
            this.alipayDiscountInfo = alipayDiscountInfo;
            Bundle args = new Bundle();
            args.putString(KEY_VIP_TYPE, type);
            args.putString(KEY_HUAWEI_DISCOUNT, huaweiDiscountInfo);
            args.putString(KEY_ALIPAY_DISCOUNT, alipayDiscountInfo);
            args.putString(KEY_WECHAT_DISCOUNT, wechatDiscountInfo);
            setArguments(args);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            mVipType = getArguments().getString(KEY_VIP_TYPE);
            huaweiDiscountInfo = getArguments().getString(KEY_HUAWEI_DISCOUNT);
            alipayDiscountInfo = getArguments().getString(KEY_ALIPAY_DISCOUNT);
            wechatDiscountInfo = getArguments().getString(KEY_WECHAT_DISCOUNT);
            // Assumes the hosting activity is a LearnSenior, which provides isEmui, the pay
            // methods and mIsEnableResponse.
            mHost = (LearnSenior) getActivity();
            final View contentView = LayoutInflater.from(getYNoteActivity()).inflate(R.layout.dialog_pay_method, null);
            TextView huaweiView = (TextView) contentView.findViewById(R.id.pay_huawei);
            View huaweiDividerView = contentView.findViewById(R.id.pay_huawei_divider);

            // The Huawei row and its divider show only when the host has isEmui set.
            if (!mHost.isEmui) {
                huaweiView.setVisibility(View.GONE);
                huaweiDividerView.setVisibility(View.GONE);
            } else {
                // A null or empty discount gives the plain label; otherwise the discount format is
                // used.
                huaweiView.setText(Html.fromHtml(TextUtils.isEmpty(huaweiDiscountInfo) ? String.format(
                        PAY_METHOD_NORMAL_FORMAT, getString(R.string.pay_huawei)) : String.format(PAY_METHOD_DISCOUNT_FORMAT, getString(R.string.pay_huawei), huaweiDiscountInfo)));
                huaweiView.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Each pay row pays for one unit of the chosen type and then closes the
                        // dialog.
                        mHost.payWithHuawei(mVipType,1);
                        dismiss();
                    }
                });
            }

            TextView alipayView = (TextView) contentView.findViewById(R.id.pay_alipay);
            String text = TextUtils.isEmpty(alipayDiscountInfo) ? String.format(
                    PAY_METHOD_NORMAL_FORMAT, getString(R.string.pay_alipay)) : String.format(PAY_METHOD_DISCOUNT_FORMAT, getString(R.string.pay_alipay), alipayDiscountInfo);
            alipayView.setText(Html.fromHtml(text));
            alipayView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    mHost.payWithAlipay(mVipType,1);
                    dismiss();
                }
            });

            View dividerView = contentView.findViewById(R.id.pay_wechat_divider);
            TextView wechatView = (TextView) contentView.findViewById(R.id.pay_wechat);
            // The WeChat row hides when the WeChat SDK is unsupported, while the Alipay row is
            // always shown.
            if (!WXUtils.isWXSupported()) {
                dividerView.setVisibility(View.GONE);
                wechatView.setVisibility(View.GONE);
            } else {
                wechatView.setText(Html.fromHtml(TextUtils.isEmpty(wechatDiscountInfo) ? String.format(
                        PAY_METHOD_NORMAL_FORMAT, getString(R.string.pay_wechat)) : String.format(PAY_METHOD_DISCOUNT_FORMAT, getString(R.string.pay_wechat), wechatDiscountInfo)));
                wechatView.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        mHost.payWithWechat(mVipType,1);
                        dismiss();
                    }
                });
            }

            contentView.findViewById(R.id.cancel).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            // Full-width sheet pinned to the bottom of the screen, sized to its content.
            Dialog dialog = new YNoteDialog(getYNoteActivity(), R.style.custom_single_choice_dialog);
            dialog.getWindow().setGravity(Gravity.BOTTOM);
            dialog.setContentView(contentView, new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT));
            return dialog;
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            // Every dismissal, whether Cancel, a tap outside or after choosing a method, sets the
            // host's flag back to true.
            mHost.mIsEnableResponse = true;
            super.onDismiss(dialog);
        }
    }


    private void payWithWechat(String type, int amount){
        payTools.payWithWechat(this, type, amount);
    }

    private void payWithAlipay(String type, int amount){
        payTools.payWithAlipay(this, type, amount);
    }

    private void payWithHuawei(String type, int amount){
        // PayTools gets the handler and event code so the Huawei result comes back through
        // handleMessage.
        payTools.payWithHuawei(this, handler, HANDLER_EVENT_HUAWEI_PAY_RESULT, type, amount);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A non-cancelled result for request 51 becomes this activity's result and closes it. A
        // cancelled one leaves the page open.
        if (requestCode == 51) {
            if (resultCode != RESULT_CANCELED) {
                setResult(resultCode);
                finish();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void payError(){
        // Re-enables input so the user can retry or leave after a failure.
        mIsEnableResponse = true;
        UIUtilities.showToast(this, R.string.network_error);
    }

    @Override
    public void onPaySuccess() {
        // Closes the page without setting an explicit result.
        finish();
    }

    @Override
    public void onPayError() {
        payError();
    }

    /**
     * Stores the server's paid-team answer in the application and reports task 120 to the task
     * manager. On failure nothing is updated.
     */
    public void judgePaidTeamUser() {
        JudgePaidTeamUserTask judgePaidTeamUserTask = new JudgePaidTeamUserTask() {
            @Override
            protected void onSucceed(Boolean result) {
                mYNote.setIsPaidTeamUser(result);
                mTaskManager.updateResult(120, null, true);
            }
        };
        judgePaidTeamUserTask.execute();
    }
}
