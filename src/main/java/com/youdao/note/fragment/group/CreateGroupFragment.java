/*
 * Collects a group name, description, type and, for organization groups, an organization, then
 * asks the server to create the group. Setup builds the list of types the user may create from the
 * paid-team, paid-org and experience permissions and makes the first one the default. It also
 * wires the length watchers and the type and organization pickers. The menu's OK action validates
 * the input and runs a CreateGroupTask, whose callbacks show a waiting dialog and, on success,
 * store the result locally, broadcast it, return it to the calling activity and close. Failures
 * map server error codes to dialogs or toasts. The nested dialog fragment hands the chosen
 * organization back by finding this fragment under its simple class name tag, so the choice is
 * lost if the fragment was added under another tag.
 */
package com.youdao.note.fragment.group;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.activity2.LearnSenior;
import com.youdao.note.activity2.YNoteActivity;
import com.youdao.note.data.group.Group;
import com.youdao.note.data.organization.Organization;
import com.youdao.note.exceptions.ServerException;
import com.youdao.note.fragment.YNoteFragment;
import com.youdao.note.fragment.dialog.YNoteDialogFragment;
import com.youdao.note.log.LogType;
import com.youdao.note.task.network.CreateGroupTask;
import com.youdao.note.ui.dialog.YDocDialogBuilder;
import com.youdao.note.ui.dialog.YNoteDialogBuilder;
import com.youdao.note.ui.dialog.YNoteProgressDialog;
import com.youdao.note.utils.StringUtils;
import com.youdao.note.utils.UIUtilities;
import com.youdao.note.utils.YDocDialogUtils;

import java.util.ArrayList;
import java.util.List;

public class CreateGroupFragment extends YNoteFragment {

    /**
     * These limits are checked against StringUtils.getTotalCharNum in the watcher below, not
     * against String.length.
     */
    private static final int NAME_LENGTH_LIMIT = 32;
    private static final int DESCRIBE_LENGTH_LIMIT = 60;

    private View mGroupTypeArrow;
    private View mGroupTypeView;
    private TextView mGroupTypeText;
    private EditText mGroupName;
    private EditText mGroupDesc;
    private TextView mGroupDescCount;
    /**
     * Current type key: "team", "inner_group" or "experience". It decides whether the organization
     * row is shown and whether an org id is sent.
     */
    private String mGroupType;
    
    private View mOrganizationView;
	private TextView mGroupOrg;
	/**
	 * Stays null until an organization is chosen or adopted; while null, -1 is sent as the org id
	 * and passed to the picker.
	 */
	private Organization mSelectedOrg = null;
	private List<Organization> mEeOrganizationList;
	
	/**
	 * Kept so onDestroy can cancel a request that is still pending.
	 */
	private CreateGroupTask mCreateGroupTask;
	private ArrayList<String>  mCanCreateGroupTypeList;
	
	/**
	 * Only chooses which of two log event names is recorded after a successful create.
	 */
	private boolean mIsFromMyGroup = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // A missing argument leaves this false.
            mIsFromMyGroup = bundle.getBoolean("arg_from_my_group", false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_create_group_layout, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getYNoteActivity().setYNoteTitle(getString(R.string.create_group));
        initGroupInfoViews();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.custom_edit_menu, menu);
        // The item uses a custom action view, so the click listener goes on its inner title view
        // rather than through onOptionsItemSelected.
        View rootView = menu.findItem(R.id.menu_edit).getActionView();
        TextView title = (TextView) rootView.findViewById(R.id.title);
        title.setText(R.string.ok);
        title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkForCreatingGroup();
            }
        });
    }
    
    @Override
    public void onDestroy() {
        if (mCreateGroupTask != null) {
            // Stops a create request that is still pending when the fragment is destroyed.
            mCreateGroupTask.cancel();
        }
        super.onDestroy();
    }

    private void initGroupInfoViews() {
        mGroupTypeArrow = findViewById(R.id.group_type_arrow);
        mGroupTypeView = findViewById(R.id.group_type_view);
        mGroupTypeText = (TextView) findViewById(R.id.group_type_text);
        mGroupName = (EditText) findViewById(R.id.group_name);
        mGroupDesc = (EditText) findViewById(R.id.group_desc);
        mGroupDescCount = (TextView) findViewById(R.id.group_desc_count);
        // The name gets no counter view, so only the description shows an "n/limit" counter.
        addTextLimitWatcher(mGroupName, NAME_LENGTH_LIMIT,null);
        addTextLimitWatcher(mGroupDesc, DESCRIBE_LENGTH_LIMIT,mGroupDescCount);
        
        mOrganizationView = findViewById(R.id.group_org_layout);
        View groupOrgArea = findViewById(R.id.group_org);
        mGroupOrg = (TextView) groupOrgArea.findViewById(R.id.tips);
        
		// For example, a paid org user who may also create experience groups gets ["inner_group",
		// "experience"], so the default is "inner_group" and the type arrow is shown.
		mCanCreateGroupTypeList = getCanCreateGroupTypeList();
		mEeOrganizationList = mDataSource.getSortedEeOrgs();
		if(mCanCreateGroupTypeList != null && mCanCreateGroupTypeList.size() > 0) {
			mGroupType = mCanCreateGroupTypeList.get(0);
		} else {
			mGroupType = "experience";
		}
		mGroupTypeText.setText(getGroupTypeTitle(mGroupType));
        if (mCanCreateGroupTypeList.size() <= 1) {
            mGroupTypeArrow.setVisibility(View.GONE);
        } else {
            mGroupTypeArrow.setVisibility(View.VISIBLE);
            mGroupTypeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showSelectGroupTypeDialog(mCanCreateGroupTypeList);
                }
            });
        }
        // Other types hide the organization row. For "inner_group", the row keeps its layout
        // visibility and the first sorted organization, if any, is preselected.
        if (!mGroupType.equals("inner_group")) {
        	mOrganizationView.setVisibility(View.GONE);
        } else {
        	if(null != mEeOrganizationList && mEeOrganizationList.size() > 0) {
        		selectGroupOrg(mEeOrganizationList.get(0));
        	}
        }
        
        groupOrgArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                // If nothing is selected yet, the first sorted organization is adopted so the
                // picker opens on it. With no organizations, -1 is passed.
                if(mSelectedOrg == null && null != mEeOrganizationList && mEeOrganizationList.size() > 0) {
                	mSelectedOrg = mEeOrganizationList.get(0);
                }
                bundle.putLong(OrgSelectDialogFragment.CUR_ORG_ID, null == mSelectedOrg ? -1 : mSelectedOrg.getId());
                // The picker reports back through OrgSelectDialogFragment.onClick, which calls
                // selectGroupOrg.
                showDialog(OrgSelectDialogFragment.class, bundle);
            }
        });
        
        UIUtilities.showSoftKeyboard(getActivity(), mGroupName);
    }
    
    /**
     * Order matters because the first entry becomes the default type: team comes before
     * inner_group, which comes before experience.
     */
    private ArrayList<String> getCanCreateGroupTypeList() {
		ArrayList<String> typeList = new ArrayList<String>();
		if (mYNote.isPaidTeamUser()) {
			typeList.add("team");
		}
		if (mYNote.isPaidOrgUser()) {
			typeList.add("inner_group");
		}
		if (mDataSource.canCreateExperienceGroup()) {
			typeList.add("experience");
		}
		return typeList;
	}
    
    /**
     * Null shows the placeholder name in one grey, while a real organization shows its own name in
     * the other grey.
     */
    private void selectGroupOrg(Organization org) {
    	mSelectedOrg = org;
    	int colorId = R.color.double_c_grey;
    	String orgName = getString(R.string.create_group_org_default_name);
    	if(null != mSelectedOrg) {
    		orgName = mSelectedOrg.getOrgName();
    		colorId = R.color.double_three_grey;
    	}
    	mGroupOrg.setText(orgName);
    	mGroupOrg.setTextColor(getResources().getColor(colorId));
	}
	/**
	 * Checks run in order: the trimmed name must not be empty, then a selected organization must
	 * not be expired for organization groups. An inner_group with no organization selected passes
	 * and is sent with -1.
	 */
	private void checkForCreatingGroup() {
        String groupName = mGroupName.getText().toString().trim();
        Activity activity = getActivity();
        if (TextUtils.isEmpty(groupName)) {
            UIUtilities.showToast(activity, R.string.group_name_should_not_be_empty);
        } else if((mGroupType.equals("inner_group") && mSelectedOrg != null && mSelectedOrg.isExpired())) {
        	UIUtilities.showToast(getActivity(), R.string.org_group_expire_toast);
        } else {
            UIUtilities.hideSoftKeyboard(activity, mGroupName.getWindowToken());
            UIUtilities.hideSoftKeyboard(activity, mGroupDesc.getWindowToken());
            String groupDesc = mGroupDesc.getText().toString().trim();
            createGroup(groupName, groupDesc, mGroupType, null == mSelectedOrg ? -1 : mSelectedOrg.getId());
        }
    }

    public void createGroup(String groupName, String groupDesc, String type, long orgId) {
        // Nothing more happens when the network check fails.
        if (!mYNote.checkNetworkAvailable()) {
            return;
        }
        final YNoteActivity activity = getYNoteActivity();
        Group group = new Group();
        group.setGroupName(groupName);
        group.setGroupDesc(groupDesc);
        // The org id is attached only for inner_group, so an organization picked earlier is
        // ignored after switching to another type.
        if(type.equals("inner_group")) {
        	group.setOrgId(orgId);
        }
        group.setGroupType(type);
        final YNoteProgressDialog dialog = YDocDialogUtils.createWaitingDialog(activity, activity.getResources().getString(R.string.group_creating));
        mCreateGroupTask = new CreateGroupTask(group) {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The waiting dialog is shown only while the fragment is still attached.
                if (isAdded()) {
                    dialog.show();
                }
            }
            
            @Override
            protected void onPostExecute(Group result) {
                super.onPostExecute(result);
                // Exceptions from dismissing are caught and printed, so they do not propagate out
                // of onPostExecute.
                try {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            
            @Override
            protected void onSucceed(Group result) {
                // Stores the group returned by the server, broadcasts the creation, and then hands
                // that group back as the "group" extra with RESULT_OK before finishing.
                mDataSource.insertOrUpdateGroup(result);
                mYNote.sendLocalBroadcast("com.youdao.note.action.GROUP_CREATED");
                setResult(Activity.RESULT_OK, new Intent().putExtra("group", result));
                mLogRecorder.addTime(mIsFromMyGroup ?
                        "CreatgroupmetabTimes" : "CreatgroupnewtabTimes");
                mLogReporter.addLog(LogType.ACTION, 
                        mIsFromMyGroup ? "Creatgroupmetab" : "Creatgroupnewtab");
                finish();
            }
            
            @Override
            protected void onFailed(Exception e) {
                if (e instanceof ServerException) {
                    ServerException se = (ServerException) e;
                    // Uses the type that was actually sent, not mGroupType, which the user may
                    // have changed since. GROUP_JOIN_LIMIT gets its own toast, and any other error
                    // falls through to the generic failure toast.
                    if (se.getErrorCode() == ServerException.ERROR_CODE.GROUP_NUMBER_EXCEED_LIMIT) { // 创建小组数量已达到上限
                        showCreateGroupExceedLimit(group.getGroupType());
                        return;
                    }else if (se.getErrorCode() == ServerException.ERROR_CODE.GROUP_JOIN_LIMIT) {
                        UIUtilities.showToast(activity, R.string.group_hint_create_group_for_group_join_limit_exceed);
                        return;
                    }
                }
                UIUtilities.showToast(activity, R.string.group_create_failed);
            }
        };
        mCreateGroupTask.execute();
    }
    
    /**
     * 显示创建小组超过限制的dialog
     */
    protected void showCreateGroupExceedLimit(String groupType) {
        // There are four outcomes. An experience group for a user with neither paid role offers an
        // upgrade through LearnSenior. An experience group for a paid team user, and a team group,
        // each get an info dialog. Anything else gets a toast, including inner_group and an
        // experience group for a paid org user without a team.
        if (groupType.equals("experience") && !mYNote.isPaidOrgUser() 
        		&& !mYNote.isPaidTeamUser()) {
            new YDocDialogBuilder(getActivity())
            .setTitle(R.string.group_dialog_hint)
            .setMessage(R.string.experice_group_number_exceed_limit)
            .setNegativeButton(R.string.cancel,null)
            .setPositiveButton(R.string.upgrade_group_at_once, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mLogReporter.addLog(LogType.ACTION, "Viewbuyteamingroupnumber");
                    Intent intent = new Intent(getActivity(), LearnSenior.class);
                    startActivity(intent);
                }
            }).show(getFragmentManager());
        } else if (groupType.equals("experience") && mYNote.isPaidTeamUser()) {
            new YDocDialogBuilder(getActivity())
            .setTitle(R.string.group_dialog_hint)
            .setMessage(R.string.experice_group_number_exceed_limit_for_team_user)
            .setNegativeButton(R.string.ok,null)
            .show(getFragmentManager());
        } else if (groupType.equals("team")) {
            new YDocDialogBuilder(getActivity())
            .setTitle(R.string.group_dialog_hint)
            .setMessage(R.string.team_group_number_exceed_limit)
            .setNegativeButton(R.string.ok,null)
            .show(getFragmentManager());
        } else {
            UIUtilities.showToast(getYNoteActivity(),  R.string.group_number_excceed_limit);
        }
    }

    /**
     * 给输入框添加字数限制
     */
    public void addTextLimitWatcher(final EditText text, final int limit, final TextView countView) {
    	if(countView != null) {
    		// The counter starts at "0/limit" whatever text is present and is refreshed on the
    		// first edit.
    		countView.setText(0+"/"+limit);
    	}
        text.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                int editStart = text.getSelectionStart();
                int editEnd = text.getSelectionEnd();
                // The listener is detached while trimming so the s.delete calls do not re-enter
                // afterTextChanged, and it is reattached at the end.
                text.removeTextChangedListener(this);
                int charLength = StringUtils.getTotalCharNum(s.toString());
                if (charLength > limit) {
                    UIUtilities.showToast(YNoteApplication.getInstance().getApplicationContext(),
                            R.string.group_hint_text_length_over_limit);
                    // Each pass deletes the range that begins one character before the selection
                    // start and ends at the selection end, then moves both back and recounts. With
                    // a plain cursor this removes one character per pass, so a count of 34 against
                    // 32 takes two passes when each removed character counts 1.
                    while (charLength > limit) {
                        s.delete(editStart - 1, editEnd);
                        --editStart;
                        --editEnd;
                        charLength = StringUtils.getTotalCharNum(s.toString());
                    }
                }
                if(countView != null) {
                	countView.setText(StringUtils.getTotalCharNum(s.toString())+"/"+limit);
                }
                text.addTextChangedListener(this);
            }
        });
    }
    

    private void showSelectGroupTypeDialog(final ArrayList<String> newGroupTypeList) {
        String[] typeArray = new String[newGroupTypeList.size()];
        // Titles are built in list order, so the chosen index maps straight back to the type key.
        for(int j = 0; j <= newGroupTypeList.size() -1; j++){
        	typeArray[j] = getGroupTypeTitle(newGroupTypeList.get(j));
        }
        int currentSelection = 0;
		if (mGroupType != null) {
			// indexOf returns -1 when the current type is not in the list, and that is clamped to
			// the first entry.
			currentSelection = newGroupTypeList.indexOf(mGroupType);
			if(currentSelection <= 0) {
				currentSelection = 0;
			}
		}

        new YDocDialogBuilder(getActivity())
            .setSingleChoiceItems(typeArray, currentSelection,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        selectGroupType(newGroupTypeList.get(which));
                        dialog.dismiss();
                    }
                })
            .setNegativeButton(R.string.cancel, null)
            .setTitle(R.string.select_group_type_creating_group)
            .show(getFragmentManager());
    }

    /**
     * Unknown keys yield an empty title.
     */
    public String getGroupTypeTitle(String type) {
    	return type.equals("team") ? getString(R.string.team_group)
    	: type.equals("experience") ? getString(R.string.experience_group)
    	: type.equals("inner_group") ? getString(R.string.enterprise_group) : "";
    }

    public void selectGroupType(String type) {
        mGroupType = type;
        mGroupTypeText.setText(getGroupTypeTitle(mGroupType));
        if (!mGroupType.equals("inner_group")) {
        	mOrganizationView.setVisibility(View.GONE);
        } else {
        	// The organization row reappears only for paid org users. An organization chosen
        	// earlier is kept across type switches; otherwise the first sorted one is preselected.
        	if(mGroupType.equals("inner_group") && mYNote.isPaidOrgUser()) {
        		mOrganizationView.setVisibility(View.VISIBLE);
        		if(mSelectedOrg == null && null != mEeOrganizationList && mEeOrganizationList.size() > 0) {
        			selectGroupOrg(mEeOrganizationList.get(0));
        		}
        	}
        }
    }
    
    public static class OrgSelectDialogFragment extends YNoteDialogFragment implements DialogInterface.OnClickListener {
    	/**
    	 * Argument key for the id of the currently selected organization.
    	 */
    	public static String CUR_ORG_ID = "cur_org_id";
    	private List<Organization> mOrgList;
    	@Override
    	public Dialog onCreateDialog(Bundle savedInstanceState) {
    		// Index 0 is used when the id is absent or not found. Bundle.getLong returns 0 for a
    		// missing key, so -1 remains only when there are no arguments.
    		int curOrgIndex = 0;
    		long curOrgId = -1;
            Bundle bundle = getArguments();
            if (bundle != null) {
            	curOrgId = bundle.getLong(CUR_ORG_ID);
            }
    		// The list is loaded here rather than passed in, and onClick indexes this same list,
    		// so the shown order and the picked item stay aligned.
    		mOrgList = mDataSource.getSortedEeOrgs();
    		String[] array = new String[null == mOrgList ? 0 :mOrgList.size()];
    		int idx = 0;
    		if(null != mOrgList && mOrgList.size() != 0) {
	    		for(Organization org : mOrgList) {
	    			array[idx] = org.getOrgName();
					if (org.getId() == curOrgId) {
						curOrgIndex = idx;
					}
					idx++;
	    		}
    		}
            return new YNoteDialogBuilder(getActivity())
            		.setSingleChoiceItems(array, curOrgIndex, this)
            .setNegativeButton(R.string.cancel, null).setTitle(R.string.select_org_for_creating_group).create();
    	}

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // If no fragment is found under the tag, the choice is dropped, but the dialog still
            // closes.
            CreateGroupFragment target = (CreateGroupFragment) getFragmentManager()
                    .findFragmentByTag(CreateGroupFragment.class.getSimpleName());
            if (target != null) {
            	target.selectGroupOrg(mOrgList.get(which));
            }
            dismiss();
        }
    	
    }
}
