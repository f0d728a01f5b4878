/*
 * Shows a popup menu of plain strings. The constructor wraps a popup window whose no-argument
 * show() is fixed to offsets 10 and -10 on the right, and it fills a local adapter from a
 * string-array resource. setItems replaces the entries, and the click, anchor and dismiss calls
 * are passed on to the popup.
 */
package com.youdao.note.ui.dialog;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.activity2.YNoteActivity;
import com.youdao.note.task.YNoteFontManager;
import com.youdao.note.ui.YNotePopupWindow;

public class SingleChoicePopupWindow {
    
    private YNoteActivity mActivity;
    private YNotePopupWindow mPopMenu;
    private YNotePopupWindow.PopupWindowAdapter mAdapter;
    
    public SingleChoicePopupWindow(YNoteActivity activity) {
    	// -1 means there is no array resource, so the menu stays empty until setItems is called.
    	this(activity, -1);
    }
    public SingleChoicePopupWindow(YNoteActivity activity, int entryResId) {
        mActivity = activity;
        mPopMenu = new YNotePopupWindow(activity) {
            
            @Override
            public void show() {
                show(10, -10, YNotePopupWindow.GravityType.RIGHT);
            }
        };
        mPopMenu.setContentWidthDip(122);
        
        class Adapter extends YNotePopupWindow.PopupWindowAdapter {

            @Override
            public long getItemId(int position) {
                // Ids come from the item string's hash code, so two equal entries share one id.
                return getItem(position).hashCode();
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A new row is inflated on every call, and convertView is not reused.
                View v = LayoutInflater.from(activity).inflate(R.layout.pop_menu_item3, null);
                YNoteFontManager.setTypeface(v);
                ((TextView) v.findViewById(R.id.title)).setTextColor(Color.WHITE);
                ((TextView) v.findViewById(R.id.title)).setText(getItem(position));
                // The first row's divider is set to invisible rather than gone, so it still takes
                // up its space.
                if (position == 0) {
                    v.findViewById(R.id.divider).setVisibility(View.INVISIBLE);
                }
                return v;
            }

        }
        
        mAdapter = new Adapter();
        if (entryResId != -1) {
        	for (String i : mActivity.getResources().getStringArray(entryResId)) {
        		mAdapter.add(i);
        	}
        }
        mPopMenu.setAdapter(mAdapter);
    }
    
    public void setItems(int entryResId) {
        mAdapter.clear();
        // The click listener is cleared here, so callers must set it again after each setItems, or
        // no listener is attached for the new entries.
        mPopMenu.setOnItemClickListener(null);
        for (String i : mActivity.getResources().getStringArray(entryResId)) {
            mAdapter.add(i);
        }
        mAdapter.notifyDataSetChanged();
    }
    
    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mPopMenu.setOnItemClickListener(listener);
    }
    
    public void setAnchorView(View anchor) {
        if (mPopMenu != null) {
            mPopMenu.setAnchorView(anchor);
        }
    }
    
    /**
     * Sets the anchor first, so this anchor is the one in force when the overridden show() runs.
     */
    public void show(View anchor) {
    	if (mPopMenu != null) {
    		mPopMenu.setAnchorView(anchor);
    		mPopMenu.show();
    	}
    }
    
    public void show() {
        if (mPopMenu != null) {
            mPopMenu.show();
        }
    }
    
    public void dismiss() {
        if (mPopMenu != null && mPopMenu.isShowing()) {
            mPopMenu.dismiss();
        }
    }
    
    public boolean isShowing() {
        return mPopMenu != null ? mPopMenu.isShowing() : false;
    }
    
    public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
        if (mPopMenu != null) {
            mPopMenu.setOnDismissListener(listener);
        }
    }
    
}
