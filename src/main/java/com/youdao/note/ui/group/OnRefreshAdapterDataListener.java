/*
 * Interface with a single no-argument refreshData method returning nothing.
 */
package com.youdao.note.ui.group;

public interface OnRefreshAdapterDataListener {
	
	public void refreshData();
}
