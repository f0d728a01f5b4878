/*
 * Scrollable list of heading choices for the rich editor. A static table maps each row's view id
 * to the level string the editor uses. On click that string is sent as an insert-heading command.
 * When the editor reports the current level, updateHeadingState looks the same string up in a
 * reverse map to highlight that row and scroll to it.
 */
package com.youdao.note.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

import com.youdao.corp.R;
import com.youdao.note.ui.richeditor.bulbeditor.BulbEditorActionListener;
import com.youdao.note.ui.richeditor.bulbeditor.BulbEditorCommandFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class EditInsertHeadingLayout extends ScrollView implements View.OnClickListener{
    
    /**
     * Used in both directions: id to level when sending commands, and level back to a view through
     * mValueToViewMap.
     */
    private static final Map<Integer, String> ID_TO_LEVEL = new HashMap<Integer, String>();
    
    static {
	    ID_TO_LEVEL.put(R.id.title_big, "a");
	    ID_TO_LEVEL.put(R.id.subtitle, "b");
	    ID_TO_LEVEL.put(R.id.title_1, "1");
	    ID_TO_LEVEL.put(R.id.title_2, "2");
	    ID_TO_LEVEL.put(R.id.title_3, "3");
	    ID_TO_LEVEL.put(R.id.title_4, "4");
	    ID_TO_LEVEL.put(R.id.title_normal, "default");
    }
    
    private BulbEditorActionListener mBulbEditorActionListener;

    public EditInsertHeadingLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflate(context, R.layout.insert_heading_layout, this);
        initView();
    }
    
    public EditInsertHeadingLayout(Context context) {
        this(context, null, 0);
    }

    public EditInsertHeadingLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    
    public void setBulbEditorActionListener(BulbEditorActionListener bulbEditorActionListener){
        this.mBulbEditorActionListener = bulbEditorActionListener;
    }
    
    /**
     * Filled by initView with one entry per table row; the level strings are distinct, so no row
     * overwrites another.
     */
    private Map<String, View> mValueToViewMap = new HashMap<String, View>();
    private void initView(){
        mValueToViewMap.clear();
        Set<Integer> keys = ID_TO_LEVEL.keySet();
        for(Integer key : keys){
            initSingleTitleView(key);
        }
    }
    
    private void initSingleTitleView(int resId){
        View view = this.findViewById(resId);
        view.setOnClickListener(this);
        mValueToViewMap.put(ID_TO_LEVEL.get(resId), view);
    }

    @Override
    public void onClick(View v) {
        int index = v.getId();
        // Ignores ids outside the table, and clicks that arrive before a listener is attached.
        if(ID_TO_LEVEL.containsKey(index) && mBulbEditorActionListener != null){
            mBulbEditorActionListener.onExecCommand(BulbEditorCommandFactory.createInsertHeadingCommand(ID_TO_LEVEL.get(index)));
        }
    }
    
    private View mSelectedView;
    /**
     * The previous highlight is cleared first. An unknown level leaves no row highlighted and sets
     * mSelectedView to null, so the next call has nothing to clear. Scrolling to the row's top
     * puts the chosen heading at the top of the visible area.
     */
    public void updateHeadingState(String value){
        if(mValueToViewMap != null){
            if(mSelectedView != null){
                mSelectedView.setBackground(null);
            }
            View view = mValueToViewMap.get(value);
            if(view != null){
                view.setBackgroundColor(getContext().getResources().getColor(R.color.heading_title_pressed_bg));
                this.scrollTo(0, view.getTop());
            }
            mSelectedView = view;
        }
        
    }
    
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
    }

}
