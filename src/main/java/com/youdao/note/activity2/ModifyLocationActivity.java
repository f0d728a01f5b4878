/*
 * Lets the user choose a location from a tree of LocationData levels, or type a custom one, and
 * saves it into the user's GroupUserMeta. The intent action picks the mode: the top level shows
 * the list with a custom footer, other levels show only the list, and custom mode shows a text
 * field and a save menu; any other action finishes at once. Choosing an element with children
 * opens another instance of this activity one level down, passing the path so far. A leaf or the
 * save button calls doSave, and the GROUP_USER_UPDATE callback either returns to
 * YDocAccountInfoActivity with the new meta or shows a failure toast.
 */
package com.youdao.note.activity2;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.data.BaseData;
import com.youdao.note.data.LocationData;
import com.youdao.note.data.adapter.LocationAdapter;
import com.youdao.note.data.group.GroupUserMeta;
import com.youdao.note.ui.config.Consts;
import com.youdao.note.ui.dialog.YNoteProgressDialog;
import com.youdao.note.utils.L;
import com.youdao.note.utils.UIUtilities;

public class ModifyLocationActivity extends LockableActivity implements ActivityConsts,
        LocationAdapter.OnLocationClickListener {

    private String mAction;
    private GroupUserMeta mMeta;
    private LocationData mData;
    /**
     * Space-joined names of the levels chosen above this screen. It is null at the top level and
     * in custom mode.
     */
    private String mPrevLocation;

    private EditText mLocationEdt;
    private View mLocationArea;
    private ListView mLocationList;
    private View mFooterView;

    /**
     * Not cancelable, so the user waits for the update callback to dismiss it.
     */
    private YNoteProgressDialog mIsLoadingPd;

    private LocationAdapter mLcoationAdapter;
    /**
     * False while a child instance opened from here is running, and reset in onActivityResult.
     * This stops the parent from also reacting to the child's update, which would mean a second
     * toast, a second account screen and finishing.
     */
    private boolean mHandleOnUpdateEnable = true;
    /**
     * Views are looked up before the extras are read, because refreshUI needs both the views and
     * the action and data.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity2_modify_location);

        setYNoteTitle(getString(R.string.area));
        getActionBar().setDisplayHomeAsUpEnabled(true);
        mLocationArea = findViewById(R.id.location_area);
        mLocationEdt = (EditText) findViewById(R.id.location_edt);

        mLocationList = (ListView) findViewById(R.id.location_list);
        UIUtilities.setNeverOverScroll(mLocationList);
        mFooterView = fillFooterView();
        mLocationList.addFooterView(mFooterView);

        Intent intent = getIntent();
        mAction = intent.getAction();
        mMeta = (GroupUserMeta) intent.getSerializableExtra("group_user_meta");
        mData = (LocationData) intent.getSerializableExtra("location_element");
        mPrevLocation = intent.getStringExtra("prev_location");
        mIsLoadingPd = new YNoteProgressDialog(this);
        mIsLoadingPd.setCancelable(false);
        refreshUI();
    }

    /**
     * Any exception thrown while dismissing the dialog is logged rather than propagated.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (mIsLoadingPd != null)
                mIsLoadingPd.dismiss();
        } catch (Exception e) {
            L.e(this, e);
        }
    }

    /**
     * The save menu exists only in custom mode, the only mode with a text field to save.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if ("com.youdao.note.action.MODIFY_LOCATION_CUSTOM".equals(mAction)) {
            MenuInflater menuInflater = getMenuInflater();
            menuInflater.inflate(R.menu.save_menu, menu);
        }
        return true;
    }

    /**
     * A save click is handled here and then still passed to super, whose result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        if (item.getItemId() == R.id.menu_save) {
            onSaveClicked();
            result = super.onOptionsItemSelected(item);
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mHandleOnUpdateEnable = true;
    }

    /**
     * super always runs first. Updates are ignored while a child instance is open.
     */
    @Override
    public void onUpdate(int type, BaseData bodyData, boolean cache) {
        super.onUpdate(type, bodyData, cache);
        if (!mHandleOnUpdateEnable){
            return;
        }
        switch (type) {
            case Consts.DATA_TYPE.GROUP_USER_UPDATE:
                onGroupUserUpdate(bodyData, cache);
                break;
            default:
                break;
        }
    }

    /**
     * A callback with cache set is treated as success: the returned meta is kept and
     * YDocAccountInfoActivity is started with CLEAR_TOP and the update action, then this screen
     * finishes. Otherwise the dialog closes with a failure toast and the screen stays open, so the
     * user can try again.
     */
    private void onGroupUserUpdate(BaseData bodyData, boolean cache){
        String modifyText = getString(R.string.area);
        String successStr = String.format(getString(R.string.modify_succeed_format), modifyText);
        String failStr = String.format(getString(R.string.modify_failed_format), modifyText);
        if (cache) {
            mIsLoadingPd.dismiss();
            UIUtilities.showToast(ModifyLocationActivity.this, successStr);
            mMeta = (GroupUserMeta) bodyData;
            Intent intent = new Intent(ModifyLocationActivity.this, YDocAccountInfoActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setAction("com.youdao.note.action.UPDATE_LOCATION");
            intent.putExtra("group_user_meta", mMeta);
            startActivity(intent);
            finish();
        } else {
            mIsLoadingPd.dismiss();
            UIUtilities.showToast(ModifyLocationActivity.this, failStr);
        }
    }

    /**
     * The footer is added in every mode but stays visible only at the top level, since the other
     * modes hide it.
     */
    private View fillFooterView() {
        View footView = LayoutInflater.from(this).inflate(R.layout.list_footer_modify_location, null);
        View itemArea = footView.findViewById(R.id.item_area);
        TextView itemName = (TextView) footView.findViewById(R.id.item_text);
        itemArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCustomClicked(v);
            }
        });
        itemName.setText(getString(R.string.custom));
        return footView;
    }


    private void refreshUI() {
        if ("com.youdao.note.action.MODIFY_LOCATION_TOP_LEVEL".equals(mAction)) {
            showTopLevel();
        } else if ("com.youdao.note.action.MODIFY_LOCATION_OTHER_LEVEL".equals(mAction)) {
            showOtherLevel();
        } else if ("com.youdao.note.action.MODIFY_LOCATION_CUSTOM".equals(mAction)) {
            showCustomLevel();
        } else {
            finish();
        }
    }


    private void showTopLevel() {
        mLocationArea.setVisibility(View.GONE);
        mLocationList.setVisibility(View.VISIBLE);
        refreshListView();
    }

    private void showOtherLevel() {
        mLocationArea.setVisibility(View.GONE);
        mFooterView.setVisibility(View.GONE);
        mLocationList.setVisibility(View.VISIBLE);
        refreshListView();
    }

    /**
     * Prefills the field with the current location, using an empty string when none is set; with
     * no meta the field is left as it is.
     */
    private void showCustomLevel() {
        mLocationArea.setVisibility(View.VISIBLE);
        mFooterView.setVisibility(View.GONE);
        mLocationList.setVisibility(View.GONE);
        if (mMeta != null) {
            String location;
            if (mMeta.getLocation() == null) {
                location = "";
            } else {
                location = mMeta.getLocation();
            }
            mLocationEdt.setText(location);
        }
    }

    /**
     * The adapter is created once. Later calls only swap in mData and notify it.
     */
    private void refreshListView() {
        if (mLcoationAdapter == null) {
            mLcoationAdapter = new LocationAdapter(mData, this, this);
            mLocationList.setAdapter(mLcoationAdapter);
        } else {
            mLcoationAdapter.setData(mData);
            mLcoationAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Builds the full path from the prefix: prefix "Zhejiang" and element "Hangzhou" give
     * "Zhejiang Hangzhou", while the top level gives just "Zhejiang". An element with children
     * opens the next level with this path; a leaf saves it directly.
     */
    @Override
    public void onLocationClick(LocationData element) {
        String location;
        if (mPrevLocation == null) {
            location = "";
        } else {
            location = mPrevLocation + " ";
        }
        location += element.name;
        if (element.children != null && element.children.size() > 0) {
            Intent intent = new Intent(this, ModifyLocationActivity.class);
            intent.setAction("com.youdao.note.action.MODIFY_LOCATION_OTHER_LEVEL");
            intent.putExtra("group_user_meta", mMeta);
            intent.putExtra("location_element", element);
            intent.putExtra("prev_location", location);
            startActivityForResult(intent, REQUEST_CODE.MODIFY_LOCATION);
            mHandleOnUpdateEnable = false;
        } else {
            doSave(location);
        }
    }

    /**
     * The custom screen gets no prev_location, so the typed text becomes the whole location rather
     * than a suffix.
     */
    private void onCustomClicked(View view) {
        Intent intent = new Intent(this, ModifyLocationActivity.class);
        intent.setAction("com.youdao.note.action.MODIFY_LOCATION_CUSTOM");
        intent.putExtra("group_user_meta", mMeta);
        startActivityForResult(intent, REQUEST_CODE.MODIFY_LOCATION);
        mHandleOnUpdateEnable = false;
    }

    private void onSaveClicked() {
        doSave(mLocationEdt.getText().toString());
    }

    /**
     * Runs only when the network check passes. The location is written into mMeta before the
     * update is sent, so mMeta must not be null. The result arrives later through onUpdate as
     * GROUP_USER_UPDATE.
     */
    private void doSave(String content) {
        if (mYNote.checkNetworkAvailable()) {
            String modifyText = getString(R.string.area);
            String content1 = String.format(getString(R.string.is_modifying_format), modifyText);
            mIsLoadingPd.setMessage(content1);
            mIsLoadingPd.show();
            mMeta.setLocation(content);
            mTaskManager.updateMyInfo(mMeta, 8, true);
        }
    }
}
