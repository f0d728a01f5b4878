/*
 * Base list adapter for bound account entries. It fills the shared row fields (position number,
 * nickname, unbind and re-authorise actions, expiry notice, last authorisation time), and leaves
 * row inflation, holder lookup and extra per-row binding to subclasses. Action clicks go to the
 * one listener set through setActionListener, and only when a network check passes. Format strings
 * are read from resources once, in the constructor.
 */
package com.youdao.note.data.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.data.BaseWeiboAccountMeta;
import com.youdao.note.utils.StringUtils;
import com.youdao.note.utils.network.NetworkUtils;

import java.util.List;

public abstract class BaseWeiboAccountListAdapter<T extends BaseWeiboAccountMeta> extends BaseAdapter {

    protected Context mContext;
    protected LayoutInflater mLayoutInflater;
    protected BaseWeiboAccountItemListener mListener;
    private List<T> mWeiboAccountList;
    private String mNumTxt;
    private String mExpiredRemindTxt;
    private String mHadExpiredTxt;
    private String mLastAuthTimeTxt;
    private String mExpiredRemindWithoutDay;
    private String mHadExpiredWithoutDay;

    /**
     * The list is held by reference and must be non-null; getCount and getItem read it without
     * checks.
     */
    public BaseWeiboAccountListAdapter(Context context, List<T> list) {
        mContext = context;
        mWeiboAccountList = list;
        mLayoutInflater = LayoutInflater.from(mContext);
        mNumTxt = context.getString(R.string.weibo_account_manager_had_bind_account);
        mExpiredRemindTxt = context.getString(R.string.weibo_account_manager_will_experied);
        mHadExpiredTxt = context.getString(R.string.weibo_account_manager_had_expired);
        mLastAuthTimeTxt = context.getString(R.string.weibo_account_manager_last_bind_time);
        mExpiredRemindWithoutDay = context.getString(R.string.weibo_account_manager_will_experied_without_day);
        mHadExpiredWithoutDay = context.getString(R.string.weibo_account_manager_had_expired_without_day);
    }

    @Override
    public int getCount() {
        return mWeiboAccountList.size();
    }

    @Override
    public Object getItem(final int position) {
        return mWeiboAccountList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * A new row gets a holder from the subclass and stores it as the tag. A recycled row also goes
     * through getViewHolder, which receives the recycled view. Shared fields are bound first, then
     * updateViewHolderIfNeed lets the subclass bind its own.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        BaseViewHolder viewHolder;
        if (convertView == null) {
            convertView = getConvertView(parent);
            viewHolder = getViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = getViewHolder(convertView);
        }

        T meta = mWeiboAccountList.get(position);
        // T is bounded by BaseWeiboAccountMeta, so this is false only for a null item. A null item
        // skips the shared binding but still reaches the subclass hook.
        if(meta instanceof BaseWeiboAccountMeta){
            updateViewHolder(position, viewHolder, meta);
        }

        updateViewHolderIfNeed(position, viewHolder, meta);

        return convertView;
    }

    protected abstract BaseViewHolder getViewHolder(View convertView);
    protected abstract View getConvertView(ViewGroup parent);
    protected abstract void updateViewHolderIfNeed(int position, BaseViewHolder viewHolder, T meta);

    private void updateViewHolder(final int position, BaseViewHolder viewHolder, BaseWeiboAccountMeta meta) {

        // The displayed number is one-based: position 0 shows 1.
        viewHolder.numTxt.setText(String.format(mNumTxt, String.valueOf(position + 1)));

        String nickName = meta.getWeiboNickName();
        if (!TextUtils.isEmpty(nickName)) {
            viewHolder.nickNameTxt.setText(nickName);
        } else {
            viewHolder.nickNameTxt.setText("");
        }
        // Listeners are set again on every bind, so a recycled row reports its current position.
        viewHolder.unbindTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (mListener != null && NetworkUtils.checkNetwork()) {
                    mListener.onUnbind(position);
                }
            }
        });
        viewHolder.reAuthTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (mListener != null && NetworkUtils.checkNetwork()) {
                    mListener.onReAuth(position);
                }
            }
        });
        // Expiry time is createAt plus expireIn, compared against currentTimeMillis. The time left
        // picks one of four notices by whole days of 86400000 ms. Example: 2.5 days left shows the
        // "will expire" text with 2, in normal colour. 3 hours left shows the no-day version.
        // Expired 10 hours ago shows red no-day text. Expired 3 days ago shows red text with 3.
        long expiredTime = meta.getExpireIn() + meta.getCreateAt();
        long intervalTime = expiredTime - System.currentTimeMillis();
        if (intervalTime >= 86400000L) {
            viewHolder.expiredRemindTxt.setTextColor(viewHolder.expiredRemindColors);
            viewHolder.expiredRemindTxt.setText(String.format(mExpiredRemindTxt, intervalTime / 86400000L));
        } else if (intervalTime >= 0) {
            viewHolder.expiredRemindTxt.setTextColor(viewHolder.expiredRemindColors);
            viewHolder.expiredRemindTxt.setText(mExpiredRemindWithoutDay);
        } else if (intervalTime >= -86400000L) {
            viewHolder.expiredRemindTxt.setTextColor(Color.RED);
            viewHolder.expiredRemindTxt.setText(mHadExpiredWithoutDay);
        } else {
            viewHolder.expiredRemindTxt.setTextColor(Color.RED);
            // The product is computed first, so a positive value is divided and truncated toward
            // zero.
            viewHolder.expiredRemindTxt.setText(String.format(mHadExpiredTxt, -1L * intervalTime / 86400000L));
        }

        long lastAuthTime = meta.getCreateAt();
        viewHolder.lastAuthTimeTxt.setText(String.format(mLastAuthTimeTxt, StringUtils.getPrettyTime6(lastAuthTime)));
    }

    /**
     * Looks up row views by fixed ids, so each subclass layout must contain all of them. The
     * expiry text's layout colours are saved so rows can switch back from red.
     */
    protected class BaseViewHolder {
        TextView numTxt;
        TextView nickNameTxt;
        TextView unbindTxt;
        TextView expiredRemindTxt;
        TextView reAuthTxt;
        TextView lastAuthTimeTxt;
        ColorStateList expiredRemindColors;

        public BaseViewHolder(View convertView) {
            this.numTxt = (TextView) convertView.findViewById(R.id.account_num);
            this.nickNameTxt = (TextView) convertView.findViewById(R.id.account_nick_name);
            this.unbindTxt = (TextView) convertView.findViewById(R.id.account_unbind);
            this.expiredRemindTxt = (TextView) convertView.findViewById(R.id.account_expired_remind);
            // Captured when the holder is created, before this row is ever set to red.
            this.expiredRemindColors = this.expiredRemindTxt.getTextColors();
            this.reAuthTxt = (TextView) convertView.findViewById(R.id.account_re_auth);
            this.lastAuthTimeTxt = (TextView) convertView.findViewById(R.id.account_last_auth_time);
        }
    }

    public void setActionListener(BaseWeiboAccountItemListener listener) {
        mListener = listener;
    }

    public interface BaseWeiboAccountItemListener {
        public void onUnbind(int index);

        public void onReAuth(int index);
    }
}
