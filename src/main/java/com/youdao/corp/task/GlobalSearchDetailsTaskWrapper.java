/*
 * Runs one network query per startSearch call and forwards its outcome to a listener. Nothing is
 * forwarded if onDestroy has already cleared the activity or the listener.
 */
package com.youdao.corp.task;

import android.app.Activity;

import com.youdao.corp.task.network.GetGlobalSearchDetailsDataTask;

import java.util.List;

/**
 * 搜索页面内各个子页面加载数据的wrapper
 */
public class GlobalSearchDetailsTaskWrapper {
    private GlobalSearchdetailsListener mListener;
    private Activity mActivity;

    /**
     * onFailed carries no detail; the task's exception is not passed on.
     */
    public interface GlobalSearchdetailsListener {
        void onSucceed(List<Object> searchDetailDataList);
        void onFailed();
    }

    public GlobalSearchDetailsTaskWrapper(Activity activity,GlobalSearchdetailsListener listener){
        this.mListener = listener;
        this.mActivity = activity;
    }

    /**
     * 获取数据
     * @param type
     * @param keyword
     * @param groupId
     * @param pageNum
     */
    public void startSearch(int type, String keyword, long groupId, int pageNum){
        // The four arguments go to the task unchanged, and each call starts a new, independent
        // task.
        GetGlobalSearchDetailsDataTask task = new GetGlobalSearchDetailsDataTask(type,keyword,groupId,pageNum) {
            @Override
            protected void onSucceed(List<Object> result) {
                if (mActivity != null && mListener != null) {
                    mListener.onSucceed(result);
                }
            }

            @Override
            protected void onFailed(Exception ex) {
                if (mActivity != null && mListener != null) {
                    mListener.onFailed();
                }
            }
        };
        task.execute();
    }

    /**
     * A running task is not stopped here. Clearing the references only keeps its result from
     * reaching the listener.
     */
    public void onDestroy(){
        this.mActivity = null;
        this.mListener = null;
    }
}
