/*
 * Callback interface with one onLayout method taking four int values.
 */
package com.youdao.note.ui.group;

public interface OnListViewLayoutListener {
	void onLayout(int l, int t, int r, int b);
}
