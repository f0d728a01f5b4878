/*
 * Shows a row of two tappable items, image and photo, each an icon above a label, and reports taps
 * to one outside listener. init inflates the container layout, fixes the item height at 100 dp in
 * pixels, then adds the items in order. Each click calls the listener with a drawable resource id
 * that names the button.
 */
package com.youdao.note.ui.group;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;

public class ChattingMoreBtnBar extends LinearLayout{
    
    public static interface OnButtonClickListener{
        public abstract void onButtonClick(int btnId);
    }
    
    private LinearLayout mContainer;
    private int mItemHeight;
    private OnButtonClickListener mClickListener;
    
    public ChattingMoreBtnBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    public ChattingMoreBtnBar(Context context) {
        this(context, null);
    }

    public void setButtonOnClickListener(OnButtonClickListener listener){
        mClickListener = listener;
    }
    
    private void init(){
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.chatting_more_bar_container, this, true);
        mContainer = (LinearLayout)findViewById(R.id.container);
        // The height must be known before addItem runs, since each item's layout params use
        // mItemHeight.
        mItemHeight = fromDPToPix(getContext(), 100);
               
        addItem(R.drawable.chat_more_iamge_selector, R.string.chat_more_image,
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Taps are dropped while no listener is set.
                        if(mClickListener != null){
                            mClickListener.onButtonClick(R.drawable.chat_more_image);
                        }
                        
                    }
                });
        
        addItem(R.drawable.chat_more_photo_selector, R.string.chat_more_photo,
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(mClickListener != null){
                            mClickListener.onButtonClick(R.drawable.chat_more_photo);
                        }
                        
                    }
                });
    }
    
    private void addItem(int imageId, int textId,final OnClickListener listener){
        LinearLayout container = new LinearLayout(getContext());
        container.setOrientation(LinearLayout.VERTICAL);
        container.setGravity(Gravity.CENTER_HORIZONTAL);
        // Width 0 with weight 1 splits the row equally among items: with the two items here, each
        // gets half the container's width.
        LinearLayout.LayoutParams containerLayoutParams = new LinearLayout.LayoutParams(0, mItemHeight, 1.0f);
              
        ImageButton imageButton = new ImageButton(getContext());
        imageButton.setImageResource(imageId);
        imageButton.setScaleType(ImageView.ScaleType.CENTER);
        // Removes the button's default background so only the icon shows.
        imageButton.setBackgroundResource(0);
        container.addView(imageButton);
        TextView textView = new TextView(getContext());
        LinearLayout.LayoutParams textViewLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        textView.setLayoutParams(textViewLayoutParams);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(YNoteApplication.getInstance().getResources().getColor(R.color.dark_grey));
        textView.setTextSize(12.0f);
        textView.setText(textId);
        container.addView(textView);
        
        // The same listener goes on the label, the icon button and the item container, so a tap
        // anywhere on the item has the same effect.
        textView.setOnClickListener(listener);
        imageButton.setOnClickListener(listener);
        mContainer.addView(container, containerLayoutParams);
        container.setOnClickListener(listener);
        
    }
    
    /**
     * Shared by every instance; -1 means the density has not been read yet.
     */
    private static float density = -1F;
    /**
     * 从dp单位转到px单位
     * @param context
     * @param dpValue
     * @return
     */
    public int fromDPToPix(Context context, int dpValue) {
        // Example: at density 2.0, 100 dp gives Math.round(200.0) = 200 px; at density 1.5 it
        // gives 150.
        return Math.round(getDensity(context) * dpValue);
    }

    /**
     * 得到density
     * @param context 上下文
     * @return density
     */
    private float getDensity(Context context) {
        // A null context falls back to this view's own context; the density is then read once and
        // cached for all later calls.
        if (context == null) {
            context = getContext();
        }
        if (density < 0) {
            density = context.getResources().getDisplayMetrics().density;
        }
        return density;
    }
}
