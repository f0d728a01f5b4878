/*
 * Holds geometry helpers and Java entry points to a native image library used to find and
 * straighten a four-cornered region in a picture. The static initializer tries once to load the
 * library and records whether it loaded. The point helpers test segment crossings, collinearity
 * and corner order so that sortVertices can reorder four detected corners. The do* wrappers
 * rethrow a LinkageError from native code as ImageToolJniException. confirmClassifier must create
 * the shared TensorFlow classifier before detection. detectManually and detectYUV then downsample
 * an image, run the classifier, regress eight corner coordinates and scale them back to the
 * original size, and detectUri passes those corners, or the full frame, to rectifyEnhance.
 */
package com.youdao.note.tool.img;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.Log;

import com.youdao.note.tool.exception.ImageToolJniException;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.tensorflow.demo.TensorFlowImageClassifier;

public class ImageProcess {
    /**
     * Stays false when loading throws UnsatisfiedLinkError. Any native method called after that
     * fails with a LinkageError, which the wrappers below convert.
     */
    private static boolean loadLibSuccess = false;
    static {
        try {
            System.loadLibrary("ynote_lib_img");
            loadLibSuccess = true;
        } catch (UnsatisfiedLinkError e) {
            loadLibSuccess = false;
        }
    }

    public static boolean isLoadImageLibSuccess() {
        return loadLibSuccess;
    }
    private static native long nBitmapToMat(Bitmap b);
    private static native boolean nMatToBitmap(long addr, Bitmap b);

    /**
     * Wraps the native address returned by nBitmapToMat in an OpenCV Mat, so the Mat refers to
     * that native object.
     */
    public static Mat BitmapToMat(Bitmap b) {
        return new Mat(nBitmapToMat(b));
    }

    /**
     * Passes the Mat's native address so the native code can write its pixels into the given
     * Bitmap; the returned boolean is the native result.
     */
    public static boolean MatToBitmap(Mat m, Bitmap b) {
        return nMatToBitmap(m.nativeObj, b);
    }

    /**
     * Cross product of p1->p2 and p1->p3. It is zero when p3 is on the line, and points on
     * opposite sides get opposite signs. Example: p1=(0,0), p2=(1,0), p3=(0,1) gives (1-0)*(1-0) -
     * (0-0)*(0-0) = 1.
     */
    public static float crossProduct(PointF p1, PointF p2, PointF p3) {
        // 判断以p1p2为基准向量，p3在p1p2的左侧还是右侧
        return (p3.y - p1.y) * (p2.x - p1.x) - (p3.x - p1.x) * (p2.y - p1.y);
    }
    public static boolean isIntersect(PointF pa, PointF pb, PointF pc, PointF pd) {
        // 判断线段ab和cd是否有交点
        if (containsInfinitePoint(pa, pb, pc, pd))
            return false;
        // The result is true when each segment's endpoints lie strictly on opposite sides of the
        // other segment's line, or when one product is zero (an endpoint on the other line) while
        // the other is strictly negative. If both products are zero, as for collinear segments,
        // the result is false. Example: a=(0,0), b=(2,0), c=(1,-1), d=(1,1) give products -2*2 and
        // 2*-2, both negative, so the result is true.
        return ((crossProduct(pa, pb, pc) * crossProduct(pa, pb, pd) < 0
                && crossProduct(pc, pd, pa) * crossProduct(pc, pd, pb) < 0)
                || (crossProduct(pa, pb, pc) * crossProduct(pa, pb, pd) == 0
                && crossProduct(pc, pd, pa) * crossProduct(pc, pd, pb) < 0)
                || (crossProduct(pa, pb, pc) * crossProduct(pa, pb, pd) < 0
                && crossProduct(pc, pd, pa) * crossProduct(pc, pd, pb) == 0)
        );
    }

    /**
     * Float.MAX_VALUE in either coordinate marks a point with no usable position;
     * getLineIntersectionPoint produces it for NaN results. Callers that check this return false
     * or null for such points.
     */
    public static boolean containsInfinitePoint(PointF... points) {
        for (int i = 0; i < points.length; i++) {
            if (points[i].x == Float.MAX_VALUE
                    || points[i].y == Float.MAX_VALUE) {
                return true;
            }
        }
        return false;
    }

    /**
     * The cross product is twice the triangle's area, so the three points count as collinear when
     * that doubled area is below 0.5.
     */
    public static boolean isInSameLine(PointF p1, PointF p2, PointF p3) {
        // 判断p1, p2, p3是否在一条线上
        return Math.abs(crossProduct(p1, p2, p3)) < 0.5;
    }

    /**
     * Points less than 0.5 apart count as equal.
     */
    public static boolean coarseEquals(PointF p1, PointF p2) {
        // 粗略判断2个点是否相等
        return getDistance(p1, p2) < 0.5;
    }

    public static float getDistance(PointF p1, PointF p2) {
        return (float)(Math.sqrt(Math.pow(p2.x - p1.x, 2) + Math.pow(p2.y - p1.y, 2)));
    }

    private static PointF getMidPoint(PointF p1, PointF p2) {
        return new PointF((p1.x + p2.x) / 2, (p1.y + p2.y) / 2);
    }
    /**
     * The result is true when p3 lies inside or on the axis-aligned box spanned by p1 and p2: a
     * product is non-positive only when p3's coordinate lies between the two. Example: p1=(0,0),
     * p2=(4,2), p3=(1,1) gives 1*-3<=0 and 1*-1<=0.
     */
    public static boolean isInRectangle(PointF p1, PointF p2, PointF p3) {
        // 判断向量p1p2是否包含点p3
        if (containsInfinitePoint(p1, p2, p3))
            return false;
        return (p3.x - p1.x) * (p3.x - p2.x) <= 0
                && (p3.y - p1.y) * (p3.y - p2.y) <= 0;
    }
    private static PointF getLineIntersectionPoint(PointF p1, PointF p2,
                                                  PointF p3, PointF p4) {
        /*
         * 返回直线p1p2与直线p3p4的交点，计算结果为NaN的坐标返回float.MaxValue
         */
        float x1 = p1.x;
        float y1 = p1.y;
        float x2 = p2.x;
        float y2 = p2.y;
        float x3 = p3.x;
        float y3 = p3.y;
        float x4 = p4.x;
        float y4 = p4.y;
        float dx1 = x2 - x1;
        float dy1 = y2 - y1;
        float dx2 = x4 - x3;
        float dy2 = y4 - y3;
        float x3_1 = x3 - x1;
        float y3_1 = y3 - y1;
        // Both denominators are the cross product of the two direction vectors, with opposite
        // signs, so parallel lines make them zero. Only a NaN result (0/0) is mapped to MAX_VALUE.
        // Example: (0,0)-(2,2) and (0,2)-(2,0) give rs=8/8=1 and ry=-8/-8=1, which is the point
        // (1,1).
        float rs = (dx1 * dx2 * y3_1 + dy1 * dx2 * x1 - dx1 * dy2 * x3) / (dy1
                * dx2 - dx1 * dy2);
        if (Float.isNaN(rs)) {
            rs = Float.MAX_VALUE;
        }
        float ry = (dy1 * dy2 * x3_1 + dx1 * dy2 * y1 - dy1 * dx2 * y3) / (dx1
                * dy2 - dy1 * dx2);
        if (Float.isNaN(ry)) {
            ry = Float.MAX_VALUE;
        }
        return new PointF(rs, ry);
    }
    public static PointF getLineSegmentIntersectionPoint(PointF p1, PointF p2,
                                                         PointF p3, PointF p4) {
        // 获取线段之间的交点
        PointF cp = getLineIntersectionPoint(p1, p2, p3, p4);
        // A MAX_VALUE coordinate stands for a NaN result, so there is no single intersection
        // point.
        if (cp.x == Float.MAX_VALUE || cp.y == Float.MAX_VALUE) {
            return null;
        }
        // The dot product of cp-p1 and p2-cp is negative only when cp lies beyond an end of p1p2.
        // The same test is then applied to p3p4, and a crossing exactly at an endpoint (dot
        // product zero) is kept.
        if ((cp.x - p1.x) * (p2.x - cp.x) + (cp.y - p1.y) * (p2.y - cp.y) < 0) {
            return null;
        }
        if ((cp.x - p3.x) * (p4.x - cp.x) + (cp.y - p3.y) * (p4.y - cp.y) < 0) {
            return null;
        }
        return cp;
    }
    // 判断是否是有效+合理的四边形边缘线
    public static boolean isValidPointsOrder(PointF a, PointF b, PointF c, PointF d) {
        // a, b, c, d are taken as consecutive corners. Example: a=(0,0), b=(0,1), c=(1,0), d=(1,1)
        // fails, because edges ad and bc cross at (0.5,0.5), forming a bow-tie.
        if (containsInfinitePoint(a, b, c, d)) {
            return false;
        }
        // 线段ab与线段cd相交或线段ad与线段bc相交，肯定非法
        if (isIntersect(a, b, c, d) || isIntersect(a, d, b, c)) {
            return false;
        }
        // 若ad中点与bc中点的连线穿过ab或dc，非法
        PointF m1 = getMidPoint(a, d);
        PointF m1p = getMidPoint(b, c);
        // Opposite signs mean the two points lie on different sides of the midline, so the midline
        // cuts the edge between them.
        if (crossProduct(m1, m1p, a) * crossProduct(m1, m1p, b) < 0
                || crossProduct(m1, m1p, d) * crossProduct(m1, m1p, c) < 0) {
            return false;
        }
        // 若ab中点与dc中点的连线穿过ad或bc，非法
        PointF m2 = getMidPoint(a, b);
        PointF m2p = getMidPoint(d, c);
        if (crossProduct(m2, m2p, a) * crossProduct(m2, m2p, d) < 0
                || crossProduct(m2, m2p, b) * crossProduct(m2, m2p, c) < 0) {
            return false;
        }
        return true;
    }
    /**
     * Turns the offset from center a quarter turn and multiplies it by newScale/oldScale, so
     * oldScale must be nonzero. In the clockwise branch (vX, vY) becomes (-vY, vX). Example: point
     * (3,1), center (1,1), scales 1 and 2 give offset (2,0), then (0,2), then (0,4), so the result
     * is (1,5).
     */
    public static PointF rotatePoint(PointF point, PointF center, float oldScale, float newScale,
                                     boolean clockwise) {
        //假设中心点(cx, cy)是参考系原点，所有点，x和y坐标均减去cx,cy,已旋转后，再加回cx,cy
        float rx;
        float ry;
        float vX = point.x - center.x;
        float vY = point.y - center.y;
        if (clockwise) {
            rx = -vY;
            ry = vX;
        } else {
            rx = vY;
            ry = -vX;
        }
        return new PointF(rx * newScale / oldScale + center.x, ry * newScale / oldScale + center.y);
    }
    /**
     * Null in gives null out. Otherwise each double point is narrowed to float, keeping the order.
     */
    public static List<PointF> convertOpenCVPoint(List<Point> cp) {
        List<PointF> res;
        if (cp == null) {
            res = null;
        } else {
            res = new ArrayList<>();
            for (Point p : cp) {
                res.add(new PointF((float)p.x, (float)p.y));
            }
        }
        return res;
    }

    /**
     * Keeps vertex 0 in place and tries the six orders of the other three. The first order that is
     * a valid quadrilateral and also passes isClockwise is written back in place. If no order
     * passes, or the list is null or not of size 4, the list is left unchanged.
     */
    public static void sortVertices(List<PointF> vertices) {
        if (vertices == null || vertices.size() != 4) {
            return;
        }
        int[][] orders = new int[][]{
                {0, 1, 2, 3},
                {0, 1, 3, 2},
                {0, 2, 1, 3},
                {0, 2, 3, 1},
                {0, 3, 1, 2},
                {0, 3, 2, 1}
        };
        for (int i = 0; i < orders.length; i++) {
            int[] order = orders[i];
            if (isValidPointsOrder(
                    vertices.get(order[0]),
                    vertices.get(order[1]),
                    vertices.get(order[2]),
                    vertices.get(order[3]))) {
                if (isClockwise(
                        vertices.get(order[0]),
                        vertices.get(order[1]),
                        vertices.get(order[2]),
                        vertices.get(order[3])
                )) {
                    // Points are copied to tmp first, because writing straight into vertices would
                    // overwrite points the order still has to read.
                    PointF[] tmp = new PointF[4];
                    for (int j = 0; j < 4; j++) {
                        tmp[j] = vertices.get(order[j]);
                    }
                    for (int j = 0; j < 4; j++) {
                        vertices.set(j, tmp[j]);
                    }
                    break;
                }
            }
        }
    }

    public static boolean isClockwise(PointF... p) {
        // null: FALSE; fewer than 3 points: default clockwise TRUE
        if (p == null) {
            return false;
        }
        if (p.length < 3) {
            return true;
        }
        // 计算转向角度，旋转方向
        float c = 0.0f;
        // Adds up the signed turning angle at each vertex of the closed polygon. theta comes from
        // acos of the normalized dot product of consecutive edges and is negated when their cross
        // product is not positive. For a simple polygon the sum is ±2π. Example: square
        // (0,0),(1,0),(1,1),(0,1) has four turns with cross product 1 and theta π/2, so c=2π and
        // the result is true.
        for (int i = 0; i < p.length; i++) {
            PointF p1 = p[i];
            PointF p2 = p[(i+1)%p.length];
            PointF p3 = p[(i+2)%p.length];
            // lengths of vectors p1->p2 and p2->p3
            float m = getDistance(p1, p2);
            float n = getDistance(p2, p3);
            float k = (p2.x - p1.x) * (p3.x - p2.x) + (p2.y - p1.y) * (p3.y - p2.y);
            // A repeated point makes m*n zero, so theta and the sum become NaN and the method
            // returns false.
            float theta = (float) Math.acos(k / (m * n));
            boolean right = (p2.x - p1.x) * (p3.y - p2.y) - (p2.y - p1.y) * (p3.x - p2.x) > 0;
            if (! right) {
                theta = -theta;
            }
            c += theta;
        }
        return c > 0;
    }

    /**
     * Does nothing if either point is null.
     */
    public static void copyPointF(PointF srcP, PointF dstP) {
        if (srcP != null && dstP != null) {
            dstP.x = srcP.x;
            dstP.y = srcP.y;
        }
    }
    private static native void quadrangleLocation(long imgAddr, long vAddr);
    /**
     * Any LinkageError, including one caused by the library not having loaded, is rethrown as the
     * checked ImageToolJniException with the error as its cause. The other do* wrappers below
     * handle errors the same way.
     */
    public static void doQuadrangleLocation(long imgAddr, long vAddr) throws ImageToolJniException {
        try {
            quadrangleLocation(imgAddr, vAddr);
        } catch (LinkageError e) {
            throw new ImageToolJniException(e);
        }
    }
    /**
     * Flattens the corners into x0,y0,...,x3,y3, truncated to int, so points needs at least four
     * non-null entries. Example: corner (10.7,5.2) becomes 10,5.
     */
    public static boolean doRectify(String uriSrc, String uriDst, PointF[] points) throws ImageToolJniException {
        try {
            int[] vPt = new int[8];
            for (int i = 0; i < 4; i++) {
                vPt[2 * i] = (int) points[i].x;
                vPt[2 * i + 1] = (int) points[i].y;
            }
            return tfRectify(vPt, uriSrc, uriDst);
        } catch (LinkageError e) {
            throw new ImageToolJniException(e);
        }
    }
    private static native void rectify(long imgAddr, long vAddr, long destImgAddr, int[] destSize);
    public static void doRectify(long imgAddr, long vAddr, long destImgAddr, int[] destSize) throws ImageToolJniException {
        try {
            rectify(imgAddr, vAddr, destImgAddr, destSize);
        } catch (LinkageError e) {
            throw new ImageToolJniException(e);
        }
    }
        private static native void smooth(long srcMatAddr, long dstMatAddr);
        /**
         * Public native overload that takes native Mat addresses; the Bitmap overload of scale
         * below calls it.
         */
        public static native void scale(long srcMatAddr, long dstMatAddr);
    private static native void getAnimFrame(long imgAddr, long vAddr, long vTargetAddr,
                                            long targetImgAddr, int nFrame, int nBatch);
    public static void doGetAnimFrame(long imgAddr, long vAddr, long vTargetAddr,
                                      long targetImgAddr, int nFrame, int nBatch) throws ImageToolJniException {
        try {
            getAnimFrame(imgAddr, vAddr, vTargetAddr, targetImgAddr, nFrame, nBatch);
        } catch (LinkageError e) {
            throw new ImageToolJniException(e);
        }
    }

   private static native void balancing(long srcMapAddr, long dstMapAddr, double size, boolean useYcc);
    /**
     * doBalancing, doBlackEnhancing and doEdgeEnhancing pass size or param and the useYcc flag to
     * native code unchanged.
     */
    public static void doBalancing(long srcMapAddr, long dstMapAddr, double size, boolean useYcc) throws ImageToolJniException {
        try {
            balancing(srcMapAddr, dstMapAddr, size, useYcc);
        } catch (LinkageError e) {
            throw new ImageToolJniException(e);
        }
    }

    private static native void blackEnhancing(long srcMapAddr, long dstMapAddr, double param, boolean useYcc);
    public static void doBlackEnhancing(long srcMapAddr, long dstMapAddr, double param, boolean useYcc) throws ImageToolJniException {
        try {
            blackEnhancing(srcMapAddr, dstMapAddr, param, useYcc);
        } catch (LinkageError e) {
            throw new ImageToolJniException(e);
        }
    }

    private static native void edgeEnhancing(long srcMapAddr, long dstMapAddr, double param, boolean useYcc);
    public static void doEdgeEnhancing(long srcMapAddr, long dstMapAddr, double param, boolean useYcc) throws ImageToolJniException {
        try {
            edgeEnhancing(srcMapAddr, dstMapAddr, param, useYcc);
        } catch (LinkageError e) {
            throw new ImageToolJniException(e);
        }
    }

    public static native boolean imageEnhange(String srcPath, String dstPath, long type);

  private static native  boolean rectifyImage(String dstPath, long vAddr, long targetImgAddr, int[] destSize);

      private static native boolean rectifyOriginImage(String srcPath, String dstPath, long type, int[] vertices);

   /**
    * vertices uses the same eight-int x,y layout that doRectify builds. detectUri passes null for
    * srcPath.
    */
   public static native boolean rectifyEnhance(int[] vertices, String srcPath, String dstPath, int[] targetSize, long type);

    public static final long FILTER_TYPE_AUTO = 0;
    public static final long FILTER_TYPE_ENHANCE = 1;
    public static final long FILTER_TYPE_GRAY = 2;


    /**
     * Draws the source onto a new RGB_565 bitmap of the same size through a colour matrix with
     * saturation 0, which removes colour. The source is not changed, and RGB_565 stores no alpha.
     */
    public static Bitmap toGray(Bitmap bmpOriginal) throws ImageToolJniException {
        try {
            int width, height;
            height = bmpOriginal.getHeight();
            width = bmpOriginal.getWidth();

            Bitmap bmpGrayscale = Bitmap
                    .createBitmap(width, height, Bitmap.Config.RGB_565);
            Canvas c = new Canvas(bmpGrayscale);
            Paint paint = new Paint();
            ColorMatrix cm = new ColorMatrix();
            cm.setSaturation(0);
            ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
            paint.setColorFilter(f);
            c.drawBitmap(bmpOriginal, 0, 0, paint);
            return bmpGrayscale;
        } catch (LinkageError e) {
            throw new ImageToolJniException(e);
        }
    }

    /**
     * Converts both bitmaps to Mats and lets native scale write into the second one. That Mat is
     * then copied back into the caller's bmpScale.
     */
    public static void scale(Bitmap bmpOriginal, Bitmap bmpScale) throws ImageToolJniException {
        try {
            Mat matOrig = ImageProcess.BitmapToMat(bmpOriginal);
            Mat matScale = ImageProcess.BitmapToMat(bmpScale);
            ImageProcess.scale(matOrig.nativeObj, matScale.nativeObj);
            ImageProcess.MatToBitmap(matScale, bmpScale);
        } catch (LinkageError e) {
            throw new ImageToolJniException(e);
        }
    }

    /**
     * Uses the same convert, process and copy-back path as scale, with the native smooth call.
     */
    public static void smooth(Bitmap bmpOriginal, Bitmap bmpSmooth) throws ImageToolJniException {
        try {
            Mat matOrig = ImageProcess.BitmapToMat(bmpOriginal);
            Mat matSmooth = ImageProcess.BitmapToMat(bmpSmooth);
            ImageProcess.smooth(matOrig.nativeObj, matSmooth.nativeObj);
            ImageProcess.MatToBitmap(matSmooth, bmpSmooth);
        } catch (LinkageError e) {
            throw new ImageToolJniException(e);
        }
    }

    private static native boolean rotateImage(String filename, int angle);

    /**
     * The native boolean is dropped, so callers can't tell whether the file was rotated.
     */
    public static void rotateImageFile(String filename, int angle) {
        rotateImage(filename, angle);
    }

    /**
     * Fills originSize and newSize as out-parameters. Index 0 pairs with x and index 1 with y, as
     * recognizeImage reads them.
     */
    public static native float[] downSampleUri(String uri, int[] originSize, int[] newSize, boolean keepOrig);
   private static native float[] downSampleYUV420(byte[] yuv, int inWidth, int inHeight, int[] newSize);
   private static native float[] edgeregress(float[] data, int inWidth, int inHeight);
    public static native boolean tfRectify(int[] vPt, String uriSrc, String uriDst, int[] targetSize);
    /**
     * Delegates with a target size of {-1,-1}, the same value the auto-detect methods pass.
     */
    public static boolean tfRectify(int[] vPt, String uriSrc, String uriDst) {
        return tfRectify(vPt, uriSrc, uriDst, new int[]{-1, -1});
    }
    public static native void guassianBlur(int[] bufSrc, int[] bufDst, int width, int height);

    /**
     * Must succeed before detectManually or detectYUV can detect anything. Returns true only when
     * TensorFlowImageClassifier.singleton is non-null afterwards, and any exception is swallowed
     * and reported as false. The debug log appears only when no instance existed yet.
     */
    public static boolean confirmClassifier(AssetManager am) {
        final int imgSize = 260;
        final String inputName = "input";
        final String outputName = "output";

        if (TensorFlowImageClassifier.singleton == null) {
            Log.d("ImageProcessTag", "create classifier");
        }
        boolean succeed = false;
        try {
            TensorFlowImageClassifier.createInstance(
                    am,
                    "file:///android_asset/" + "tfImg" + ".pb",
                    imgSize,
                    inputName,
                    outputName
            );
            if (TensorFlowImageClassifier.singleton != null) {
                succeed = true;
            }
        } catch (Exception e) {
        /* ignore */
        }
        return succeed;
    }
    /**
     * edgeregress turns the classifier output into at least eight values, read as x,y for four
     * corners in downsampled space. Any value outside [-10000, 10000] fails the whole result and
     * leaves vertices untouched. Otherwise each x is scaled by originSize[0]/newSize[0] and each y
     * by originSize[1]/newSize[1]. Example: x=65 with a new width of 260 and an original width of
     * 1040 becomes 260.
     */
    private static boolean recognizeImage(TensorFlowImageClassifier classifier, float[] frame,
                                          int[] newSize, int[] vertices, int[] originSize) {
        final int w = newSize[0];
        final int h = newSize[1];
        float[] resV = classifier.recognizeImage(frame, newSize);
        float[] zero = edgeregress(resV, w, h);
        boolean succeed = true;
        for (int i = 0; i < 8; i++) {
            if (zero[i] < -10000 || zero[i] > 10000) {
                succeed = false;
            }
        }
        if (succeed) {
            for (int i = 0; i < 4; i++) {
                vertices[2 * i] = (int) (originSize[0] * zero[2 * i] / newSize[0]);
                vertices[2 * i + 1] = (int) (originSize[1] * zero[2 * i + 1] / newSize[1]);
            }
        }
        return succeed;
    }

    /**
     * Any exception, such as a missing classifier or a failure in native downsampling, is printed
     * and turns into null, and so does an out-of-range corner. release is passed as
     * downSampleUri's keepOrig flag, and originSize is filled in for the caller.
     */
    public static int[] detectManually(String mImageCaptureUri, boolean release, int[] originSize) {
        int[] vertices = new int[8];
        boolean succeed = false;
        try {
            int[] newSize = new int[2];
            float[] frame = downSampleUri(mImageCaptureUri, originSize, newSize, release);
            TensorFlowImageClassifier classifier = TensorFlowImageClassifier.singleton;
            if (classifier == null) {
                Log.e("ImageProcessTag", "classifier not created");
                throw new Exception("Classifier not created!");
            }

            succeed = recognizeImage(classifier, frame, newSize, vertices, originSize);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return succeed ? vertices : null;
    }
    /**
     * Passes true for keepOrig and throws away the original size.
     */
    public static int[] detectManually(String mImageCaptureUri) {
        int[] originSize = new int[2];
        return detectManually(mImageCaptureUri, true, originSize);
    }

    /**
     * If detection returns null, the whole image's corners taken from originSize are used instead.
     * Example: an 800x600 image gives {0,0, 0,600, 800,600, 800,0}. So null comes back only when
     * rectifyEnhance fails or throws.
     */
    public static int[] detectUri(String mImageCaptureUri, String tmpOutputPath, int[] targetSize, long type) {
        boolean succeed = false;
        int[] vPt = null;
        try {
            int[] originSize = new int[2];
            vPt = detectManually(mImageCaptureUri, false, originSize);
            if (vPt == null) {
                vPt = new int[] {
                        0, 0,
                        0, originSize[1],
                        originSize[0], originSize[1],
                        originSize[0], 0
                };
            }
            succeed = rectifyEnhance(vPt, null, tmpOutputPath, targetSize, type);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return succeed ? vPt : null;
    }

    /**
     * Reduces detectUri to success or failure; detectUriAutoWithPnts makes the same call but
     * returns the corners.
     */
    public static boolean detectUriAuto(String mImageCaptureUri, String tmpOutputPath, long type) {
        int[] vPt = detectUri(mImageCaptureUri, tmpOutputPath, new int[] {-1, -1}, type);
        return vPt != null;
    }
    public static int[] detectUriAutoWithPnts(String mImageCaptureUri, String tmpOutputPath, long type) {
        return detectUri(mImageCaptureUri, tmpOutputPath, new int[] {-1, -1}, type);
    }
    /**
     * Checks for the classifier before any native downsampling. The input width and height serve
     * as originSize, so corners come back in the YUV frame's own coordinates.
     */
    public static int[] detectYUV(byte[] yuv, int width, int height) {
        int[] newSize = new int[2];
        boolean succeed = false;
        int[] vertices = new int[8];
        try {
            TensorFlowImageClassifier classifier = TensorFlowImageClassifier.singleton;
            if (classifier == null) {
                Log.e("ImageProcessTag", "classifier not created");
                throw new Exception("Classifier not created!");
            }
            float[] frame = downSampleYUV420(yuv, width, height, newSize);
            int [] originSize = new int[] {
                    width, height
            };
            succeed = recognizeImage(classifier, frame, newSize, vertices, originSize);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return succeed ? vertices : null;
    }
}
