/*
 * Shows a horizontally scrolling row of text-size labels, one TextView per entry in a string array
 * resource, and marks the current size by making its label bold. The constructor loads the sizes
 * and builds the row. mSizeToViewMap then lets selectTextSize find a label by its size string. A
 * click bolds the tapped label through switchTextSize and reports its size string to the listener
 * only when the selection actually changed. Only one label is bold at a time, because
 * mLastTextSizeView tracks the current one.
 */
package com.youdao.note.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.utils.ScreenUtils;

import java.util.HashMap;
import java.util.Map;

public class EditTextSizeLayout extends HorizontalScrollView {
    private String[] mTextSizes;

    /**
     * Keys are the size strings themselves, so if the array holds duplicate entries, only the last
     * label for that string is reachable here.
     */
    private Map<String, TextView> mSizeToViewMap = new HashMap<String, TextView>();
    private TextSizeActionListener mActionListener;
    /**
     * The label that is currently bold; null before any selection.
     */
    private TextView mLastTextSizeView;

    public EditTextSizeLayout(Context context) {
        this(context, null);
    }

    public EditTextSizeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initData();
        initView();
    }

    public interface TextSizeActionListener {
        void onUpdateTextSize(String textSize);
    }

    public void setTextSizeActionListener(TextSizeActionListener actionListener) {
        mActionListener = actionListener;
    }

    private void initData() {
        mTextSizes = getResources().getStringArray(R.array.editor_text_sizes);
    }

    /**
     * Every label is drawn at this fixed size in sp (the default unit of setTextSize), not at the
     * size it names.
     */
    private static final int sDisplayTextSize = 16;

    private void initView() {
        setHorizontalScrollBarEnabled(false);
        setVerticalFadingEdgeEnabled(false);
        if (mTextSizes != null) {
            final int len = mTextSizes.length;
            if (len > 0) {
                LinearLayout linearLayout = new LinearLayout(getContext());
                linearLayout.setOrientation((LinearLayout.HORIZONTAL));
                mSizeToViewMap.clear();
                for (int i = 0; i < len; i++) {
                    TextView view = genTextSizeView(mTextSizes[i]);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    // The first label gets no left padding and no margin so it lines up with the
                    // start of the row; later labels get a 15dp left margin plus 20px padding on
                    // every side.
                    if (i > 0) {
                        view.setPadding(20, 20, 20, 20);
                        layoutParams.leftMargin = ScreenUtils.dip2px(getContext(), 15f);
                    } else {
                        view.setPadding(0, 20, 20, 20);
                    }
                    linearLayout.addView(view, layoutParams);
                    mSizeToViewMap.put(mTextSizes[i], view);
                }
                addView(linearLayout);
            }
        }
    }

    private TextView genTextSizeView(String size) {
        TextView textView = new TextView(getContext());
        textView.setTextColor(getResources().getColor(R.color.grey));
        textView.setTextSize(sDisplayTextSize);
        textView.setText(size);
        // The tag carries the size string to the click handler, which reports the tag rather than
        // the displayed text.
        textView.setTag(size);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, a click does nothing, not even the bold highlight.
                if (mActionListener != null) {
                    if (switchTextSize((TextView)v)) {
                        mActionListener.onUpdateTextSize((String)v.getTag());
                    }
                }
            }
        });
        return textView;
    }

    /**
     * Returns true only when the selection moves to a different view. Clicking the label that is
     * already bold returns false, so no duplicate update is sent.
     */
    private boolean switchTextSize(TextView textView) {
        boolean changed = false;
        if (mLastTextSizeView != textView) {
            if (mLastTextSizeView != null) {
                mLastTextSizeView.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            }
            if (textView != null) {
                textView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            }
            mLastTextSizeView = textView;
            changed = true;
        }
        return changed;
    }

    /**
     * Shows a size chosen elsewhere without notifying the listener. A size that is not in the map
     * yields null, which unbolds the current label and leaves no label selected.
     */
    public void selectTextSize(String textSize) {
        if (mSizeToViewMap != null) {
            switchTextSize(mSizeToViewMap.get(textSize));
        }
    }
}
