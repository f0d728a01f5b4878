/*
 * Lays out group members as a grid inside a list: each list row holds four cells, and the flat
 * item list from genItemList is split into rows of COL_NUM. genItemList marks the current user and
 * caps the member count by that user's role. It then appends an add button and, for a founder or
 * manager who can remove someone, a remove button. getView fills each cell through fillView, which
 * picks a HolderItem preparation and click wiring by item type, and every click goes to the
 * OnUserClickListener. updateAllUser rebuilds the list, while updateSingleUser only swaps one
 * member's user data.
 */
package com.youdao.note.ui.group;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.data.group.GroupMember;
import com.youdao.note.data.group.GroupMemberViewData;
import com.youdao.note.data.group.GroupUserMeta;
import com.youdao.note.task.YNoteFontManager;
import com.youdao.note.utils.L;
import com.youdao.note.utils.image.ImageUtils;

import java.util.ArrayList;
import java.util.List;

public class GroupUserAdapter extends BaseAdapter {

    /**
     * Must equal the number of cell IDs in Holder, since getView indexes holder.list up to COL_NUM
     * - 1.
     */
    private static final int COL_NUM = 4;
    /**
     * Both caps leave room for the trailing buttons. A founder or manager gets 38 members plus add
     * and possibly remove; an ordinary member gets 39 plus add. Either way at most 40 cells are
     * used, i.e. 10 rows of four.
     */
    private static final int ITEM_NUM_FOR_FOUNDER_OR_MANAGER = 38;
    private static final int ITEM_NUM_FOR_MEMBER = 39;

    private static interface DataItemType {
        public static final int CUR_MEMBER = 0;
        public static final int MEMBER = 1;
        public static final int ADD_BTN = 2;
        public static final int REMOVE_BTN = 3;
    }

    /**
     * mStatus starts as Normal. In Deleting, fillMemberView shows the remove mark on removable
     * members and routes their clicks to onRemoveMember.
     */
    private static interface Status {
        public static final int Normal = 0;
        public static final int Deleting = 1;
    }
    
    private class DataItem {
        public GroupMemberViewData mViewData = null;
        public int mType = DataItemType.MEMBER;
        
        public DataItem(GroupMemberViewData data, int type) {
            mViewData = data;
            mType = type;
        }
    }

    private class Holder {
        /**
         * list keeps the order of this array, and getView fills the k-th item of a row into
         * list.get(k).
         */
        private int []ids = {
                R.id.item1,
                R.id.item2,
                R.id.item3,
                R.id.item4
        };
        public ArrayList<HolderItem> list = new ArrayList<HolderItem>();
        
        public Holder(ViewGroup parent) {
            for(int i = 0; i < ids.length; ++i) {
                View view = parent.findViewById(ids[i]);
                list.add(new HolderItem(view));
            }
        }
    }

    public interface OnUserClickListener {
        void onShowMyInfo();
        void onShowMember(GroupMemberViewData data);
        void onAddMember();
        void onRemoveMember(GroupMemberViewData data);
        void onRemoveButtonClicked();
    }

    private GroupMember mCurMember;
    private LayoutInflater mInflater;
    private OnUserClickListener mClickListener;
    private List<DataItem> mData;
    private int mStatus;
    private String mCurUserId;
    @SuppressWarnings("unused")
    private Context mContext;

    /**
     * A member is removable only if the current user is known, the member has accepted and is not
     * the current user, and either the current user is founder and the member is not, or the
     * current user is manager and the member is neither founder nor manager. Example: a manager
     * cannot remove another manager, while a founder can.
     */
    private boolean isItemDetelabe(GroupMember member) {
        return  mCurMember != null && member.isAccepted()  && !mCurMember.getUserID().equals(member.getUserID())
                && (   (mCurMember.isFounder() && !member.isFounder()) 
                    || (mCurMember.isManager() && !member.isFounder() && !member.isManager()));
    }
    
    private List<DataItem> genItemList(List<GroupMemberViewData> data, String curUserId) {
        List<DataItem> list = new ArrayList<DataItem>();
        int deletebleNum = 0;
        // Reset so that a rebuild whose data lacks the current user leaves no stale mCurMember.
        // curUserId must be non-null whenever data is non-null, or the equals call below throws.
        mCurMember = null;
        if (data != null) {
            for (GroupMemberViewData i : data) {
                DataItem item = new DataItem(i, DataItemType.MEMBER);
                if (curUserId.equals(i.user.getUserID())) {
                    mCurMember = i.member;
                    item.mType = DataItemType.CUR_MEMBER;
                } else {
                    item.mType = DataItemType.MEMBER;
                }
                list.add(item);
            }
            // Counting needs a second pass because isItemDetelabe reads mCurMember, which is only
            // known once the first pass has found the current user. The count covers all members,
            // including any dropped by the cap below.
            for (GroupMemberViewData i : data) {
                if (isItemDetelabe(i.member)) {
                    deletebleNum++;
                }
            }
        }
        
        int itemNumForMember = (mCurMember != null && (mCurMember.isFounder() || mCurMember.isManager())) ? ITEM_NUM_FOR_FOUNDER_OR_MANAGER : ITEM_NUM_FOR_MEMBER;
        // Example: an ordinary member in a group of 45 sees the first 39 members, then the add
        // button.
        if (list.size() > itemNumForMember) {
            list = list.subList(0, itemNumForMember);
        }
        list.add(new DataItem(null, DataItemType.ADD_BTN));
        // The remove button appears only for a founder or manager who has at least one removable
        // member.
        if (deletebleNum > 0 && mCurMember != null && (mCurMember.isFounder() || mCurMember.isManager())) {
            list.add(new DataItem(null, DataItemType.REMOVE_BTN));
        }
        
        return list;
    }
    
    public GroupUserAdapter(Context context, List<GroupMemberViewData> data,
                            OnUserClickListener l, String curUserId) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        // Kept so updateAllUser can rebuild the list for the same user.
        mCurUserId = curUserId;
        mData = genItemList(data, curUserId);
        mClickListener = l;
        mStatus = Status.Normal;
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
    public int getCount() {
        // Rows are the item count divided by COL_NUM, rounded up: 10 items give 2 full rows plus 1
        // partial row, so 3.
        return mData == null ? 0 : mData.size()/COL_NUM + (mData.size()%COL_NUM > 0 ? 1 : 0);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder = null;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.activity2_group_manage_user_list_item, null);
            holder = new Holder((ViewGroup)convertView);
            convertView.setTag(holder);
        } else {
            holder = (Holder)convertView.getTag();
        }
        
        // Row position covers items COL_NUM*position through COL_NUM*position + 3, and cells past
        // the end are hidden. With 10 items, row 2 fills two cells from items 8 and 9 and hides
        // the last two.
        int dataIndex = COL_NUM * position;
        int dataEnd = dataIndex + COL_NUM;
        int holderIndex = 0;
        while(dataIndex < dataEnd) {
            if (dataIndex < mData.size()) {
                fillView(mData.get(dataIndex), holder.list.get(holderIndex));
            } else {
                holder.list.get(holderIndex).hideView();
            }
            dataIndex++;
            holderIndex++;
        }
        
        // Applied on every call, so both recycled and newly inflated rows get the app typeface.
        YNoteFontManager.setTypeface(convertView);
        return convertView;
    }

    private void fillView(final DataItem data, HolderItem item) {
        switch(data.mType) {
        case DataItemType.ADD_BTN:
            item.prepareShowAddMember();
            fillAddBtn(data, item);
            break;
        case DataItemType.CUR_MEMBER:
        case DataItemType.MEMBER:
            // Current and other members share the same cell preparation; they differ only in the
            // click handling set by fillMemberView.
            item.prepareShowMember(data.mViewData.member.isAccepted());
            fillMemberView(data, item);
            break;
        case DataItemType.REMOVE_BTN:
            item.prepareShowRemoveMember();
            fillRemoveBtn(data, item);
            break;
        default:
            break;
        }
    }
    
    private void fillMemberView(final DataItem data, HolderItem item) {
        try {
            GroupUserMeta user = data.mViewData.user;
            GroupMember member = data.mViewData.member;
            
            item.mTextName.setText(GroupMemberViewData.getName(data.mViewData));
            // This runs after prepareShowMember, so this setting decides the final visibility of
            // the un-join label.
            if(member.isAccepted()) {
                item.mTextUnJoin.setVisibility(View.GONE);
            } else {
                item.mTextUnJoin.setVisibility(View.VISIBLE);
            }
            item.mHeadImage.setDefaultPhotoType(UserPhotoImageView.DEFAULT_PHOTO_TYPE_SQUARE);
            item.mHeadImage.load(user);
            // In Normal status every member's head is clickable: the current user opens their own
            // info, and others open that member.
            if (mStatus == Status.Normal) {
                item.mRemoveImage.setVisibility(View.GONE);
                if (data.mType == DataItemType.CUR_MEMBER) {
                    item.mHeadImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mClickListener.onShowMyInfo();
                        }
                    });
                    item.mHeadImage.setEnabled(true);
                } else {
                    item.mHeadImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mClickListener.onShowMember(data.mViewData);
                        }
                    });
                    item.mHeadImage.setEnabled(true);
                }
            } else {
                // In any other status the current user still opens their own info. Other members
                // are either clickable for removal with the remove mark shown, or disabled with no
                // listener when isItemDetelabe rejects them.
                if (data.mType == DataItemType.CUR_MEMBER) {
                    item.mHeadImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mClickListener.onShowMyInfo();
                        }
                    });
                    item.mHeadImage.setEnabled(true);
                } else {
                    boolean canBeRemoved = isItemDetelabe(data.mViewData.member);
                    if (!canBeRemoved) {
                        item.mRemoveImage.setVisibility(View.GONE);
                        // The listener is cleared because cells are reused, and a handler set for
                        // an earlier item would otherwise stay attached.
                        item.mHeadImage.setOnClickListener(null);
                        item.mHeadImage.setEnabled(false);
                    } else {
                        item.mRemoveImage.setVisibility(View.VISIBLE);
                        item.mHeadImage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mClickListener.onRemoveMember(data.mViewData);
                            }
                        });
                        item.mHeadImage.setEnabled(true);
                    }
                }
            }
            
            item.mHeadImage.load(user);

        } catch (Exception e) {
            // A failure while filling one cell is logged and leaves that cell partly filled rather
            // than breaking the whole row.
            e.printStackTrace();
            L.e(e, "fillMemberView fail");
        }
    }

    private void fillAddBtn(final DataItem data, HolderItem item) {
        item.mAddMember.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener, clicks are ignored; exceptions from the listener are logged
                // instead of leaving the click handler.
                if(mClickListener != null) {
                    try {
                        mClickListener.onAddMember();
                    } catch (Exception e) {
                        e.printStackTrace();
                        L.e(e, "fill add btn on click");
                    }
                } 
            }
        });
    }

    private void fillRemoveBtn(final DataItem data, HolderItem item) {
        item.mRemoveMember.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mClickListener != null) {
                    try {
                        mClickListener.onRemoveButtonClicked();
                    } catch (Exception e) {
                        e.printStackTrace();
                        L.e(e, "fill delete btn on click");
                    }
                } 
            }
        });
    }

    public void updateSingleUser(GroupUserMeta user) {
        if (mData != null) {
            // Matches by user ID and updates only the first match. notifyDataSetChanged runs even
            // when nothing matched.
            for (DataItem item : mData) {
                // button items carry no member data
                if (item.mViewData != null && item.mViewData.user.getUserID().equals(user.getUserID())) {
                    item.mViewData.user = user;
                    break;
                }
            }
        }
        notifyDataSetChanged();
    }

    public void updateAllUser(List<GroupMemberViewData> data) {
        // Rebuilding recomputes mCurMember, the cap and the buttons from the new data.
        mData = genItemList(data, mCurUserId);
        notifyDataSetChanged();
    }

    /**
     * Views of one grid cell. A cell shows either a member (head and name) or the add or remove
     * button, and the prepare methods switch visibility between these modes.
     */
    private class HolderItem {
        public View mItemArea;
        public View mHeadArea;
        public UserPhotoImageView mHeadImage;
        public Button mAddMember;
        public Button mRemoveMember;
        public ImageView mRemoveImage;
        public View mTextArea;
        public TextView mTextName;
        public TextView mTextUnJoin;
        
        public HolderItem(View item) {
            mItemArea = item;
            mHeadArea = item.findViewById(R.id.head_area);
            mHeadImage = (UserPhotoImageView)item.findViewById(R.id.head_image);
            
            mAddMember = (Button)item.findViewById(R.id.add_member);
            mRemoveMember = (Button)item.findViewById(R.id.remove_member);
            mRemoveImage = (ImageView) item.findViewById(R.id.remove_image);
            
            mTextArea = item.findViewById(R.id.text_area);
            mTextName = (TextView)item.findViewById(R.id.text_name);
            mTextUnJoin = (TextView)item.findViewById(R.id.text_un_join);
        }
        
        public void hideView() {
            try {
                // INVISIBLE rather than GONE keeps the empty cell's space, so the filled cells of
                // the last row stay in their columns.
                mItemArea.setVisibility(View.INVISIBLE);
                mTextArea.setVisibility(View.GONE);
            } catch (Exception e) {
                e.printStackTrace();
                L.e(e, "hide exception");
            }
        }
        
        public void prepareShowMember(boolean is_unjoin) {
            try {
                mItemArea.setVisibility(View.VISIBLE);
                mHeadArea.setVisibility(View.VISIBLE);
                mHeadImage.setVisibility(View.VISIBLE);
                mAddMember.setVisibility(View.GONE);
                mRemoveMember.setVisibility(View.GONE);
                mTextArea.setVisibility(View.VISIBLE);
                mTextName.setVisibility(View.VISIBLE);
                if (is_unjoin) {
                    mTextUnJoin.setVisibility(View.VISIBLE);
                } else {
                    mTextUnJoin.setVisibility(View.GONE);
                }
                
                // Resets a reused cell's head to the default square picture before the member's
                // photo is loaded into it.
                mHeadImage.setImageBitmap(ImageUtils.getDefaultUserHeadSquareBitmap());
            } catch (Exception e) {
                e.printStackTrace();
                L.e(e, "showMember exception");
            }
        }
        
        public void prepareShowAddMember() {
            try {
                mItemArea.setVisibility(View.VISIBLE);
                mHeadArea.setVisibility(View.GONE);
                mAddMember.setVisibility(View.VISIBLE);
                mRemoveMember.setVisibility(View.GONE);
                mTextArea.setVisibility(View.GONE);
                // The head image is reset even though hidden, so a later switch back to a member
                // cell starts from the default picture.
                mHeadImage.setImageBitmap(ImageUtils.getDefaultUserHeadSquareBitmap());
                mRemoveImage.setVisibility(View.GONE);
            } catch (Exception e) {
                e.printStackTrace();
                L.e(e, "hide exception");
            }
        }
        
        public void prepareShowRemoveMember() {
            try {
                mItemArea.setVisibility(View.VISIBLE);
                mHeadArea.setVisibility(View.GONE);
                mAddMember.setVisibility(View.GONE);
                mRemoveMember.setVisibility(View.VISIBLE);
                mTextArea.setVisibility(View.GONE);
                mHeadImage.setImageBitmap(ImageUtils.getDefaultUserHeadSquareBitmap());
                mRemoveImage.setVisibility(View.GONE);
            } catch (Exception e) {
                e.printStackTrace();
                L.e(e, "hide exception");
            }
        }
    }
}
