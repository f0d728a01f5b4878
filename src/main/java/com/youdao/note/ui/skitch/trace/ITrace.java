package com.youdao.note.ui.skitch.trace;

import android.graphics.Canvas;

/**
 * 绘画笔迹操作接口
 * 
 */
public interface ITrace {

    /**
     * 开始追踪笔迹
     * 
     * @param x
     *            X轴坐标
     * @param y
     *            Y轴坐标
     */
    void startTrace(float x, float y);

    /**
     * 继续追踪笔迹
     * 
     * @param x
     *            X轴坐标
     * @param y
     *            Y轴坐标
     */
    void continueTrace(float x, float y);

    /**
     * 将笔迹绘制到画布上
     * 
     * @param canvas
     *            画布
     * @param scale
     *            缩放比例
     */
    void drawTrace(Canvas canvas, float scale);

    /**
     * 获得一份当前笔迹的拷贝
     * 
     * @return 当前笔迹的拷贝
     */
    ITrace copy();
}
