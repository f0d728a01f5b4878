/*
 * Hosts one fragment inside a full-screen FrameLayout with the id container, choosing the fragment
 * from the launching intent's action. After adding the sync bar delegate, the tag action creates
 * the tag center fragment and sets the title. A fragment is added only when the container is
 * empty, so a recreated activity keeps the restored one.
 */
package com.youdao.note.activity2;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.youdao.corp.R;
import com.youdao.note.activity2.delegate.SyncbarDelegate;
import com.youdao.note.fragment.TagCenterFragment;

public class YDocDispatchActivity extends YNoteActivity {
  /**
   * Intent action that selects the tag center fragment.
   */
  public static final String ACTION_TAG = "action_tag";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    FrameLayout frameLayout = new FrameLayout(this);
    frameLayout.setId(R.id.container);
    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT);
    setContentView(frameLayout, params);

    addDelegates();

    dispatchIntentAction();
  }

  private void addDelegates() {
    SyncbarDelegate syncbarDelgate = new SyncbarDelegate();
    addDelegate(syncbarDelgate);
  }


  private void dispatchIntentAction() {
    Intent intent = getIntent();
    String action = intent.getAction();

    Fragment fragment = null;
    if (ACTION_TAG.equals(action)) {
      fragment = new TagCenterFragment();
      setYNoteTitle(getString(R.string.ynote_tag));
    }

    FragmentManager fm = getFragmentManager();
    // Skipping the add when the manager already restored a fragment prevents a duplicate after
    // recreation.
    if (fm.findFragmentById(R.id.container) == null) {
      FragmentTransaction fragmentTransaction = fm.beginTransaction();
      fragmentTransaction.add(R.id.container, fragment).commit();
    }
  }

}
