/*
 * Footer bar that inflates the group files footer layout into itself when constructed, with no
 * other behaviour.
 */
package com.youdao.note.ui.group;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.youdao.corp.R;

public class GroupFileViewerActionBar extends LinearLayout{

	public GroupFileViewerActionBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.group_files_footer, this, true);
	}
}
