package com.youdao.note.activity2;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.youdao.corp.R;
import com.youdao.note.data.TodoGroup;
import com.youdao.note.data.resource.TodoResource;
import com.youdao.note.ui.todo.TodoGroupView;
import com.youdao.note.ui.todo.TodoItemView;

/**
 * 编辑一个待办清单（intent 中的 "todo_group"）：可勾选、新增待办，返回时以 RESULT_OK 带回 "todo_group"。
 */
public class TodoGroupActivity extends LockableActivity implements TodoGroupView.TodoGroupEventListener {

    /**
     * true 表示新建的清单，false 表示编辑已有的清单；由启动方在启动前设置。
     */
    public static boolean sGroupNovel = false;

    private TodoGroupView mTodoGroupView;
    private TodoGroup mTodoGroup;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_todo_group);
        mTodoGroupView = (TodoGroupView) findViewById(R.id.todo_group);
        mTodoGroupView.setTodoGroupEventListener(this);
        setTodoGroup(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return the new intent.
        setIntent(intent);
        mTodoGroupView.reset();
        setTodoGroup(intent);
    }

    private void setTodoGroup(Intent intent) {
        mTodoGroup = (TodoGroup) intent.getSerializableExtra("todo_group");
        // Without a group the activity finishes with no result set, so the caller gets
        // RESULT_CANCELED.
        if (mTodoGroup == null) {
            finish();
            return;
        }
        mTodoGroupView.setTodoGroup(mTodoGroup);
        // A new group starts with an empty todo being typed.
        mTodoGroupView.setEditable(sGroupNovel, null);
        if (sGroupNovel) {
            mTodoGroupView.focusEditor(true);
        }
    }

    private void finishWithResult() {
        // Ends editing of the current item before the group is put into the result.
        mTodoGroupView.finishEditOneItem(false);
        Intent data = new Intent();
        data.putExtra("todo_group", mTodoGroup);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back never cancels: it always returns RESULT_OK with the group.
        finishWithResult();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finishWithResult();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onHeaderClicked(TodoGroup todoGroup, View headerView) {
    }

    @Override
    public void onFooterClicked(TodoGroup todoGroup, View footerView) {
        // Tapping the footer opens the editor for a new item and focuses it.
        mTodoGroupView.setEditable(true, null);
        mTodoGroupView.focusEditor(true);
    }

    @Override
    public void onFinishEditOneItem(TodoGroup todoGroup, TodoResource todoResource) {
    }

    @Override
    public void onTodoItemClicked(TodoGroup group, TodoResource todoResource, TodoItemView itemView) {
    }

    @Override
    public void onTodoItemCheckStateChanged(TodoGroup group, TodoResource todoResource, boolean checked, TodoItemView itemView) {
        // The new check state is written straight into the resource, which belongs to the group
        // that is returned.
        todoResource.setChecked(checked);
    }

    @Override
    public void onTodoItemLongClicked(TodoGroup group, TodoResource todoResource, TodoItemView itemView) {
    }
}
