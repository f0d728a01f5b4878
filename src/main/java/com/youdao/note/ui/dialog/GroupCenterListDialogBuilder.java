/*
 * Builds a dialog from a layout holding a title and a list. An empty title hides the title view,
 * and an optional footer is added below the list. Item clicks go through a wrapper that dismisses
 * the dialog and then calls the caller's listener. The wrapper uses the dialog field, which is
 * created at the end of the constructor, before show can be called.
 */
package com.youdao.note.ui.dialog;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.youdao.corp.R;

/**
 * A centered dialog with a title and a list; picking an item hands it to the listener and closes
 * the dialog.
 */
public class GroupCenterListDialogBuilder {

    /**
     * Set at the end of the constructor; the click wrapper reads it only when an item is tapped,
     * and by then it has been assigned.
     */
    private YNoteDialog mDialog;

    public GroupCenterListDialogBuilder(Context context, String title, ListAdapter adapter,
            AdapterView.OnItemClickListener listener) {
        // Same as the full constructor, with no footer.
        this(context, title, adapter, listener, null);
    }

    public GroupCenterListDialogBuilder(Context context, String title, ListAdapter adapter,
            final AdapterView.OnItemClickListener listener, View footerView) {
        View contentView = LayoutInflater.from(context).inflate(R.layout.dialog_group_center_list, null);
        TextView titleView = (TextView) contentView.findViewById(R.id.title);
        // A null or empty title hides the title view.
        if (TextUtils.isEmpty(title)) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setText(title);
        }
        ListView listView = (ListView) contentView.findViewById(R.id.list);
        if (footerView != null) {
            // Added before setAdapter, which older ListView versions require. With isSelectable
            // false, the footer does not act as a clickable item.
            listView.addFooterView(footerView, null, false);
        }
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The dialog is closed even when listener is null.
                mDialog.dismiss();
                if (listener != null) {
                    listener.onItemClick(parent, view, position, id);
                }
            }
        });
        mDialog = new YNoteDialog(context, R.style.custom_dialog);
        // Because a content view is set here, YNoteDialog skips the AlertDialog layout, so this
        // view is the whole dialog.
        mDialog.setContentView(contentView);
        mDialog.setCanceledOnTouchOutside(true);
    }

    public void show() {
        mDialog.show();
    }
}
