/*
 * Lists the Weibo accounts bound for at-note recording and lets the user bind, re-authorize or
 * unbind them. Each server call goes through mTaskManager; the progress dialog is shown right
 * after the call is issued and is dismissed in both its success and failure callbacks. Binding
 * opens WeiboCollectionAuthActivity for a result, and an OK result triggers a fresh load of the
 * bind list from the server.
 */
package com.youdao.note.activity2;

import android.content.Context;
import android.content.Intent;

import com.youdao.note.data.RemoteErrorData;
import com.youdao.note.data.WeiboAtNoteAccountMeta;
import com.youdao.note.data.adapter.BaseWeiboAccountListAdapter;
import com.youdao.note.data.adapter.WeiboAtNoteAccountListAdapter;
import com.youdao.note.task.network.GetWeiboAtNoteBindInfoTask;
import com.youdao.note.task.network.WeiboAtNoteUnbindTask;

import java.util.List;

/**
 * 微博at+记录管理
 * 
 */
public class WeiboAtNoteAccountManagerActivity extends
		BaseWeiboAccountManagerActivity<WeiboAtNoteAccountMeta> {

	@Override
	protected void refreshBindInfo(List<WeiboAtNoteAccountMeta> list) {
		// The list shown is replaced with whatever the server returns, and the list argument plays
		// no part in the request.
		mTaskManager.getWeiboAtNoteBindInfo(true,new GetWeiboAtNoteBindInfoTask.AtNoteBindInfoCallBack(){
			
			@Override
			public void onSucceed(List<WeiboAtNoteAccountMeta> results) {
				dismissDialog();
				refreshDataList(results);
				
			}
	
			@Override
			public void onFailed(RemoteErrorData error) {
				dismissDialog();
				handleServerFailed(error);
			}
			
		});
		showDialog();
	}

	@Override
	protected void authorizeAccount() {
		Intent intent = new Intent(this, WeiboCollectionAuthActivity.class);
		// The auth activity compares this exact action string to pick the at-note authorize URL
		// and its finish URL.
		intent.setAction("com.youdao.note.action.WEIBO_AT_NOTE_ACCOUNT_AUTH_ACTION");
		startActivityForResult(intent, ActivityConsts.REQUEST_CODE.WEIBO_AT_NOTE_ACCOUNT_AUTHORIZE);
	}

	@Override
	public void onReAuth(int position) {
		// Re-authorizing uses the same auth page as adding an account, so the row position is not
		// used.
		authorizeAccount();
	}

	@Override
	protected BaseWeiboAccountListAdapter<WeiboAtNoteAccountMeta> getAdapter(
			Context context, List<WeiboAtNoteAccountMeta> list) {
		return  new WeiboAtNoteAccountListAdapter(context,list);
	}

	
	@Override
	protected void handleUnbind(WeiboAtNoteAccountMeta meta,final int position){
		String weiboUserId = meta.getWeiboUserId();
		// The request identifies the account by its Weibo user id, while the row to remove is
		// tracked by position.
		mTaskManager.unBindWeiboAtNote(true, weiboUserId, new WeiboAtNoteUnbindTask.AtNoteUnBindCallback() {
			
			@Override
			public void onSucceed(boolean result) {
				dismissDialog();
				// The row at the position captured when unbind was requested is removed only if
				// the server reports true. On false, only the dialog is dismissed and the list
				// stays as it was.
				if(result){
					mList.remove(position);
					mListAdapter.notifyDataSetChanged();
				}
			}
			
			@Override
			public void onFailed(RemoteErrorData error) {
				dismissDialog();
				handleServerFailed(error);
				
			}
		});
		showDialog();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode){
		case ActivityConsts.REQUEST_CODE.WEIBO_AT_NOTE_ACCOUNT_AUTHORIZE:
			// The extras returned by the auth page are not read; the whole list is fetched again
			// from the server instead.
			if(resultCode == RESULT_OK){
				refreshBindInfo(mList);
			}
			break;
		}
		// The base class still receives every request code, including the one handled here.
		super.onActivityResult(requestCode, resultCode, data);
	}

}
