/*
 * Provides a base receiver for the app. Its onReceive stores the application instance and sets the
 * debug flag, so subclasses call super.onReceive before they use mYNote or logging. The Lw, Ld and
 * Li helpers join their arguments with no separator and log only when debug is on.
 */
package com.youdao.note.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.youdao.note.YNoteApplication;
import com.youdao.note.utils.L;

public class YNoteReceiver extends BroadcastReceiver {
	
	protected YNoteApplication mYNote;
	/**
	 * Stays false until onReceive runs, so logging before super.onReceive writes nothing.
	 */
	private boolean mDebug = false;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		mYNote = YNoteApplication.getInstance();
		setDebug(mYNote.isDebugPackage());
	}
	
	/**
	 * A true value takes effect only in a debug package; otherwise the flag is forced to false
	 * whatever is passed.
	 */
	protected void setDebug(boolean debug) {
		if(!mYNote.isDebugPackage()) {
			mDebug = false;
		}
		else {
			mDebug = debug;
		} 
	}
	
	protected boolean getDebug() {
		return mDebug;
	}
	
	protected void Lw(Object... msg) {
		if(mDebug) {
			StringBuilder sb = new StringBuilder();
			for (Object o : msg) {
				sb.append(o);
			}
			L.w(this, sb.toString());
		}
	}
	
	protected void Ld(Object... msg) {
		if(mDebug) {
			StringBuilder sb = new StringBuilder();
			for (Object o : msg) {
				sb.append(o);
			}
			L.d(this, sb.toString());
		}
	}
	
	protected void Li(Object... msg) {
		if(mDebug) {
			StringBuilder sb = new StringBuilder();
			for (Object o : msg) {
				sb.append(o);
			}
			L.i(this, sb.toString());
		}
	}
}
