/*
 * Formatting panel of the rich editor. It holds toggle buttons for bold, italic, underline,
 * strikethrough and highlight, a font size label with an EditTextSizeLayout picker, and an
 * EditTextColorSelectLayout with a preview swatch. User actions go out as apply-inline-style
 * commands built by BulbEditorCommandFactory and passed to the BulbEditorActionListener, and some
 * are counted through LogRecorder and LogReporter. The update*State methods carry the editor's
 * current formatting back into the views only, so syncing the panel sends no command back to the
 * editor.
 */
package com.youdao.note.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.LogRecorder;
import com.youdao.note.YNoteApplication;
import com.youdao.note.log.LogReporter;
import com.youdao.note.log.LogType;
import com.youdao.note.ui.richeditor.bulbeditor.BulbEditorActionListener;
import com.youdao.note.ui.richeditor.bulbeditor.BulbEditorCommandFactory;
import com.youdao.note.utils.L;

public class EditTextFormatLayout extends LinearLayout implements View.OnClickListener {
    
    private ImageView mBoldView;
    private ImageView mItalicsView;
    private ImageView mUnderlineView;
    private ImageView mStrikeoutView;
    // the setting text background color
    private ImageView mHightLightView;
    
    // the view to show text size
    private TextView mTextSizeView;
    private EditTextSizeLayout mEditTextSizeLayout;
    private EditTextColorSelectLayout mTextColorSelectLayout;
    private EditTextColorSelector mTextColorView;
    private BulbEditorActionListener mBulbEditorActionListener;
    /**
     * Usage counters; a toggle is recorded only when it is switched on, never when it is switched
     * off.
     */
    private LogRecorder mLogRecorder = YNoteApplication.getInstance().getLogRecorder();
    private LogReporter mLogReporter = LogReporter.getInstance();
    
    /**
     * Value sent to clear the highlight, and the only value updateBackgroundColorState treats as
     * not highlighted.
     */
    private static final String TRANSPARENT_COLOR = "transparent";
    private static final String BACKGROUND_YELLOW = "#FFFF00";
    
    public EditTextFormatLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.edit_text_format_layout, this);
        initview();
    }
    
    public EditTextFormatLayout(Context context){
        this(context, null);
    }
    
    private void initview() {
        mBoldView = (ImageView) this.findViewById(R.id.bold);
        mBoldView.setOnClickListener(this);

        mItalicsView = (ImageView) this.findViewById(R.id.italics);
        mItalicsView.setOnClickListener(this);

        mUnderlineView = (ImageView) this.findViewById(R.id.underline);
        mUnderlineView.setOnClickListener(this);

        mStrikeoutView = (ImageView) this.findViewById(R.id.strikeout);
        mStrikeoutView.setOnClickListener(this);
        
        mHightLightView = (ImageView) this.findViewById(R.id.hight_light);
        mHightLightView.setOnClickListener(this);

        this.mTextSizeView = (TextView) findViewById(R.id.text_size_view);
        this.mEditTextSizeLayout = (EditTextSizeLayout) this.findViewById(R.id.edit_text_size_layout);
        
        // A size picked in the list is applied to the editor, then mirrored in the label and in
        // the list's selection through updateFontSize, then logged.
        this.mEditTextSizeLayout.setTextSizeActionListener(new EditTextSizeLayout.TextSizeActionListener() {
            @Override
            public void onUpdateTextSize(String size) {
                if (mBulbEditorActionListener != null) {
                    mBulbEditorActionListener.onExecCommand(BulbEditorCommandFactory
                            .createApplyInlineStyleCommand("font-size", size));
                }
                updateFontSize(size);
                mLogRecorder.addChangeSizeTimes();
                mLogReporter.addLog(LogType.ACTION, "ChangeSize");
                L.d(this,"changeSize: " + size);
            }
        });
        
        this.mTextColorSelectLayout = (EditTextColorSelectLayout) this.findViewById(R.id.color_select_layout);
        this.mTextColorView = (EditTextColorSelector) this.findViewById(R.id.text_color_view);
        // The preview swatch is recolored even when no editor listener is attached. The editor
        // receives the "#rrggbb" string, not the int.
        this.mTextColorSelectLayout.setColorActionListener(new EditTextColorSelectLayout.ColorActionListener() {
            @Override
            public void onUpdateTextColor(String colorStr,int colortInt) {
                mTextColorView.setColor(colortInt);
                if(mBulbEditorActionListener != null){
                    mBulbEditorActionListener.onExecCommand(
                            BulbEditorCommandFactory.createApplyInlineStyleCommand("color",colorStr));
                }
            }
        });
    }
    
    public void setBulbEditorActionListener(BulbEditorActionListener listener){
        this.mBulbEditorActionListener = listener;
    }

    /**
     * Each toggle flips its own selected state first and sends the new state as a Boolean, so the
     * button and the editor agree after the tap. Unlike the size and color callbacks, these
     * branches call the editor listener without a null check, so setBulbEditorActionListener has
     * to be called before the buttons are used.
     */
    @Override
    public void onClick(View v) {
        boolean isSelected;
        switch (v.getId()) {
            case R.id.bold:
                isSelected = !mBoldView.isSelected();
                mBoldView.setSelected(isSelected);
                if(isSelected){
                	mLogRecorder.addBoldTimes();
                	mLogReporter.addLog(LogType.ACTION, "Bold");
                }
                mBulbEditorActionListener.onExecCommand(
                        BulbEditorCommandFactory
                        .createApplyInlineStyleCommand("bold", isSelected));
                break;
            case R.id.italics:
                isSelected = !mItalicsView.isSelected();
                mItalicsView.setSelected(isSelected);
                if(isSelected){
                    mLogRecorder.addItalicsTimes();
                    mLogReporter.addLog(LogType.ACTION, "Italics");
                }
                mBulbEditorActionListener.onExecCommand(
                        BulbEditorCommandFactory
                        .createApplyInlineStyleCommand("italic", isSelected));
                break;
            case R.id.underline:
                isSelected = !mUnderlineView.isSelected();
                mUnderlineView.setSelected(isSelected);
                if(isSelected){
                    mLogRecorder.addUnderlineTimes();
                    mLogReporter.addLog(LogType.ACTION, "Underline");
                }
                mBulbEditorActionListener.onExecCommand(
                        BulbEditorCommandFactory
                        .createApplyInlineStyleCommand("underline", isSelected));
                break;
            case R.id.strikeout:
                isSelected = !mStrikeoutView.isSelected();
                mStrikeoutView.setSelected(isSelected);
                if(isSelected){
                    mLogRecorder.addStrikeoutTimes();
                    mLogReporter.addLog(LogType.ACTION, "Strikeout");
                }
                mBulbEditorActionListener.onExecCommand(
                        BulbEditorCommandFactory
                        .createApplyInlineStyleCommand("strike", isSelected));
                break;
            // The highlight command carries a color, not an on/off flag: switching on sends yellow
            // as "back-color", and switching off sends "transparent".
            case R.id.hight_light:
                isSelected = !mHightLightView.isSelected();
                mHightLightView.setSelected(isSelected);
                if(isSelected){
                    mLogRecorder.addHightLightTimes();
                    mLogReporter.addLog(LogType.ACTION, "HightLight");
                    mBulbEditorActionListener.onExecCommand(
                            BulbEditorCommandFactory
                            .createApplyInlineStyleCommand("back-color", BACKGROUND_YELLOW));
                }else{
                    mBulbEditorActionListener.onExecCommand(
                            BulbEditorCommandFactory
                            .createApplyInlineStyleCommand("back-color", TRANSPARENT_COLOR));
                }
                break;
        }
    }

    /**
     * Only the view state changes here; no command or log entry is produced, so editor-driven
     * updates do not echo back to the editor.
     */
    public void updateBoldState(Boolean value){
        mBoldView.setSelected(value);
    }
    
    public void updateItalicState(Boolean value){
        mItalicsView.setSelected(value);
    }
    
    public void updateUnderlineState(Boolean value){
        mUnderlineView.setSelected(value);
    }
    
    public void updateStrikeState(Boolean value){
        mStrikeoutView.setSelected(value);
    }
    
    /**
     * The color row picks the matching swatch; the preview swatch mTextColorView is not recolored
     * by this path.
     */
    public void updateColorState(String value){
        mTextColorSelectLayout.updateColorState(value);
    }
    
    /**
     * Any value other than "transparent" counts as highlighted, including colors other than the
     * yellow this panel sends.
     */
    public void updateBackgroundColorState(String value){
        if(value.equals(TRANSPARENT_COLOR)){
            mHightLightView.setSelected(false);
        }else{
            mHightLightView.setSelected(true);
        }
    }
    
    /**
     * Converts the number to text and reuses the display path without sending a command: 14 shows
     * "14pt" and selects "14" in EditTextSizeLayout.
     */
    public void updateFontSizeState(Integer value){
        updateFontSize(value.toString());
    }
    
    /**
     * Shared by user picks and editor updates. The label appends "pt" to the raw size string, so
     * "16" becomes "16pt".
     */
    private void updateFontSize(String size){
        mTextSizeView.setText(String.format("%spt", size));
        mEditTextSizeLayout.selectTextSize(size);
    }
}
