/*
 * Coordinates the rich editor, its footer bar and the soft keyboard for one activity. The
 * constructor registers two global layout listeners and one footer bar listener, and from then on
 * everything runs from layout passes and footer callbacks. Both layout listeners measure how much
 * of the window lies below the visible frame and compare that height with a 75dp threshold. The
 * first resizes the footer bar to the keyboard height and hides its panels once the keyboard
 * closes. The second switches the editor between keyboard modes 1 and 2, and the tryToStart
 * methods move focus between the footer's lower panel and the keyboard.
 */
package com.youdao.note.ui;

import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import com.youdao.note.activity2.YNoteActivity;
import com.youdao.note.ui.richeditor.YNoteRichEditor;
import com.youdao.note.ui.richeditor.bulbeditor.TableCellData;
import com.youdao.note.utils.L;
import com.youdao.note.utils.ScreenUtils;

public class EditorKeybordHelper {

    private YNoteActivity mActivity;
    private View mRootView;
    private NewEditFooterBar mEditFooterBar;
    private YNoteRichEditor mContentView;

    public EditorKeybordHelper(YNoteActivity activity, View rootView,
            NewEditFooterBar editFooterBar, YNoteRichEditor contentView){

        this.mActivity = activity;
        this.mRootView = rootView;
        this.mEditFooterBar = editFooterBar;
        this.mContentView = contentView;

        // The listeners are registered inside the constructor, so all four fields must be assigned
        // before these calls.
        addGlobleLayoutListener();
        addKeyboardActionListener();
    }

    private void addKeyboardActionListener(){
        // Forwards footer panel state changes to the editor, and returns to text editing when the
        // footer's layout is hidden.
        mEditFooterBar.setKeyboardActionListener(new NewEditFooterBar.KeyboardActionListener(){
            @Override
            public void onTextEditMenuStateChanged(boolean isActive) {

                mContentView.onTextEditMenuStateChanged(isActive);
            }

            @Override
            public void onImagePickerMenuStateChanged(boolean isActive) {

                mContentView.onImagePickerMenuStateChanged(isActive);
            }

            @Override
            public void onHiddenLayout() {

                tryToStartEditText();
            }
        });
    }

    private void addGlobleLayoutListener(){

        mRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){

            // Hidden height from the previous layout pass; a drop below it is how the keyboard
            // closing is detected.
            private int mOldInvisibleHeight = 0;
            // Threshold in pixels, fixed when the listener is created. A hidden height at or below
            // it is treated as no keyboard.
            private int ROUGH_BOTTOM_ACTIONBAR_HEIGHT = ScreenUtils.dip2px(mActivity, 75);

            @Override
            public void onGlobalLayout() {
                L.d(this, "The rootview height: " + mRootView.getHeight());

                Rect rect = new Rect();
                mRootView.getWindowVisibleDisplayFrame(rect);
                // Height of the window hidden below the visible frame (e.g. by the soft keyboard)
                int rootInvisibleHeight = mActivity.getWindow().getDecorView().getHeight() - rect.bottom;

                // For example, a 1920px decor view whose visible frame ends at 1100 gives 820, so
                // the footer bar is sized to 820px to match the keyboard area.
                if (rootInvisibleHeight > ROUGH_BOTTOM_ACTIONBAR_HEIGHT) {
                    mEditFooterBar.setLayoutHeight(rootInvisibleHeight);
                }

                // Fires only on the pass where the hidden height falls to the threshold or below,
                // and never while the footer's lower panel is showing.
                if (rootInvisibleHeight <= ROUGH_BOTTOM_ACTIONBAR_HEIGHT
                        && (mOldInvisibleHeight > rootInvisibleHeight)
                        && !mEditFooterBar.getFooterBarState().equals(NewEditFooterBar.FooterBarState.SHOW_LOWER_LAYOUT)) {
                    // The hide runs 300ms later, on a Handler bound to the looper of the thread
                    // running the layout callback.
                    new Handler().postDelayed(new Runnable(){
                        @Override
                        public void run() {
                            mEditFooterBar.hideAllLayout();
                        }
                    }, 300);
                }
                mOldInvisibleHeight = rootInvisibleHeight;
            }
        });


        mContentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){

            // Starts at mode 1, the state used when no keyboard is detected.
            private int mKeyboardMode = 1;
            private int ROUGH_BOTTOM_ACTIONBAR_HEIGHT = ScreenUtils.dip2px(mActivity, 75);
            private int mOrientation = Configuration.ORIENTATION_UNDEFINED;

            @Override
            public void onGlobalLayout() {
                int orientation = mActivity.getResources().getConfiguration().orientation;
                // The first layout pass after a rotation only records the new orientation; the
                // mode is re-evaluated from the next pass on.
                if (orientation != mOrientation) {
                    mOrientation = orientation;
                }else {
                    // The mode follows the keyboard only while the editor has focus.
                    if (mContentView.hasFocus()) setKeyboardMode();
                }
            }

            private void setKeyboardMode(){

                Rect rect = new Rect();
                mContentView.getWindowVisibleDisplayFrame(rect);
                // Height of the window hidden below the visible frame
                int visibleScreenHeight = mActivity.getWindow().getDecorView().getHeight() - rect.bottom;

                // Each branch fires only on a change of state, so setKeyBoardMode is called once
                // per transition, not on every pass. For example, in mode 1 a hidden height of
                // 820px switches to mode 2, and the mode stays 2 until the hidden height falls to
                // the threshold or below.
                if (mKeyboardMode == 2
                        && visibleScreenHeight <= ROUGH_BOTTOM_ACTIONBAR_HEIGHT) {
                    mContentView.setKeyBoardMode(1);
                    mKeyboardMode = 1;
                }else if(mKeyboardMode == 1
                        && visibleScreenHeight > ROUGH_BOTTOM_ACTIONBAR_HEIGHT){
                    mContentView.setKeyBoardMode(2);
                    mKeyboardMode = 2;
                }
            }
        });
    }

    /**
     * When the footer's lower panel is showing, it is made invisible and the window is switched to
     * pan mode before the table editor gets focus, so the keyboard pans the window instead of
     * resizing it. After 300ms the table edit starts and resize mode is restored. Otherwise the
     * table editor is focused and started at once.
     */
    public void tryToStartEditTable(final TableCellData tableCellData){

        if (mEditFooterBar.getFooterBarState().equals(NewEditFooterBar.FooterBarState.SHOW_LOWER_LAYOUT)) {
            mEditFooterBar.invisibleAllLayout();
            mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            mEditFooterBar.focusOnTableEditView();
            new Handler().postDelayed(new Runnable(){

                @Override
                public void run() {
                    mEditFooterBar.startEditTable(tableCellData);
                    mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                }
            }, 300);
        }else {
            mEditFooterBar.focusOnTableEditView();
            mEditFooterBar.startEditTable(tableCellData);
        }
    }

    /**
     * Follows the same sequence as tryToStartEditTable, but toggles the editor's soft keyboard
     * instead of focusing the table view.
     */
    public void tryToStartEditText(){
        if (mEditFooterBar.getFooterBarState().equals(NewEditFooterBar.FooterBarState.SHOW_LOWER_LAYOUT)) {
            mEditFooterBar.invisibleAllLayout();
            mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            mContentView.toggleSoftKeyboard();
            new Handler().postDelayed(new Runnable(){

                @Override
                public void run() {
                    mEditFooterBar.startEditText();
                    mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                }
            }, 300);
        }else {
            mEditFooterBar.startEditText();
        }
    }

    public void finishEditTable(){
        mEditFooterBar.finishEditTable();
    }

    public boolean completeEditTableData(){
        return mEditFooterBar.completeEditTableData();
    }

    /**
     * Leaving a table returns to text editing by the same path.
     */
    public void leaveTable(){

        tryToStartEditText();
    }

}
