package com.youdao.note.ui.skitch.trace;

import android.graphics.Canvas;

/**
 * 笔迹管理的接口
 * 
 */
public interface ITraceManager {

    /**
     * 将所有笔迹绘制到画布上
     * 
     * @param canvas
     *            画布
     * @param scale
     *            缩放比例
     */
    void drawTraces(Canvas canvas, float scale);

    /**
     * 添加一个新的笔迹
     * 
     * @param trace
     *            新的笔迹
     */
    void addTrace(ITrace trace);

    /**
     * 删除一个笔迹
     * 
     * @param traceToBeRemoved
     *            一个笔迹
     */
    void removeTrace(ITrace traceToBeRemoved);

    /**
     * 删除最后一个笔迹
     */
    void removeLastTrace();

    /**
     * 清空所有的笔迹数据
     */
    void clear();

    /**
     * 判断笔迹数据是否为空
     * 
     * @return 笔迹数据是否为空
     */
    boolean isEmpty();

    /**
     * 获得一份当前笔迹数据的拷贝
     * 
     * @return 当前笔迹数据的拷贝
     */
    ITraceManager copy();
    
    /**
     * 获得所有笔迹最左点
     * 
     * @return x
     */
    float getLeftMost();
    
    /**
     * 获得所有笔迹最右点
     * 
     * @return x
     */
    float getRightMost();
    
    /**
     * Records a touched x so that getLeftMost and getRightMost cover every touch.
     */
    void onTouch(float x);
}
