/*
 * Shows a four-digit PIN pad and runs one of three lockers, chosen by the launching intent's
 * action. One locker records a new PIN once it is typed twice the same way, one checks an entered
 * PIN against the stored one, and one checks the old PIN and then hands the screen to the setup
 * step. Key taps and hardware digit keys both feed onInput, which pushes digits onto a stack; half
 * a second after the fourth digit, onLockCodeCompleted runs through a Handler. The entry count,
 * last code and stack go into the saved instance state, so a recreated activity resumes mid-entry.
 * After repeated failures, the "locked" flag in the "lock" preferences is set and a dialog forces
 * logout.
 */
package com.youdao.note.activity2;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.ui.dialog.YNoteDialogBuilder;
import com.youdao.note.utils.DeviceInfoUtils;
import com.youdao.note.utils.EncryptUtils;
import com.youdao.note.utils.L;

import java.util.ArrayList;
import java.util.Stack;

public class PinlockActivity extends YNoteActivity {
    
    @Override
    public boolean shouldPutOnTop() {
        return false;
    }
	
	/**
	 * Contract for each lock mode. DELETE and CANCEL are negative so they can never clash with the
	 * digit codes 0 to 9 passed to onInput.
	 */
	private interface ILocker{
		public static final int DELETE = -2;
		public static final int CANCEL = -1;
		public void initContentView();
		public void onInput(int code);
		public void saveState(Bundle outState);
		public void restoreState(Bundle inState);
	}
	
	/**
	 * Holds the PIN-entry state shared by the setup and unlock modes: the digit stack, the four
	 * box views, how many full codes were entered, and the last two codes as integers.
	 */
	private abstract class BaseLocker implements ILocker{
		private static final String BUNDLE_CODE_INPUT_TIMES = "code_times";
		private static final String BUNDLE_CURRENT_CODES = "current_codes";
		private static final String BUNDLE_CODE_STACK = "code_stack";
		private static final int MESSAGE_INPUT_COMPLETE = 1;
		protected static final int RED = 1;
		protected static final int BLUE = 2;
		/**
		 * Digits entered so far, with the first digit at the bottom. Its size is the number of
		 * boxes drawn as filled.
		 */
		protected Stack<Integer> mCodeStack = new Stack<Integer>();
		protected ArrayList<TextView> mCodeArray = new ArrayList<TextView>(4);
		private static final int PINCODE_SIZE= 4;
		private int mCodeInputTimes = 0;
		/**
		 * Stays -1 until a second code completes. After that it holds the code from the previous
		 * completion, which setup compares against.
		 */
		private int mPreviousCodes = -1;
		private int mCurrentCodes = -1;
		private TextView mLabel = null;
		private View mPinLabelBg = null;
		private View mCodeBox = null;
		private View mKeyboard = null;
		
		/**
		 * The "lock" preference file holds the APP_LOCKED_KEY flag that UnLocker checks when it
		 * builds its view.
		 */
		protected SharedPreferences mLockPreference = getSharedPreferences("lock", MODE_PRIVATE);
		@Override
		public void initContentView() {
			setContentView(R.layout.activity2_pinlock);
			mLabel = (TextView)findViewById(R.id.label_text);
			mCodeBox = findViewById(R.id.code_box);
			mKeyboard = findViewById(R.id.keyboard);
			mPinLabelBg = findViewById(R.id.pin_label_bg);
			TableLayout keyboard = (TableLayout)findViewById(R.id.keyboard);
			// Rows 0 to 2 map to digits i*3+j+1, so row 1, column 2 is 6. Row 3 maps to cancel, 0
			// and delete, and any further cell in that row keeps code 0.
			for(int i=0; i<keyboard.getChildCount(); i++){
				TableRow row = (TableRow)keyboard.getChildAt(i);
				for(int j=0; j<row.getChildCount(); j++){
					View key = row.getChildAt(j);
					int code = 0;
					if(i == 3){
						if(j == 0)
							code = ILocker.CANCEL;
						else if(j == 1)
							code = 0;
						else if(j == 2)
							code = ILocker.DELETE;
					}else
						code = i*3 + j + 1;
					// A final copy is needed so the anonymous listener can capture the per-key
					// code.
					final int tmpCode = code;
					key.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							onInput(tmpCode);
						}
					});
				}
			}
			
			LinearLayout codeBox = (LinearLayout)findViewById(R.id.code_box);
			// Marks a box with "*" when a digit for that position is already on the stack, and
			// collects the boxes in order so index i is digit i.
			for(int i=0; i<codeBox.getChildCount(); i++){
				TextView code = (TextView)codeBox.getChildAt(i);
				if(i < mCodeStack.size())
					code.setText("*");
				mCodeArray.add(code);
			}
		}
		
		/**
		 * Completion is deferred and re-checks the stack size. If the user deletes a digit within
		 * the 500 ms, the size is no longer 4 and the message is ignored.
		 */
		private Handler handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
			    if(msg.what == MESSAGE_INPUT_COMPLETE && mCodeStack.size() == PINCODE_SIZE){
			    	onLockCodeCompleted();
			    }
				
			}
		};
		
		@Override
		public void onInput(int code) {
		    L.d(PinlockActivity.this, "OnInput called. " + code);
			// An empty stack means a new attempt has started, so any red "wrong" boxes go back to
			// the waiting look. This also runs for delete or cancel.
			if(mCodeStack.size() == 0){
				for(TextView code_char : mCodeArray){
					code_char.setBackgroundResource(R.drawable.pin_box_waitinput);
				}
				
			}
			if(code == ILocker.CANCEL){
				setResult(RESULT_CANCELED);
				finish();
				return;
			}
			if(code == ILocker.DELETE){
				if(mCodeStack.size() > 0){
					mCodeArray.get(mCodeStack.size()-1).setBackgroundResource(R.drawable.pin_box_waitinput);
					mCodeStack.pop();
				}
				return;
			}
			
			// Digits typed while a completion is pending are dropped, because the stack already
			// holds four.
			if(mCodeStack.size() < PINCODE_SIZE){
				mCodeStack.push(code);
				mCodeArray.get(mCodeStack.size()-1).setBackgroundResource(R.drawable.pin_box_afterinput);
			}
			if(mCodeStack.size() == PINCODE_SIZE){
				// The delay lets the fourth box show as filled before onLockCodeCompleted clears
				// all boxes.
				handler.sendEmptyMessageDelayed(MESSAGE_INPUT_COMPLETE, 500);
			}
		}
		
		/**
		 * Folds the digits from bottom to top in base ten, so [1,0,2,3] becomes 1023 and [0,1,2,3]
		 * becomes 123. The code then shifts to previous, the boxes and stack reset, and the
		 * attempt count goes up by one.
		 */
		protected void onLockCodeCompleted(){
			mPreviousCodes = mCurrentCodes;
			mCurrentCodes = 0;
			for(Integer code : mCodeStack){
				mCurrentCodes = mCurrentCodes*10 + code;
			}
			for(TextView code_char : mCodeArray){
				code_char.setBackgroundResource(R.drawable.pin_box_waitinput);
			}
			mCodeStack.clear();
			mCodeInputTimes++;
			return;	
		}
		public int getCodeInputTimes(){
			return mCodeInputTimes;
		}
		
		/**
		 * Resets the attempt count to 0, so the next completion counts as a first entry. The
		 * previous and current codes are left as they are.
		 */
		public void clear(){
			mCodeInputTimes = 0;
			for(TextView code_char : mCodeArray){
				code_char.setBackgroundResource(R.drawable.pin_box_waitinput);
			}
			mCodeStack.clear();
		}
		protected int getPreviousCodes(){
			return mPreviousCodes;
		}
		protected int getCurrentCodes(){
			return mCurrentCodes;
		}
		protected void setLabel(int resid){
			mLabel.setText(resid);
		}
		protected void setLabelColor(int color){
			mLabel.setTextColor(color);
		}
		protected void hideCodeBox(){
			mCodeBox.setVisibility(View.GONE);
		}
		protected void hideKeyboard(){
			mKeyboard.setVisibility(View.GONE);
		}
		protected void restoreLabelState(Bundle inState){
			return;
		}
		protected void saveLabelState(Bundle outState){
			return;
		}
		@Override
		public void saveState(Bundle outState) {
			outState.putInt(BUNDLE_CODE_INPUT_TIMES, mCodeInputTimes);
			outState.putInt(BUNDLE_CURRENT_CODES, mCurrentCodes);
			outState.putSerializable(BUNDLE_CODE_STACK, mCodeStack);
			saveLabelState(outState);
		}
		@Override
		public void restoreState(Bundle inState) {
			mCodeInputTimes = inState.getInt(BUNDLE_CODE_INPUT_TIMES, 0);
			// Without a default, a missing key reads as 0.
			mCurrentCodes = inState.getInt(BUNDLE_CURRENT_CODES);

			// The stored stack may come back as a Stack or as a plain list. The list case rebuilds
			// mCodeStack by pushing its elements.
			if(inState.getSerializable(BUNDLE_CODE_STACK) instanceof Stack<?>){
				mCodeStack = (Stack<Integer>)inState.getSerializable(BUNDLE_CODE_STACK);
			}else{
				mCodeStack.clear();
				ArrayList<Integer> codes = (ArrayList<Integer>)inState.getSerializable(BUNDLE_CODE_STACK);
				for(int i=codes.size()-1; i>=0; i--){
					mCodeStack.push(codes.get(i));
				}
			}
			
			// Redraws the filled boxes for the restored digits. This needs mCodeArray to be
			// populated, so initContentView must run first.
			for(int i=0; i<mCodeStack.size(); i++){
				mCodeArray.get(i).setBackgroundResource(R.drawable.pin_box_afterinput);
			}
			
			restoreLabelState(inState);
			
		}
	}
	
	/**
	 * The first completion asks for the PIN again. On the second, a match stores the PIN and
	 * finishes with RESULT_OK. A mismatch calls clear() so the count restarts at 0, and the boxes
	 * turn red.
	 */
	private class SetupLocker extends BaseLocker{
		private static final String BUNDLE_HINT_SHOW = "hint_show";

		@Override
		protected void saveLabelState(Bundle outState) {
		}

		@Override
		protected void restoreLabelState(Bundle inState) {
			// A count of 1 means confirmation is pending. Otherwise the red mismatch state is
			// shown only if the hint flag is set in the bundle.
			boolean isHintShow = inState.getBoolean(BUNDLE_HINT_SHOW, false);
			if(getCodeInputTimes() == 1){
				showInputAgain();
			}else if(isHintShow){
				setLabel(R.string.pinlock_differ);
				setLabelColor(getResources().getColor(R.color.pinlock_wrong));
				for(TextView code_char : mCodeArray){
					code_char.setBackgroundResource(R.drawable.wrong_pincode);
				}
			}
			
		}
		@Override
		public void onLockCodeCompleted() {
			super.onLockCodeCompleted();
			if(getCodeInputTimes() == 1){
				showInputAgain();
			}else if(getCodeInputTimes() == 2){
				if(getCurrentCodes() == getPreviousCodes()){
					mYNote.setPinLock(getCurrentCodes());
					finishWithResult(true);
				}else{
					clear();
					setLabel(R.string.pinlock_differ);
					setLabelColor(getResources().getColor(R.color.pinlock_wrong));
					for(TextView code_char : mCodeArray){
						code_char.setBackgroundResource(R.drawable.wrong_pincode);
					}
				}
			}
		}

		@Override
		public void initContentView() {
			super.initContentView();
			setLabel(R.string.set_pinlock);
			if(getCodeInputTimes() == 1){
				showInputAgain();
			}
			// Opening the setup screen clears the persisted locked flag.
			mLockPreference.edit().putBoolean(PinlockActivity.APP_LOCKED_KEY, false).commit();
		}

		private void showInputAgain(){
			setLabel(R.string.input_pinlock_again);
			setLabelColor(getResources().getColor(R.color.pinlock_input));
		}
		
	}
	
	/**
	 * Verifies the PIN against the stored value. If the third attempt is wrong or the count goes
	 * past three, it sets the locked flag and shows the re-login dialog; a correct PIN calls
	 * onLockCodeVerified.
	 */
	private class UnLocker extends BaseLocker{
		private static final int MAX_RETRY_TIMES = 3;
		private View mPasswordLayout = null;
		@Override
		public void onLockCodeCompleted() {
			super.onLockCodeCompleted();
			// A count above MAX_RETRY_TIMES happens only if entry continues after the third try,
			// for example once the dialog is gone.
			if(getCodeInputTimes() > MAX_RETRY_TIMES){
				mLockPreference.edit().putBoolean(PinlockActivity.APP_LOCKED_KEY, true).commit();
				switch2PasswordView();
				return;
			}else{
				if(verifyPinCode(getCurrentCodes())){
					onLockCodeVerified();
				}else
					showInputAgain();
			}
		}
		

		@Override
		public void initContentView() {
			super.initContentView();
			setLabel(R.string.input_pinlock);
			mPasswordLayout = findViewById(R.id.password_layout);
			findViewById(R.id.ok).setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					veryfyPassword();
				}});
			// The flag is persisted, so a locked state is restored even in a fresh instance, and
			// the dialog opens straight away.
			if(mLockPreference.getBoolean(PinlockActivity.APP_LOCKED_KEY, false)){
				switch2PasswordView();
			}else if(getCodeInputTimes() > 0){
				showInputAgain();
			}
		}
		
		private void showInputAgain(){
			setLabel(R.string.wrong_pincode);
			setLabelColor(getResources().getColor(R.color.pinlock_wrong));
			for(TextView code_char : mCodeArray){
				code_char.setBackgroundResource(R.drawable.wrong_pincode);
			}
		}
		
		@Override
		protected void restoreLabelState(Bundle inState) {
			// On restore, a count at the limit reopens the dialog as well as showing the wrong-PIN
			// label.
			if(getCodeInputTimes() >= MAX_RETRY_TIMES){
				switch2PasswordView();
				showInputAgain();
			}else if(getCodeInputTimes() > 0)
				showInputAgain();
			for(int i=0; i<mCodeStack.size(); i++){
				mCodeArray.get(i).setBackgroundResource(R.drawable.pin_box_afterinput);
			}
		}
		
		/**
		 * Hashes the typed text with MD5 and compares it with the stored password. A match turns
		 * off the PIN lock, clears the locked flag and finishes with RESULT_OK.
		 */
		private void veryfyPassword(){
			TextView passwordView = (TextView)findViewById(R.id.password);
			if(verifyPassword(passwordView.getText().toString())){
				mYNote.setPinlockEnable(false);
				mLockPreference.edit().putBoolean(PinlockActivity.APP_LOCKED_KEY, false).commit();
				finishWithResult(true);
			}else{
				setLabel(R.string.wrong_pincode);
				passwordView.setText("");
				setLabelColor(getResources().getColor(R.color.pinlock_wrong));
			}
		}
		
		private void switch2PasswordView(){
			showReLoginDialog();
		}
		
		private boolean verifyPinCode(int pinCode){
			// Trace: attempts 1 and 2 wrong only show the red label. Attempt 3 wrong sets the flag
			// and opens the dialog, then returns false, so the red label is shown as well.
			if(getCodeInputTimes() == MAX_RETRY_TIMES){
				if(!DeviceInfoUtils.genPinCode(pinCode).equals(mYNote.getPinLock())){
					mLockPreference.edit().putBoolean(PinlockActivity.APP_LOCKED_KEY, true).commit();
					switch2PasswordView();
				}
			}
			return DeviceInfoUtils.genPinCode(pinCode).equals(mYNote.getPinLock());
		}
		
		private boolean verifyPassword(String password){
			if(getCodeInputTimes() == MAX_RETRY_TIMES){
				switch2PasswordView();
			}
			return EncryptUtils.md5Digest(password).equals(mYNote.getPassword());
		}
		
		/**
		 * Hook that UpdateLocker overrides to move on to setup instead of finishing.
		 */
		protected void onLockCodeVerified(){
			finishWithResult(true);
		}
	}
	
	/**
	 * Two-phase mode. Until the old PIN is verified, every call goes to the unlocker; afterwards
	 * it goes to a SetupLocker. Each phase calls setContentView in its own initContentView, so
	 * switching phases rebuilds the layout and rebinds the keys to the setup locker.
	 */
	private class UpdateLocker implements ILocker{
		private static final String BUNDLE_CODE_VERIFIED = "code_verified";
		private ILocker mSetupLocker = new SetupLocker();
		private ILocker mUnlocker = new UnLocker(){
			@Override
			public void onLockCodeVerified() {
			    L.d(PinlockActivity.this, "Code verified.");
				mCodeVerified = true;
				mSetupLocker.initContentView();
			}
		};
		
		private boolean mCodeVerified = false;
		
		@Override
		public void onInput(int code) {
			if(mCodeVerified){
				mSetupLocker.onInput(code);
			}else{
				mUnlocker.onInput(code);
			}
		}

		@Override
		public void initContentView() {
			if(mCodeVerified){
				mSetupLocker.initContentView();
			}else{
				mUnlocker.initContentView();
			}
		}

		@Override
		public void saveState(Bundle outState) {
			if(mCodeVerified){
				mSetupLocker.saveState(outState);
			}else{
				mUnlocker.saveState(outState);
			}
			// Only the active phase writes its keys, so the shared key names in the one bundle do
			// not collide.
			outState.putBoolean(BUNDLE_CODE_VERIFIED, mCodeVerified);
		}

		@Override
		public void restoreState(Bundle inState) {
			mCodeVerified = inState.getBoolean(BUNDLE_CODE_VERIFIED, false);
			if(mCodeVerified){
				// The setup phase's views must exist before its restoreState colours boxes. In the
				// unlock phase, onCreate has already built the unlocker's view.
				mSetupLocker.initContentView();
				mSetupLocker.restoreState(inState);
			}else{
				mUnlocker.restoreState(inState);
			}
		}
		
	}
	
	/**
	 * Key of the persisted "too many failures" flag in the "lock" preferences.
	 */
	private static final String APP_LOCKED_KEY = "locked";
	private ILocker mLocker = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().hide();
		// A null or unrecognised action falls through to plain unlocking.
		if("com.youdao.note.action.SETUP_PINLOCK".equals(this.getIntent().getAction()))
			mLocker = new SetupLocker();
		else if("com.youdao.note.action.UPDATE_PINLOCK".equals(this.getIntent().getAction())){
			mLocker = new UpdateLocker();
		}else
			mLocker = new UnLocker();
		mLocker.initContentView();
	}
	
	@Override
	public void onResume(){
		super.onResume();
	}

	@Override
	public void onDestroy() {
		// Dismisses a showing dialog so its window does not outlive the activity.
		if (alert != null && alert.isShowing()) {
			alert.dismiss();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState){
		// Super is not called, so the framework's own view state is not saved. The bundle holds
		// only the locker's keys.
		mLocker.saveState(outState);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle inState){
		mLocker.restoreState(inState);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 判断pin的数字
		if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
			// KEYCODE_0 to KEYCODE_9 are contiguous, so subtracting KEYCODE_0 gives the digit.
			mLocker.onInput(keyCode - KeyEvent.KEYCODE_0);
		}

		if (keyCode == KeyEvent.KEYCODE_DEL) {
			mLocker.onInput(ILocker.DELETE);
		}

		// Passing the event on keeps the default handling, such as Back.
		return super.onKeyDown(keyCode, event);
	}
	
	private void finishWithResult(boolean succeed){
		if(succeed)
			setResult(RESULT_OK);
		else
			setResult(RESULT_CANCELED);
		finish();
	}

	private AlertDialog alert;
	/**
	 * 提示重登陆对话框
	 */
	private void showReLoginDialog() {
		// getCallingActivity is null unless this activity was started for a result. The result is
		// OK only when the caller is MainActivity, and CANCELED otherwise.
		ComponentName callingActivity = getCallingActivity();
		boolean isCalledFromHome = false;
		if (callingActivity != null) {
			isCalledFromHome = MainActivity.class.getName().equals(callingActivity.getClassName());
		}
		final int RESULT = isCalledFromHome ? RESULT_OK : RESULT_CANCELED;
		YNoteDialogBuilder builder = new YNoteDialogBuilder(this);
		builder.setTitle(getString(R.string.pinlock_uptolimitime_title))
				.setMessage(getString(R.string.pinlock_uptolimitime_mess))
				.setCancelable(false)
				.setPositiveButton(getString(R.string.menu_ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								// Confirming logs out, wipes the whole "lock" file including the
								// locked flag, finishes, and brings MainActivity forward with the
								// login action. CLEAR_TOP drops the activities above it.
								mYNote.logOut(null);
								SharedPreferences mLockPreference = getSharedPreferences(
										"lock", MODE_PRIVATE);
								mLockPreference.edit().clear().commit();

								String action = "com.youdao.note.action.login";
								
                                setResult(RESULT);
								finish();
								Intent intent = new Intent(PinlockActivity.this,
										MainActivity.class);
								intent.setAction(action);
								intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
										| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
								startActivity(intent);
							}
						});
		alert = builder.create();
		alert.show();
		// The dialog is not cancelable, so releasing Back runs the same logout path. Returning
		// false leaves the key to default handling.
		alert.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK
						&& event.getRepeatCount() == 0
						&& event.getAction() == KeyEvent.ACTION_UP) {
					mYNote.logOut(null);
					SharedPreferences mLockPreference = getSharedPreferences(
							"lock", MODE_PRIVATE);
					mLockPreference.edit().clear().commit();

					String action = "com.youdao.note.action.login";
					
                    setResult(RESULT);
					finish();

					Intent intent = new Intent(PinlockActivity.this,
							MainActivity.class);
					intent.setAction(action);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(intent);
				}
				return false;
			}

		});
	}
}
