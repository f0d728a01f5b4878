/*
 * Builds a bar of two tappable items, one for a new note and one for a new folder, and reports
 * each tap to the inherited click listener, keyed by that item's drawable id. The overridden init
 * inflates the shared container layout, pads the container sideways, fixes the item height and
 * then adds the items in order through addItem. Each item's icon, label and the item itself share
 * one listener. Pixel sizes come from fromDPToPix, which reads the display density once into a
 * static cache.
 */
package com.youdao.note.ui.group;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.youdao.corp.R;

public class GroupFileNewMoreBtnBar extends GroupFileMoreBtnBar{

	/**
	 * Shared by every instance of this class; -1 means "not read yet", and the first getDensity
	 * call replaces it with the real density.
	 */
	private static float density = -1;
	
	private LinearLayout mContainer;
	/**
	 * Item height in pixels (100dp); it must be set before the first addItem call, because addItem
	 * builds each item's layout params from it.
	 */
	private int mItemHeight;
	
	public GroupFileNewMoreBtnBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GroupFileNewMoreBtnBar(Context context) {
		this(context, null);
	}

	@SuppressWarnings("deprecation")
    @Override
	protected void init() {
		LayoutInflater.from(getContext()).inflate(R.layout.file_more_btn_bar_container, this, true);
		mContainer = (LinearLayout) findViewById(R.id.container);
		// At density 2.0 this gives 100px of padding on the left and on the right.
		int padding = fromDPToPix(getContext(), 50);
		mContainer.setPadding(padding, 0, padding, 0);
	                            
		mItemHeight = fromDPToPix(getContext(), 100);
		
        addItem(R.drawable.groupfile_more_note_new_note,
                R.string.groupfile_more_note_new_note,
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The listener may be unset, so taps are then ignored; callers tell the
                        // actions apart by comparing the reported drawable id.
                        if (mClickListener != null) {
                            mClickListener.onButtonClick(R.drawable.groupfile_more_note_new_note);
                        }
                    }

                });
        
        
        addItem(R.drawable.groupfile_more_note_new_dir,
                R.string.new_group_dir,
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (mClickListener != null) {
                            mClickListener.onButtonClick(R.drawable.groupfile_more_note_new_dir);
                        }
                    }

                });
	}


    private void addItem(int imageId, int textId, View.OnClickListener listener) {
		LinearLayout item = new LinearLayout(getContext());
		item.setOrientation(LinearLayout.VERTICAL);
		item.setGravity(Gravity.CENTER_HORIZONTAL);
		// A width of 0 with weight 1 splits the container width equally among all added items.
		android.widget.LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(0, mItemHeight, 1.0f);
		itemParams.topMargin = fromDPToPix(getContext(), 3);
	
		ImageButton icon = new ImageButton(getContext());
		icon.setImageResource(imageId);
		icon.setScaleType(ImageView.ScaleType.CENTER);
        icon.setBackgroundResource(0);
		item.addView(icon);
	
		TextView text = new TextView(getContext());
		LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
		        ViewGroup.LayoutParams.WRAP_CONTENT);
		text.setLayoutParams(textParams);
		text.setGravity(Gravity.CENTER);
		text.setTextColor(Color.BLACK);
		text.setText(textId);
		item.addView(text);
		
		// An ImageButton is clickable and consumes its own touches, so the icon, the label and the
		// item each need the listener for a tap anywhere on the item to count.
		text.setOnClickListener(listener);
        icon.setOnClickListener(listener);
	
		mContainer.addView(item, itemParams);
		item.setOnClickListener(listener);
	}

	public int fromDPToPix(Context context, int dp) {
		// Rounds to the nearest pixel, e.g. 3dp at density 1.5 is 4.5, which rounds to 5.
		return Math.round(getDensity(context) * dp);
	}

	private float getDensity(Context context) {
		if (context == null) {
			context = getContext();
		}

		// The density is read only on the first call; later calls return the cached value whatever
		// context they pass.
		if (density < 0) {
			DisplayMetrics metrics = context.getResources().getDisplayMetrics();
			density = metrics.density;
		}
		return density;
	}
	
}
