/*
 * Header strip for the rich editor, with negative and positive buttons at the sides and undo and
 * redo in between. Taps on the outer buttons go to an optional CompleteActionListener. Undo and
 * redo build commands through BulbEditorCommandFactory and pass them to the
 * BulbEditorActionListener. Undo and redo start disabled and are switched on only when the editor
 * reports its history through updateBulbEditorState.
 */
package com.youdao.note.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.ui.richeditor.bulbeditor.BulbEditorActionListener;
import com.youdao.note.ui.richeditor.bulbeditor.BulbEditorCommandFactory;

public class EditHeaderBar extends LinearLayout implements View.OnClickListener{

    private TextView mUndoView;
    private TextView mRedoView;
    private TextView mNagetiveView;
    private TextView mPositiveView;
    private BulbEditorActionListener mBulbEditorActionListener;
    private CompleteActionListener mCompleteActionListener;
    
    public EditHeaderBar(Context context) {
       this(context, null);
    }

    public EditHeaderBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.edit_header_bar, this);
        initview();
    }

    private void initview() {
        this.mNagetiveView = (TextView) this.findViewById(R.id.nagetive);
        this.mNagetiveView.setOnClickListener(this);
        
        this.mUndoView = (TextView)this.findViewById(R.id.undo);
        this.mUndoView.setOnClickListener(this);
        // init the undo button as disable as default
        mUndoView.setEnabled(false);
        
        this.mRedoView = (TextView)this.findViewById(R.id.redo);
        this.mRedoView.setOnClickListener(this);
        // init the redo button as disable as default
        mRedoView.setEnabled(false);
        
        this.mPositiveView = (TextView) this.findViewById(R.id.positive);
        this.mPositiveView.setOnClickListener(this);
    }
    
    /**
     * Implemented by the host screen to react to the two outer buttons; if it is left unset, those
     * taps do nothing.
     */
    public interface CompleteActionListener{
        public void onClickPositiveView();
        public void onClickNagetiveView();
    }
    
    public void setBulbEditorActionListener(BulbEditorActionListener listener){
        this.mBulbEditorActionListener = listener;
    }
    
    public void setCompleteActionListener(CompleteActionListener listener){
        this.mCompleteActionListener = listener;
    }
    
    /**
     * Resolves the string resource and goes through the String overload, so both overloads end up
     * setting the same TextView.
     */
    public void setPositiveText(int resId){
        setPositiveText(getResources().getString(resId));
    }
    
    public void setNagetiveText(int resId){
        setNagetiveText(getResources().getString(resId));
    }
    
    public void setPositiveText(String text){
        this.mPositiveView.setText(text);
    }
    
    public void setNagetiveText(String text){
        this.mNagetiveView.setText(text);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.nagetive:
                if(mCompleteActionListener != null){
                    mCompleteActionListener.onClickNagetiveView();
                }
                break;
            case R.id.undo:
                // Unlike the outer buttons, undo and redo call the editor listener without a null
                // check, so setBulbEditorActionListener has to be called before either button is
                // tapped.
                this.mBulbEditorActionListener.onExecCommand(BulbEditorCommandFactory.createUndoCommand());
                break;
            case R.id.redo:
                this.mBulbEditorActionListener.onExecCommand(BulbEditorCommandFactory.createRedoCommand());
                break;
            case R.id.positive:
                if(mCompleteActionListener != null){
                    mCompleteActionListener.onClickPositiveView();
                }
                break;
        }
    }
    
    /**
     * Takes editor state changes as key/value pairs and acts only on the keys "undo" and "redo"
     * with a Boolean value; other keys, null and non-Boolean values are ignored. For example
     * ("undo", true) enables the undo button, while ("undo", "true") leaves it as it is.
     */
    public void updateBulbEditorState(String key, Object value){
	    if("undo".equals(key) && value instanceof Boolean){
	        this.updateUndoState((Boolean) value);
	    }else if("redo".equals(key) && value instanceof Boolean){
	        this.updateRedoState((Boolean) value);
	    }
	}
    
    private void updateRedoState(Boolean value) {
        mRedoView.setEnabled(value);
    }

    private void updateUndoState(Boolean value) {
        mUndoView.setEnabled(value);
    }

}
