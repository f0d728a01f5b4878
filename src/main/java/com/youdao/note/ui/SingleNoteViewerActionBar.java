/*
 * Footer bar of a single note view, built by inflating its layout into itself. Each showOrHide
 * method sets one menu item to VISIBLE or GONE, so hidden items also give up their space, and
 * setCommentCount shows the count as text.
 */
package com.youdao.note.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.youdao.corp.R;

public class SingleNoteViewerActionBar extends LinearLayout {

    public SingleNoteViewerActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // attachToRoot true puts the inflated views directly under this bar, which the
        // findViewById lookups below rely on.
        LayoutInflater.from(context).inflate(R.layout.note_detail_footer, this, true);
    }

    public void showOrHideEditMenu(boolean isShow) {
        findViewById(R.id.menu_edit_container).setVisibility(isShow ? View.VISIBLE : View.GONE);
    }

    public void showOrHideMoveMenu(boolean isShow) {
        findViewById(R.id.menu_move).setVisibility(isShow ? View.VISIBLE : View.GONE);
    }

    public void showOrHideCommentMenu(boolean isShow) {
        findViewById(R.id.menu_comment).setVisibility(isShow ? View.VISIBLE : View.GONE);
    }

    public void setCommentCount(int count) {
        ((TextView) findViewById(R.id.tv_comment_count)).setText(String.valueOf(count));
    }

}
