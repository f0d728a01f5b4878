/*
 * Starts a sync after a note save completes. The sync starts only when the cookie is not invalid
 * and a user is logged in.
 */
package com.youdao.note.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.youdao.note.YNoteApplication;
import com.youdao.note.service.SyncService;

public class NoteSaveReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (BroadcastIntent.ACTION_SAVE_NOTE_COMPLETED.equals(action)) {
            // This class extends BroadcastReceiver directly rather than YNoteReceiver, so it
            // fetches the application itself.
            YNoteApplication mYNote = YNoteApplication.getInstance();
            if (!mYNote.isInvalidYNoteCookie()) {
                if (mYNote.isLogin()) {
                    // Uses the application context so that the service start does not depend on
                    // the receiver's short-lived context, and the boolean extra marks this sync as
                    // one triggered by a save.
                    Intent syncService = new Intent(context.getApplicationContext(),
                            SyncService.class).setAction("com.youdao.note.service.sync");
                    syncService.putExtra("is_synce_for_save_note", true);
                    context.getApplicationContext().startService(syncService);
                }
            }

        }
    }

}
