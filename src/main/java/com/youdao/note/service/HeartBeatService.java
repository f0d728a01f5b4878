/*
 * Sends a background beat request to the server at most once per calendar day, and retries every
 * 15 minutes until one succeeds. beat compares the day of the stored last-beat time with today and
 * starts this service with the beat action only when today is later. onHandleIntent runs the
 * request synchronously on the worker thread. Success stores the current time as the last beat
 * time. Failure sets a wake-up alarm that delivers the same action again.
 */
package com.youdao.note.service;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.youdao.note.YNoteApplication;
import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.AlarmUtils;
import com.youdao.note.utils.network.NetworkUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Check if it is needed to send beat
 * Send beat every day
 * If fail, try again after 15 mins
 */
public class HeartBeatService extends YNoteIntentService {
    private static final String sHeartBeat = "HeartBeatService.HeartBeat";
    /**
     * Retry delay in milliseconds: 1000 * 60 * 15 = 900000, which is 15 minutes.
     */
    private static long sTryInterval = 1000*60*15;

    /**
     * Starts the service if no beat was sent today.
     * @return whether the service was started
     */
    public static boolean beat(YNoteApplication ynote, Context context) {
        String lastTime = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).
                format(new Date(ynote.getLastHeartBeatTime()));
        String nowTime = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).
                format(new Date(System.currentTimeMillis()));
        boolean beat = false;
        // Zero-padded year-month-day strings sort in the same order as the days they format, so a
        // later day compares greater. The same day gives 0, and nothing is started.
        if(nowTime.compareTo(lastTime) > 0) {
            Intent intent = new Intent(context, HeartBeatService.class);
            intent.setAction(sHeartBeat);
            context.startService(intent);
            beat = true;
        }
        return beat;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Li(intent);
        if(intent == null) {
            return;
        }
        if(sHeartBeat.equals(intent.getAction())) {
            launchHeartBeatTask();
        }
    }

    private void launchHeartBeatTask() {
        HeartBeat beat = new HeartBeat();
        // Runs the request on this worker thread, so isSucceed is already final when it is read
        // below.
        beat.syncExecute();
        if(beat.isSucceed()) {
            mYNote.setLastHeartBeatTime(System.currentTimeMillis());
        } else {
            tryAgain();
        }
    }

    private void tryAgain() {
        Li("set alarm for another try");
        Intent intent = new Intent(this, HeartBeatService.class);
        intent.setAction(sHeartBeat);
        // The fixed request code and the identical intent give the same PendingIntent on every
        // failed attempt.
        PendingIntent pi = PendingIntent.getService(this, sHeartBeat.hashCode(), intent, 0);
        AlarmUtils.setWakeUpAlarm(System.currentTimeMillis()+sTryInterval, pi);
    }

    private static class HeartBeat extends FormPostHttpRequest<Boolean> {

        public HeartBeat() {
            super(NetworkUtils.getYNoteMAPI("ilogrpt", "put",
                    new String[]{"category", "background"}), false);
        }

    }
}
