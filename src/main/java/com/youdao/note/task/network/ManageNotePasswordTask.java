/*
 * Changes the note password by posting the old and new values to the user password action;
 * reaching handleResponse counts as success.
 */
package com.youdao.note.task.network;

import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.network.NetworkUtils;

import org.json.JSONException;

public class ManageNotePasswordTask extends FormPostHttpRequest<Boolean> {

	/**
	 * Both passwords are sent as given, with no local checks.
	 */
	public ManageNotePasswordTask(String oldPassword, String newPassword) {
		super(NetworkUtils.getYNoteMAPI("user", "password", null), new Object[] {
				"old", oldPassword,
				"new", newPassword
		});
	}
	
	@Override
	public Boolean handleResponse(String content) throws JSONException {
		return true;
	}

}
