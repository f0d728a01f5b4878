/*
 * Callback that runs when the user releases a pull to start refreshing.
 */
package com.youdao.note.ui.pull2refresh;

public interface OnRefreshListener {
    public void onRefresh();
}
