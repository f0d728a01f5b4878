/*
 * Builds the row views for group task lists. newInstance inflates one of five layouts, chosen by
 * view type, and stores a matching holder as the view's tag, so later binding goes through
 * getTag() and the holder's setData instead of repeated findViewById lookups. GtaskItemHolder
 * binds a task's checkbox, struck-through title, deadline, executor name, priority mark and
 * attachment count. The task-list holders bind a title and a full marker, and the select variant
 * adds a selection marker. The divider and category holders bind a formatted count, or a resource
 * title with an arrow state.
 */
package com.youdao.note.ui.config.group;

import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.data.group.GroupUserMeta;
import com.youdao.note.data.group.taskmgmt.GtaskMeta;
import com.youdao.note.data.group.taskmgmt.GtasklistMeta;
import com.youdao.note.utils.StringUtils;

public final class GroupTaskItemViewFactory {

    /**
     * Type ids run from 0 to 4 with no gaps, which list adapters need because each item type must
     * be below VIEW_TYPE_COUNT.
     */
    public static final int VIEW_TYPE_TASK = 0;
    public static final int VIEW_TYPE_TASKLIST = 1;
    public static final int VIEW_TPYE_TASKLIST_SELECT = 2;
    public static final int VIEW_TYPE_COUNT_DIVIDER = 3;
    public static final int VIEW_TYPE_TASKS_CATEGORY = 4;

    /**
     * Must equal the number of type constants above; a new type needs an id below this value and a
     * case in newInstance.
     */
    public static final int VIEW_TYPE_COUNT = 5;

    private GroupTaskItemViewFactory() {}

    public static View newInstance(LayoutInflater inflater, int viewType, ViewGroup parent) {
        View convertView = null;
        switch (viewType) {
            case VIEW_TYPE_TASK:
                convertView = inflater.inflate(R.layout.group_task_item, parent, false);
                convertView.setTag(new GtaskItemHolder(convertView));
                break;

            case VIEW_TYPE_TASKLIST:
                convertView = inflater.inflate(R.layout.group_tasklist_item, parent, false);
                convertView.setTag(new GtasklistItemHolder(convertView));
                break;

            case VIEW_TPYE_TASKLIST_SELECT:
                convertView = inflater.inflate(R.layout.group_tasklist_select_item, parent, false);
                convertView.setTag(new GtasklistSelectItemHolder(convertView));
                break;

            case VIEW_TYPE_COUNT_DIVIDER:
                convertView = inflater.inflate(R.layout.group_tasklist_count_divider, parent, false);
                convertView.setTag(new GtasklistCountDividerHolder(convertView));
                break;

            case VIEW_TYPE_TASKS_CATEGORY:
                convertView = inflater.inflate(R.layout.group_my_task_category_item, parent, false);
                convertView.setTag(new GtasksCategoryHolder(convertView));
                break;

            // An unknown view type leaves convertView null, and the method returns null.
            default:
                break;
        }
        return convertView;
    }

    public static class GtaskItemHolder {

        public final CheckBox mCheckBox;
        public final TextView mTitle;
        public final TextView mTime;
        public final TextView mExecutor;
        public final ImageView mPriority;
        public final TextView mAttachment;

        /**
         * Set by setData and read by every private setter, so those setters may only run after
         * setData has stored the task.
         */
        public GtaskMeta mMeta;

        public GtaskItemHolder(View convertView) {
            mCheckBox = (CheckBox) convertView.findViewById(R.id.checkbox);
            mTitle = (TextView) convertView.findViewById(R.id.title);
            mTime = (TextView) convertView.findViewById(R.id.time);
            mExecutor = (TextView) convertView.findViewById(R.id.name);
            mPriority = (ImageView) convertView.findViewById(R.id.priority);
            mAttachment = (TextView) convertView.findViewById(R.id.attachment);
        }

        /**
         * Each helper writes both its shown and its hidden branch, so a recycled holder keeps
         * nothing from the task it showed before.
         */
        public void setData(GtaskMeta meta) {
            mMeta = meta;
            setCheckBoxStatus();
            setTitleStatus();
            setTimeAndExecutorStatus();
            setPriority();
            setAttachment();
        }

        /**
         * Selected follows the stored finished flag and checked follows the cached one, so a tick
         * that is not yet persisted shows as checked but not selected.
         */
        private void setCheckBoxStatus() {
            mCheckBox.setSelected(mMeta.isFinishedInPersist());
            mCheckBox.setChecked(mMeta.isFinishedInCache());
        }

        private void setTitleStatus() {
            // Clears only the strike-through bit and keeps the other paint flags, then sets the
            // bit again only when the cached state is finished. For example, a reused row whose
            // earlier task was finished loses the line when it is bound to an open task.
            int paintFlags = mTitle.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG;
            final boolean isFinished = mMeta.isFinishedInCache();
            mTitle.setText(mMeta.getTitle());
            mTitle.setPaintFlags(paintFlags | (isFinished ? Paint.STRIKE_THRU_TEXT_FLAG : 0));
            mTitle.setSelected(isFinished);
        }

        private void setTimeAndExecutorStatus() {
            // An expected finish time of zero means there is no deadline, so the time view is
            // hidden.
            if (mMeta.getExpectFinishTime() != 0) {
                // Overdue uses the persisted flag, not the cached one, so a task past its deadline
                // still shows as late after a tick until that tick is stored.
                final boolean isDelay = !mMeta.isFinishedInPersist()
                        && System.currentTimeMillis() > mMeta.getExpectFinishTime();
                mTime.setText(StringUtils.getDateWithoutHour(mMeta.getExpectFinishTime()));
                mTime.setSelected(isDelay);
                mTime.setVisibility(View.VISIBLE);
            } else {
                mTime.setVisibility(View.GONE);
            }

            // The executor id is resolved through the application's data source; when no user
            // matches, the name view is hidden rather than left showing an earlier name.
            GroupUserMeta groupUser = YNoteApplication.getInstance().getDataSource()
                    .getGroupUserMetaById(mMeta.getExecutor());
            if (groupUser != null) {
                mExecutor.setText(groupUser.getName());
                mExecutor.setVisibility(View.VISIBLE);
            } else {
                mExecutor.setVisibility(View.GONE);
            }
        }

        private void setPriority() {
            // Only a priority of exactly 1 shows the icon; every other value hides it.
            if (mMeta.getPriority() == 1) {
                mPriority.setVisibility(View.VISIBLE);
            } else {
                mPriority.setVisibility(View.GONE);
            }
        }

        private void setAttachment() {
            final int num = mMeta.getAttachmentNum();
            // A count of 0 or below hides the badge; a count of 3 shows the text "3".
            if (num > 0) {
                mAttachment.setText(num + "");
                mAttachment.setVisibility(View.VISIBLE);
            } else {
                mAttachment.setVisibility(View.GONE);
            }
        }
    }

    public static class GtasklistItemHolder {

        public final TextView mTitle;

        public GtasklistMeta mMeta;
        public ImageView mFullIcon;

        public GtasklistItemHolder(View convertView) {
            mTitle = (TextView) convertView.findViewById(R.id.title);
            mFullIcon = (ImageView) convertView.findViewById(R.id.icon_full);
        }

        /**
         * The full icon shows once the list's task count reaches the limit. For example, with
         * limit 100, a count of 100 shows it and a count of 99 hides it.
         */
        public void setData(GtasklistMeta meta, int limit) {
            mMeta = meta;
            mTitle.setText(mMeta.getTitle());
            mFullIcon.setVisibility((mMeta.getTaskNum() >= limit) ? View.VISIBLE : View.GONE);

        }
    }

    public static class GtasklistSelectItemHolder extends GtasklistItemHolder {

        public final View mSelector;

        /**
         * The parent constructor looks up title and icon_full in this view too, so the select
         * layout needs those ids as well.
         */
        public GtasklistSelectItemHolder(View convertView) {
            super(convertView);
            mSelector = convertView.findViewById(R.id.selector);
        }

        public void setData(GtasklistMeta meta, boolean selected, int limit) {
            super.setData(meta, limit);
            mSelector.setVisibility(selected ? View.VISIBLE : View.GONE);
        }
    }

    public static class GtasklistCountDividerHolder {

        public final View mView;
        public final TextView mText;

        public GtasklistCountDividerHolder(View convertView) {
            mView = convertView;
            mText = (TextView) convertView.findViewById(R.id.text);
        }

        public void setData(int count) {
            // The count is passed as the only argument to the format string resource.
            mText.setText(String.format(StringUtils.getString(R.string.gtasklist_count_divider_format), count));
        }
    }

    public static class GtasksCategoryHolder {

        public final View mView;
        public final TextView mTitle;
        public final View mArrow;

        public GtasksCategoryHolder(View convertView) {
            mView = convertView;
            mTitle = (TextView) mView.findViewById(R.id.title);
            mArrow = mView.findViewById(R.id.arrow);
        }

        /**
         * title is a string resource id, not text, so TextView.setText(int) resolves it; the
         * arrow's selected state follows the selected flag.
         */
        public void setData(int title, boolean selected) {
            mTitle.setText(title);
            mArrow.setSelected(selected);
        }
    }
}
