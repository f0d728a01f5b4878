/*
 * Computes stroke widths for handwriting from the distance between successive points. beginWidth
 * and movingWidth feed different tuning constants into one shared formula that scales a base width
 * down as smoothed distance grows, then limits the change relative to the base and to the previous
 * width. endWidth ignores its arguments and returns zero.
 */
package com.youdao.note.ui.skitch.handwrite.util;

public class PenUtil {

    private static final double BEGIN_HIGH_FACTOR = 0.7;
    private static final double BEGIN_LOW_FACTOR = 1.3;
    private static final double MOVE_HIGH_FACTOR = 0.25;
    private static final double MOVE_LOW_FACTOR = 1.0;

    private static final double BEGIN_HIGHV = 40;
    private static final double BEGIN_LOWV = 1;

    private static final double MOVE_HIGHV = 120;
    private static final double MOVE_LOWV = 1;

    private static final double MOVE_THRES_PER_DIST = 0.05;
    private static final double MOVE_MAX_THRES = 0.5;
    private static final double MAX_THRES_WITH_LAST_WIDTH = 0.5;

    private static final double CUR_DIST_FACTOR = 0.3;
    private static final double LAST_DIST_FACTOR = 0.7;

    private static final double BEGIN_THRES_PER_DIST = 1.0 / 60;
    private static final double BEGIN_MAX_THRES = 0.5;

    /**
     * Smooths distance as 0.3 of this segment plus 0.7 of lastDistSum, then sets width to baseVal
     * times an exponential that equals lowfactor at lowv and highfactor at highv.
     */
    private static double calcNewWidth(double x1, double y1, double x2, double y2, double thresPerDist, double maxThres, double maxThresWithLastWidth,
                                       double lowv, double lowfactor, double highv, double highfactor,
                                       double baseVal, double lastWidth, double lastDistSum) {
        double curDist = Math.hypot(x2 - x1, y2 - y1);
        double interDist = CUR_DIST_FACTOR * curDist + LAST_DIST_FACTOR * lastDistSum;

        // The allowed deviation from baseVal grows with distance, capped at maxThres.
        double thres = thresPerDist * interDist;
        if (maxThres < thres) {
            thres = maxThres;
        }

        double alpha, beta;
        alpha = Math.log(lowfactor / highfactor) / (highv - lowv);
        beta = Math.log(lowfactor) + alpha * lowv;

        // Moving example: curDist 10 and lastDistSum 10 give interDist 10 and thres 0.5; alpha is
        // ln4/119, about 0.0117, so ret is about 0.90 times baseVal, inside both limits when
        // lastWidth equals baseVal.
        double ret = baseVal * Math.exp(-alpha * interDist + beta);

        double curThres = Math.abs(ret - baseVal) / baseVal;
        if (curThres > thres) {
            double sign = (ret - baseVal) > 0 ? 1.0f : -1.0f;
            ret = baseVal * (1 + sign * thres);
        }

        // The second clamp keeps the result within maxThresWithLastWidth (half) of lastWidth, so
        // width cannot jump between consecutive points.
        curThres = Math.abs(ret - lastWidth) / lastWidth;
        if (curThres > maxThresWithLastWidth) {
            double sign = (ret - lastWidth) > 0 ? 1.0F : -1.0F;
            ret = lastWidth * (1 + sign * maxThresWithLastWidth);
        }

        return ret;
    }

    public static double beginWidth(double x1, double y1, double x2, double y2, double baseVal, double lastWidth, double lastDistSum) {

        return calcNewWidth(x1, y1, x2, y2, BEGIN_THRES_PER_DIST, BEGIN_MAX_THRES, MAX_THRES_WITH_LAST_WIDTH,
                BEGIN_LOWV, BEGIN_LOW_FACTOR, BEGIN_HIGHV, BEGIN_HIGH_FACTOR,
                baseVal, lastWidth, lastDistSum);
    }

    public static double movingWidth(double x1, double y1, double x2, double y2, double baseVal, double lastWidth, double lastDistSum) {
        return calcNewWidth(x1, y1, x2, y2, MOVE_THRES_PER_DIST, MOVE_MAX_THRES, MAX_THRES_WITH_LAST_WIDTH,
                MOVE_LOWV, MOVE_LOW_FACTOR, MOVE_HIGHV, MOVE_HIGH_FACTOR,
                baseVal, lastWidth, lastDistSum);
    }

    public static double endWidth(double x1, double y1, double x2, double y2, double baseVal, double lastWidth, double lastDistSum) {
        return 0;
    }

}
