/*
 * Builds one YNoteFragment from the intent and places it in R.id.container. onCreate registers a
 * sync bar delegate, hides the add-note floater, and then sets up the content fragment, in that
 * order. After the activity is recreated, the fragment already in the container is reused, and the
 * newly built one is discarded. Opening a folder can start the reading-password activity, and
 * onActivityResult closes this activity unless that check returns RESULT_OK. mTargetFragment is
 * the fragment that receives back and home presses.
 */
package com.youdao.note.activity2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.youdao.corp.R;
import com.youdao.note.activity2.delegate.SyncbarDelegate;
import com.youdao.note.data.YDocEntryMeta;
import com.youdao.note.fragment.YDocBrowserFragment;
import com.youdao.note.fragment.YDocEncryFilterBrowserFragment;
import com.youdao.note.fragment.YDocFileMoveFragment;
import com.youdao.note.fragment.YNoteFragment;
import com.youdao.note.ui.AddNoteFloater;
import com.youdao.note.utils.L;
import com.youdao.note.utils.note.YdocUtils;

/**
 * Hosts the fragment chosen by the intent action: a YDocFileMoveFragment to move entries, a
 * YDocBrowserFragment for a folder, a YDocEncryFilterBrowserFragment for a tag or the favorites.
 * Back and home presses go to that fragment first.
 */
public class NotesListActivity extends LockableActivity {
    public static final String EXTRA_SELECT_FOLDER_FILTER = "select_folder_filter";
    public static final String EXTRA_DIRECTORY = "directory";
    public static final String EXTRA_TITLE = "title";
    /**
     * Its value matches the literal "justSelect" key that dispatchMove reads and writes.
     */
    public static final String EXTRA_SELECT = "justSelect";
    public static final String EXTRA_NOTEBOOK_GROUP = "noteBook_group";
    public static final String ACTION_OPEN_MY_COLLECTION = "action_open_my_collection";
    public static final String ACTION_OPEN_MY_SHARED = "action_open_my_shared";
    public static final String ACTION_OPEN_FAVORITE = "action_open_favorite";
    public static final String ACTION_OPEN_TAG = "action_open_tag";
    public static final String ACTION_INNER_OPEN_FOLDER = "action_open_folder";
    public static final String ACTION_OUTER_OPEN_RESOURCE_FOLDER = "com.youdao.note.action.notebook_group";
    public static final String ACTION_MOVE_ENTRIES = "action_move_entries";
    public static final String ACTION_MOVE = "action_move";


    /**
     * Stays null only when no fragment was built or restored, in which case the activity finishes.
     */
    private YNoteFragment mTargetFragment;
    private AddNoteFloater mAddNoteFloater;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        L.d(this, "NotesListActivity created.");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity2_notes_list);
        // Home presses are routed in onOptionsItemSelected.
        getActionBar().setDisplayHomeAsUpEnabled(true);

        initDelegate();
        initAddNoteFloater();
        initContentFragment();
    }

    /**
     * ACTION_MOVE, ACTION_MOVE_ENTRIES, ACTION_INNER_OPEN_FOLDER, ACTION_OPEN_TAG and
     * ACTION_OPEN_FAVORITE produce a fragment. Any other action finishes the activity.
     */
    private void initContentFragment() {
        Intent intent = getIntent();
        String action = intent.getAction();
        if (ACTION_MOVE.equals(action)) {
            mTargetFragment = dispatchMove(intent);
        } else if (ACTION_MOVE_ENTRIES.equals(action)) {
            mTargetFragment = dispatchMoveEntries(intent);
        } else if (ACTION_INNER_OPEN_FOLDER.equals(action)) {
            mTargetFragment = dispatchOpenFolder(intent);
        } else if (ACTION_OPEN_TAG.equals(action)) {
            // The tag id gets a "dummy_tag_" prefix; for example, EXTRA_DIRECTORY "work" becomes
            // "dummy_tag_work".
            mTargetFragment = dispatchBrowse(new YDocEncryFilterBrowserFragment(),
                    "dummy_tag_" + intent.getStringExtra(EXTRA_DIRECTORY), intent.getStringExtra(EXTRA_TITLE));
        } else if (ACTION_OPEN_FAVORITE.equals(action)) {
            // Favourites use a fixed id, and their title is resolved from that id instead of taken
            // from the intent.
            mTargetFragment = dispatchBrowse(new YDocEncryFilterBrowserFragment(),
                    "dummy_favorite_id", YdocUtils.resolveDirEntryTitle("dummy_favorite_id"));
        }

        // On recreation the container already holds the restored fragment, and adding the new one
        // would stack a second fragment on top of it.
        YNoteFragment restoredFragment = (YNoteFragment) getFragmentManager().findFragmentById(R.id.container);
        if (restoredFragment != null) {
            mTargetFragment = restoredFragment;
        } else if (mTargetFragment != null) {
            getFragmentManager().beginTransaction().add(R.id.container, mTargetFragment).commit();
        } else {
            // 未知action
            finish();
        }
    }

    private void initAddNoteFloater() {
        mAddNoteFloater = (AddNoteFloater) findViewById(R.id.add_note_floater);
        mAddNoteFloater.setVisibility(View.GONE);
    }

    private YNoteFragment dispatchMove(Intent intent) {
        YDocFileMoveFragment target = new YDocFileMoveFragment();
        Bundle bundle = new Bundle();
        YNoteFragment targetFragment = new YDocFileMoveFragment();
        // EXTRA_DIRECTORY is passed on as the id of the entry being moved, and justSelect defaults
        // to false.
        bundle.putString("moved_entry_id", intent.getStringExtra(EXTRA_DIRECTORY));
        bundle.putBoolean("justSelect", intent.getBooleanExtra("justSelect", false));
        targetFragment.setArguments(bundle);
        return targetFragment;
    }

    private YNoteFragment dispatchMoveEntries(Intent intent) {
        YNoteFragment targetFragment = new YDocFileMoveFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean(EXTRA_SELECT, intent.getBooleanExtra(EXTRA_SELECT, false));
        // The folder filter is passed on as it came; it is null when the intent has none.
        bundle.putSerializable(EXTRA_SELECT_FOLDER_FILTER, intent.getSerializableExtra(EXTRA_SELECT_FOLDER_FILTER));
        targetFragment.setArguments(bundle);
        return targetFragment;
    }

    /**
     * Shows the folder EXTRA_DIRECTORY under EXTRA_TITLE, asking for the reading password first
     * when it is encrypted.
     */
    private YNoteFragment dispatchOpenFolder(Intent intent) {
        String dirId = intent.getStringExtra(EXTRA_DIRECTORY);
        // The password activity is only started here; the fragment is still built and added, and a
        // non-OK result later finishes the activity.
        verifyPasswordIfNeeded(mDataSource.getYDocEntryById(dirId));
        return dispatchBrowse(new YDocBrowserFragment(), dirId, intent.getStringExtra(EXTRA_TITLE));
    }

    /**
     * The folder or dummy id is also the page name, so entries opened from a tag are logged as such.
     */
    private YNoteFragment dispatchBrowse(YNoteFragment targetFragment, String dirId, String title) {
        Bundle bundle = new Bundle();
        bundle.putString(YDocBrowserFragment.DIRECTORY_ID, dirId);
        bundle.putString(YDocBrowserFragment.DIRECTORY_TITLE, title);
        bundle.putString(YDocBrowserFragment.PAGE_NAME, dirId);
        targetFragment.setArguments(bundle);
        return targetFragment;
    }

    private void initDelegate() {
        SyncbarDelegate syncDelegate = new SyncbarDelegate();
        addDelegate(syncDelegate);
    }

    /**
     * Asks for the reading password when the entry or any ancestor up to the root is encrypted.
     * Request code VERIFY_READING_PASSWORD is handled in onActivityResult.
     */
    private void verifyPasswordIfNeeded(YDocEntryMeta meta) {
        if (meta.isEncrypted() || YdocUtils.checkHasEncryptParentToRoot(mDataSource, meta)) {
            Intent intent = new Intent(this, ReadingPasswordActivity.class);
            intent.setAction("com.youdao.note.action.VERIFY_READING_PASSWORD");
            // The password screen's title is the entry's name.
            intent.putExtra(ReadingPasswordActivity.sReadPasswordTitleName, meta.getName());
            startActivityForResult(intent, ActivityConsts.REQUEST_CODE.VERIFY_READING_PASSWORD);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelling request UNLOCK closes the activity. For the password check
        // (VERIFY_READING_PASSWORD), any result other than RESULT_OK closes it.
        switch (requestCode) {
            case ActivityConsts.REQUEST_CODE.UNLOCK:
                if (resultCode == Activity.RESULT_CANCELED) {
                    finish();
                }
                break;
            case ActivityConsts.REQUEST_CODE.VERIFY_READING_PASSWORD:
                if (Activity.RESULT_OK != resultCode) {
                    finish();
                }
                break;
            default:
                break;
        }

        // Called in every case, after any finish() above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // && binds tighter than ||, so super handles the item unless it is home and the fragment
        // reports true; a home press while mTargetFragment is null also goes to super.
        return item.getItemId() == android.R.id.home && mTargetFragment != null && mTargetFragment.onHomePressed() || super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The fragment may consume the press; when it returns false, or none exists, the default
        // back behaviour runs.
        if (mTargetFragment == null || !mTargetFragment.onBackPressed()) {
            super.onBackPressed();
        }
    }
}
