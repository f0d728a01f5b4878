/*
 * Shows the children of one LocationData node as a clickable list for moving through a location
 * hierarchy. Each row shows a child's name, plus an arrow only when that child has children of its
 * own, and a tap on the row hands that child to OnLocationClickListener. setData only swaps the
 * node, so the caller triggers the refresh.
 */
package com.youdao.note.data.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.data.LocationData;

public class LocationAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private Context mContext;
    private LocationData mData;
    private OnLocationClickListener mListener;
    public interface OnLocationClickListener {
        void onLocationClick(LocationData item);
    }
    public LocationAdapter(LocationData data, OnLocationClickListener listener, Context context) {
        mData = data;
        mListener = listener;
        mContext = context;
        mInflater = LayoutInflater.from(context);
    }
    public void setData(LocationData data) {
        mData = data;
    }
    @Override
    public int getCount() {
        // A null node, or a node without children, yields zero rows, which also keeps getView from
        // reaching mData.children.
        return mData != null && mData.children != null ? mData.children.size() : 0 ;
    }

    @Override
    public Object getItem(int position) {
        // Rows are not looked up through getItem; getView reads mData.children directly.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Views are inflated once per recycled row, and their child views are cached in a Holder
        // set as the tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_item_modify_location, null);
            View area = convertView.findViewById(R.id.item_area);
            TextView text = (TextView) convertView.findViewById(R.id.item_text);
            ImageView arrow = (ImageView) convertView.findViewById(R.id.item_arrow);
            convertView.setTag(new Holder(area, text, arrow));
        }
        final LocationData itemData = mData.children.get(position);
        Holder holder = (Holder) convertView.getTag();
        // The listener is replaced on every bind because a row is reused for different children;
        // capturing itemData ties each click to the child shown.
        holder.mItemArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onLocationClick(itemData);
                }
            }
        });
        holder.mItemText.setText(itemData.name);
        // The arrow marks rows that lead one level deeper: a child with 3 children shows it, and a
        // leaf hides it.
        if (itemData.children != null && itemData.children.size() > 0) {
            holder.mItemArrow.setVisibility(View.VISIBLE);
        } else {
            holder.mItemArrow.setVisibility(View.GONE);
        }
        return convertView;
    }


    public class Holder {
        public View mItemArea;
        public TextView mItemText;
        public ImageView mItemArrow;
        public Holder(View itemArea, TextView itemText, ImageView itemArrow) {
            mItemArea = itemArea;
            mItemText = itemText;
            mItemArrow = itemArrow;
        }
    }
}
