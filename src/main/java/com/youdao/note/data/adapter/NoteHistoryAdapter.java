/*
 * Renders the saved versions of a note as rows showing author, version number and modification
 * time, with a marker on the selected version. The list, the note meta and the selected version
 * number are fixed at construction. Each row is built from the NoteHistoryInfo at its position.
 * Rows are inflated from the application context and recycled through an InfoHolder tag.
 */
package com.youdao.note.data.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.data.NoteHistoryInfo;
import com.youdao.note.data.NoteMeta;
import com.youdao.note.ui.group.UserPhotoImageView;

import java.text.SimpleDateFormat;
import java.util.List;

public class NoteHistoryAdapter extends BaseAdapter {
    /**
     * The application instance serves as the context for inflating rows and reading strings.
     */
    private YNoteApplication mYNote = YNoteApplication.getInstance();
    private Context mContext;
    private LayoutInflater mInflater;
    private List<NoteHistoryInfo> historyInfoList;
    /**
     * Minute precision: seconds are not shown in the displayed time.
     */
    final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    private NoteMeta mCurMeta;
    private int mSelectedVersion;

    /**
     * result must be non-null, because getCount and getItem use it without a check.
     */
    public NoteHistoryAdapter(List<NoteHistoryInfo> result, NoteMeta curMeta,
            int selectedVersion) {
        mContext = mYNote;
        mInflater = LayoutInflater.from(mContext);
        this.historyInfoList = result;
        this.mCurMeta = curMeta;
        this.mSelectedVersion = selectedVersion;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        InfoHolder infoHolder = null;
        // A recycled row already carries its InfoHolder, so view lookups happen only when a row is
        // inflated.
        if (convertView != null) {
            infoHolder = (InfoHolder) convertView.getTag();
        } else {
            convertView = mInflater.inflate(R.layout.dialog_note_history_item, null);
            infoHolder = new InfoHolder();
            infoHolder.userView = (TextView) convertView.findViewById(R.id.user);
            infoHolder.timeView = (TextView) convertView.findViewById(R.id.time);
            infoHolder.versionStatus = (ImageView) convertView.findViewById(R.id.version_state);
            infoHolder.userHead = (UserPhotoImageView) convertView
                    .findViewById(R.id.head_image);
            infoHolder.userHead.setDefaultPhotoType(UserPhotoImageView.DEFAULT_PHOTO_TYPE_SQUARE);
            convertView.setTag(infoHolder);
        }
        NoteHistoryInfo meta = getItem(position);
        String userName = meta.getCollabUsersInfo();

        // Rows without collaborator info hide the author line rather than showing a bare "by".
        if (!TextUtils.isEmpty(userName)) {
            infoHolder.userView.setText("by " + userName);
            infoHolder.userView.setVisibility(View.VISIBLE);
        } else {
            infoHolder.userView.setVisibility(View.GONE);
        }

        //多语言版本
        String verstionText = mContext.getResources().getString(R.string.n_note_version);
        // Numbers versions from the bottom up: with 5 entries the first row is version 5 and the
        // last is version 1, so the order of the list decides the numbering.
        verstionText = String.format(verstionText,getCount() - position);

        infoHolder.timeView.setText(verstionText + " " + sdf.format(meta.getModifyTime()));

        // Only rows whose version equals mSelectedVersion show the marker; the else branch resets
        // recycled rows.
        if (meta.getVersion() == mSelectedVersion) {
            infoHolder.versionStatus.setVisibility(View.VISIBLE);
        } else {
            infoHolder.versionStatus.setVisibility(View.GONE);
        }
        return convertView;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public NoteHistoryInfo getItem(int position) {
        return historyInfoList.get(position);
    }

    @Override
    public int getCount() {
        return historyInfoList.size();
    }

    private class InfoHolder {
        UserPhotoImageView userHead;
        TextView timeView;
        TextView userView;
        ImageView versionStatus;
    }
}
