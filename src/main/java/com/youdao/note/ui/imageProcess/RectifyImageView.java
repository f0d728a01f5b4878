/*
 * Fits a picture inside this view and lets the user drag four corners to choose a region for
 * perspective rectification, then writes the result file. The first onDraw takes the bitmap from
 * callback, scales and centers it, puts the corners at the image edges and posts MSG_AUTO_DETECT
 * so AutoDetectTask can replace them with detected corners mapped by convertPoints. Touches move
 * the nearest corner, keep an order ImageProcess accepts and show a magnifier. onDraw paints the
 * image, outline, grid, shadow and markers. MSG_COMPLETE runs RectificationTask, which copies or
 * warps the source and reports through FragmentCallback.
 */
package com.youdao.note.ui.imageProcess;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Toast;

import com.youdao.corp.R;
import com.youdao.note.activity2.YNoteActivity;
import com.youdao.note.tool.exception.ImageToolJniException;
import com.youdao.note.tool.img.ImageProcess;
import com.youdao.note.utils.L;
import com.youdao.note.utils.UIUtilities;
import com.youdao.note.utils.YDocDialogUtils;
import com.youdao.note.utils.image.ImageUtils;
import com.youdao.note.utils.io.FileUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Relies on members inherited from ImageActivityView: callback supplies the current bitmap, and
 * SCREEN_WIDTH and SCREEN_HEIGHT hold this view's size once the first onDraw sets them.
 */
public class RectifyImageView extends ImageActivityView {
    /**
     * Stroke width of the interior grid lines drawn by drawDashedLine.
     */
    private static final float WIDTH_LINE = 1f;
    /**
     * Full-size bitmap taken from callback; mImage is its scaled copy, and convertPoints(false)
     * maps view corners into this bitmap's pixels.
     */
    private Bitmap mImageSrc = null;

    public static final boolean DEBUG_FLAG_PRINT_DEBUG_INFO = false;
    public static final boolean DEBUG_FLAG_WRITE_IMAGE_FILES_FOR_RECTIFY = false;

    /**
     * The four corners in view coordinates, starting as top-left, top-right, bottom-right and
     * bottom-left of the shown image; onTouchEvent swaps entries so that ImageProcess.isClockwise
     * holds, and onDraw, drawShadows and convertPoints read them in index order.
     */
    private PointF[] points = new PointF[4];
    /**
     * Its entries are swapped in step with points during ACTION_MOVE, so each slot follows the
     * same corner as points does.
     */
    private PointF[] pointsBakForDrag = new PointF[4];
    /**
     * Corners of the shown bitmap in view coordinates, top-left, top-right, bottom-right,
     * bottom-left, set by onImageChanged; drawShadows and its helpers use them as the border that
     * the quad is clipped against.
     */
    private PointF[] imageVertices = new PointF[4];

    /**
     * Copy of mImageSrc scaled by imageScale, drawn with its top-left at (areaX, areaY); all
     * view-to-image conversions divide by its size.
     */
    private Bitmap mImage;

    /**
     * Setup waits for the first onDraw because it needs getWidth and getHeight of the laid-out
     * view; addRotate also does only bookkeeping until this turns false.
     */
    private boolean firstDraw = true;

    private Paint mPaint = new Paint();
    private Matrix mMatrix = new Matrix();

    /**
     * When true, onDraw shows only the image, without outline, grid, shadow or markers.
     */
    private boolean confirmRectify = false;
    /**
     * Total rotation in degrees, kept in [0, 360) by addRotate; convertPoints and
     * RectificationTask use it to turn corners between the shown and the source orientation.
     */
    private float mRotate = 0.0f;

    /**
     * File written by RectificationTask and handed to FragmentCallback.onRectifyComplete after a
     * successful run.
     */
    private Uri mUriForResult;

    /**
     * The +360 keeps the sum non-negative before %, since Java's % keeps the sign of the dividend:
     * mRotate 0 with rotate -90 gives (0 - 90 + 360) % 360 = 270, not -90. Before the first draw
     * only the angle is stored. Afterwards the bitmap is fetched again, the fit scale and mImage
     * are rebuilt, and the corners are turned by the same step; rotatePnts has to come after
     * onImageChanged because it reads the new mImage size.
     */
    public void addRotate(float rotate) {
        mRotate = (mRotate + rotate + 360) % 360;
        if (!firstDraw) {
            mImageSrc = callback.getCurrentBitmap();
            imageScale = determineScale(mImageSrc.getWidth(), mImageSrc.getHeight());
            onImageChanged(true);
            rotatePnts(rotate);
        }
    }

    public void setMUriForDataSource(Uri mUriForDataSource) {
        this.mUriForDataSource = mUriForDataSource;
    }

    public void setMUriForResult(Uri mUriForResult) {
        this.mUriForResult = mUriForResult;
    }

    public void setMDeleteDataSource(boolean mDeleteDataSource) {
        this.mDeleteDataSource = mDeleteDataSource;
    }

    /**
     * Source image path: AutoDetectTask runs detection on it, rotatePnts and convertPoints read
     * its orientation and size, and RectificationTask rectifies or copies it.
     */
    private Uri mUriForDataSource;
    /**
     * When true, RectificationTask deletes the source file once the result has been written.
     */
    private boolean mDeleteDataSource;

    public RectifyImageView(Context context) {
        super(context);
    }

    public RectifyImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RectifyImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // One-time setup: view size, fit scale, scaled image, corner placement and a queued
        // detection request.
        if (firstDraw == true) {
            // These hold this view's size, not the device screen's.
            SCREEN_WIDTH = getWidth();
            SCREEN_HEIGHT = getHeight();

            mImageSrc = callback.getCurrentBitmap();
            imageScale = determineScale(mImageSrc.getWidth(), mImageSrc.getHeight());
            L.d(this, "First onImageChanged");
            onImageChanged(true);
            // The message is handled after this onDraw returns, so setInitialPoints below gives
            // the corners a value for this frame; the detection task can later replace them.
            menuHandler.sendEmptyMessage(MSG_AUTO_DETECT);
            // setInitialPoints recomputes areaX and areaY with the same centering formula
            // onImageChanged used, so the corners sit exactly on the image edges.
            setInitialPoints();
            firstDraw = false;
        }

        // Nothing more is drawn without a usable scaled bitmap, since drawing a recycled bitmap
        // throws.
        if (mImage == null || mImage.isRecycled()) {
            return;
        }

        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(2);
        canvas.drawColor(getResources().getColor(R.color.image_rectify_bg));
        canvas.drawBitmap(mImage, areaX, areaY, mPaint);
        if (!confirmRectify) {
            mPaint.setColor(getResources().getColor(
                    R.color.image_rectify_inner_line));
            float x1, y1, x2, y2;
            // Closed outline through the corners in index order 0, 1, 2, 3.
            Path path = new Path();
            path.moveTo(points[0].x, points[0].y);
            path.lineTo(points[1].x, points[1].y);
            path.lineTo(points[2].x, points[2].y);
            path.lineTo(points[3].x, points[3].y);
            path.close();
            canvas.drawPath(path, mPaint);

            // For k = 1..3 each pass draws one line between matching points on edges 0-1 and 3-2
            // and one between edges 0-3 and 1-2, splitting the quad into a 4x4 grid. Example:
            // corners (0,0), (400,0), (400,300), (0,300) with k = 1 give a line from (100,0) to
            // (100,300) and one from (0,75) to (400,75).
            for (int k = 1; k < 4; k++) {
                x1 = points[0].x + (points[1].x - points[0].x) * k * 0.25f;
                y1 = points[0].y + (points[1].y - points[0].y) * k * 0.25f;
                x2 = points[3].x + (points[2].x - points[3].x) * k * 0.25f;
                y2 = points[3].y + (points[2].y - points[3].y) * k * 0.25f;
                drawDashedLine(x1, y1, x2, y2, canvas);

                x1 = points[0].x + (points[3].x - points[0].x) * k * 0.25f;
                y1 = points[0].y + (points[3].y - points[0].y) * k * 0.25f;
                x2 = points[1].x + (points[2].x - points[1].x) * k * 0.25f;
                y2 = points[1].y + (points[2].y - points[1].y) * k * 0.25f;
                drawDashedLine(x1, y1, x2, y2, canvas);
            }

            // Shadow goes on after the grid and the corner markers last, so the markers stay
            // visible on top.
            drawShadows(canvas);

            for (int i = 0; i < points.length; i++) {
                drawVertexLine(points[i], canvas);
            }
        }

        // initMagnifier gives the lens the bounds (0,0)-(200,200), so the aiming bitmap is
        // centered on (100, 100), the lens middle.
        if (mMagnifing){
            // 放大镜图片来自于src
            mDrawable.draw(canvas);
            canvas.drawBitmap(mAimingPnt, 100 - mAimingPnt.getWidth() / 2, 100 - mAimingPnt.getHeight() / 2, null);
        }
    }

    /**
     * Decoded in initMagnifier and released when the view leaves the window.
     */
    private Bitmap mAimingPnt;
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mAimingPnt != null && !mAimingPnt.isRecycled()){
            mAimingPnt.recycle();
            mAimingPnt = null;
        }
    }

    /**
     * Turns the corners about the view center by rotate degrees and rescales them by new displayed
     * edge length over mLastEdgeLen, so they stay on the same image features after the bitmap is
     * rotated and refitted. tmpRotate is mRotate minus the orientation degree read from the source
     * path, kept in [0, 360); at 90 or 270 the new height is compared, otherwise the width.
     * Example: mLastEdgeLen 600 and new side 450 give scale 0.75, so a corner 100 px from the
     * center ends 75 px from it along the rotated direction. mLastEdgeLen is then updated for the
     * next call.
     */
    private void rotatePnts(float rotate){
        if (points == null || points.length != 4) return;

        Matrix matrix = new Matrix();
        matrix.postTranslate(-SCREEN_WIDTH / 2, -SCREEN_HEIGHT / 2);
        matrix.postRotate(rotate);
        float scaleSize;
        float tmpRotate = (mRotate - ImageUtils.getOrientationDegree(mUriForDataSource.getPath()) + 360) % 360;

        // Float angles are compared with a 0.001 tolerance rather than ==.
        if (Math.abs(tmpRotate - 90) < 0.001 || Math.abs(tmpRotate - 270) < 0.001) {
            scaleSize = (float) mImage.getHeight() / mLastEdgeLen;
            mLastEdgeLen = mImage.getHeight();
        }
        else {
            scaleSize = (float) mImage.getWidth() / mLastEdgeLen;
            mLastEdgeLen = mImage.getWidth();
        }

        // Scaling after moving the center to the origin, and before moving it back, scales about
        // the view center.
        matrix.postScale(scaleSize, scaleSize);
        matrix.postTranslate(SCREEN_WIDTH / 2, SCREEN_HEIGHT / 2);
        float[] tmpArray = new float[points.length * 2];
        for (int i = 0; i < points.length; i++) {
            tmpArray[i * 2] = points[i].x;
            tmpArray[i * 2 + 1] = points[i].y;
        }
        matrix.mapPoints(tmpArray);
        for (int i = 0; i < points.length; i++) {
            // New PointF objects replace the entries instead of updating the old ones.
            points[i] = new PointF(tmpArray[i * 2], tmpArray[i * 2 + 1]);
        }
    }

    /**
     * With dest2src true, corners in source-file pixels, such as detection output, become view
     * coordinates: rotate by mRotate about the file's center, shift the rotated frame back to
     * start at the origin, roll the index order by mRotate/90 steps, divide by the rotated size to
     * get fractions and place those on mImage at (areaX, areaY). With false, the branch reads
     * this.points, not the arguments, which only pass the null and length check, and maps them
     * into mImageSrc pixels. Anything other than four points is returned unchanged.
     */
    private PointF[] convertPoints(boolean dest2src, PointF... pointsAutoDetect) {

        if (pointsAutoDetect == null || pointsAutoDetect.length != 4) return pointsAutoDetect;

        PointF[] result = new PointF[4];

        if (dest2src) {
            BitmapFactory.Options bitmapOptions = null;
            try {
                // outWidth and outHeight below give the source file's pixel size.
                bitmapOptions = ImageUtils.getBitmapOptionsFromUri(mUriForDataSource);
            } catch (IOException e) {
                e.printStackTrace();
            }
            Matrix matrix = new Matrix();
            matrix.postTranslate(-bitmapOptions.outWidth / 2, -bitmapOptions.outHeight / 2);
            matrix.postRotate(mRotate);
            // At 90 or 270 degrees the rotated frame has width and height swapped, so the shift
            // back uses them swapped. Example: a 1000x800 file centered spans x -500..500 and y
            // -400..400; after a 90 degree turn it spans x -400..400 and y -500..500, and adding
            // (400, 500) brings it to 0..800 by 0..1000.
            if (Math.abs(mRotate - 90) < 0.001 || Math.abs(mRotate - 270) < 0.001)
                matrix.postTranslate(bitmapOptions.outHeight / 2, bitmapOptions.outWidth / 2);
            else
                matrix.postTranslate(bitmapOptions.outWidth / 2,
                        bitmapOptions.outHeight / 2);
            float[] tmpArray = new float[pointsAutoDetect.length * 2];
            for (int i = 0; i < pointsAutoDetect.length; i++) {
                tmpArray[i * 2] = pointsAutoDetect[i].x;
                tmpArray[i * 2 + 1] = pointsAutoDetect[i].y;
            }
            matrix.mapPoints(tmpArray);
            PointF[] points = new PointF[pointsAutoDetect.length];
            for (int i = 0; i < pointsAutoDetect.length; i++) {
                points[i] = new PointF(tmpArray[i * 2], tmpArray[i * 2 + 1]);
            }

            // Each step moves every entry one slot toward index 0 and the old first to index 3, so
            // 90 degrees gives one step and 270 gives three; values are copied with set, so the
            // old first is saved in tmpPoint.
            for (int i = 0; i < (Math.round(mRotate / 90)); i++) {
                PointF tmpPoint = new PointF();
                tmpPoint.set(points[0]);
                points[0].set(points[1]);
                points[1].set(points[2]);
                points[2].set(points[3]);
                points[3].set(tmpPoint);
            }

            // Size of the rotated frame, used to turn coordinates into fractions from 0 to 1.
            int widthSrc, heightSrc;
            if (Math.abs(mRotate - 90) < 0.001 || Math.abs(mRotate - 270) < 0.001) {
                widthSrc = bitmapOptions.outHeight;
                heightSrc = bitmapOptions.outWidth;
            }
            else {
                widthSrc = bitmapOptions.outWidth;
                heightSrc = bitmapOptions.outHeight;
            }

            for (int i = 0; i < 4; i++) {
                float x, y;
                x = points[i].x / widthSrc;
                y = points[i].y / heightSrc;
                // Example: fraction (0.5, 0.5) on a 450x360 mImage at areaX 15, areaY 100 lands at
                // (240, 280).
                PointF temp = new PointF(areaX + mImage.getWidth() * x, areaY + mImage.getHeight() * y);
                result[i] = temp;
            }

        } else {
            // Reverse mapping: subtract the image offset, divide by the shown size and multiply by
            // the full bitmap size. Example: areaX 15, mImage width 450 and mImageSrc width 1000
            // turn view x 240 into (225 / 450) * 1000 = 500. The result is in mImageSrc pixels;
            // RectificationTask rescales it to the source file.
            for (int i = 0; i < 4; i++) {
                float x, y;
                x = (this.points[i].x - areaX) / mImage.getWidth();
                y = (this.points[i].y - areaY) / mImage.getHeight();
                PointF temp = new PointF(mImageSrc.getWidth() * x, mImageSrc.getHeight() * y);
                result[i] = temp;
            }
        }
        return result;
    }

    /**
     * Darkens the part of the image outside the quad. It walks edges i to i+1 and builds
     * pointList, the quad clipped to the image: corners inside are kept, a crossing is added where
     * an edge leaves or enters, image corners passed along the border are added on re-entry, and
     * an edge with both ends outside adds its border crossings. It then looks for a clipped edge
     * and an image edge that can be joined by two non-crossing bridges and fills the ring between
     * image border and clipped polygon as two polygons, returning after the first match.
     */
    private void drawShadows(Canvas canvas) {
        StringBuffer info = new StringBuffer();
        for (int i = 0; i < points.length; i++) {
            info.append("p[" + i + "]:(" + points[i].x + "," + points[i].y + ");");
        }
        for (int i = 0; i < imageVertices.length; i++) {
            info.append("i[" + i + "]:(" + imageVertices[i].x + "," + imageVertices[i].y + ");");
        }

        List<PointF> pointList = new ArrayList<PointF>();
        boolean checkImageVertex = false;
        for (int i = 0; i < points.length; i++) {
            if (isInPicture(points[i])) {
                pointList.add(points[i]);
                // This corner is inside and the next is not, so the edge leaves the image here.
                if (!isInPicture(points[(i + 1) % points.length])) {
                    for (int j = 0; j < imageVertices.length; j++) {
                        // The loop ends at the first non-null, finite boundary point; it is
                        // skipped when it coarse-equals the corner already added.
                        PointF boundaryPoint = determineBoundaryPoint(points[i], points[(i + 1)
                                % points.length]);
                        if (boundaryPoint != null && !ImageProcess.containsInfinitePoint(boundaryPoint)) {
                            if (!ImageProcess.coarseEquals(points[i], boundaryPoint)) {
                                pointList.add(boundaryPoint);
                            }
                            // The walk is now outside the image, so the closing step must add
                            // image corners back to the start.
                            checkImageVertex = true;
                            break;
                        }
                    }
                }
            } else {
                PointF tmpPoint = null;
                if (!pointList.isEmpty()) {
                    tmpPoint = pointList.get(pointList.size() - 1);
                }
                // Edge enters the image: the border corners passed since the last point in
                // pointList are added, then the entry crossing unless it coarse-equals the next
                // corner, which its own step adds.
                if (isInPicture(points[(i + 1) % points.length])) {
                    for (int j = 0; j < imageVertices.length; j++) {
                        PointF boundaryPoint = determineBoundaryPoint(points[i], points[(i + 1)
                                % points.length]);
                        if (boundaryPoint != null && !ImageProcess.containsInfinitePoint(boundaryPoint)) {
                            if (tmpPoint != null) {
                                pointList.addAll(findVertexPointsBetween(tmpPoint, boundaryPoint));
                            }
                            if (!ImageProcess.coarseEquals(points[(i + 1) % points.length], boundaryPoint)) {
                                pointList.add(boundaryPoint);
                            }
                            checkImageVertex = false;
                            break;
                        }
                    }
                } else {
                    // Both ends outside: the edge may still cut across the image, adding up to two
                    // border crossings; near-duplicates found at a corner shared by two border
                    // edges are dropped.
                    List<PointF> imagePoints = new ArrayList<PointF>();
                    for (int j = 0; j < imageVertices.length; j++) {
                        PointF intersectionPoint = ImageProcess.getLineSegmentIntersectionPoint(points[i],
                                points[(i + 1) % points.length],
                                imageVertices[j],
                                imageVertices[(j + 1) % imageVertices.length]);
                        if (intersectionPoint != null && !ImageProcess.containsInfinitePoint(intersectionPoint)) {
                            boolean coarseEqualsFlag = false;
                            for (PointF pointF : imagePoints) {
                                if (ImageProcess.coarseEquals(pointF, intersectionPoint)) {
                                    coarseEqualsFlag = true;
                                    break;
                                }
                            }
                            if (!coarseEqualsFlag) {
                                imagePoints.add(intersectionPoint);
                            }
                        }
                    }

                    // Two crossings are put in the edge's own direction: a negative dot product of
                    // edge direction and p1-to-p2 means they are reversed. Example: an edge from
                    // (-10,50) to (500,60) found as (450,59) then (0,50) gives 510 * -450 + 10 *
                    // -9 < 0, so they are swapped.
                    if (imagePoints.size() == 2) {
                        PointF p1 = imagePoints.get(0);
                        PointF p2 = imagePoints.get(1);
                        PointF p3 = points[i];
                        PointF p4 = points[(i + 1) % points.length];
                        if ((p4.x - p3.x) * (p2.x - p1.x) + (p4.y - p3.y) * (p2.y - p1.y) < 0) {
                            imagePoints.set(0, p2);
                            imagePoints.set(1, p1);
                        }
                    }

                    if (!imagePoints.isEmpty()) {
                        if (tmpPoint != null) {
                            pointList.addAll(findVertexPointsBetween(tmpPoint, imagePoints.get(0)));
                        }
                        pointList.addAll(imagePoints);
                    }
                    checkImageVertex = true;
                }
            }
        }

        // Closes the ring by adding the border corners between the last and first collected
        // points.
        if (checkImageVertex && pointList.size() > 1) {
            pointList.addAll(findVertexPointsBetween(pointList.get(pointList.size() - 1),
                    pointList.get(0)));
        }

        // A single point bounds no area, so it is dropped and nothing is shaded.
        if (pointList.size() == 1) {
            pointList.remove(0);
        }
        PointF[] paramPoints = pointList.toArray(new PointF[pointList.size()]);

        StringBuffer info2 = new StringBuffer();
        for (int i = 0; i < paramPoints.length; i++) {
            info2.append("p[" + i + "]:(" + paramPoints[i].x + "," + paramPoints[i].y + ");");
        }

        // Candidate bridges join paramPoints[i] to border corner j and corner j+1 to
        // paramPoints[i+1]. A pair is rejected when the bridges cross each other or a clipped
        // edge, when points i+2 or i+3 lie on opposite sides of the clipped edge and the image
        // edge per crossProduct, or when the image edge coincides with points i+2 and i+3.
        for (int i = 0; i < paramPoints.length; i++) {
            for (int j = 0; j < imageVertices.length; j++) {
                if (!ImageProcess.isIntersect(paramPoints[i], imageVertices[j], imageVertices[(j + 1) %
                        imageVertices.length],
                        paramPoints[(i + 1) % paramPoints.length])) {
                    boolean crossFlag = true;
                    for (int k = 0; k < paramPoints.length; k++) {
                        if (ImageProcess.isIntersect(paramPoints[i], imageVertices[j], paramPoints[k],
                                paramPoints[(k + 1) % paramPoints.length])
                                || ImageProcess.isIntersect(paramPoints[(i + 1) % paramPoints.length],
                                imageVertices[(j + 1) % imageVertices.length],
                                paramPoints[k],
                                paramPoints[(k + 1) % paramPoints.length])) {
                            crossFlag = false;
                            break;
                        }

                        if (ImageProcess.crossProduct(paramPoints[i], paramPoints[(i + 1) % paramPoints.length],
                                paramPoints[(i + 2) % paramPoints.length])
                                * ImageProcess.crossProduct(imageVertices[j],
                                imageVertices[(j + 1) % imageVertices.length],
                                paramPoints[(i + 2) % paramPoints.length]) < 0) {
                            crossFlag = false;
                            break;
                        }

                        if (ImageProcess.crossProduct(paramPoints[i], paramPoints[(i + 1) % paramPoints.length],
                                paramPoints[(i + 3) % paramPoints.length])
                                * ImageProcess.crossProduct(imageVertices[j],
                                imageVertices[(j + 1) % imageVertices.length],
                                paramPoints[(i + 3) % paramPoints.length]) < 0) {
                            crossFlag = false;
                            break;
                        }

                        if ((ImageProcess.coarseEquals(imageVertices[j],
                                paramPoints[(i + 2) % paramPoints.length])
                                && ImageProcess.coarseEquals(
                                imageVertices[(j + 1) % imageVertices.length],
                                paramPoints[(i + 3) % paramPoints.length]))
                                || (ImageProcess.coarseEquals(imageVertices[j],
                                paramPoints[(i + 3) % paramPoints.length])
                                && ImageProcess.coarseEquals(
                                imageVertices[(j + 1) % imageVertices.length],
                                paramPoints[(i + 2) % paramPoints.length]))) {
                            crossFlag = false;
                            break;
                        }
                    }
                    // The first fill is the bridge quadrilateral; the second is the polygon from
                    // paramPoints[i] through border corners j, j+3, j+2 and j+1 and then round the
                    // clipped polygon from i+1, which leaves out exactly that quadrilateral, so
                    // the two fills together cover the ring.
                    if (crossFlag) {
                        drawShadow(canvas, paramPoints[i], imageVertices[j], imageVertices[(j + 1)
                                % imageVertices.length],
                                paramPoints[(i + 1) % paramPoints.length]);

                        List<PointF> ponits = new ArrayList<PointF>();
                        ponits.add(paramPoints[i]);
                        for (int k = imageVertices.length; k > 0; k--) {
                            ponits.add(imageVertices[(j + k) % imageVertices.length]);
                        }
                        for (int k = 1; k < paramPoints.length; k++) {
                            ponits.add(paramPoints[(i + k) % paramPoints.length]);
                        }
                        drawShadow(canvas, ponits.toArray(new PointF[ponits.size()]));
                        return;
                    }
                }
            }
        }
    }

    /**
     * Lists the image corners met when going round the border in index order from p1's edge to
     * p2's edge. Each point's edge is the first border edge whose line holds it per isInSameLine,
     * or 0 if none. Corners coarse-equal to p1 or p2 are left out. Example: p1 on the top edge (0)
     * and p2 on the right edge (1) give corner 1; p1 on the right and p2 on the top give corners
     * 2, 3 and 0.
     */
    private List<PointF> findVertexPointsBetween(PointF p1, PointF p2) {

        int firstVertexIndex = 0;
        int lastVertexIndex = 0;
        for (int i1 = 0; i1 < imageVertices.length; i1++) {
            if (ImageProcess.isInSameLine(imageVertices[i1], imageVertices[(i1 + 1)
                    % imageVertices.length],
                    p1)) {
                firstVertexIndex = i1;
                break;
            }
        }

        for (int j = 0; j < imageVertices.length; j++) {
            if (ImageProcess.isInSameLine(imageVertices[j],
                    imageVertices[(j + 1) % imageVertices.length], p2)) {
                lastVertexIndex = j;
                break;
            }
        }

        // Adding one lap lets the walk go past corner 3 back to corner 0.
        if (lastVertexIndex < firstVertexIndex) lastVertexIndex += imageVertices.length;
        // On the same edge, if p1-to-p2 points against that edge's direction, the walk takes a
        // full lap, passing all four corners.
        if (lastVertexIndex == firstVertexIndex) {
            PointF imageP1 = imageVertices[firstVertexIndex];
            PointF imageP2 = imageVertices[(firstVertexIndex + 1) % imageVertices.length];
            if ((p2.x - p1.x) * (imageP2.x - imageP1.x) + (p2.y - p1.y) * (imageP2.y - imageP1.y) < 0) {
                lastVertexIndex += imageVertices.length;
            }
        }

        List<PointF> result = new ArrayList<PointF>();
        for (int k = firstVertexIndex; k < lastVertexIndex; k++) {
            PointF vertexPoint = imageVertices[(k + 1) % imageVertices.length];
            if (ImageProcess.coarseEquals(p1, vertexPoint) || ImageProcess.coarseEquals(p2, vertexPoint)) {
                continue;
            }
            result.add(vertexPoint);
        }
        return result;
    }

    /**
     * Fills the closed polygon through the points in black at alpha 150 of 255; fewer than three
     * points have no area and are skipped.
     */
    private void drawShadow(Canvas canvas, PointF... p) {
        if (p == null || p.length < 3) {
            return;
        }
        StringBuffer info3 = new StringBuffer();
        for (int i = 0; i < p.length; i++) {
            info3.append("p[" + i + "]:(" + p[i].x + "," + p[i].y + ")" + (i == p.length - 1 ? "" : ";"));
        }

        Path path = new Path();
        path.moveTo(p[0].x, p[0].y);

        for (int i = 1; i < p.length; i++) {
            path.lineTo(p[i].x, p[i].y);
        }
        path.close();

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setARGB(150, 0, 0, 0);
        canvas.drawPath(path, paint);
    }

    /**
     * The image is fitted within 90% of the view in each direction.
     */
    private static final float SCALE_SIZE = 0.9f;
    private float areaX, areaY;
    private float imageScale;

    /**
     * Returns the largest scale up to 1 that fits both sides within 90% of the view; it is never
     * above 1, so small images stay at their own size. Example: a 1080x1600 view and a 2000x1500
     * bitmap give 972 / 2000 = 0.486 for width, 1440 / 1500 = 0.96 for height, and 0.486 overall.
     */
    private float determineScale(int width, int height) {
        float ScaleWidth = 1;
        float ScaleHeight = 1;
        float scale = 1;
        if (width > SCREEN_WIDTH * SCALE_SIZE) {
            ScaleWidth = (float) SCREEN_WIDTH * SCALE_SIZE / width;
        }
        if (height > SCREEN_HEIGHT * SCALE_SIZE) {
            ScaleHeight = (float) SCREEN_HEIGHT * SCALE_SIZE / height;
        }
        scale = Math.min(ScaleWidth, ScaleHeight);
        return scale;
    }

    /**
     * Returns null unless exactly one end is inside the image. Of the segment's crossings with the
     * four border edges, it keeps the one nearest the end outside the picture (the one named
     * inScreenPoint); several hits can occur where the segment passes through a corner shared by
     * two edges.
     */
    private PointF determineBoundaryPoint(PointF point0, PointF point1) {
        if (isInPicture(point0) && isInPicture(point1) || !isInPicture(point0) && !isInPicture(point1)) {
            return null;
        }

        List<PointF> probablePoints = new ArrayList<PointF>();
        for (int i = 0; i < imageVertices.length; i++) {
            PointF tempInterSectionPoint = ImageProcess.getLineSegmentIntersectionPoint(
                    point0, point1,
                    imageVertices[i],
                    imageVertices[(i + 1) % imageVertices.length]);
            if (tempInterSectionPoint != null) {
                probablePoints.add(tempInterSectionPoint);
            }
        }

        PointF minDisInterSectionPoint = null;
        for (PointF tempInterSectionPoint : probablePoints) {
            if (minDisInterSectionPoint == null) {
                minDisInterSectionPoint = tempInterSectionPoint;
            } else {
                PointF inScreenPoint = (isInPicture(point0) ? point1 : point0);
                float minTempDistance = ImageProcess.getDistance(minDisInterSectionPoint,
                        inScreenPoint);
                float distanceToInScreenPoint = ImageProcess.getDistance(
                        tempInterSectionPoint, inScreenPoint);
                if (distanceToInScreenPoint < minTempDistance) {
                    minDisInterSectionPoint = tempInterSectionPoint;
                }
            }
        }

        return minDisInterSectionPoint;
    }

    /**
     * Rebuilds mImage from mImageSrc at imageScale with filtering and clears mDrawable so the
     * magnifier is rebuilt from the new image. With isFirst it recenters the image and then resets
     * imageVertices to the shown rectangle; (length + k) % length is simply k for k from 0 to 3.
     */
    private void onImageChanged(boolean isFirst) {
        System.gc();
        mMatrix.reset();
        mMatrix.postScale(imageScale, imageScale);
        mImageSrc.setHasAlpha(true);
        mImage = Bitmap.createBitmap(mImageSrc, 0, 0, mImageSrc.getWidth(),
                mImageSrc.getHeight(), mMatrix, true);
        mDrawable = null;
        if (isFirst) {
            areaX = (SCREEN_WIDTH - mImage.getWidth()) / 2;
            areaY = (SCREEN_HEIGHT - mImage.getHeight()) / 2;
        }

        for (int i = 0; i < imageVertices.length; i++) {
            if (imageVertices[i] == null) {
                imageVertices[i] = new PointF();
            }
        }
        imageVertices[imageVertices.length % imageVertices.length].x = areaX;
        imageVertices[imageVertices.length % imageVertices.length].y = areaY;

        imageVertices[(imageVertices.length + 1) % imageVertices.length].x = areaX
                + mImage.getWidth();
        imageVertices[(imageVertices.length + 1) % imageVertices.length].y = areaY;

        imageVertices[(imageVertices.length + 2) % imageVertices.length].x = areaX
                + mImage.getWidth();
        imageVertices[(imageVertices.length + 2) % imageVertices.length].y = areaY
                + mImage.getHeight();

        imageVertices[(imageVertices.length + 3) % imageVertices.length].x = areaX;
        imageVertices[(imageVertices.length + 3) % imageVertices.length].y = areaY
                + mImage.getHeight();
    }

    /**
     * Puts the corners on the shown image's corners and recenters areaX and areaY. Example: a
     * 1080-wide view and a 972-wide image give areaX 54, so corner 1 is at x 1026.
     */
    private void setInitialPoints() {
        int x = mImage.getWidth();
        int y = mImage.getHeight();

        areaX = (SCREEN_WIDTH - mImage.getWidth()) / 2;
        areaY = (SCREEN_HEIGHT - mImage.getHeight()) / 2;

        points[0] = new PointF(areaX, areaY);
        points[1] = new PointF(areaX + x, areaY);
        points[3] = new PointF(areaX, areaY + y);
        points[2] = new PointF(areaX + x, areaY + y);
    }

    /**
     * Index of the corner being dragged, or -1 when there is no drag; only then do MOVE and UP
     * events change corners.
     */
    private int movingPointIndex = -1;
    /**
     * Corner position at ACTION_DOWN; a drag adds the finger's displacement to it.
     */
    private PointF movingPointInitial = new PointF();
    private PointF touchDownPoint = new PointF();
    private boolean moving = false;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        System.gc();

        int action = event.getAction();
        float mx = event.getX();
        float my = event.getY();

        // The nearest corner is chosen however far the touch is; with the strict <, a tie goes to
        // the lower index.
        if (action == MotionEvent.ACTION_DOWN) {
            moving = true;
            touchDownPoint.x = mx;
            touchDownPoint.y = my;

            movingPointIndex = 0;
            float tempDistance = 0;
            float minDistance = Float.MAX_VALUE;
            for (int i = 0; i < points.length; i++) {
                tempDistance = ImageProcess.getDistance(points[i], touchDownPoint);
                if (tempDistance < minDistance) {
                    minDistance = tempDistance;
                    movingPointIndex = i;
                }
            }

            movingPointInitial.x = points[movingPointIndex].x;
            movingPointInitial.y = points[movingPointIndex].y;
            touchDownPoint.x = mx;
            touchDownPoint.y = my;

            postInvalidate();
            return true;
        } else if (movingPointIndex != -1) {
            if (action == MotionEvent.ACTION_MOVE) {
                // Moving by the finger's displacement keeps the corner's offset from the finger
                // instead of making it jump under it.
                points[movingPointIndex].x = mx - touchDownPoint.x + movingPointInitial.x;
                points[movingPointIndex].y = my - touchDownPoint.y + movingPointInitial.y;

                boolean isValidPointsForWarp = ImageProcess.isValidPointsOrder(points[0], points[1], points[2], points[3]);
                if (!isValidPointsForWarp) {
                    // The arguments are the array as it would be after exchanging slot m with slot
                    // m+1, read from slot m; if that order passes, the swap is done and the drag
                    // index follows the corner. The else branch tries slot m+3 the same way.
                    if (ImageProcess.isValidPointsOrder(points[(movingPointIndex + 1) % points.length], points[movingPointIndex],
                            points[(movingPointIndex + 2) % points.length],
                            points[(movingPointIndex + 3) % points.length])) {
                        PointF temp = points[(movingPointIndex + 1) % points.length];
                        points[(movingPointIndex + 1) % points.length] = points[movingPointIndex];
                        points[movingPointIndex] = temp;
                        temp = pointsBakForDrag[(movingPointIndex + 1) % pointsBakForDrag.length];
                        pointsBakForDrag[(movingPointIndex + 1) % pointsBakForDrag.length] = pointsBakForDrag[movingPointIndex];
                        pointsBakForDrag[movingPointIndex] = temp;
                        movingPointIndex = (movingPointIndex + 1) % points.length;
                    } else if (ImageProcess.isValidPointsOrder(points[(movingPointIndex + 3) % points.length], points[(movingPointIndex + 1) % points.length],
                            points[(movingPointIndex + 2) % points.length],
                            points[movingPointIndex])) {
                        PointF temp = points[(movingPointIndex + 3) % points.length];
                        points[(movingPointIndex + 3) % points.length] = points[movingPointIndex];
                        points[movingPointIndex] = temp;
                        temp = pointsBakForDrag[(movingPointIndex + 3) % pointsBakForDrag.length];
                        pointsBakForDrag[(movingPointIndex + 3) % pointsBakForDrag.length] = pointsBakForDrag[movingPointIndex];
                        pointsBakForDrag[movingPointIndex] = temp;
                        movingPointIndex = (movingPointIndex + 3) % points.length;
                    }
                }

                // Swapping corners 1 and 3 reverses the direction of travel while keeping 0 and 2;
                // the drag index is moved to stay on the dragged corner.
                boolean isClockwise = ImageProcess.isClockwise(points);
                if (!isClockwise) {

                    StringBuffer info = new StringBuffer();
                    for (int i = 0; i < points.length; i++) {
                        info.append("p[" + i + "]:(" + points[i].x + "," + points[i].y + ");");
                    }

                    PointF temp = points[1];
                    points[1] = points[3];
                    points[3] = temp;
                    temp = pointsBakForDrag[1];
                    pointsBakForDrag[1] = pointsBakForDrag[3];
                    pointsBakForDrag[3] = temp;

                    if (movingPointIndex == 3) {
                        movingPointIndex = 1;
                    } else if (movingPointIndex == 1) {
                        movingPointIndex = 3;
                    }
                }

                // The test uses the raw finger position, not the corner, against the centered
                // image rectangle.
                if (isInPicture(mx, my)) {
                    magnifyPnt(points[movingPointIndex].x, points[movingPointIndex].y);
                }
                else {
                    mMagnifing = false;
                }
                postInvalidate();
                return true;
            } else if (action == MotionEvent.ACTION_UP) {
                points[movingPointIndex].x = mx - touchDownPoint.x
                        + movingPointInitial.x;
                points[movingPointIndex].y = my - touchDownPoint.y
                        + movingPointInitial.y;
                movingPointIndex = -1;
                moving = false;

                boolean isValidPointsForWarp = ImageProcess.isValidPointsOrder(
                        points[0], points[1], points[2], points[3]);
                // On release the order is fixed without tracking a drag index: first by trying
                // corners 2 and 3 exchanged, otherwise by exchanging 1 and 2 without a further
                // check.
                if (!isValidPointsForWarp) {
                    if (ImageProcess.isValidPointsOrder(points[0], points[1],
                            points[3], points[2])) {
                        PointF temp = points[2];
                        points[2] = points[3];
                        points[3] = temp;
                    } else {
                        PointF temp = points[2];
                        points[2] = points[1];
                        points[1] = temp;
                    }
                }

                boolean isClockwise = ImageProcess.isClockwise(points);
                if (!isClockwise) {
                    StringBuffer info = new StringBuffer();
                    for (int i = 0; i < points.length; i++) {
                        info.append("p[" + i + "]:(" + points[i].x + "," + points[i].y + ");");
                    }
                    PointF temp = points[1];
                    points[1] = points[3];
                    points[3] = temp;
                }
                // convertAutoDetectHandler flips autoDetect, so true here always ends as false
                // without a toast; RectificationTask then warps with these dragged corners.
                autoDetect = true;
                convertAutoDetectHandler.sendEmptyMessage(MSG_AUTO_DETECT_NO_TOAST);
                mMagnifing = false;

                postInvalidate();
                return true;
            }
        }

        return super.onTouchEvent(event);
    }

    /**
     * Local matrix of the magnifier's shader, reused on each move.
     */
    private final Matrix mMagnifierMatrix = new Matrix();
    /**
     * Lens radius in pixels; the lens occupies (0,0)-(200,200).
     */
    private static final int MAGNIFIER_RADIUS = 100;
    private static final int MAGNIFIER_FACTOR = 2;
    /**
     * Null until the first magnify after each image change; initMagnifier builds it.
     */
    private ShapeDrawable mDrawable;
    private boolean mMagnifing = false;

    /**
     * tmpX and tmpY are the corner's offset inside the centered image. The shader holds mImage at
     * double size, so shifting it by -2 * offset + 100 puts that point at the lens center.
     * Example: offset (50, 30) gives the shift (0, 40); the scaled point (100, 60) then lands at
     * (100, 100).
     */
    private void magnifyPnt(float x, float y){
        float tmpX = (x - (SCREEN_WIDTH - mImage.getWidth()) / 2);
        float tmpY = (y - (SCREEN_HEIGHT - mImage.getHeight()) / 2);
        mMagnifierMatrix.setTranslate(-tmpX * MAGNIFIER_FACTOR + MAGNIFIER_RADIUS,
                -tmpY * MAGNIFIER_FACTOR + MAGNIFIER_RADIUS);
        if (mDrawable == null) initMagnifier();
        mDrawable.getPaint().getShader().setLocalMatrix(mMagnifierMatrix);
        mMagnifing = true;
    }

    /**
     * Built on first use after each image change, from mImage at twice its size. CLAMP repeats edge
     * pixels where the lens reaches past the picture.
     */
    private void initMagnifier(){
        mAimingPnt = BitmapFactory.decodeResource(getResources(), R.drawable.aiming_point);
        BitmapShader localBitmapShader = new BitmapShader(Bitmap.createScaledBitmap(mImage,
                mImage.getWidth() * MAGNIFIER_FACTOR, mImage.getHeight() * MAGNIFIER_FACTOR, true),
                Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        // An oval in 200x200 bounds is a circle of radius 100.
        mDrawable = new ShapeDrawable(new OvalShape());
        mDrawable.getPaint().setShader(localBitmapShader);
        mDrawable.setBounds(0, 0, 2 * MAGNIFIER_RADIUS, 2 * MAGNIFIER_RADIUS);
    }

    /**
     * Inclusive test against the centered image rectangle, which spans tempX to SCREEN_WIDTH -
     * tempX because the image is centered.
     */
    private boolean isInPicture(float x, float y) {
        float tempX = (SCREEN_WIDTH - mImage.getWidth()) / 2;
        float tempY = (SCREEN_HEIGHT - mImage.getHeight()) / 2;
        if (x >= tempX && x <= SCREEN_WIDTH - tempX && y >= tempY && y <= SCREEN_HEIGHT - tempY) {
            return true;
        }

        return false;
    }

    private boolean isInPicture(PointF p) {
        // Point test against the rectangle at (areaX, areaY) with mImage's size.
        return ImageProcess.isInRectangle(new PointF(areaX, areaY), new PointF(areaX + mImage.getWidth(), areaY + mImage.getHeight()), p);
    }

    private void drawDashedLine(float startX, float startY, float stopX, float stopY, Canvas canvas) {
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(WIDTH_LINE);
        paint.setColor(getResources().getColor(R.color.image_rectify_inner_line));
        canvas.drawLine(startX, startY, stopX, stopY, paint);

    }

    /**
     * Draws the corner marker bitmap centered on the point.
     */
    private void drawVertexLine(PointF a, Canvas canvas) {
        Paint paint = new Paint();
        Bitmap bitmap = ImageUtils.getBitmapFromRes(R.drawable.rectify_corner);
        canvas.drawBitmap(bitmap, a.x - bitmap.getWidth() / 2, a.y - bitmap.getHeight() / 2, paint);
    }

    public boolean isConfirming() {
        return confirmRectify;
    }

    public void setIsConfirming(boolean confirming) {
        this.confirmRectify = confirming;
    }

    /**
     * onRectifyComplete gets mUriForResult after a successful rectification, onAutoDetectChanged
     * gets autoDetect after each flip, and updateDetectPoint gets the corners in current-bitmap
     * pixels before scaling, called from RectificationTask's background thread.
     */
    public interface FragmentCallback {
        public void onRectifyComplete(Uri result);
        public void onAutoDetectChanged(boolean isAuto);
        public void updateDetectPoint(ArrayList<PointF> detectPointsArray);
    }

    public void setFragmentCallback(FragmentCallback fragmentCallback) {
        this.fragmentCallback = fragmentCallback;
    }


    private FragmentCallback fragmentCallback;
    /**
     * Flipped by convertAutoDetectHandler after every AutoDetectTask run and every drag release;
     * while true AutoDetectTask uses detected corners, and RectificationTask warps only while it
     * is false.
     */
    private boolean autoDetect = true;
    /**
     * Detection result in source-file pixels; computed only while null, then reused by later
     * AutoDetectTask runs.
     */
    private List<PointF> pointsAutoDetect = null;

    public static final int MSG_AUTO_DETECT = 1;
    public static final int MSG_COMPLETE = 2;
    public static final int MSG_CANCEL_TASK = 3;
    /**
     * Private code sent on drag release so the flip happens without a toast.
     */
    private static final int MSG_AUTO_DETECT_NO_TOAST = 4;

    private AutoDetectTask autoDetectTask;
    private RectificationTask rectificationTask;

    /**
     * MSG_AUTO_DETECT stores the shown width as the baseline rotatePnts scales from and starts
     * detection; MSG_COMPLETE starts rectification; MSG_CANCEL_TASK cancels both tasks with
     * interruption and dismisses the loading dialog.
     */
    public Handler menuHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_AUTO_DETECT:
                    mLastEdgeLen = mImage.getWidth();
                    autoDetectTask = new AutoDetectTask();
                    autoDetectTask.execute();
                    break;
                case MSG_COMPLETE:
                    rectificationTask = new RectificationTask();
                    rectificationTask.execute();
                    break;
                case MSG_CANCEL_TASK:
                    L.d(this, "Event cancel task");
                    if (autoDetectTask != null) {
                        autoDetectTask.cancel(true);
                        autoDetectTask = null;
                    }
                    if (rectificationTask != null) {
                        rectificationTask.cancel(true);
                        rectificationTask = null;
                    }
                    YDocDialogUtils.dismissLoadingDialog((YNoteActivity) getContext());
                    break;
                default:
                    break;
            }
        };
    };
    /**
     * Shown edge length the corners were last fitted to; set on detection and updated by each
     * rotatePnts call.
     */
    private int mLastEdgeLen;

    /**
     * Any message other than MSG_AUTO_DETECT_NO_TOAST shows a toast chosen by the value before the
     * flip, then autoDetect is inverted and the fragment notified.
     */
    private Handler convertAutoDetectHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what != MSG_AUTO_DETECT_NO_TOAST) {
                Toast toast;
                if (autoDetect) {
                    toast = Toast.makeText(getContext(), R.string.whiteboard_auto_detect_on,
                            Toast.LENGTH_SHORT);
                } else {
                    toast = Toast.makeText(getContext(), R.string.whiteboard_auto_detect_off,
                            Toast.LENGTH_SHORT);
                }
                toast.show();
            }
            autoDetect = !autoDetect;
            if (fragmentCallback != null) {
                fragmentCallback.onAutoDetectChanged(autoDetect);
            }
        };
    };

    /**
     * Shows the text under key "message" on the thread that created this handler, letting
     * background work post toasts.
     */
    private Handler toastHandler = new Handler() {
        public void handleMessage(Message msg) {
            String text = msg.getData().get("message").toString();

            Toast toast = Toast.makeText(getContext(), text, Toast.LENGTH_SHORT);
            toast.show();
        };
    };

    /**
     * When autoDetect is false on entry, corners reset to the full image and the flip turns it on,
     * so successive runs without drags alternate between detected and full-image corners.
     */
    private class AutoDetectTask extends AsyncTask<Void, Void, Void> {

        private boolean showDialog;

        @Override
        protected void onPreExecute() {
            // The loading dialog is shown only when detection will actually run, that is, auto
            // mode with nothing cached.
            if (autoDetect && pointsAutoDetect == null) {
                showDialog = true;
                YDocDialogUtils.showLoadingDialog((YNoteActivity) getContext());
            } else {
                showDialog = false;
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            if (showDialog) {
                L.d(this, "AutoDetectTask over");
                try {
                    YDocDialogUtils.dismissLoadingDialog((YNoteActivity) getContext());
                } catch (IllegalArgumentException e) {
                }
            }
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                if (autoDetect) {
                    if (pointsAutoDetect == null && ImageProcess.confirmClassifier(getContext().getAssets())) {
                        // Detection must return exactly 8 ints, read as four x, y pairs; i << 1 is
                        // 2i, so [10, 20, 30, 40, ...] gives (10,20), (30,40) and so on.
                        int[] pnts = ImageProcess.detectManually(mUriForDataSource.getPath());
                        if (pnts != null && pnts.length == 8) {
                            pointsAutoDetect = new ArrayList<PointF>();
                            int len = pnts.length >> 1;
                            for (int i = 0; i < len; ++i) {
                                pointsAutoDetect.add(new PointF(pnts[i << 1], pnts[(i << 1) + 1]));
                            }
                        }
                    }
                    if (pointsAutoDetect != null) {
                        points = convertPoints(true, pointsAutoDetect.get(0), pointsAutoDetect
                                .get(1), pointsAutoDetect.get(2), pointsAutoDetect.get(3));
                        // Detected corners are swapped like dragged ones so they pass
                        // ImageProcess.isClockwise.
                        if (points.length == 4 && !ImageProcess.isClockwise(points)) {
                            PointF temp = points[1];
                            points[1] = points[3];
                            points[3] = temp;
                        }
                    } else {
                        setInitialPoints();
                    }
                } else {
                    setInitialPoints();
                }

                postInvalidate();
                // Message 0 is not MSG_AUTO_DETECT_NO_TOAST, so the flip shows a toast.
                convertAutoDetectHandler.sendEmptyMessage(0);
            }
            catch (Exception e) {
                L.e(this, e);
                UIUtilities.showToast(getContext(), R.string.load_image_lib_failed);
            }
            return null;
        }
    }

    private class RectificationTask extends AsyncTask<Void, Void, Void> {
        /**
         * Set only after the output is written; onPostExecute reports a result only when it is
         * true.
         */
        private boolean mRectified = false;

        @Override
        protected void onPreExecute() {
            YDocDialogUtils.showLoadingDialog((YNoteActivity) getContext());
        }

        /**
         * mUriForResult is reported only when doInBackground finished without an error.
         */
        @Override
        protected void onPostExecute(Void result) {
            YDocDialogUtils.dismissLoadingDialog((YNoteActivity) getContext());
            if (fragmentCallback != null && mRectified) fragmentCallback.onRectifyComplete(mUriForResult);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // While autoDetect is false the corners are warped into the result; otherwise the
                // source is copied unchanged and only the rotation is recorded.
                if (!autoDetect) {
                    // Corners in current-bitmap pixels.
                    PointF[] imagePoints = convertPoints(false, points);

                    // Puts the angle back into [0, 360) even if it was negative.
                    mRotate = (mRotate % 360 + 360) % 360;
                    Matrix tmpMatrix = new Matrix();
                    tmpMatrix.reset();
                    Bitmap tmpBitmap = callback.getCurrentBitmap();
                    // Turns the corners by -mRotate about the bitmap center, re-translating with
                    // swapped half sizes at 90 or 270. Example: an 800x1000 bitmap at 90 degrees
                    // is shifted by (-400, -500), turned and shifted by (500, 400), so the
                    // top-left (0,0) ends at (0, 800) in a 1000x800 frame.
                    tmpMatrix.postTranslate(-tmpBitmap.getWidth() / 2,
                            -tmpBitmap.getHeight() / 2);
                    tmpMatrix.postRotate(-mRotate);
                    if (Math.abs(mRotate - 90) < 0.001 || Math.abs(mRotate - 270) < 0.001)
                        tmpMatrix.postTranslate(tmpBitmap.getHeight() / 2,
                                tmpBitmap.getWidth() / 2);
                    else
                        tmpMatrix.postTranslate(tmpBitmap.getWidth() / 2,
                                tmpBitmap.getHeight() / 2);
                    float[] tmpArray = new float[imagePoints.length * 2];
                    for (int i = 0; i < imagePoints.length; i++) {
                        tmpArray[i * 2] = imagePoints[i].x;
                        tmpArray[i * 2 + 1] = imagePoints[i].y;
                    }
                    tmpMatrix.mapPoints(tmpArray);
                    for (int i = 0; i < imagePoints.length; i++) {
                        imagePoints[i].x = tmpArray[i * 2];
                        imagePoints[i].y = tmpArray[i * 2 + 1];
                    }

                    // Index roll of one slot per 90 degrees, done as in convertPoints.
                    for (int i = 0; i < (Math.round(mRotate / 90)); i++) {
                        PointF tmpPoint = new PointF();
                        tmpPoint.set(imagePoints[0]);
                        imagePoints[0].set(imagePoints[1]);
                        imagePoints[1].set(imagePoints[2]);
                        imagePoints[2].set(imagePoints[3]);
                        imagePoints[3].set(tmpPoint);
                    }

                    if (fragmentCallback != null) {
                        ArrayList<PointF> pointFs = new ArrayList<PointF>();
                        pointFs.add(imagePoints[0]);
                        pointFs.add(imagePoints[1]);
                        pointFs.add(imagePoints[2]);
                        pointFs.add(imagePoints[3]);
                        fragmentCallback.updateDetectPoint(pointFs);
                    }

                    // Scales corners from current-bitmap pixels to the source file's pixels before
                    // doRectify reads the source file.
                    float scale = RectifyImageUtils.computeScaleBetweenUriForDataSourceAndCurrentBitmap(mUriForDataSource,
                            callback.getCurrentBitmap());

                    for (PointF point : imagePoints) {
                        point.x *= scale;
                        point.y *= scale;
                    }
                    // A rectify failure is logged and ends the task, keeping the source and
                    // reporting no result.
                    try {
                        ImageProcess.doRectify(mUriForDataSource.getPath(), mUriForResult.getPath(), imagePoints);
                    } catch (ImageToolJniException e) {
                        e.printStackTrace();
                        return null;
                    }
                    try {
                        // The rotation is stored on the output file with
                        // ImageUtils.setOrientation; a failure here is printed and the result
                        // still counts as done.
                        ImageUtils.setOrientation(mUriForResult.getPath(), mRotate);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    FileUtils.copyFile(mUriForDataSource, mUriForResult.getPath());
                    ImageUtils.setOrientation(mUriForResult.getPath(), mRotate);
                }
                // The source is deleted only after the output has been written.
                if (mDeleteDataSource){
                    FileUtils.deleteFile(mUriForDataSource.getPath());
                }
                mRectified = true;

                postInvalidate();
            } catch (OutOfMemoryError e) {
                System.gc();
                Message msg = new Message();
                Bundle bundle = new Bundle();
                String message = getResources().getString(R.string.out_of_memory_tip);
                bundle.putString("message", message);
                msg.setData(bundle);
                toastHandler.sendMessage(msg);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

}
