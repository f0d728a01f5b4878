/*
 * Frame hosting handwriting areas in one of three arrangements: two square areas side by side, one
 * wide area on a pad in landscape, or a single area alone. setLayout picks the arrangement, sizes
 * the areas from the display metrics and sizes this frame itself. Most other calls fan out to the
 * left and right areas, and to the landscape area only on a pad. In the double arrangement,
 * touching either side finishes any writing pending on the other side, and the two GL views are
 * linked when both sides use GL.
 */
package com.youdao.note.ui.skitch.handwrite;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.ui.EditFooterBar;

public class AdaptEditorLayout extends FrameLayout implements View.OnClickListener {
    private EditorWriteViewLayout mLeftViewLayout;

    private EditorWriteViewLayout mRightViewLayout;

    private EditorWriteViewLayout mPadLandViewLayout;

    private View mDoubleDividerView;

    private int mWidth;

    private int mHeight;

    private boolean mIsLandScape;

    private boolean mDoubleLayout;

    private EditFooterBar.HandWriteListener mHandWriteListener;

    private boolean mIsPad;

    /**
     * Height-to-width ratio of the single area, which is why the double and pad areas get a paint
     * factor of 0.5 / 0.875, about 0.571, while the single area gets 1.
     */
    private static float WIDTH_HEIGHT_FACTOR = (float) 0.875;

    private static float PAINT_FACTOR = (float) 0.5 / WIDTH_HEIGHT_FACTOR;

    /**
     * Fallback padding, multiplied by density and halved; for example, density 2 gives 5 pixels.
     */
    public static int PADDING = 5;

    /**
     * Serves both as the divisor that derives padding from height and as the minimum height at
     * which that rule applies.
     */
    private static final int PADDING_FACTOR = 40;

    public AdaptEditorLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater.from(context).inflate(R.layout.editor_adaptive_write_view, this, true);
        mLeftViewLayout = (EditorWriteViewLayout) findViewById(R.id.write_view_layout_left);
        mRightViewLayout = (EditorWriteViewLayout) findViewById(R.id.write_view_layout_right);
        mDoubleDividerView = findViewById(R.id.divider);
        // Either call returns null when that side uses the normal view, so the views are linked
        // only when both sides are GL.
        GLHandWriteView leftView = mLeftViewLayout.checkAndReturnGLHandWriteView();
        GLHandWriteView rightView = mRightViewLayout.checkAndReturnGLHandWriteView();
        if (leftView != null && rightView != null) {
            leftView.setMOtherGLHandWriteView(rightView);
            rightView.setMOtherGLHandWriteView(leftView);
        }
        mPadLandViewLayout = (EditorWriteViewLayout) findViewById(R.id.write_view_layout_land);
        // Read once, so later pad checks in this class use this value.
        mIsPad = YNoteApplication.getInstance().isDevicePad();
        mLeftViewLayout.setBackgroundResource(R.drawable.editor_handwrite_area);
        mRightViewLayout.setBackgroundResource(R.drawable.editor_handwrite_area);
        if (mIsPad) {
            mPadLandViewLayout.setBackgroundResource(R.drawable.pad_handwrite_single_layout);
        }
        initPadListeners();
        // On non-pad devices the landscape area stays hidden and is skipped by every fan-out call.
        if (!mIsPad) {
            mPadLandViewLayout.setVisibility(View.GONE);
        }
    }

    public AdaptEditorLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AdaptEditorLayout(Context context) {
        this(context, null);
    }

    public boolean isPad() {
        return mIsPad;
    }

    /**
     * Each listener returns false, so the touched area still handles the event itself after the
     * other side's writing is finished.
     */
    private void initPadListeners() {
        mLeftViewLayout.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mDoubleLayout) {
                    mRightViewLayout.finishWrite();
                }
                return false;
            }
        });
        mRightViewLayout.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mDoubleLayout) {
                    mLeftViewLayout.finishWrite();
                }
                return false;
            }
        });
    }

    public void setIsUpsideDown(boolean isUpsideDown) {
        mLeftViewLayout.setIsUpsideDown(isUpsideDown);
        mRightViewLayout.setIsUpsideDown(isUpsideDown);
        if (mIsPad) {
            mPadLandViewLayout.setIsUpsideDown(isUpsideDown);
        }
    }

    public void switchHandwriteMode(int mode) {
        mLeftViewLayout.switchHandwriteMode(mode);
        mRightViewLayout.switchHandwriteMode(mode);
        if (mIsPad) {
            mPadLandViewLayout.switchHandwriteMode(mode);
        }
    }

    public boolean isLandScape() {
        return mIsLandScape;
    }

    /**
     * Sets the arrangement and sizes from the display. Example: for a 1920x1080 landscape display
     * the width is capped at 1080 * 6 / 5 = 1296, the height is 648 and the padding is 648 / 40 =
     * 16. In double mode each area becomes 648x648; on a pad in single mode the landscape area is
     * 1296x648 with padding 8. The frame is then sized 1920 wide by 648 high.
     */
    public void setLayout(DisplayMetrics dm, boolean isDouble) {
        mWidth = dm.widthPixels;
        mDoubleLayout = isDouble;
        if (dm.widthPixels > dm.heightPixels) {
            mIsLandScape = true;
            // Caps the landscape width at 6/5 of the display height so the areas do not grow too
            // wide.
            mWidth = mWidth <= dm.heightPixels * 6 / 5 ? mWidth : dm.heightPixels * 6 / 5;
        } else {
            mIsLandScape = false;
        }
        mHeight = (mWidth / 2) * 1;
        int padding;
        // Heights of 40 or less would give a padding of 0 from the division, so the density-based
        // fallback is used instead.
        if (mHeight > PADDING_FACTOR) {
            padding = (mHeight) / PADDING_FACTOR;
        } else {
            padding = (int) (PADDING * dm.density) / 2;
        }
        // The divider is hidden first and shown again only by the double branch.
        mDoubleDividerView.setVisibility(View.GONE);
        if (isDouble) {
            mPadLandViewLayout.setVisibility(View.GONE);
            mLeftViewLayout.setVisibility(View.VISIBLE);
            mRightViewLayout.setVisibility(View.VISIBLE);
            mDoubleDividerView.setVisibility(View.VISIBLE);
            // Each area is a mHeight square, so in portrait two squares of half the width fill it;
            // for example 1080 wide gives two 540x540 areas.
            mLeftViewLayout.init(dm.density, mHeight, mHeight, PAINT_FACTOR);
            mRightViewLayout.init(dm.density, mHeight, mHeight, PAINT_FACTOR);
            mLeftViewLayout.setPadding(padding, padding, padding, padding);
            mRightViewLayout.setPadding(padding, padding, padding, padding);
            mLeftViewLayout.setLayout();
            mRightViewLayout.setLayout();
        } else {
            if (mIsLandScape && mIsPad) {
                mLeftViewLayout.setVisibility(View.GONE);
                mRightViewLayout.setVisibility(View.GONE);
                mPadLandViewLayout.setVisibility(View.VISIBLE);
                mPadLandViewLayout.init(dm.density, mWidth, mHeight, PAINT_FACTOR);
                // The pad's wide area gets half the padding, unless the padding is 2 or less.
                padding = padding > 2 ? padding / 2 : padding;
                mPadLandViewLayout.setPadding(padding, padding, padding, padding);
                mPadLandViewLayout.setLayout();
            } else {
                mRightViewLayout.setVisibility(View.GONE);
                mPadLandViewLayout.setVisibility(View.GONE);
                mLeftViewLayout.setVisibility(View.VISIBLE);
                // The single area replaces the half-width height with width * 0.875, and its
                // padding is recomputed from it; for example 1080 wide gives 945 high and a
                // padding of 23.
                mHeight = (int) (mWidth * WIDTH_HEIGHT_FACTOR);
                if (mHeight > PADDING_FACTOR) {
                    padding = (mHeight) / PADDING_FACTOR;
                } else {
                    padding = (int) (PADDING * dm.density) / 2;
                }
                mLeftViewLayout.init(dm.density, mWidth, mHeight, 1);
                mLeftViewLayout.setPadding(padding, padding, padding, padding);
                mLeftViewLayout.setLayout();
            }
        }
        // The frame always spans the full display width, even when mWidth was capped, and its
        // height is the chosen arrangement's height.
        LayoutParams params = new LayoutParams(dm.widthPixels, mHeight);
        setLayoutParams(params);
    }

    public void finishWrite() {
        mLeftViewLayout.finishWrite();
        mRightViewLayout.finishWrite();
        if (mIsPad) {
            mPadLandViewLayout.finishWrite();
        }
    }

    public void setHandWriteCanvas(IHandWrite canvas) {
        mLeftViewLayout.setHandWriteCanvas(canvas);
        mRightViewLayout.setHandWriteCanvas(canvas);
        if (mIsPad) {
            mPadLandViewLayout.setHandWriteCanvas(canvas);
        }
    }

    @Override
    public void setVisibility(int vis) {
        mLeftViewLayout.setVisibility(vis);
        mRightViewLayout.setVisibility(vis);
        if (mIsPad) {
            mPadLandViewLayout.setVisibility(vis);
        }
        // The areas are updated before this frame itself.
        super.setVisibility(vis);
    }

    public void setHandWriteListener(EditFooterBar.HandWriteListener listener) {
        mHandWriteListener = listener;
    }

    @Override
    public void onClick(View v) {
    }

    public void onPause() {
        mLeftViewLayout.onPause();
        mRightViewLayout.onPause();
        if (mIsPad) {
            mPadLandViewLayout.onPause();
        }
    }

    public void onResume() {
        mLeftViewLayout.onResume();
        mRightViewLayout.onResume();
        if (mIsPad) {
            mPadLandViewLayout.onResume();
        }
    }
}
