/*
 * Pool whose new objects are CardImageViews built with the context given at construction; the
 * pooling itself comes from YNoteSoftPreferencePool, configured here with View.class.
 */
package com.youdao.note.ui;

import android.content.Context;
import android.view.View;

import com.youdao.note.task.YNoteSoftPreferencePool;

public class CardImageViewPool extends YNoteSoftPreferencePool {
	
	Context mContext = null;

	public CardImageViewPool(Context context) {
		super(View.class);
		mContext = context;
	}

	@Override
	protected CardImageView createObject() {
		return new CardImageView(mContext);
	}
	
}
