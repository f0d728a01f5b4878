package com.youdao.note.ui.richeditor.bulbeditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.youdao.corp.R;
import com.youdao.note.ui.richeditor.YNoteXWalkViewBulbEditor;
import com.youdao.note.ui.roundedimageview.RoundedImageView;
import com.youdao.note.utils.ScreenUtils;

/**
 * Magnifier
 * <p>
 * The magnifier shows a snapshot and it is composed of:
 * 1. Pop up window.
 * 2. Snapshot.
 * 
 */
public class Magnifier extends PopupWindow {
    
    /**
     * Magnifier size in the screen, the unit is "dp".
     */
    private static int RECT_HEIGHT = 36;
    private static int RECT_WIDTH = 90;
    private static int CORNER_RADIUS = 8;
    private static int CIRCLE_RADIUS = 45;
    /**
     * The circle shape uses a square box of side 2 * CIRCLE_RADIUS (90 x 90 dp), and a corner
     * radius equal to CIRCLE_RADIUS rounds that box into a circle.
     */
    private static int RECT_WIDTH_CIRCLE = 2 * CIRCLE_RADIUS;
    private static int RECT_HEIGHT_CIRCLE = 2 * CIRCLE_RADIUS;
    private static int CORNER_RADIUS_CIRCLE = CIRCLE_RADIUS;
    
    /**
     * The Y Offset of the magnifier compared to the selection point, the unit is "dp".
     */
    private static int OFFSET_Y_SELECTION_POINTER_LEFT = 60;
    /**
     * Per-pointer vertical gap in dp; the left handle lifts the magnifier 10 dp higher than the
     * right handle or the cursor.
     */
    private static int OFFSET_Y_SELECTION_POINTER_RIGHT = 50;
    private static int OFFSET_Y_SELECTION_POINTER_CURSOR = 50;
    /**
     * The Border width.
     */
    private static int BORDER_WIDTH = 1;
    /**
     * Scale value of magnifier.
     */
    private static float SCALE_VALUE = 1.2f;
    
    private LayoutInflater mLayoutInflater;
    private LinearLayout mLinearLayout;
    private RoundedImageView mRoundedImageView;
    
    private YNoteXWalkViewBulbEditor mBulbEditor;
    
    /**
     * Get magnifier width.
     * 
     * @param isCircle If the magnifier is circle.
     */
    public static int getRectWidth(boolean isCircle) {
        // Returns unscaled dp; callers multiply by SCALE_VALUE where needed and convert to pixels
        // with dip2px.
        return isCircle ? RECT_WIDTH_CIRCLE : RECT_WIDTH;
    }
    
    public static int getRectHeight(boolean isCircle) {
        return isCircle ? RECT_HEIGHT_CIRCLE : RECT_HEIGHT;
    }

    public static int getCornerRadius(boolean isCircle) {
        return isCircle ? CORNER_RADIUS_CIRCLE : CORNER_RADIUS;
    }
    
    /**
     * Compute magnifier left.
     * 
     * @param isCircle If the magnifier is circle.
     */
    public static int computeLeft(Context context, int clientX, boolean isCircle, int SCREEN_WIDTH) {
        
        int RECT_WIDTH = getRectWidth(isCircle);
        // Uses the scaled on-screen size, e.g. 90 dp * 1.2 = 108 dp, then converted to pixels for
        // the current density.
        RECT_WIDTH = ScreenUtils.dip2px(context, RECT_WIDTH * SCALE_VALUE);
        
        int left = clientX - RECT_WIDTH / 2;
        
        /**
         * The left should not be less than zero, and the magnifier should not go past the screen's right edge.
         */
        if (left < 0) left = 0;
        // The right-edge clamp runs after the zero clamp, so it wins. Example: SCREEN_WIDTH 1080,
        // width 216, clientX 1050 gives left 942, which is clamped to 864. If the width exceeds
        // the screen, left ends up negative.
        if (left + RECT_WIDTH > SCREEN_WIDTH) left = SCREEN_WIDTH - RECT_WIDTH;
        
        return left;
        
    }
    
    /**
     * Computes the bounds of the rectangle that is used as the snapshot of
     * the selection point.
     * 
     * Compute the bounds of the snapshot, so the main Activity can grab the
     * snapshot.
     * 
     * @return The window area that needs to be magnified for this selection point.
     */
    public static Rect computeShapshotRect(Context context, String type, int top, int left, int width, int height, int SCREEN_WIDTH) {
        
        int clientX = left + width / 2;
        int clientY = top + height / 2;
        // Only the cursor type gets the circle shape; any other string gives the rectangle. A null
        // type throws NullPointerException.
        boolean isCircle = type.equals(SelectionPointer.TYPE_CURSOR);
        
        
        /**
         * Computes the rectangle that is used as the snapshot.
         */
        int RECT_WIDTH = getRectWidth(isCircle);
        int RECT_HEIGHT = getRectHeight(isCircle);
        // The snapshot area is not scaled by SCALE_VALUE. setSnapshot enlarges the grabbed bitmap
        // by 1.2 so it fills the window, which is sized with SCALE_VALUE.
        RECT_WIDTH = ScreenUtils.dip2px(context, RECT_WIDTH);
        RECT_HEIGHT = ScreenUtils.dip2px(context, RECT_HEIGHT);
        
        /**
         * The top should not be less than zero.
         */
        top = clientY - RECT_HEIGHT / 2;
        // Only the top is clamped; the bottom may pass the screen edge, and grabScreenshot
        // intersects the area with the window bitmap.
        if (top < 0) top = 0;
        int bottom = top + RECT_HEIGHT;
        
        /**
         * The left should not be less than zero, and the rectangle should not go past the screen's right edge.
         */
        left = clientX - RECT_WIDTH / 2;
        if (left < 0) left = 0;
        if (left + RECT_WIDTH > SCREEN_WIDTH) left = SCREEN_WIDTH - RECT_WIDTH;
        int right = left + RECT_WIDTH;
        
        return new Rect(left, top, right, bottom);
        
    }
    
    /**
     * Compute the windowY of the magnifier.
     * 
     * Subtract "magnifier icon height" and "the Y offset of the magnifier to the selection point".
     */
    public static int computeTop(Context context, int windowY, boolean isCircle, int SCREEN_WIDTH, String pointerType) {
        
        int RECT_HEIGHT = getRectHeight(isCircle);
        // Scaled the same way as in the constructor, so the computed top leaves room for the
        // popup's full image height.
        RECT_HEIGHT = ScreenUtils.dip2px(context, RECT_HEIGHT * SCALE_VALUE);
        
        // An unrecognised pointerType leaves the offset at 0, placing the magnifier directly above
        // windowY. A null pointerType throws NullPointerException.
        int OFFSET_Y_SELECTION_POINTER = 0;
        if (pointerType.equals(SelectionPointer.TYPE_LEFT)) {
            OFFSET_Y_SELECTION_POINTER = OFFSET_Y_SELECTION_POINTER_LEFT;
        } else if (pointerType.equals(SelectionPointer.TYPE_RIGHT)) {
            OFFSET_Y_SELECTION_POINTER = OFFSET_Y_SELECTION_POINTER_RIGHT;
        } else if (pointerType.equals(SelectionPointer.TYPE_CURSOR)) {
            OFFSET_Y_SELECTION_POINTER = OFFSET_Y_SELECTION_POINTER_CURSOR;
        }
        
        OFFSET_Y_SELECTION_POINTER = ScreenUtils.dip2px(context, OFFSET_Y_SELECTION_POINTER);
        
        // Example at density 2 for a left-handle rectangle: 36 * 1.2 = 43.2 dp is about 86 px, the
        // offset of 60 dp is 120 px, so windowY 500 gives about 294. The result can be negative
        // near the top of the window.
        int top =  windowY - RECT_HEIGHT - OFFSET_Y_SELECTION_POINTER;
        
        return top;
        
    }
    
    /**
     * The snapshot passed in is handed to setSnapshot, which recycles it, so the caller must not
     * use it afterwards.
     */
    public Magnifier(YNoteXWalkViewBulbEditor bulbeditor, Bitmap snapshot, boolean isCircle) {
        
        mBulbEditor = bulbeditor;
        
        Context context = mBulbEditor.getContext();
        mLayoutInflater = LayoutInflater.from(context);
        
        mLinearLayout = (LinearLayout) mLayoutInflater.inflate(R.layout.magnifier, null);
        mRoundedImageView = (RoundedImageView) mLinearLayout.findViewById(R.id.magnifier_image);
        
        // CENTER draws the bitmap at its own size without stretching, so the enlargement comes
        // only from the pre-scaling in setSnapshot.
        mRoundedImageView.setScaleType(ImageView.ScaleType.CENTER);
        
        setSnapshot(snapshot);
        // BORDER_WIDTH is applied here and in fullWidth/fullHeight as raw pixels, not dp.
        mRoundedImageView.setBorderWidth((float) BORDER_WIDTH);

        int cornorRadius = getCornerRadius(isCircle);
        cornorRadius = ScreenUtils.dip2px(context, cornorRadius * SCALE_VALUE);
        mRoundedImageView.setCornerRadius(cornorRadius);
        
        float width = getRectWidth(isCircle);
        float height = getRectHeight(isCircle);
        
        width *= SCALE_VALUE;
        height *= SCALE_VALUE;
        
        // Example: 90 dp * 1.2 = 108 dp in pixels, plus 1 px of border on each side.
        int fullWidth = ScreenUtils.dip2px(context, width) + 2 * BORDER_WIDTH;
        int fullHeight = ScreenUtils.dip2px(context, height) + 2 * BORDER_WIDTH;
        
        setWidth(fullWidth);
        setHeight(fullHeight);
        
        setContentView(mLinearLayout);
        
        setBackgroundDrawable(null);
        setOutsideTouchable(true);
        
        /**
         * The popup window is not focusable, so it does not take
         * all the touch events.
         */
        setFocusable(false);
        
    }
    
    @SuppressWarnings("deprecation")
    public void setSnapshot(Bitmap snapshot) {
        
        // A null snapshot, as returned by a failed grab, clears the shown image.
        if (snapshot == null) {
            mRoundedImageView.setImageBitmap(null);
        } else {
            int width = snapshot.getWidth();
            int height = snapshot.getHeight();
            float newWidth = width * SCALE_VALUE;
            float newHeight = height * SCALE_VALUE;
            // The casts truncate: 100 x 50 becomes 120 x 60, and a width of 101 becomes 121.
            Bitmap resizedBitmap = Bitmap.createScaledBitmap(snapshot, (int) newWidth, (int) newHeight, true);
            if (!snapshot.isRecycled()) {
                // Ownership of the snapshot ends here; only the scaled copy is kept.
                snapshot.recycle();
            }
            mRoundedImageView.setImageBitmap(resizedBitmap);
        }
        
    }
    
    public void updateSnapshot(Bitmap snapshot) {
        // Skipped when the inflated layout has no magnifier_image view.
        if (mRoundedImageView != null) {
            setSnapshot(snapshot);
        }
    }
}
