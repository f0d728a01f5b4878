/*
 * A checked exception with the four standard constructors that pass their message and cause
 * straight to Exception.
 */
package com.youdao.note.exceptions;

public class AudioJniException extends Exception {

	private static final long serialVersionUID = 3617894098986293419L;
	
	public AudioJniException() {
	}
	
	public AudioJniException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
	
	public AudioJniException(String detailMessage) {
		super(detailMessage);
	}
	
	public AudioJniException(Throwable throwable) {
		super(throwable);
	}
}
