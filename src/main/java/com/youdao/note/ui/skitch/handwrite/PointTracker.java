package com.youdao.note.ui.skitch.handwrite;

/**
 * A point of a pen stroke: its position and the pen width there.
 */
public class PointTracker {

    public double x;

    public double y;

    public double width;

    public void set(double x, double y, double width) {
        this.x = x;
        this.y = y;
        this.width = width;
    }
}
