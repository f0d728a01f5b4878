/*
 * Lists the version history of a group file or note. Each row shows the modifier's photo and name,
 * the version number with a timestamp, and a marker on the version equal to the current one. Rows
 * beyond the allowed count are disabled. Child views are cached on the row through keyed tags
 * instead of a holder object.
 */
package com.youdao.note.data.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.data.group.GroupFileMeta;
import com.youdao.note.data.group.GroupNoteMeta;
import com.youdao.note.ui.group.UserPhotoImageView;

import java.text.SimpleDateFormat;
import java.util.List;

public class GroupFileHistoryAdapter extends BaseAdapter {
    private GroupFileMeta mCurMeta;
    private List<GroupFileMeta> mResult;
    private Context mContext = YNoteApplication.getInstance();
    private LayoutInflater mInflater = LayoutInflater.from(mContext);
    /**
     * Minute precision. SimpleDateFormat is not thread-safe, so this instance is used only from
     * getView.
     */
    final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    /**
     * -1 means no limit; otherwise only the first N rows stay enabled.
     */
    private int mAllowedOptCount;

    public GroupFileHistoryAdapter(List<GroupFileMeta> result, GroupFileMeta curMeta, int allowedOptCount) {
        this.mResult = result;
        this.mCurMeta = curMeta;
        mAllowedOptCount = allowedOptCount;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        if (convertView != null) {
            view = convertView;
        } else {
            view = mInflater.inflate(R.layout.dialog_group_note_history_item, null);
        }
        TextView user;
        TextView time;
        ImageView versionStatus;
        UserPhotoImageView userHead;
        // The R.id.user tag marks a row whose child views were already looked up.
        if (view.getTag(R.id.user) != null) {
            user = (TextView) view.getTag(R.id.user);
            time = (TextView) view.getTag(R.id.time);
            versionStatus = (ImageView) view.getTag(R.id.version_state);
            userHead = (UserPhotoImageView) view.getTag(R.id.head_image);
        } else {
            user = (TextView) view.findViewById(R.id.user);
            time = (TextView) view.findViewById(R.id.time);
            versionStatus = (ImageView) view.findViewById(R.id.version_state);
            userHead = (UserPhotoImageView) view.findViewById(R.id.head_image);
            view.setTag(R.id.user, user);
            view.setTag(R.id.time, time);
            view.setTag(R.id.head_image, userHead);
            view.setTag(R.id.version_state, versionStatus);
        }

        userHead.setDefaultPhotoType(UserPhotoImageView.DEFAULT_PHOTO_TYPE_SQUARE);
        GroupFileMeta meta = getItem(position);
        userHead.load(meta.getModifier());
        user.setText("by " + meta.getModifier().getName());
        String verstionText = mContext.getResources().getString(R.string.n_note_version);
        verstionText = String.format(verstionText, meta.getVersion());
        // domain 0 is a note, whose time is its modify time
        if (meta.getDomain() == GroupFileMeta.DOMAIN_NOTE) {
            // Items of the note domain must be GroupNoteMeta instances; all other items use the
            // last update time.
            GroupNoteMeta noteMeta = (GroupNoteMeta) meta;
            time.setText(verstionText + " " + sdf.format(noteMeta.getModifyTime()));
        } else {
            time.setText(verstionText + " " + sdf.format(meta.getLastUpdateTime()));
        }
        // Only version numbers are compared, so the current meta must be non-null.
        if (meta.getVersion() == mCurMeta.getVersion()) {
            versionStatus.setVisibility(View.VISIBLE);
        } else {
            versionStatus.setVisibility(View.GONE);
        }

        // Example: an allowed count of 3 enables positions 0 to 2 and disables position 3 onward.
        view.setEnabled(mAllowedOptCount == -1 || position < mAllowedOptCount);
        return view;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public GroupFileMeta getItem(int position) {
        return mResult.get(position);
    }

    @Override
    public int getCount() {
        return mResult.size();
    }
}
