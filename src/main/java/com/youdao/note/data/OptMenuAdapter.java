/*
 * Builds the rows of an options menu for one document entry and serves them to an Android list.
 * The constructor first adds a title row, which fills the entry's name into a directory or file
 * template. It then adds one of two row sets, chosen by whether the entry has an owner id. Each
 * row pairs an option constant with its label: getItemId returns the constant and getItem returns
 * the label. addMenuItem can add more rows after construction.
 */
package com.youdao.note.data;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.task.YNoteFontManager;
import com.youdao.note.utils.note.YdocUtils;

import java.util.ArrayList;

public class OptMenuAdapter extends BaseAdapter {
    /**
     * One menu row, holding the option constant that identifies it and the label text shown for
     * it.
     */
    static class MenuHolder
    {
        int id;
        String name;
    }

    /**
     * These constants come back from getItemId, so a click handler can switch on them; TITLE marks
     * the header row.
     */
    public static final int TITLE = 0;
    public static final int OPT_OFFLINE = 1;
    public static final int OPT_PASSWORD = 2;
    public static final int OPT_RENAME = 3;
    public static final int OPT_MOVE = 4;
    public static final int OPT_DEL = 5;
    public static final int OPT_SHARE = 6;
    public static final int OPT_SAVE_FROM_SHARE = 7;
    public static final int OPT_STICK = 8;

    private Context mContext;
    private YDocEntryMeta mMeta;
    private ArrayList<MenuHolder> mMenus = new ArrayList<MenuHolder>();

    public OptMenuAdapter(Context context, YDocEntryMeta meta){
        mContext = context;
        mMeta = meta;

        DataSource ds = YNoteApplication.getInstance().getDataSource();

        String title = mMeta.getName();
        if(mMeta.isDirectory()){
            title = String.format(mContext.getString(R.string.ydoc_opt_dir_title), title);
        }
        else{
            title = String.format(mContext.getString(R.string.ydoc_opt_file_title), title);
        }
        mMenus.add(composeMenu(TITLE, title));
        // A null or empty owner id selects the own-entry menu; any other owner id selects the
        // shared-entry menu.
        if (TextUtils.isEmpty(meta.getOwnerId())) {
          initMyNoteMenu(meta, ds);
        } else {
          initShareNoteMenu(meta, ds);
        }
    }

    private void initMyNoteMenu(YDocEntryMeta meta, DataSource ds) {
      //if is directory then get from db
      if (meta.isDirectory()) {
          // For a directory, the notebook record is read from the data source to learn its current
          // offline state.
          NoteBook nb = ds.getNoteBookById(meta.getEntryId());

          //nb maybe null
          if (nb != null && !YdocUtils.checkHasOfflineParent(ds, nb)) {
              int str = nb.isOffline() ? R.string.ydoc_opt_offline_stop
                      : R.string.ydoc_opt_offline_start;
              mMenus.add(composeMenu(OPT_OFFLINE, mContext.getString(str)));
          }
      }

      // Both branches use the same OPT_PASSWORD id, so a handler must check the encryption state
      // itself to know which action the label offered.
      if (mMeta.isEncrypted()) {
          mMenus.add(composeMenu(OPT_PASSWORD,
              mContext.getString(R.string.ydoc_opt_stop_password)));
      } else {
          mMenus.add(composeMenu(OPT_PASSWORD,
              mContext.getString(R.string.ydoc_opt_start_password)));
      }
      mMenus.add(composeMenu(OPT_SHARE, mContext.getString(R.string.share)));
      mMenus.add(composeMenu(OPT_RENAME, mContext.getString(R.string.ydoc_opt_rename)));
      mMenus.add(composeMenu(OPT_MOVE, mContext.getString(R.string.ydoc_opt_move)));
      mMenus.add(composeMenu(OPT_DEL, mContext.getString(R.string.ydoc_opt_del)));
    }

    /**
     * Shared entries get three rows in this fixed order after the title.
     */
    private void initShareNoteMenu(YDocEntryMeta meta, DataSource ds) {
      mMenus.add(composeMenu(OPT_SHARE, mContext.getString(R.string.share)));
      mMenus.add(composeMenu(OPT_DEL, mContext.getString(R.string.ydoc_opt_del)));
      mMenus.add(composeMenu(OPT_SAVE_FROM_SHARE, mContext.getString(R.string.ydoc_save_from_share)));
    }

    private MenuHolder composeMenu(int id, String name){
        MenuHolder holder = new MenuHolder();
        holder.id = id;
        holder.name = name;
        return holder;
    }

    @Override
    public int getCount() {
        return mMenus.size();
    }

    @Override
    public String getItem(int position) {
        return mMenus.get(position).name;
    }

    @Override
    public long getItemId(int position) {
        return mMenus.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView == null){
            // A recycled row is reused as is, and a new one is inflated only when none is given;
            // the view is cast to TextView, so the layout's root must be a TextView.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.ydoc_opt_menu_item, null);
        }

        ((TextView)convertView).setText(getItem(position));
        // The typeface is applied on every call, so recycled and new rows look the same.
        YNoteFontManager.setTypeface(convertView);
        return convertView;
    }

    /**
     * Inserts before position index when index is below the current size, else appends. With 5
     * rows, index 2 goes before the third row, while index 5 or 9 goes to the end. A negative
     * index reaches ArrayList.add(index, ...) and throws IndexOutOfBoundsException.
     */
    public void addMenuItem(int index, int id, int resid){
        if(mMenus.size() > index){
            mMenus.add(index, composeMenu(id, mContext.getString(resid)));
        }
        else{
            mMenus.add(composeMenu(id, mContext.getString(resid)));
        }
    }


}
