/*
 * A checked exception that records the id of the resource being downloaded along with the
 * underlying cause. It logs the cause's class name when it is built.
 */
package com.youdao.note.exceptions;

import com.youdao.note.utils.L;

/**
 * 下载资源发生异常的错误
 */
public class DownloadResourceException extends Exception {

    private static final long serialVersionUID = 6305347315179756958L;
    private String mResourceId;
    
    public DownloadResourceException(String resourceId, Throwable e) {
    	super(e);
    	// The cause must not be null, because its class is read for this debug log.
    	L.d(this, e.getClass().toString());
    	mResourceId = resourceId;
    }
    
    public String getResourceId() {
    	return mResourceId;
    }
}
