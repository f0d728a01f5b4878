/*
 * Shows the user's tags as a pull-to-refresh expandable list, three levels at most, and hosts the
 * dialogs that rename, create and delete tags. getTagTree reads every tag, links each to its
 * parent and flattens everything below the second level. TagTreeAdapter then shows level-one tags
 * as groups and level-two tags as children; a level-two tag with descendants is drawn as a nested
 * ExpandableListView driven by a second adapter one depth deeper. The dialogs save changes through
 * the tag accessor and send the TAG_UPDATED local broadcast. onBroadcast answers it by calling
 * update(), which rebuilds the whole tree, as a finished sync or an activity result also does.
 */
package com.youdao.note.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.activity2.delegate.SyncbarDelegate;
import com.youdao.note.broadcast.BroadcastConfig;
import com.youdao.note.data.BaseData;
import com.youdao.note.data.Tag;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.fragment.dialog.YNoteDialogFragment;
import com.youdao.note.log.LogType;
import com.youdao.note.task.YNoteFontManager;
import com.youdao.note.ui.config.Consts;
import com.youdao.note.ui.dialog.YNoteDialogBuilder;
import com.youdao.note.ui.pulltorefresh.PullToRefreshBase;
import com.youdao.note.ui.pulltorefresh.SyncNotifyPullToRefreshLayout;
import com.youdao.note.utils.ScreenUtils;
import com.youdao.note.utils.UIUtilities;
import com.youdao.note.utils.note.YdocUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The fragment itself handles clicks and long clicks on the top-level list, receives broadcasts
 * and starts a sync on pull-down.
 */
public class TagCenterFragment extends YNoteFragment implements
        AdapterView.OnItemLongClickListener, ExpandableListView.OnChildClickListener,
        ExpandableListView.OnGroupClickListener, BroadcastConfig.BroadcastCallback,
        PullToRefreshBase.PullToRefreshListerner {
    /**
     * Read by TagTreeNode.setTag to fill in note counts, so it must be set before any node is
     * built; it is fetched again after login.
     */
    private Tag.TagAccessor mAccessor;

    /**
     * Tag id to node, used only to find a node's parent from its parent id; cleared and refilled
     * on every getTagTree call.
     */
    private Map<String, TagTreeNode> mTagsIdMap = new HashMap<String, TagTreeNode>();
    /**
     * Ordered by the collator comparator, so iterating its values gives name order and every child
     * list comes out sorted. If two tags share a name, the later put replaces the earlier one, and
     * only that later node is placed in the tree.
     */
    private Map<String, TagTreeNode> mTagsNameMap = new TreeMap<String, TagTreeNode>(new DataSource.CollatorComparator());
    /**
     * Toggled by the Edit/Finish menu title; initTagView reads it to swap the count and arrow for
     * the edit and delete controls.
     */
    private boolean mEditMode = false;

    private LayoutInflater mInflater;
    private ExpandableListView mListView;
    private View mNewView;
    private TagTreeAdapter mAdapter;
    /**
     * Left indent of the expand indicator per depth level, 36dp each; rightPadding is a fixed 8dp.
     */
    private int mPadding;
    private int rightPadding;
    private boolean mDelegateState;
    /**
     * Height of one row in pixels, used to give nested lists an explicit height of a whole number
     * of rows.
     */
    private int mItemHeight;

    private SyncNotifyPullToRefreshLayout mRefreshLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity2_tag_center, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The accessor is assigned before initAdapter so that the nodes built there can look up
        // their note counts.
        super.onActivityCreated(savedInstanceState);
        mAccessor = mDataSource.getTagAccessor();
        mListView = (ExpandableListView) findViewById(android.R.id.list);
        mNewView = findViewById(R.id.add);
        mNewView.findViewById(R.id.text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(CreateTagDialog.class);
            }
        });
        UIUtilities.setNeverOverScroll(mListView);
        mListView.setOnItemLongClickListener(this);
        mListView.setOnChildClickListener(this);
        mListView.setOnGroupClickListener(this);
        mListView.setGroupIndicator(null);
        mListView.setDividerHeight(0);
        mListView.setChildDivider(mListView.getDivider());
        mListView.setSelector(R.drawable.transparent_selector);
        mRefreshLayout = (SyncNotifyPullToRefreshLayout) findViewById(R.id.refresh_layout);
        mRefreshLayout.setPullToRefreshListerner(this);
        // Lets the sync bar push sync progress notifications to the refresh layout.
        getDelegate(SyncbarDelegate.class).registerNotifyListener(mRefreshLayout);
        mInflater = getLayoutInflaterFromActivity();
        mItemHeight = getResources().getDimensionPixelOffset(R.dimen.note_book_group_view_height);
        mPadding = ScreenUtils.dip2px(getActivity(), 36);
        rightPadding = ScreenUtils.dip2px(getActivity(), 8);
        // The adapter must exist before initAdapter, which hands it the tree and attaches it to
        // the list.
        mAdapter = new TagTreeAdapter();
        initAdapter();
    }

    @Override
    public void onStart() {
        super.onStart();
        setHasOptionsMenu(true);
    }

    /**
     * The root goes into the adapter first, because showEmptyViewIfNeeded reads the group count.
     * Groups are expanded only after setAdapter, since the list can expand only groups its adapter
     * reports.
     */
    private void initAdapter() {
        TagTreeNode root = getTagTree();
        mAdapter.setTreeRoot(root, 0);
        showEmptyViewIfNeeded();
        mListView.setAdapter(mAdapter);
        expandGroupIfNeeded();
    }

    /**
     * Builds the tree on the calling thread and swaps it into the adapter at once; only the list
     * refresh, the empty check and the expansion are posted to the UI thread. Called on
     * TAG_UPDATED, on a sync finish that carries data, and on any activity result.
     */
    public void update() {
        TagTreeNode root = getTagTree();
        mAdapter.setTreeRoot(root, 0);
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAdapter.notifyDataSetChanged();
                showEmptyViewIfNeeded();
                expandGroupIfNeeded();
            }
        });

    }

    /**
     * The empty tip shows when the root has no top-level tags; otherwise the content view shows.
     */
    private void showEmptyViewIfNeeded(){
        View empty = findViewById(android.R.id.empty);
        if (mAdapter.getGroupCount() <= 0){
            ((TextView)empty.findViewById(R.id.empty_tip)).setText(R.string.empty_tags);
            mRefreshLayout.showEmptyView();
        }else{
            mRefreshLayout.showContentView();
        }
    }

    /**
     * Group index i matches the position in the root's child list. A rebuild creates fresh nodes,
     * which default to expanded, so every top-level group is expanded after each rebuild.
     */
    private void expandGroupIfNeeded(){
        int i = 0;
        for(TagTreeNode childeNode : mAdapter.getTreeRoot().mChildren) {
            if(childeNode.isExpanded()) {
                mListView.expandGroup(i);
            }
            i++;
        }
    }

    /**
     * Builds the tree in two passes. The first pass indexes every tag by id and by name. The
     * second pass walks the nodes in name order and attaches each to its parent found by id, or to
     * the root when the parent id is empty or matches no tag. Example: A (no parent), B (parent
     * A), C (parent B) and D (parent id X, not found) give root [A, D], A [B], B [C].
     */
    private TagTreeNode getTagTree() {
        TagTreeNode rootNode = new TagTreeNode();
        List<Tag> tags = mDataSource.getTagAccessor().getTags();
        mTagsIdMap.clear();
        mTagsNameMap.clear();
        for (Tag tag : tags) {
            TagTreeNode tagNode = new TagTreeNode(tag);
            mTagsIdMap.put(tag.getId(), tagNode);
            mTagsNameMap.put(tag.getName(), tagNode);
        }
        for (TagTreeNode tagNode : mTagsNameMap.values()) {
            if(TextUtils.isEmpty(tagNode.getTag().getParentId())) {
                rootNode.addNode(tagNode);
            } else {
                TagTreeNode parentNode = mTagsIdMap.get(tagNode.getTag().getParentId());
                if (parentNode != null) {
                    parentNode.addNode(tagNode);
                } else {
                    rootNode.addNode(tagNode);
                }
            }
        }
        // Depth is capped only after every link is made, so the fourth and deeper levels can be
        // pulled up to the third.
        reformTagTree(rootNode);
        return rootNode;
    }

    /**
     * Any second-level node with grandchildren gets its child list replaced by all its descendants
     * in depth-first pre-order. Example: B > C > E and B > F become B [C, E, F]. The third-level
     * nodes keep their own child lists, but the adapter never draws a level below them.
     */
    private void reformTagTree(TagTreeNode root) {
        /**
         * Reform the tree to at most three levels
         */
        for (TagTreeNode level1Tag: root.mChildren) {
            for (TagTreeNode level2Tag: level1Tag.mChildren) {
                List<TagTreeNode> descendList = new ArrayList<TagTreeNode>();
                for (TagTreeNode level3Tag: level2Tag.mChildren) {
                    descendList.add(level3Tag);
                    getDescendNodes(level3Tag, descendList);
                }
                if (descendList.size() > 0) {
                    level2Tag.setChildren(descendList);
                }
            }
        }
    }

    /**
     * Appends every descendant of root to descendList, each node directly followed by its own
     * subtree.
     */
    private void getDescendNodes(TagTreeNode root, List<TagTreeNode> descendList) {
        if (root.size() > 0) {
            for (TagTreeNode node: root.mChildren) {
                descendList.add(node);
                getDescendNodes(node, descendList);
            }
        }
    }

    /**
     * The menu item's action view carries a title that both shows and toggles edit mode.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.custom_edit_menu, menu);
        final TextView title = (TextView) menu.findItem(R.id.menu_edit).getActionView().findViewById(R.id.title);
        title.setText(R.string.edit);
        title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEditMode = !mEditMode;
                if (mYNote.isLogin()) {
                    // Pull-to-refresh is turned off while editing, but only for a logged-in user;
                    // when logged out it is left as it is.
                    mRefreshLayout.setEnableForRefresh(!mEditMode);
                }
                getActionBar().setDisplayShowHomeEnabled(!mEditMode);
                // The add-tag row, whose text opens CreateTagDialog, is visible only in edit mode.
                mNewView.setVisibility(mEditMode ? View.VISIBLE : View.GONE);
                title.setText(mEditMode ? R.string.finish : R.string.edit);
                // Redraws every row so initTagView applies the new mode to the controls on each
                // row.
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    protected BroadcastConfig onCreateBroadcastConfig() {
        // Subscribes to the broadcast that the rename, create and delete dialogs send after
        // saving.
        return super.onCreateBroadcastConfig()
                .addConfig("com.youdao.note.action.TAG_UPDATED",this);
    }

    @Override
    public void onBroadcast(Intent intent) {
        // Every broadcast goes to the hosting activity first; only TAG_UPDATED also rebuilds the
        // tree here.
        getYNoteActivity().onBroadcast(intent);
        if (intent.getAction().equals("com.youdao.note.action.TAG_UPDATED")){
            update();
        }
    }

    @Override
    public boolean onRefresh() {
        mLogRecorder.addPullDownSyncTimes();
        mLogReporter.addLog(LogType.ACTION, "PullDownSync");
        SyncbarDelegate synBarDelegate = getDelegate(SyncbarDelegate.class);
        return null != synBarDelegate && synBarDelegate.startSync(false);
    }

    @Override
    public void onUpdate(int dataType, BaseData data, boolean succeed) {
        switch (dataType) {
            case Consts.DATA_TYPE.SYNC_FINISH:
                // A sync finish without data does not rebuild the tree.
                if (data != null) {
                    update();
                }
                break;
            case Consts.DATA_TYPE.LOGIN_SUCC:
                // After login the accessor is fetched again, so note counts come from the current
                // data source.
                mAccessor = mDataSource.getTagAccessor();
                break;
        }
        super.onUpdate(dataType, data, succeed);
    }

    /**
     * Opens the note list of the node's tag by its id and name. Always returns true, so the click
     * callbacks that return its result report the click as consumed.
     */
    public boolean showTagNotes(TagTreeNode node) {
        YdocUtils.intentOpenTag(this, getActivity(),
                node.getTag().getId(),
                node.getTag().getName(),
                0);
        return true;
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id){
        TagTreeNode node = (TagTreeNode)mAdapter.getGroup(groupPosition);
        // A group with children returns false so the list expands or collapses it itself; a
        // childless group opens its notes instead.
        return node.size() > 0 ? false : showTagNotes(node);
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id){
        TagTreeNode node = (TagTreeNode)mAdapter.getChild(groupPosition, childPosition);
        return showTagNotes(node);
    }

    /**
     * The id is read as a packed position. Group and child rows both open TagOperationDialog for
     * their tag; any other position type is left unhandled and returns false.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent,
                                   View view,
                                   int position,
                                   long id){
        boolean handled = true;
        int itemType = ExpandableListView.getPackedPositionType(id);
        if (itemType == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
            int groupPosition = ExpandableListView.getPackedPositionGroup(id);
            TagTreeNode tagNode = (TagTreeNode)mAdapter.getGroup(groupPosition);
            Bundle args = new Bundle();
            args.putSerializable(TagOperationDialog.sTagNodeKey, tagNode.getTag());
            showDialog(TagOperationDialog.class, args);
        } else if (itemType == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
            int groupPosition = ExpandableListView.getPackedPositionGroup(id);
            int childPosition = ExpandableListView.getPackedPositionChild(id);
            TagTreeNode tagNode = (TagTreeNode)mAdapter.getChild(groupPosition, childPosition);
            Bundle args = new Bundle();
            args.putSerializable(TagOperationDialog.sTagNodeKey, tagNode.getTag());
            showDialog(TagOperationDialog.class, args);
        } else {
            handled = false;
        }
        return handled;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Rebuilds the tree for any returned activity, whatever the request or result code.
        update();
    }

    /**
     * Node of the tag tree. It is an inner class so that it can read mAccessor for the note count.
     * The root node built with no tag has a null tag, so getTagName must not be called on it.
     */
    public class TagTreeNode {
        private Tag mTag;
        private int mNoteCount;
        /**
         * New nodes start expanded; getGroupView and the nested list listeners overwrite the flag
         * with what the list shows.
         */
        private boolean mIsExpanded = true;
        private List<TagTreeNode> mChildren = new ArrayList<TagTreeNode>();

        public TagTreeNode() {
        }

        public TagTreeNode(Tag tag) {
            setTag(tag);
        }

        /**
         * The note count is read once here; if the accessor is still null the count stays 0 until
         * setNoteCount is called.
         */
        public void setTag(Tag tag) {
            mTag = tag;
            if (mAccessor != null) {
                mNoteCount = mAccessor.getNoteCount(tag);
            }
        }

        /**
         * Stores the given list itself as the child list, with no copy; reformTagTree uses this to
         * flatten descendants.
         */
        public void setChildren(List<TagTreeNode> children) {
            if (mChildren != null) {
                mChildren = children;
            }
        }

        public void clearChildren() {
            mChildren = new ArrayList<>();
        }

        public Tag getTag() {
            return mTag;
        }

        public TagTreeNode get(int location) {
            return mChildren.get(location);
        }

        public int size() {
            return mChildren.size();
        }

        public void addNode(TagTreeNode node) {
            mChildren.add(node);
        }

        public String getTagName() {
            return mTag.getName();
        }

        public void setNoteCount(int count) {
            mNoteCount = count;
        }

        public int getNoteCount() {
            return mNoteCount;
        }

        public void setExpanded(boolean expanded) {
            mIsExpanded = expanded;
        }

        public boolean isExpanded() {
            return mIsExpanded;
        }
    }

    /**
     * Holds a row's subviews; getTagView stores it as the row view's tag so recycled rows skip the
     * lookups.
     */
    public static class TagViewHolder {
        public View mDeleteView;
        public TextView mNameView;
        public TextView mCountView;
        public ImageView mIndView;
        public View mEditView;
        public View mArrowView;

        public void setName(String name) {
            mNameView.setText(name);
        }

        public void setCount(int count) {
            // The count is turned into a string so setText takes it as text and not as a string
            // resource id.
            mCountView.setText(""+count);
        }
    }

    /**
     * Serves one tree level pair. The top-level adapter has depth 0; each nested list gets its own
     * adapter with depth 1. It also serves as that nested list's click listener, so positions
     * resolve against the nested tree.
     */
    private class TagTreeAdapter extends BaseExpandableListAdapter
            implements AdapterView.OnItemLongClickListener, ExpandableListView.OnChildClickListener,
            ExpandableListView.OnGroupClickListener {
        private TagTreeNode mTreeRoot;
        /**
         * 0 for the top-level list and 1 inside a nested list; it limits nesting, sets indentation
         * and decides where indicators appear.
         */
        private int mDepth;

        public TagTreeNode getTreeRoot() {
            return mTreeRoot;
        }

        public void setTreeRoot(TagTreeNode root, int depth) {
            mTreeRoot = root;
            mDepth = depth;
        }

        @Override
        public int getGroupCount() {
            // setTreeRoot must run before the list queries the adapter, because the counts read
            // mTreeRoot directly.
            return mTreeRoot.mChildren.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Out-of-range positions return a count of 0 or a null item instead of throwing.
            return groupPosition >= 0 && groupPosition < getGroupCount() ? mTreeRoot.get(groupPosition).size() : 0;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return groupPosition >= 0 && groupPosition < getGroupCount() ? mTreeRoot.get(groupPosition) : null;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return groupPosition >= 0 && groupPosition < getGroupCount() &&
                    childPosition >= 0 && childPosition < getChildrenCount(groupPosition) ? mTreeRoot.get(groupPosition).get(childPosition) : null;
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Ids are just positions, which is why hasStableIds returns false.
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

        /**
         * Builds a new row with its holder attached. The indicator's left padding is mPadding *
         * depth, so depth 1 indents it by 36dp. The indicator stays hidden until initTagView
         * decides to show it.
         */
        public View getTagView(int depth, ViewGroup parent) {
            View view = mInflater.inflate(R.layout.tag_group_item, parent, false);
            YNoteFontManager.setTypeface(view);
            TagViewHolder holder = new TagViewHolder();
            view.setTag(holder);
            holder.mDeleteView = view.findViewById(R.id.delete);
            holder.mNameView = (TextView)view.findViewById(R.id.tag_title);
            holder.mCountView = (TextView)view.findViewById(R.id.note_book_count);
            holder.mArrowView = view.findViewById(R.id.note_book_arrow);
            holder.mIndView = (ImageView) view.findViewById(R.id.group_ind);
            holder.mEditView = view.findViewById(R.id.edit_action);
            holder.mIndView.setPadding(mPadding * depth, 0, rightPadding, 0);
            holder.mIndView.setVisibility(View.INVISIBLE);
            return view;
        }

        /**
         * Builds the nested list used for third-level tags. getChildView later replaces its
         * wrap-content height with explicit heights computed from mItemHeight.
         */
        public ExpandableListView getExpandableListView() {
            ExpandableListView treeView = new ExpandableListView(getActivity());
            treeView.setDividerHeight(0);
            treeView.setGroupIndicator(null);
            treeView.setChildDivider(mListView.getDivider());
            AbsListView.LayoutParams lParams = new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            treeView.setLayoutParams(lParams);
            return treeView;
        }

        /**
         * Rebinds every listener on each call, because recycled rows can show a different node.
         */
        private void initTagView(TagViewHolder holder, final TagTreeNode node, boolean isExpanded, boolean groupView) {
            holder.setName(node.getTagName());
            holder.setCount(node.getNoteCount());
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In edit mode tapping the name or count opens nothing; only the edit and
                    // delete controls act.
                    if (!mEditMode) {
                        showTagNotes(node);
                    }
                }
            };
            View.OnLongClickListener longLis = new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Returning false leaves the long press unconsumed on the name and count
                    // views.
                    return false;
                }
            };
            holder.mNameView.setOnClickListener(listener);
            holder.mCountView.setOnClickListener(listener);
            holder.mNameView.setOnLongClickListener(longLis);
            holder.mCountView.setOnLongClickListener(longLis);
            holder.mDeleteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle  args_delete = new Bundle();
                    args_delete.putSerializable(TagOperationDialog.sTagNodeKey, node.getTag());
                    showDialog(DeleteTagConfirmDialog.class, args_delete);
                }
            });
            holder.mEditView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle args = new Bundle();
                    args.putSerializable(TagOperationDialog.sTagNodeKey, node.getTag());
                    showDialog(TagOperationDialog.class, args);
                }
            });
            // The expand indicator shows only on group rows that have children, at depths 0 and 1;
            // its image follows the expanded state.
            if (node.size() > 0 && mDepth < 2 && groupView) {
                holder.mIndView.setImageResource(isExpanded ? R.drawable.expand_off_notebook_group : R.drawable.expand_notebook_group);
                holder.mIndView.setVisibility(View.VISIBLE);
            } else {
                holder.mIndView.setVisibility(View.INVISIBLE);
            }
            if (mEditMode) {
                holder.mCountView.setVisibility(View.GONE);
                holder.mArrowView.setVisibility(View.GONE);
                holder.mEditView.setVisibility(View.VISIBLE);
                holder.mDeleteView.setVisibility(View.VISIBLE);
            } else {
                holder.mCountView.setVisibility(View.VISIBLE);
                holder.mArrowView.setVisibility(View.VISIBLE);
                holder.mEditView.setVisibility(View.GONE);
                holder.mDeleteView.setVisibility(View.GONE);
            }
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            View gView;
            if (convertView != null) {
                gView = convertView;
            } else {
                gView = getTagView(mDepth, parent);
            }
            TagTreeNode node = (TagTreeNode) getGroup(groupPosition);
            // Stores the list's expanded state in the node; expandGroupIfNeeded and the nested
            // list setup read it back.
            node.setExpanded(isExpanded);
            TagViewHolder holder = (TagViewHolder) gView.getTag();
            initTagView(holder, node, isExpanded, true);
            return gView;
        }

        /**
         * A child with children at depth 0 is drawn as a nested list whose only group is that
         * child and whose children are its flattened descendants. Any other child is drawn as a
         * plain row one depth deeper, with no indicator.
         */
        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            View view;
            final TagTreeNode root = (TagTreeNode) getChild(groupPosition, childPosition);
            if (root.size() > 0 && mDepth < 1) {
                // support 3 levels
                ExpandableListView groupListView;
                // A convertView is reused only when it is of the matching kind, because plain rows
                // and nested lists share the same recycled view pool.
                if (convertView == null  || ! (convertView instanceof ExpandableListView)) {
                    groupListView = getExpandableListView();
                    view = groupListView;
                } else {
                    groupListView = (ExpandableListView) convertView;
                    view = groupListView;
                }
                final TagTreeAdapter adapter = new TagTreeAdapter();
                groupListView.setOnChildClickListener(adapter);
                groupListView.setOnGroupClickListener(adapter);
                groupListView.setOnItemLongClickListener(adapter);
                groupListView.setSelector(R.drawable.transparent_selector);
                // Wrapping the child in a fresh root gives the nested adapter exactly one group,
                // the child itself.
                TagTreeNode ttn = new TagTreeNode();
                ttn.addNode(root);
                adapter.setTreeRoot(ttn, mDepth + 1);
                final ExpandableListView treeView = groupListView;
                final TagTreeNode tmpRoot = ttn;
                groupListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
                    @Override
                    public void onGroupExpand(int groupPosition) {
                        TagTreeNode child = tmpRoot.mChildren.get(groupPosition);
                        // An expanded nested list is one row for the group plus one per child;
                        // with 3 children it is 4 * mItemHeight.
                        int height = (1 + child.size()) * mItemHeight;
                        AbsListView.LayoutParams lParams = new AbsListView.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, height);
                        treeView.setLayoutParams(lParams);
                        child.setExpanded(true);
                    }
                });
                groupListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
                    @Override
                    public void onGroupCollapse(int groupPosition) {
                        TagTreeNode child = tmpRoot.mChildren.get(groupPosition);
                        AbsListView.LayoutParams lParams = new AbsListView.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, mItemHeight);
                        treeView.setLayoutParams(lParams);
                        child.setExpanded(false);
                    }
                });
                groupListView.setAdapter(adapter);
                int i = 0;
                // The single group is expanded or collapsed according to the flag on the node.
                // Expanding runs the expand listener, which sets the full height; collapsing sets
                // the one-row height directly. The flag is kept on the tree node, so the state
                // survives rebinds until the next rebuild.
                for (TagTreeNode childeNode : ttn.mChildren) {
                    if (childeNode.isExpanded()) {
                        groupListView.expandGroup(i);
                    } else {
                        groupListView.setLayoutParams(new AbsListView.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, mItemHeight));
                        groupListView.collapseGroup(i);
                    }
                    ++i;
                }
            } else {
                if (convertView == null || convertView instanceof ExpandableListView) {
                    view = getTagView(mDepth + 1, parent);
                } else {
                    view = convertView;
                }
                TagViewHolder holder = (TagViewHolder) view.getTag();
                initTagView(holder, root, false, false);
            }
            return view;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Children must be selectable for onChildClick to be called.
            return true;
        }
        @Override
        public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id){
            TagTreeNode node = (TagTreeNode)getGroup(groupPosition);
            return node.size() > 0 ? false : showTagNotes(node);
        }

        @Override
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id){
            TagTreeNode node = (TagTreeNode)getChild(groupPosition, childPosition);
            return showTagNotes(node);
        }

        /**
         * Same dialog choice as the fragment's long-click handler, resolved against this nested
         * adapter's tree.
         */
        @Override
        public boolean onItemLongClick(AdapterView<?> parent,
                                       View view,
                                       int position,
                                       long id){
            boolean handled = true;
            int itemType = ExpandableListView.getPackedPositionType(id);
            if (itemType == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
                int groupPosition = ExpandableListView.getPackedPositionGroup(id);
                TagTreeNode tagNode = (TagTreeNode)getGroup(groupPosition);
                Bundle args = new Bundle();
                args.putSerializable(TagOperationDialog.sTagNodeKey, tagNode.getTag());
                showDialog(TagOperationDialog.class, args);
            } else if (itemType == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                int groupPosition = ExpandableListView.getPackedPositionGroup(id);
                int childPosition = ExpandableListView.getPackedPositionChild(id);
                TagTreeNode tagNode = (TagTreeNode)getChild(groupPosition, childPosition);
                Bundle args = new Bundle();
                args.putSerializable(TagOperationDialog.sTagNodeKey, tagNode.getTag());
                showDialog(TagOperationDialog.class, args);
            } else {
                handled = false;
            }
            return handled;
        }
    }

    /**
     * Base of the tag dialogs. Used directly, it shows a two-item list whose indices match
     * ITEM_RENAME and ITEM_DELETE and forwards the tag to the rename or delete dialog. Subclasses
     * reuse its argument keys, input view and keyboard helpers.
     */
    public static class TagOperationDialog extends YNoteDialogFragment
    implements DialogInterface.OnClickListener {
        public static final int ITEM_RENAME = 0;
        public static final int ITEM_DELETE = 1;
        public static final String sTagNodeKey = "tag_node_key";
        public static final String sTagNameKey = "tag_name_key";
        public static final String sErrorKey = "error_key";

        /**
         * The tag being acted on, read from the sTagNodeKey argument; the list dialog and the
         * delete dialog need it in onCreateDialog for the title.
         */
        public Tag mTagTreeNode;
        public EditText mNewTagNameView;
        public TextView mErrorView;
        public String mNewTagName;
        private Handler mHandler = new Handler();

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if(getArguments() != null){
                mTagTreeNode = (Tag)getArguments()
                        .getSerializable(sTagNodeKey);
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            String[] items = {getResources().getString(R.string.rename),
                              getResources().getString(R.string.delete)};
            return new YNoteDialogBuilder(getActivity())
                    .setItems(items, this)
                    .setTitle(mTagTreeNode.getName())
                    .create();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case ITEM_RENAME:
                    Bundle args_rename = new Bundle();
                    args_rename.putSerializable(sTagNodeKey, mTagTreeNode);
                    showDialog(UpdateTagDialog.class, args_rename);
                    break;
                case ITEM_DELETE:
                    Bundle args_delete = new Bundle();
                    args_delete.putSerializable(sTagNodeKey, mTagTreeNode);
                    showDialog(DeleteTagConfirmDialog.class, args_delete);
                    break;
            }
        }

        /**
         * Builds the name input shared by the rename and create dialogs. A name passed back after
         * a failed attempt wins over the tag's current name, the cursor goes to the end, and any
         * error passed in is shown under the box.
         */
        public View getDialogView() {
            String errorString = null;
            if (getArguments() != null) {
                mNewTagName = getArguments().getString(TagOperationDialog.sTagNameKey);
                errorString = getArguments().getString(TagOperationDialog.sErrorKey);
                mTagTreeNode = (Tag) getArguments().getSerializable(sTagNodeKey);
            }
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.create_tag_dialog, null);
            mNewTagNameView = (EditText) view.findViewById(R.id.input_box);
            mErrorView = (TextView) view.findViewById(R.id.error);
            if (! TextUtils.isEmpty(mNewTagName)) {
                mNewTagNameView.setText(mNewTagName);
            } else if (mTagTreeNode != null) {
                mNewTagNameView.setText(mTagTreeNode.getName());
            }
            mNewTagNameView.setSelection(mNewTagNameView.getText().length());
            if (!TextUtils.isEmpty(errorString)) {
                mErrorView.setText(errorString);
                mErrorView.setVisibility(View.VISIBLE);
            }
            showKeyboard(mNewTagNameView);
            return view;
        }

        protected void hideKeyboard(IBinder binder) {
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(binder, 0);
        }

        /**
         * The keyboard is requested 200ms later, and not at all if the fragment has lost its
         * activity by then.
         */
        protected void showKeyboard(final TextView newTagNameTextView) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Context ctx = getActivity();
                    if (ctx == null) {
                        return;
                    }
                    InputMethodManager im = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (im != null) {
                        im.showSoftInput(newTagNameTextView, InputMethodManager.SHOW_IMPLICIT);
                    }
                }
            }, 200);
        }

        public boolean checkTagNameExist(String tagName) {
            return mDataSource.getTagAccessor().isExistTagName(tagName);
        }
    }

    public static class UpdateTagDialog extends TagOperationDialog {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new YNoteDialogBuilder(getActivity())
            .setView(getDialogView())
            .setPositiveButton(R.string.ok, this)
            .setNegativeButton(R.string.cancel, this)
            .create();
        }

        /**
         * The keyboard is hidden before either button is handled. The name is trimmed and has
         * every backslash removed, so " a\b " becomes "ab".
         */
        @Override
        public void onClick(DialogInterface dialog, int which) {
            hideKeyboard(mNewTagNameView.getWindowToken());
            if (which == DialogInterface.BUTTON_NEGATIVE) {
                dismiss();
            } else {
                mNewTagName = mNewTagNameView.getText().toString().trim();
                mNewTagName = mNewTagName.replace("\\","");
                // An empty name reopens the dialog with an error but passes no typed name, so the
                // box shows the tag's current name again.
                if(TextUtils.isEmpty(mNewTagName)){
                    Bundle bundle = new Bundle();
                    bundle.putCharSequence(TagOperationDialog.sErrorKey,
                            getString(R.string.tag_name_empty_error));
                    bundle.putSerializable(sTagNodeKey, mTagTreeNode);
                    showDialog(UpdateTagDialog.class, bundle);
                } else if (!checkTagNameExist(mNewTagName)) {
                    mTagTreeNode.setName(mNewTagName);
                    mTagTreeNode.setModifyTime(System.currentTimeMillis());
                    mDataSource.getTagAccessor().saveTag(mTagTreeNode);
                    sendLocalBroadcast("com.youdao.note.action.TAG_UPDATED");
                } else if(!mTagTreeNode.getName().equals(mNewTagName)) {
                    UIUtilities.showToast(getActivity(),
                                          R.string.tag_conflict);
                    Bundle bundle = new Bundle();
                    bundle.putCharSequence(TagOperationDialog.sTagNameKey, mNewTagName);
                    bundle.putSerializable(sTagNodeKey, mTagTreeNode);
                    bundle.putCharSequence(TagOperationDialog.sErrorKey,
                                           getString(R.string.tag_conflict));
                    showDialog(UpdateTagDialog.class, bundle);
                }
            }
        }
    }

    public static class CreateTagDialog extends TagOperationDialog {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new YNoteDialogBuilder(getActivity())
            .setView(getDialogView())
            .setTitle(R.string.create_tag)
            .setPositiveButton(R.string.ok, this)
            .setNegativeButton(R.string.cancel, this)
            .create();
        }

        /**
         * Same name cleaning and checks as the rename dialog, but a free name becomes a new tag
         * with a null parent, so it shows at the top level.
         */
        @Override
        public void onClick(DialogInterface dialog, int which) {
            hideKeyboard(mNewTagNameView.getWindowToken());
            if (which == DialogInterface.BUTTON_NEGATIVE) {
                dismiss();
            } else {
                mNewTagName = mNewTagNameView.getText().toString().trim();
                mNewTagName = mNewTagName.replace("\\","");
                if (TextUtils.isEmpty(mNewTagName)) {
                    Bundle bundle = new Bundle();
                    bundle.putCharSequence(TagOperationDialog.sTagNameKey, mNewTagName);
                    bundle.putCharSequence(TagOperationDialog.sErrorKey,
                                           getString(R.string.tag_name_empty_error));
                    // The dialog is reopened with the error and the (empty) typed name, so the
                    // user can try again.
                    showDialog(CreateTagDialog.class, bundle);
                } else if (!checkTagNameExist(mNewTagName)) {
                    mYNote.getLogRecorder().addAddTagThroughListTimes();
                    mDataSource.getTagAccessor().saveTag(Tag.createNewTag(mNewTagName, null));
                    sendLocalBroadcast("com.youdao.note.action.TAG_UPDATED");
                } else {
                    UIUtilities.showToast(getActivity(),
                                          R.string.tag_conflict);
                    Bundle bundle = new Bundle();
                    bundle.putCharSequence(TagOperationDialog.sTagNameKey, mNewTagName);
                    bundle.putCharSequence(TagOperationDialog.sErrorKey,
                                           getString(R.string.tag_conflict));
                    showDialog(CreateTagDialog.class, bundle);
                }
            }
        }
    }

    /**
     * Asks before deleting the tag passed in the arguments. The negative button has no listener,
     * so onClick runs only for the confirmation.
     */
    public static class DeleteTagConfirmDialog extends TagOperationDialog {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            String title = getString(R.string.remove_tag_confirm) +
                           "\"" + mTagTreeNode.getName() + "\"?";
            return new YNoteDialogBuilder(getActivity())
                                                  .setTitle(title)
                                                  .setMessage(R.string.remove_tag_tips)
                                                  .setPositiveButton(R.string.ok, this)
                                                  .setNegativeButton(R.string.cancel, null).create();
        }
        @Override
        public void onClick(DialogInterface dialog, int which) {
            mDataSource.beginTransaction();
            try {
                List<Tag> childenList = mDataSource.getTagAccessor()
                        .getTagsByParentId(mTagTreeNode.getId());
                for (Tag child : childenList) {
                    child.setParentId(mTagTreeNode.getParentId());
                    child.setModifyTime(System.currentTimeMillis());
                    mDataSource.getTagAccessor().updateTag(child);
                }
                mDataSource.getTagAccessor().removeTag(mTagTreeNode);
                mDataSource.setTransactionSuccessful();
            } catch (Exception e){
                e.printStackTrace();
                return;
            } finally {
                mDataSource.endTransaction();
            }
            sendLocalBroadcast("com.youdao.note.action.TAG_UPDATED");
        }
    }
}
