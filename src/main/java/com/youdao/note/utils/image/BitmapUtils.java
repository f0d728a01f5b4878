/*
 * Shrinks images read from a file descriptor and builds a few derived bitmaps. Resize works tile
 * by tile: ResizeBitmapRectComputer walks a grid of step-sized source tiles, and
 * BitmapRegionDecoder decodes each tile widened by a hedge margin. Each tile is then scaled, and
 * BitmapWriter paints the tile's share onto one target canvas. SimpleResize instead decodes the
 * whole image with a sample size and then scales it once. The other helpers save a bitmap as JPEG,
 * mark points in red and cut a round head image.
 */
package com.youdao.note.utils.image;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtils {

    private final static boolean PRINT_DEBUG_INFO = false;

    /**
     * Owns the single full-size target bitmap and its canvas, which is filled black first, so any
     * area no tile reaches stays black.
     */
    private static class BitmapWriter {

        public BitmapWriter(int width, int height) {
            mBitmap = Bitmap.createBitmap(width, height, DEFAULT_BITMAP_CONFIG);
            mCanvas = new Canvas(mBitmap);
            mCanvas.drawColor(Color.BLACK);
            mHeight = height;
            mWidth = width;
        }

        private int mHeight;
        private int mWidth;
        private Bitmap mBitmap = null;
        private Canvas mCanvas = null;

        /**
         * Scales the src part of bm into the dest part of the target, using no paint.
         */
        public void draw(Bitmap bm, Rect src, Rect dest) {
            mCanvas.drawBitmap(bm, src, dest, null);
        }

        public Bitmap getContentBitmap() {
            return mBitmap;
        }

        public int getWidth() {
            return mWidth;
        }

        public int getHeight() {
            return mHeight;
        }
    }

    /**
     * Works as an iterator: call computerNextRect and read the three rects only while it returns
     * true. The same Rect objects are overwritten on each call, so they must be used before the
     * next call.
     */
    private abstract static class BaseBitmapRectComputer {
        protected Rect regionRect;
        protected Rect srcRect;
        protected Rect dstRect;

        public Rect getRegionRect() {
            return regionRect;
        }

        public Rect getSrcRect() {
            return srcRect;
        }

        public Rect getDstRect() {
            return dstRect;
        }

        public abstract boolean computerNextRect();
    }

    private static class ResizeBitmapRectComputer extends BaseBitmapRectComputer {

        private int step;
        /**
         * Margin, in source pixels, added on each side of a tile when decoding, so that scaling
         * has neighbouring pixels at the tile edges.
         */
        private int hedge;
        /**
         * Number of tiles along each axis.
         */
        private int maxIndexX, maxIndexY;
        private int indexX, indexY;
        private int srcWidth;
        private int srcHeight;
        private int dstWidth;
        private int dstHeight;
        private float scale;

        private void init(int srcWidth, int srcHeight, int step, int hedge) {
            // The value -1 means no tile has been produced yet, so the first computerNextRect
            // yields tile (0,0).
            indexY = indexX = -1;

            // Ceiling division: srcWidth 2500 with step 1200 gives (2500+1199)/1200 = 3 tiles, and
            // the last tile is 100 wide.
            maxIndexX = (srcWidth + step - 1) / step;
            maxIndexY = (srcHeight + step - 1) / step;
            this.step = step;
            this.hedge = hedge;

            regionRect = new Rect();
            srcRect = new Rect();
            dstRect = new Rect();
        }

        public void init(int srcWidth, int srcHeight, int maxSize, int step, int hedge) {
            this.srcWidth = srcWidth;
            this.srcHeight = srcHeight;
            scale = Math.max(srcWidth / (float) maxSize, srcHeight / (float) maxSize);

            // The longer side is fitted to maxSize. For example, 4000x3000 with maxSize 1000 gives
            // scale 4 and a destination of 1000x750.
            if (srcWidth > srcHeight) { // 将具有较大delta的一维作为缩放依据
                dstWidth = maxSize;
                scale = srcWidth / (float) maxSize;
                dstHeight = (int) (srcHeight / scale);
            } else {
                dstHeight = maxSize;
                scale = srcHeight / (float) maxSize;
                dstWidth = (int) (srcWidth / scale);
            }
            init(srcWidth, srcHeight, step, hedge);
        }

        /**
         * The destination size is the source size times scale, truncated. For example, 2500x1800
         * at 0.5 gives 1250x900.
         */
        public void init(int srcWidth, int srcHeight, float scale, int step, int hedge) {
            this.srcWidth = srcWidth;
            this.srcHeight = srcHeight;
            this.scale = scale;
            dstWidth = (int)(srcWidth * scale);
            dstHeight = (int)(srcHeight * scale);
            init(srcWidth, srcHeight, step, hedge);
        }

        /**
         * 考虑缩放的区域矩形计算方式
         * 1、按固定步长step划分源图块，并按比例映射得到目标矩形（dstRect）
         * 2、在源图块的基础上扩充hedge得到源区域矩形(regionRect)，并trim到图像内部
         * 3、计算缩放后区域位图中对应目标矩形的部分（srcRect）
         * */
        @Override
        public boolean computerNextRect() {
            boolean hasRect = false;
            // Tiles go in row-major order: indexX runs fastest and wraps to 0 as indexY advances.
            if (indexX < 0) {
                indexY = 0;
                indexX = 0;
            } else {
                indexX++;
                if (indexX == maxIndexX) {
                    indexX = 0;
                    indexY++;
                }
            }

            if (indexX < maxIndexX && indexY < maxIndexY) {

                // The region is the tile widened by hedge and clamped to the image. With step
                // 1200, hedge 100, indexX 1 and width 2500, left = 1100 and right = min(2500,
                // 2500) = 2500.
                regionRect.left = Math.max(indexX * step - hedge, 0);
                regionRect.right = Math.min(indexX * step + step + hedge, srcWidth);
                regionRect.top = Math.max(indexY * step - hedge, 0);
                regionRect.bottom = Math.min(indexY * step + step + hedge, srcHeight);

                int srcLeft = indexX * step;
                int srcRight = Math.min(srcLeft + step, srcWidth);
                int srcTop = indexY * step;
                int srcBottom = Math.min(srcTop + step, srcHeight);

                // Tile edges map to the destination in proportion. With srcWidth 2500 and dstWidth
                // 1250, srcLeft 1200 maps to (int)(1250*0.48) = 600.
                dstRect.left = (int) (dstWidth * (srcLeft / (float) srcWidth));
                dstRect.right = (int) (dstWidth * (srcRight / (float) srcWidth));
                dstRect.top = (int) (dstHeight * (srcTop / (float) srcHeight));
                dstRect.bottom = (int) (dstHeight * (srcBottom / (float) srcHeight));

                // This skips the scaled hedge margin inside the scaled region bitmap. Only the
                // first column or row has no left or top margin, because only there is the region
                // clamped at 0; that holds while step is larger than hedge. With hedge 100 and
                // scale 0.5 the offset is 50. The width equals the destination width, so the tile
                // is drawn at 1:1.
                srcRect.left = (indexX == 0) ? 0 : (int) (hedge * scale);
                srcRect.right = srcRect.left + dstRect.width();
                srcRect.top = (indexY == 0) ? 0 : (int) (hedge * scale);
                srcRect.bottom = srcRect.top + dstRect.height();

                hasRect = true;
            } else {
                hasRect = false;
            }
            return hasRect;
        }
    }


    private static final Config DEFAULT_BITMAP_CONFIG = Config.ARGB_8888;
    private static final int DEFAULT_STEP = 1200;
    private static final int DEFAULT_HEDGE = 100;

    /**
     * Returns null when fScale >= 1, when the bounds or the region decoder cannot be opened, or
     * when any tile fails. Otherwise it returns a bitmap of (int)(width*fScale) by
     * (int)(height*fScale).
     */
    public static Bitmap Resize(FileDescriptor fileDescriptor, float fScale, int step, int hedge) {
        final String TAG = "BitmapUtils.Resize";
        System.gc();

        Bitmap retBitmap = null;
        if (fScale >= 1)
            return retBitmap;


        BitmapFactory.Options option = new BitmapFactory.Options();
        // A bounds-only decode fills outWidth and outHeight without allocating pixels.
        option.inJustDecodeBounds = true;

        BitmapFactory.decodeFileDescriptor(fileDescriptor, null, option);
        if (option.outWidth <= 0 || option.outHeight <= 0) {
            Log.w(TAG, "Fail to decode source bitmap bounds");
            return retBitmap;
        }

        int targetWidth = (int) (option.outWidth * fScale);
        int targetHeight = (int) (option.outHeight * fScale);

        BitmapWriter writer = new BitmapWriter(targetWidth, targetHeight);

        //  以下是部分解码方法
        BitmapRegionDecoder    bitmapRegionDecoder;
        try {
            bitmapRegionDecoder = BitmapRegionDecoder.newInstance(fileDescriptor, true);
        } catch (IOException e) {
            Log.w(TAG, "Fail to open source bitmap files, exception=" + e.toString());
            return retBitmap;
        }
        if (bitmapRegionDecoder == null) {
            Log.w(TAG, "Fail to open source bitmap files, bitmapRegionDecoder==NULL");
            return retBitmap;
        }

        ResizeBitmapRectComputer rectComputer = new ResizeBitmapRectComputer();
        // The float-scale init makes the computer's scale equal to the fScale used at the
        // createScaledBitmap step, so the srcRect offsets match the scaled tile.
        rectComputer.init(option.outWidth, option.outHeight, fScale, step, hedge);

        Bitmap regionBmp;
        Bitmap srcBitmap;

        try {
            // One options object is reused for every tile, and its fields are set again on each
            // pass.
            BitmapFactory.Options optionRegion = new BitmapFactory.Options();
            while (rectComputer.computerNextRect()) {

                optionRegion.inJustDecodeBounds = false;
                optionRegion.inSampleSize = 1;
                optionRegion.inPreferredConfig = Bitmap.Config.ARGB_8888;
                optionRegion.inPurgeable = true;
                optionRegion.inInputShareable = true;
                regionBmp = bitmapRegionDecoder.decodeRegion(rectComputer.getRegionRect(), optionRegion);

                if (regionBmp == null) {
                    Log.w(TAG, "regionBitmap==null, rectComputer.getRegionRect()" + rectComputer.getRegionRect().toString());
                    // Returning here still runs the finally block, so the decoder is recycled and
                    // the partly drawn target is dropped.
                    return null;
                }

                regionBmp.setHasAlpha(true);
                // The region is scaled by the same factor. A region 1300 wide becomes 650, and
                // srcRect 50 to 650 takes the tile's 600 pixels.
                srcBitmap = Bitmap.createScaledBitmap(regionBmp, (int) (regionBmp.getWidth() * fScale), (int) (regionBmp.getHeight() * fScale), true);

                if (srcBitmap == null) {
                    Log.w(TAG, "srcBitmap==null, targetWidth=" + targetWidth + " targetHeight=" + targetHeight);
                    return null;
                }
                writer.draw(srcBitmap, rectComputer.getSrcRect(), rectComputer.getDstRect());

                // Both per-tile bitmaps are recycled before the next tile, so the memory held at
                // one time is the target plus one region and its scaled copy.
                if (regionBmp != null && !regionBmp.isRecycled()) {
                    regionBmp.recycle();
                }

                if (srcBitmap != null && !srcBitmap.isRecycled()) {
                    srcBitmap.recycle();
                }

                System.gc();
            }
        } finally {
            // Recycles the decoder on every exit, whether normal, by early return or by exception.
            bitmapRegionDecoder.recycle();
        }
        System.gc();
        retBitmap = writer.getContentBitmap();
        return retBitmap;
    }

    /**
     * The sample size is (int)(1/scale), so scale 0.3 gives 3; a scale below 0.01 falls back to 1,
     * a full-resolution decode. Scaling runs only when the decoded bitmap is larger than the
     * destination in either dimension, and it runs without filtering.
     */
    private static Bitmap SimpleResize(FileDescriptor fileDescriptor, float scale, int dstWidth, int dstHeight) {
        final String TAG = "BitmapUtils.SimpleResize";
        Bitmap retBitmap = null;

        BitmapFactory.Options option = new BitmapFactory.Options();
        option.inSampleSize = (scale < 0.01) ? 1 : (int) (1 / scale);
        option.inJustDecodeBounds = false;
        option.inPreferredConfig = Bitmap.Config.ARGB_8888;
        option.inPurgeable = true;
        option.inInputShareable = true;
        Bitmap tmpBitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, option);
        if (tmpBitmap == null) {
            Log.w(TAG, "fail to decode from fileDescriptor");
            return retBitmap;
        }
        tmpBitmap.setHasAlpha(true);
        Log.d("BitmapUtils", "tmp.w=" + tmpBitmap.getWidth() + " tmp.h=" + tmpBitmap.getHeight() + " dst.w=" + dstWidth + " dst.h=" + dstHeight);
        if (tmpBitmap.getWidth() > dstWidth || tmpBitmap.getHeight() > dstHeight) {
            retBitmap = Bitmap.createScaledBitmap(tmpBitmap, dstWidth, dstHeight, false);
            // The decoded bitmap is recycled only when createScaledBitmap returned a different
            // object.
            if (retBitmap != tmpBitmap && tmpBitmap != null && !tmpBitmap.isRecycled()) {
                tmpBitmap.recycle();
                tmpBitmap = null;
            }
        } else retBitmap = tmpBitmap;
        System.gc();
        return retBitmap;
    }


    /**
     * Fits the image inside maxWidth x maxHeight while keeping its aspect ratio and never
     * enlarging it; it returns null when either bound is 0 or less. For example, 4000x3000 into
     * 1000x1000 gives scale min(0.25, 0.333) = 0.25, a destination of 1000x750 and sample size 4.
     */
    public static Bitmap SimpleResize(FileDescriptor fileDescriptor, int maxWidth, int maxHeight) {
        Bitmap ret = null;
        if (maxWidth > 0 && maxHeight > 0) {
            System.gc();
            BitmapFactory.Options option = new BitmapFactory.Options();
            option.inJustDecodeBounds = true;
            BitmapFactory.decodeFileDescriptor(fileDescriptor, null, option);
            float scale = Math.min(maxWidth / (float) option.outWidth, maxHeight / (float) option.outHeight);
            scale = scale < 1 ? scale : 1;
            int dstWidth = (int) (option.outWidth * scale);
            int dstHeight = (int) (option.outHeight * scale);
            ret = SimpleResize(fileDescriptor, scale, dstWidth, dstHeight);
        }
        return ret;
    }

    /**
     * The file goes in the root of external storage, named "test" plus the current milliseconds
     * plus ".jpg".
     */
    public static void writeBitmapExternalStorage(Bitmap bm) {
        File outFile = new File(Environment.getExternalStorageDirectory(),
                "test" + System.currentTimeMillis() + ".jpg");

        saveBitmapToExternalStorage(bm, outFile.getAbsolutePath());
    }

    /**
     * Writes JPEG at quality 100. An IOException is logged, not thrown, and the stream is closed
     * in finally in both cases.
     */
    public static void saveBitmapToExternalStorage(Bitmap bm, String file) {
        File fileIn = new File(file);
        FileOutputStream fout = null;

        try {
            fout = new FileOutputStream(fileIn);
            bm.compress(Bitmap.CompressFormat.JPEG, 100, fout);
        } catch (IOException e) {
            Log.w("BitmapUtils.saveBitmapToExternalStorage", e.toString());
        } finally {
            if(fout!=null) {
                try {
                    fout.close();
                    fout = null;
                } catch (IOException e) {
                    Log.w("BitmapUtils.saveBitmapToExternalStorage", "when closing fout, " + e.toString());
                }
            }
        }
    }

    /**
     * Draws on a mutable ARGB_8888 copy, so the input bitmap is left unchanged. Each point becomes
     * a red dot of radius 2 at its pixel coordinates.
     */
    public static Bitmap drawPointOnBitmap(Bitmap bitmap, PointF[] points) {

        Bitmap newBm = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(newBm);
        float radius = 2;

        Paint paint = new Paint();
        paint.setColor(Color.RED);

        for (PointF p : points) {
            canvas.drawCircle(p.x, p.y, radius, paint);
        }

        return newBm;
    }

    public static Bitmap genRoundUserHeadImage(Bitmap userHeadImage, Bitmap maskImage) {
        // The mask, when given, sets the output size; otherwise the head image does. The head
        // image is stretched over the whole rect.
        Bitmap standardBitmap = maskImage != null ? maskImage : userHeadImage;

        int x = standardBitmap.getWidth();
        int y = standardBitmap.getHeight();
        int xCenter = x / 2;
        int yCenter = y / 2;
        // The radius is half the shorter side, so 120x100 gives 50.
        int radius = xCenter < yCenter ? xCenter : yCenter;

        Rect rect = new Rect(0, 0, x, y);

        Bitmap output = Bitmap.createBitmap(x, y, Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        canvas.drawARGB(0, 0, 0, 0);

        Paint paint = new Paint();
        paint.setARGB(255, 255, 255, 255);
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);

        // An opaque white disc, 2 pixels smaller than the radius, marks where head pixels may
        // appear.
        canvas.drawCircle(xCenter, yCenter, radius - 2, paint);

        // SRC_IN keeps head pixels only where that disc was drawn and leaves the rest transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        canvas.drawBitmap(userHeadImage, null, rect, paint);

        // DST_OVER paints the full-radius circle behind the result, which leaves a 2-pixel white
        // ring around the head.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
        canvas.drawCircle(xCenter, yCenter, radius, paint);

        // The xfermode is cleared so the mask is drawn normally over the round image.
        paint.setXfermode(null);

        if (maskImage != null) {
            canvas.drawBitmap(maskImage, null, rect, paint);
        }

        return output;
    }
}
