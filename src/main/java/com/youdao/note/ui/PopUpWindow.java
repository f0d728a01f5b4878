/*
 * Base class for popups. It builds a focusable, outside-touchable PopupWindow sized to wrap its
 * content view and shows it over a parent view with a fixed gravity. Subclasses customise it
 * through hooks: initListener runs once at the end of the constructor, xOffset and yOffset compute
 * the position from the generic context on every show, and onDismiss is called whenever the window
 * closes.
 */
package com.youdao.note.ui;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

public class PopUpWindow<OffsetContext> {
    private final PopupWindow mPopupWindow;
    private final OffsetContext mOffsetContext;
    private final View mParent;
    private final View mContentView;
    private final int mGravity;

    public PopUpWindow(final View contentView, final View parent,
                       final OffsetContext offsetContext, final int gravity) {
        mContentView = contentView;
        mParent = parent;
        mOffsetContext = offsetContext;
        mGravity = gravity;
        mPopupWindow = new PopupWindow(mContentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mPopupWindow.setFocusable(true);
        mPopupWindow.setOutsideTouchable(true);
        // A non-null background is set together with outside-touchable so that taps outside the
        // popup dismiss it.
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener(){
            @Override
            public void onDismiss() {
                PopUpWindow.this.onDismiss();
            }
        });
        // Runs from the base constructor, so a subclass override runs before that subclass's own
        // field initializers.
        initListener(mContentView);
    }

    public final boolean isShowing() {
        return mPopupWindow.isShowing();
    }

    public final void show() {
        // The offsets are recomputed on each show, so a changed context moves the popup.
        mPopupWindow.showAtLocation(mParent, mGravity, xOffset(mOffsetContext), yOffset(mOffsetContext));
    }

    public final void dismiss() {
        mPopupWindow.dismiss();
    }

    public final void setFocusable(boolean f) {
        mPopupWindow.setFocusable(f);
    }

    protected void initListener(View contentView) {
    }

    protected int xOffset(OffsetContext offsetContext) {
        return 0;
    }

    protected int yOffset(OffsetContext offsetContext) {
        return 0;
    }

    protected void onDismiss() {
    }

    protected void setAnimationStyle(int animationStyle) {
        mPopupWindow.setAnimationStyle(animationStyle);
    }
}
