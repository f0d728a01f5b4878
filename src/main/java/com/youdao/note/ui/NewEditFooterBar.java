/*
 * A footer toolbar for a rich-text editor that holds a main formatting bar, a bar for editing one
 * table cell, and three lower panels for text format, image insertion and heading choice. Button
 * clicks become editor commands through BulbEditorActionListener, or requests to the host through
 * EditActionListener. A click on a panel button only asks the host to open that panel; the panel
 * appears when showTextFormatLayout, showInsertImageLayout or showInsertHeadingTitleLayout is then
 * called. mCurrentDisplayMode decides whether a panel button opens or closes its panel and which
 * top button is highlighted. Editor state flows back through updateBulbEditorState to keep the
 * selections in sync.
 */
package com.youdao.note.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.LogRecorder;
import com.youdao.note.YNoteApplication;
import com.youdao.note.activity2.YNoteActivity;
import com.youdao.note.fragment.dialog.YNoteDialogFragment;
import com.youdao.note.log.LogReporter;
import com.youdao.note.log.LogType;
import com.youdao.note.ui.dialog.YNoteDialog;
import com.youdao.note.ui.richeditor.bulbeditor.BulbEditorActionListener;
import com.youdao.note.ui.richeditor.bulbeditor.BulbEditorCommandFactory;
import com.youdao.note.ui.richeditor.bulbeditor.QueryCmdUsableCallback;
import com.youdao.note.ui.richeditor.bulbeditor.TableCellData;
import com.youdao.note.utils.L;
import com.youdao.note.utils.ScreenUtils;
import com.youdao.note.utils.UIUtilities;

/**
 * 编辑界面底部 ActionBar
 */
public class NewEditFooterBar extends FrameLayout implements View.OnClickListener {
    /**
     * Taken from the application instance when the bar is constructed. It counts formatting
     * actions next to the LogReporter entries written in onClick.
     */
    private LogRecorder mLogRecorder = YNoteApplication.getInstance().getLogRecorder();
    private LogReporter mLogReporter = LogReporter.getInstance();
    private View mTopBarLayout;
    private View mMainEditBarLayout;
    private View mTableEditBarLayout;
    private ImageView mUnorderedListView;
    private ImageView mOrderedListView;
    private View mIndentationView;
    private View mOutdentationView;
    private EditText mTableCellEditView;
    private View mTableCellEditFinishView;
    private ImageView mInsertImageView;
    private ImageView mTextFormatView;
    private EditGetImageLayout mEditInsertImageLayout;
    private EditTextFormatLayout mEditTextFormatLayout;
    private EditInsertHeadingLayout mEditInsertHeadingLayout;
    private ImageView mLeftJustifyingView;
    private ImageView mCenterView;
    private ImageView mRightJustifyingView;
    private View mHeadingTitleView;
    /**
     * Stays -1 until the first global layout applies a real height. The show methods use this
     * value as the top bar's bottom margin.
     */
    private int mLayoutHeight = -1;
    /**
     * Used without a null check in onClick, and read directly by InsertLinkDialogFragment, so it
     * must be set before the user can press any button.
     */
    private BulbEditorActionListener mBulbEditorActionListener;
    private EditActionListener mEditActionListener;
    private KeyboardActionListener mKeyboardActionListener;
    /**
     * Only written by the show, invisibleAllLayout and hideAllLayout methods, and only read
     * through getFooterBarState.
     */
    private FooterBarState mFooterBarState = FooterBarState.HIDE_ALL;
    /**
     * Decides whether a click on a panel button opens or closes that panel, and which of the three
     * panel buttons updateTopBar highlights.
     */
    private DisplayMode mCurrentDisplayMode = DisplayMode.MAIN_EDIT_MODE;
    /**
     * Only used to show the link dialog. While this is null, the link button does nothing.
     */
    private YNoteActivity mActivity;


    public NewEditFooterBar(Context context) {
        this(context, null);
    }

    public NewEditFooterBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The layout must be inflated into this view before initview looks up children.
        // initListener must run after initview because it uses mEditInsertImageLayout.
        LayoutInflater.from(context).inflate(R.layout.new_edit_footer_bar, this);
        initview();
        initListener();
    }

    public void setActivity(YNoteActivity activity) {
        mActivity = activity;

    }

    public void setBulbEditorActionListener(BulbEditorActionListener listener) {
        mBulbEditorActionListener = listener;
        // The two sub-panels get the same listener, so their own buttons send commands to the same
        // editor as this bar.
        mEditTextFormatLayout.setBulbEditorActionListener(listener);
        mEditInsertHeadingLayout.setBulbEditorActionListener(listener);

    }

    public void setEditActionListener(EditActionListener listener) {
        mEditActionListener = listener;
    }

    public void setKeyboardActionListener(KeyboardActionListener listener) {
        mKeyboardActionListener = listener;
    }

    private void initview() {
        setBackgroundColor(Color.WHITE);
        mTopBarLayout = findViewById(R.id.top_bar_layout);
        mMainEditBarLayout = findViewById(R.id.main_edit_footer_bar);
        mTableEditBarLayout = findViewById(R.id.table_edit_footer_bar);

        mUnorderedListView = (ImageView) findViewById(R.id.unordered_list);
        mUnorderedListView.setOnClickListener(this);
        mOrderedListView = (ImageView) findViewById(R.id.ordered_list);
        mOrderedListView.setOnClickListener(this);
        mIndentationView = findViewById(R.id.indentation);
        mIndentationView.setOnClickListener(this);
        mOutdentationView = findViewById(R.id.outdentation);
        mOutdentationView.setOnClickListener(this);
        mInsertImageView = (ImageView) findViewById(R.id.insert_image);
        mInsertImageView.setOnClickListener(this);
        mTextFormatView = (ImageView) findViewById(R.id.text_format);
        mTextFormatView.setOnClickListener(this);
        mEditTextFormatLayout = (EditTextFormatLayout) findViewById(R.id.text_format_layout);
        mEditTextFormatLayout.setVisibility(GONE);
        mEditInsertImageLayout = (EditGetImageLayout) findViewById(R.id.get_image_layout);
        mEditInsertImageLayout.setVisibility(GONE);
        mTableCellEditView = (EditText) findViewById(R.id.table_cell_edit);
        mTableCellEditView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the key-down event of ENTER commits and moves on. An IME action delivered with a
                // null event returns false and gets the default handling.
                if (event != null) {
                    switch (event.getKeyCode()) {
                        case KeyEvent.KEYCODE_ENTER:
                            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                                setTableData(true);
                            }
                            // ENTER is consumed for both key-down and key-up, so the key-up event
                            // does not fall through to default editor handling. Only key-down
                            // commits, so one key press commits exactly once.
                            return true;
                        default:
                            break;
                    }
                }
                return false;
            }
        });
        mTableCellEditFinishView = findViewById(R.id.table_edit_finish);
        mTableCellEditFinishView.setOnClickListener(this);
        mLeftJustifyingView = (ImageView) findViewById(R.id.left_justifying);
        mLeftJustifyingView.setOnClickListener(this);
        mLeftJustifyingView.setSelected(true); // 初始化为 left
        mCenterView = (ImageView) findViewById(R.id.center);
        mCenterView.setOnClickListener(this);
        mRightJustifyingView = (ImageView) findViewById(R.id.right_justifying);
        mRightJustifyingView.setOnClickListener(this);
        mHeadingTitleView = (ImageView) findViewById(R.id.heading_title);
        mHeadingTitleView.setOnClickListener(this);
        mEditInsertHeadingLayout = (EditInsertHeadingLayout) findViewById(R.id.insert_heading_layout);
        mEditInsertHeadingLayout.setVisibility(View.GONE);
        View quoteView = findViewById(R.id.quote);
        quoteView.setOnClickListener(this);
        quoteView.setVisibility(View.GONE);
        View todoView = findViewById(R.id.todo);
        todoView.setOnClickListener(this);
        todoView.setVisibility(View.GONE);
        View linkView = findViewById(R.id.link);
        linkView.setOnClickListener(this);
        View fileView = findViewById(R.id.file);
        fileView.setOnClickListener(this);
        fileView.setVisibility(View.GONE);
        View catalogueView = findViewById(R.id.catalogue);
        catalogueView.setOnClickListener(this);


        // Runs once, on the first layout pass, and then removes itself. It gives the panels a
        // height of 240dp in pixels, for example about 480 pixels at density 2. API 16 and later
        // use removeOnGlobalLayoutListener; older versions use the deprecated method name.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int keyboardHeight = ScreenUtils.dip2px(getContext(), 240.0F);
                setLayoutHeight(keyboardHeight);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });
    }

    private void initListener() {
        mEditInsertImageLayout.setInsertImageListener(mInsertImageListener);
    }

    @Override
    public void onClick(View v) {
        // The three panel buttons toggle: if the current mode already shows that panel, the
        // keyboard listener is asked to hide it, otherwise the edit listener is asked to open it.
        // List and alignment buttons update their selections locally first and then send the
        // command.
        switch (v.getId()) {
            case R.id.insert_image:
                mBulbEditorActionListener.onHideEditMenu();
                if (mCurrentDisplayMode.equals(DisplayMode.SHOW_INSERT_IMAGE_MODE)) {
                    if (mKeyboardActionListener != null) {
                        mKeyboardActionListener.onHiddenLayout();
                    }
                } else if (mEditActionListener != null) {
                    mEditActionListener.onOpenGetImageLayout();
                }
                break;
            case R.id.text_format:
                mBulbEditorActionListener.onHideEditMenu();
                if (mCurrentDisplayMode.equals(DisplayMode.SHOW_TEXT_FORMAT_MODE)) {
                    if (mKeyboardActionListener != null) {
                        mKeyboardActionListener.onHiddenLayout();
                    }
                } else if (mEditActionListener != null) {
                    mEditActionListener.onOpenTextFormatLayout();
                }
                break;
            case R.id.unordered_list:
                // Example: with unordered unselected, the state becomes true, ordered is cleared
                // and the insert command is sent. With unordered already selected, only unordered
                // is cleared, and the same command is still sent so the editor can toggle the list
                // off.
                boolean unorderedState = !mUnorderedListView.isSelected();
                updateUnorderedState(unorderedState);
                if (unorderedState) {
                    mLogRecorder.addDisOrderListTimes();
                    mLogReporter.addLog(LogType.ACTION, "DisOrderList");
                    // 点击无序列表使有序列表取消
                    updateOrderedState(false);
                }
                mBulbEditorActionListener.onHideEditMenu();
                mBulbEditorActionListener.onExecCommand(BulbEditorCommandFactory.createInsertUnorderedListCommand());
                break;
            case R.id.ordered_list:
                // Mirrors the unordered case: selecting ordered clears unordered, and the command
                // is sent in both directions.
                boolean orderedState = !mOrderedListView.isSelected();
                updateOrderedState(orderedState);
                if (orderedState) {
                    mLogRecorder.addOrderListTimes();
                    mLogReporter.addLog(LogType.ACTION, "OrderList");
                    // 点击有序列表使无序列表取消
                    updateUnorderedState(false);
                }
                mBulbEditorActionListener.onHideEditMenu();
                mBulbEditorActionListener.onExecCommand(BulbEditorCommandFactory.createInsertOrderedListCommand());
                break;
            case R.id.outdentation:
                mBulbEditorActionListener.onHideEditMenu();
                mLogRecorder.addRightIndentTimes();
                mLogReporter.addLog(LogType.ACTION, "RightIndent");
                mBulbEditorActionListener.onExecCommand(BulbEditorCommandFactory.createOutdentComamnd());
                break;
            case R.id.indentation:
                mLogRecorder.addLeftIndentTimes();
                mLogReporter.addLog(LogType.ACTION, "LeftIndent");
                mBulbEditorActionListener.onHideEditMenu();
                mBulbEditorActionListener.onExecCommand(BulbEditorCommandFactory.createIndentComamnd());
                break;
            case R.id.left_justifying:
                // Clicking the already selected left button leaves all three alignment buttons
                // unselected, yet "left" is still sent. Any later "align" state pushed through
                // updateBulbEditorState overwrites the three selections.
                boolean leftState = !mLeftJustifyingView.isSelected();
                mLeftJustifyingView.setSelected(leftState);
                if (leftState) {
                    mLogRecorder.addLeftAlignedTimes();
                    mLogReporter.addLog(LogType.ACTION, "LeftAligned");
                    // Inside this branch both expressions evaluate to false, so selecting left
                    // clears center and right.
                    mCenterView.setSelected(!leftState);
                    mRightJustifyingView.setSelected(leftState ? false : true);
                }
                mBulbEditorActionListener.onExecCommand(BulbEditorCommandFactory.createApplyBlockStyleCommand("align", "left"));
                break;
            case R.id.center:
                boolean centerState = !mCenterView.isSelected();
                mCenterView.setSelected(centerState);
                if (centerState) {
                    mLogRecorder.addCenterAlignedTimes();
                    mLogReporter.addLog(LogType.ACTION, "CenterAligned");
                    mLeftJustifyingView.setSelected(!centerState);
                    mRightJustifyingView.setSelected(centerState ? false : true);
                }
                mBulbEditorActionListener.onExecCommand(BulbEditorCommandFactory.createApplyBlockStyleCommand("align", "center"));
                break;
            case R.id.right_justifying:
                boolean rightState = !mRightJustifyingView.isSelected();
                mRightJustifyingView.setSelected(rightState);
                if (rightState) {
                    mLogRecorder.addRightAlignedTimes();
                    mLogReporter.addLog(LogType.ACTION, "RightAligned");
                    mLeftJustifyingView.setSelected(!rightState);
                    mCenterView.setSelected(rightState ? false : true);
                }
                mBulbEditorActionListener.onExecCommand(BulbEditorCommandFactory.createApplyBlockStyleCommand("align", "right"));
                break;
            case R.id.heading_title:
                mBulbEditorActionListener.onHideEditMenu();
                if (mCurrentDisplayMode.equals(DisplayMode.SHOW_INSERT_HEADING_TITLE)) {
                    if (mKeyboardActionListener != null) {
                        mKeyboardActionListener.onHiddenLayout();
                    }
                } else if (mEditActionListener != null) {
                    mEditActionListener.onOpenInsertHeadingTitleLayout();
                }
                break;
            case R.id.link:
                // Shown through the activity's fragment manager, tagged with the fragment's simple
                // class name.
                if (mActivity != null) {
                    InsertLinkDialogFragment dialogFragment = new InsertLinkDialogFragment();
                    dialogFragment.show(mActivity.getFragmentManager(), InsertLinkDialogFragment.class.getSimpleName());
                }
                break;
            case R.id.catalogue:
                // Asks the editor first whether a catalogue can be inserted. The callback either
                // inserts it or shows a warning toast.
                mBulbEditorActionListener.onQueryCmdUsable(BulbEditorCommandFactory.createQueryInsertCatalogueUsableCommand(), new QueryCmdUsableCallback() {
                    @Override
                    public void onQueryCallback(boolean usable) {
                        if (usable) {
                            mBulbEditorActionListener.onExecCommand(BulbEditorCommandFactory.createInsertCatalogueCommand());
                        } else {
                            UIUtilities.showToast(getContext(), R.string.insert_catalogue_disable_warning);
                        }
                    }
                });
                break;
            case R.id.table_edit_finish:
                // The finish button commits the current cell without moving to another cell.
                mBulbEditorActionListener.onHideEditMenu();
                setTableData(false);
                break;
            default:
                break;
        }
    }

    private void setTableData(boolean moveToNext) {
        // The tag is the TableCellData attached by startEditTable. With no tag, nothing is written
        // or reported. mEditActionListener is used without a null check here.
        String value = mTableCellEditView.getEditableText().toString();
        TableCellData cellData = (TableCellData) mTableCellEditView.getTag();
        if (cellData != null) {
            cellData.setValue(value);
            // Moving on is only requested when the cell is not in the last row. Example: ENTER in
            // a last-row cell gives onTableValueChanged(cell, false).
            mEditActionListener.onTableValueChanged(cellData, moveToNext && !cellData.isLastRow());
        }
    }

    /** 完成
     */
    public boolean completeEditTableData() {
        // Returns whether table editing was active. When it was, the current cell text is
        // committed without moving on.
        boolean need = mCurrentDisplayMode == DisplayMode.EDIT_TABLE_MODE;
        if (need) {
            setTableData(false);
        }
        return need;
    }

    /** 完成表格编辑
     */
    public void finishEditTable() {
        // hideAllLayout leaves EDIT_TABLE_MODE as it is, so the mode is then set to NONE here.
        // Both bars are hidden until startEditTable or startEditText shows one again.
        UIUtilities.hideInputMethod(getContext(), mTableCellEditView);
        hideAllLayout();
        mCurrentDisplayMode = DisplayMode.NONE;
        mTableEditBarLayout.setVisibility(GONE);
        mMainEditBarLayout.setVisibility(GONE);
    }

    /**
     * 显示二级菜单: 文本格式
     */
    public void showTextFormatLayout() {
        // Shows the text format panel and hides the other two. The top bar's bottom margin is set
        // to the same height that setLayoutHeight gave the panels.
        mFooterBarState = FooterBarState.SHOW_LOWER_LAYOUT;
        mEditInsertImageLayout.setVisibility(GONE);
        mEditInsertHeadingLayout.setVisibility(GONE);
        mEditTextFormatLayout.setVisibility(VISIBLE);
        FrameLayout.LayoutParams lp = (LayoutParams) mTopBarLayout.getLayoutParams();
        lp.setMargins(0, 0, 0, mLayoutHeight);
        mTopBarLayout.setLayoutParams(lp);
        mFooterBarState = FooterBarState.SHOW_LOWER_LAYOUT;
        // The keyboard listener is told only on a change into this mode, so calling this
        // repeatedly does not report the opening again.
        if (!mCurrentDisplayMode.equals(DisplayMode.SHOW_TEXT_FORMAT_MODE)) {
            if (mKeyboardActionListener != null) {
                mKeyboardActionListener.onTextEditMenuStateChanged(true);
            }
            mCurrentDisplayMode = DisplayMode.SHOW_TEXT_FORMAT_MODE;
        }
        updateTopBar();
    }

    /**
     * 显示二级菜单: 插入图片
     */
    public void showInsertImageLayout() {
        // Same steps as showTextFormatLayout, but a newly opened image panel is reported through
        // onImagePickerMenuStateChanged.
        mEditTextFormatLayout.setVisibility(GONE);
        mEditInsertHeadingLayout.setVisibility(GONE);
        mEditInsertImageLayout.setVisibility(VISIBLE);
        FrameLayout.LayoutParams lp = (LayoutParams) mTopBarLayout.getLayoutParams();
        lp.setMargins(0, 0, 0, mLayoutHeight);
        mTopBarLayout.setLayoutParams(lp);
        mFooterBarState = FooterBarState.SHOW_LOWER_LAYOUT;
        if (!mCurrentDisplayMode.equals(DisplayMode.SHOW_INSERT_IMAGE_MODE)) {
            if (mKeyboardActionListener != null) {
                mKeyboardActionListener.onImagePickerMenuStateChanged(true);
            }
            mCurrentDisplayMode = DisplayMode.SHOW_INSERT_IMAGE_MODE;
        }
        updateTopBar();
    }

    /**
     * 显示二级菜单: 编辑标题
     */
    public void showInsertHeadingTitleLayout() {
        // Same steps as showTextFormatLayout. A newly opened heading panel is reported through the
        // text-menu callback, the same one the text format panel uses.
        mEditInsertImageLayout.setVisibility(GONE);
        mEditTextFormatLayout.setVisibility(GONE);
        mEditInsertHeadingLayout.setVisibility(VISIBLE);
        FrameLayout.LayoutParams lp = (LayoutParams) mTopBarLayout.getLayoutParams();
        lp.setMargins(0, 0, 0, mLayoutHeight);
        mTopBarLayout.setLayoutParams(lp);
        mFooterBarState = FooterBarState.SHOW_LOWER_LAYOUT;
        if (!mCurrentDisplayMode.equals(DisplayMode.SHOW_INSERT_HEADING_TITLE)) {
            if (mKeyboardActionListener != null) {
                mKeyboardActionListener.onTextEditMenuStateChanged(true);
            }
            mCurrentDisplayMode = DisplayMode.SHOW_INSERT_HEADING_TITLE;
        }
        updateTopBar();
    }

    public void invisibleAllLayout() {
        // Hides the panels but keeps the top bar's margin, so their space stays reserved. The mode
        // and the top-button highlight are left unchanged, so a later click on the same button is
        // still treated as closing an open panel.
        mEditTextFormatLayout.setVisibility(GONE);
        mEditInsertImageLayout.setVisibility(GONE);
        mEditInsertHeadingLayout.setVisibility(GONE);
        LayoutParams lp = (LayoutParams) mTopBarLayout.getLayoutParams();
        lp.setMargins(0, 0, 0, mLayoutHeight);
        mTopBarLayout.setLayoutParams(lp);
        mFooterBarState = FooterBarState.INVISIBLE_LOWER_LAYOUT;
    }

    /**
     * 隐藏所有二级菜单
     */
    public void hideAllLayout() {
        // Collapses the panels and drops the top bar back to a zero margin. The keyboard listener
        // gets a close notification that matches the panel mode being left.
        mEditTextFormatLayout.setVisibility(GONE);
        mEditInsertImageLayout.setVisibility(GONE);
        mEditInsertHeadingLayout.setVisibility(GONE);
        LayoutParams lp = (LayoutParams) mTopBarLayout.getLayoutParams();
        lp.setMargins(0, 0, 0, 0);
        mTopBarLayout.setLayoutParams(lp);
        if (mKeyboardActionListener != null) {
            if (mCurrentDisplayMode.equals(DisplayMode.SHOW_INSERT_IMAGE_MODE)) { // 关闭图片选择二级菜单
                mKeyboardActionListener.onImagePickerMenuStateChanged(false);
            } else if (mCurrentDisplayMode.equals(DisplayMode.SHOW_TEXT_FORMAT_MODE) ||
                    mCurrentDisplayMode.equals(DisplayMode.SHOW_INSERT_HEADING_TITLE)) { // 关闭文本二级菜单
                mKeyboardActionListener.onTextEditMenuStateChanged(false);
            }
        }
        // Only panel modes fall back to MAIN_EDIT_MODE. EDIT_TABLE_MODE and NONE are kept, which
        // is why startEditTable and finishEditTable set the mode after calling this method.
        if (mCurrentDisplayMode.equals(DisplayMode.SHOW_INSERT_IMAGE_MODE)
                || mCurrentDisplayMode.equals(DisplayMode.SHOW_TEXT_FORMAT_MODE)
                || mCurrentDisplayMode.equals(DisplayMode.SHOW_INSERT_HEADING_TITLE)) {
            mCurrentDisplayMode = DisplayMode.MAIN_EDIT_MODE;
        }
        updateTopBar();
        mFooterBarState = FooterBarState.HIDE_ALL;
    }

    public void focusOnTableEditView() {
        // The cell field takes focus before the soft keyboard is requested for it.
        mTableCellEditView.requestFocus();
        UIUtilities.showSoftKeyboard(getContext(), mTableCellEditView);
    }

    public void startEditTable(TableCellData cellData) {
        // Closing any open panel first also sends its close notification. cellData must not be
        // null because its value is read below.
        hideAllLayout();
        mCurrentDisplayMode = DisplayMode.EDIT_TABLE_MODE;
        mTableEditBarLayout.setVisibility(VISIBLE);
        mMainEditBarLayout.setVisibility(GONE);
        mTableCellEditView.setTag(cellData);
        mTableCellEditView.setText(cellData.getValue());
        // Puts the cursor at the end of the existing cell text.
        mTableCellEditView.setSelection(mTableCellEditView.length());
        updateTopBar();
    }

    public void startEditText() {
        // Returns to the main bar from table editing or from NONE, after closing any open panel.
        hideAllLayout();
        mCurrentDisplayMode = DisplayMode.MAIN_EDIT_MODE;
        mTableEditBarLayout.setVisibility(GONE);
        mMainEditBarLayout.setVisibility(VISIBLE);
        updateTopBar();
    }

    /**
     * 设置底部二级菜单高度
     * @param height
     */
    public void setLayoutHeight(int height) {
        // Skips the work when the height has not changed. This includes the first call, where the
        // check is against the initial -1.
        if (height == mLayoutHeight) {
            return;
        }
        // Only the panel heights change here. The top bar's margin picks up the new height on the
        // next show or invisibleAllLayout call.
        ViewGroup.LayoutParams lp = mEditTextFormatLayout.getLayoutParams();
        lp.height = height;
        mEditTextFormatLayout.setLayoutParams(lp);
        lp = mEditInsertImageLayout.getLayoutParams();
        lp.height = height;
        mEditInsertImageLayout.setLayoutParams(lp);
        lp = mEditInsertHeadingLayout.getLayoutParams();
        lp.height = height;
        mEditInsertHeadingLayout.setLayoutParams(lp);
        mLayoutHeight = height;
    }

    public void updateBulbEditorState(String name, Object value) {
        // A state is applied only when both its name and its value type match. Example:
        // ("font-size", 14) calls updateFontSizeState(14), but ("font-size", "14") falls through
        // to the warning log.
        if ("bold".equals(name) && value instanceof Boolean) {
            mEditTextFormatLayout.updateBoldState((Boolean) value);
        } else if ("italic".equals(name) && value instanceof Boolean) {
            mEditTextFormatLayout.updateItalicState((Boolean) value);
        } else if ("underline".equals(name) && value instanceof Boolean) {
            mEditTextFormatLayout.updateUnderlineState((Boolean) value);
        } else if ("strike".equals(name) && value instanceof Boolean) {
            mEditTextFormatLayout.updateStrikeState((Boolean) value);
        } else if ("color".equals(name) && value instanceof String) {
            mEditTextFormatLayout.updateColorState((String) value);
        } else if ("back-color".equals(name) && value instanceof String) {
            mEditTextFormatLayout.updateBackgroundColorState((String) value);
        } else if ("font-size".equals(name) && value instanceof Integer) {
            mEditTextFormatLayout.updateFontSizeState((Integer) value);
        } else if ("heading".equals(name)) {
            // For "heading", any non-String value, including null, clears the heading selection
            // with an empty string.
            if (value instanceof String) {
                mEditInsertHeadingLayout.updateHeadingState((String) value);
            } else {
                mEditInsertHeadingLayout.updateHeadingState("");
            }
        } else if ("align".equals(name) && value instanceof String) { // 对齐
            updateAlignState((String) value);
        } else if ("ordered".equals(name) && value instanceof Boolean) { // 有序列表
            updateOrderedState((Boolean) value);
        } else if ("unordered".equals(name) && value instanceof Boolean) { // 无序列表
            updateUnorderedState((Boolean) value);
        } else {
            L.w(this, "未知状态类型：" + name);
        }
    }

    private void updateUnorderedState(Boolean value) {
        // The Boolean is unboxed here. Callers pass either literals or values already checked with
        // instanceof, so it is never null.
        mUnorderedListView.setSelected(value);
    }

    private void updateOrderedState(Boolean value) {
        mOrderedListView.setSelected(value);
    }

    private void updateTopBar() {
        // At most one of the three panel buttons is selected, the one matching the mode. Main
        // edit, table edit and NONE clear all three.
        if (mCurrentDisplayMode.equals(DisplayMode.SHOW_INSERT_IMAGE_MODE)) {
            mInsertImageView.setSelected(true);
            mTextFormatView.setSelected(false);
            mHeadingTitleView.setSelected(false);
        } else if (mCurrentDisplayMode.equals(DisplayMode.SHOW_TEXT_FORMAT_MODE)) {
            mInsertImageView.setSelected(false);
            mHeadingTitleView.setSelected(false);
            mTextFormatView.setSelected(true);
        } else if (mCurrentDisplayMode.equals(DisplayMode.SHOW_INSERT_HEADING_TITLE)) {
            mHeadingTitleView.setSelected(true);
            mInsertImageView.setSelected(false);
            mTextFormatView.setSelected(false);
        } else {
            mInsertImageView.setSelected(false);
            mTextFormatView.setSelected(false);
            mHeadingTitleView.setSelected(false);
        }
    }

    public void updateAlignState(String value) {
        L.d(this, "updateAlignState: " + value);
        // value must not be null. Any value other than left, center or right, for example
        // "justify", clears all three buttons.
        if (value.equals("left")) {
            mLeftJustifyingView.setSelected(true);
            mCenterView.setSelected(false);
            mRightJustifyingView.setSelected(false);
        } else if (value.equals("center")) {
            mLeftJustifyingView.setSelected(false);
            mCenterView.setSelected(true);
            mRightJustifyingView.setSelected(false);
        } else if (value.equals("right")) {
            mLeftJustifyingView.setSelected(false);
            mCenterView.setSelected(false);
            mRightJustifyingView.setSelected(true);
        } else {
            mLeftJustifyingView.setSelected(false);
            mCenterView.setSelected(false);
            mRightJustifyingView.setSelected(false);
        }
    }

    public FooterBarState getFooterBarState() {
        // Reports HIDE_ALL, INVISIBLE_LOWER_LAYOUT or SHOW_LOWER_LAYOUT according to whichever of
        // hideAllLayout, invisibleAllLayout or a show method ran last.
        return mFooterBarState;
    }

    /**
     * Passes choices made in the image panel to the edit listener, and ignores them while no
     * listener is set. Scan text is reported as onScanImage.
     */
    private EditGetImageLayout.InsertImageListener mInsertImageListener = new EditGetImageLayout.InsertImageListener() {
        @Override
        public void onPickPhoto() {
            if (mEditActionListener != null) {
                mEditActionListener.onPickPhoto();
            }
        }

        @Override
        public void onTakePhoto() {
            if (mEditActionListener != null) {
                mEditActionListener.onTakePhoto();
            }
        }

        @Override
        public void onScanText() {
            if (mEditActionListener != null) {
                mEditActionListener.onScanImage();
            }
        }
    };

    private static final String LEFT = "left";
    private static final String CENTER = "center";
    private static final String RIGHT = "right";
    private static final String JUSTIFY = "justify";

    /**
     * HIDE_ALL means panels collapsed with no margin; INVISIBLE_LOWER_LAYOUT means panels hidden
     * with space kept; SHOW_LOWER_LAYOUT means one panel visible.
     */
    public enum FooterBarState {
        HIDE_ALL,
        INVISIBLE_LOWER_LAYOUT,
        SHOW_LOWER_LAYOUT
    }

    /**
     * Built with the activity, and it sends the link through the editor listener of the activity's
     * edit bar.
     */
    public static class InsertLinkDialogFragment extends YNoteDialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The dialog body comes from the link layout, with one input box and OK and cancel
            // buttons.
            YNoteDialog dialog = new YNoteDialog(getActivity(), R.style.custom_dialog);
            View view = View.inflate(getActivity(), R.layout.dialog_editor_insert_link, null);
            final EditText linkView = (EditText) view.findViewById(R.id.input_box);
            view.findViewById(R.id.btn_ok).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The text is sent exactly as typed, even when empty. The footer bar is looked
                    // up in the host activity by R.id.edit_bar, so that view must exist there.
                    String link = linkView.getEditableText().toString();
                    ((NewEditFooterBar) getActivity().findViewById(R.id.edit_bar)).mBulbEditorActionListener
                            .onExecCommand(BulbEditorCommandFactory.createInsertLinkCommand(link));
                    // The dialog closes after the command is sent. Cancel closes it without
                    // sending anything.
                    dismiss();
                }
            });
            view.findViewById(R.id.btn_cancel).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            dialog.setContentView(view);
            return dialog;
        }
    }


    /**
     * NONE is only set by finishEditTable, when neither bar is visible.
     */
    private enum DisplayMode {
        MAIN_EDIT_MODE, // 一级菜单：编辑
        EDIT_TABLE_MODE, // 一级菜单：表格编辑
        SHOW_TEXT_FORMAT_MODE, // 二级菜单：文本格式
        SHOW_INSERT_IMAGE_MODE, // 二级菜单：插入图片
        SHOW_INSERT_HEADING_TITLE,
        NONE, // 无
    }

    public interface EditActionListener {
        /**
         * The three open methods are requests; the host then calls the matching show method.
         * autoNextCell is true only for ENTER in a cell that is not in the last row.
         */
        void onOpenGetImageLayout();

        void onOpenTextFormatLayout();

        void onOpenInsertHeadingTitleLayout();

        void onTakePhoto();

        void onPickPhoto();

        void onScanImage();

        void onTableValueChanged(TableCellData cellData, boolean autoNextCell);
    }

    public interface KeyboardActionListener {
        /**
         * open is true when a panel first appears and false when hideAllLayout closes it.
         * onHiddenLayout is sent when the button of the already open panel is clicked.
         */
        void onTextEditMenuStateChanged(boolean open);
        void onImagePickerMenuStateChanged(boolean open);
        void onHiddenLayout();
    }

}
