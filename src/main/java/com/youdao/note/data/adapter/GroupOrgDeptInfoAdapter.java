/*
 * Shows organisation and department info as labelled rows from a mixed list, picking the row form
 * by each item's runtime type. An Organization gives an organisation row. A list of department
 * metas gives one department row with the names joined. A single department meta gives a numbered
 * level row. The layout comes from the resource id passed in and must contain text, tips and arrow
 * views.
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
import com.youdao.note.data.group.GroupDeptMeta;
import com.youdao.note.data.organization.Organization;

import java.util.ArrayList;
import java.util.List;

public class GroupOrgDeptInfoAdapter extends BaseAdapter {
    private List<Object> groupOrgDeptInfoList;
    private LayoutInflater layoutInflater;
    private Context context;
    private int resourceId;

    /**
     * Items are plain Objects, and their runtime type decides how each row is drawn.
     */
    public GroupOrgDeptInfoAdapter(Context context, List<Object> groupOrgDeptInfoList, int resourceId) {
        this.context = context;
        this.groupOrgDeptInfoList = groupOrgDeptInfoList;
        this.layoutInflater = LayoutInflater.from(context);
        this.resourceId = resourceId;
    }

    @Override
    public int getCount() {
        return groupOrgDeptInfoList.size();
    }

    @Override
    public Object getItem(int position) {
        return groupOrgDeptInfoList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = layoutInflater.inflate(resourceId, parent, false);
            holder = new ViewHolder();
            holder.text = (TextView) convertView.findViewById(R.id.text);
            holder.tips = (TextView) convertView.findViewById(R.id.tips);
            holder.arrow = (ImageView) convertView.findViewById(R.id.arrow);
            convertView.setTag(holder);
        } else {
            // Assumes recycled rows came from this adapter and carry a ViewHolder tag.
            holder = (ViewHolder) convertView.getTag();
        }
        Object object = groupOrgDeptInfoList.get(position);
        if (object instanceof Organization) {
            holder.text.setText(context.getString(R.string.organization));
            Organization mOrganization = (Organization) object;
            holder.tips.setText(mOrganization.getOrgName());
            holder.arrow.setVisibility(View.GONE);
        } else if(object instanceof ArrayList) {
            @SuppressWarnings("unchecked")
            ArrayList<GroupDeptMeta> mArrayList = (ArrayList<GroupDeptMeta>) object;
            StringBuilder sb = new StringBuilder();
            String deptSeparator = context.getString(R.string.dept_separator);
            // The separator goes only between names; for example, A, B and C with "/" give
            // "A/B/C".
            for (int i = 0; i < mArrayList.size(); i++) {
                sb.append(mArrayList.get(i).getDeptName());
                if (i != mArrayList.size() - 1) {
                    sb.append(deptSeparator);
                }
            }
            holder.text.setText(context.getString(R.string.department));
            holder.tips.setText(sb.toString());
            holder.arrow.setVisibility(View.VISIBLE);
        } else if(object instanceof GroupDeptMeta) {
            GroupDeptMeta mGroupDeptMeta = (GroupDeptMeta)object;
            // The level number is the row position, so levels follow list order.
            holder.text.setText(String.format(context.getString(R.string.department_level), position));
            holder.tips.setText(mGroupDeptMeta.getDeptName());
            holder.arrow.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * Caches the row's label, value and arrow views between binds.
     */
    public class ViewHolder {
        TextView text, tips;
        ImageView arrow;
    }
}
