/*
 * Searches for users to add to a group and lists the matches. The search button checks the
 * network, trims the query, hides the keyboard and runs SearchGroupUserInfoTask with the group ID,
 * or -1 when there is no group, under a waiting dialog. A non-empty result replaces the search
 * view with a list headed by a divider row. Tapping a user row opens MemberInfoActivity with that
 * user and the group. Back and the home button first return from the result list to the search
 * view, and they leave the activity only when the search view is already showing.
 */
package com.youdao.note.activity2.group;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.activity2.ActivityConsts;
import com.youdao.note.activity2.YNoteActivity;
import com.youdao.note.data.group.Group;
import com.youdao.note.data.group.GroupUserMeta;
import com.youdao.note.task.network.SearchGroupUserInfoTask;
import com.youdao.note.ui.dialog.YNoteProgressDialog;
import com.youdao.note.utils.UIUtilities;
import com.youdao.note.utils.YDocDialogUtils;

import java.util.ArrayList;
import java.util.List;

public class SearchMemberActivity extends YNoteActivity implements
        ActivityConsts.INTENT_EXTRA, View.OnClickListener {

    private EditText mSearchInput;
    private Button mSearchButton;
    private View mSearchView;
    private ListView mResultList;
    private SearchResultAdapter mResultAdapter;
    /**
     * Read from the "group" extra and may be null; in that case the search sends -1 as the group
     * ID and the detail screen receives a null group.
     */
    private Group mGroup;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_member);
        setYNoteTitle(getResources().getString(R.string.add_member));
        mSearchInput = (EditText) findViewById(R.id.search_input);
        mSearchButton = (Button) findViewById(R.id.search_button);
        mSearchButton.setOnClickListener(this);
        mSearchView = findViewById(R.id.search_view);
        mResultList = (ListView) findViewById(R.id.result_list);
        UIUtilities.setNeverOverScroll(mResultList);
        mResultList.setSelector(R.drawable.transparent_selector);

        mGroup = (Group) getIntent().getSerializableExtra("group");

        mResultAdapter = new SearchResultAdapter(this, getLayoutInflater(), mGroup);
        mResultList.setAdapter(mResultAdapter);
        // The adapter is also the click listener, so taps are resolved against its own item list.
        mResultList.setOnItemClickListener(mResultAdapter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.search_button:
                startSearch();
                break;
        }
    }

    private void startSearch() {
        if (!mYNote.isNetworkAvailable()) {
            UIUtilities.showToast(this, R.string.network_error);
        } else {
            // The query is trimmed, so input made only of spaces counts as empty and shows the
            // invalid-query toast.
            String query = mSearchInput.getText().toString().trim();
            if (TextUtils.isEmpty(query)) {
                UIUtilities.showToast(this, R.string.invalid_query);
            } else {
                UIUtilities.hideSoftKeyboard(this, mSearchInput.getWindowToken());
                final YNoteProgressDialog dialog = YDocDialogUtils.createWaitingDialog(this,
                        getString(R.string.dialog_searching_note));
                dialog.show();
                SearchGroupUserInfoTask task = new SearchGroupUserInfoTask(query,
                        mGroup != null ? mGroup.getGroupID() : -1){

                    @Override
                    protected void onPostExecute(List<GroupUserMeta> result) {
                        // Dismissing here closes the waiting dialog after either success or
                        // failure, unless the task is cancelled.
                        super.onPostExecute(result);
                        dialog.dismiss();
                    }

                    @Override
                    protected void onSucceed(List<GroupUserMeta> result) {
                        // The list is shown and the search view hidden even when nothing matched,
                        // so after the no-match hint the earlier results, or an empty list, are on
                        // screen, and back returns to the search view.
                        UIUtilities.makeViewVisiable(mResultList);
                        UIUtilities.makeViewGone(mSearchView);
                        if(result != null && !result.isEmpty()){
                            List<ListItem> list = new ArrayList<ListItem>();
                            // The divider is a placeholder user whose name holds the header text,
                            // so the adapter draws it through the same getDst path; two matches
                            // give three rows: the divider at 0 and users at 1 and 2.
                            GroupUserMeta temp = new GroupUserMeta();
                            temp.setName(SearchMemberActivity.this.getString(R.string.account_search_result));
                            list.add(new ListItem(temp, ListItem.TYPE_DIVIDER));
                            for(GroupUserMeta meta : result){
                                list.add(new ListItem(meta, ListItem.TYPE_ITEM));
                            }
                            // This list always holds at least the divider, so setDataList never
                            // ignores it.
                            mResultAdapter.setDataList(list);
                            mResultAdapter.notifyDataSetChanged();
                        } else {
                            YDocDialogUtils.showDialogHint(SearchMemberActivity.this, getString(R.string.group_hint_search_member_failed));
                        }
                    }

                    @Override
                    protected void onFailed(Exception e) {
                        YDocDialogUtils.showDialogHint(SearchMemberActivity.this,getString(R.string.group_hint_search_member_failed));
                   }
                };
                task.execute();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home button follows the same two-step rule as the back key.
                if(canBack()){
                    ret = super.onOptionsItemSelected(item);
                }
                break;
            default:
                ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    @Override
    public void onBackPressed() {
        if(canBack()){
            super.onBackPressed();
        }
    }

    /**
     * Has a side effect: when the result list is showing, it switches back to the search view and
     * returns false, so the first press closes the results and the second press leaves.
     */
    private boolean canBack(){
        boolean ret = false;
        if(mSearchView.getVisibility() == View.VISIBLE){
            ret = true;
        } else {
            UIUtilities.makeViewVisiable(mSearchView);
            UIUtilities.makeViewGone(mResultList);
        }
        return ret;
    }

    private static class ListItem{
        /**
         * These values also serve as view-type indexes, so they must stay within 0 to
         * getViewTypeCount() - 1.
         */
        public static int TYPE_DIVIDER = 0;
        public static int TYPE_ITEM = 1;
        private int mType;
        private GroupUserMeta mUser;

        public ListItem(GroupUserMeta tmp, int type){
            mUser = tmp;
            mType = type;
        }

        public int getType(){
            return mType;
        }

        public String getDst(){
            return mUser.getName();
        }

        public GroupUserMeta getUser(){
            return mUser;
        }

    }

    private static class SearchResultAdapter extends BaseAdapter implements
            AdapterView.OnItemClickListener {

        private List<ListItem> mList = new ArrayList<ListItem>();

        private Context mContext;
        private LayoutInflater mInflater;

        private Group mGroup;

        public SearchResultAdapter(Context context, LayoutInflater inflater, Group group) {
            mContext = context;
            mInflater = inflater;

            mGroup = group;
        }

        /**
         * A null or empty list is ignored, and the previous results stay in place.
         */
        public void setDataList(List<ListItem> list) {
            if (list != null && list.size() != 0) {
                this.mList = list;
            }
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }
        
        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(final int position) {
            return mList.get(position).getType();
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Because getItemViewType keeps dividers and user rows apart, a recycled view already
            // has the right layout; both layouts need a TextView with id text.
            if(convertView == null){
                int resource = -1;
                if (getItemViewType(position) == ListItem.TYPE_DIVIDER) {
                    resource = R.layout.search_member_result_divider;
                } else {
                    resource = R.layout.setting_arrow_item;
                }
                convertView = mInflater.inflate(resource, parent, false);
            }

            TextView item = null;
            // The TextView is cached in the view's tag, so later binds skip findViewById.
            if (convertView.getTag() != null) {
                item = (TextView) convertView.getTag();
            } else {
                item = (TextView) convertView.findViewById(R.id.text);
                convertView.setTag(item);
            }
            item.setText(mList.get(position).getDst());
            
            return convertView;
        }
        
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            // Taps on the divider row do nothing.
            if (mList.get(position).getType() == ListItem.TYPE_DIVIDER) {
                return;
            }
            Intent intent = new Intent(mContext, MemberInfoActivity.class);
            // The detail screen receives the user under "group_user_meta" and the group under
            // "group".
            intent.putExtra("group_user_meta", mList.get(position).getUser());
            intent.putExtra("group", mGroup);
            mContext.startActivity(intent);
        }

    }

}
