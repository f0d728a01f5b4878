/*
 * Shows the notification center settings. A switch decides whether the notification center area is
 * on and, with it, whether the link row and its divider are visible. Tapping the row records a
 * usage counter and opens the notification list.
 */
package com.youdao.note.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.activity2.NotificationListActivity;
import com.youdao.note.ui.preference.YNotePreference;

public class SettingNotificationCenterFragment extends YNoteFragment implements View.OnClickListener {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the root's layout params from the XML are not generated
        // against a container.
        View view = inflater.inflate(R.layout.fragment_setting_notification_center, null);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initview();
    }

    private void initview(){
        final YNotePreference msgCenter = (YNotePreference) findViewById(R.id.msg_center);
        final View msgCenterSetting = findViewById(R.id.msg_center_setting);
        final View msgCenterDivider = findViewById(R.id.msg_center_divider);
        ((TextView)msgCenterSetting.findViewById(R.id.text)).setText(R.string.notification_center_text);
        msgCenterSetting.setOnClickListener(this);
        // The stored flag sets both the switch and the initial visibility of the row and divider;
        // the listener below keeps them in step and saves each change through mYNote.
        boolean flagNotification = mYNote.getNotificationCenterArea();
        msgCenter.setTitle(R.string.notifycation_center_area_button_text);
        msgCenter.setChecked(flagNotification);
        msgCenterSetting.setVisibility(flagNotification ? View.VISIBLE : View.GONE);
        msgCenterDivider.setVisibility(flagNotification ? View.VISIBLE : View.GONE);
        msgCenter.setOnCheckedListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    msgCenterSetting.setVisibility(View.VISIBLE);
                    msgCenterDivider.setVisibility(View.VISIBLE);
                    mYNote.setNotificationCenterArea(true);
                }else {
                    msgCenterSetting.setVisibility(View.GONE);
                    msgCenterDivider.setVisibility(View.GONE);
                    mYNote.setNotificationCenterArea(false);
                }
            }
        });
    }
    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.msg_center_setting:
                // The counter is recorded before the notification list activity is started.
                mLogRecorder.addEnterNoteMessageTimes();
                startActivity(new Intent(getYNoteActivity(), NotificationListActivity.class));
                break;
            default:
                break;
        }
    }
}
