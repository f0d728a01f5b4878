/*
 * An IOException subtype with no extra fields or constructors.
 */
package com.youdao.note.exceptions;

import java.io.IOException;

/**
 * 录制资源被占用时抛出的异常。
 *
 */
public class RecordBusyException extends IOException {

    private static final long serialVersionUID = 3461793064516472309L;

}
