/*
 * Signals that the network is unavailable. As an IOException, it travels through I/O error paths,
 * and it carries the IYoudaoIgnoredException marker. toString adds the request URL to the message.
 */
package com.youdao.note.exceptions;

import java.io.IOException;

public class NetworkNotAvaliableException extends IOException implements IYoudaoIgnoredException{

    private static final long serialVersionUID = 1L;
    private String mRequestUrl = null;
    
    public NetworkNotAvaliableException(String message, String requestUrl) {
        super(message);
        mRequestUrl = requestUrl;
    }
    
    /**
     * Replaces the default class-name form with the message followed by the request URL.
     */
    @Override
    public String toString() {
        return getMessage() + ", request url is " + mRequestUrl;
    }

}
