/*
 * Wraps AsyncCanvasView with chained constructors and exposes the provider's current position, or
 * 0 when no provider is set.
 */
package com.youdao.note.ui.group;

import android.content.Context;
import android.util.AttributeSet;

/* 显示图片 处理好异步图片加载类 */
public class AsyncScaleImageGallery extends AsyncCanvasView {

	public AsyncScaleImageGallery(Context context) {
		this(context, null);
	}

	public AsyncScaleImageGallery(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AsyncScaleImageGallery(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * The value follows page changes, because BoxManager moves the provider position on each
	 * completed swipe.
	 */
	public int getSelectionItemPosition() {
		return getDrawableRectProvider() != null ? getDrawableRectProvider()
				.getPosition() : 0;
	}

}
