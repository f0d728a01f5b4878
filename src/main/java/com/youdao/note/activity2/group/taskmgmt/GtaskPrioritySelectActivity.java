/*
 * Lists the priority labels from R.array.gtask_priority_values, puts a check mark on the row for
 * the priority passed in CUR_PRIORITY, and on a tap returns the chosen priority and finishes. A
 * priority code and a list position are linked by convertCodeToPos and convertPosToCode, which
 * both return their argument unchanged, so code N is the Nth array entry. The adapter's selected
 * position is fixed when it is built, because the activity closes on the first tap.
 */
package com.youdao.note.activity2.group.taskmgmt;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.activity2.YNoteActivity;

/**
 * 优先级选择页面.
 *
 */
public class GtaskPrioritySelectActivity extends YNoteActivity {

    private ListView mListView;

    /**
     * 当前的优先级
     */
    public static final String CUR_PRIORITY = "cur_priority";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gtask_priority_select_layout);
        setYNoteTitle(getString(R.string.gtask_set_priority));

        // The layout must contain a ListView with the id android.R.id.list.
        mListView = (ListView)findViewById(android.R.id.list);
        // 得到当前的优先级.
        int curPriorityCode = getIntent().getIntExtra(CUR_PRIORITY, 0);
        // A missing CUR_PRIORITY extra defaults to 0, so the first row gets the check mark.
        mListView.setAdapter(new SelectTextAdapter(getResources().getStringArray(R.array.gtask_priority_values), convertCodeToPos(curPriorityCode)));
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                // The chosen priority goes back under the key "identity", not CUR_PRIORITY; for
                // example, tapping the third row returns 2.
                intent.putExtra("identity", convertPosToCode(position));
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    /**
     * Both conversions are identities; if the array order ever differs from the code values, both
     * methods must change together so the round trip still matches.
     */
    private int convertCodeToPos(int code) {
        return code;
    }

    private int convertPosToCode(int pos) {
        return pos;
    }

    private static class SelectTextAdapter extends BaseAdapter {

        private String[] mData;
        /**
         * Only the row at this position shows the check mark; a position outside the array marks
         * no row.
         */
        private final int mSelectedPos;
        
        public SelectTextAdapter(String[] data, int pos) {
            mData = data;
            mSelectedPos = pos;
        }

        @Override
        public int getCount() {
            // A null array gives an empty list instead of failing.
            return mData == null ? 0 : mData.length;
        }

        @Override
        public String getItem(int position) {
            return mData[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows carry their SelectHolder as the view tag, so findViewById runs only
            // once per inflated row.
            SelectHolder holder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.gtask_priority_select_item, parent, false);
                holder = new SelectHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (SelectHolder) convertView.getTag();
            }
            // Every bind sets the drawable explicitly, either the check or nothing, so a recycled
            // row never keeps a stale check from the row it showed before.
            holder.setData(getItem(position),( position == mSelectedPos) ? true : false);
            return convertView;
        }
        
        private static class SelectHolder {
            private final TextView mTextView;
            public SelectHolder(View view) {
                mTextView = (TextView) view.findViewById(R.id.text);
            }
            
            public void setData(String str, boolean selected) {
                mTextView.setText(str);
                // Sets only the right-hand compound drawable; resource id 0 removes it.
                mTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, selected ? R.drawable.select_notebook_checked
                        : 0, 0);
            }
        }
    }

}
