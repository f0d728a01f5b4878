/*
 * Callback for tag checkbox changes, split between normal and smart tags.
 */
package com.youdao.note.data.adapter;

import com.youdao.note.data.Tag;

public interface TagOnclickListener {
	public void onTagCheckboxClicked(Tag tag, boolean ischeck);
    public void onSmartTagClicked(Tag tag, boolean ischeck);
}
