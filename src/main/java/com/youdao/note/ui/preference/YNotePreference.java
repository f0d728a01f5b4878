/*
 * Settings row built from an inflated layout that holds a title, a subtitle, a check control, a
 * button and an image, all hidden until a setter shows them. Each setter makes its part visible as
 * it fills it. A row click can toggle the check control before it calls the caller's listener.
 * Setup order matters, because setChecked can replace the row's click listener.
 */
package com.youdao.note.ui.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.youdao.corp.R;

public class YNotePreference extends FrameLayout {

    private TextView mTitle;
    private TextView mSubTitle;
    private CompoundButton mCheckable;
    private Button mButton;
    private ImageView mImage;

    public YNotePreference(Context context) {
        this(context, null);
    }

    public YNotePreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Inflating with attach set to true adds the layout's views to this frame, so the findViewById
     * calls below find them.
     */
    public YNotePreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater.from(context).inflate(R.layout.preference_item, this, true);
        mTitle = ((TextView)findViewById(R.id.title));
        mSubTitle = ((TextView)findViewById(R.id.subTitle));
        mCheckable = ((CompoundButton)findViewById(R.id.checkable));
        mButton = ((Button)findViewById(R.id.button));
        mImage = ((ImageView)findViewById(R.id.image));

        mTitle.setVisibility(View.GONE);
        mSubTitle.setVisibility(View.GONE);
        mCheckable.setVisibility(View.GONE);
        mButton.setVisibility(View.GONE);
        mImage.setVisibility(View.GONE);

        setBackgroundResource(R.drawable.list_item_bg_selector);
    }

    public void setTitle(String title) {
        mTitle.setText(title);
        mTitle.setVisibility(View.VISIBLE);
    }

    public void setTitle(int resid) {
        setTitle(getResources().getString(resid));
    }

    public void setSubTitle(String subTitle) {
        mSubTitle.setText(subTitle);
        mSubTitle.setVisibility(View.VISIBLE);
    }

    public void setSubTitle(int resid) {
        setSubTitle(getResources().getString(resid));
    }

    public void setOnCheckedListener(final CompoundButton.OnCheckedChangeListener checkedChangeListener) {
        mCheckable.setVisibility(View.VISIBLE);
        mCheckable.setOnCheckedChangeListener(checkedChangeListener);
    }

    @Override
    public void setOnClickListener(final OnClickListener listener) {
        // Wraps the listener: when the check control is shown, a row click toggles it first, which
        // also fires any listener set with setOnCheckedListener; a null listener still gives
        // toggling.
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                if (mCheckable.getVisibility() == VISIBLE) {
                    mCheckable.toggle();
                }
                if (listener != null) {
                    listener.onClick(v);
                }
            }
        });
    }

    /**
     * Only the title and the check control follow the enabled state; the subtitle, button and
     * image keep their own.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        mTitle.setEnabled(enabled);
        mCheckable.setEnabled(enabled);
    }

    /**
     * The first call that has to show the check control installs a toggle-only click listener,
     * which replaces one set earlier through setOnClickListener; call setOnClickListener
     * afterwards, or show the control first with setOnCheckedListener, to keep both.
     */
    public void setChecked(boolean checked) {
        if (mCheckable.getVisibility() != View.VISIBLE) {
            mCheckable.setVisibility(View.VISIBLE);
            super.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mCheckable.toggle();
                }
            });
        }
        mCheckable.setChecked(checked);
    }

    public void setButtonOnClickListener(OnClickListener listener) {
        mButton.setOnClickListener(listener);
        mButton.setVisibility(View.VISIBLE);
    }

    public void setImageOnClickListener(OnClickListener listener) {
        mImage.setOnClickListener(listener);
        mImage.setVisibility(View.VISIBLE);
    }

    /**
     * Only changes the drawable; the image stays hidden until setImageOnClickListener shows it.
     */
    public void setImageChecked(boolean checked) {
        int i = checked ? R.drawable.switch_on : R.drawable.switch_off;
        mImage.setBackgroundResource(i);
    }
}
