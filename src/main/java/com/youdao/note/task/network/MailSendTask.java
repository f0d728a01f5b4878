/*
 * Asks the server to send a mail to one address, logs the response body and returns true once a
 * body arrives.
 */
package com.youdao.note.task.network;

import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.L;
import com.youdao.note.utils.network.NetworkUtils;

/**
 * 发邮件请求任务
 *
 */
public class MailSendTask extends FormPostHttpRequest<Boolean> {

	public MailSendTask(String to) {
		super(NetworkUtils.getYNoteMAPI("message", "mail", null), new Object[] { "to", to });
	}
	
	@Override
	protected Boolean handleResponse(String content) throws Exception {
		// The body is only logged; its content does not change the result.
		L.d(this, "mail share response is " + content);
		return true;
	}
}
