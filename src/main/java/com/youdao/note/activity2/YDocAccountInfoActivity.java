/*
 * Shows the signed-in user's account page: profile fields, real-name details, organization and
 * department, storage use, and buttons to switch account or log out. onCreate builds the rows with
 * placeholder text, then initData loads the cached GroupUserMeta and GroupOrgDeptInfo off the UI
 * thread, renders them through showUserInfo and, when online, asks the task manager to refresh
 * both. Server results come back through onUpdate, which replaces the cached objects and renders
 * again. Tapping a row starts an edit activity with the current meta; onActivityResult copies the
 * edited field back and renders again. A new head photo goes from PhotoChooser to
 * onChoosePhotoSucceed, which uploads it, and the upload dialog's visibility tells
 * onGroupUserUpdate that the result belongs to that upload.
 */
package com.youdao.note.activity2;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.activity2.group.GroupOrgDeptInfoActivity;
import com.youdao.note.activity2.group.ShowAllGroupOrgDeptInfoActivity;
import com.youdao.note.data.BaseData;
import com.youdao.note.data.LocationData;
import com.youdao.note.data.UserMeta;
import com.youdao.note.data.group.GroupDeptMeta;
import com.youdao.note.data.group.GroupOrgDeptInfo;
import com.youdao.note.data.group.GroupUserMeta;
import com.youdao.note.data.group.GroupUserRealInfo;
import com.youdao.note.data.organization.Organization;
import com.youdao.note.log.LogType;
import com.youdao.note.ui.YDocSettingUserInfoLayout;
import com.youdao.note.ui.config.Consts;
import com.youdao.note.ui.dialog.YNoteProgressDialog;
import com.youdao.note.ui.dialog.YNoteSingleChoiceDialogBuilder;
import com.youdao.note.utils.AccountUtils;
import com.youdao.note.utils.L;
import com.youdao.note.utils.LocationReader;
import com.youdao.note.utils.ThreadUtils;
import com.youdao.note.utils.UIUtilities;
import com.youdao.note.utils.UnitUtils;
import com.youdao.note.utils.image.ImageUtils;
import com.youdao.note.utils.image.PhotoChooser;
import com.youdao.note.utils.io.FileUtils;
import com.youdao.note.utils.network.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own PhotoChooser listener, so chosen or failed photos come back to the callbacks
 * below, and as the one click listener for every row and button on the page.
 */
public class YDocAccountInfoActivity extends LockableActivity implements ActivityConsts,
        PhotoChooser.PhotoChooseListener, View.OnClickListener {

    /**
     * Side length passed to PhotoChooser.setCropParams for both output dimensions, together with a
     * 1:1 aspect, so the cropped head image is square.
     */
    private static final int IMAGE_LEN = 96;

    private TextView mExpandingSpaceButton;
    private ImageView mDepartmentArrow;
    private TextView mNickNameText;
    private TextView mSexText;
    private TextView mLocationText;
    private TextView mDescText;
    private TextView mOrgDeptText;
    private TextView mRealNameText;
    private TextView mOfficeEmailText;
    private TextView mOfficePhoneText;
    private TextView mOrganizationText;
    private View organizationArea;
    private TextView mDepartmentText;
    private View departmentArea;
    private View orgDeptArea;
    private ImageView orgDeptDivider;
    private Button mSwitchAccountBt;
    private Button mLogoutBt;
    private ProgressDialog mLoadingPd;
    private ProgressDialog mIsUploadingPd;
    private YDocSettingUserInfoLayout mUserInfoArea;
    private PhotoChooser mPhotoChooser;
    private ProgressDialog mUploadImagePd;
    /**
     * Cached profile of the current user. It is null until the background load in initData
     * finishes, or for good if that load fails, which is why every edit row checks it before
     * opening. Server results replace it entirely; edit results change single fields in place.
     */
    private GroupUserMeta mGroupUserMeta;
    private LocationData mLocationData;
    private ProgressBar mSpaceProgress;
    private TextView mUsedSpace;
    private TextView mTotalSpace;
    /**
     * Organization and department data whose list decides the layout: item 0 is an Organization,
     * and item 1 is either an ArrayList of GroupDeptMeta or a second Organization. showUserInfo
     * branches on the list size and on these types.
     */
    private GroupOrgDeptInfo mGroupOrgDeptInfo;
    /**
     * Path of the JPEG being uploaded as the head photo. onChoosePhotoSucceed sets it, and
     * onGroupUserUpdateOfHeadImage copies it into the user-info cache and deletes it.
     */
    private String mTmpUploadFile;

    /**
     * 无任何组织和部门
     */
    private static final int NO_ORG_AND_DEPT = 0;

    /**
     * 属于一个组织
     */
    private static final int ONE_ORG = 1;

    /**
     * 属于一个组织和部门
     */
    private static final int ONE_ORG_AND_DEPT = 2;

    /*
     * 以上情况均为正常场景。除以上情况所在的空复杂场景都暂定为显示 组织和部门详细信息页面入口；
     */

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Location edits come back as a new intent with this action rather than as an activity
        // result, so only the location field is copied here. Any exception, for example while
        // mGroupUserMeta is still null, is logged and the old text stays.
        if ("com.youdao.note.action.UPDATE_LOCATION".equals(intent.getAction())) {
            try {
                GroupUserMeta mData = (GroupUserMeta) intent.getSerializableExtra("group_user_meta");
                mGroupUserMeta.setLocation(mData.getLocation());
                mLocationText.setText(mGroupUserMeta.getLocation());
            } catch (Exception e) {
                e.printStackTrace();
                L.e(YDocAccountInfoActivity.this, e);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        setYNoteTitle(getString(R.string.my_account));
        setContentView(R.layout.ydoc_account_info);
        // Views must exist before initData, because its onPostExecute writes into them through
        // showUserInfo.
        initViews();
        initData();
        mNeedLock = false;
    }

    /**
     * Indexes into the org/dept list: the organization sits at position 0, and the department list
     * or a second organization at position 1.
     */
    private static final int FIRST_ITEM_POSITION = 0;

    private static final int SECOND_ITEM_POSITION = 1;

    private void initViews() {
        mUserInfoArea = (YDocSettingUserInfoLayout) findViewById(R.id.userinfoArea);
        mUserInfoArea.findViewById(R.id.user_info).setOnClickListener(this);
        mUserInfoArea
                .registerOnClickListener(new YDocSettingUserInfoLayout.OnClickViewListener() {
                    @Override
                    public void onClickUserPhotoView() {
                        // Only the photo tap does anything on this page; the sign-in, login and
                        // VIP callbacks are left empty.
                        onHeadAreaClick();
                    }

                    @Override
                    public void onClickSignInButton() {
                    }

                    @Override
                    public void onClickLoginButton() {
                    }

                    @Override
                    public void onClickVipButton() {
                    }

                });
        mUserInfoArea.updateInfo();

        View nicknameArea = findViewById(R.id.nickname_area);
        nicknameArea.setOnClickListener(this);
        ((TextView) nicknameArea.findViewById(R.id.text)).setText(R.string.nickname);
        mNickNameText = (TextView) nicknameArea.findViewById(R.id.tips);
        mNickNameText.setText(R.string.un_setting);
        mNickNameText.setText(mYNote.getUserName());
        mSpaceProgress = (ProgressBar) findViewById(R.id.space_progress);
        mUsedSpace = (TextView) findViewById(R.id.used_space);
        mTotalSpace = (TextView) findViewById(R.id.total_space);
        mExpandingSpaceButton = (TextView) findViewById(R.id.expanding_space);
        mExpandingSpaceButton.setOnClickListener(this);
        // Senior accounts don't get the expand-space entry.
        mExpandingSpaceButton.setVisibility(YNoteApplication.getInstance().isSeniorAccount() ? View.GONE : View.VISIBLE);


        View sexArea = findViewById(R.id.sex_area);
        sexArea.setOnClickListener(this);
        ((TextView) sexArea.findViewById(R.id.text)).setText(R.string.sex);
        mSexText = (TextView) sexArea.findViewById(R.id.tips);
        // Each row starts with placeholder text, which showUserInfo replaces once the profile is
        // loaded.
        mSexText.setText(R.string.un_setting);

        View loactionArea = findViewById(R.id.location_area);
        loactionArea.setOnClickListener(this);
        ((TextView) loactionArea.findViewById(R.id.text)).setText(R.string.area);
        mLocationText = (TextView) loactionArea.findViewById(R.id.tips);
        mLocationText.setText(R.string.un_setting);

        View descArea = findViewById(R.id.desc_area);
        descArea.setOnClickListener(this);
        ((TextView) descArea.findViewById(R.id.text)).setText(R.string.personal_signature);
        mDescText = (TextView) descArea.findViewById(R.id.tips);
        mDescText.setText(R.string.un_writing);

        View realNameArea = findViewById(R.id.real_name_area);
        realNameArea.setOnClickListener(this);
        ((TextView) realNameArea.findViewById(R.id.text)).setText(R.string.real_name);
        mRealNameText = (TextView) realNameArea.findViewById(R.id.tips);
        mRealNameText.setText(R.string.un_writing);

        View officeEmailArea = findViewById(R.id.office_email_area);
        officeEmailArea.setOnClickListener(this);
        ((TextView) officeEmailArea.findViewById(R.id.text)).setText(R.string.office_email);
        mOfficeEmailText = (TextView) officeEmailArea.findViewById(R.id.tips);
        mOfficeEmailText.setText(R.string.un_writing);

        View officePhoneArea = findViewById(R.id.office_phone_area);
        officePhoneArea.setOnClickListener(this);
        ((TextView) officePhoneArea.findViewById(R.id.text)).setText(R.string.office_phone);
        mOfficePhoneText = (TextView) officePhoneArea.findViewById(R.id.tips);
        mOfficePhoneText.setText(R.string.un_writing);

        /**
         * 单个组织的不展示部门信息
         */
        organizationArea = findViewById(R.id.organization_area);
        ((TextView) organizationArea.findViewById(R.id.text)).setText(R.string.organization);
        mOrganizationText = (TextView) organizationArea.findViewById(R.id.tips);
        mOrganizationText.setText(R.string.un_setting);

        /**
         * 单个组织并且归属一个部门，展示部门信息。
         */
        departmentArea = findViewById(R.id.department_area);
        departmentArea.setOnClickListener(this);
        ((TextView) departmentArea.findViewById(R.id.text)).setText(R.string.department);
        mDepartmentText = (TextView) departmentArea.findViewById(R.id.tips);
        mDepartmentText.setText(R.string.un_setting);
        mDepartmentArrow = (ImageView) departmentArea.findViewById(R.id.arrow);

        /**
         * 单个组织还有多个部门/或者含有多层次部门结构，入口展示一个组织和部门记录，点击进入具体页面查看 信息
         */
        orgDeptArea = findViewById(R.id.org_dept_area);
        orgDeptArea.setOnClickListener(this);
        ((TextView) orgDeptArea.findViewById(R.id.text)).setText(R.string.org_and_dept_info);
        mOrgDeptText = (TextView) orgDeptArea.findViewById(R.id.tips);
        // The combined org/dept entry starts hidden; showUserInfo shows it only for layouts that
        // the single organization and department rows can't express.
        mOrgDeptText.setVisibility(View.INVISIBLE);
        orgDeptArea.setVisibility(View.GONE);

        orgDeptDivider = (ImageView) findViewById(R.id.org_dept_divider);

        mSwitchAccountBt = (Button) findViewById(R.id.switchAccount);
        mSwitchAccountBt.setOnClickListener(this);
        mLogoutBt = (Button) findViewById(R.id.logout);
        mLogoutBt.setOnClickListener(this);
        mLoadingPd = new YNoteProgressDialog(this);
        mLoadingPd.setMessage(getString(R.string.is_loading));
        mLoadingPd.setCancelable(false);
        mUploadImagePd = new YNoteProgressDialog(this);
        mUploadImagePd.setCancelable(false);
        mIsUploadingPd = new YNoteProgressDialog(this);
        // All three dialogs block the back button. mIsUploadingPd also works as a flag: while it
        // is showing, a GROUP_USER_UPDATE result is treated as the head-photo upload.
        mIsUploadingPd.setCancelable(false);
        mPhotoChooser = new PhotoChooser(this, this);
        // Asks the chooser for a 1:1 crop that is IMAGE_LEN wide and high.
        mPhotoChooser.setCropParams(1, 1, IMAGE_LEN, IMAGE_LEN);
    }

    /**
     * 刷新部门和组织信息
     */
    private void initData() {
        // Reads the local copies on a background thread. onPostExecute runs on the UI thread,
        // where it first renders what was cached and then asks for a server refresh; those results
        // arrive later through onUpdate.
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    mGroupUserMeta = mDataSource.getGroupUserMetaById(mYNote.getUserId_2());
                    mGroupOrgDeptInfo = mDataSource.getGroupDeptInfo(mYNote.getUserId_2(), null);
                } catch (Exception e) {
                    e.printStackTrace();
                    // On failure both fields may stay null, and showUserInfo then fills only the
                    // storage bar.
                    L.e(e, "initDataAndUI failed");
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                showUserInfo();
                // A refresh is requested only for objects that loaded locally. If nothing was
                // cached, no refresh is requested and the rows keep their placeholders.
                if (mYNote.isNetworkAvailable()) {
                    if (mGroupUserMeta != null) {
                        mTaskManager.refreshGroupUserMeta(mGroupUserMeta, true);
                    }
                    if (mGroupOrgDeptInfo != null) {
                        mTaskManager.refreshGroupOrgDeptInfo(mGroupOrgDeptInfo, true);
                    }
                }
            }
        };
        task.execute();

        // The location tree loads on its own thread. mLocationData stays null until this finishes,
        // or if it fails, and the location row passes whatever the field holds when it is tapped.
        ThreadUtils.exceuteInThread(new Runnable() {
            @Override
            public void run() {
                try {
                    mLocationData = LocationReader.loadFile();
                } catch (Exception e) {
                    e.printStackTrace();
                    L.e(e, "LocationReader.loadFile failed");
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismisses dialogs that may still be showing as the activity goes away; any exception
        // here is only logged.
        try {
            if (mLoadingPd != null) {
                mLoadingPd.dismiss();
            }
            if (mIsUploadingPd != null) {
                mIsUploadingPd.dismiss();
            }
        } catch (Exception e) {
            L.e(this, e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /*
     * 显示信息
     */
    private void showUserInfo() {
        // Storage use is drawn even when the profile hasn't loaded, because it comes from UserMeta
        // in the data source and not from mGroupUserMeta.
        initSpace();
        if (mGroupUserMeta != null) {

            String unSetting = getString(R.string.un_setting);
            String unWritting = getString(R.string.un_writing);

            String nickName = mGroupUserMeta.getName();
            String account = mGroupUserMeta.getUserID();
            String location = mGroupUserMeta.getLocation();
            String desc = mGroupUserMeta.getSignature();

            // Empty or null values fall back to the placeholder strings, so a row never ends up
            // blank.
            if (TextUtils.isEmpty(nickName)) {
                nickName = unSetting;
            }
            if (TextUtils.isEmpty(account)) {
            }
            if (TextUtils.isEmpty(location)) {
                location = unSetting;
            }
            if (TextUtils.isEmpty(desc)) {
                desc = unWritting;
            }

            String sex;
            // Sex is stored as a number: 1 shows female, 0 shows male, and any other value, such
            // as -1, shows the unset placeholder.
            if (mGroupUserMeta.getSex() == 1) {
                sex = getString(R.string.female);
            } else if (mGroupUserMeta.getSex() == 0) {
                sex = getString(R.string.male);
            } else {
                sex = unSetting;
            }

            mUserInfoArea.updateInfo();
            mNickNameText.setText(nickName);
            mLocationText.setText(location);
            mDescText.setText(desc);
            mSexText.setText(sex);

            GroupUserRealInfo mGroupUserRealInfo = new GroupUserRealInfo();
            // If the profile has no real info, the three real-name rows keep whatever text they
            // showed before.
            mGroupUserRealInfo = mGroupUserMeta.getRealInfo();
            if (mGroupUserRealInfo != null) {
                String realName = mGroupUserRealInfo.getName();
                String officeEmail = mGroupUserRealInfo.getEmail();
                String officePhone = mGroupUserRealInfo.getPhone();

                if (TextUtils.isEmpty(realName)) {
                    realName = unSetting;
                }
                if (TextUtils.isEmpty(officeEmail)) {
                    officeEmail = unSetting;
                }
                if (TextUtils.isEmpty(officePhone)) {
                    officePhone = unSetting;
                }
                mRealNameText.setText(realName);
                mOfficeEmailText.setText(officeEmail);
                mOfficePhoneText.setText(officePhone);
            }

            /**
             * 组织和部门信息入口，分为如下几种情况处理
             */
            if (mGroupOrgDeptInfo != null) {
                List<Object> mOrgDeptInfoList = new ArrayList<Object>();
                mOrgDeptInfoList = mGroupOrgDeptInfo.getmOrgDeptInfoList();
                // The list size picks the layout. 0 hides every org row. 1 shows only the
                // organization name. 2 shows organization and department, unless item 1 is another
                // Organization. 3 or more uses the combined entry, which opens the full page.
                int orgDeptListInfoSize = mOrgDeptInfoList.size();

                switch (orgDeptListInfoSize) {
                    case NO_ORG_AND_DEPT:
                        orgDeptArea.setVisibility(View.GONE);
                        organizationArea.setVisibility(View.GONE);
                        departmentArea.setVisibility(View.GONE);
                        mDepartmentArrow.setVisibility(View.GONE);
                        break;
                    case ONE_ORG:
                        orgDeptArea.setVisibility(View.GONE);
                        organizationArea.setVisibility(View.VISIBLE);
                        departmentArea.setVisibility(View.GONE);
                        // The type checks guard the casts; if item 0 isn't an Organization, the
                        // row stays visible with its previous text.
                        if (mOrgDeptInfoList.get(FIRST_ITEM_POSITION) instanceof Organization) {
                            Organization mOrganization = (Organization) mOrgDeptInfoList
                                    .get(FIRST_ITEM_POSITION);
                            mOrganizationText.setText(mOrganization.getOrgName());
                        }
                        break;
                    case ONE_ORG_AND_DEPT:
                        orgDeptArea.setVisibility(View.GONE);
                        organizationArea.setVisibility(View.VISIBLE);
                        departmentArea.setVisibility(View.VISIBLE);
                        orgDeptDivider.setVisibility(View.VISIBLE);
                        if (mOrgDeptInfoList.get(FIRST_ITEM_POSITION) instanceof Organization) {
                            Organization mOrganization = (Organization) mOrgDeptInfoList
                                    .get(FIRST_ITEM_POSITION);
                            mOrganizationText.setText(mOrganization.getOrgName());
                        }
                        // Example: [Org A, [Dept X, Dept Y, Dept Z]] shows "Org A" in the
                        // organization row and X, Y and Z joined by dept_separator in the
                        // department row.
                        if (mOrgDeptInfoList.get(SECOND_ITEM_POSITION) instanceof ArrayList) {
                            ArrayList<GroupDeptMeta> mArrayList = (ArrayList<GroupDeptMeta>) mOrgDeptInfoList
                                    .get(SECOND_ITEM_POSITION);
                            StringBuilder sb = new StringBuilder();
                            String deptSeparator = getString(R.string.dept_separator);
                            for (int i = 0; i < mArrayList.size(); i++) {
                                sb.append(mArrayList.get(i).getDeptName());
                                // The separator goes only between names, never after the last one;
                                // a one-item list shows just that name.
                                if (i != mArrayList.size() - 1) {
                                    sb.append(deptSeparator);
                                }
                            }
                            mDepartmentText.setText(sb.toString());

                        } else if (mOrgDeptInfoList.get(SECOND_ITEM_POSITION) instanceof Organization) {

                            /**
                             * 第二项也是组织时，显示组织和部门信息入口
                             */
                            orgDeptArea.setVisibility(View.VISIBLE);
                            organizationArea.setVisibility(View.GONE);
                            departmentArea.setVisibility(View.GONE);
                            orgDeptDivider.setVisibility(View.GONE);
                            break;
                        }
                        break;
                    default:
                        orgDeptArea.setVisibility(View.VISIBLE);
                        organizationArea.setVisibility(View.GONE);
                        departmentArea.setVisibility(View.GONE);
                        orgDeptDivider.setVisibility(View.GONE);
                        break;
                }
            }
        }
    }

    @Override
    public void onUpdate(int type, BaseData data, boolean success) {
        super.onUpdate(type, data, success);
        // Updates (results of edits or uploads) and refreshes (fresh pulls) are handled apart,
        // because an update may be the head-photo upload.
        switch (type) {
            case Consts.DATA_TYPE.GROUP_USER_UPDATE:
            case Consts.DATA_TYPE.GROUP_USER_REAL_INFO_UPDATE:
                onGroupUserUpdate(data, success);
                break;
            case Consts.DATA_TYPE.GROUP_USER_REFRESH:
                onGroupUserRefresh(data, success);
                break;
            /*
             * 刷新部门和信息
             */
            case Consts.DATA_TYPE.GROUP_ORG_DEPT_REFRESH:
                onGroupOrgDeptInfoRefresh(data, success);
                break;
            default:
                break;
        }
    }

    /**
     * 实名认证状态为2时再次拉取用户信息，并刷新显示
     */
    private void onGroupUserRefresh(BaseData data, boolean success) {
        if (success) {
            try {
                mGroupUserMeta = (GroupUserMeta) data;
                // The refreshed object replaces the cached one. If its real-info state is still
                // REAL_INFO_NOT_SETTING, another refresh is requested, and the page is redrawn
                // with what has arrived so far.
                if (mGroupUserMeta.getRealInfoState() == GroupUserMeta.REAL_INFO_NOT_SETTING) {
                    mTaskManager.refreshGroupUserMeta(mGroupUserMeta, true);
                }
                showUserInfo();
            } catch (Exception e) {
                e.printStackTrace();
                L.e(e, "onGroupUserRefresh failed");
            }
        }
    }

    private void onGroupUserUpdateOfHeadImage(BaseData data, boolean success) {
        if (success) {
            try {
                mGroupUserMeta = (GroupUserMeta) data;
                // Copies the uploaded JPEG to the cache path that the meta derives for its photo,
                // so the header can show the new image without downloading it. Then both temporary
                // copies are removed.
                String dstPath = mDataSource.getUserInfoCache().getAbsolutePath(
                        mGroupUserMeta.genRelativePath());
                FileUtils.copyFile(mTmpUploadFile, dstPath);
                FileUtils.deleteFile(mTmpUploadFile);
                mPhotoChooser.clearTmpFile();
                showUserInfo();
                UIUtilities.showToast(YDocAccountInfoActivity.this,
                        R.string.upload_head_image_succeed);
                // The counter is recorded only after a successful upload and copy.
                mLogRecorder.addChangeHeadPicTimes();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            UIUtilities.showToast(YDocAccountInfoActivity.this,
                    R.string.upload_head_image_failed);
        }
        // Runs on success, on failure and after a caught exception alike. Dismissing here also
        // ends the upload mode that onGroupUserUpdate checks, so later updates are treated as
        // profile edits.
        mIsUploadingPd.dismiss();
    }

    private void onGroupUserUpdate(BaseData data, boolean success) {
        // The upload dialog is shown only between onChoosePhotoSucceed and this result, so its
        // visibility tells a photo-upload result apart from an ordinary profile update.
        if (mIsUploadingPd != null && mIsUploadingPd.isShowing()) {
            onGroupUserUpdateOfHeadImage(data, success);
        } else {
            // A failed ordinary update changes nothing and shows no message; the page keeps its
            // current values.
            if (success) {
                try {
                    mGroupUserMeta = (GroupUserMeta) data;
                    showUserInfo();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void onGroupOrgDeptInfoRefresh(BaseData data, boolean success) {
        if (success) {
            // A failed refresh keeps the previous org/dept data on screen.
            mGroupOrgDeptInfo = (GroupOrgDeptInfo) data;
            showUserInfo();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mYNote.setIsUnlocked(true);
        // Every result goes to PhotoChooser first, so camera, gallery and crop results reach its
        // listener callbacks; the switch below then handles the profile edits.
        mPhotoChooser.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // These codes match the startActivityForResult calls in onClick: MODIFY_NICK_NAME,
            // MODIFY_SEX, MODIFY_LOCATION, MODIFY_SIGNATURE, and MODIFY_REAL_NAME,
            // MODIFY_OFFICE_EMAIL and MODIFY_OFFICE_PHONE for real info. SHOW_GROUP_ORG_DEPT_INFO
            // and GROUP_ORG_DEPT_INFO have no case here.
            case REQUEST_CODE.MODIFY_NICK_NAME:
                onNickNameFinished(resultCode, data);
                break;
            case REQUEST_CODE.MODIFY_LOCATION:
                // Only the counter is recorded here, because the new location text arrives through
                // onNewIntent.
                mLogRecorder.addChangeDistrictTimes();
                break;
            case REQUEST_CODE.MODIFY_SIGNATURE:
                onSignatureFinished(resultCode, data);
                break;
            case REQUEST_CODE.MODIFY_SEX:
                onSexFinished(resultCode, data);
                break;
            /*
             * 添加实名信息处理
             */
            case REQUEST_CODE.MODIFY_REAL_NAME:
                onRealNameFinished(resultCode, data);
                break;
            case REQUEST_CODE.MODIFY_OFFICE_EMAIL:
                onOfficeEmailFinished(resultCode, data);
                break;
            case REQUEST_CODE.MODIFY_OFFICE_PHONE:
                onOfficePhoneFinished(resultCode, data);
                break;
            /*
             * 用户信息区域展示
             */
            case 51:
                if (resultCode != RESULT_CANCELED) {
                    mUserInfoArea.updateInfo();
                }
                break;
            default:
                break;
        }
        // The header is redrawn after every result, whatever the request code.
        mUserInfoArea.updateInfo();
    }

    private void onNickNameFinished(int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            try {
                // The edit screen returns a whole meta, but only the edited field is copied onto
                // the cached object, so other fields, including ones refreshed from the server
                // meanwhile, stay as they are. A missing extra or a null cached meta ends in the
                // catch, and nothing changes.
                GroupUserMeta mData = (GroupUserMeta) data
                        .getSerializableExtra("group_user_meta");
                mGroupUserMeta.setName(mData.getName());
                showUserInfo();
                mLogRecorder.addChangeNickNameTimes();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void onSexFinished(int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            try {
                GroupUserMeta mData = (GroupUserMeta) data
                        .getSerializableExtra("group_user_meta");
                mGroupUserMeta.setSex(mData.getSex());
                showUserInfo();
                mLogRecorder.addChangeGenderTimes();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void onSignatureFinished(int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            try {
                GroupUserMeta mData = (GroupUserMeta) data
                        .getSerializableExtra("group_user_meta");
                mGroupUserMeta.setSignature(mData.getSignature());
                showUserInfo();
                mLogRecorder.addChangeIntroductionTimes();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 将实名认证信息提供给群组个人信息
     */
    private void onRealNameFinished(int resultCode, Intent data) {
        // Unlike the other handlers this one has no try/catch. If the cached meta has no real
        // info, the returned name isn't stored, but the page is still redrawn.
        if (resultCode == RESULT_OK) {
            GroupUserMeta mData = (GroupUserMeta) data.getSerializableExtra("group_user_meta");
            if (mGroupUserMeta.getRealInfo() != null) {
                mGroupUserMeta.getRealInfo().setName(mData.getRealInfo().getName());
            }
            showUserInfo();
        }
    }

    private void onOfficeEmailFinished(int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            GroupUserMeta mData = (GroupUserMeta) data.getSerializableExtra("group_user_meta");
            if (mGroupUserMeta.getRealInfo() != null) {
                // Same pattern as the real name: the email is copied only when real info already
                // exists locally.
                mGroupUserMeta.getRealInfo().setEmail(mData.getRealInfo().getEmail());
            }
            showUserInfo();
        }
    }

    private void onOfficePhoneFinished(int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            GroupUserMeta mData = (GroupUserMeta) data.getSerializableExtra("group_user_meta");
            if (mGroupUserMeta.getRealInfo() != null) {
                // Same pattern again, for the office phone.
                mGroupUserMeta.getRealInfo().setPhone(mData.getRealInfo().getPhone());
            }
            showUserInfo();
        }
    }

    @Override
    public void onClick(View v) {
        // Logout is handled before the network check, so it works offline. Every other click takes
        // effect only when NetworkUtils.checkNetwork() returns true.
        if (v.getId() == R.id.logout) {
            mYNote.logOut(this);
        } else {
            if (NetworkUtils.checkNetwork()) {
                switch (v.getId()) {
                    case R.id.nickname_area:
                        // Edit rows do nothing until the profile has loaded; the edit activity
                        // receives the current meta so it can prefill the field.
                        if (mGroupUserMeta != null) {
                            Intent intent = new Intent(YDocAccountInfoActivity.this,
                                    ModifyMyInfoActivity.class);
                            intent.setAction("com.youdao.note.action.MODIFY_NICK_NAME");
                            intent.putExtra("group_user_meta", mGroupUserMeta);
                            startActivityForResult(intent, REQUEST_CODE.MODIFY_NICK_NAME);
                        }
                        break;
                    case R.id.sex_area:
                        if (mGroupUserMeta != null) {
                            Intent intent = new Intent(YDocAccountInfoActivity.this,
                                    ModifyMyInfoActivity.class);
                            intent.setAction("com.youdao.note.action.MODIFY_SEX");
                            intent.putExtra("group_user_meta", mGroupUserMeta);
                            startActivityForResult(intent, REQUEST_CODE.MODIFY_SEX);
                        }
                        break;
                    case R.id.location_area:
                        if (mGroupUserMeta != null) {
                            Intent intent = new Intent(YDocAccountInfoActivity.this,
                                    ModifyLocationActivity.class);
                            // Location editing starts at the top level of the tree and also
                            // receives the preloaded location data.
                            intent.setAction("com.youdao.note.action.MODIFY_LOCATION_TOP_LEVEL");
                            intent.putExtra("group_user_meta", mGroupUserMeta);
                            intent.putExtra("location_element", mLocationData);
                            startActivityForResult(intent, REQUEST_CODE.MODIFY_LOCATION);
                        }
                        break;
                    case R.id.desc_area:
                        if (mGroupUserMeta != null) {
                            Intent intent = new Intent(YDocAccountInfoActivity.this,
                                    ModifyMyInfoActivity.class);
                            intent.setAction("com.youdao.note.action.MODIFY_SIGNATURE");
                            intent.putExtra("group_user_meta", mGroupUserMeta);
                            startActivityForResult(intent, REQUEST_CODE.MODIFY_SIGNATURE);
                        }
                        break;
                    case R.id.real_name_area:
                        if (mGroupUserMeta != null) {
                            Intent intent = new Intent(YDocAccountInfoActivity.this,
                                    ModifyMyInfoActivity.class);
                            intent.setAction("com.youdao.note.action.MODIFY_REAL_NAME");
                            intent.putExtra("group_user_meta", mGroupUserMeta);
                            startActivityForResult(intent, REQUEST_CODE.MODIFY_REAL_NAME);
                        }
                        break;
                    case R.id.office_email_area:
                        if (mGroupUserMeta != null) {
                            // Office email and phone can be edited only after a real name exists:
                            // the state must be REAL_INFO_EXIST, real info must be present and its
                            // name non-empty. Otherwise a toast asks for the real name first.
                            if (mGroupUserMeta.getRealInfoState() == GroupUserMeta.REAL_INFO_EXIST
                                    && mGroupUserMeta.getRealInfo() != null
                                    && !TextUtils.isEmpty(mGroupUserMeta.getRealInfo().getName())) {
                                Intent intent = new Intent(YDocAccountInfoActivity.this,
                                        ModifyMyInfoActivity.class);
                                intent.setAction("com.youdao.note.action.MODIFY_OFFICE_EMAIL");
                                intent.putExtra("group_user_meta", mGroupUserMeta);
                                startActivityForResult(intent, REQUEST_CODE.MODIFY_OFFICE_EMAIL);
                            } else {
                                UIUtilities.showToast(YDocAccountInfoActivity.this,
                                        R.string.please_input_realname);
                            }
                        }
                        break;
                    case R.id.office_phone_area:
                        if (mGroupUserMeta != null) {
                            if (mGroupUserMeta.getRealInfoState() == GroupUserMeta.REAL_INFO_EXIST
                                    && mGroupUserMeta.getRealInfo() != null
                                    && !TextUtils.isEmpty(mGroupUserMeta.getRealInfo().getName())) {
                                Intent intent = new Intent(YDocAccountInfoActivity.this,
                                        ModifyMyInfoActivity.class);
                                intent.setAction("com.youdao.note.action.MODIFY_OFFICE_PHONE");
                                intent.putExtra("group_user_meta", mGroupUserMeta);
                                startActivityForResult(intent, REQUEST_CODE.MODIFY_OFFICE_PHONE);
                            } else {
                                UIUtilities.showToast(YDocAccountInfoActivity.this,
                                        R.string.please_input_realname);
                            }
                        }
                        break;

                    /**
                     * 部门入口：打开部门详细信息页面
                     */
                    case R.id.department_area:
                        // These checks match the ONE_ORG_AND_DEPT layout in showUserInfo. Item 1
                        // must be a department list before it is cast and handed to the detail
                        // page.
                        if (mGroupOrgDeptInfo != null
                                && mGroupOrgDeptInfo.getmOrgDeptInfoList() != null
                                && mGroupOrgDeptInfo.getmOrgDeptInfoList().size() >= 2
                                && mGroupOrgDeptInfo.getmOrgDeptInfoList().get(SECOND_ITEM_POSITION) instanceof ArrayList<?>) {

                            ArrayList<GroupDeptMeta> mDeptList = (ArrayList<GroupDeptMeta>) mGroupOrgDeptInfo
                                    .getmOrgDeptInfoList().get(SECOND_ITEM_POSITION);

                            if (mDeptList != null) {
                                Intent intent = new Intent(YDocAccountInfoActivity.this,
                                        GroupOrgDeptInfoActivity.class);
                                intent.putExtra("one_org_dept_info", mDeptList);
                                startActivityForResult(intent, REQUEST_CODE.GROUP_ORG_DEPT_INFO);
                            }
                        }
                        break;

                    /**
                     * 组织和部门信息入口，点击进入具体页面
                     */
                    case R.id.org_dept_area:
                        // The combined entry hands the whole org/dept object to the page that
                        // lists every organization and department.
                        if (mGroupOrgDeptInfo != null) {
                            Intent intent = new Intent(YDocAccountInfoActivity.this,
                                    ShowAllGroupOrgDeptInfoActivity.class);
                            intent.putExtra("group_org_dept_info", mGroupOrgDeptInfo);
                            startActivityForResult(intent, REQUEST_CODE.SHOW_GROUP_ORG_DEPT_INFO);
                        }
                        break;
                    case R.id.switchAccount:
                        // The click view is passed on but not used by onSwitchAccountClicked.
                        onSwitchAccountClicked(v);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private void onHeadAreaClick() {
        YNoteSingleChoiceDialogBuilder builder = new YNoteSingleChoiceDialogBuilder(this);
        builder.setItems(R.array.choose_image_head_array, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (which == 0) {
                    // The chosen item picks the code given to PhotoChooser. The result comes back
                    // through onActivityResult, which forwards it to the chooser, and then through
                    // the PhotoChooseListener callbacks.
                    mPhotoChooser.choosePhoto(5);
                } else if (which == 1) {
                    mPhotoChooser
                            .choosePhoto(6);
                }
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

    private void initSpace() {
        UserMeta mUserMeta = mDataSource.getUserMeta();
        if (null != mUserMeta) {
            // Multiplying by 100L makes the arithmetic long, and integer division truncates. For
            // example, 700 MB used of a 1 GB quota gives 73400320000 / 1073741824 = 68.
            int percent = (int) (mUserMeta.getUsedSpace() * 100L / mUserMeta.getQuotaSpace());
            int progressDrawableId = R.drawable.progress_drawable_h;
            // Up to 60 percent uses the default bar, 61 to 90 yellow and above 90 red: 68 is
            // yellow and 92 is red.
            if (percent > 60 && percent <= 90) {
                progressDrawableId = R.drawable.progress_drawable_yellow;
            } else if (percent > 90) {
                progressDrawableId = R.drawable.progress_drawable_red;
            }
            mSpaceProgress.setProgressDrawable(getResources().getDrawable(progressDrawableId));
            mSpaceProgress.setProgress(percent);
            // Used space is shown in megabytes and the quota in gigabytes, each with two decimals,
            // for example "700.00M" and "1.00G".
            mUsedSpace.setText(String.format("%.2fM", UnitUtils.getSizeInMegaByte(mUserMeta
                    .getUsedSpace())));
            mTotalSpace.setText(String.format("%.2fG", UnitUtils.getSizeInGigaByte(mUserMeta
                    .getQuotaSpace())));
        }
    }

    @Override
    public void onChoosePhotoSucceed(String dstFilePath) {
        try {
            // The chosen image is converted to a JPEG next to it, at the same path with ".jpg"
            // appended.
            String jpgFilePath = dstFilePath + ".jpg";
            if (ImageUtils.convertImageToJpg(dstFilePath, jpgFilePath)) {
                mIsUploadingPd.setMessage(getString(R.string.upload_running));
                // The dialog must be showing before the update is requested, because
                // onGroupUserUpdate relies on it to route the result to the head-image handler.
                mIsUploadingPd.show();
                // The local meta shadows the field. It carries only the user ID and the photo
                // path, so only the photo is sent to the server; the cached profile is left alone
                // until the result arrives.
                GroupUserMeta mGroupUserMeta = new GroupUserMeta();
                mGroupUserMeta.setUserID(this.mGroupUserMeta.getUserID());
                mGroupUserMeta.setPhoto(jpgFilePath);
                mTmpUploadFile = jpgFilePath;
                mTaskManager.updateMyInfo(mGroupUserMeta, 4, true);
            } else {
                // When conversion fails nothing is uploaded, and the chooser's temporary file is
                // cleared.
                mPhotoChooser.clearTmpFile();
                UIUtilities.showToast(YDocAccountInfoActivity.this,
                        R.string.image_format_convert_failed);
            }
        } catch (Exception e) {
            L.e(this, e);
            // Any exception, including a null cached profile, closes the upload dialog, which also
            // ends upload mode, and reports a failed upload.
            mIsUploadingPd.dismiss();
            UIUtilities.showToast(YDocAccountInfoActivity.this,
                    R.string.upload_head_image_failed);
        }
    }

    @Override
    public void onChoosePhotoCanceled() {

    }

    @Override
    public void onChoosePhotoFailed(int type) {
        // Failure type 0 shows the take-photo message, 1 the select-photo message and 2 the crop
        // message; any other type fails silently.
        switch (type) {
            case 0:
                UIUtilities.showToast(YDocAccountInfoActivity.this, R.string.take_photo_failed);
                break;
            case 1:
                UIUtilities.showToast(YDocAccountInfoActivity.this, R.string.select_photo_failed);
                break;
            case 2:
                UIUtilities.showToast(YDocAccountInfoActivity.this, R.string.corp_photo_failed);
                break;
            default:
                break;
        }
    }

    private void onSwitchAccountClicked(View v) {
        mLogRecorder.addTime("ClickSwitchAccountTimes");
        mLogReporter.addLog(LogType.ACTION, "ClickSwitchAccount");
        // Offline, the switch goes ahead on the senior status that is already stored.
        if(!mYNote.isNetworkAvailable()){
            switchAccount();
            return;
        }
        final ProgressDialog dialog = YNoteProgressDialog.show(this, "",
                getResources().getString(R.string.is_loading_account_info));
        // Online, the senior status is refreshed first and switchAccount runs only in the
        // callback, so it sees the updated status; the progress dialog covers the wait and is
        // dismissed before switching.
        AccountUtils.getAndUpdateSeniorStat(mDataSource, true,
                new AccountUtils.UpdateSeniorStatListener() {
                    @Override
                    public void onUpdateFinished() {
                        dialog.dismiss();
                        switchAccount();
                    }
                });
    }

    private void switchAccount() {
        // A non-senior account that isn't bound gets the dialog from
        // AccountUtils.showPurDiaForSwitch, whose positive button calls AccountUtils.beSenior.
        // Senior or bound accounts go straight to the account switch screen.
        if (!mYNote.isSeniorAccount() && !AccountUtils.isCurrentAccountBinded()) {
            android.content.DialogInterface.OnClickListener mOnClick = new android.content.DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    AccountUtils.beSenior(YDocAccountInfoActivity.this);
                }
            };

            AccountUtils.showPurDiaForSwitch(this, mOnClick, null);
        } else {
            AccountUtils.startAccountSwitchActivity(YDocAccountInfoActivity.this);
        }
    }
}
