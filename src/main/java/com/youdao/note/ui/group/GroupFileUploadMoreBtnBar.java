/*
 * Builds a bar of three tappable items (import note, image, file) and forwards each tap to the
 * inherited click listener as that item's drawable id. The overridden init inflates the shared
 * container layout without extra padding, fixes the item height and then adds the items left to
 * right through addItem. Each item wires its icon, label and outer layout to one listener, so a
 * tap anywhere on the item gives the same result. Sizes are converted from dp with a density
 * cached in a static field on first use.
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

@SuppressWarnings("deprecation")
public class GroupFileUploadMoreBtnBar extends GroupFileMoreBtnBar{

	/**
	 * Static density cache shared by every instance of this class; the value -1 marks it as unread
	 * until getDensity fills it from the display metrics.
	 */
	private static float density = -1;
	
	private LinearLayout mContainer;
	/**
	 * Pixel height of each item (100dp); init sets it before adding items because addItem reads
	 * it.
	 */
	private int mItemHeight;
	
	public GroupFileUploadMoreBtnBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GroupFileUploadMoreBtnBar(Context context) {
		this(context, null);
	}

	@Override
	protected void init() {
		LayoutInflater.from(getContext()).inflate(R.layout.file_more_btn_bar_container, this, true);
		mContainer = (LinearLayout) findViewById(R.id.container);

		// No container padding is applied here, so the three items spread across the full width.
		mItemHeight = fromDPToPix(getContext(), 100);
		
        addItem(R.drawable.groupfile_more_note_import,
                R.string.groupfile_more_note_import,
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // A null listener makes the tap a no-op; otherwise the drawable id
                        // identifies which of the three actions was chosen.
                        if (mClickListener != null) {
                            mClickListener.onButtonClick(R.drawable.groupfile_more_note_import);
                        }
                    }

                });
        addItem(R.drawable.groupfile_more_image,
                R.string.groupfile_more_image,
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (mClickListener != null) {
                            mClickListener.onButtonClick(R.drawable.groupfile_more_image);
                        }
                    }

                });
        addItem(R.drawable.groupfile_more_file,
                R.string.groupfile_more_file,
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (mClickListener != null) {
                            mClickListener.onButtonClick(R.drawable.groupfile_more_file);
                        }
                    }

                });
	}


	private void addItem(int imageId, int textId, View.OnClickListener listener) {
		LinearLayout item = new LinearLayout(getContext());
		item.setOrientation(LinearLayout.VERTICAL);
		item.setGravity(Gravity.CENTER_HORIZONTAL);
		// Zero width with weight 1.0 gives each of the three items a third of the container width,
		// plus a 3dp top margin.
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
		
		// The ImageButton would otherwise consume taps on the icon, so every clickable part gets
		// the same listener.
		text.setOnClickListener(listener);
        icon.setOnClickListener(listener);
	
		mContainer.addView(item, itemParams);
		item.setOnClickListener(listener);
	}

	public int fromDPToPix(Context context, int dp) {
		// Math.round rounds half up, e.g. 100dp at density 1.33 is 133px.
		return Math.round(getDensity(context) * dp);
	}

	private float getDensity(Context context) {
		if (context == null) {
			context = getContext();
		}

		// Filled once per process from the first context seen; a null context falls back to this
		// view's own context.
		if (density < 0) {
			DisplayMetrics metrics = context.getResources().getDisplayMetrics();
			density = metrics.density;
		}
		return density;
	}
	
}
