/*
 * Checked exception that the image code throws in place of a LinkageError from native calls,
 * keeping that error as the cause. Its constructors mirror those of Exception.
 */
package com.youdao.note.tool.exception;

public class ImageToolJniException  extends Exception{

	private static final long serialVersionUID = 3617894098986293419L;

	public ImageToolJniException() {
		super();
	}

	public ImageToolJniException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public ImageToolJniException(String detailMessage) {
		super(detailMessage);
	}

	public ImageToolJniException(Throwable throwable) {
		super(throwable);
	}
	
	
}
