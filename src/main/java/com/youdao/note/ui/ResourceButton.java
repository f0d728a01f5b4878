/*
 * A frame layout that inflates its own layout and shows a numeric count in its text view, hiding
 * itself entirely when the count is zero.
 */
package com.youdao.note.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.youdao.corp.R;

public class ResourceButton extends FrameLayout {

    private TextView mResourceCount;

    public ResourceButton(Context context) {
        this(context, null);
    }

    public ResourceButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.resource_button, this, true);
        mResourceCount = (TextView) findViewById(R.id.resource_text);
    }

    public void updateResourceCount(int count) {
        // Zero hides the view with GONE so it takes no space; any other value, negatives included,
        // shows the view and the number, e.g. 5 shows "5".
        if (count == 0) {
            setVisibility(GONE);
        } else {
            if (getVisibility() != VISIBLE) {
                setVisibility(VISIBLE);
            }
            mResourceCount.setText(Integer.toString(count));
        }
    }
}
