/*
 * Lets the user pick a note background from a grid of free backgrounds and a grid of senior-only
 * backgrounds, then hands the chosen id back to the caller. onCreate reads the current id from the
 * intent, starts one loader per grid and asks the task manager to pull background metadata; when
 * that pull succeeds, onUpdate restarts both loaders so the grids are rebuilt. Each grid cell
 * keeps a Holder as its view tag, and the selection lives in mSelectedBackgroundId and
 * mSelectedView across both grids. A senior-only pick by a non-senior user is parked until the
 * upgrade flow returns with request code 94.
 */
package com.youdao.note.activity2;

import android.app.LoaderManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.data.BaseData;
import com.youdao.note.data.NoteBackground;
import com.youdao.note.loader.ListFreeNoteBackgroundLoader;
import com.youdao.note.loader.ListVipNoteBackGroundLoader;
import com.youdao.note.ui.MultipleLineLayout;
import com.youdao.note.ui.OnlineImageView;
import com.youdao.note.ui.config.Consts;
import com.youdao.note.ui.dialog.YNoteDialogBuilder;
import com.youdao.note.utils.AccountUtils;
import com.youdao.note.utils.StringUtils;
import com.youdao.note.utils.UIUtilities;
import com.youdao.note.utils.YDocDialogUtils;
import com.youdao.note.utils.image.ImageUtils;
import com.youdao.note.utils.io.FileUtils;

import java.io.FileNotFoundException;
import java.util.List;

public class NoteBackGroundSettingActivity extends LockableActivity {

    /**
     * The two ids differ so both loaders can run side by side under the same LoaderManager.
     */
    private static final int LOADER_ID_LIST_FREE_BACKGROUND = 0x100;
    private static final int LOADER_ID_LIST_VIP_BACKGROUND = 0x110;
    private MultipleLineLayout mFreeBackgroundLayout;
    private MultipleLineLayout mVipBackGroundLayout;
    private List<NoteBackground> mFreeBackgrounds;
    private List<NoteBackground> mVipBackgrounds;
    /**
     * Id and cell of a senior-only background clicked by a logged-in non-senior user, applied only
     * if the account is senior when the upgrade flow returns.
     */
    private String mTriedVipBackgroundId;
    private String mSelectedBackgroundId;
    /**
     * Cell in either grid that currently shows the selected icon, toggled off when another cell is
     * chosen.
     */
    private View mSelectedView;
    private View mTriedVipView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setYNoteTitle(getString(R.string.note_bg));
        setContentView(R.layout.activity_note_bg_settting);
        handleIntent();
        loadNoteBackground();
        initView();
        // Runs after loadNoteBackground, so the loading dialog appears only if either list has not
        // been delivered yet.
        checkNoteBackgroundUpdate();
    }

    @Override
    public void onUpdate(int actionType, BaseData data, boolean success) {
        switch (actionType){
            // note background metas pulled
            case Consts.DATA_TYPE.NOTE_BG_UPDATE: {
                // Dismissed whether or not the pull succeeded, so the dialog from
                // checkNoteBackgroundUpdate never stays up; on failure the grids keep what the
                // loaders already gave.
                YDocDialogUtils.dismissLoadingDialog(this);
                if(success){
                    loadNoteBackground();
                }
                break;
            }
            default: super.onUpdate(actionType, data, success);
        }
    }

    protected void handleIntent(){
        // Same extra key that finishNoteBgSetting writes, so the caller gets back the id in the
        // form it sent.
        mSelectedBackgroundId = getIntent().getStringExtra("noteBgId");
        if(StringUtils.isBlank(mSelectedBackgroundId)){
            mSelectedBackgroundId = "d-00";
        }
    }

    private LoaderManager.LoaderCallbacks<List<NoteBackground>> mFreeBackgroundLoaderCallbacks =
            new LoaderManager.LoaderCallbacks<List<NoteBackground>>() {
                @Override
                public Loader<List<NoteBackground>> onCreateLoader(int id, Bundle args) {
                    return new ListFreeNoteBackgroundLoader(NoteBackGroundSettingActivity.this);
                }

                @Override
                public void onLoadFinished(Loader<List<NoteBackground>> loader, List<NoteBackground> data) {
                    mFreeBackgrounds = data;
                    // Puts a "d-00" entry at the head, so the fallback id from handleIntent always
                    // has a cell as the first free item; a null list skips this and leaves the
                    // grid untouched.
                    if(mFreeBackgrounds != null) mFreeBackgrounds.add(0, new NoteBackground("d-00"));
                    updateFreeBackgroundView();
                 }

                @Override
                public void onLoaderReset(Loader<List<NoteBackground>> loader) {
                }
            };

    private LoaderManager.LoaderCallbacks<List<NoteBackground>> mVipBackgroundLoaderCallbacks =
            new LoaderManager.LoaderCallbacks<List<NoteBackground>>() {
                @Override
                public Loader<List<NoteBackground>> onCreateLoader(int id, Bundle args) {
                    return new ListVipNoteBackGroundLoader(NoteBackGroundSettingActivity.this);
                }

                @Override
                public void onLoadFinished(Loader<List<NoteBackground>> loader, List<NoteBackground> data) {
                    // Unlike the free list, no default entry is added here.
                    mVipBackgrounds = data;
                    updateVipBackgroundView();
                }

                @Override
                public void onLoaderReset(Loader<List<NoteBackground>> loader) {
                }
            };

    private void loadNoteBackground(){
        // restartLoader rather than initLoader, so a call after a successful metadata pull drops
        // earlier results and queries again.
        getLoaderManager().restartLoader(LOADER_ID_LIST_FREE_BACKGROUND, null, mFreeBackgroundLoaderCallbacks);
        getLoaderManager().restartLoader(LOADER_ID_LIST_VIP_BACKGROUND, null, mVipBackgroundLoaderCallbacks);
    }

    private void checkNoteBackgroundUpdate(){
        if(mFreeBackgrounds == null || mVipBackgrounds == null){
            YDocDialogUtils.showLoadingDialog(this);
        }
        mTaskManager.tryToPullNoteBackgroundMetas();
    }

    private void initView(){
        mFreeBackgroundLayout = (MultipleLineLayout) findViewById(R.id.bg_free);
        mFreeBackgroundLayout.setNumPerRow(3);
        mVipBackGroundLayout = (MultipleLineLayout) findViewById(R.id.bg_vip);
        mVipBackGroundLayout.setNumPerRow(3);
    }

    private void updateFreeBackgroundView(){
           // Rebuilds the whole grid on each load; mSelectedView moves only if a cell here matches
           // the selected id, otherwise it keeps pointing at a cell in the other grid.
           if(mFreeBackgrounds != null){
               mFreeBackgroundLayout.removeAllViews();
               View itemView;
               boolean isSelected;
               Holder holder;
               for(final NoteBackground background: mFreeBackgrounds){
                   isSelected = background.getId().equals(mSelectedBackgroundId);
                   itemView = LayoutInflater.from(this).inflate(R.layout.note_bg_item_view, null);
                   holder = new Holder(itemView);
                   holder.setData(background, isSelected);
                   // The Holder is kept as the tag so setNoteBackgroundSelected and
                   // onActivityResult can toggle a cell's icon from its view alone.
                   itemView.setTag(holder);
                   mFreeBackgroundLayout.addView(itemView);
                   if(isSelected) mSelectedView = itemView;
               }
           }
    }

    private void updateVipBackgroundView(){
        if(mVipBackgrounds != null){
            mVipBackGroundLayout.removeAllViews();
            View itemView;
            boolean isSelected;
            Holder holder;
            for(final NoteBackground background: mVipBackgrounds){
                // Same matching as the free grid, so the selected id may sit in either grid and
                // mSelectedView follows it.
                isSelected = background.getId().equals(mSelectedBackgroundId);
                itemView = LayoutInflater.from(this).inflate(R.layout.note_bg_item_view, null);
                holder = new Holder(itemView);
                holder.setData(background, isSelected);
                itemView.setTag(holder);
                mVipBackGroundLayout.addView(itemView);
                if(isSelected) mSelectedView = itemView;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.custom_text_menu, menu);
        MenuItem menuItem = menu.findItem(R.id.menu_text);
        // The title text inside the menu item's action view serves as the finish button.
        TextView view = (TextView) menuItem.getActionView().findViewById(R.id.title);
        view.setText(R.string.finish);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishNoteBgSetting();
            }
        });
        return true;
    }

    protected void finishNoteBgSetting() {
        Intent intent = new Intent();
        // Returned even when unchanged, so the caller always gets an id, at least "d-00".
        intent.putExtra("noteBgId", mSelectedBackgroundId);
        setResult(RESULT_OK, intent);
        finish();
    }

    private void showBuyVipDialog() {
        YNoteDialogBuilder builder = new YNoteDialogBuilder(this);
        builder.setMessage(R.string.be_senior_for_background);
        builder.setNegativeButton(R.string.be_senior_not_now, null);
        // Request code 94 given to the upgrade flow is the one onActivityResult checks to apply
        // the parked choice.
        builder.setPositiveButton(R.string.be_senior, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //开通高级版
                AccountUtils.beSenior(NoteBackGroundSettingActivity.this,
                        94);
            }
        });
        builder.create().show();
    }

    private void setNoteBackgroundSelected(String id, View view){
        // Null ids and the already selected id are ignored. Example: selected "d-00", user taps a
        // cell with id x; the "d-00" cell hides its icon, the x cell shows it, and both fields now
        // point at x.
        if(id != null && !id.equals(mSelectedBackgroundId)){
            if(mSelectedView != null){
                ((Holder)mSelectedView.getTag()).setSelected(false);
            }
            ((Holder)view.getTag()).setSelected(true);
            mSelectedBackgroundId = id;
            mSelectedView = view;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        switch (requestCode){
            // returned from becoming a senior account
            case 94: {
                // The result code is not checked; only whether the account is now senior. If not,
                // the parked id and cell stay until another senior-only click overwrites them.
                if(mYNote.isSeniorAccount() && !StringUtils.isBlank(mTriedVipBackgroundId)
                        && mTriedVipView != null){
                    setNoteBackgroundSelected(mTriedVipBackgroundId, mTriedVipView);
                    mTriedVipBackgroundId = null;
                    mTriedVipView = null;
                }
                break;
            }
            default: break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Binds one grid cell to a background, using the activity's data source and account state for
     * the image and click rules.
     */
    private class Holder{

        private OnlineImageView mImageView;
        private ImageView mVipIcon;
        private View mSelectedIcon;
        private View mRoot;

        public Holder(View view){
            mImageView = (OnlineImageView) view.findViewById(R.id.bg_image);
            mVipIcon = (ImageView) view.findViewById(R.id.vip);
            mSelectedIcon = view.findViewById(R.id.select_icon);
            mRoot = view;
        }

        public void setData(final NoteBackground background, boolean selected){
            Bitmap bitmap = null;
            String filePath = mDataSource.getNoteBackGroundPath(background);
            // A local file is used only if the background is marked downloaded and the file
            // exists; otherwise, or if decoding fails, the thumbnail URL is loaded instead.
            if(background.isDownload() && FileUtils.exist(filePath)){
                try {
                    bitmap = ImageUtils.getBitmapFromUri(filePath, true);
                }catch (FileNotFoundException e){
                    e.printStackTrace();
                }
            }
            if(bitmap != null){
                mImageView.setImageBitmap(bitmap);
            }else{
                mImageView.setHttpUrl(background.getTmbUrl());
            }
            // permission state 1 means senior accounts only
            final boolean vipOnlyForClick = background.getPermissionState() == 1;
            mSelectedIcon.setVisibility(selected ? View.VISIBLE : View.GONE);
            mRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Non-senior user on a senior-only cell: if logged in, park the choice and
                    // offer the upgrade; if not, just show a toast. Every other click selects
                    // directly.
                    if (vipOnlyForClick && !mYNote.isSeniorAccount()) {
                        if (mYNote.isLogin()) {
                            mTriedVipBackgroundId = background.getId();
                            mTriedVipView = v;
                            showBuyVipDialog();
                        } else {
                            UIUtilities.showToast(NoteBackGroundSettingActivity.this,
                                    R.string.not_login_now);
                        }
                    } else {
                        setNoteBackgroundSelected(background.getId(), v);
                    }
                }
            });
        }

        /**
         * Only flips the icon; the selection fields are updated by setNoteBackgroundSelected.
         */
        public void setSelected(boolean selected){
            mSelectedIcon.setVisibility(selected ? View.VISIBLE : View.GONE);
        }
    }
}
