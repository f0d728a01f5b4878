/*
 * Row of circular color swatches built from the colorbox_colors resource array; tapping one marks
 * it checked and sends its color to the canvas as the paint color. The color lives in each
 * swatch's tag, and the first swatch added starts selected. No canvas is attached while the
 * swatches are built, so setSkitchCanvas pushes the selected color again once one is set.
 */
package com.youdao.note.ui.skitch.tool;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.ArcShape;
import android.graphics.drawable.shapes.Shape;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.youdao.corp.R;
import com.youdao.note.ui.skitch.ISkitch;
import com.youdao.note.ui.skitch.doodle.DoodleView;
import com.youdao.note.utils.ScreenUtils;
import com.youdao.note.utils.image.ImageUtils;

public class ColorBoxView2 extends AbstractPaintTool implements View.OnClickListener {

    private ImageView mCurrentColor;

    private int mColorDiameter;

    public ColorBoxView2(Context context) {
        this(context, null);
    }
    
    public ColorBoxView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        mColorDiameter = ScreenUtils.dip2px(context, 35);
        init();
    }

    private void init() {
        setBackgroundResource(R.drawable.color_box_bg);
        int[] colors = getResources().getIntArray(R.array.colorbox_colors);
        
        for (int color : colors) {
            addColor(color);
        }
    }
    
    /**
     * Each swatch sits in an equal-weight wrapper so the wrappers share the row's width evenly,
     * with a 35 dp circle centred inside.
     */
    private void addColor(int color) {
        FrameLayout wrapper = new FrameLayout(getContext());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        lp.gravity = Gravity.CENTER;
        wrapper.setLayoutParams(lp);
        
        ImageView cb = new ImageView(getContext());
        FrameLayout.LayoutParams imgLp =
                new FrameLayout.LayoutParams(mColorDiameter, mColorDiameter);
        imgLp.gravity = Gravity.CENTER;
        cb.setLayoutParams(imgLp);
        cb.setOnClickListener(this);
        cb.setTag(color);
        cb.setScaleType(ImageView.ScaleType.CENTER);
        Shape shape = new ArcShape(0F, 360F);
        ShapeDrawable shapeDrawable = new ShapeDrawable(shape);
        shapeDrawable.getPaint().setColor(color);
        cb.setBackgroundDrawable(shapeDrawable);
        cb.setImageBitmap(ImageUtils.decodeResourcesBitmap(getContext(), R.drawable.color_selector));
        wrapper.addView(cb);
        addView(wrapper);
        if (mCurrentColor == null) {
            setCurrentColor(cb);
        }
    }

    @Override
    public void onClick(View v) {
        restLastTouchTime();
        // A tap on the already selected swatch only refreshes the dismiss timer; otherwise the old
        // swatch goes back to the unchecked overlay.
        if (v instanceof ImageView && v != mCurrentColor) {
            if (mCurrentColor != null) {
                mCurrentColor.setImageBitmap(ImageUtils.decodeResourcesBitmap(getContext(), R.drawable.color_selector));
            }
            setCurrentColor((ImageView) v);
        }
    }
    
    /**
     * Requires at least one color in the array, since mCurrentColor is read without a null check.
     */
    @Override
    public void setSkitchCanvas(ISkitch skitchCanvas) {
        super.setSkitchCanvas(skitchCanvas);
        setColor((Integer) mCurrentColor.getTag());
    }
    
    /**
     * skitchCanvas must be a DoodleView when set; while it is null the color is just not applied.
     */
    private void setColor(int color) {
        DoodleView doodleView = (DoodleView) skitchCanvas;
        if (doodleView != null) {
            doodleView.setPaintColor(color);
        }
    }

    /**
     * Ignores the already selected view; otherwise shows the checked overlay and applies the color
     * from the tag.
     */
    private void setCurrentColor(ImageView v){
        if(v != mCurrentColor){
            mCurrentColor = v;
            mCurrentColor.setImageBitmap(ImageUtils.decodeResourcesBitmap(getContext(), R.drawable.color_checked2));
            setColor((Integer) mCurrentColor.getTag());
        }
    }
}
