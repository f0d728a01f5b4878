package com.youdao.note.activity2;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.youdao.corp.R;
import com.youdao.note.data.resource.TodoResource;
import com.youdao.note.data.resource.TodoResourceMeta;
import com.youdao.note.fragment.dialog.ConfirmDialog;
import com.youdao.note.task.YNoteFontManager;
import com.youdao.note.ui.dialog.YNoteDialogBuilder;
import com.youdao.note.utils.StringUtils;
import com.youdao.note.utils.UIUtilities;

import java.util.Calendar;

public class TodoEditActivity extends LockableActivity implements
		DatePickerDialog.OnDateSetListener, DialogInterface.OnClickListener, View.OnClickListener,
		TimePickerDialog.OnTimeSetListener, CompoundButton.OnCheckedChangeListener, ConfirmDialog.IConfirmCallback,
		View.OnTouchListener, View.OnFocusChangeListener {

	/**
	 * Maps a single-choice index in the frequency list to an alarm type; for 0 to 4 the mapping is
	 * the identity.
	 */
	private static final int[] sMapToAlarmType = { 0, 1, 2, 3, 4 };

	/**
	 * Values stored in mPickWhat so the shared dialog click handler knows which picker is open.
	 */
	private static final int sPickDate = 0;
	private static final int sPickTime = 1;
	private static final int sPickFreq = 2;
	private static final int sPickNothing = -1;

	/**
	 * Stays -1 when the intent has no request code; a CREAT_TODO value later turns delete into a
	 * plain cancel.
	 */
	private int mRequestCode = -1;

	private TodoResource mTodo;
	private TextView mEditor;
	private View mDelete;
	private CheckBox mRemind;
	private View mNotifySetView;
	private TextView mDate, mTime, mFreq;
	/**
	 * The month is zero-based, as Calendar.MONTH is, so 0 means January.
	 */
	private int mYear, mMonthOfYear, mDayOfMonth;
	private int mHourOfDay, mMinute;

	private int mPickWhat = -1;
	// set by the dialog's cancel button so that a following onDateSet/onTimeSet
	// is ignored, see onClick(DialogInterface, int).
	private boolean isCancelPick = false;
	/**
	 * The last picker shown; onClick(DialogInterface, int) dismisses it.
	 */
	private Dialog mDialog;
	/**
	 * Only ever set to true, never cleared.
	 */
	private boolean mChanged = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mTodo = extractTodoResource();
		// The return is needed because every later line dereferences mTodo.
		if (null == mTodo) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}

		final ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(R.string.todo_staff);

		setContentView(R.layout.todo_edit);

		View v = findViewById(R.id.container);
		if (null != v) {
			v.setOnTouchListener(this);
		}
		
		mEditor = (TextView) findViewById(R.id.editor);
		mEditor.setText(mTodo.getContentUnescaped());
		mEditor.setOnFocusChangeListener(this);
		mEditor.setOnTouchListener(this);

		mRemind = (CheckBox) findViewById(R.id.notify_checkbox);
		mDelete = findViewById(R.id.delete);
		mDelete.setOnClickListener(this);
		mRemind.setChecked(mTodo.isRemind());
		mRemind.setOnCheckedChangeListener(this);

		// When the reminder is off, the picker fields start at the current time instead of the
		// stored start time.
		Calendar cld = Calendar.getInstance();
		if (mTodo.isRemind()) {
			cld.setTimeInMillis(mTodo.getStartTime());
		}
		mYear = cld.get(Calendar.YEAR);
		mMonthOfYear = cld.get(Calendar.MONTH);
		mDayOfMonth = cld.get(Calendar.DATE);
		mHourOfDay = cld.get(Calendar.HOUR_OF_DAY);
		mMinute = cld.get(Calendar.MINUTE);
		// The reminder views come from a ViewStub, so mDate, mTime and mFreq stay null until this
		// is called.
		if (mTodo.isRemind()) {
			showNotifySetting();
		}
	}
	
	/**
	 * Returns false so the touched view still handles the event normally after focus is moved.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (mEditor.equals(v)) {
			focusEditor(true);
		} else {
			focusEditor(false);
		}
		return false;
	}

	/**
	 * The editor is made focusable only while it holds focus, so a touch elsewhere can take focus
	 * away and hide the keyboard through onFocusChange.
	 */
	private void focusEditor(boolean focus) {
		if (focus && !mEditor.isFocused()) {
			mEditor.setFocusableInTouchMode(true);
			mEditor.setFocusable(true);
			mEditor.requestFocusFromTouch();
		} else if (!focus && mEditor.isFocused()) {
			mEditor.setFocusableInTouchMode(false);
			mEditor.setFocusable(false);
			mEditor.clearFocus();
		}
	}
	
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		Li(v, "focused = ", hasFocus);
		if (v == mEditor) {
			InputMethodManager imm = 
					(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			if (hasFocus) {
				imm.showSoftInput(v, InputMethodManager.SHOW_FORCED);
			} else {
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
		}
	}
	
	/**
	 * Stores the request code in mRequestCode as a side effect, even when the resulting resource
	 * is null.
	 */
	private TodoResource extractTodoResource() {
		TodoResource resource = null;
		Intent i = getIntent();
		if (null != i) {
			mRequestCode = i.getIntExtra("request_code", -1);
			if (-1 != mRequestCode) {
				// Request code EDIT_TODO edits the serialized resource passed in. Request code
				// CREAT_TODO builds a new one from a meta. Any other code leaves the result null
				// and onCreate finishes.
				if (ActivityConsts.REQUEST_CODE.EDIT_TODO == mRequestCode) {
					resource = (TodoResource) i.getSerializableExtra("resource");
				} else if (ActivityConsts.REQUEST_CODE.CREAT_TODO == mRequestCode) {
					TodoResourceMeta meta = (TodoResourceMeta) i.getSerializableExtra("resourceMeta");
					if (null != meta) {
						resource = TodoResource.createNew(meta);
					}
				}
			}
		}
		return resource;
	}

	private void pickDate() {
		// This must be set before show() so the shared click handler can route the picker's
		// callbacks.
		mPickWhat = sPickDate;
		DatePickerDialog d =
			new DatePickerDialog(this, this, mYear, mMonthOfYear, mDayOfMonth);
		mDialog = d;
		d.show();
		// The typeface is applied after show(), once the dialog's decor view exists.
		YNoteFontManager.setTypeface(d.getWindow().getDecorView());
	}

	private void pickTime() {
		mPickWhat = sPickTime;		
		TimePickerDialog d =
			new TimePickerDialog(this, this, mHourOfDay, mMinute, true);
		mDialog = d;
		d.show();
		YNoteFontManager.setTypeface(d.getWindow().getDecorView());		
	}

	private void pickFrequency() {
		mPickWhat = sPickFreq;
		// Clicking a list item calls onClick(DialogInterface, int) with the item's index as which.
		AlertDialog d = new YNoteDialogBuilder(this)
				.setTitle(R.string.notify_frequency)
				.setSingleChoiceItems(R.array.notify_frequency_array, 
						alarmTypeToChoinceIndex(mTodo.getAlarmType()), this)
				.create();
		mDialog = d;
		d.show();
	}

	/**
	 * Identity for types 0 to 4; any other type, 5 included, falls through to index 0.
	 */
	private int alarmTypeToChoinceIndex(int type) {
		int i = 0;
		switch (type) {
		case 0:
			i = 0;
			break;
		case 1:
			i = 1;
			break;
		case 2:
			i = 2;
			break;
		case 3:
			i = 3;
			break;
		case 4:
			i = 4;
			break;

		default:
			break;
		}
		return i;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		Li("which = ", which);
		// The button constants are negative, while list items pass an index of 0 or more, so a
		// list click leaves isCancelPick as it was.
		if (DialogInterface.BUTTON_NEGATIVE == which) {
			isCancelPick = true;
		} else if (DialogInterface.BUTTON_POSITIVE == which) {
			isCancelPick = false;
		}
		switch (mPickWhat) {
		case sPickDate:
			break;
		case sPickTime:
			break;
		case sPickFreq:
			setChanged();
			// Negative button values fail this check, so only a list item changes the alarm type.
			if (which >= 0 && which < sMapToAlarmType.length) {
				mTodo.setAlarmType(sMapToAlarmType[which]);
			}
			String[] arr = getResources().getStringArray(R.array.notify_frequency_array);
			mFreq.setText(arr[alarmTypeToChoinceIndex(mTodo.getAlarmType())]);
			break;
		default:
			break;
		}

		if (null != mDialog) {
			mDialog.dismiss();
		}
		mPickWhat = sPickNothing;
	}

	@Override
	public void onClick(View v) {
		if (null != v) {
			focusEditor(false);
			// R.id.title is the finish text in the menu's action view, which onCreateOptionsMenu
			// wires to this listener.
			switch (v.getId()) {
			case R.id.title:
				onMenuFinishClick();
				break;
			case R.id.delete:
				onButtonDeleteClick();
				break;
			case R.id.set_notify_date:
				pickDate();
				break;
			case R.id.set_notify_time:
				pickTime();
				break;
			case R.id.set_notify_frequency:
				pickFrequency();
				break;
			}
		}
	}

	private void onMenuFinishClick() {
		// Only one-time reminders (alarm type 0) must lie in the future; see verifyTime.
		if (mTodo.isRemind() && !verifyTime(mTodo, 
				mYear, mMonthOfYear, mDayOfMonth, mHourOfDay, mMinute)) {
			UIUtilities.showToast(this, R.string.out_of_date);
			return;
		}
		
		// Copies the editor text and the picked time into mTodo before it is packed into the
		// result.
		updateTodoResource();
		if (null != getIntent()
				&& null != getIntent().getStringExtra("entry_from")) {
			mLogRecorder.addEditTodoFromViewTimes();
		}
		Intent i = new Intent();
		i.putExtra("resource", mTodo);
		// Result code SAVE carries the edited resource back. Delete uses DELETE and abandon
		// uses RESULT_CANCELED.
		setResult(ActivityConsts.RESULT_CODE.SAVE, i);
		finish();
	}

	private void onButtonDeleteClick() {
		Intent i = new Intent();
		if (ActivityConsts.REQUEST_CODE.CREAT_TODO == mRequestCode) {
			setResult(RESULT_CANCELED);
		} else {
			i.putExtra("resource", mTodo);
			setResult(ActivityConsts.RESULT_CODE.DELETE, i);
		}
		
		if (null != getIntent()
				&& null != getIntent().getStringExtra("entry_from")) {
			mLogRecorder.addEditTodoFromViewTimes();
		}
		finish();
	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		// Skips the update when the picker was closed with its negative button, which set this
		// flag in the click handler.
		if (isCancelPick) {
			return;
		}

		isCancelPick = false;

		setChanged();
		Li("onTimeSet ", mYear, mMonthOfYear, mDayOfMonth, mHourOfDay, mMinute);
		mHourOfDay = hourOfDay;
		mMinute = minute;
		// The full timestamp is built, but only the hour and minute are shown.
		mTime.setText(StringUtils.formatTime(getTimeInMillis(mYear, mMonthOfYear, mDayOfMonth, 
				mHourOfDay, mMinute), "HH : mm"));
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		if (isCancelPick) {
			return;
		}

		isCancelPick = false;

		setChanged();
		mYear = year;
		mMonthOfYear = monthOfYear;
		mDayOfMonth = dayOfMonth;
		mDate.setText(StringUtils.formatTime(getTimeInMillis(mYear, mMonthOfYear, mDayOfMonth, 
				0, 0), "yyyy-MM-dd"));
		Li("onDateSet ", mYear, mMonthOfYear, mDayOfMonth, 
				mHourOfDay, mMinute);
	}
	
	/**
	 * For alarm type 0 the time must be later than now: if the picked time is 10:00 today and it
	 * is now 11:00, this returns false. Every other type passes.
	 */
	private boolean verifyTime(TodoResource todo, int year, int monthOfYear, int dayOfMonth, 
			int hourOfDay, int minute) {
		if (todo.getAlarmType() == 0) {
			long time = getTimeInMillis(year, monthOfYear, dayOfMonth, hourOfDay, minute);
			return time > System.currentTimeMillis();			
		}
		return true;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		focusEditor(false);
		setChanged();
		// The resource's remind flag is updated at once here, and again from the checkbox in
		// updateTodoResource.
		mTodo.setRermind(isChecked);
		if (isChecked) {
			showNotifySetting();
		} else {
			hideNotifySetting();
		}
	}

	private void showNotifySetting() {
		// A ViewStub can be inflated only once, so the inflated view and its child views are
		// cached and reused.
		if (null == mNotifySetView) {
			ViewStub vs = (ViewStub) findViewById(R.id.todo_notify_set);
			mNotifySetView = vs.inflate();
			mNotifySetView.findViewById(R.id.set_notify_date).setOnClickListener(
					this);
			mNotifySetView.findViewById(R.id.set_notify_time).setOnClickListener(
					this);
			mNotifySetView.findViewById(R.id.set_notify_frequency)
					.setOnClickListener(this);
			mDate = (TextView) mNotifySetView.findViewById(R.id.start_date);
			mTime = (TextView) mNotifySetView.findViewById(R.id.start_time);
			mFreq = (TextView) mNotifySetView.findViewById(R.id.frequency);
			YNoteFontManager.setTypeface(mNotifySetView);
		}
		if (null != mNotifySetView) {
			mNotifySetView.setVisibility(View.VISIBLE);
			updateNotifyInfo();
		}
	}

	private void hideNotifySetting() {
		if (null != mNotifySetView) {
			mNotifySetView.setVisibility(View.GONE);
		}
	}

	private void updateNotifyInfo() {
		Li("update ", mYear, mMonthOfYear, mDayOfMonth, 
				mHourOfDay, mMinute);
		mDate.setText(StringUtils.formatTime(getTimeInMillis(mYear, mMonthOfYear, mDayOfMonth, 
				0, 0), "yyyy-MM-dd"));
		mTime.setText(StringUtils.formatTime(getTimeInMillis(mYear, mMonthOfYear, mDayOfMonth, 
				mHourOfDay, mMinute), "HH : mm"));
		
		// Alarm type 5 has no entry in the list, so its interval is shown as formatted text.
		if (mTodo.getAlarmType() == 5) {
			mFreq.setText(StringUtils.formatInterval(mTodo.getInterval()));
		} else {
			String[] arr = getResources().getStringArray(R.array.notify_frequency_array);
			mFreq.setText(arr[alarmTypeToChoinceIndex(mTodo.getAlarmType())]);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.ic_todo_edit, menu);
		MenuItem item = menu.findItem(R.id.menu_accept);
		TextView textView = (TextView) item.getActionView().findViewById(R.id.title);
		textView.setText(R.string.finish);
		textView.setOnClickListener(this);
		YNoteFontManager.setTypeface(textView);
		YNoteFontManager.setTypeface(item);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// This runs before the check so that an edited text sets mChanged. It changes mTodo even
		// if the user then discards the edits.
		updateTodoResource();
		if (item.getItemId() == android.R.id.home && isChanged()) {
			confirmChanged(getString(R.string.abort_todo_editor));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	private void updateTodoResource() {
		if (null != mTodo) {
			// TextUtils.equals compares the text contents, not the object references.
			if (!TextUtils.equals(mTodo.getContentUnescaped(), mEditor.getText()))
				setChanged();
			mTodo.setContentUnsecaped(mEditor.getText().toString());
			mTodo.setRermind(mRemind.isChecked());
			if (mRemind.isChecked()) {// a reminded todo is marked as not done
				mTodo.setChecked(false);
				mTodo.setStartTime(getTimeInMillis(mYear, mMonthOfYear, mDayOfMonth, 
						mHourOfDay, mMinute));
			}
		}
	}
	
	/**
	 * Seconds are set to 0, but milliseconds keep the current instant's value because Calendar.set
	 * does not clear them.
	 */
	private long getTimeInMillis(int year, int month, int day, int hourOfDay, int minute) {
		Calendar cld = Calendar.getInstance();
		cld.set(year, month, day, hourOfDay, minute, 0);
		return cld.getTimeInMillis();
	}
	
	@Override
	public void onBackPressed() {
		// Only the text is compared here; picker, checkbox and frequency edits have already set
		// mChanged.
		if (!TextUtils.equals(mTodo.getContentUnescaped(), mEditor.getText()))
			setChanged();
		if (isChanged()) {
			confirmChanged(getString(R.string.abort_todo_editor));
		} else {
			super.onBackPressed();
		}
	}

	protected void setChanged() {
		mChanged = true;
	}
	
	protected boolean isChanged() {
		return mChanged;
	}
	
	/**
	 * The title goes in a bundle under the key "title"; ConfirmDialog calls back Accept or GiveUp
	 * on this activity.
	 */
	protected void confirmChanged(String title) {
		Bundle bd = new Bundle();
		bd.putString("title", title);
		showDialog(ConfirmDialog.class, bd);
	}

	/**
	 * Confirming discards all edits and returns RESULT_CANCELED.
	 */
	@Override
	public void Accept() {
		setResult(RESULT_CANCELED);
		finish();
	}

	/**
	 * Declining closes the dialog and leaves the editor open as it was.
	 */
	@Override
	public void GiveUp() {
	}

}
