/*
 * A checked exception that carries no message or cause.
 */
package com.youdao.note.exceptions;

public class ProcessNeedRestartException extends Exception {

    private static final long serialVersionUID = -6000282834847070005L;
    
    public ProcessNeedRestartException() {
    }
}
