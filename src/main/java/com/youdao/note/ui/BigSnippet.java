/*
 * Describes a Snippet for larger image previews, stored under the resource's FID with one of two
 * file names. SIZE_L is 400×400. SIZE_X is as wide as Thumbnail.sDefaultWidth, clamped to between
 * 100 and 720, and half as high.
 */
package com.youdao.note.ui;

import com.youdao.note.data.Snippet;
import com.youdao.note.data.Thumbnail;
import com.youdao.note.data.resource.AbstractImageResourceMeta;

public class BigSnippet extends Snippet {

	private static final long serialVersionUID = -7360525445824808940L;
	
	public static final String BIG_SNIPPET_FILENAME = "big-snippet.png";
	
	public static final String XBIG_SNIPPET_FILENAME = "xbig-snippet.png";
	
	public static int SIZE_L_WIDTH = 400;
	
	public static int SIZE_L_HEIGHT = SIZE_L_WIDTH;
	
	/**
	 * Worked example: if sDefaultWidth is 1080, this gives 720 and a height of 360; if it is 60,
	 * this gives 100 and a height of 50. The value is fixed when the class initializes.
	 */
	public static int SIZE_X_WIDTH = Math.min(720, Math.max(Thumbnail.sDefaultWidth, 100));

	public static int SIZE_X_HEIGHT = SIZE_X_WIDTH / 2;

	public static int SIZE_L = 1;

	public static int SIZE_X = 2;
	
	private int mSize = SIZE_L;

	public BigSnippet(AbstractImageResourceMeta meta, int size) {
		super(meta);
		mSize = size;
	}

	public BigSnippet(AbstractImageResourceMeta meta) {
		super(meta);
	}
	
	/**
	 * Any size other than SIZE_L uses the xbig name; for example, SIZE_X gives parseFID() +
	 * "-xbig-snippet.png".
	 */
	@Override
	public String getRelativePath() {
		return mSize == SIZE_L ? parseFID() + "-" + BIG_SNIPPET_FILENAME : parseFID() + "-" + XBIG_SNIPPET_FILENAME;
	}
	
	/**
	 * Replacing the meta also resets the size to SIZE_L.
	 */
	public void setMeta(AbstractImageResourceMeta imeta) {
		meta = imeta;
		mSize = SIZE_L;
	}
	
	public boolean isSizeX() {
		return mSize == SIZE_X;
	}
}
