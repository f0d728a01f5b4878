/*
 * Watches touches on a registered view and turns a downward pull, made while that view reports it
 * is at the top, into a delayed data refresh. registerView makes this object the view's touch
 * listener. Each event first asks the top listener for the position and notifies the registered
 * touch listener, then tracks down, move and release. A release after a long enough downward drag
 * posts a message; 400 ms later it refreshes through the adapter listener, unless loading has been
 * set with setIsLoading(true).
 */
package com.youdao.note.ui.group;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class YoudaoPulldownView extends FrameLayout implements View.OnTouchListener {

    /** 当前处于下拉刷新状态。 */
    public static final int STATUS_PULL_TO_REFRESH = 0;
    /** 当前正在刷新。 */
    public static final int STATUS_REFRESHING = 1;
    /** 当前刷新完成。 */
    public static final int STATUS_REFRESH_FINISHED = 2;
    /** 下拉刷新的消息。 */
    private static final int MSG_PULL = 0;
    /**
     * Delay in milliseconds between release and the refresh.
     */
    private static int timeInterval = 400;

    /**
     * Recomputed from isScrollToTop on every touch event; false when no top listener is set.
     */
    private boolean ableToPull; // 用于记录当前监听是否开启

    /** 当前处理什么状态，可选值有STATUS_PULL_TO_REFRESH, STATUS_REFRESHING
    和 STATUS_REFRESH_FINISHED。 */
    private int currentStatus = STATUS_REFRESH_FINISHED;

    private OnRefreshAdapterDataListener mOnRefreshAdapterDataListener;
    private OnListViewTopListener mOnListViewTopListener;
    private OnListViewLayoutListener mOnListViewLayoutListener;
    private RegistedViewTouchListener mRegistedViewTouchListener;

    // 当前是否还在刷新，由于数据总会有异步的情况，因此需要暂存
    private boolean isLoading;

    // 当前是否滑到了最顶部
    private boolean isScrollToTop = false;
    /**
     * 记录手指按下时的屏幕坐标。
     */
    private float yDown;

    public YoudaoPulldownView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public YoudaoPulldownView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public YoudaoPulldownView(Context context) {
        this(context, null);
    }

    /**
     * Notifies the layout listener only when the bounds changed.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
                            int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed && mOnListViewLayoutListener != null) {
            // 当数据或位置有变化时，需要回调，通知上层刷新
            this.mOnListViewLayoutListener.onLayout(left, top, right, bottom);
        }
    }

    /**
     * 用于判断当前的下拉监听是否可用，因为只有listview在顶部下拉才执行刷新
     * 否则listview将会无法滑动
     */
    private void setIsAbleToPull(MotionEvent event) {
        if (this.mOnListViewTopListener != null) {
            this.isScrollToTop = this.mOnListViewTopListener.getIsListViewToTop();
        } else {
            this.isScrollToTop = false;
        }

        if (this.isScrollToTop) {
            ableToPull = true;
        } else {
            ableToPull = false;
        }
    }

    /** 用于注册View事件 */
    public void registerView(View view, RegistedViewTouchListener listener) {
        // Replaces any earlier touch listener on view, and any listener registered here before;
        // only one registered listener is kept even if several views are registered.
        mRegistedViewTouchListener = listener;
        view.setOnTouchListener(this);
    }

    /**
     * Minimum downward drag, in pixels, that arms a refresh.
     */
    private int touchSlop = 20; // 触发拖动事件的最小距离

    public final void setOnRefreshAdapterDataListener(OnRefreshAdapterDataListener listener) {
        this.mOnRefreshAdapterDataListener = listener;
    }

    public final void setOnListViewTopListener(OnListViewTopListener listener) {
        this.mOnListViewTopListener = listener;
    }

    public final void setOnListViewLayoutListener(OnListViewLayoutListener listener) {
        this.mOnListViewLayoutListener = listener;
    }


    /**
     * Read when the delayed message arrives; if it is true at that moment, the refresh is skipped.
     */
    public void setIsLoading(boolean isLoading) {
        this.isLoading = isLoading;
    }

    /**
     * Returns false for every event, so the registered view still scrolls normally.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        setIsAbleToPull(event);
        // 用于外部filter：如滑动时停止显示指定部分的listview等
        if (mRegistedViewTouchListener != null) {
            // Called on each event, whether or not the view is at the top.
            mRegistedViewTouchListener.onTouch();
        }


        if (ableToPull) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    yDown = event.getRawY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // 手指移动时，对比yDown和yMove，如果下拉距离不小于最小距离则进入下拉刷新状态
                    float yMove = event.getRawY();
                    // The distance is signed, so only a downward drag counts. With yDown at 300, a
                    // move to 325 gives 25 and arms the pull, while a move to 275 gives -25 and
                    // changes nothing.
                    int distance = (int) (yMove - yDown);
                    if (distance >= touchSlop && currentStatus != STATUS_REFRESHING) {
                        currentStatus = STATUS_PULL_TO_REFRESH;
                    }
                    break;
                default:
                    if (currentStatus == STATUS_PULL_TO_REFRESH) {
                        // 松手时如果处于下拉刷新状态则延迟发送刷新消息
                        mHandler.sendEmptyMessageDelayed(MSG_PULL, timeInterval);
                        // Reset at once, so a new gesture must drag again to arm another refresh.
                        currentStatus = STATUS_REFRESH_FINISHED;
                    }
                    break;
            }
        }
        return false;
    }

    /**
     * 主要用于在下拉刷新中，当手指抬起后，根据当前的状态来执行不同的操作。
     */
    private Handler mHandler = new Handler() {
        // While loading is still set the message is dropped. Otherwise the refresh listener runs
        // and this view's scroll offset goes back to 0, 0.
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_PULL:
                    if (!isLoading) { // 数据加载完成
                        if (mOnRefreshAdapterDataListener != null) {
                            mOnRefreshAdapterDataListener.refreshData();
                        }
                        scrollTo(0, 0);// 加载完毕
                    }

                    break;
            }
        }
    };

    public static interface RegistedViewTouchListener {
        void onTouch();
    }

}
