/*
 * Starts paid purchases through Alipay, WeChat or Huawei. Each path runs a network task that
 * creates an order for a domain and month count, then passes the result to the matching client:
 * PayActivity showing returned web content, the WeChat API, or the Huawei pay helper. Failures go
 * to onPayError, which only forwards to the PayResultCallback. Success goes through onPaySuccess,
 * which notifies the callback and then asks the server whether the user is a paid team user before
 * closing the activity. Set the callback on an instance before paying, because each getInstance
 * call returns a new object.
 */
package com.youdao.note.utils.social;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import com.android.huawei.pay.plugin.MobileSecurePayHelper;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.activity2.PayActivity;
import com.youdao.note.activity2.YNoteActivity;
import com.youdao.note.data.payinfo.HuaweiOrder;
import com.youdao.note.data.payinfo.WechatOrder;
import com.youdao.note.task.network.JudgePaidTeamUserTask;
import com.youdao.note.task.network.pay.GenerateHuaweiPayOrderTask;
import com.youdao.note.task.network.pay.GetWXPrepayIdTask;
import com.youdao.note.task.network.pay.PayWithAlipayTask;
import com.youdao.note.utils.UIUtilities;
import com.youdao.note.utils.YDocDialogUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PayTools {
	private PayResultCallback payResultCallback;

	/**
	 * This is not a singleton: each call returns a fresh object with no callback set.
	 */
	public static PayTools getInstance() {
		return new PayTools();
	}
	
	public void setPayResultCallback(PayResultCallback callback) {
		payResultCallback = callback;
	}
	
	public void payWithAlipay(final YNoteActivity activity, String domain, int months) {
		PayWithAlipayTask task = new PayWithAlipayTask(domain, months) {
			@Override
			protected void onFailed(Exception e) {
				super.onFailed(e);
				PayTools.this.onPayError(activity);
			}

			@Override
			protected void onSucceed(String result) {
				if (!TextUtils.isEmpty(result)) {
					// The server's non-empty reply is handed over under the key "web_conetnt",
					// spelled as it stands, so PayActivity must read the same key. Request code 51
					// must be handled in the caller's onActivityResult.
					Intent pay = new Intent(activity, PayActivity.class);
					pay.putExtra("web_conetnt", result);
					activity.startActivityForResult(pay, 51);
				} else {
					PayTools.this.onPayError(activity);
				}
			}
		};
		task.execute();
	}
	
	public void payWithWechat(final YNoteActivity activity, String domain, int months) {
		GetWXPrepayIdTask task = new GetWXPrepayIdTask(domain, months) {
			@Override
			protected void onPreExecute() {
				// The loading dialog is shown here and dismissed in onPostExecute, so it covers
				// the whole request whatever the outcome.
				YDocDialogUtils.showLoadingDialog(activity);
				super.onPreExecute();
			}

			@Override
			protected void onPostExecute(String result) {
				YDocDialogUtils.dismissLoadingDialog(activity);
				super.onPostExecute(result);
			}

			@Override
			protected void onFailed(Exception e) {
				super.onFailed(e);
				PayTools.this.onPayError(activity);
			}

			@Override
			protected void onSucceed(String result) {
				try {
					JSONObject json = new JSONObject(result);
					int code = json.getInt("code");
					// A code of 0 means an order was created, and any other code counts as an
					// error. If fromJson returns null, the flow ends without any callback.
					if (code == 0) {
						WechatOrder wechatOrder = WechatOrder.fromJson(json);
						if (wechatOrder != null) {
							PayTools.this.payWithWXClient(wechatOrder);
						}
					} else {
						PayTools.this.onPayError(activity);
					}
				} catch (JSONException e) {
					PayTools.this.onPayError(activity);
					e.printStackTrace();
				}
			}
		};

		task.execute();
	}

	/**
	 * Copies the prepay fields into a PayReq and sends it through the shared WXUtils API. The
	 * payment result arrives later, outside this class.
	 */
	private void payWithWXClient(WechatOrder wxprePayData) {
		PayReq req = new PayReq();
		req.appId = "YOUR_WECHAT_APP_ID";
		req.partnerId = wxprePayData.getPartnerId();
		req.prepayId = wxprePayData.getPrepayId();
		req.packageValue = wxprePayData.getPackageValue();
		req.nonceStr = wxprePayData.getNonceStr();
		req.timeStamp = wxprePayData.getTimaStamp();
		req.sign = wxprePayData.getSign();
		WXUtils.getIWXAPI().sendReq(req);
	}

	/**
	 * The handler and msgCode are passed through to the Huawei helper, which reports the outcome
	 * to that handler. The caller then passes the returned string to parseHuaweiPayResult.
	 */
	public void payWithHuawei(final YNoteActivity activity, final Handler handler, final int msgCode, String domain, int months) {
		GenerateHuaweiPayOrderTask task = new GenerateHuaweiPayOrderTask(domain, months) {
			@Override
			protected void onPreExecute() {
				YDocDialogUtils.showLoadingDialog(activity);
				super.onPreExecute();
			}

			@Override
			protected void onPostExecute(HuaweiOrder result) {
				YDocDialogUtils.dismissLoadingDialog(activity);
				super.onPostExecute(result);
			}

			@Override
			protected void onFailed(Exception e) {
				super.onFailed(e);
				PayTools.this.onPayError(activity);
			}

			@Override
			protected void onSucceed(HuaweiOrder result) {
				// A null order ends here without calling onPayError.
				if (result != null) {
					PayTools.this.payWithHuawei(activity, handler, msgCode, result);
				}
			}
		};
		task.execute();
	}

	private void payWithHuawei(Activity activity, Handler handler, int msgCode, HuaweiOrder result) {
		// The map keys are the parameter names that MobileSecurePayHelper.startPay reads, each
		// copied from the server-built order.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("userID", result.userID);
		params.put("applicationID", result.applicationID);
		params.put("amount", result.amount);
		params.put("productName", result.productName);
		params.put("productDesc", result.productDesc);
		params.put("requestId", result.requestId);
		params.put("userName", result.userName);
		params.put("sign", result.sign);
		params.put("notifyUrl", result.notifyUrl);
		params.put("extReserved", result.extReserved);
		params.put("serviceCatalog", result.serviceCatalog);

		MobileSecurePayHelper payHelper = MobileSecurePayHelper.getInstance();
		payHelper.startPay(activity, params, handler, msgCode);
	}

	/**
	 * The reply {"returnCode":"0","errMsg":"success"} leads to onPaySuccess. A code of "30002"
	 * leads to onPayError. Any other code, or "0" with a different errMsg, does nothing.
	 * Unparsable JSON or a missing key also gives onPayError.
	 */
	public void parseHuaweiPayResult(YNoteActivity activity, String payResult) {
		try {
			JSONObject jsonObject = new JSONObject(payResult);
			String returnCode = jsonObject.getString("returnCode");
			if (returnCode.equals("0")) {
				if (jsonObject.getString("errMsg").equals("success")) {
					onPaySuccess(activity);
				}
			} else if (returnCode.equals("30002")) {
				onPayError(activity);
			}
		} catch (Exception e) {
			onPayError(activity);
		}
	}

	/**
	 * The callback fires before the server check runs. On success the paid-team flag is stored,
	 * task result 120 is broadcast, a toast is shown and the activity finishes. On failure the
	 * activity finishes without a toast.
	 */
	public void onPaySuccess(final YNoteActivity activity) {
		if (payResultCallback != null) {
			payResultCallback.onPaySuccess();
		}
		JudgePaidTeamUserTask judgePaidTeamUserTask = new JudgePaidTeamUserTask() {
			@Override
			protected void onPreExecute() {
				YDocDialogUtils.showLoadingDialog(activity);
				super.onPreExecute();
			}

			@Override
			protected void onPostExecute(Boolean result) {
				YDocDialogUtils.dismissLoadingDialog(activity);
				super.onPostExecute(result);
			}

			@Override
			protected void onSucceed(Boolean result) {
				super.onSucceed(result);
				YNoteApplication.getInstance().setIsPaidTeamUser(result);
				YNoteApplication.getInstance().getTaskManager().updateResult(120, null, true);
				UIUtilities.showToast(activity, R.string.pay_ok);
				activity.finish();
			}

			@Override
			protected void onFailed(Exception e) {
				super.onFailed(e);
				activity.finish();
			}
		};
		judgePaidTeamUserTask.execute();
	}

	/**
	 * Shows no UI by itself; any feedback is left to the PayResultCallback, if one is set.
	 */
	public void onPayError(YNoteActivity activity) {
		if (payResultCallback != null) {
			payResultCallback.onPayError();
		}
	}

	public interface PayResultCallback {
		void onPaySuccess();

		void onPayError();
	}
}
