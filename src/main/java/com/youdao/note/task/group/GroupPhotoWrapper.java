/*
 * Holds a group icon together with its bitmap in two public fields.
 */
package com.youdao.note.task.group;

import android.graphics.Bitmap;

import com.youdao.note.data.group.IGroupIcon;

public class GroupPhotoWrapper {
	public IGroupIcon icon;
	public Bitmap bitmap;
}
