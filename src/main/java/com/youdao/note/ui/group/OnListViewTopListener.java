/*
 * Interface whose implementers answer getIsListViewToTop with a boolean.
 */
package com.youdao.note.ui.group;

public interface OnListViewTopListener {
	public boolean getIsListViewToTop();
}
