/*
 * Starts the SSO login screen for one of three third-party auth request codes, passing a login
 * mode and two flags as extras. Callers configure it with chained setters before calling depute.
 * The result returns under the same request code, which isRequestHandled claims.
 */
package com.youdao.note.fragment.logic;

import android.content.Intent;

import com.youdao.note.activity2.ActivityConsts;
import com.youdao.note.activity2.SsoLoginActivity;
import com.youdao.note.activity2.YNoteActivity;
import com.youdao.note.data.LoginResult;
import com.youdao.note.fragment.YNoteFragment;

public class OpenAuthLogicDeputy extends AbsLogicDeputy {
	private int mReqestCode;
	/**
	 * Sent as is_modify_login_status; defaults to true unless setModifyLoginStatus changes it.
	 */
	private boolean mIsModifyLoginStatus = true;
	@Override
	public boolean isRequestHandled(int requestCode) {
		// third-party login request codes
		switch(requestCode) {
		case ActivityConsts.REQUEST_CODE.SINA_AUTH:
		case ActivityConsts.REQUEST_CODE.QQ_CQQ_AUTH:
		case ActivityConsts.REQUEST_CODE.QQ_WEIBO_AUTH:
			return true;
		}
		return super.isRequestHandled(requestCode);
	}

	public OpenAuthLogicDeputy(YNoteActivity hostActivity) {
		super(hostActivity);
	}

	public OpenAuthLogicDeputy(YNoteFragment hostFragment) {
		super(hostFragment);
	}
	
	public OpenAuthLogicDeputy setModifyLoginStatus(boolean isModify) {
		mIsModifyLoginStatus = isModify;
		return this;
	}
	
	public OpenAuthLogicDeputy setRequestCode(int requestCode) {
		this.mReqestCode = requestCode;
		return this;
	}
	
	/**
	 * Sent as is_just_verify; defaults to false.
	 */
	private boolean mJustVerify = false;
	
	public OpenAuthLogicDeputy setJustVerify(boolean justVerify){
		mJustVerify = justVerify;
		return this;
	}

	@Override
	public void depute() {
		// Any request code other than the three auth codes, including one never set, launches
		// nothing.
		if(isRequestHandled(mReqestCode)) {
			// map the request code to the SSO login mode
			int loginMode = 0;
			// Each claimed request code maps to one LoginResult mode, so loginMode is always
			// assigned here.
			switch(mReqestCode) {
			case ActivityConsts.REQUEST_CODE.SINA_AUTH:
				loginMode = LoginResult.MODE_SINA;
				break;
			case ActivityConsts.REQUEST_CODE.QQ_CQQ_AUTH:
				loginMode = LoginResult.MODE_QQ_CQQ;
				break;
			case ActivityConsts.REQUEST_CODE.QQ_WEIBO_AUTH:
				loginMode = LoginResult.MODE_QQ_WEIBO;
				break;
			}
			Intent intent = new Intent(getActivity(), SsoLoginActivity.class);
			intent.putExtra("bundle_login_mode", loginMode);
			intent.putExtra("is_just_verify", mJustVerify);
			intent.putExtra("is_modify_login_status", mIsModifyLoginStatus);
			// Reuses the auth request code so the host can send the result back to this deputy
			// through isRequestHandled.
			startActivityForResult(intent, mReqestCode);
		}
	}
}
