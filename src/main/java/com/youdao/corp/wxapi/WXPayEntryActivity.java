/*
 * Handles WeChat payment results. onCreate registers this activity as the PayTools result callback
 * and hands the intent to the SDK. onResp forwards a successful payment to PayTools, and
 * onPaySuccess records result code 0 and logs the payment.
 */
package com.youdao.corp.wxapi;

import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.youdao.corp.R;
import com.youdao.note.activity2.YNoteActivity;
import com.youdao.note.log.LogType;
import com.youdao.note.utils.UIUtilities;
import com.youdao.note.utils.social.PayTools;
import com.youdao.note.utils.social.WXUtils;

public class WXPayEntryActivity extends YNoteActivity implements IWXAPIEventHandler, PayTools.PayResultCallback{

    private PayTools payTools;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        payTools = PayTools.getInstance();
    	payTools.setPayResultCallback(this);
    	WXUtils.getIWXAPI().handleIntent(getIntent(), this);
	}

	
	@Override
	public void onReq(BaseReq req) {
        finish();
	}
	
	@Override
	public void onResp(BaseResp resp) {
		int type = resp.getType();
		switch (type) {
		case ConstantsAPI.COMMAND_PAY_BY_WX://5
			// On success the break skips finish(), so the activity stays open.
			if(resp.errCode == 0){//支付成功
				payTools.onPaySuccess(this);
				break;
			}
			// Error code -1 stores result code 1 and shows a failure toast; other codes, such as
			// user cancel, only finish.
			if(resp.errCode == -1){//填写参数有误或支付功能有问题
                WXUtils.WXPayResult.getInstance().setResultCode(1);
                UIUtilities.showToast(this, R.string.pay_failed);
			}
			// any result other than success falls through and finishes
        default:
            finish();
            break;
		}
	}

	@Override
	public void onPaySuccess() {
        // Result code 0 marks success in the shared WXPayResult singleton, while onResp sets 1 on
        // error.
        WXUtils.WXPayResult.getInstance().setResultCode(0);

        //记录扩容支付成功次数
        mLogRecorder.addExpansionPayTimes();
        mLogReporter.addLog(LogType.ACTION, "ExpansionPay");
        //记录微信支付成功次数
        mLogRecorder.addTime("WechatPayTimes");
        mLogReporter.addLog(LogType.ACTION, "WechatPay");
    }

	@Override
	public void onPayError() {

	}
}
