/*
 * Collects a 0 to 10 satisfaction score from a radio group and posts it to a survey endpoint.
 * Picking a radio button records the score and sets the checked flag, and the send menu item
 * refuses to send until that flag is set. NPSSendTask shows a progress dialog while posting. On
 * success it replaces that dialog with one offering to continue to FeedbackActivity with the same
 * score, and either choice in that dialog finishes this activity.
 */
package com.youdao.note.activity2;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.fragment.dialog.AlertDialogFragment;
import com.youdao.note.fragment.dialog.ProgressDialogFragment;
import com.youdao.note.log.LogType;
import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.L;
import com.youdao.note.utils.UIUtilities;
import com.youdao.note.utils.network.NetworkUtils;

public class NpsSurveyActivity extends LockableActivity implements
		RadioGroup.OnCheckedChangeListener {
	private RadioGroup mRadioGroup;
	/**
	 * Static, which lets the static nested SendToFeedBackDialog read it without an activity
	 * reference. It also keeps its value across instances of this activity.
	 */
	private static int mScore;
	/**
	 * Stays false until a radio button is picked, and it gates sending in onOptionsItemSelected.
	 */
	boolean checked = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity2_nps);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		ScrollView sv = (ScrollView) findViewById(R.id.container);
		UIUtilities.setNeverOverScroll(sv);
		mRadioGroup = (RadioGroup) findViewById(R.id.nps);
		mRadioGroup.setOnCheckedChangeListener(this);
		setTitle(R.string.nps_activity_title);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Store the score chosen by the user: 0-10 (0 is the least satisfied
		// score, 10 is
		// the most satisfied score)
		switch (checkedId) {
		case R.id.rate10:
			mScore = 10;
			break;
		case R.id.rate9:
			mScore = 9;
			break;
		case R.id.rate8:
			mScore = 8;
			break;
		case R.id.rate7:
			mScore = 7;
			break;
		case R.id.rate6:
			mScore = 6;
			break;
		case R.id.rate5:
			mScore = 5;
			break;
		case R.id.rate4:
			mScore = 4;
			break;
		case R.id.rate3:
			mScore = 3;
			break;
		case R.id.rate2:
			mScore = 2;
			break;
		case R.id.rate1:
			mScore = 1;
			break;
		case R.id.rate0:
			mScore = 0;
			break;
		}
		// Set after the switch even for an id that none of the cases match, in which case mScore
		// keeps its earlier value.
		checked = true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.nps_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		// Only the send item is handled here. Everything else, such as the home button, goes to
		// the parent class.
		if (item.getItemId() == R.id.menu_send) {
			if (checked) {
				mYNote.getLogRecorder().addNpsSubmitTimes();
				mLogReporter.addLog(LogType.ACTION, "NpsSubmit");
				new NPSSendTask(String.valueOf(mScore)).execute();
			} else {
				UIUtilities.showToast(this, R.string.pleaseSelectAnOption);
			}
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	public static class SendToFeedBackDialog extends AlertDialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Lets the title wrap over several lines and aligns it to the left.
			Dialog dialog = super.onCreateDialog(savedInstanceState);
			TextView textView = (TextView) dialog.findViewById(R.id.text_title);
			textView.setSingleLine(false);
			textView.setGravity(Gravity.LEFT);
			return dialog;
		}

		@Override
		protected String getTitle() {
			return getString(R.string.sendto_feedback);
		}

		@Override
		protected String getPositiveButtonLabel() {
			return getString(R.string.suggestion);
		}

		@Override
		protected String getNegativeButtonLabel() {
			return getString(R.string.close);
		}

		@Override
		protected void onPositiveButtonClick() {
			// Passes the score as a string extra and then finishes the survey, so going back from
			// the feedback screen does not return here.
			super.onPositiveButtonClick();
			Intent it = new Intent();
			it.setClass(getActivity(), FeedbackActivity.class);
			it.putExtra("score", String.valueOf(NpsSurveyActivity.mScore));
			getActivity().startActivity(it);
			getActivity().finish();
		}

		@Override
		protected void onNegativeButtonClick() {
			super.onNegativeButtonClick();
			getActivity().finish();
		}

	}

	public static class SendingDialog extends ProgressDialogFragment {

		public SendingDialog() {
			super(true);
		}

		@Override
		protected String getMessage() {
			return getResources().getString(R.string.sending);
		}
	}

	public class NPSSendTask extends FormPostHttpRequest<Boolean> {

		public NPSSendTask(String score) {
			// The form body is the single pair nps=score, for example nps=7.
			super(NetworkUtils.getYNoteMAPI("ilogrpt", "survey", null),
					new Object[] { "nps", score });
		}

		@Override
		protected void onPreExecute() {
			showDialog(SendingDialog.class);
		}

		@Override
		public Boolean handleResponse(String response) {
			// Any response body counts as success. Only an exception reaches onFailed.
			return true;
		}

		@Override
		public void onSucceed(Boolean result) {
			// The dialogs are swapped even when the task was cancelled; only the toast is skipped.
			if (!isCancelled()) {
				UIUtilities.showToast(NpsSurveyActivity.this,
						R.string.send_succeed);
			}
			dismissDialog(SendingDialog.class);
			showDialog(SendToFeedBackDialog.class);
		}

		@Override
		public void onFailed(Exception e) {
			L.e(this, e);
			dismissDialog(SendingDialog.class);
			if (!isCancelled()) {
				UIUtilities.showToast(NpsSurveyActivity.this,
						R.string.send_failed);
			}

		}

	}

}
