/*
 * Builds a row of six paint-width buttons, one per drawable and width pair, and applies the tapped
 * width to the attached ISkitch canvas. Each button carries its width as a Float tag. A tap reads
 * that tag, checks it against the allowed width range, sets the canvas width and moves the
 * selected state from the old button to the new one. setSkitchCanvas selects the button whose
 * width equals the canvas's current width, so it relies on init having already created the
 * buttons.
 */
package com.youdao.note.ui.skitch.tool;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.youdao.corp.R;
import com.youdao.note.ui.skitch.ISkitch;
import com.youdao.note.ui.skitch.SkitchConsts;

import java.util.Arrays;
import java.util.List;

/**
 * 画笔大小
 * 
 */
public class PaintSliderView2 extends AbstractPaintTool implements
        View.OnClickListener, SkitchConsts.HandWrite {

    private ImageView mCurrentSize;
    private ImageView preSize;
    /**
     * Drawables and widths are paired by index, and init walks painter_size_img's length, so
     * painter_size needs at least as many entries.
     */
    private int[] painter_size_img = {
            R.drawable.paintsize1_selector,
            R.drawable.paintsize2_selector,
            R.drawable.paintsize3_selector,
            R.drawable.paintsize4_selector,
            R.drawable.paintsize5_selector,
            R.drawable.paintsize6_selector};

    /**
     * Field initializers run after the super constructor, so getResources() is available here;
     * getDimension yields each width already converted to pixels.
     */
    private Float[] painter_size = {
            getResources().getDimension(R.dimen.paint_size_0),
            getResources().getDimension(R.dimen.paint_size_1),
            getResources().getDimension(R.dimen.paint_size_2),
            getResources().getDimension(R.dimen.paint_size_3),
            getResources().getDimension(R.dimen.paint_size_4),
            getResources().getDimension(R.dimen.paint_size_5),};

    /**
     * List view over painter_size, used only to look up a width's index. That index is also the
     * child index, because buttons are added in the same order.
     */
    private List<Float> paint_size = Arrays.asList(painter_size);

    public PaintSliderView2(Context context) {
        super(context);
        init();
    }

    public PaintSliderView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void setBackgroundResourceAfterInit(int resid) {
        setBackgroundResource(resid);
    }

    private void init() {
        setBackgroundResource(R.drawable.handwrite_paint_tool_bg);
        setPadding(12, 15, 12, 25);
        for (int i = 0; i < painter_size_img.length; i++) {
            addSize(painter_size_img[i], painter_size[i], i);
        }
    }

    private void addSize(int size_img, Float size, int index) {
        ImageView cb = new ImageView(getContext());
        cb.setOnClickListener(this);
        // Width 0 with weight 1 gives every button an equal share of the row, and every button
        // after the first gets a 10-pixel left gap.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
        if (getChildCount() > 0) {
            lp.setMargins(10, 0, 0, 0);
        }
        cb.setLayoutParams(lp);
        cb.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        cb.setImageResource(size_img);
        // The tag holds the width that setPainterSize reads back on click.
        cb.setTag(size);
        addView(cb);
    }

    private void setSize(Float size) {
        skitchCanvas.setPaintWidth(size);
    }

    private void setPainterSize(ImageView v) {
        if (v != null) {
            float size = ((Float) v.getTag()).floatValue();
            // Widths outside the HandWrite bounds are ignored, and neither the canvas nor the
            // selection changes.
            if (size < MIN_PAINT_WIDTH || size > MAX_PAINT_WIDTH){
                return;
            }
            setSize(size);
            setSelectSize(v);
        }
    }

    /**
     * The new button is selected before the old one is cleared. If nothing is current yet, the
     * button is marked and becomes current.
     */
    private void setSelectSize(ImageView v) {

        if (v == mCurrentSize) {
            v.setSelected(true);
        } else {
            if(mCurrentSize!=null){
                preSize =mCurrentSize;
                v.setSelected(true);
                mCurrentSize = v;
                preSize.setSelected(false);
            } else {
                v.setSelected(true);
                mCurrentSize = v;
            }
        }
    }

    @Override
    public void onClick(View v) {
        restLastTouchTime();
        if (v instanceof ImageView) {
            // Tapping the button that is already selected does nothing beyond restLastTouchTime.
            if (v == mCurrentSize) {
                return;
            }
            setPainterSize((ImageView) v);
        }
    }

    @Override
    public void setSkitchCanvas(ISkitch skitchCanvas) {
        super.setSkitchCanvas(skitchCanvas);
        // indexOf compares boxed Floats by value, so the canvas width must exactly equal one of
        // the six sizes. If none matches, index -1 makes getChildAt return null and setPainterSize
        // does nothing; otherwise setSelectSize just marks that button as selected.
        this.mCurrentSize = (ImageView) getChildAt(paint_size.indexOf(skitchCanvas.getPaintWidth()));
        setPainterSize(mCurrentSize);
    }

}
