/*
 * Lists accounts using the shared base account row layout and adds nothing per row beyond what the
 * base adapter binds.
 */
package com.youdao.note.data.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.youdao.corp.R;
import com.youdao.note.data.WeiboAtNoteAccountMeta;

import java.util.List;

public class WeiboAtNoteAccountListAdapter extends BaseWeiboAccountListAdapter<WeiboAtNoteAccountMeta> {

	public WeiboAtNoteAccountListAdapter(Context context,
			List<WeiboAtNoteAccountMeta> contextList) {
		super(context, contextList);
	}


	@Override
	protected BaseViewHolder getViewHolder(View newView) {
		// Reuses a holder already attached to the view; otherwise it wraps the view in a new
		// BaseViewHolder.
		BaseViewHolder holder = (BaseViewHolder) newView.getTag();
		return (holder == null) ? new BaseViewHolder(newView) : holder;
	}

	@Override
	protected View getConvertView(ViewGroup parent) {
		return mLayoutInflater.inflate(R.layout.activity_weibo_account_manager_base_item, parent, false);
	}
	
	/**
	 * Left empty, so rows in this list show only what the base adapter binds.
	 */
	@Override
	protected void updateViewHolderIfNeed(int position,
			BaseWeiboAccountListAdapter<WeiboAtNoteAccountMeta>.BaseViewHolder holder, WeiboAtNoteAccountMeta modle) {
		
	}
}
