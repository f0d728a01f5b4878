/*
 * Lists the entries of one directory for a folder-browsing list. When not at the root, an extra
 * first row stands for the parent directory. getCount, getItemViewType and getItem all shift
 * positions onto mFiles by one when that row is present. getView reuses rows by view type and
 * fills each one as a back row or a file row. Only directory rows and the back row are enabled, so
 * plain files are shown but cannot be selected.
 */
package com.youdao.note.adapter.group;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.task.YNoteFontManager;
import com.youdao.note.ui.AsyncImageView;
import com.youdao.note.utils.image.ImageUtils;

import java.io.File;

public class GroupPathAdapter extends BaseAdapter {
    
    /**
     * Both fields are public; getCount and getItem read them on every call instead of copying
     * them.
     */
    public File[] mFiles;
    public boolean mIsInRootDir = false;
    private Context mContext;

    /**
     * An empty marker that getItem returns for the parent row; a new instance is made on each
     * call, so the row can only be recognised by its type, not by identity.
     */
    public static class Previous {
    }

    /**
     * PREVIOUS and FILE are the view type ids, and COUNT is how many there are; getViewTypeCount
     * returns it, so the ids must stay in the range 0 to COUNT - 1.
     */
    public interface VIEW_TYPE {
        int PREVIOUS = 0;
        int FILE = 1;
        int COUNT = 2;
    }

    private LayoutInflater mInflater;

    public GroupPathAdapter(Context context, File[] files, boolean isInRootDir) {
        super();
        this.mContext = context;
        this.mInflater = LayoutInflater.from(context);
        this.mFiles = files;
        mIsInRootDir = isInRootDir;
    }

    @Override
    public boolean isEnabled(int position) {
        // A Previous marker is not a File, so the parent row stays enabled; only non-directory
        // files are disabled.
        Object data = getItem(position);
        if (data instanceof File) {
            File file = (File) data;
            if (!file.isDirectory())
                return false;
        }
        return super.isEnabled(position);
    }

    @Override
    public int getCount() {
        if (mIsInRootDir) {
            return mFiles.length;
        } else {
            // One extra row for the parent entry: with 3 files there are 4 rows, and the files sit
            // at positions 1 to 3.
            return mFiles.length + 1;
        }
    }

    @Override
    public int getItemViewType(int position) {
        return (!mIsInRootDir && position == 0) ? VIEW_TYPE.PREVIOUS : VIEW_TYPE.FILE;
    }

    @Override
    public int getViewTypeCount() {
        return VIEW_TYPE.COUNT;
    }

    @Override
    public Object getItem(int position) {
        if (mIsInRootDir) {
            return mFiles[position];
        } else {
            // Position 0 is the parent row, and any other position p maps to mFiles[p - 1]; for
            // example, position 2 gives the second file.
            return (position == 0) ? new Previous() : mFiles[position - 1];
        }
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Object data = getItem(position);

        // A recycled view always has the same view type, so only a new row needs inflating by
        // type. Filling runs every time, because a reused row still shows its old data.
        if (convertView == null) {
            if (getItemViewType(position) == VIEW_TYPE.PREVIOUS) {
                convertView = inflatePreviousItem(parent);
            } else {
                convertView = inflateFileItem(parent);
            }
        }

        if (getItemViewType(position) == VIEW_TYPE.PREVIOUS)
            fillPreviousItem(convertView);
        else
            fillFileItem(convertView, (File) data);
        // Applied after filling, to every view in the row.
        YNoteFontManager.setTypeface(convertView);
        return convertView;
    }

    private View inflatePreviousItem(ViewGroup parent) {
        View view = mInflater.inflate(R.layout.group_previous_path_item, parent, false);
        return view;
    }

    private View inflateFileItem(ViewGroup parent) {
        View view = mInflater.inflate(R.layout.group_path_item, parent, false);
        return view;
    }

    private void fillPreviousItem(View view) {
        ImageView iconView = (ImageView) view.findViewById(R.id.file_icon);
        TextView nameView = (TextView) view.findViewById(R.id.file_name);
        // The back icon is decoded from resources again on every fill.
        iconView.setImageBitmap(ImageUtils.decodeResourcesBitmap(mContext, R.drawable.group_folder_back));
        nameView.setText(R.string.previous_dir);
    }

    private void fillFileItem(View view, File file) {
        AsyncImageView iconView = (AsyncImageView) view.findViewById(R.id.file_icon);
        TextView nameView = (TextView) view.findViewById(R.id.file_name);
        if (file.isDirectory()) {
            iconView.setImageBitmap(ImageUtils.decodeResourcesBitmap(mContext, R.drawable.group_folder));
        } else {
            // Non-directories get no icon, which also clears a folder icon left on a recycled row.
            iconView.setImageDrawable(null);
        }
        nameView.setText(file.getName());
    }
}
