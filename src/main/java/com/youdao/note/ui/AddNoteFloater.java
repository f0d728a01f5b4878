/*
 * Builds a floating "add note" control: a RelativeLayout that stacks image buttons in its
 * bottom-right corner and turns taps into a requested note type through AddNoteFloaterCallBack.
 * The open button either reports a text note directly or shows a bottom dialog whose ViewPager
 * pages hold labelled buttons. A "more" button shows a second bottom dialog with a grid of
 * buttons. Every button shares one click listener, and mButtonHolderMap maps each view ID to a
 * holder that records the button's current view and its level. Taps on dialog buttons play a
 * scale-up-and-fade animation, then dismiss the dialog and report the type. The constructor fixes
 * the three ID arrays before initFloater lays out the container, and the hosting context must be a
 * YNoteActivity.
 */
package com.youdao.note.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.LogRecorder;
import com.youdao.note.YNoteApplication;
import com.youdao.note.activity2.YNoteActivity;
import com.youdao.note.data.YDocEntrySchema;
import com.youdao.note.fragment.dialog.YNoteDialogFragment;
import com.youdao.note.log.LogReporter;
import com.youdao.note.log.LogType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AddNoteFloater extends RelativeLayout {

    /**
     * Used for both the scale and the alpha part of startScaleUpAni, so a tap on a floater or
     * "more" button reaches handleClickEvent only after this many milliseconds.
     */
    private static final int ANIMATION_DURATION = 250; // ms

    // level 0 means button in the button container
    // level 1 means button opened from floater
    // level 2 means button opened from "more" dialog
    private static final int LEVEL_TOP = 0;
    /**
     * The create methods write these level values into ButtonHolder.level, and the shared listener
     * reads them to decide whether a click is handled at once or after an animation.
     */
    private static final int LEVEL_FLOATER = 1;
    private static final int LEVEL_MORE = 2;

    //buttons appears in container
    private int[] IDs_In_Container = {R.id.add_note_floater_open, R.id.add_note_floater_add_more};
    //buttons appears in floater, each element in this array represents a page contains a set of buttons
    private int[][] IDs_In_Floater = new int[0][];

    //buttons appears in "more" dialog
    private int[] IDs_In_MoreOperationDilaog = {R.id.add_note_floater_add_markdown_file,
                                                R.id.add_note_floater_add_third_party,
                                                R.id.add_note_floater_add_multi_image,
                                                R.id.add_note_floater_add_voice_record,
                                                R.id.add_note_floater_add_handwriting,
                                                R.id.add_note_floater_add_scantext,
                                                R.id.add_note_floater_add_shorthand_file,};

    /**
     * updateIndicator gives the selected page's dot the "on" drawable and every other dot the
     * "off" drawable.
     */
    private static final int sIndicatorOff = R.drawable.add_note_dialog_indicator_off;
    private static final int sIndicatorOn = R.drawable.add_note_dialog_indicator_on;
    /**
     * updateIndicator looks up all three IDs on every call, so the dialog layout must contain each
     * of them even when fewer pages exist; with two pages the third dot is hidden, not removed.
     */
    private static int sIDsIndicators[] = {R.id.indicator_1, R.id.indicator_2, R.id.indicator_3};

    /**
     * Set by openFloater and reset to null by dismissFloaterIfNeed; isFloaterDialogShowing reads
     * it.
     */
    private FloaterOperationDialog mFloaterDialog;
    /**
     * Set by openMore and reset to null by dismissMoreOperationDialogIfNeed.
     */
    private MoreOperationDialog mMoreOperationDialog;

    //view holder of each button (icon, id, etc.)
    private class ButtonHolder {
        int id; // ID
        /**
         * Overwritten whenever a view is built for this ID; the "more" dialog's onDismiss sets it
         * back to null, and the loops that walk the holders skip null views.
         */
        View boundView; // associated View
        /**
         * Not set by the constructor but by whichever create method last built the view; its
         * default of 0 equals LEVEL_TOP.
         */
        int level; // which level the id belongs to

        /**
         * The open button passes -1 here because createButtonInContainer never reads textRes; only
         * floater and "more" buttons show text.
         */
        int textRes; // string resource ID
        int iconResInContainer; // icon resource ID in the add-note container
        int iconResInFloater; // icon resource ID in the floater
        int iconResInMore; // icon resource ID in "more" dialog

        // Construction
        ButtonHolder(int id, int textRes, int iconResInContainer, int iconResInFloater, int iconResInMore) {
            this.id = id;
            this.textRes = textRes;
            this.iconResInContainer = iconResInContainer;
            this.iconResInFloater = iconResInFloater;
            this.iconResInMore = iconResInMore;
        }
    }

    //holers of all buttons
    private Map<Integer, ButtonHolder> mButtonHolderMap = new HashMap<>();

    // call back declaration for users to be notified when new note request
    public interface AddNoteFloaterCallBack {
        /**
         * Called with the type that matches the tapped button; see handleClickEvent for the
         * mapping.
         */
        void onAddNote(YDocEntrySchema.YDocNoteType type);
    }

    /**
     * While null, note-type taps do nothing, and the shorthand log counters are not recorded
     * either.
     */
    private AddNoteFloaterCallBack mCallback;

    /**
     * One shared instance attached to every button at every level; createListener must assign it
     * before any button is built.
     */
    private View.OnClickListener mClickListener;
    /**
     * The animation set uses fill-after, so the last tapped button stays enlarged and transparent
     * until clearAnimation runs; resetFloater uses this reference to undo that.
     */
    private View mLastAnimView = null; // last animated view

    private YNoteApplication mYnote;
    private LogRecorder mLogRecorder;
    private LogReporter mLogReporter;

    public AddNoteFloater(Context context) {
        this(context, null);
    }

    public AddNoteFloater(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The feature flags choose the button sets here. Without the trial feature the floater has no
     * pages, so the open button reports a text note directly and the "more" button opens a grid of
     * seven buttons.
     */
    public AddNoteFloater(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mYnote = YNoteApplication.getInstance();

        mLogRecorder = mYnote.getLogRecorder();
        mLogReporter = LogReporter.getInstance();

        // In the trial branch the container holds the open button and the outside shorthand button
        // in place of "more", and every note type moves into the floater pages.
        if (mYnote.isTrialFeatureEnabled()) {
            IDs_In_Container = new int[] {R.id.add_note_floater_open, R.id.add_note_floater_add_shorthand_file_outside};
            // With scan OCR the pages hold 4, 4 and 1 buttons (nine in total); without it they
            // hold 4 and 4. This matches the third indicator being hidden in the non-OCR case.
            if (mYnote.isSupportScanOcr()) {
                IDs_In_Floater = new int[][] {
                    {R.id.add_note_floater_add_note,
                     R.id.add_note_floater_add_markdown_file,
                     R.id.add_note_floater_add_scantext,
                     R.id.add_note_floater_add_shorthand_file,},
                    {
                     R.id.add_note_floater_add_link_to_note,
                     R.id.add_note_floater_add_multi_image,
                     R.id.add_note_floater_add_third_party,
                     R.id.add_note_floater_add_handwriting,
                    },
                    {
                     R.id.add_note_floater_add_voice_record,
                    }
                };
            } else {
                IDs_In_Floater = new int[][] {
                    {R.id.add_note_floater_add_note,
                     R.id.add_note_floater_add_markdown_file,
                     R.id.add_note_floater_add_shorthand_file,
                     R.id.add_note_floater_add_link_to_note,
                    },
                    {
                     R.id.add_note_floater_add_multi_image,
                     R.id.add_note_floater_add_third_party,
                     R.id.add_note_floater_add_handwriting,
                     R.id.add_note_floater_add_voice_record,
                     }
                };

            }
            // Emptied because the "more" button is no longer in the container in this branch, so
            // its dialog cannot be opened.
            IDs_In_MoreOperationDilaog = new int[]{};
        }

        // Must come after the arrays are final, because initFloater reads IDs_In_Container to lay
        // out the container buttons.
        initFloater();
    }

    /**
     * Undoes the fill-after state of the last animated button and makes the container buttons
     * visible again.
     */
    public void resetFloater() {
        clearLastViewAnimation();
        changeContainerButtionsVisibility(true);
    }

    /**
     * Each ID in IDs_In_Container must have a holder in mButtonHolderMap, since the holder is
     * dereferenced without a null check; views not yet built are skipped.
     */
    private void changeContainerButtionsVisibility(boolean visible) {
        for (int id : IDs_In_Container) {
            ButtonHolder btnHolder = mButtonHolderMap.get(id);
            if (btnHolder.boundView != null) {
                btnHolder.boundView.setVisibility(visible ? VISIBLE : GONE);
            }
        }
    }

    /**
     * Maps a tapped view's ID to an action: the open button opens the floater, the "more" button
     * opens the "more" dialog, and every other ID becomes a note type passed to the callback.
     */
    private void handleClickEvent(View v) {
        int viewId = v.getId();
        // Example: without the trial feature, IDs_In_Floater has length 0, so tapping open calls
        // onAddNote(TEXT) without showing any dialog.
        if (viewId == R.id.add_note_floater_open) {
            if (IDs_In_Floater.length > 0) {
                openFloater();
            } else if (mCallback != null) {
                mCallback.onAddNote(YDocEntrySchema.YDocNoteType.TEXT);
            }
        } else if (viewId == R.id.add_note_floater_add_more) {
            openMore();
        } else {
            if (mCallback != null) {
                switch (viewId) {
                    case R.id.add_note_floater_add_note:
                        mCallback.onAddNote(YDocEntrySchema.YDocNoteType.TEXT);
                        break;
                    case R.id.add_note_floater_add_handwriting:
                        mCallback.onAddNote(YDocEntrySchema.YDocNoteType.HANDWRITE);
                        break;
                    case R.id.add_note_floater_add_voice_record:
                        mCallback.onAddNote(YDocEntrySchema.YDocNoteType.RECORD);
                        break;
                    case R.id.add_note_floater_add_scantext:
                        mCallback.onAddNote(YDocEntrySchema.YDocNoteType.SCAN_TEXT);
                        break;
                    case R.id.add_note_floater_add_third_party:
                        mCallback.onAddNote(YDocEntrySchema.YDocNoteType.THIRD_PARTY);
                        break;
                    case R.id.add_note_floater_add_multi_image:
                        mCallback.onAddNote(YDocEntrySchema.YDocNoteType.MULTI_IMAGE);
                        break;
                    case R.id.add_note_floater_add_markdown_file:
                        mCallback.onAddNote(YDocEntrySchema.YDocNoteType.MARKDOWN_FILE);
                        break;
                    // Both shorthand buttons report SHORTHAND_FILE and add to the shared
                    // ASRCreateNote total; they differ only in the per-entry counter, which is the
                    // plus-menu one here and the home-page one below.
                    case R.id.add_note_floater_add_shorthand_file:
                        mCallback.onAddNote(YDocEntrySchema.YDocNoteType.SHORTHAND_FILE);
                        // 加号-新建速记数
                        mLogRecorder.addTime("PlusASRCreateNoteTimes");
                        mLogReporter.addLog(LogType.ACTION, "PlusASRCreateNote");

                        // 统计速记文件生成总数
                        mLogRecorder.addTime("ASRCreateNoteTimes");
                        mLogReporter.addLog(LogType.ACTION, "ASRCreateNote");
                        break;

                    case R.id.add_note_floater_add_shorthand_file_outside:
                        mCallback.onAddNote(YDocEntrySchema.YDocNoteType.SHORTHAND_FILE);
                        // 首页-新建速记数
                        mLogRecorder.addTime("HomePageASRCreateNoteTimes");
                        mLogReporter.addLog(LogType.ACTION, "HomePageASRCreateNote");

                        // 计算速记文件生成总数
                        mLogRecorder.addTime("ASRCreateNoteTimes");
                        mLogReporter.addLog(LogType.ACTION, "ASRCreateNote");
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The callback is read at click time, so it can be set or replaced after the view is built.
     */
    public void setAddNoteFloaterCallBack(AddNoteFloaterCallBack callback) {
        this.mCallback = callback;
    }

    //clear any animation on last clicked view
    private void clearLastViewAnimation() {
        // Clearing the animation drops the fill-after transform, restoring the button's normal
        // size and opacity.
        if (mLastAnimView != null) {
            mLastAnimView.clearAnimation();
        }
    }

    // dismiss floater dialog if it has been opened
    private void dismissFloaterIfNeed() {
        // Dismisses only while the fragment is attached to the activity; otherwise the reference
        // is kept until openFloater replaces it.
        if (mFloaterDialog != null && mFloaterDialog.isAdded()) {
            mFloaterDialog.dismiss();
            mFloaterDialog = null;
        }
    }

    // dismiss "more" operation dialog if it has been opened
    private void dismissMoreOperationDialogIfNeed() {
        // Same pattern as dismissFloaterIfNeed, applied to the "more" dialog.
        if (mMoreOperationDialog != null && mMoreOperationDialog.isAdded()) {
            mMoreOperationDialog.dismiss();
            mMoreOperationDialog = null;
        }
    }

    /**
     * Builds the single listener that dispatches by the tapped view's level, then checks whether
     * the tap hit one of the background IDs.
     */
    private void createListener() {
        mClickListener = new OnClickListener() {

            @Override
            public void onClick(final View v) {
                int viewId = v.getId();
                ButtonHolder bh = mButtonHolderMap.get(viewId);
                // A view with no holder, such as a background, skips the level switch and is
                // handled only by the ID switch below.
                if (bh != null) {
                    switch (bh.level) {
                        // Container buttons get no animation and are handled immediately.
                        case LEVEL_TOP: {
                            handleClickEvent(v);
                            break;
                        }
                        // The click is deferred until the scale-up finishes; the floater is
                        // dismissed first, then the click is handled.
                        case LEVEL_FLOATER: {
                            BaseAnimationListener floaterButtonAniListener = new BaseAnimationListener() {
                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    dismissFloaterIfNeed();
                                    handleClickEvent(v);
                                }
                            };
                            startScaleUpAni(v, ANIMATION_DURATION, floaterButtonAniListener);
                            mLastAnimView = v;
                            break;
                        }
                        // When the animation starts, every "more" button, including the tapped
                        // one, is set invisible; the click is handled only when the animation
                        // ends.
                        case LEVEL_MORE: {
                            BaseAnimationListener anim = new BaseAnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {
                                    for (int id : IDs_In_MoreOperationDilaog) {
                                        ButtonHolder btnHolder = mButtonHolderMap.get(id);
                                        if (btnHolder.boundView != null) {
                                            btnHolder.boundView.setVisibility(View.INVISIBLE);
                                        }
                                    }
                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    handleClickEvent(v);
                                    // DON'T put 'mMoreOperationDialog.dismiss()' before 'handleClickEvent(v)'
                                    dismissMoreOperationDialogIfNeed();
                                }
                            };
                            startScaleUpAni(v, ANIMATION_DURATION, anim);
                            mLastAnimView = v;
                            break;
                        }
                        default:
                            break;
                    }
                }
                //clicking the background closes floater and "more" dialog
                switch (viewId) {
                    // Neither ID has a holder, so a tap here only dismisses whichever dialogs are
                    // attached.
                    case R.id.add_floater_container:
                    case R.id.add_note_floater_more_menus: {
                        dismissFloaterIfNeed();
                        dismissMoreOperationDialogIfNeed();
                        break;
                    }
                    default:
                        break;
                }
            }
        };
    }


    //open floater dialog
    private void openFloater() {
        // A new fragment is made on each open. The cast fails unless the view lives in a
        // YNoteActivity, and the class's simple name serves as the fragment tag.
        mFloaterDialog = new FloaterOperationDialog();
        mFloaterDialog.show(((YNoteActivity)getContext()).getFragmentManager(), FloaterOperationDialog.class.getSimpleName());
    }

    // open "more" dialog
    private void openMore() {
        mMoreOperationDialog = new MoreOperationDialog();
        mMoreOperationDialog.show(((YNoteActivity)getContext()).getFragmentManager(), MoreOperationDialog.class.getSimpleName());
    }

    // Initialize the floater container
    private void initFloater() {

        // The listener must exist before the container buttons below are built, because each one
        // captures it.
        createListener();
        //按钮信息
        ButtonHolder bhOpen                = new ButtonHolder(R.id.add_note_floater_open                         , -1                                     , R.drawable.selector_note_card_list_add_note     , R.drawable.selector_note_card_list_add_note     , R.drawable.selector_note_card_list_add_note);
        ButtonHolder bhAddNote             = new ButtonHolder(R.id.add_note_floater_add_note                     , R.string.add_note_floater_new_note     , R.drawable.floater_new_note_button_selector     , R.drawable.floater_new_note_button_selector     , R.drawable.floater_new_note_button_selector);
        ButtonHolder bhMore                = new ButtonHolder(R.id.add_note_floater_add_more                     , R.string.add_note_floater_more         , R.drawable.add_more_note_button_selector        , R.drawable.floater_more_button_selector         , R.drawable.add_more_note_button_selector);
        ButtonHolder bhAddScaleNote        = new ButtonHolder(R.id.add_note_floater_add_shorthand_file_outside   , R.string.add_shorthand_file            , R.drawable.add_shorthand_outside_button_selector, R.drawable.add_shorthand_outside_button_selector, R.drawable.add_shorthand_outside_button_selector);
        ButtonHolder bhAddHandwrite        = new ButtonHolder(R.id.add_note_floater_add_handwriting              , R.string.add_handwrite_note            , R.drawable.add_handwrite_button_selector        , R.drawable.add_handwrite_button_selector        , R.drawable.add_handwrite_button_selector);
        ButtonHolder bhAddRecord           = new ButtonHolder(R.id.add_note_floater_add_voice_record             , R.string.add_record_note               , R.drawable.add_record_button_selector           , R.drawable.add_record_button_selector           , R.drawable.add_record_button_selector);
        ButtonHolder bhAddScanText         = new ButtonHolder(R.id.add_note_floater_add_scantext                 , R.string.add_scantext                  , R.drawable.floater_add_scantext_button_selector , R.drawable.floater_add_scantext_button_selector , R.drawable.add_scan_text_button_selector);
        ButtonHolder bhAddThirdParty       = new ButtonHolder(R.id.add_note_floater_add_third_party              , R.string.add_file                      , R.drawable.floater_add_third_party_button_selector, R.drawable.floater_add_third_party_button_selector, R.drawable.add_third_party_button_selector);
        ButtonHolder bhAddMultiImage       = new ButtonHolder(R.id.add_note_floater_add_multi_image              , R.string.add_multi_image               , R.drawable.add_multi_image_button_selector      , R.drawable.add_multi_image_button_selector      , R.drawable.add_multi_image_button_selector);
        ButtonHolder bhAddMarkDownFile     = new ButtonHolder(R.id.add_note_floater_add_markdown_file            , R.string.add_markdown_file             , R.drawable.add_markdown_button_selector         , R.drawable.add_markdown_button_selector         , R.drawable.add_markdown_button_selector);
        ButtonHolder bhAddShorthandFile    = new ButtonHolder(R.id.add_note_floater_add_shorthand_file           , R.string.add_shorthand_file            , R.drawable.add_shorthand_button_selector        , R.drawable.add_shorthand_button_selector        , R.drawable.add_shorthand_button_selector);
        ButtonHolder bhAddLinkToNoteFile   = new ButtonHolder(R.id.add_note_floater_add_link_to_note             , R.string.add_link_to_note              , R.drawable.add_link_to_note_button_selector     , R.drawable.add_link_to_note_button_selector     , R.drawable.add_link_to_note_button_selector);

        // Twelve holders keyed by the same ID they store; every ID used in any of the three arrays
        // must appear here, or the layout and visibility loops hit a null holder.
        mButtonHolderMap.put(R.id.add_note_floater_open                         , bhOpen);
        mButtonHolderMap.put(R.id.add_note_floater_add_note                     , bhAddNote);
        mButtonHolderMap.put(R.id.add_note_floater_add_more                     , bhMore);
        mButtonHolderMap.put(R.id.add_note_floater_add_handwriting              , bhAddHandwrite);
        mButtonHolderMap.put(R.id.add_note_floater_add_voice_record             , bhAddRecord);
        mButtonHolderMap.put(R.id.add_note_floater_add_scantext                 , bhAddScanText);
        mButtonHolderMap.put(R.id.add_note_floater_add_third_party              , bhAddThirdParty);
        mButtonHolderMap.put(R.id.add_note_floater_add_multi_image              , bhAddMultiImage);
        mButtonHolderMap.put(R.id.add_note_floater_add_markdown_file            , bhAddMarkDownFile);
        mButtonHolderMap.put(R.id.add_note_floater_add_shorthand_file           , bhAddShorthandFile);
        mButtonHolderMap.put(R.id.add_note_floater_add_shorthand_file_outside   , bhAddScaleNote);
        mButtonHolderMap.put(R.id.add_note_floater_add_link_to_note             , bhAddLinkToNoteFile);

        //按钮的布局
        int prev = -1;
        Context context = getContext();
        // Stacks the buttons upward: the first is aligned to the parent's bottom, and each later
        // one is placed above the previous ID. Example: in trial mode, open sits at the bottom
        // right with the outside shorthand button above it.
        for (int id : IDs_In_Container) {
            ButtonHolder btnHolder = mButtonHolderMap.get(id);
            View v = createButtonInContainer(context, btnHolder, prev, mClickListener);
            // Added in order so each ABOVE rule refers to a sibling that is already present.
            addView(v);
            prev = id;
        }
    }

    // Construct the button container
    private ImageView createButtonInContainer(Context context, ButtonHolder btnHolder,
            int btnIdAbove, OnClickListener listener) {
        // Builds an icon-only button anchored to the right edge, records it in the holder as top
        // level, and returns it for initFloater to add.
        ImageView view = new ImageView(context);
        view.setId(btnHolder.id);
        view.setImageResource(btnHolder.iconResInContainer);

        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
        // Raw pixel margins, not density-scaled.
        layoutParams.bottomMargin = 15;
        layoutParams.rightMargin = 15;

        // -1 is the "first button" sentinel; it equals View.NO_ID, so it cannot collide with a
        // real view ID.
        if (btnIdAbove != -1) {
            layoutParams.addRule(RelativeLayout.ABOVE, btnIdAbove);
        } else {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        }

        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        view.setLayoutParams(layoutParams);

        view.setOnClickListener(listener);
        btnHolder.boundView = view;
        btnHolder.level = LEVEL_TOP;
        return view;
    }

    // construct the floatered button
    private TextView createButtonInFloater(Context context, ButtonHolder btnHolder,
            OnClickListener listener) {
        // Builds a labelled button with its floater icon drawn above the text, binds it to the
        // holder, and marks it as floater level.
        TextView view = new TextView(context);
        view.setGravity(Gravity.CENTER);
        view.setId(btnHolder.id);
        view.setText(btnHolder.textRes);

        view.setCompoundDrawablesWithIntrinsicBounds(0, btnHolder.iconResInFloater, 0, 0);
        view.setCompoundDrawablePadding(24);

        view.setTextColor(context.getResources().getColor(R.color.add_more_note_text));
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

        // Width 0 with weight 1 makes a page's buttons share the row equally: with four buttons
        // each takes a quarter, and a page with a single button gives it the whole width.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    1.0f);
        view.setLayoutParams(layoutParams);

        view.setOnClickListener(listener);
        btnHolder.boundView = view;
        btnHolder.level = LEVEL_FLOATER;

        return view;
    }

    // construct buttons in the more opertaion dialog
    private TextView createButtonInMore(Context context, ButtonHolder btnHolder,
            OnClickListener listener) {
        // Identical to createButtonInFloater except that it uses the "more" icon and marks the
        // holder as "more" level.
        TextView view = new TextView(context);
        view.setGravity(Gravity.CENTER);
        view.setId(btnHolder.id);
        view.setText(btnHolder.textRes);

        view.setCompoundDrawablesWithIntrinsicBounds(0, btnHolder.iconResInMore, 0, 0);

        view.setCompoundDrawablePadding(24);
        view.setTextColor(context.getResources().getColor(R.color.add_more_note_text));
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        view.setLayoutParams(layoutParams);

        view.setOnClickListener(listener);
        btnHolder.boundView = view;
        btnHolder.level = LEVEL_MORE;
        return view;
    }

    // construct a view served as a view of the ViewPager in floater dialog
    private View constructViewPagerView(int index) {
        Context context = getContext();

        LinearLayout linearLayout = null;
        linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setGravity(Gravity.TOP | Gravity.LEFT);
        LinearLayout.LayoutParams llps = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        linearLayout.setLayoutParams(llps);

        for (int id : IDs_In_Floater[index]) {
            TextView buttonView = createButtonInFloater(context, mButtonHolderMap.get(id), mClickListener);
            linearLayout.addView(buttonView);
        }
        return linearLayout;
    }

    /**
     * Builds every page eagerly in its constructor, so each new floater dialog rebuilds all
     * floater buttons. Pages are never recreated while the adapter lives.
     */
    private class ViewPagerAdapter extends PagerAdapter {
        private List<View> mViewList = new ArrayList<View>();

        public ViewPagerAdapter() {
            for (int i = 0, length = IDs_In_Floater.length; i < length; ++i) {
                mViewList.add(constructViewPagerView(i));
            }
        }

        @Override
        public int getCount() {
            return mViewList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages are keyed by identity because instantiateItem returns the page view itself.
            return view == object;
        }

        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager)container).addView(mViewList.get(position), 0);
            // The prebuilt page is inserted at child index 0 of the pager and returned as its own
            // key.
            return mViewList.get(position);
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager)container).removeView(mViewList.get(position));
        }
    }

    /**
     * Shows the floater pages in a title-less, transparent dialog docked to the bottom, and keeps
     * the dots in step with the selected page.
     */
    private class FloaterOperationDialog extends YNoteDialogFragment
            implements ViewPager.OnPageChangeListener {

        ViewPagerAdapter mAdapter;
        ViewPager mViewPager;
        View mIndicatorsView;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Activity owner = getActivity();
            Dialog dialog = new Dialog(owner);
            Window window = dialog.getWindow();
            window.requestFeature(Window.FEATURE_NO_TITLE);
            // ColorDrawable(0) is a fully transparent color, so only the layout's own content is
            // drawn.
            window.setBackgroundDrawable(new ColorDrawable(0));
            window.setWindowAnimations(R.style.addMoreNoteDialogWindowAnim);
            window.setContentView(R.layout.add_note_container_layout);

            // Without scan OCR there are two pages, so the third dot is hidden; updateIndicator
            // can still find it and set it.
            if (!mYnote.isSupportScanOcr()) {
                window.findViewById(R.id.indicator_3).setVisibility(View.GONE);
            }

            mViewPager = (ViewPager)window.findViewById(R.id.view_pager);
            mIndicatorsView = window.findViewById(R.id.indicators);

            mAdapter = new ViewPagerAdapter();

            mViewPager.setAdapter(mAdapter);
            mViewPager.setOnPageChangeListener(this);

            // The pager starts on page 0, and page changes are not reported for that initial
            // state, so the dots are set here.
            updateIndicator(0, mIndicatorsView);

            // Update rect of the dialog window
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();

            // Copy the window's current attributes first so only gravity and size are overridden:
            // docked to the bottom, full width, height wrapping the content.
            lp.copyFrom(window.getAttributes());

            lp.gravity = Gravity.BOTTOM | Gravity.LEFT;
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

            window.setAttributes(lp);

            return dialog;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        /**
         * Called for swipes between pages; this is the only place the dots change after creation.
         */
        @Override
        public void onPageSelected(int page) {
            updateIndicator(page, mIndicatorsView);
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }

    /**
     * Shows the "more" buttons in a bottom-docked dialog; its buttons are rebuilt on each creation
     * and unbound on dismissal.
     */
    private class MoreOperationDialog extends YNoteDialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dialog = new Dialog(getActivity());
            Window window = dialog.getWindow();
            window.requestFeature(Window.FEATURE_NO_TITLE);
            window.setBackgroundDrawable(new ColorDrawable(0));
            window.setWindowAnimations(R.style.addMoreNoteDialogWindowAnim);
            window.setContentView(R.layout.add_more_note_dialog);

            MultipleLineLayout moreMenus = (MultipleLineLayout)window.findViewById(R.id.add_note_floater_more_menus);
            // The menu is cast to MultipleLineLayout; a wrong view type in the layout fails here.
            moreMenus.setNumPerRow(3);

            Context context = AddNoteFloater.this.getContext();
            // Each holder is rebound to the freshly created view and marked as "more" level.
            for (int id : IDs_In_MoreOperationDilaog) {
                ButtonHolder btnHolder = mButtonHolderMap.get(id);
                TextView buttonView = createButtonInMore(context, btnHolder, mClickListener);
                moreMenus.addView(buttonView);
            }

            // Update position of the dialog window
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            // Same bottom-docked, full-width sizing as the floater dialog.
            lp.copyFrom(window.getAttributes());
            lp.gravity = Gravity.BOTTOM | Gravity.LEFT;
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(lp);

            return dialog;
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            // After dismissal the holders drop their views, so later loops over these IDs skip
            // them instead of touching detached views.
            super.onDismiss(dialog);
            // release the views bound to the "more" buttons
            for (int id : IDs_In_MoreOperationDilaog) {
                mButtonHolderMap.get(id).boundView = null;
            }
        }
    }

    /**
     * Example: page 1 turns indicator_2 on and indicator_1 and indicator_3 off. v must contain all
     * three indicator IDs.
     */
    private void updateIndicator(int page, View v) {
        for (int i = 0, length = sIDsIndicators.length; i < length; ++i) {
            if (i != page) {
                v.findViewById(sIDsIndicators[i]).setBackgroundResource(sIndicatorOff);
            } else {
                v.findViewById(sIDsIndicators[i]).setBackgroundResource(sIndicatorOn);
            }
        }
    }

    /**
     * Plays a scale from 1x to 2x around the view's centre together with a fade from opaque to
     * transparent. Both share one interpolator and keep their end state, and the listener decides
     * what happens next.
     */
    private void startScaleUpAni(View view, long DURATION, Animation.AnimationListener animListener) {
        ScaleAnimation scaleAni = new ScaleAnimation(1.0f, 2.0f, 1.0f , 2.0f, Animation.RELATIVE_TO_SELF,
                0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAni.setDuration(DURATION);

        AlphaAnimation alphaAni = new AlphaAnimation(1.0f, 0.0f);
        alphaAni.setDuration(DURATION);

        AnimationSet aniSet = new AnimationSet(true);
        aniSet.addAnimation(scaleAni);
        aniSet.addAnimation(alphaAni);
        aniSet.setFillAfter(true);
        aniSet.setAnimationListener(animListener);
        // Clears any animation still attached to this view before starting the new one.
        view.clearAnimation();
        view.startAnimation(aniSet);
    }

    /**
     * A listener with empty callbacks, so callers override only the events they need.
     */
    private class BaseAnimationListener implements Animation.AnimationListener {

        @Override
        public void onAnimationEnd(Animation animation) {

        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationStart(Animation animation) {

        }
    }

    /**
     * True only while the floater fragment is attached; false before the first open and after
     * dismissal.
     */
    public boolean isFloaterDialogShowing() {
        if(mFloaterDialog != null) {
            return mFloaterDialog.isAdded();
        }
        return false;
    }

    /**
     * Returns the container's open button, which initFloater builds in every mode; returns null
     * only if the holder has no view.
     */
    public View getAddNoteFloaterOpenView() {
        if(mButtonHolderMap.containsKey(R.id.add_note_floater_open)) {
            ButtonHolder buttonHolder = mButtonHolderMap.get(R.id.add_note_floater_open);
            if(buttonHolder != null) {
                return buttonHolder.boundView;
            }
        }
        return null;
    }
}
