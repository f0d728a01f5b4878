/*
 * Calls that a pull-to-refresh view accepts when a refresh finishes.
 */
package com.youdao.note.ui.pull2refresh;

public interface IPull2Refresh {
    void onRefreshComplete(CharSequence lastUpdated);
    void onRefreshComplete();
}
