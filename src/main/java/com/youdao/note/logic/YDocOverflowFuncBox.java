/*
 * Shows a modal dropdown list anchored to a view, with rows taken from an array of OverflowItem
 * set beforehand with setOverflowData. The private adapter reads that array live, so each item
 * draws its own row through populateView. Clicking a row runs that item's callback, if it has one,
 * and then dismisses the list. Only one list is held at a time: opening another or calling
 * onDestory dismisses the previous one. Two row styles are provided, a title with a check mark and
 * a title with a leading icon, plus two callbacks that call YdocUtils helpers and log the visit.
 */
package com.youdao.note.logic;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.activity2.YNoteActivity;
import com.youdao.note.log.LogReporter;
import com.youdao.note.log.LogType;
import com.youdao.note.task.YNoteFontManager;
import com.youdao.note.utils.note.YdocUtils;

public class YDocOverflowFuncBox {

    /**
     * Rows of the list, indexed by position; null gives an empty list because getCount then
     * returns 0.
     */
    private OverflowItem[] mData;
    /**
     * List currently shown, or null once a click, a new invocation or onDestory has dismissed it.
     */
    private ListPopupWindow mPopupWindow;

    public void setOverflowData(OverflowItem[] overflowItems) {
        mData = overflowItems;
    }

    /**
     * Builds a fresh list on each call after dismissing any earlier one; popupWidth sets the
     * content width, and the two offsets shift the list from the anchor.
     */
    public void invokePopupWindow(View anchor, int horizontalOffset, int verticalOffset, int popupWidth) {
        cleanLastPopupWindowIfNeed();

        Context context = anchor.getContext();

        mPopupWindow = new ListPopupWindow(context);
        mPopupWindow.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.popupwindow2));
        mPopupWindow.setContentWidth(popupWidth);
        mPopupWindow.setAdapter(new OverFlowAdapter());
        mPopupWindow.setModal(true);
        mPopupWindow.setAnchorView(anchor);
        mPopupWindow.setHorizontalOffset(horizontalOffset);
        mPopupWindow.setVerticalOffset(verticalOffset);

        mPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // mData is read at click time, so a row maps to whatever array is set at that
                // moment; a null callback only closes the list.
                if (mData[position].mCallback != null) {
                    mData[position].mCallback.excute();
                }
                mPopupWindow.dismiss();
                // Clearing the field means the next cleanLastPopupWindowIfNeed finds nothing to
                // dismiss.
                mPopupWindow = null;
            }
        });

        mPopupWindow.show();
    }

    public void onDestory() {
        cleanLastPopupWindowIfNeed();
    }

    private void cleanLastPopupWindowIfNeed() {
        if (mPopupWindow != null) {
            mPopupWindow.dismiss();
            mPopupWindow = null;
        }
    }

    /**
     * Row showing a title; when selected, its check mark is visible and the text is blue, and when
     * unselected the mark keeps its space (INVISIBLE) and the text is opaque white.
     */
    public static final class SelectTitleItem extends OverflowItem {
        private int mTitleId;
        private boolean mSelected;

        public SelectTitleItem(int titleId, boolean selected, OverflowFunctionCallback callback) {
            super(callback);
            mTitleId = titleId;
            mSelected = selected;
        }

        @Override
        public View populateView(int position, View convertView, ViewGroup parent) {
            Context context = parent.getContext();
            // A recycled row is reused as it is, so every visible state below is set on both
            // branches.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.pop_menu_item2, parent, false);
            }
            TextView title = (TextView) convertView.findViewById(R.id.title);
            title.setText(mTitleId);
            ImageView mark = (ImageView) convertView.findViewById(R.id.checked_mark);
            if (mSelected) {
                mark.setVisibility(View.VISIBLE);
                title.setTextColor(context.getResources().getColor(R.color.group_file_popup_window_select_blue));
            } else {
                mark.setVisibility(View.INVISIBLE);
                title.setTextColor(0xFFFFFFFF);
            }

            // The first row hides its divider but keeps its space, whereas IconTitleItem removes
            // the divider with GONE.
            convertView.findViewById(R.id.divider).setVisibility(position != 0 ? View.VISIBLE : View.INVISIBLE);
            return convertView;
        }
    }

    /**
     * Row with a title and an icon drawn to the left of the text at its intrinsic size.
     */
    public static final class IconTitleItem extends OverflowItem {
        private int mIconId;
        private int mTitleId;

        public IconTitleItem(int iconId, int titleId, OverflowFunctionCallback callback) {
            super(callback);
            mIconId = iconId;
            mTitleId = titleId;
        }

        @Override
        public View populateView(int position, View convertView, ViewGroup parent) {
            Context context = parent.getContext();
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.pop_menu_item4, parent, false);
            }
            TextView title = (TextView) convertView.findViewById(R.id.title);
            title.setText(mTitleId);
            title.setCompoundDrawablesWithIntrinsicBounds(mIconId, 0, 0, 0);

            if (0 == position) {
                convertView.findViewById(R.id.divider).setVisibility(View.GONE);
            } else {
                convertView.findViewById(R.id.divider).setVisibility(View.VISIBLE);
            }

            // The typeface is applied on every bind, whether the row was just inflated or
            // recycled.
            YNoteFontManager.setTypeface(convertView);

            return convertView;
        }
    }

    /**
     * Adapts mData for the list; item ids are simply positions, and each row view comes from the
     * item at that position.
     */
    private class OverFlowAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mData == null ? 0 : mData.length;
        }

        @Override
        public Object getItem(int position) {
            return mData[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return mData[position].populateView(position, convertView, parent);
        }
    }

    /**
     * Callback that calls YdocUtils.intentFavorite with the activity, then records an
     * EnterFavoriteNoteTimes count and an EnterFavoriteNote action log.
     */
    public static class CommonFavoriteFunctionCallback implements OverflowFunctionCallback {

        private YNoteActivity mActivity;

        public CommonFavoriteFunctionCallback(YNoteActivity activity) {
            mActivity = activity;
        }

        @Override
        public void excute() {
            YdocUtils.intentFavorite(mActivity, mActivity, null);

            YNoteApplication.getInstance().getLogRecorder().addTime("EnterFavoriteNoteTimes");
            LogReporter.getInstance().addLog(LogType.ACTION, "EnterFavoriteNote");
        }
    }

    /**
     * Callback that calls YdocUtils.intentTag with the activity, then records an EnterTagPageTimes
     * count and an EnterTagPage action log.
     */
    public static class CommonTagFunctionCallback implements OverflowFunctionCallback {

        private YNoteActivity mActivity;

        public CommonTagFunctionCallback(YNoteActivity activity) {
            mActivity = activity;
        }

        @Override
        public void excute() {
            YdocUtils.intentTag(mActivity, mActivity, null);

            YNoteApplication.getInstance().getLogRecorder().addTime("EnterTagPageTimes");
            LogReporter.getInstance().addLog(LogType.ACTION, "EnterTagPage");
        }
    }

    /**
     * Base for one row: it holds the optional click callback, which the enclosing class reads
     * directly, and leaves drawing to subclasses.
     */
    public static abstract class OverflowItem {
        private OverflowFunctionCallback mCallback;

        public OverflowItem(OverflowFunctionCallback callback) {
            mCallback = callback;
        }

        public abstract View populateView(int position, View convertView, ViewGroup parent);
    }

    public interface OverflowFunctionCallback {
        public void excute();
    }
}
