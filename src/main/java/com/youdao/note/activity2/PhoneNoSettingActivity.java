/*
 * Binds a phone number for reminders in two steps: first request an SMS verification code for the
 * typed number, then submit the number together with the code. Starting values arrive in intent
 * extras. After a successful bind, the masked number and the two notify flags go back to the
 * caller as the activity result. While a code is pending, a Timer ticks every peroid milliseconds
 * on a background thread and posts message 0 to a main-thread Handler. That handler redraws the
 * code button with the seconds left until endTime and re-enables the button once the time passes.
 */
package com.youdao.note.activity2;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.data.MessageCodeData;
import com.youdao.note.task.network.BindPhoneNoTask;
import com.youdao.note.task.network.SendMessageCodeTask;
import com.youdao.note.ui.dialog.YNoteProgressDialog;
import com.youdao.note.utils.UIUtilities;

import java.util.Timer;
import java.util.TimerTask;

public class PhoneNoSettingActivity extends LockableActivity {
  private LinearLayout currentPhoneArea;
  private TextView currentPhoneNo;
  private EditText inputPhoneText;
  private EditText inputMessageCodeText;
  private Button getMessageCodeBtn;
  private Button finishBtn;
  private String phoneNo;
  private Boolean isClientNotify;
  private Boolean isWebNotify;
  /**
   * Wall-clock time in milliseconds at which the code button may be used again. It stays at -1
   * until a code is sent.
   */
  private long endTime = -1;
  /**
   * Interval between countdown ticks, in milliseconds.
   */
  private long peroid = 400;
  /**
   * A daemon timer, so it does not keep the process alive. initMessageCodeAlarm cancels and
   * replaces both this timer and the task for each new countdown.
   */
  private Timer timer = new Timer(true);
  private TimerTask task = new TimerTask() {
    @Override
    public void run() {
      handler.sendEmptyMessage(0);
    }
  };
  /**
   * Created on the main thread when the activity is constructed, so handleMessage can update views
   * even though the timer posts from its own thread.
   */
  private Handler handler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      if (msg.what == 0) {
        long curTime = System.currentTimeMillis();
        updateMessageCodeButton(endTime - curTime);
      }
    }
  };
  /**
   * Required length of a phone number. encodePhoneNo also masks only numbers of this length.
   */
  private static final int PHONE_NO_NUM = 11;

  private YNoteProgressDialog progressDialog;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity2_phone_num_setting);
    setTitle(R.string.set_remind_phone_no);
    getActionBar().setDisplayHomeAsUpEnabled(true);
    ScrollView sv = (ScrollView) findViewById(R.id.scroll_view);
    UIUtilities.setNeverOverScroll(sv);
    currentPhoneArea = (LinearLayout) findViewById(R.id.current_phone_area);
    currentPhoneNo = (TextView) findViewById(R.id.current_phone_no);
    inputPhoneText = (EditText) findViewById(R.id.input_phone_no_text);
    inputMessageCodeText = (EditText) findViewById(R.id.input_message_code_text);
    getMessageCodeBtn = (Button) findViewById(R.id.get_message_code);
    finishBtn = (Button) findViewById(R.id.preview_rephoto);
    progressDialog = new YNoteProgressDialog(this);
    progressDialog.setCancelable(false);
    initVisibleUI();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  private void initVisibleUI() {
    Intent intent = getIntent();
    phoneNo = intent.getStringExtra("extra_phone_no");
    isClientNotify = intent.getBooleanExtra("extra_is_client_notify", false);
    isWebNotify = intent.getBooleanExtra("extra_is_web_notify", false);
    if (TextUtils.isEmpty(phoneNo)) {
      currentPhoneArea.setVisibility(View.GONE);
      inputPhoneText.setHint(getResources().getString(
          R.string.remind_phone_no));
    } else {
      currentPhoneNo.setText(phoneNo);
      currentPhoneArea.setVisibility(View.VISIBLE);
      inputPhoneText.setHint(getResources().getString(R.string.new_phone_no));
    }
    finishBtn.setEnabled(false);
    finishBtn.setBackgroundResource(R.drawable.grey_button);
    inputMessageCodeText.setEnabled(false);
  }

  public void onGetMessageCodeClicked(View view) {
    String phoneNo = inputPhoneText.getText().toString();
    // The length check runs first, so an empty field fails on length before the digit check, which
    // would otherwise pass it.
    if (!isPhoneNoLenVaild(phoneNo) || !isPhoneNoChrVaild(phoneNo)) {
      UIUtilities.showToast(this, R.string.phone_no_format_invaild);
      return;
    }
    progressDialog.setMessage(getResources().getString(
        R.string.getting_message_code));
    progressDialog.show();
    SendMessageCodeTask task = new SendMessageCodeTask(phoneNo) {
      @Override
      protected void onFailed(Exception e) {
        onGetMessageCodeFailed(e);
      }

      @Override
      protected void onSucceed(MessageCodeData result) {
        onGetMessageCodeSucceed(result);
      }
    };
    task.execute();
  }

  private boolean isPhoneNoLenVaild(String phoneNo) {
    return phoneNo.length() == PHONE_NO_NUM;
  }

  private boolean isPhoneNoChrVaild(String phoneNo) {
    char chr;
    for (int i = 0; i < phoneNo.length(); i++) {
      chr = phoneNo.charAt(i);
      // 48 to 57 are the character codes of '0' to '9'. Any other character, including a leading
      // +, is rejected.
      if ((chr > 57) || (chr < 48)) {
        return false;
      }
    }
    return true;
  }

  private void onGetMessageCodeFailed(Exception e) {
    if (e != null) {
      e.printStackTrace();
    }
    progressDialog.dismiss();
    UIUtilities.showToast(this, R.string.get_message_code_failed);
  }

  private void onGetMessageCodeSucceed(MessageCodeData result) {
    progressDialog.dismiss();
    // Only 0 unlocks the next step. -1 and -2 get their own toasts, and any other value just
    // closes the progress dialog with no message.
    if (result.getRes() == -1) {
      UIUtilities.showToast(this, R.string.send_too_frequent);
      return;
    } else if (result.getRes() == -2) {
      UIUtilities.showToast(this, R.string.send_too_much);
      return;
    } else if (result.getRes() == 0) {
      // wait is in milliseconds. A wait of 60000 first shows 60, and a tick with 29800 ms left
      // shows 29 because of integer division.
      updateMessageCodeButton(result.getWait());
      initMessageCodeAlarm(result.getWait());
      getMessageCodeBtn.setEnabled(false);
      inputMessageCodeText.setEnabled(true);
      finishBtn.setEnabled(true);
      finishBtn.setBackgroundResource(R.drawable.green_button_background_selector);
    }
  }

  private void initMessageCodeAlarm(long wait) {
    // endTime is absolute, so each tick recomputes the remaining time from the clock rather than
    // counting ticks.
    endTime = System.currentTimeMillis() + wait;
    // A cancelled Timer or an already scheduled TimerTask cannot be scheduled again
    timer.cancel();
    timer = new Timer(true);
    task = new TimerTask() {
      @Override
      public void run() {
        handler.sendEmptyMessage(0);
      }
    };
    // A delay of 0 makes the first tick run right away.
    timer.schedule(task, 0, peroid);
  }

  private void updateMessageCodeButton(long wait) {
    // Zero or negative time left ends the countdown: the button is restored and the timer is
    // stopped.
    if (wait <= 0) {
      getMessageCodeBtn.setEnabled(true);
      getMessageCodeBtn.setText(getResources().getString(
          R.string.get_message_code));
      timer.cancel();
    } else {
      String str = getResources().getString(R.string.re_get_message_code);
      getMessageCodeBtn.setText(String.format(str, wait / 1000));
    }
  }

  public void onFinishClicked(View view) {
    progressDialog.setMessage(getResources().getString(R.string.is_binding));
    progressDialog.show();
    // Reads both fields as they are at the moment of the tap.
    String phoneNo = inputPhoneText.getText().toString();
    String messageCode = inputMessageCodeText.getText().toString();
    BindPhoneNoTask task = new BindPhoneNoTask(phoneNo, messageCode,
        isWebNotify, isClientNotify) {
      @Override
      protected void onFailed(Exception e) {
        onBindFailed(e);
      }

      @Override
      protected void onSucceed(Integer result) {
        onBindSucceed(result);
      }
    };
    task.execute();
  }

  private void onBindFailed(Exception e) {
    if (e != null) {
      e.printStackTrace();
    }
    progressDialog.dismiss();
    UIUtilities.showToast(this, R.string.bind_err);
  }

  /**
   * Masks the middle four digits of an 11-digit number, so 12345678901 becomes 123****8901. A
   * null, empty or other-length value is returned unchanged.
   */
  private String encodePhoneNo(String phoneNo) {
    String encodeNo = phoneNo;
    if (!TextUtils.isEmpty(phoneNo) && phoneNo.length() == PHONE_NO_NUM) {
      encodeNo = phoneNo.substring(0, 3) + "****" + phoneNo.substring(7);
    }
    return encodeNo;
  }

  private void onBindSucceed(int result) {
    progressDialog.dismiss();
    // 0 means the number is bound: the caller gets the masked number plus the unchanged notify
    // flags as an OK result.
    if (result == 0) {
      String phoneNo = inputPhoneText.getText().toString();
      phoneNo = encodePhoneNo(phoneNo);
      Intent intent = new Intent();
      intent.putExtra("extra_phone_no", phoneNo);
      intent.putExtra("extra_is_client_notify", isClientNotify);
      intent.putExtra("extra_is_web_notify", isWebNotify);
      setResult(RESULT_OK, intent);
      finish();
    } else {
      int strId;
      // Codes -1 to -6 map to specific messages, and any other code gets the generic bind error.
      switch (result) {
        case -1:
          strId = R.string.bind_err_expire_out;
          break;
        case -2:
          strId = R.string.bind_err_no_msg_code;
          break;
        case -3:
          strId = R.string.bind_err_wrong_phone_no;
          break;
        case -4:
          strId = R.string.bind_err_wrong_msg_code;
          break;
        case -5:
          strId = R.string.bind_err_today_fail_times_to_much;
          break;
        case -6:
          strId = R.string.bind_err_msg_code_already_used;
          break;
        default:
          strId = R.string.bind_err;
      }
      UIUtilities.showToast(this, strId);
    }
  }
}
