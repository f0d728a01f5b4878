/*
 * Binds global search results to a two-level expandable list: each GlobalSearchData is a group
 * header (a titled section), and its children are rows drawn with one of four layouts chosen by
 * the section's search type. getChildType reports that type so the list recycles only rows built
 * for the same layout, and getChildView dispatches to the matching getChid*View builder. Each
 * builder caches its widgets in a view holder stored as the row's tag. It also attaches a click
 * listener that opens a group page, a member page, or a details page carrying the current keyword.
 * A header's show-all toggle flips the section's isShowMore flag and calls notifyDataSetChanged,
 * so getChildrenCount re-caps the section to three rows or lifts the cap.
 */
package com.youdao.corp.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.corp.activity.GlobalSearchDetailsActivity;
import com.youdao.corp.data.GlobalSearchChildData;
import com.youdao.corp.data.GlobalSearchData;
import com.youdao.corp.data.GlobalSearchMemberEntry;
import com.youdao.corp.utils.SearchUtils;
import com.youdao.note.activity2.group.GroupActivity;
import com.youdao.note.activity2.group.GroupMemberActivity;
import com.youdao.note.data.group.Group;
import com.youdao.note.ui.group.GroupFontPhotoImageView;
import com.youdao.note.ui.group.RoundGroupPhotoImageView;
import com.youdao.note.ui.group.UserPhotoImageView;

import java.util.List;

/**
 * 搜索列表适配器
 */

public class GlobalSearchAdapter extends BaseExpandableListAdapter {
    /**
     * Used both to inflate layouts and to start every activity opened from row clicks.
     */
    private Context mContenxt;
    private LayoutInflater mLayoutInflater;
    /**
     * Held by reference, so changes the caller makes to this list appear after
     * notifyDataSetChanged. Group position indexes it directly, and a null entry yields zero
     * children and child type 0.
     */
    private List<GlobalSearchData> mGlobalSearchDataList;
    /**
     * The trailing digit in a task description equals this value when the task is checked.
     */
    private static final int TASK_CHECK_STATE_SLECTED = 2;//选中状态是2
    private static final int TASK_DESCRIPTION_LIMIT_NUM = 2;
    /**
     * Android requires each child type to lie in [0, getChildTypeCount), so 7 covers search types
     * 0 through 6.
     */
    private static final int CHILD_TYPE_TOTAL_COUNT = 7;
    /**
     * Stays null until setSearchKeyword is called. It is applied to row text and forwarded to the
     * details page.
     */
    private String mSearchKeyword;

    public GlobalSearchAdapter(Context context, List<GlobalSearchData> globalSearchDataList) {
        this.mContenxt = context;
        this.mLayoutInflater = LayoutInflater.from(mContenxt);
        this.mGlobalSearchDataList = globalSearchDataList;
    }

    @Override
    public int getGroupCount() {
        // A null list is treated as an empty result with no sections.
        return mGlobalSearchDataList == null ? 0 : mGlobalSearchDataList.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A null section reports zero rows.
        int childCount = 0;
        GlobalSearchData globalSearchData = mGlobalSearchDataList.get(groupPosition);
        if (globalSearchData == null){
            return childCount;
        }
        childCount = globalSearchData.getSearchDataChildCount();
        // isShowMore true means the section is collapsed. For example, 5 results with isShowMore
        // true give 3 rows, and with false give all 5.
        if (globalSearchData.isShowMore()) {
            if(childCount > 3){
                childCount = 3;
            }
        }
        return childCount;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mGlobalSearchDataList.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        GlobalSearchData globalSearchData = mGlobalSearchDataList.get(groupPosition);
        if(globalSearchData == null){
            return null;
        }
        if(globalSearchData.getSearchDataChildList() == null){
            return null;
        }
        return globalSearchData.getSearchDataChildList().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Positions serve as ids, and hasStableIds returns false, so ids change whenever data
        // shifts.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        ViewHolder mViewHolder;
        // Reuses the recycled header's holder when one exists, avoiding repeated findViewById
        // calls.
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.activity_global_search_group_item, null);
            mViewHolder = new ViewHolder(convertView);
            convertView.setTag(mViewHolder);
        } else {
            mViewHolder = (ViewHolder) convertView.getTag();
        }
        final GlobalSearchData globalSearchData = mGlobalSearchDataList.get(groupPosition);
        // Uses the uncapped count, so the toggle still shows when the section is collapsed to
        // three rows.
        int childCount = globalSearchData.getSearchDataChildCount();
        mViewHolder.titleView.setText(globalSearchData.getSearchDataName());
        String showAllText = globalSearchData.isShowMore() ?
                mContenxt.getString(R.string.activity_global_search_item_show_all) :
                mContenxt.getString(R.string.activity_global_search_item_collapse);
        mViewHolder.showAllChildView.setText(showAllText);
        // With three or fewer results, the cap changes nothing, so the toggle is hidden.
        mViewHolder.showAllChildView.setVisibility(childCount > 3 ?
                View.VISIBLE :
                View.GONE);
        mViewHolder.showAllChildView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the flag before flipping it. If it was true (collapsed), the section is
                // now expanded and the label becomes the collapse text.
                boolean isShowMore = globalSearchData.isShowMore();
                globalSearchData.setIsShowMore(!isShowMore);
                String showAllText = isShowMore ?
                        mContenxt.getString(R.string.activity_global_search_item_collapse) :
                        mContenxt.getString(R.string.activity_global_search_item_show_all);
                TextView textView = (TextView) v;
                textView.setText(showAllText);
                // Forces getChildrenCount to run again with the new flag, so rows are added or
                // removed.
                notifyDataSetChanged();
            }
        });
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // The type comes from the section, not the child, so every row in a section shares one
        // layout. Types 1, 3, 4, 5 and 6 expect GlobalSearchChildData, and type 2 expects
        // GlobalSearchMemberEntry.
        int type = getChildType(groupPosition, childPosition);
        Object object = getChild(groupPosition, childPosition);
        switch (type) {
            case 1:
                convertView = getChidGroupView(convertView, (GlobalSearchChildData) object);
                break;
            case 2:
                convertView = getChidMemberView(convertView, (GlobalSearchMemberEntry) object);
                break;
            case 3:
            case 5:
            case 6:
                convertView = getChidBaseView(convertView, (GlobalSearchChildData) object, type);
                break;
            case 4:
                convertView = getChidTaskView(convertView, (GlobalSearchChildData) object);
                break;
            // Any other type, including 0 from a null section, returns convertView as passed.
            default:
                break;
        }
        return convertView;
    }

    @Override
    public int getChildType(int groupPosition, int childPosition) {
        GlobalSearchData data = mGlobalSearchDataList.get(groupPosition);
        // The recycled convertView handed to getChildView is one built for this same type, which
        // keeps the holder casts in the builders consistent.
        return data == null ? 0 : data.getSearchType();
    }

    @Override
    public int getChildTypeCount() {
        return CHILD_TYPE_TOTAL_COUNT;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Rows are not selectable through the list; each builder sets its own click listener on
        // the row view.
        return false;
    }

    /**
     * 成员item
     */
    private View getChidMemberView(View convertView, final GlobalSearchMemberEntry data) {
        // The member layout holds only a name and an avatar.
        ChildMemberViewHolder viewHolder;
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.activity_global_search_child_member_item, null);
            viewHolder = new ChildMemberViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ChildMemberViewHolder) convertView.getTag();
        }
        // The name is processed by SearchUtils.handleStringByKeyword against the current keyword.
        viewHolder.titleView.setText(SearchUtils.handleStringByKeyword(data.getDisplayName(), mSearchKeyword));
        viewHolder.userPhotoImageView.load(data.getGroupUserMeta());
        // The listener is reset on every bind, so a recycled row always opens the member it
        // currently shows.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContenxt, GroupMemberActivity.class);
                intent.putExtra("group_user_meta", data.getGroupUserMeta());
                mContenxt.startActivity(intent);
            }
        });
        return convertView;
    }

    /**
     * 小组item
     */
    private View getChidGroupView(View convertView, final GlobalSearchChildData data) {
        // A group row shows the group's name, picture and organisation flag, and opens that group
        // when tapped.
        ChildGroupViewHolder viewHolder;
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.activity_global_search_child_group_item, null);
            viewHolder = new ChildGroupViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ChildGroupViewHolder) convertView.getTag();
        }
        final Group group = data.getGroup();
        // A null group yields an empty name here, but the lines below read the group directly.
        String groupName = group == null ? "" : group.getGroupName();
        viewHolder.titleView.setText(SearchUtils.handleStringByKeyword(groupName, mSearchKeyword));
        // Exactly one of the two head views is shown. Both visibilities are set on every bind
        // because a recycled row may carry the other state.
        if (group.isDefaultPhoto()) {
            viewHolder.groupImg.setVisibility(View.GONE);
            viewHolder.fontHeadView.setVisibility(View.VISIBLE);
            viewHolder.fontHeadView.load(group);
        } else {
            viewHolder.groupImg.setVisibility(View.VISIBLE);
            viewHolder.fontHeadView.setVisibility(View.GONE);
            viewHolder.groupImg.load(group, true);
        }
        // The flag is reset on each bind for the same recycling reason.
        viewHolder.orgGroupFlagImg.setVisibility(group.isOrgGroup() ? View.VISIBLE : View.GONE);
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openGroup(group);
            }
        });
        return convertView;
    }

    /**
     * 通用搜索结果item UI
     */
    private View getChidBaseView(View convertView, final GlobalSearchChildData data, final int type) {
        // Shared by search types 3, 5 and 6: a group title, a keyword-processed description and a
        // result count. Tapping opens the details page for that type.
        ChildBaseViewHodler viewHolder;
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.activity_global_search_child_base_item, null);
            viewHolder = new ChildBaseViewHodler(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ChildBaseViewHodler) convertView.getTag();
        }
        final Group group = data.getGroup();
        String groupName = group == null ? "" : group.getGroupName();
        viewHolder.titleView.setText(groupName);
        viewHolder.descriptionView.setText(SearchUtils.handleStringByKeyword(data.getDescription(), mSearchKeyword));
        final int searchNum = data.getSerachNum();
        // The result count is inserted into the string resource's format. For example, searchNum
        // 12 fills its placeholder with 12.
        String totalViewText = String.format(mContenxt.getString(R.string.activity_global_search_item_total_result), searchNum);
        viewHolder.totalView.setText(totalViewText);
        if (group.isDefaultPhoto()) {
            viewHolder.groupImg.setVisibility(View.GONE);
            viewHolder.fontHeadView.setVisibility(View.VISIBLE);
            viewHolder.fontHeadView.load(group);
        } else {
            viewHolder.groupImg.setVisibility(View.VISIBLE);
            viewHolder.fontHeadView.setVisibility(View.GONE);
            viewHolder.groupImg.load(group, true);
        }
        viewHolder.orgGroupFlagImg.setVisibility(group.isOrgGroup() ? View.VISIBLE : View.GONE);
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only types 3, 5 and 6 reach this builder, so the tap opens the details page.
                if (type == 1) {
                    openGroup(group);
                } else {
                    openSearchDetails(type, group, searchNum);
                }
            }
        });
        return convertView;
    }

    /**
     * 代办item
     */
    private View getChidTaskView(View convertView, final GlobalSearchChildData data) {
        // A task row is the base layout plus a checkbox whose state is encoded at the end of the
        // description.
        ChildTaskViewHolder viewHolder;
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.activity_global_search_child_task_item, null);
            viewHolder = new ChildTaskViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ChildTaskViewHolder) convertView.getTag();
        }
        final Group group = data.getGroup();
        String groupName = group == null ? "" : group.getGroupName();
        viewHolder.titleView.setText(groupName);
        //截取后面的选中状态参数
        String description = data.getDescription();
        // Strips the last two characters: the final one is parsed as the check state, and the one
        // before it is dropped. For example, "buy milk 2" yields state 2 and text "buy milk", and
        // a one-character description stays unparsed with state 0. The last character must be a
        // digit for Integer.valueOf to succeed.
        int taskCheckValue = 0;
        if(description.length() >= 2) {
            taskCheckValue = Integer.valueOf(description.substring(description.length() - 1));
            description = description.substring(0, description.length() - 2);
        }
        boolean isChecked = taskCheckValue == TASK_CHECK_STATE_SLECTED ? true : false;
        // Both the selected and checked states are set so the checkbox drawable matches either
        // state.
        viewHolder.checkBox.setSelected(isChecked);
        viewHolder.checkBox.setChecked(isChecked);
        viewHolder.descriptionView.setText(SearchUtils.handleStringByKeyword(description, mSearchKeyword));
        final int searchNum = data.getSerachNum();
        String totalViewText = String.format(mContenxt.getString(R.string.activity_global_search_item_total_result), searchNum);
        viewHolder.totalView.setText(totalViewText);
        if (group.isDefaultPhoto()) {
            viewHolder.groupImg.setVisibility(View.GONE);
            viewHolder.fontHeadView.setVisibility(View.VISIBLE);
            viewHolder.fontHeadView.load(group);
        } else {
            viewHolder.groupImg.setVisibility(View.VISIBLE);
            viewHolder.fontHeadView.setVisibility(View.GONE);
            viewHolder.groupImg.load(group, true);
        }
        viewHolder.orgGroupFlagImg.setVisibility(group.isOrgGroup() ? View.VISIBLE : View.GONE);
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Task rows always open the details page with type 4, whatever the section
                // reports.
                openSearchDetails(4, group, searchNum);
            }
        });
        return convertView;
    }

    /**
     * 打开小组页面
     */
    public void openGroup(Group group) {
        // The group is passed as the "param" extra, so Group must be serialisable or parcelable
        // for putExtra to accept it.
        Intent mIntent = new Intent(mContenxt, GroupActivity.class);
        mIntent.putExtra("param", group);
        mContenxt.startActivity(mIntent);
    }

    /**
     * 打开搜索详情页
     * @param searchType 搜索的类型
     * @param group 所在小组
     * @param searchNum 搜索结果的数量
     */
    private void openSearchDetails(int searchType, Group group, int searchNum) {
        // The details page receives the type, the group, the result count and the keyword. A null
        // keyword is passed as is.
        Intent mIntent = new Intent(mContenxt, GlobalSearchDetailsActivity.class);
        mIntent.putExtra("search_type", searchType);
        mIntent.putExtra("search_at_group", group);
        mIntent.putExtra("search_result_num", searchNum);
        mIntent.putExtra("search_keyword", mSearchKeyword);
        mContenxt.startActivity(mIntent);
    }

    public void setSearchKeyword(String searchKeyword){
        // Rows already bound keep their old text until the list rebinds them, for example after
        // notifyDataSetChanged.
        this.mSearchKeyword = searchKeyword;
    }

    /**
     * Holds the title shared by the header, member and group holders.
     */
    class BaseViewHolder {
        public TextView titleView;
    }

    /**
     * Built once per inflated header layout and stored as its tag.
     */
    class ViewHolder extends BaseViewHolder {
        public TextView showAllChildView;

        public ViewHolder(View convertView) {
            titleView = (TextView) convertView.findViewById(R.id.tv_activity_global_search_group_item_text);
            showAllChildView = (TextView) convertView.findViewById(R.id.tv_activity_global_search_group_item_show_all);
        }
    }

    class ChildMemberViewHolder extends BaseViewHolder {
        public UserPhotoImageView userPhotoImageView;

        public ChildMemberViewHolder(View convertView) {
            titleView = (TextView) convertView.findViewById(R.id.tv_global_search_child_item_text);
            userPhotoImageView = (UserPhotoImageView) convertView.findViewById(R.id.iv_global_search_child_userhead);
        }
    }

    class ChildGroupViewHolder extends BaseViewHolder {
        public RoundGroupPhotoImageView groupImg;
        public GroupFontPhotoImageView fontHeadView;
        public ImageView orgGroupFlagImg;

        public ChildGroupViewHolder(View convertView) {
            groupImg = (RoundGroupPhotoImageView) convertView.findViewById(R.id.head_image);
            titleView = (TextView) convertView.findViewById(R.id.tv_global_search_child_item_text);
            orgGroupFlagImg = (ImageView) convertView.findViewById(R.id.flag_org);
            fontHeadView = (GroupFontPhotoImageView) convertView.findViewById(R.id.font_head_view);
        }
    }

    /**
     * Does not extend BaseViewHolder and declares its own titleView. The layout must contain every
     * id looked up here.
     */
    class ChildBaseViewHodler {
        public TextView titleView;
        public TextView totalView;
        public RoundGroupPhotoImageView groupImg;
        public GroupFontPhotoImageView fontHeadView;
        public TextView descriptionView;
        public ImageView orgGroupFlagImg;

        public ChildBaseViewHodler(View convertView) {
            groupImg = (RoundGroupPhotoImageView) convertView.findViewById(R.id.head_image);
            titleView = (TextView) convertView.findViewById(R.id.tv_global_search_child_title_text);
            totalView = (TextView) convertView.findViewById(R.id.tv_global_search_child_total_text);
            descriptionView = (TextView) convertView.findViewById(R.id.tv_global_search_child_description_text);
            orgGroupFlagImg = (ImageView) convertView.findViewById(R.id.flag_org);
            fontHeadView = (GroupFontPhotoImageView) convertView.findViewById(R.id.font_head_view);
        }
    }

    /**
     * The super call fills the base widgets, so the task layout must contain all base ids plus the
     * checkbox.
     */
    class ChildTaskViewHolder extends ChildBaseViewHodler {
        public CheckBox checkBox;

        public ChildTaskViewHolder(View convertView) {
            super(convertView);
            checkBox = (CheckBox) convertView.findViewById(R.id.view_global_search_child_checkbox);
        }
    }
}
