/*
 * Shows a fullscreen splash screen with a two-second countdown, then opens MainActivity once any
 * first-run work has finished. onCreate checks whether the app may be used (a usage warning
 * already shown, or a full license), then queues MSG_PERMISSION_CHECKED. The handler for that
 * message sends start-up logs, may start default-note generation in the background, and tries to
 * start the countdown. mPendingCount counts unfinished background jobs; startCountDown and
 * launchMainIfReady both wait for it to reach zero, and flags make each of them act at most once.
 * The end of the countdown, a tap on the countdown view, or certain activity results call
 * launchMainIfReady.
 */
package com.youdao.note.activity2;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.youdao.corp.R;
import com.youdao.note.LogRecorder;
import com.youdao.note.YNoteApplication;
import com.youdao.note.log.LogReporter;
import com.youdao.note.log.LogType;
import com.youdao.note.logic.AppUseWarningHelper;
import com.youdao.note.push.XiaomiPushManager;
import com.youdao.note.utils.L;
import com.youdao.note.utils.NeteaseExchangeUtils;
import com.youdao.note.utils.StringUtils;
import com.youdao.note.utils.note.DefaultNoteGenerator;

import java.util.concurrent.atomic.AtomicInteger;

public class SplashActivity extends Activity{
	
	private YNoteApplication mYNote;
	
	private Bitmap bm;
	
	/**
	 * Set once the splash views are wired up; startCountDown does nothing until it is true, so a
	 * failed showSplashScreen means no countdown ever runs.
	 */
	private boolean isSplashShowed;
	
	/**
	 * Number of background jobs still running; it must be zero before the countdown starts or
	 * MainActivity opens.
	 */
	private final AtomicInteger mPendingCount;
	/**
	 * These two flags make the countdown start once and MainActivity start once, even when both a
	 * tap and the timer's onFinish reach launchMainIfReady.
	 */
	private boolean isCountDownReady;
	private boolean isLaunchMainAlready;
	
	private MyCountDownTimer countDownTimer;
	private TextView countDownView;
	private TextView seniorRmAdView;
	
	private static final int MSG_PERMISSION_CHECKED = 1000;
	
	/**
	 * dispatchMessage is overridden, so messages are handled here directly. The handler is bound
	 * to the constructing thread's looper, so a sent message runs only after the current callback
	 * (onCreate) has returned, by which time showSplashScreen has set isSplashShowed.
	 */
	private Handler mEventHandler = new Handler() {
		
		@Override
		public void dispatchMessage(final Message msg) {
			switch(msg.what) {
				case MSG_PERMISSION_CHECKED:
					if (mYNote.isLogin() && mYNote.isFullLicense()) {
						XiaomiPushManager.getInstance().registerIfNeed(SplashActivity.this);
					}
					final LogRecorder mLogRecorder = mYNote.getLogRecorder();
					final LogReporter logReporter = LogReporter.getInstance();
					if (!mYNote.isFirstStartReported()) {
						mLogRecorder.firstStartReport();
						logReporter.addLog(LogType.ACTION, "FirstStart");
					}
					// The Active log is sent 5 seconds later from a new main-thread handler;
					// nothing cancels it if the splash closes first.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							mLogRecorder.checkFirstLaunchReport();
							logReporter.addLog(LogType.ACTION, "Active");
						}
					}, 5000);
					// Note generation is started first so that mPendingCount is already raised
					// when startCountDown checks it; otherwise the timer could start while notes
					// are still being written.
					generateDefaultNotesIfNeed();
					startCountDown();
					break;
				default:
					break;
			}
		}
	};
	
	public SplashActivity() {
		mYNote = YNoteApplication.getInstance();
		isSplashShowed = false;
		mPendingCount = new AtomicInteger(0);
		isCountDownReady = false;
		isLaunchMainAlready = false;
	}

	public static int getActivitiesInCurrentRunningTasks(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Reads only the top task; a count other than 1 means the splash was started on top of
        // activities already in that task.
        int count = manager.getRunningTasks(1).get(0).numActivities;
        L.d(context, "manager.getRunningTasks(1).get(0).numActivities=" + count);
        return count;
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is set, and here before super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash_screen);
		doCheckProcess();
		showSplashScreen();
		NeteaseExchangeUtils.reportYnoteActiveIfNeed();
	}
	
	private void doCheckProcess() {

		boolean isAllowToUserApp = mYNote.isShowWarningDialogAlready() || mYNote.isFullLicense();
		// When the app is usable and the task already holds other activities, the splash closes
		// without a countdown. finish is posted so that it runs after onCreate has returned.
		if (isAllowToUserApp && getActivitiesInCurrentRunningTasks(this) != 1) {
			final Handler handler = new Handler();
			handler.post(new Runnable() {
	            @Override
	            public void run() {
	            	finish();
	            }
	        });
			return;
		} 
		// Without a license or a shown warning, the start-up work waits for the user to accept the
		// dialog; refusing closes the splash.
		if (!isAllowToUserApp) {
			AppUseWarningHelper appUseWarningHelper = new AppUseWarningHelper(this);
			appUseWarningHelper.showAppUseWarningDialog(new AppUseWarningHelper.ActionListener() {
				
				@Override
				public void onRefuse() {
					finish();
				}
				
				@Override
				public void onAccept() {
					checkSystemPermissions();
					NeteaseExchangeUtils.reportYnoteActiveIfNeed();
				}
			});
		} else {
			checkSystemPermissions();
		}
	}
	
	@Override
    public void onResume() {
        super.onResume();
        if(YNoteApplication.getInstance().uMengLogEnabled()){
        	MobclickAgent.onPageStart(this.getClass().getName());
        	MobclickAgent.onResume(this);
        }
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	if(YNoteApplication.getInstance().uMengLogEnabled()){
    		MobclickAgent.onPageEnd(this.getClass().getName());
        	MobclickAgent.onPause(this);
    	}
    }
	
	@Override
	public void onDestroy(){
		// Cancelling the timer keeps onFinish from launching MainActivity after the splash is
		// gone.
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
		if(bm != null && !bm.isRecycled())
			bm.recycle();
		super.onDestroy();
	}

	protected void showSplashScreen() {
        try {
        	countDownView = (TextView )findViewById(R.id.count_down_textview);
        	final LogRecorder logRecorder = mYNote.getLogRecorder();
        	final LogReporter logReporter = LogReporter.getInstance();
    		// A tap skips the rest of the countdown. If jobs are still pending, launchMainIfReady
    		// does nothing, and the later startCountDown call from the finished job starts a fresh
    		// timer, because isCountDownReady is still false.
    		countDownView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					logRecorder.addTime("ScreenAdCloseTimes");
					logReporter.addLog(LogType.ACTION, "ScreenAdClose");
					if (countDownTimer != null) {
						countDownTimer.cancel();
					}
					launchMainIfReady();
				}
			});
    		seniorRmAdView = (TextView )findViewById(R.id.senior_rm_ad);
    		seniorRmAdView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
            isSplashShowed = true;
        } catch (Exception e) {
        	//不影响主流程
            L.e(e, "showSplashScreen failed");
            // No countdown will run here; MainActivity is opened directly only with a full
            // license.
            if (mYNote.isFullLicense()) {
            	launchMainIfReady();
			}
        }
	}

	/**
	 * @return void 
	 * @Description: 显示倒计时
	 */
	private synchronized void startCountDown() {
		// Called both by the permission message and by the notes task when it completes. For
		// example, with one notes job pending, the first call sees a count of 1 and skips; the
		// completion call, after the count drops to 0, starts the 2000 ms timer with 1000 ms
		// ticks.
		if (isSplashShowed && mPendingCount.get() == 0 && !isCountDownReady) {
			long countDownTime = 2000L;
			countDownTimer = new MyCountDownTimer(countDownTime, 1000L);
			countDownTimer.start();
			isCountDownReady = true;
		}
	}
	
	
	
	private void generateDefaultNotesIfNeed() {
        // Default notes are made only on a first run: no app version recorded, never logged in,
        // and not generated before. A failed generation still lowers the count so the splash can
        // continue, but it leaves the done flag unset.
        if (TextUtils.isEmpty(mYNote.getLastUsedAppVersion()) && !mYNote.isEverLogin() 
                && !mYNote.isDefaultNotesGenAlready()) {
            mPendingCount.incrementAndGet();
            new AsyncTask<Void, Integer, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    DefaultNoteGenerator generator = new DefaultNoteGenerator();
                    return generator.generateDefaultNotes();
                }
                @Override
                protected void onPostExecute(Boolean result) {
                    if (result) {
                        mYNote.markDefaultNotesGenDone();
                    }
                    mPendingCount.decrementAndGet();
                    startCountDown();
                }
            }.execute();
        }
    }
	
	private synchronized void launchMainIfReady() {
		// The synchronized method and the launched flag together keep a tap and the timer's
		// onFinish from both starting MainActivity.
		if (mPendingCount.get() == 0 && !isLaunchMainAlready) {
			isLaunchMainAlready = true;
			Intent newIntent = new Intent(SplashActivity.this, MainActivity.class);
			startActivity(newIntent);
			finish();
		}
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        	// Both request codes fall through to the same launch attempt.
        	case 83:
            case 51:
                launchMainIfReady();
        }
    }
	
	private void checkSystemPermissions() {
		mEventHandler.sendEmptyMessage(MSG_PERMISSION_CHECKED);
	}
	
	class MyCountDownTimer extends CountDownTimer {

		public MyCountDownTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			if (countDownView != null) {
				// Shows whole seconds left, rounded down; for example, 1998 ms left shows 1.
				countDownView.setText(StringUtils.formatString(R.string.splash_count_down_text, millisUntilFinished / 1000));
			}
		}
		
		@Override
		public void onFinish() {
			countDownView.setText(StringUtils.formatString(R.string.splash_count_down_text, 0));
			launchMainIfReady();
		}

	}

}
