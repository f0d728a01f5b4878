/*
 * Base for helper objects that run a piece of business logic on behalf of a host activity or
 * fragment. Each constructor sets one host, and startActivity, startActivityForResult and
 * getActivity route through whichever host is non-null after checkHostValid. Subclasses implement
 * depute, claim result codes through isRequestHandled so their onActivityResult can receive them,
 * and call feedback to notify an optional listener.
 */
package com.youdao.note.fragment.logic;

import android.app.Activity;
import android.content.Intent;

import com.youdao.note.YNoteApplication;
import com.youdao.note.activity2.YNoteActivity;
import com.youdao.note.fragment.YNoteFragment;

/**
 * 将Activity或Fragment业务相关逻辑从中抽离出来，
 * 而此类定义了抽离逻辑的基本行为结构
 */
public abstract class AbsLogicDeputy {
	protected YNoteApplication mYNote = YNoteApplication.getInstance();
	private YNoteActivity mHostActivity = null;
	private YNoteFragment mHostFragment = null;
	/**
	 * Optional listener; feedback does nothing while it is null.
	 */
	protected DeputyFeedback mFeedBack = null;
	
	public AbsLogicDeputy(YNoteActivity hostActivity) {
		super();
		mHostActivity = hostActivity;
	}

	public AbsLogicDeputy(YNoteFragment hostFragment) {
		super();
		mHostFragment = hostFragment;
	}
	
	public final void setDeputyFeedBack(DeputyFeedback feedBack) {
		mFeedBack = feedBack;
	}
	
	/**
	 * 判断是否将某个requestCode交给逻辑操纵者处理
	 * @param requestCode  请求编码
	 * @return true表示交给逻辑操纵者处理
	 */
	public boolean isRequestHandled(int requestCode) {
		// By default no request code is claimed.
		return false;
	}
	
	/**
	 * 逻辑的结果回调
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) { }
	
	public final void startActivity(Intent intent) {
		checkHostValid();
		// The activity host wins when set; otherwise the fragment starts the activity, so a result
		// returns to the fragment's own onActivityResult.
		if(mHostActivity != null) {
			mHostActivity.startActivity(intent);
		}else {
			mHostFragment.startActivity(intent);
		}
	}
	
	public final void startActivityForResult(Intent intent, int requestCode) {
		checkHostValid();
		if(mHostActivity != null) {
			mHostActivity.startActivityForResult(intent, requestCode);
		}else {
			mHostFragment.startActivityForResult(intent, requestCode);
		}
	}
	
	final Activity getActivity() {
		checkHostValid();
		return (mHostActivity != null ? mHostActivity : mHostFragment.getActivity());
	}
	
	protected final void checkHostValid() {
		// Reached only when a constructor was given null.
		if(mHostActivity == null && mHostFragment == null) throw new IllegalStateException("Deputy " + this + " not attached to A Host");
	}
	
	/**
	 * 逻辑实现方式
	 */
	public abstract void depute();
	
	/**
	 * 如果需要在逻辑执行完成后，回传值，此类会回调
	 */
	protected final void feedback() {
		if(mFeedBack != null) {
			mFeedBack.onDeputyFinish();
		}
	}
	
	/**
	 * 逻辑执行完成后的回调接口
	 */
	public interface DeputyFeedback {
		void onDeputyFinish();
	}
}
