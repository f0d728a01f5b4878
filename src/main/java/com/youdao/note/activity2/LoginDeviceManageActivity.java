/*
 * Shows this device plus the other devices signed in to the account, and lets the user send a
 * remote delete or offline request to each one. onCreate reads a ListDeviceStateData from the
 * intent and filters its list in place. It then hands that same list to DeviceAdapter, whose first
 * row is always this device and whose later rows map to list entries. Each request button opens a
 * confirmation dialog. Confirming shows the shared progress dialog and runs a
 * RequestDeviceStateTask. On success the entry's status changes and the list is refreshed.
 */
package com.youdao.note.activity2;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.data.DeviceStateData;
import com.youdao.note.data.ListDeviceStateData;
import com.youdao.note.task.YNoteFontManager;
import com.youdao.note.task.network.RequestDeviceStateTask;
import com.youdao.note.ui.dialog.YNoteDialogBuilder;
import com.youdao.note.ui.dialog.YNoteProgressDialog;
import com.youdao.note.utils.L;
import com.youdao.note.utils.UIUtilities;

import java.util.Iterator;
import java.util.List;

public class LoginDeviceManageActivity extends LockableActivity {
    
    /**
     * onCreate requires the launching intent to carry a ListDeviceStateData under this key.
     */
    public static final String EXTRA_DEVICE_STATE_DATA = "extra_device_state_data";
    
    /**
     * The same list object is filtered here, shown by the adapter and edited after a successful
     * delete, so a change in one place shows in the others.
     */
    private List<DeviceStateData> datas;
    private String curUserText;
    private ListView deviceList;
    private DeviceAdapter deviceAdapter;
    
    /**
     * One dialog is shared by both request kinds, with its message set before each show.
     */
    private YNoteProgressDialog progressDialog;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity2_login_device_manage);

        getActionBar().setDisplayHomeAsUpEnabled(true);
        setYNoteTitle(getString(R.string.login_device_manage));

        progressDialog = new YNoteProgressDialog(this);
        
        initCurAccountData();
        initOtherAccountData();
        initDeviceList();
    }

    private void initCurAccountData() {
        // Label for the first row: the build model followed by the device-type string.
        curUserText = Build.MODEL + getResources().getString(R.string.android_device_type);
    }
    
    private void initOtherAccountData() {
        final ListDeviceStateData listData = (ListDeviceStateData) getIntent().getExtras()
                .get(EXTRA_DEVICE_STATE_DATA);
        // datas refers to listData.list itself, so the removals below edit that list.
        datas = listData.list;
        
        final String curDeviceId = mYNote.getDeviceId_2();
        // The loop walks backwards so that remove(i) never shifts entries not yet visited. An
        // entry stays only if its status is neither 1 nor 5 and its id is empty or differs from
        // this device's id. For example, status 3 with another id stays, while status 1, or status
        // 3 with this device's id, is removed.
        for (int i = datas.size() - 1; i >= 0; i--) {
            int status = datas.get(i).status;
            String deviceId = datas.get(i).deviceId;
            if (status != 1 && status != 5
                    && (TextUtils.isEmpty(deviceId) || !deviceId.equals(curDeviceId))) {
                continue;
            }
            
            datas.remove(i);
        }
    }
    
    public void initDeviceList() {
        View headerView = LayoutInflater.from(this)
                .inflate(R.layout.setting_group_header, null);
        TextView txt = (TextView) headerView.findViewById(R.id.text);
        txt.setText(R.string.my_device);
        YNoteFontManager.setTypeface(headerView);
        
        View footerView = LayoutInflater.from(this)
                .inflate(R.layout.login_device_notice_txt, null);
        YNoteFontManager.setTypeface(footerView);
        
        deviceList = (ListView) findViewById(R.id.device_list);
        UIUtilities.setNeverOverScroll(deviceList);
        deviceAdapter = new DeviceAdapter(this, datas, curUserText);

        // Header and footer are added before setAdapter, since older platforms reject
        // addHeaderView after an adapter is set. The positions the adapter sees exclude them, so
        // adapter row 0 is the first row under the header.
        deviceList.addHeaderView(headerView);
        deviceList.addFooterView(footerView);
        deviceList.setAdapter(deviceAdapter);
    }
    
    class DeviceAdapter extends BaseAdapter {
        /**
         * Row 0 uses the current-device layout and every other row uses the device layout.
         * getViewTypeCount returns 2, so recycled views are only handed back to rows of the same
         * type.
         */
        private static final int CUR_ACCOUNT_ITEM = 0;
        private static final int OTHER_ACCOUNT_ITEM = 1;
        
        private Context context;
        private String curUserText;
        private List<DeviceStateData> datas;
        
        private LayoutInflater inflater;
        
        public DeviceAdapter(Context context, List<DeviceStateData> datas, String curUserText) {
            this.context = context;
            this.datas = datas;
            this.curUserText = curUserText;
            
            inflater = LayoutInflater.from(context);
        }
        
        @Override
        public int getItemViewType(int position) {
            return position == 0 ? CUR_ACCOUNT_ITEM : OTHER_ACCOUNT_ITEM;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getCount() {
            // One extra row for this device: 3 listed devices give 4 rows, and a null list still
            // gives the single current-device row.
            return datas == null ? 1 : datas.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled convertView already has the right layout because the view types match.
            // Only fresh views are inflated here.
            if (convertView == null) {
                if (getItemViewType(position) == CUR_ACCOUNT_ITEM) {
                    convertView = inflater.inflate(R.layout.login_device_manage_cur_item, null);
                } else {
                    convertView = inflater.inflate(R.layout.login_device_manage_item, null);
                }
            }
            
            if (getItemViewType(position) == CUR_ACCOUNT_ITEM) {
                fillCurView(position, convertView, parent);
            } else {
                fillOtherView(position, convertView, parent);
            }
            
            YNoteFontManager.setTypeface(convertView);
            return convertView;
        }
        
        private void fillCurView(int position, View convertView, ViewGroup parent) {
            TextView curDevice = (TextView) convertView.findViewById(R.id.cur_device);
            View contentDivider = convertView.findViewById(R.id.content_divider);
            
            curDevice.setText(curUserText);
            // The divider under the current-device row shows only when at least one other device
            // follows it.
            if (datas != null && datas.size() > 0) {
                contentDivider.setVisibility(View.VISIBLE);
            } else {
                contentDivider.setVisibility(View.GONE);
            }
        }
        
        private void fillOtherView(int position, View convertView, ViewGroup parent) {
            // position - 1 skips the current-device row, so row 1 shows datas[0].
            final DeviceStateData data = datas.get(position - 1);
            
            TextView deviceView = (TextView) convertView.findViewById(R.id.device);
            final Button deleteButton = (Button) convertView.findViewById(R.id.delete);
            final Button logoutButton = (Button) convertView.findViewById(R.id.logout);
            TextView logoutView = (TextView) convertView.findViewById(R.id.already_logout);
            View contentDivider = convertView.findViewById(R.id.content_divider);
            
            deviceView.setText(data.name + String.format("(%s)", data.type));
            
            // Status 3 or 4 shows the already-logged-out text in place of the logout button.
            // INVISIBLE keeps the button's space in the layout.
            updateLogoutButton(logoutButton, logoutView, data.status);
            
            // Listeners are rebound on every bind, so a recycled row's buttons act on the entry it
            // now shows.
            initDeleteButtonListener(deleteButton, data);
            initLogoutButtonListener(logoutButton, data);
            
            // The last row hides its divider. With getCount() of 4, rows 1 and 2 show one and row
            // 3 does not.
            if (position < getCount() - 1) {
                contentDivider.setVisibility(View.VISIBLE);
            } else {
                contentDivider.setVisibility(View.GONE);
            }
        }
        
        private void updateLogoutButton(Button logoutButton, TextView logoutView, int status) {
            if (status == 4 || status == 3) {
                logoutButton.setVisibility(View.INVISIBLE);
                logoutView.setVisibility(View.VISIBLE);
            } else {
                logoutButton.setVisibility(View.VISIBLE);
                logoutView.setVisibility(View.INVISIBLE);
            }
        }
        
        private void initDeleteButtonListener(final Button deleteButton, final DeviceStateData data) {
            deleteButton.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDeleteButtonClicked(deleteButton, data);
                }
            });
        }
        
        private void initLogoutButtonListener(final Button logoutButton, final DeviceStateData data) {
            logoutButton.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onLogoutButtonClicked(logoutButton, data);
                }
            });
        }
        
        /**
         * The delete request is sent only from the dialog's positive button. Cancel just closes
         * the dialog.
         */
        private void onDeleteButtonClicked(final Button deleteButton, final DeviceStateData data) {
            final YNoteDialogBuilder builder = new YNoteDialogBuilder(context);
            builder.setMessage(R.string.send_delete_notice);
            builder.setPositiveButton(R.string.clean, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    sendDeleteTask(deleteButton, data);
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }
        
        /**
         * The logout request is sent only from the positive button, in the same way as the delete
         * confirmation.
         */
        private void onLogoutButtonClicked(final Button logoutButton, final DeviceStateData data) {
            final YNoteDialogBuilder builder = new YNoteDialogBuilder(context);
            builder.setMessage(R.string.send_offline_notice);
            builder.setPositiveButton(R.string.logout, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    sendLogoutTask(logoutButton, data);
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }
        
        /**
         * The progress dialog stays up until the task calls onFailed or onSucceed, and both of
         * those dismiss it.
         */
        private void sendDeleteTask(final Button deleteButton, final DeviceStateData data) {
            progressDialog.setMessage(getString(R.string.delete_request_is_sending));
            progressDialog.show();
            
            RequestDeviceStateTask task = new RequestDeviceStateTask(data.deviceId, "delete") {
                @Override
                protected void onFailed(Exception exception) {
                    super.onFailed(exception);
                    UIUtilities.showToast(LoginDeviceManageActivity.this, R.string.delete_failed);
                    progressDialog.dismiss();
                }

                @Override
                protected void onSucceed(Integer result) {
                    super.onSucceed(result);
                    // Counts a successful remote delete in mLogRecorder before the list is
                    // changed.
                    mLogRecorder.addRemoteDeleteTimes();
                    L.d(LoginDeviceManageActivity.this, "delete user = " + data.name);
                    // Removes every entry whose id equals the deleted device's id, using the
                    // iterator so removal is allowed during the walk. Entries with a null id are
                    // kept, and if data.deviceId is null nothing is removed.
                    Iterator<DeviceStateData> i = datas.iterator();
                    while (i.hasNext()) {
                        DeviceStateData value = i.next();
                        if (value.deviceId == null || !value.deviceId.equals(data.deviceId)) {
                            continue;
                        }
                        
                        i.remove();
                    }
                    data.status = 5;
                    // The adapter reads datas directly, so this refresh drops the removed rows and
                    // recalculates the dividers.
                    deviceAdapter.notifyDataSetChanged();
                    progressDialog.dismiss();
                    UIUtilities.showToast(context, R.string.delete_request_already_send);
                }
            };
            task.execute();
        }
        
        private void sendLogoutTask(final Button logoutButton, final DeviceStateData data) {
            progressDialog.setMessage(getString(R.string.logout_request_is_sending));
            progressDialog.show();
            
            // Same flow as the delete request, with the offline action sent for this device id.
            RequestDeviceStateTask task = new RequestDeviceStateTask(data.deviceId, "offline") {
                @Override
                protected void onFailed(Exception exception) {
                    super.onFailed(exception);
                    UIUtilities.showToast(LoginDeviceManageActivity.this, R.string.logout_request_send_failed);
                    progressDialog.dismiss();
                }

                @Override
                protected void onSucceed(Integer result) {
                    super.onSucceed(result);
                    mLogRecorder.addRemoteLogoutTimes();
                    // Status 3 makes updateLogoutButton, on the refresh that follows, hide this
                    // row's logout button and show the already-logged-out text.
                    data.status = 3;
                    deviceAdapter.notifyDataSetChanged();
                    progressDialog.dismiss();
                    UIUtilities.showToast(context, R.string.logout_request_already_send);
                }
            };
            task.execute();
        }
    }
}
