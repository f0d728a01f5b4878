/*
 * Hosts MailSelectionFragment in a layout with an up button and, when the base activity creates no
 * dialog for an id, asks that fragment to build one.
 */
package com.youdao.note.activity2;

import android.app.Dialog;
import android.os.Bundle;

import com.youdao.corp.R;
import com.youdao.note.fragment.MailSelectionFragment;

public class MailSelectionActivity extends LockableActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mail_selection_activity);
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        // The base class's dialogs take priority. Null is returned if neither it nor the fragment
        // provides a dialog, or if the fragment is not attached.
        Dialog dialog = super.onCreateDialog(id, args);
        if (dialog == null) {
            MailSelectionFragment mailFragment = (MailSelectionFragment)getFragmentManager().findFragmentById(R.id.fragment_mail_selection);
            if (mailFragment != null)
                dialog = mailFragment.onCreateDialog(id, args);
        }
        return dialog;
    }

}
