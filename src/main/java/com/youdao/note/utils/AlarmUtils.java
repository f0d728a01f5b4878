package com.youdao.note.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.text.TextUtils;

import com.youdao.note.YNoteApplication;
import com.youdao.note.broadcast.TodoReceiver;

import java.io.IOException;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.Queue;

public class AlarmUtils {
    /**
     * Repeat types read by getNextTime; NONE and any unlisted value produce -1 there.
     */
    public interface AlarmType {
        public static final int NONE = -1;
        public static final int ONCE = 0;
        public static final int DAY = 1;
        public static final int WEEK = 2;
        public static final int MONTH = 3;
        public static final int YEAR = 4;
        public static final int CUSTOM = 5; // 自定义
    }

    private static final String TAG = "AlarmUtils";

    /**
     * Same value that getNextTime returns for NONE and unknown types.
     */
    public static final int INVALIDATE_TIME = -1;

    /**
     * stopPlay runs this many seconds after startPlay, through the KILLER message.
     */
    private static final int ALARM_TIMEOUT_SECONDS = 4;
    /**
     * Read by Vibrator as wait 800 ms, vibrate 150 ms, pause 400 ms, vibrate 130 ms; startPlay
     * plays it once (repeat index -1).
     */
    private static final long[] sVibratePattern = new long[] {800, 150, 400, 130};

    /**
     * Message code that mHandler turns into a stopPlay call.
     */
    private static final int KILLER = 1000;

    /**
     * Non-null from startPlay until stopPlay, which releases it and sets it back to null.
     */
    private static MediaPlayer mMediaPlayer;

    private static Vibrator mVibrator;

    private static PowerManager.WakeLock sCpuWakeLock;

    /**
     * Bound to the main Looper: the class may first be loaded on a worker thread (a note's todos
     * are persisted while the note is saved in the background).
     */
    private static Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
            case KILLER:
                stopPlay();
                break;
            }
        }
    };

    /**
     * FIFO of intents filled by offerTodoIntent and drained one at a time by snoozeNext.
     */
    private static Queue<Intent> sWaiteTodoIntents = new LinkedList<Intent>();
    private static Handler sHandler = new Handler(Looper.getMainLooper());

    public static void setWakeUpAlarm(long when, PendingIntent pi) {
        AlarmManager manager = getAlarmManager();
        setWakeUpAlarm(manager, when, pi);
    }

    public static void cancelAlarm(PendingIntent pi) {
        AlarmManager manager = getAlarmManager();
        cancelAlarm(manager, pi);
    }

    /**
     * Builds the number from up to 9 digits read from the end of id, kept in reverse order:
     * "ab12cd345" gives 54321. An empty or null id, or one with no digits, returns the default.
     */
    public static int computeRequestIdFromResourceId(String id, int defalut) {
        if (!TextUtils.isEmpty(id)) {
            StringBuilder idString = new StringBuilder();
            int count = 0;
            // Nine digits at most give at most 999,999,999, which fits in an int.
            for (int i = id.length() - 1; count < 9 && i >=0; i--) {
                if (Character.isDigit(id.charAt(i))) {
                    idString.append(id.charAt(i));
                    count++;
                }
            }
            // No digits leaves an empty string, Integer.valueOf throws, and the catch keeps the
            // default.
            try {
                defalut = Integer.valueOf(idString.toString());
            } catch (Exception e) {
            }
        }
        return defalut;
    }

    /**
     * month is zero-based as in Calendar, and the millisecond field keeps the value it had when
     * the Calendar was created.
     */
    public static long getTime(int year, int month, int day, int hour, int minute, int second) {
        Calendar cln = Calendar.getInstance();
        cln.set(year, month, day, hour, minute, second);
        return cln.getTimeInMillis();
    }

    /**
     * Returns the first occurrence of a repeating alarm that is not earlier than now; interval is
     * read only for CUSTOM. ONCE returns start as given, even if it is already past.
     */
    public static long getNextTime(long start, long interval, int type) {
        Calendar cal  = Calendar.getInstance();
        cal.setTimeInMillis(start);
        long cur = System.currentTimeMillis();
        switch (type) {
        case AlarmType.NONE:
            start = -1;
            break;
        case AlarmType.ONCE:
            break;        
        case AlarmType.DAY:
            start = compute(start, AlarmManager.INTERVAL_DAY, cur);
            break;
        case AlarmType.WEEK:
            start = compute(start, AlarmManager.INTERVAL_DAY * 7, cur);
            break;
        // Calendar.add clamps the day of month: Jan 31 becomes Feb 28 (or 29) and following steps
        // keep that day. After 1200 steps the loop stops even if the time is still in the past.
        case AlarmType.MONTH:
            //用户设置的时间可能比当前时间小很多，所以此处最多得算100年(合计1200个月)
            for (int i = 0; i < 1200 && cal.getTimeInMillis() < cur; i++) {
                cal.add(Calendar.MONTH, 1);
            }
            start = cal.getTimeInMillis();
            break;
        // Same stepping one year at a time, capped at 100 steps; Feb 29 steps to Feb 28.
        case AlarmType.YEAR:
          //用户设置的时间可能比当前时间小很多，所以此处最多得算100年(合计100年)
            for (int i = 0; i < 100 && cal.getTimeInMillis() < cur; i++) {
                cal.add(Calendar.YEAR, 1);
            }
            start = cal.getTimeInMillis();
            break;
        // CUSTOM steps by the caller's interval in milliseconds.
        case AlarmType.CUSTOM:
            start = compute(start, interval, cur);
            break;
            default:
                start = -1;
                break;
        }
        return start;
    }

    /**
     * Moves start forward by whole intervals to the first slot at or after cur; a start after cur
     * is returned unchanged. Example: start 1000, interval 300, cur 2000 gives pass 3 with
     * remainder 100, so 1000 + 4 × 300 = 2200.
     */
    private static long compute(long start, long interval, long cur) {
        if (start <= cur) {
            long pass = (cur - start) / interval;
            // When cur falls exactly on a slot, that slot is cur itself.
            if ((cur - start) % interval == 0) {
                start = cur;
            } else {
                start += (pass + 1) * interval;
            }
        }
        return start;
    }

    private static AlarmManager getAlarmManager() {
        return (AlarmManager) YNoteApplication.getInstance().getSystemService(Context.ALARM_SERVICE);
    }

    private static void setWakeUpAlarm(AlarmManager am, long when, PendingIntent pi) {
        am.set(AlarmManager.RTC_WAKEUP, when, pi);
    }

    private static void setWakeUpRepeatingAlarm(AlarmManager am, long when, long interval, PendingIntent pi) {
        am.setRepeating(AlarmManager.RTC_WAKEUP, when, interval, pi);
    }

    private static void cancelAlarm(AlarmManager am, PendingIntent pi) {
        am.cancel(pi);
    }


    /**
     * A null context does nothing. Sound and vibration are decided separately, so vibrate mode
     * gives vibration without sound.
     */
    public static void startPlay(Context context) {
        if (context == null) {
            return ;
        }
        // An existing vibrator means one is already running, so it is not restarted.
        if (mVibrator == null && isVibrator(context)) {
            mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            mVibrator.vibrate(sVibratePattern, -1);
        }
        try {
            // The default notification sound plays once on the ring stream; any failure is logged
            // and swallowed, and the stop timer is still armed.
            if (mMediaPlayer == null && !isSilient(context)) {
                // play RingTone
                Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                mMediaPlayer = new MediaPlayer();
                mMediaPlayer.setDataSource(context, alert);
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
                mMediaPlayer.setLooping(false);
                mMediaPlayer.prepare();
                mMediaPlayer.start();
            }
        } catch (Exception e) {
            L.e(TAG, "Start ringtone", e);
        }
        // Each call queues one more KILLER message; the first one to run calls stopPlay, which
        // removes the rest.
        enableKiller();
    }

    /**
     * Works when nothing is playing: it only clears the fields and removes pending KILLER
     * messages.
     */
    public static void stopPlay() {
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
            mMediaPlayer.reset();
            mMediaPlayer.release();
        }
        // Clearing the field lets the next startPlay create a new player.
        mMediaPlayer = null;
        if (mVibrator != null) {
            mVibrator.cancel();
            mVibrator = null;
        }
        disableKiller();
    }

    /**
     * True in both silent and vibrate modes, so sound plays only in normal ringer mode.
     */
    private static boolean isSilient(Context context) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int ringerMode = am.getRingerMode();
        return ringerMode == AudioManager.RINGER_MODE_SILENT || ringerMode == AudioManager.RINGER_MODE_VIBRATE;
    }

    /**
     * Vibrate mode always vibrates; normal mode vibrates only if the vibrate setting is ON; silent
     * mode only if it is ONLY_SILENT; any other mode does not.
     */
    private static boolean isVibrator(Context context) {
        boolean doVibrate = false;
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int ringerMode = am.getRingerMode();
        if (ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
            doVibrate = true;
        } else {
            int vibeSetting = am.getVibrateSetting(0);
            switch (ringerMode) {
            case AudioManager.RINGER_MODE_NORMAL:
                if (vibeSetting == AudioManager.VIBRATE_SETTING_ON) {
                    doVibrate = true;
                } else {
                    doVibrate = false;
                }
                break;

            case AudioManager.RINGER_MODE_SILENT:
                if (vibeSetting == AudioManager.VIBRATE_SETTING_ONLY_SILENT) {
                    doVibrate = true;
                } else {
                    doVibrate = false;
                }
                break;

            default:
                doVibrate = false;
                break;
            }
        }
        return doVibrate;
    }

    private static void setDataSourceFromResource(Resources resources, MediaPlayer player, int res) throws IOException {
        AssetFileDescriptor afd = resources.openRawResourceFd(res);
        if (afd != null) {
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
        }
    }

    private static void enableKiller() {
        mHandler.sendMessageDelayed(mHandler.obtainMessage(KILLER), ALARM_TIMEOUT_SECONDS * 1000);
    }

    private static void disableKiller() {
        mHandler.removeMessages(KILLER);
    }

    /**
     * Nothing happens while a lock is still held or while the screen is on.
     */
    public static void acquireCpuWakeLock(Context context) {
        if (sCpuWakeLock == null || !sCpuWakeLock.isHeld()) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (!pm.isScreenOn()) { // no need to lock when screen is on
                // ACQUIRE_CAUSES_WAKEUP turns the screen on when acquired, and ON_AFTER_RELEASE
                // keeps it on briefly after release.
                sCpuWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, TAG);
                // The 5000 ms timeout releases the lock by itself, so no release call is needed.
                sCpuWakeLock.acquire(5000);
            }
        }
    }

    public static void offerTodoIntent(Intent todo) {
        sWaiteTodoIntents.offer(todo);
    }

    /**
     * Returns null once the queue is empty.
     */
    public static Intent pollTodoIntent() {
        return sWaiteTodoIntents.poll();
    }

    /**
     * After time milliseconds on the main thread, one queued intent is taken and sent; nothing is
     * sent if the queue is empty by then.
     */
    public static void snoozeNext(long time) {
        sHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent i = AlarmUtils.pollTodoIntent();
                if (i != null) {
                    i.setClass(YNoteApplication.getInstance(), TodoReceiver.class);
                    YNoteApplication.getInstance().sendBroadcast(i);
                }
            }
        }, time);
    }

}
