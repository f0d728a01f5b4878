/*
 * A checked exception for an invalid NOS token, with or without a message.
 */
package com.youdao.note.exceptions;

public class InvalidNosTokenException extends Exception {
    private static final long serialVersionUID = 8471655775817599089L;

    public InvalidNosTokenException(String msg){
        super(msg);
    }

    public InvalidNosTokenException() {
    }
}
