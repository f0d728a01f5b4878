/*
 * Shares a note by mail, sending its entry path together with the recipient, subject and message
 * text, and treats any response body as success after logging it.
 */
package com.youdao.note.task.network;

import com.youdao.note.data.NoteMeta;
import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.L;
import com.youdao.note.utils.network.NetworkUtils;

/**
 * 邮寄分享请求任务
 *
 */
public class MailShareTask extends FormPostHttpRequest<Boolean> {

	public MailShareTask(NoteMeta meta, String to, String subject, String message) {
		// The note is identified by its entry path under "p", not by an id.
		super(NetworkUtils.getYNoteMAPI("share", "mail", null), new Object[] { 
				"p", meta.getEntryPath(),
				"to", to, 
				"subject", subject, 
				"msg", message });
	}
	
	@Override
	protected Boolean handleResponse(String content) throws Exception {
		L.d(this, "mail share response is " + content);
		return true;
	}
}
