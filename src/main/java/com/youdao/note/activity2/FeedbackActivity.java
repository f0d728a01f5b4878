/*
 * Shows the feedback layout with its title and an up arrow; pressing up hides the soft keyboard
 * and closes the screen.
 */
package com.youdao.note.activity2;

import android.os.Bundle;
import android.view.MenuItem;

import com.youdao.corp.R;
import com.youdao.note.utils.UIUtilities;

public class FeedbackActivity extends LockableActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity2_feedback);
        setYNoteTitle(getString(R.string.menu_title_feedback));
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The keyboard is hidden before finish so it does not stay up once the screen
                // closes.
                UIUtilities.hideSoftKeyboard(this);
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
