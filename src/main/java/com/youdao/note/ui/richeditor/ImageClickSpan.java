/*
 * Clickable span that carries a resource's metadata and, on click, hands itself and that metadata
 * to an OnImageClickListener; with no listener set, clicks do nothing. The metadata can be
 * replaced after creation. Drawing skips ClickableSpan's default link colour and only turns the
 * underline off.
 */
package com.youdao.note.ui.richeditor;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.youdao.note.data.resource.BaseResourceMeta;

/**
 * 图片点击事件
 *
 */
public class ImageClickSpan extends ClickableSpan {

    private OnImageClickListener mOnImageClickListener;
    private BaseResourceMeta mResourceMeta;

    public ImageClickSpan(BaseResourceMeta resourceMeta) {
        this.mResourceMeta = resourceMeta;
    }

    public void setBaseResourceMeta(BaseResourceMeta resourceMeta) {
        this.mResourceMeta = resourceMeta;
    }

    public BaseResourceMeta getBaseResourceMeta() {
        return mResourceMeta;
    }

    public void setOnImageClickListener(OnImageClickListener listener) {
        mOnImageClickListener = listener;
    }

    @Override
    public void onClick(View widget) {
        if (mOnImageClickListener != null) {
            mOnImageClickListener.onImageClick(this, mResourceMeta);
        }
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setUnderlineText(false);
    }

    public interface OnImageClickListener {
        void onImageClick(ImageClickSpan span, BaseResourceMeta resourceMeta);
    }

}
