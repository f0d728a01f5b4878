/*
 * Shows a picker dialog offering a few note backgrounds and returns the chosen one through a
 * callback. onCreateDialog inflates the layout, wires the buttons and the three-column grid in
 * initView, then fills the grid in initData; that order matters because adding items needs the
 * grid already found. Each tile gets a Holder stored as its view tag, and tapping a tile runs
 * updateSelectView, which moves the check mark and relabels the OK button. mSelectedBackground and
 * mSelectedView are the shared selection state, always set together.
 */
package com.youdao.note.fragment.dialog;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.data.NoteBackground;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.ui.MultipleLineLayout;
import com.youdao.note.ui.OnlineImageView;
import com.youdao.note.ui.dialog.YNoteDialog;
import com.youdao.note.utils.UIUtilities;
import com.youdao.note.utils.image.ImageUtils;
import com.youdao.note.utils.io.FileUtils;

import java.io.FileNotFoundException;
import java.util.List;

public class TryNoteBackGroundDialog extends YNoteDialogFragment {

    /**
     * Cap on free backgrounds shown; with five free entries only the first two are added.
     */
    private static final int FREE_BG_NUM = 2;

    /**
     * Cap on VIP backgrounds shown, so the grid holds at most three tiles, one full row at three
     * per row.
     */
    private static final int VIP_BG_NUM = 1;

    private DataSource mDataSource = YNoteApplication.getInstance().getDataSource();

    private Button mOkBtn;

    private Button mCancelBtn;

    private MultipleLineLayout mBackgroundArea;

    private NoteBackground mSelectedBackground;

    private View mSelectedView;

    private TryNoteBackGroundCallback mCallback;

    public static interface TryNoteBackGroundCallback
    {
        void onSelectedBackground(NoteBackground newBackground);
    }

    /**
     * The callback is held only in this field, so it is lost if the system recreates the fragment
     * through another constructor.
     */
    public TryNoteBackGroundDialog(TryNoteBackGroundCallback callback) {
        mCallback = callback;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(getYNoteActivity());
        View contentView = inflater.inflate(R.layout.dialog_try_note_background, null);
        initView(contentView);
        initData();
        YNoteDialog dialog = new YNoteDialog(getYNoteActivity(), R.style.custom_dialog);
        dialog.setContentView(contentView);
        return dialog;
    }

    /**
     * Either list may be null, in which case its section is skipped; for example one free and four
     * VIP entries give 1 + min(4, 1) = 2 tiles.
     */
    private void initData() {
        List<NoteBackground> mFreeBackgrounds = mDataSource
                .getNoteBackgroundsForFree();
        List<NoteBackground> mVipBackgrounds = mDataSource
                .getNoteBackgroundsForVip();
        if (mFreeBackgrounds != null) {
            int len = Math.min(mFreeBackgrounds.size(), FREE_BG_NUM);
            for (int i = 0; i < len; i++) {
                addBackGround(mFreeBackgrounds.get(i));
            }
        }

        if (mVipBackgrounds != null) {
            int len = Math.min(mVipBackgrounds.size(), VIP_BG_NUM);
            for (int i = 0; i < len; i++) {
                addBackGround(mVipBackgrounds.get(i));
            }
        }
    }

    private void addBackGround(NoteBackground background)
    {
        // When this runs from onCreateDialog nothing has been tapped yet, so the selection is null
        // and every tile starts unchecked.
        boolean isSelected= mSelectedBackground != null
                && background.getId().equals(mSelectedBackground.getId());
        LayoutInflater inflater = LayoutInflater.from(getYNoteActivity());
        View view = inflater.inflate(R.layout.note_bg_item_view, null);
        Holder holder = new Holder(view);
        holder.setData(background, isSelected);
        // The tag is how updateSelectView later finds this tile's Holder to toggle its check mark.
        view.setTag(holder);
        mBackgroundArea.addView(view);
        if (isSelected) {
            mSelectedView = view;
        }
    }

    private void initView(View view) {
        mOkBtn = (Button)view.findViewById(R.id.btn_ok);
        mOkBtn.setText(R.string.try_note_background);
        mOkBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap with no tile selected does nothing.
                if (mSelectedBackground != null) {
                    if (mYNote.isLogin()
                            || mSelectedBackground.getPermissionState() == 0) { // 用户已登录，或者是免费背景
                        dismiss();
                        if( mCallback != null ) {
                            mCallback.onSelectedBackground(mSelectedBackground);
                        }
                    } else {
                        UIUtilities.showToast(getYNoteActivity(),
                                R.string.not_login_now);
                    }
                }
            }
        });
        mCancelBtn = (Button)view.findViewById(R.id.btn_cancel);
        mCancelBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // Must be found before initData runs, since addBackGround adds tiles to this layout.
        mBackgroundArea = (MultipleLineLayout)view.findViewById(R.id.background_area);
        mBackgroundArea.setNumPerRow(3);
    }

    private class Holder {

        public Holder(View root) {
            mImageView = (OnlineImageView)root.findViewById(R.id.bg_image);
            mVipIcon = (ImageView)root.findViewById(R.id.vip);
            mSelectedIcon = root.findViewById(R.id.select_icon);
            mMask = (ImageView)root.findViewById(R.id.mask);
            mMask.setImageDrawable(getResources().getDrawable(R.drawable.note_background_mask_grey));
            mRoot = root;
        }

        /**
         * Prefers the downloaded file; if it is not marked downloaded, the file is missing or
         * decoding throws, bitmap stays null and the thumbnail URL is loaded instead.
         */
        public void setData(final NoteBackground background, boolean isSelected) {
            Bitmap bitmap = null;
            String path = mDataSource.getNoteBackGroundPath(background);
            if (background.isDownload()
                    && FileUtils.exist(path)) {
                try
                {
                    bitmap = ImageUtils.getBitmapFromUri(path, true);
                }
                catch(FileNotFoundException e)
                {
                    e.printStackTrace();
                }
            }

            if (bitmap != null) {
                mImageView.setImageBitmap(bitmap);
            } else {
                mImageView.setHttpUrl(background.getTmbUrl());
            }
            // Permission state 1 marks a VIP background, state 0 a free one.
            mVipIcon.setVisibility(background.getPermissionState() == 1 ? View.VISIBLE : View.GONE);
            mSelectedIcon.setVisibility(isSelected ? View.VISIBLE : View.GONE);
            mRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateSelectView(background, v);
                }
            });
        }

        public void setSelected(boolean isSelected) {
            mSelectedIcon.setVisibility(isSelected ? View.VISIBLE : View.GONE);
        }

        private OnlineImageView mImageView;

        private ImageView mVipIcon;

        private ImageView mMask;

        private View mSelectedIcon;

        private View mRoot;
    }

    /**
     * Shows the upgrade label whenever the selected background is neither free nor available to a
     * senior account.
     */
    private void updateOkBtn() {
        if( hasPermission(mSelectedBackground) ) {
            mOkBtn.setText(R.string.try_note_background);
        } else {
            mOkBtn.setText(R.string.be_senior);
        }
    }

    private boolean hasPermission(NoteBackground background) {
        return mYNote.isSeniorAccount() || background.getPermissionState() == 0;
    }

    /**
     * Tapping the tile that is already selected, by id, changes nothing. Otherwise the old tile's
     * Holder, reached through mSelectedView, is unchecked before the new one is checked, so only
     * one check mark shows.
     */
    private void updateSelectView(NoteBackground background, View v) {
        if (mSelectedBackground == null || !background.getId().equals(mSelectedBackground.getId())) {
            if (mSelectedBackground != null) {
                Holder hd = (Holder)mSelectedView.getTag();
                hd.setSelected(false);
            }
            Holder holder = (Holder)v.getTag();
            holder.setSelected(true);
            mSelectedBackground = background;
            mSelectedView = v;
            updateOkBtn();
        }
    }

}
