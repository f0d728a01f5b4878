/*
 * Horizontal row of round color swatches built from the editor_text_colors array resource. Each
 * color is kept both as an int for drawing and as a "#rrggbb" string for the editor. A tap selects
 * a swatch and reports both forms to the ColorActionListener. updateColorState moves the selection
 * to match the editor without calling the listener. One swatch is selected at a time, tracked by
 * mSelectColorIndex.
 */
package com.youdao.note.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.youdao.corp.R;
import com.youdao.note.utils.ScreenUtils;

public class EditTextColorSelectLayout extends LinearLayout {

    public EditTextColorSelectLayout(Context context) {
        this(context, null);
    }
    
    public EditTextColorSelectLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initColorArray();
        initColorSelectorView();
    }

    private ColorActionListener mActionListener;
    public interface ColorActionListener{
        void onUpdateTextColor(String colorStr,int colortInt);
    }
    
    public void setColorActionListener(ColorActionListener listener){
        this.mActionListener = listener;
    }
    
    private int[] mTextColor;
    private String[] mTextColorString;
    private void initColorArray(){
        this.mTextColor = getResources().getIntArray(R.array.editor_text_colors);
        this.mTextColorString = new String[this.mTextColor.length];
        for(int index = 0; index < this.mTextColor.length; index++){
            this.mTextColorString[index] = getColorStringByInt(this.mTextColor[index]);
        }
    }
    
    /**
     * Drops the alpha byte by keeping the last six hex digits: 0xFFFF0000 gives "ffff0000", which
     * is trimmed to "ff0000" and returned as "#ff0000". The digits are lowercase.
     */
    private String getColorStringByInt(int colorValue){
        String colorStr = Integer.toHexString(colorValue);
        if(colorStr.length() > 6){
            colorStr = colorStr.substring(colorStr.length() - 6, colorStr.length());
        }
        return "#" + colorStr;
    }
    
    private int mSelectColorIndex = 0;
    private EditTextColorSelector[] mEditorColorSelectors;
    
    /**
     * Swatches are 35dp squares with weight-1, zero-width spacers between them, so leftover width
     * is split evenly and the first and last swatches sit at the edges. Index 0 starts selected,
     * so the color array needs at least one entry.
     */
    private void initColorSelectorView(){
        this.mEditorColorSelectors = new EditTextColorSelector[this.mTextColor.length];
        final int viewSize = ScreenUtils.dip2px(getContext(), 35);
        for(int index = 0; index < this.mTextColor.length; index ++){
            final int currentIndex = index;
            mEditorColorSelectors[index] = new EditTextColorSelector(getContext());
            mEditorColorSelectors[index].setLayoutParams(new LinearLayout.LayoutParams(viewSize, viewSize));
            mEditorColorSelectors[index].setColor(mTextColor[index]);
            mEditorColorSelectors[index].setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectColor(currentIndex);
                }
            });
            if(index != 0){
            	View space = new View(getContext());
            	this.addView(space, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
            }
            this.addView(mEditorColorSelectors[index]);
        }
        mEditorColorSelectors[mSelectColorIndex].setSelected(true);
    }
    
    /**
     * Tapping the swatch that is already selected changes nothing and does not notify the
     * listener.
     */
    protected void selectColor(int index) {
        if(index != this.mSelectColorIndex){
            mEditorColorSelectors[mSelectColorIndex].setSelected(false);
            mEditorColorSelectors[index].setSelected(true);
            mSelectColorIndex = index;
            if(mActionListener != null){
                mActionListener.onUpdateTextColor(mTextColorString[mSelectColorIndex], mTextColor[mSelectColorIndex]);
            }
        }
    }
    
    /**
     * Matching is exact string equality against the lowercase "#rrggbb" forms; if nothing matches,
     * the first swatch is selected instead.
     */
    public void updateColorState(String value){
        boolean set = true;
        for(int index = 0; index < mEditorColorSelectors.length; index ++){
            if(mTextColorString[index].equals(value)){
                set = false;
                mEditorColorSelectors[index].setSelected(true);
                mSelectColorIndex = index;
            }else{
                mEditorColorSelectors[index].setSelected(false);
            }
        }
        if(set){
            mEditorColorSelectors[0].setSelected(true);
            mSelectColorIndex = 0;
        }
    }
    
}
