/*
 * Detects a pull on another view that has reached its top or bottom and, after the finger lifts,
 * asks a listener to refresh data. Touches reach doOnTouch either through registerOnTouchByView or
 * by a direct call. Each event first polls the reach listeners, and only an edge that is reached
 * and has refresh enabled lets the down, move and release steps run. A release after a long enough
 * drag posts a delayed message, and its handler calls the top or bottom refresh listener unless
 * isLoadingData is set.
 */
package com.youdao.note.ui.group;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class YoudaoPullView extends FrameLayout {

    /**
     * Delay in milliseconds between release and the refresh call, so isLoadingData is read 400 ms
     * after the finger lifts, not at release.
     */
    static private int TIME_INTERVAL = 400;
    // 触发拖动事件的最小距离
    private static final int TOUCH_SLOP = 20;

    /**
     * Set to PULL_TO_REFRESH by a long enough drag and back to REFRESH_FINISHED on release; a
     * REFRESHING value keeps a drag from arming it.
     */
    private int status = STATUS.REFRESH_FINISHED;

    private interface STATUS {
        // 当前处于下拉刷新状态。
        int PULL_TO_REFRESH = 0;

        // 当前正在刷新。
        int REFRESHING = 1;

        // 当前刷新完成。
        int REFRESH_FINISHED = 2;
    }

    static public interface TopReachListener {
        boolean isReachTop(YoudaoPullView view);
    }

    static public interface BottomReachListener {
        boolean isReachBottom(YoudaoPullView view);
    }

    static public interface OnLayoutListener {
        void onLayout(int left, int top, int right, int bottom);
    }

    static public interface DataRefreshListener {
        void refreshData(YoudaoPullView view);
    }

    // 是否开启下拉刷新
    public boolean topRefreshEnable = true;

    // 是否开启上拉刷新
    public boolean bottomRefreshEnable = true;

    // 是否正在加载数据
    public boolean isLoadingData = false;

    // 顶部滑动监听器
    public TopReachListener topReachListener = null;

    // 底部滑动监听器
    public BottomReachListener bottomReachListener = null;

    // 顶部下拉刷新监听器
    public DataRefreshListener topRefreshListener = null;

    // 底部上拉刷新监听器
    public DataRefreshListener bottomRefreshListener = null;

    // 页面布局监听器
    public OnLayoutListener onLayoutListener = null;

    /**
     * Results of the last checkPosition call; a missing listener counts as not reached.
     */
    private boolean isTopReach = false;
    private boolean isBottomReach = false;

    /**
     * 当前手指触下的y值。
     */
    private float yDown = -1;

    private interface MSG {
        /** 下拉到头，执行刷新动作。*/
        static final int TOP_REFRESH = 0;
        /** 上拉到底，执行刷新动作。*/
        static final int BOTTOM_REFRESH = 1;
    }

    /**
     * 主要用于在下拉刷新中，当手指抬起后，根据当前的状态来执行不同的操作。
     */
    private Handler mHandler = new Handler() {

        // A message that arrives while isLoadingData is true is dropped, not retried.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG.TOP_REFRESH:
                    if (!isLoadingData && topRefreshListener != null) {
                        topRefreshListener.refreshData(YoudaoPullView.this);
                    }
                    break;
                case MSG.BOTTOM_REFRESH:
                    if (!isLoadingData && bottomRefreshListener != null) {
                        bottomRefreshListener.refreshData(YoudaoPullView.this);
                    }
                    break;
            }
        }
    };


    public YoudaoPullView(Context context) {
        super(context, null);
    }

    public YoudaoPullView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public YoudaoPullView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Forwards every event on v to doOnTouch and returns false, so v still handles and scrolls
     * with the same events; any earlier touch listener on v is replaced.
     */
    public void registerOnTouchByView(View v) {
        v.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                doOnTouch(v, event);
                return false;
            }
        });
    }

    /**
     * Passes the bounds to onLayoutListener only when they changed, after FrameLayout has laid out
     * the children.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
                            int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed && onLayoutListener != null) {
            this.onLayoutListener.onLayout(left, top, right, bottom);
        }
    }

    public boolean isTopReach() {
        return isTopReach;
    }

    public boolean isBottomReach() {
        return isBottomReach;
    }

    /**
     * 判断是否滑到了顶部或底部
     */
    private void checkPosition() {
        if (topReachListener != null) {
            isTopReach = topReachListener.isReachTop(this);
        } else {
            isTopReach = false;
        }
        if (bottomReachListener != null) {
            isBottomReach = bottomReachListener.isReachBottom(this);
        } else {
            isBottomReach = false;
        }
    }

    /**
     * 请让view的OnTouch调用该函数，本函数始终返回false。
     * @param event
     */
    public boolean doOnTouch(View v, MotionEvent event) {
        // Reach state is recomputed on every event, so if the watched view leaves its edge
        // mid-gesture, the later events are ignored.
        checkPosition();
        // Both edges share one status; if top and bottom are both reached, the release picks the
        // top refresh.
        if ((topRefreshEnable && isTopReach) || (bottomRefreshEnable && isBottomReach)) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    yDown = event.getRawY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // 手指移动时，对比yDown和yMove，如果绝对距离不小于最小距离则进入下拉刷新状态
                    float yMove = event.getRawY();
                    // The distance is absolute, so a drag either way counts. With yDown at 500, a
                    // move to 515 gives 15 and leaves the state alone, while 530 or 470 gives 30
                    // and arms the pull. If the edge was reached only mid-gesture, yDown still
                    // holds an earlier down position or -1.
                    int distance = (int) Math.abs(yMove - yDown);
                    if (distance >= TOUCH_SLOP && status != STATUS.REFRESHING) {
                        status = STATUS.PULL_TO_REFRESH;
                    }
                    break;
                // Any other action, such as up or cancel, ends the gesture; only an armed pull
                // posts a message.
                default:
                    if (status == STATUS.PULL_TO_REFRESH) {
                        // 松手时如果处于下拉刷新状态则延迟发送刷新消息
                        if (isTopReach) {
                            mHandler.sendEmptyMessageDelayed(MSG.TOP_REFRESH,
                                    TIME_INTERVAL);
                        } else if (isBottomReach) {
                            mHandler.sendEmptyMessageDelayed(MSG.BOTTOM_REFRESH,
                                    TIME_INTERVAL);
                        }
                        // Reset right after posting, so the next gesture starts unarmed even
                        // before the delayed refresh runs.
                        status = STATUS.REFRESH_FINISHED;
                    }
                    break;
            }
        }
        return false;
    }
}
