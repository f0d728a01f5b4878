package com.youdao.note.activity2.group;

import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.activity2.LockableActivity;
import com.youdao.note.data.group.GroupChatMsg;
import com.youdao.note.utils.io.FileUtils;

import java.util.List;

/**
 * 一条“批量删除文件”群消息里的全部文件（聊天里只列出前几个）。消息由 intent 的 "key_msg" 给出。
 */
public class GroupBatchRemovedFileBrowserActivity extends LockableActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GroupChatMsg msg = (GroupChatMsg) getIntent().getSerializableExtra("key_msg");
        if (msg == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity2_group_batch_removed_file_browser);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        setYNoteTitle(GroupChatMsg.BatchRemoveFileMsg.getOperationMsg(msg.getMsg()));

        List<GroupChatMsg.BatchFileInfo> files = GroupChatMsg.BatchFileMsg.getBatchFileMsg(msg.getMsg(), true)
                .getFileInfos();
        ListView listView = (ListView) findViewById(android.R.id.list);
        listView.setAdapter(new ArrayAdapter<GroupChatMsg.BatchFileInfo>(this,
                R.layout.group_batch_remove_file_list_item, R.id.file_name, files) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                GroupChatMsg.BatchFileInfo info = getItem(position);
                // Removed files are shown struck through, with the removed-file icons.
                TextView nameView = (TextView) view.findViewById(R.id.file_name);
                nameView.setText(info.name);
                nameView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
                ((ImageView) view.findViewById(R.id.file_icon)).setImageResource(info.isFolder
                        ? R.drawable.group_folder_rm : FileUtils.getGroupBatchRemoveFileTypeResouceId(info.name));
                return view;
            }
        });
    }
}
