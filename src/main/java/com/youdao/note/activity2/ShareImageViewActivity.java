/*
 * Shows one image, named by the intent's "resource" extra, in a ScaleImageGallery under an
 * overlaid translucent action bar. initUI loads the bitmap through ImageUtils and wraps it in
 * TransitDrawableRect. It then supplies a provider with no previous or next item and a fixed
 * position of 0, so the gallery only ever holds that one image. If loading throws, the activity
 * finishes.
 */
package com.youdao.note.activity2;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Window;

import com.youdao.corp.R;
import com.youdao.note.ui.ScaleImageGallery;
import com.youdao.note.ui.scale.CanvasView;
import com.youdao.note.utils.image.ImageUtils;

public class ShareImageViewActivity extends LockableActivity {
    private ScaleImageGallery mScaleGallery;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must come before any content is set, and here it even precedes
        // super.onCreate, so the action bar overlays the image instead of pushing it down.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        super.onCreate(savedInstanceState);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.subtransparent_action_bar));
        getActionBar().setTitle(null);
        setContentView(R.layout.activity2_share_image_view);
        mScaleGallery = (ScaleImageGallery)findViewById(R.id.scale_gallery);
        // initUI returns false only when an exception is caught. A null bitmap loaded without an
        // exception still returns true and shows an empty 0×0 rect.
        if (!initUI(getIntent())) {
            finish();
        }
    }

    private boolean initUI(Intent intent) {
        boolean result = true;
        try {
            final Bitmap imageBitmap = ImageUtils.getBitmapFromUri(intent.getStringExtra("resource"), true);
            final TransitDrawableRect dr = new TransitDrawableRect(imageBitmap);
            // A single-item provider: the previous and next lookups return null and setPosition
            // ignores its argument, so getDrawableRect is the only content.
            mScaleGallery.setDrawableRectProvider(new CanvasView.DrawableRectProvider() {

                @Override
                public CanvasView.DrawableRectProvider.DrawableRect getPrevDrawableRect() {
                    return null;
                }

                @Override
                public int getPosition() {
                    return 0;
                }

                @Override
                public void setPosition(int position) {

                }

                @Override
                public CanvasView.DrawableRectProvider.DrawableRect getNextDrawableRect() {
                    return null;
                }

                @Override
                public CanvasView.DrawableRectProvider.DrawableRect getDrawableRect() {
                    return dr;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * Adapts a Bitmap to the gallery's DrawableRect. Width and height are read once in the
     * constructor and are 0 for a null bitmap.
     */
    private class TransitDrawableRect implements CanvasView.DrawableRectProvider.DrawableRect {
        private Bitmap bitmap;;
        private int width;
        private int height;

        public TransitDrawableRect(Bitmap bm) {
            bitmap = bm;
            if (bitmap == null) {
                width = 0;
                height = 0;
            } else {
                this.width = bitmap.getWidth();
                this.height = bitmap.getHeight();
            }
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public void draw(Canvas canvas, Rect rect, Paint paint) {
            if (bitmap != null) {
                // A null source rect draws the whole bitmap scaled into rect. A null bitmap draws
                // nothing.
                canvas.drawBitmap(bitmap, null, rect, paint);
            }
        }
    }


}
