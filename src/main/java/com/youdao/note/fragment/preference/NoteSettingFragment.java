/*
 * Builds the note settings list: an auto-sync toggle and a wifi-only toggle when the user is
 * logged in, and always an image upload quality item. Tapping the quality item opens
 * ImageUploadQualitySelect. That dialog forwards each choice to the fragment tagged with this
 * class's simple name. The fragment maps the chosen index to a quality value, saves it, refreshes
 * the subtitle and dismisses the dialog.
 */
package com.youdao.note.fragment.preference;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;

import com.youdao.corp.R;
import com.youdao.note.fragment.dialog.YNoteDialogFragment;
import com.youdao.note.task.YNoteFontManager;
import com.youdao.note.ui.dialog.YNoteDialogBuilder;
import com.youdao.note.ui.preference.YNotePreference;

import java.util.LinkedList;
import java.util.List;

public class NoteSettingFragment extends PreferenceFragment implements View.OnClickListener, DialogInterface.OnClickListener {

    public static class ImageUploadQualitySelect extends YNoteDialogFragment implements DialogInterface.OnClickListener {
        /**
         * Maps a dialog item index to a quality value: index 0 is quality 4 and index 3 is quality
         * 1. The preselected index is length minus quality; for example, quality 3 gives index 1,
         * and sQualitys[1] is 3 again.
         */
        public static final int[] sQualitys = new int[] { 4, 3, 2, 1 };
        /**
         * Index equal to sQualitys.length, which has no quality value; the host's onClick skips
         * it.
         */
        public static final int CANCEL_ITEM = 4;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            String[] str = getResources().getStringArray(R.array.image_quality_entries);
            return new YNoteDialogBuilder(getActivity())
                    .setSingleChoiceItems(YNoteFontManager.getSpannableStringArray(str), sQualitys.length - mYNote.getImageQuality(), this)
                    .setNegativeButton(YNoteFontManager.getSpannableString(getString(R.string.cancel)), null)
                    .setTitle(YNoteFontManager.getSpannableString(getResources().getString(R.string.note_image_upload_quality)))
                    .create();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The host is found only if it was added with NoteSettingFragment's simple class name
            // as its tag; otherwise the click is dropped.
            DialogInterface.OnClickListener mOnClickListener = (DialogInterface.OnClickListener) getFragmentManager()
                    .findFragmentByTag(NoteSettingFragment.class.getSimpleName());
            if (mOnClickListener != null) {
                mOnClickListener.onClick(dialog, which);
            }
        }

    }

    YNotePreference mSyncUnderWifi;
    YNotePreference mUploadImageQuality;
    YNotePreference mAutoSync;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected List<YNotePreference> getPreferenceItems() {
        List<YNotePreference> prefs = new LinkedList<YNotePreference>();
        // The two sync items are created only for a logged-in user. mSyncUnderWifi is created
        // before the auto-sync listener is attached, so the listener can use it.
        if (mYNote.isLogin()) {
            mAutoSync = new YNotePreference(getActivity());
            mSyncUnderWifi = new YNotePreference(getActivity());
            
            mAutoSync.setTitle(R.string.auto_sync);
            mAutoSync.setChecked(mYNote.isAutoSyncEnable());
            mAutoSync.setOnCheckedListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Turning auto sync on stores the period "15", enables the wifi-only item and
                    // resets the sync manager's timer to 15. Turning it off stores "-1", disables
                    // the wifi-only item and stops auto sync.
                    if (isChecked) {
                        mSyncUnderWifi.setEnabled(isChecked);
                        mYNote.setAutoSyncPeriod("15");
                        mSyncUnderWifi.setEnabled(true);
                        mYNote.getSyncManager().resetTime(15);
                    } else {
                        mSyncUnderWifi.setEnabled(false);
                        mYNote.setAutoSyncPeriod("-1");
                        mYNote.getSyncManager().stopAutoSync();
                    }
                }
            });
            prefs.add(mAutoSync);

            mSyncUnderWifi.setTitle(R.string.auto_sync_wifi_only);
            mSyncUnderWifi.setChecked(mYNote.syncOnlyUnderWifi());
            mSyncUnderWifi.setOnCheckedListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    mYNote.setSyncOnlyUnderWifi(isChecked);
                }
            });
            // The wifi-only item starts enabled only while auto sync is on, matching what the
            // auto-sync listener does later.
            mSyncUnderWifi.setEnabled(mYNote.isAutoSyncEnable());
            prefs.add(mSyncUnderWifi);
        }
        mUploadImageQuality = new YNotePreference(getActivity());
        mUploadImageQuality.setTitle(R.string.note_image_upload_quality);
        prefs.add(mUploadImageQuality);

        // Every item gets this click listener, but onClick acts only on the quality item.
        for (YNotePreference pref : prefs) {
            pref.setOnClickListener(this);
        }
        // Must run after mUploadImageQuality is created, because update dereferences it.
        update();
        return prefs;
    }

    @Override
    public void onClick(View view) {
        if (view == mUploadImageQuality) {
            openQualityMenu();
        }
    }

    private void update() {
        mUploadImageQuality.setEnabled(true);
        // quality_0 is the default subtitle. Stored qualities map in reverse: 1 shows quality_3
        // and 4 shows quality_0. Any value outside 1 to 4 keeps the default.
        mUploadImageQuality.setSubTitle(R.string.image_upload_quality_0);
        switch (mYNote.getImageQuality()) {
            case 1:
                mUploadImageQuality.setSubTitle(R.string.image_upload_quality_3);
                break;

            case 2:
                mUploadImageQuality.setSubTitle(R.string.image_upload_quality_2);
                break;

            case 3:
                mUploadImageQuality.setSubTitle(R.string.image_upload_quality_1);
                break;

            case 4:
                mUploadImageQuality.setSubTitle(R.string.image_upload_quality_0);
                break;

            default:
                break;
        }
    }

    private void openQualityMenu() {
        showDialog(ImageUploadQualitySelect.class);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which indexes sQualitys directly; for example, which 2 stores quality 2. The subtitle is
        // refreshed before the dialog is dismissed.
        if (which != ImageUploadQualitySelect.CANCEL_ITEM) {
            mYNote.setImageQuality(ImageUploadQualitySelect.sQualitys[which]);
            update();
            dismissDialog(ImageUploadQualitySelect.class);
        }
    }
}
