/*
 * Tab item for a docker that inflates ybox_docker_tab into itself, pads itself by 5dp on each side
 * and keeps public handles to its name text and red dot view. The initTab overloads set the label,
 * optionally with an icon above it. Selection is passed only to the name text, and setRedPoint
 * shows the dot or removes it from layout.
 */
package com.youdao.note.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.utils.ScreenUtils;

/**
 * a tab item for docker 
 */
public class DockerTabView extends RelativeLayout {
    public TextView mNameView;
    public View mRedPoint;
    
    public DockerTabView(Context context) {
        this(context, null);
    }
    
    public DockerTabView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public DockerTabView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater.from(context).inflate(R.layout.ybox_docker_tab, this, true);
        int padding = ScreenUtils.dip2px(context, 5);
        setPadding(padding, padding, padding, padding);
        mNameView = (TextView)findViewById(R.id.tab_name);
        mRedPoint = findViewById(R.id.red_point);
    }
    
    public void initTab(String name) {
        mNameView.setText(name);
    }
    
    public void initTab(int nameId) {
        mNameView.setText(nameId);
    }
    
    @Override
    public void setSelected(boolean selected) {
        // super is not called, so the RelativeLayout's own selected state never changes; only the
        // label reflects selection.
        mNameView.setSelected(selected);
    }
    
    public void setRedPoint(boolean show) {
        mRedPoint.setVisibility(show ? View.VISIBLE : View.GONE);
    }
    
    public void initTab(int icon, int title) {
        mNameView.setText(title);
        // Puts the icon above the text; the zeros mean no drawable on the other three sides.
        mNameView.setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0);
    }
}
