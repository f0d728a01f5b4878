/*
 * Lets a component embedded in an Activity, a Fragment or another module start activities and get
 * their results back through its host. Each instance draws a random offset that is added to its
 * request codes on the way out and subtracted on the way back, with codes kept within 16 bits. A
 * flag records that this module issued a request, so the host's onActivityResult call is routed to
 * onModuleResult once.
 */
package com.youdao.note.logic;

import android.content.Context;
import android.content.Intent;

import com.youdao.note.activity2.YNoteActivity;
import com.youdao.note.fragment.YNoteFragment;

import java.util.Random;

/**
 * 为了更容易管理复杂的业务逻辑，框架本身对Activity/Fragment中内嵌的组件进行了抽象，但有一些公共需要：
 * <p>1. 能被宿主的onActivityResult回调至
 * <p>2. 跳转别的Activity时的Context问题
 * 
 */
public abstract class AbsLogicModule {

	/**
	 * The seed is fixed, so every process start yields the same sequence of offsets for modules in
	 * creation order.
	 */
	private static Random random = new Random((long)Math.pow(2, 16));
	/**
	 * 宿主，可能是Activity、Fragment或者另一个AbsLogicModule，具体以创建者为准
	 */
	private Object mHost;
	/**
	 * Activity逻辑上的上下文，由宿主传递
	 */
	protected Context mContext;
	/**
	 * 是否由当前组件发起了startActivityForResult请求
	 */
	private boolean mInterceptRequestResult;
	/**
	 * offset of request code
	 */
	private int mOffset;
	
	public AbsLogicModule(YNoteActivity activity) {
		mHost = activity;
		mContext = activity;
		mOffset = random.nextInt();
	}
	
	public AbsLogicModule(YNoteFragment fragment) {
		mHost = fragment;
		// The context is whatever getActivity returns at construction time, so the fragment should
		// already be attached when the module is built.
		mContext = fragment.getActivity();
		mOffset = random.nextInt();
	}
	
	public AbsLogicModule(AbsLogicModule absModule) {
		mHost = absModule;
		mContext = absModule.getContext();
		mOffset = random.nextInt();
	}
	
	public final void startActivity(Intent intent) {
		mContext.startActivity(intent);
	}

	/**
	 * 通过宿主发起请求，RequestCode加上当前组件的偏移量后限制在16位内
	 */
	public final void startActivityForResult(Intent intent, int requestCode) {
		// Example: with offset 70000 and code 5, 70005 & 0xFFFF gives 4469; a negative offset also
		// wraps correctly because the mask works on two's complement. When the host is another
		// module, that module adds its own offset and sets its own flag as well.
		requestCode = (mOffset + requestCode) & 0xFFFF;
		if (mHost instanceof YNoteFragment) {
			((YNoteFragment) mHost).startActivityForResult(intent, requestCode);
		} else if(mHost instanceof YNoteActivity){
			((YNoteActivity) mHost).startActivityForResult(intent, requestCode);				
		}else if(mHost instanceof AbsLogicModule){
			((AbsLogicModule)mHost).startActivityForResult(intent, requestCode);
		}else{
			throw new IllegalStateException("The Host in " + this + " is not valid!");
		}
		// This is reached only after the host call returns; an unknown host type throws before the
		// flag is set.
		setInterceptRequestResult();
	}

	protected final void setInterceptRequestResult() {
		mInterceptRequestResult = true;
	}
	
	protected final boolean isRequestResultIntercepted() {
		return mInterceptRequestResult;
	}
	/**
	 * 宿主Activity发生onActivityResult回调时，调用该方法，如果成功拦截至当前组件，再次调用则直接返回false
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 * @return 是否拦截了当前Activity发起请求 
	 */
	public final boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		// This inverts the encoding: (4469 - 70000 + 0x10000) & 0xFFFF gives back 5. Interception
		// rests on the flag alone, and the decoded code is passed on without being compared.
		requestCode = (requestCode - mOffset + 0x10000) & 0xFFFF;
		boolean intercept = false;
		if (mInterceptRequestResult) {
			onModuleResult(requestCode, resultCode, data);
			// Clearing the flag makes a repeated call for the same result return false.
			mInterceptRequestResult = false;
			intercept = true;
		}
		return intercept;
	}
	
	protected void onModuleResult(int requestCode, int resultCode, Intent data) {
		
	}
	
	public void onDestory() {
		
	}
	
	public final Context getContext() {
		return mContext;
	}

	public final Object getHost() {
		return mHost;
	}
	
	public final YNoteActivity getYNoteActivity() {
		if (mHost instanceof YNoteFragment) {
			return (YNoteActivity) ((YNoteFragment) mHost).getActivity();
		} else if (mHost instanceof AbsLogicModule){
			return ((AbsLogicModule) mHost).getYNoteActivity();
		} else {
			// Any other host is cast directly, so it is expected to be a YNoteActivity.
			return (YNoteActivity) mHost;
		}
	}

}
