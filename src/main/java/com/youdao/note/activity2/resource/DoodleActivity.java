/*
 * Edits a freehand drawing (doodle) resource attached to a note. onCreate chooses by Intent action
 * between loading an existing DoodleMeta from the skitch manager, keeping a copy so edits can be
 * undone, and starting a blank one. It then binds the meta to the canvas and wires the undo,
 * trash, brush-size and colour controls. The accept item saves the canvas as an image through
 * ImageUtils, stores the meta under the resource id and returns RESULT_OK. Back and home both open
 * a confirm dialog; on confirm, the kept copy is written back and the activity returns
 * RESULT_CANCELED.
 */
package com.youdao.note.activity2.resource;

import android.app.ActionBar;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.data.resource.DoodleResourceMeta;
import com.youdao.note.ui.dialog.YNoteDialogBuilder;
import com.youdao.note.ui.skitch.doodle.DoodleMeta;
import com.youdao.note.ui.skitch.doodle.DoodleView;
import com.youdao.note.ui.skitch.doodle.IDoodle;
import com.youdao.note.ui.skitch.tool.ColorBoxView2;
import com.youdao.note.ui.skitch.tool.PaintSliderView2;
import com.youdao.note.utils.UIUtilities;
import com.youdao.note.utils.image.ImageUtils;

public class DoodleActivity extends BaseResourceNoteActivity<DoodleResourceMeta> {

    /**
     * Dialog ids passed to showDialog and handled in onCreateDialog.
     */
    private static final int DIALOG_TRASH = 1;
    private static final int DIALOG_BACK = 2;

    private IDoodle mDoodleView = null;
    private DoodleMeta doodleMeta;
    /**
     * Set only on the edit path; for a new doodle it stays null and giveupDoodle writes nothing
     * back.
     */
    private DoodleMeta oldDoodleMeta;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity2_doodle);

        ActionBar actionBar = getActionBar();
        actionBar.setTitle(R.string.doodle_note);
        actionBar.setDisplayHomeAsUpEnabled(true);

        mDoodleView = (DoodleView) findViewById(R.id.canvas);
        Intent intent = getIntent();
        YNoteApplication mYnote = YNoteApplication.getInstance();
        // Any action other than EDIT_DOODLE starts a blank doodle; the edit path needs
        // resourceMeta from the Intent to find the stored meta.
        if (intent.getAction().equals("com.youdao.note.action.EDIT_DOODLE")) {
            String resourceId = resourceMeta.getResourceId();
            doodleMeta = (DoodleMeta) mYnote.getSkitchManager().getSkitchMeta(resourceId);
            // The copy is taken before any drawing so that giveupDoodle can restore the state as
            // it was before editing.
            oldDoodleMeta = doodleMeta.copy();
            doodleMeta.setIsNew(false);
        } else {
            doodleMeta = new DoodleMeta();
        }
        // The meta is bound to the canvas before the tools are given the canvas.
        mDoodleView.initSkitchMeta(doodleMeta);

        PaintSliderView2 sliderView = (PaintSliderView2) findViewById(R.id.doodle_paint_slider);
        sliderView.setBackgroundResourceAfterInit(R.drawable.doodle_paint_tool_bg);
        sliderView.setSkitchCanvas(mDoodleView);
        // Both tool panels start hidden; the paint and colour buttons toggle them.
        sliderView.setVisibility(View.GONE);

        ColorBoxView2 colorBox = (ColorBoxView2) findViewById(R.id.doodle_colorbox);
        colorBox.setSkitchCanvas(mDoodleView);
        colorBox.setVisibility(View.GONE);

        initViewListener();
        // mNeedLock starts false here and is set again in onStop from whether the doodle has
        // content.
        mNeedLock = false;
    }

    @Override
    public void onStop() {
        // Set before super.onStop runs, and only true when something has been drawn.
        mNeedLock = (doodleMeta != null && !doodleMeta.isEmpty());
        super.onStop();
    }

    private void giveupDoodle() {
        YNoteApplication mYnote = YNoteApplication.getInstance();
        if (oldDoodleMeta != null)
            mYnote.getSkitchManager().addOrUpdateSkitchMeta(resourceMeta.getResourceId(), oldDoodleMeta);
        cancleAndBack();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.doodle_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        if (item.getItemId() == R.id.menu_accept) {
            // Saving needs an SD card; without one a toast is shown and the activity stays open.
            if (!mYNote.hasSdCard()) {
                UIUtilities.showToast(mYNote, R.string.please_check_sdcard);
            } else {
                complete();
            }
        } else if (item.getItemId() == android.R.id.home) {
            // The home button goes through onBackPressed, so it shows the same confirm dialog as
            // the back key.
            onBackPressed();
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    private void complete() {
        // The resource meta returned by saveDoodleResource replaces the field, and the doodle meta
        // is stored under that returned resource id, so a new doodle gets its id from the save.
        resourceMeta = ImageUtils.saveDoodleResource(mDoodleView, mOwnerId, resourceMeta);
        YNoteApplication mYnote = YNoteApplication.getInstance();
        mYnote.getSkitchManager().addOrUpdateSkitchMeta(resourceMeta.getResourceId(), doodleMeta);
        finishAndBack();
    }

    private void initViewListener() {
        View undoView = findViewById(R.id.doodle_undo);
        undoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDoodleView.undo();
            }
        });

        View trashView = findViewById(R.id.doodle_trash);
        trashView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The trash dialog opens only when there is something to clear.
                if (doodleMeta != null && !doodleMeta.isEmpty()) {
                    showDialog(DIALOG_TRASH);
                }
            }
        });

        findViewById(R.id.doodle_paint).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PaintSliderView2 sliderView = (PaintSliderView2) findViewById(R.id.doodle_paint_slider);
                ColorBoxView2 colorBox = (ColorBoxView2) findViewById(R.id.doodle_colorbox);
                // Keeps at most one panel open: with the slider visible, tapping colour dismisses
                // the slider and then shows the colour box, and tapping paint again hides the
                // slider.
                if (sliderView.getVisibility() == View.VISIBLE) {
                    sliderView.dismiss();
                } else {
                    if (colorBox.getVisibility() == View.VISIBLE) {
                        colorBox.dismiss();
                    }
                    sliderView.show();
                }
            }
        });

        findViewById(R.id.doodle_color).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ColorBoxView2 colorBox = (ColorBoxView2) findViewById(R.id.doodle_colorbox);
                PaintSliderView2 sliderView = (PaintSliderView2) findViewById(R.id.doodle_paint_slider);
                if (colorBox.getVisibility() == View.VISIBLE) {
                    colorBox.dismiss();
                } else {
                    if (sliderView.getVisibility() == View.VISIBLE) {
                        sliderView.dismiss();
                    }
                    colorBox.show();
                }
            }
        });

    }

    /**
     * The framework calls this once per id and reuses the dialog on later showDialog calls.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case DIALOG_TRASH:
            dialog = new YNoteDialogBuilder(this)
                    .setTitle(R.string.trash_doodle_title)
                    .setMessage(R.string.trash_doodle_message)
                    .setCancelable(true)
                    .setPositiveButton(R.string.trash_doodle_ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Clears the canvas; the doodle meta stays the same object, so
                                    // the trash check and onStop see its new empty state.
                                    mDoodleView.trash();
                                }
                            })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dismissDialog(DIALOG_TRASH);
                        }
                    })

                    .create();
            break;
        case DIALOG_BACK:
            dialog = new YNoteDialogBuilder(this)
                    .setTitle(R.string.give_up_doodle)
                    .setCancelable(true)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            giveupDoodle();
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dismissDialog(DIALOG_BACK);
                        }
                    })
                    .create();
            break;
        default:
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public void onBackPressed() {
        // Back never finishes the activity directly; it always asks for confirmation, even when
        // nothing was drawn.
        showDialog(DIALOG_BACK);
    }

}
