/*
 * Lists favorites-backup accounts, extending the base account row with a remaining-count message,
 * a last backup time and a button that either starts a backup or refreshes binding info. The
 * strings are loaded once in the constructor, getViewHolder supplies a FavoritesBaseHolder for the
 * wider row, and updateViewHolderIfNeed fills those extra views on each bind. Button clicks go to
 * the base adapter's listener only when it is set and the network check passes.
 */
package com.youdao.note.data.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.data.WeiboFavoritesAccountMeta;
import com.youdao.note.utils.StringUtils;
import com.youdao.note.utils.network.NetworkUtils;

import java.util.List;

public class WeiboFavoritesAccountListAdapter extends
		BaseWeiboAccountListAdapter<WeiboFavoritesAccountMeta> {
	/**
	 * Listener extended with the backup actions that this row's button can trigger; onStartBackup
	 * receives the row position and its account meta.
	 */
	public interface WeiboFavoritesAccountItemListener extends
			BaseWeiboAccountItemListener {
		/**
		 * 刷新绑定信息
		 */
		public void refreshBindInfo();

		public void onStartBackup(int position, WeiboFavoritesAccountMeta meta);
	}

	private String mBackupRemindTxt;

	private String mLastBackupTimeTxt;

	private String mHadBackupTxt;

	private String mRefreshTxt;

	private String mStartBackupTxt;

	public WeiboFavoritesAccountListAdapter(Context context,
			List<WeiboFavoritesAccountMeta> contextList) {
		super(context, contextList);
		// These strings are read once here; the remind and last-backup-time strings are later used
		// as String.format templates with one argument each.
		mBackupRemindTxt = context
				.getString(R.string.weibo_account_manager_has_collection_not_backup);
		mLastBackupTimeTxt = context
				.getString(R.string.weibo_account_manager_last_backup_time);
		mHadBackupTxt = context
				.getString(R.string.weibo_account_manager_all_collection_had_backup);
		mRefreshTxt = context
				.getString(R.string.weibo_account_manager_backup_refresh);
		mStartBackupTxt = context
				.getString(R.string.weibo_account_manager_start_backup);

	}

	@Override
	protected void updateViewHolderIfNeed(final int position,
			BaseViewHolder viewHolder, final WeiboFavoritesAccountMeta meta) {
		// The cast relies on getViewHolder below producing a FavoritesBaseHolder for every row.
		FavoritesBaseHolder holder = (FavoritesBaseHolder) viewHolder;
		int count = meta.getWeiboToImportCount();
		boolean running = meta.isRunnig();
		// Zero pending favorites hides the button and shows the all-backed-up text; otherwise a
		// count of 5, for example, fills the remind template with "5".
		if (count == 0) {
			holder.startBackupTxt.setVisibility(View.GONE);
			holder.backupRemindText.setText(mHadBackupTxt);
		} else {
			holder.startBackupTxt.setVisibility(View.VISIBLE);
			holder.backupRemindText.setText(String.format(mBackupRemindTxt,
					String.valueOf(count)));
			// While a backup is running, the button offers refresh instead of start. A new click
			// listener is set on every bind because it captures this row's position and meta.
			if (running) {
				holder.startBackupTxt.setText(mRefreshTxt);
				holder.startBackupTxt.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mListener != null && NetworkUtils.checkNetwork()) {
							((WeiboFavoritesAccountItemListener) mListener).refreshBindInfo();
						}
					}
				});
			} else {
				holder.startBackupTxt.setText(mStartBackupTxt);
				holder.startBackupTxt.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mListener != null && NetworkUtils.checkNetwork()) {
							if (mListener instanceof WeiboFavoritesAccountItemListener) {
								((WeiboFavoritesAccountItemListener) mListener).onStartBackup(position, meta);
							}
						}
					}
				});
			}
		}

		// Set on every bind whatever the count, with the timestamp formatted by
		// StringUtils.getPrettyTime6.
		long time = meta.getLastImportSuccTs();
		holder.lastBackupTimeTxt.setText(String.format(mLastBackupTimeTxt,
				StringUtils.getPrettyTime6(time)));
	}

	@Override
	protected BaseViewHolder getViewHolder(View newView) {
		// Reuses the holder already attached to a recycled row, or builds a FavoritesBaseHolder
		// that looks up the three extra text views.
		FavoritesBaseHolder holder = (FavoritesBaseHolder) newView.getTag();
		return (holder == null) ? new FavoritesBaseHolder(newView) : holder;
	}

	@Override
	protected View getConvertView(ViewGroup parent) {
		return mLayoutInflater.inflate(
				R.layout.activity_weibo_account_manager_favorites_item, parent,
				false);
	}

	private class FavoritesBaseHolder extends BaseViewHolder {
		TextView backupRemindText;
		TextView lastBackupTimeTxt;
		TextView startBackupTxt;

		public FavoritesBaseHolder(View view) {
			super(view);
            backupRemindText = (TextView) view.findViewById(R.id.account_backup_remind);
            startBackupTxt = (TextView) view.findViewById(R.id.account_start_backup);
            lastBackupTimeTxt = (TextView) view.findViewById(R.id.account_last_backup_time);
		}
	}
}
