package com.youdao.note.broadcast;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.youdao.note.activity2.TodoAlarmActivity;
import com.youdao.note.utils.AlarmUtils;

public class TodoReceiver extends YNoteReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);

        if (mYNote.isEverLogin() && !mYNote.isLogin()) {
            return;
        }
        if (intent == null)
            return;
        if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())) {
            Li(intent.getStringExtra(TelephonyManager.EXTRA_STATE));
            if (TelephonyManager.EXTRA_STATE_IDLE.equals(intent
                    .getStringExtra(TelephonyManager.EXTRA_STATE))) {
                wakeAllWaitALarm(context);
            }
        } else {
            handleTodo(intent, context);
        }
    }

    /**
     * Polls at most one queued intent for each idle broadcast, so any further queued intents wait
     * for a later idle event.
     */
    private void wakeAllWaitALarm(Context context) {
        Intent intent = AlarmUtils.pollTodoIntent();
        if (intent != null) {
            handleTodo(intent, context);
        }
    }

    /**
     * Does nothing when the resource id is missing or empty. The foreground flag is read again on
     * each call, so a replayed intent carries the state at replay time.
     */
    private void handleTodo(Intent intent, Context context) {
        String rs = intent.getStringExtra("resourceid");
        if (!TextUtils.isEmpty(rs)) {
            Li("handle todo : ", rs);
            Intent sendIntent = new Intent(mYNote, TodoAlarmActivity.class);
            sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            sendIntent.putExtra("resourceid", rs);
            sendIntent.putExtra("noteid", intent.getStringExtra("noteid"));
            // Falls back to the current time when the alarm time extra is absent.
            long alarm_time = intent.getLongExtra("todo_alarm_time", System.currentTimeMillis());
            sendIntent.putExtra("todo_alarm_time", alarm_time);
            sendIntent.putExtra("ynote_fore_ground", mYNote.isAppForeground());
            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // Re-checks the call state here rather than trusting the broadcast, because this path
            // also serves plain alarm intents that carry no phone state.
            if (tm.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
                mYNote.startActivity(sendIntent);
            } else {
                AlarmUtils.offerTodoIntent(sendIntent);
            }
        }
    }

}
