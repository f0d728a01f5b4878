/*
 * Inflates three image-source entries (gallery, camera, text scanning) into this layout and turns
 * each tap into one call on an InsertImageListener. initview wires every entry to this view's
 * onClick, which picks the listener method by the tapped view's id. When the application reports
 * no OCR support, the scan entry is taken out of the layout.
 */
package com.youdao.note.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;

public class EditGetImageLayout extends LinearLayout implements View.OnClickListener {
    private View mFromGalleryView;
    private View mTakePhotoView;
    private View mScanTextView;
    private InsertImageListener mInsertImageListener;
    
    public EditGetImageLayout(Context context) {
        this(context, null);
    }
    
    public EditGetImageLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.edit_get_image_layout, this);
        this.initview();
    }
    
    private void initview() {
        this.mFromGalleryView = this.findViewById(R.id.from_gallery);
        this.mFromGalleryView.setOnClickListener(this);
        this.mTakePhotoView = this.findViewById(R.id.take_photo);
        this.mTakePhotoView.setOnClickListener(this);
        this.mScanTextView = this.findViewById(R.id.scan_text);
        this.mScanTextView.setOnClickListener(this);
        // GONE rather than INVISIBLE, so the other entries close the gap instead of leaving an
        // empty slot.
        if(!YNoteApplication.getInstance().isSupportScanOcr()){
            this.mScanTextView.setVisibility(View.GONE);
        }
    }
    
    public void setInsertImageListener(InsertImageListener insertImageListener) {
        this.mInsertImageListener = insertImageListener;
    }
    
    @Override
    public void onClick(View v) {
        // Taps are dropped until setInsertImageListener is called, and the listener can be
        // replaced at any time.
        if (this.mInsertImageListener != null) {
            switch (v.getId()) {
                case R.id.take_photo:
                    this.mInsertImageListener.onTakePhoto();
                    break;
                case R.id.scan_text:
                    this.mInsertImageListener.onScanText();
                    break;
                case R.id.from_gallery:
                    this.mInsertImageListener.onPickPhoto();
                    break;
            }
        }
    }
    
    /**
     * Callbacks for the three entries; the host decides how each image source is opened.
     */
    public interface InsertImageListener {
        
        void onPickPhoto();
        
        void onTakePhoto();

        void onScanText();
    }
    
}
