/*
 * Shows one image resource of a note through ImageActivity and adds a Delete menu item. Deleting
 * only reports back to the caller through the result; the resource itself is not removed here.
 */
package com.youdao.note.activity2;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;

/**
 * 编辑笔记时查看笔记中的一张图片（intent 中的 "noteid" 和 "resourceid"），可以把它从笔记中删除：
 * 删除时以 DELETE_RESOURCE 为 action、带 "resourceid" 返回 RESULT_OK。
 */
public class ViewResourceImageActivity extends ImageActivity {

    /**
     * Id of the delete item; any other menu item goes to the superclass.
     */
    private static final int MENU_ID_DELETE = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The extra is added to the intent before super.onCreate, so it is already present when
        // the superclass starts.
        Intent intent = getIntent();
        // ImageActivity shows the meta passed as "resourceMeta".
        intent.putExtra("resourceMeta", YNoteApplication.getInstance().getDataSource()
                .getResourceMeta(intent.getStringExtra("resourceid"), intent.getStringExtra("noteid")));
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // SHOW_AS_ACTION_IF_ROOM puts Delete in the action bar when there is space, and in the
        // overflow menu otherwise.
        menu.add(Menu.NONE, MENU_ID_DELETE, Menu.NONE, R.string.delete)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_ID_DELETE) {
            // The caller recognises a deletion by this action and finds the resource id in
            // "resourceid".
            Intent data = new Intent("com.youdao.note.action.DELETE_RESOURCE");
            data.putExtra("resourceid", getIntent().getStringExtra("resourceid"));
            setResult(RESULT_OK, data);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
