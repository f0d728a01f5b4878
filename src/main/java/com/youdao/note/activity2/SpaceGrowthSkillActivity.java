/*
 * Lets the user send a mail to a chosen address, and hides a testing-mode toggle behind rapid taps
 * on the logo. The send button validates the address with checkEmails, and doSendMail then shows a
 * progress dialog and calls mTaskManager.mailSend. The result returns through onUpdate with
 * MAIL_SEND, which closes the dialog and shows success, a toast or a failure dialog. Each logo tap
 * updates count and reschedules a timer; after 500 ms without taps it posts MSG_REPEAT_CLICK, and
 * the handler toggles testing mode if the burst reached five taps.
 */
package com.youdao.note.activity2;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.youdao.corp.R;
import com.youdao.note.data.BaseData;
import com.youdao.note.data.LocalErrorData;
import com.youdao.note.data.LoginResult;
import com.youdao.note.exceptions.ServerException;
import com.youdao.note.ui.config.Consts;
import com.youdao.note.ui.dialog.YNoteDialogBuilder;
import com.youdao.note.ui.dialog.YNoteProgressDialog;
import com.youdao.note.utils.StringUtils;
import com.youdao.note.utils.UIUtilities;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class SpaceGrowthSkillActivity extends LockableActivity {
	/**
	 * These ids are passed to showDialog and removeDialog and are built lazily in onCreateDialog.
	 */
	private static final int DIALOG_MAIL_EMPTY = 1;
	private static final int DIALOG_MAIL_INVALID = 2;
	private static final int DIALOG_SENDING = 3;
	private static final int DIALOG_SEND_FAILED = 4;
	private static final int MATCHED_CLICK_COUNT = 5;
	private static final int MSG_REPEAT_CLICK = 10000;

	private TextView mEmailEditText;
	private Button mSendButton;

	private View mLogoView;
	/**
	 * count is the length of the current tap burst. firstTime is the previous tap time, and
	 * interval is both the longest gap that still extends a burst and the quiet time before the
	 * burst is judged.
	 */
	private int count = 0;
	private long firstTime = 0;
	private long interval = 500;

	private Timer delayTimer;
	private TimerTask task;

	/**
	 * The timer thread posts here so that the toggle and toast run on the thread that created the
	 * handler. The count is reset after every quiet period, whether or not the toggle fired.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == MSG_REPEAT_CLICK) {
				// For example, five taps 200 ms apart raise count from 1 to 5, and 500 ms after
				// the last tap 5 >= 5 toggles the mode. Four taps reset count without toggling.
				if (count >= MATCHED_CLICK_COUNT) {
					mYNote.switchTestingMode();
					int msgId = mYNote.isTestingModeEnable() ? R.string.open_testing_mode
							: R.string.close_testing_mode;
					UIUtilities.showToast(SpaceGrowthSkillActivity.this, msgId);
				}
				delayTimer.cancel();
				count = 0;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity2_space_growth_skill);
		setTitle(R.string.space_growth_skill);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		mEmailEditText = (TextView) findViewById(R.id.send_email_edit_text);
		mSendButton = (Button) findViewById(R.id.send_email_button);
		mLogoView = findViewById(R.id.logo);

		mLogoView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				long secondTime = System.currentTimeMillis();
				// A gap over 500 ms starts a new burst at 1. Since firstTime starts at 0, the very
				// first tap also starts at 1.
				if (secondTime - firstTime > interval) {
					count = 1;
				} else {
					count++;
				}
				delay();
				firstTime = secondTime;
			}

		});
		mEmailEditText.requestFocus();

		// The field is prefilled with the user name only for URS logins, with the cursor placed at
		// the end.
		if (mYNote.isLogin() && mYNote.getLoginMode() == LoginResult.MODE_URS) {
			mEmailEditText.setText(mYNote.getUserName());
			Editable etext = mEmailEditText.getEditableText();
			Selection.setSelection(etext, etext.length());
		}

		mSendButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (checkEmails()) {
					doSendMail();
				}
			}
		});
	}

	/**
	 * Each tap cancels the pending check and schedules a fresh one, so the check fires only after
	 * 500 ms without taps. A new Timer is created because a cancelled Timer cannot schedule again.
	 */
	private void delay() {
		if (task != null) {
			task.cancel();
		}
		if (delayTimer != null) {
			delayTimer.cancel();
		}
		task = new TimerTask() {
			@Override
			public void run() {
				Message message = handler.obtainMessage(MSG_REPEAT_CLICK);
				handler.sendMessage(message);
			}
		};
		delayTimer = new Timer();
		delayTimer.schedule(task, interval);
	}

	/**
	 * A blank field shows the empty dialog. A value failing the email check shows the invalid
	 * dialog, which still offers to send.
	 */
	private boolean checkEmails() {
		boolean result = false;
		String receriver = mEmailEditText.getText().toString();
		if (StringUtils.isBlank(receriver)) {
			showDialog(DIALOG_MAIL_EMPTY);
		} else if (!StringUtils.isEmail(receriver)) {
			showDialog(DIALOG_MAIL_INVALID);
		} else {
			result = true;
		}
		return result;
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		Dialog result;
		switch (id) {
		case DIALOG_MAIL_EMPTY:
			result = new YNoteDialogBuilder(this)
					.setTitle(R.string.space_growth_skill)
					.setMessage(R.string.mail_dialog_invalid_mails_empty)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									removeDialog(DIALOG_MAIL_EMPTY);
								}
							}).create();
			break;
		case DIALOG_MAIL_INVALID:
			// The message embeds the field text at creation time; the buttons remove the dialog,
			// so the next showDialog rebuilds it with the current text.
			String receriver = mEmailEditText.getText().toString();
			String msg = getResources()
					.getString(R.string.mail_dialog_invalid_mails_msg)
					.replace("${invalid_mails}", receriver);
			result = new YNoteDialogBuilder(this)
					.setTitle(R.string.space_growth_skill)
					.setMessage(msg)
					.setCancelable(true)
					.setPositiveButton(
							R.string.mail_dialog_invalid_mails_send,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Choosing send here skips the format check and goes straight
									// to doSendMail.
									doSendMail();
									removeDialog(DIALOG_MAIL_INVALID);
								}

							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									removeDialog(DIALOG_MAIL_INVALID);
								}

							}).create();
			break;
		case DIALOG_SENDING:
			System.out.println("");
			YNoteProgressDialog progressDialog = new YNoteProgressDialog(this);
			result = progressDialog;
			progressDialog.setMessage(getString(R.string.mail_dialog_sending));
			// Cancelling the progress dialog stops all running tasks, including the pending mail
			// send.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					mTaskManager.stopAll();
				}
			});
			break;
		case DIALOG_SEND_FAILED:
			result = new YNoteDialogBuilder(this)
					.setTitle(R.string.space_growth_skill)
					.setMessage(R.string.mail_dialog_send_failed)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									removeDialog(DIALOG_SEND_FAILED);
								}
							}).create();
			break;
		default:
			result = super.onCreateDialog(id, args);
		}

		return result;
	}

	@Override
	public void onUpdate(int dataType, BaseData data, boolean succeed) {
		switch (dataType) {
		case Consts.DATA_TYPE.MAIL_SEND:
			if (succeed) {
				onMailSendSucceed();
			} else {
				// 网络有问题， 此处统一处理。
				if (data != null && data instanceof LocalErrorData) {
					LocalErrorData error = (LocalErrorData) data;

					if (error.getException() instanceof IOException) {
						UIUtilities.showToast(this, R.string.network_error);
						removeDialog(DIALOG_SENDING);
						return;
					}
					onMailSendFailed(error.getException());
				} else {
					onMailSendFailed(null);
				}
			}
			break;
		}
	}

	private void onMailSendSucceed() {
		removeDialog(DIALOG_SENDING);
		Toast.makeText(this, R.string.mail_send_success, Toast.LENGTH_SHORT)
				.show();
		finish();
	}

	private void onMailSendFailed(Exception e) {
		removeDialog(DIALOG_SENDING);
		// Server errors map to toasts: MAIL_BIG gives the size limit, a 302 response or MAIL_BAN
		// gives the send-count limit, MAIL_RECV_LIMIT gives the receiver limit, and any other code
		// gives a generic failure. Non-server or null errors show the failure dialog instead.
		if (e != null && e instanceof ServerException) {
			ServerException se = (ServerException) e;
			if (se.getErrorCode() == ServerException.ERROR_CODE.MAIL_BIG) {
				UIUtilities.showToast(this, R.string.mail_size_limit);
			} else if (se.getResponseCode() == 302
					|| se.getErrorCode() == ServerException.ERROR_CODE.MAIL_BAN) {
				UIUtilities.showToast(this, R.string.mail_send_times_limit);
			} else if (se.getErrorCode() == ServerException.ERROR_CODE.MAIL_RECV_LIMIT) {
				UIUtilities.showToast(this, R.string.mail_receiver_limit);
			} else {
				UIUtilities.showToast(this, R.string.mail_send_failed);
			}
		} else {
			showDialog(DIALOG_SEND_FAILED);
		}
	}

	private void doSendMail() {
		showDialog(DIALOG_SENDING);
		// The address is trimmed here before it is handed to mTaskManager.
		String receriver = mEmailEditText.getText().toString().trim();
		mTaskManager.mailSend(receriver);
	}

	@Override
	public void onStop() {
		// Stopping cancels any pending tap check so the handler gets no message after the screen
		// is left.
		super.onStop();
		if (task != null) {
			task.cancel();
		}
		if (delayTimer != null) {
			delayTimer.cancel();
		}
	}
}
