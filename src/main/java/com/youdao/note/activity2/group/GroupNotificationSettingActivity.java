/*
 * Lets the user pick one of four group notification modes and returns the choice to the screen
 * that started it. The starting mode comes from the launching intent's extra. Each option click
 * stores a mode number and redraws the tick marks. Leaving through the home button or the back key
 * puts the current mode into a result intent with RESULT_OK and finishes. mCurrentMode is the one
 * piece of state shared by the click handler, the redraw and the result.
 */
package com.youdao.note.activity2.group;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.activity2.LockableActivity;

public class GroupNotificationSettingActivity extends LockableActivity implements View.OnClickListener{
    /**
     * Mode number from 0 to 3. 0 is both the field default and the fallback when the intent has no
     * extra, so the first option is ticked by default.
     */
    private int mCurrentMode = 0;

    /**
     * The same key is used to read the incoming mode and to write the result, so the caller must
     * use it for both directions.
     */
    public static final String GROUP_NOYIFICATION_MODE = "group_notification_mode";

    private TextView mNotifyAndUnreadView;
    private TextView mNotifyAboutMeView;
    private TextView mUnreadView;
    private TextView mSaveOnlyView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity2_group_notification_setting);
        // initIntent must run before initView, because initView ends with updateView, which draws
        // the tick from mCurrentMode.
        initIntent();
        initView();

    }

    private void initIntent() {
        mCurrentMode = getIntent().getIntExtra(GROUP_NOYIFICATION_MODE, 0);
    }

    private void initView() {
        mNotifyAndUnreadView = findViewById(R.id.notify_and_unread);
        mNotifyAndUnreadView.setText(R.string.group_member_setting_notify_and_unread);
        mNotifyAndUnreadView.setOnClickListener(this);

        mNotifyAboutMeView = findViewById(R.id.notify_about_me);
        mNotifyAboutMeView.setText(R.string.group_member_setting_notify_about_me);
        mNotifyAboutMeView.setOnClickListener(this);

        mUnreadView = findViewById(R.id.unread);
        mUnreadView.setText(R.string.group_member_setting_unread);
        mUnreadView.setOnClickListener(this);

        mSaveOnlyView = findViewById(R.id.save_only);
        mSaveOnlyView.setText(R.string.group_member_setting_save_only);
        mSaveOnlyView.setOnClickListener(this);
        TextView mSelectGroupModeNotificationTips = findViewById(R.id.select_group_notification_mode_tips);
        mSelectGroupModeNotificationTips.setText(R.string.select_group_notification_mode);
        TextView mSelectNotifyAboutMeTips = findViewById(R.id.select_notify_about_me_tips);
        mSelectNotifyAboutMeTips.setText(R.string.select_notify_about_me);

        updateView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Only the toolbar home item returns the result; any other item is left unhandled by
        // returning false.
        if(id == android.R.id.home) {
            backWithNotifyMode();
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // The result is set before the default back handling, so the caller gets RESULT_OK with
        // the mode rather than a cancelled result.
        backWithNotifyMode();


        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // The mode numbers do not follow the on-screen order: notify about me is 3, unread is 1
        // and save only is 2. Any change here must be matched in updateView.
        switch (v.getId()) {
            case R.id.notify_and_unread:
                mCurrentMode = 0;
                break;
            case R.id.notify_about_me:
                mCurrentMode = 3;
                break;
            case R.id.unread:
                mCurrentMode = 1;
                break;
            case R.id.save_only:
                mCurrentMode = 2;
                break;
            default:
                break;
        }
        updateView();
    }

    private void backWithNotifyMode() {
        Intent intent = new Intent();
        // The mode is sent back even when the user changed nothing, so the caller always gets a
        // value.
        intent.putExtra(GROUP_NOYIFICATION_MODE, mCurrentMode);
        setResult(RESULT_OK, intent);

        finish();
    }



    private void updateView() {
        // Each known mode ticks exactly one option. A value outside 0 to 3, such as 5 passed in
        // the intent, matches no case, so no option shows a tick until the user clicks one.
        switch (mCurrentMode) {
            case 0:
                setSelected(mNotifyAndUnreadView, true);
                setSelected(mNotifyAboutMeView, false);
                setSelected(mUnreadView, false);
                setSelected(mSaveOnlyView, false);
                break;
            case 1:
                setSelected(mNotifyAndUnreadView, false);
                setSelected(mNotifyAboutMeView, false);
                setSelected(mUnreadView, true);
                setSelected(mSaveOnlyView, false);
                break;
            case 2:
                setSelected(mNotifyAndUnreadView, false);
                setSelected(mNotifyAboutMeView, false);
                setSelected(mUnreadView, false);
                setSelected(mSaveOnlyView, true);
                break;
            case 3:
                setSelected(mNotifyAndUnreadView, false);
                setSelected(mNotifyAboutMeView, true);
                setSelected(mUnreadView, false);
                setSelected(mSaveOnlyView, false);
            default:
                break;
        }
    }

    private void setSelected(TextView mView, boolean isSelect) {
        // setBounds is needed because setCompoundDrawables, unlike
        // setCompoundDrawablesWithIntrinsicBounds, draws nothing for a drawable without bounds.
        Drawable selectDraw = getResources().getDrawable(R.drawable.certain_option_tick_icon);
        selectDraw.setBounds(0, 0, selectDraw.getMinimumWidth(), selectDraw.getMinimumHeight());
        if(isSelect) {
            mView.setCompoundDrawables(null, null, selectDraw, null);
        } else {
            // All four compound slots are cleared, so any other icon on this view is removed as
            // well.
            mView.setCompoundDrawables(null, null, null, null);
        }
    }


}
