/*
 * Acts as an invisible pass-through screen: it applies a translucent theme, asks the application
 * to handle unsaved notes, hides any action bar, logs the incoming data URI, launches the main
 * note app and finishes itself at once.
 */
package com.youdao.note.activity2;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.youdao.note.utils.L;
import com.youdao.note.utils.LaunchUtils;

public class YNoteBrowserEntry extends YNoteActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that the window is created translucent.
        super.setTheme(android.R.style.Theme_Translucent_NoTitleBar);
        super.onCreate(savedInstanceState);

        mYNote.handleUnSavedNotes();
        try {
            if (getActionBar() != null) {
                getActionBar().hide();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        dispatchIntent();
        finish();
    }

    private void dispatchIntent() {
        Intent intent = getIntent();
        Uri uri = intent.getData();
        if (null != uri) {
            L.d(this, uri.toString());
        }
        LaunchUtils.launchYoudaoNote(this, true);
    }

}
