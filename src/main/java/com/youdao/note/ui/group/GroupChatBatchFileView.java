/*
 * Lists the files of a batch file message, one row per file, each with a file-type icon and a
 * single-line name. Dividers go between rows, and an optional "view all" row comes last.
 * setMessage stores the message, listener and message type, then refreshLayout rebuilds all
 * children from scratch. Sizes, colours and margins come from styled attributes read in the
 * constructor. Tapping a file row reports its id through the listener, and the final row reports
 * showAll.
 */
package com.youdao.note.ui.group;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.data.group.GroupChatMsg;
import com.youdao.note.utils.ScreenUtils;
import com.youdao.note.utils.io.FileUtils;

import java.util.List;

public class GroupChatBatchFileView extends LinearLayout {
    private float mTextSize;
    private int mTextColor;
    private float mTextViewMargin;
    private float mTextViewPadding;
    private float mTextviewHeight;
    private float mTextviewInnerHeight;
    private float mDividerHeight = 1;
    private GroupChatMsg.BatchFileMsg mFileMsg;
    private GroupChatBatchFileListener mListener;
    private static final int NULL_BATCH_FILE_TYPE = -1;
    private int mBatchFileType = -1;

    public GroupChatBatchFileView(Context context) {
        this(context, null);
    }

    public GroupChatBatchFileView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attributes are read by index from the GroupChatBatchFileView styleable, with the given
        // pixel defaults when one is absent.
        TypedArray arr = context.obtainStyledAttributes(attrs,R.styleable.GroupChatBatchFileView);
        // The pixel size is turned back into dip because the one-argument setTextSize treats its
        // value as scaled pixels; the default of 14 px goes through the same conversion.
        mTextSize = ScreenUtils.px2dip(getContext(), arr.getDimension(0, 14));
        mTextColor = arr.getColor(1, 0);
        mTextViewMargin = arr.getDimension(2, 11);
        mTextViewPadding = arr.getDimension(4, 7);
        mTextviewHeight = arr.getDimension(3, 35);
        mDividerHeight = arr.getDimension(5, 1);
    }

    public void setMessage(GroupChatMsg.BatchFileMsg msg,GroupChatBatchFileListener listener, int type) {
        mFileMsg = msg;
        mListener = listener;
        mBatchFileType = type;
        refreshLayout();
    }

    public void refreshLayout() {
        // Old rows are cleared first, so repeated calls do not stack rows, and a null message
        // leaves the view empty.
        removeAllViews();
        
        if (mFileMsg != null) {
            final List<GroupChatMsg.BatchFileInfo> mFileInfos = mFileMsg.getFileInfos();
            for (int i = 0; i < mFileInfos.size(); i++) {
                final GroupChatMsg.BatchFileInfo fileInfo = mFileInfos.get(i);

                TextView textView = new TextView(getContext());
                textView.setGravity(Gravity.CENTER_VERTICAL);
                textView.setText(fileInfo.name);
                textView.setTextSize(mTextSize);
                
                Drawable d;
                
                // type 20: batch removal, shown struck through
                if (mBatchFileType != NULL_BATCH_FILE_TYPE && mBatchFileType == GroupChatMsg.TYPE_BATCH_REMOVE){
                	// setFlags replaces all paint flags, so anti-aliasing is listed again next to
                	// the strike-through.
                	textView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG|Paint.ANTI_ALIAS_FLAG);
                    textView.setTextColor(getResources().getColor(R.color.group_chat_batch_remove_content_color));
                    if (fileInfo.isFolder){
                    	d = getResources().getDrawable(R.drawable.group_folder_rm);
                    }else {
                    	// Removed files get a removal-style icon chosen from the file name; normal
                    	// rows below use the regular group file icon.
                    	d = getResources().getDrawable(FileUtils.getGroupBatchRemoveFileTypeResouceId(fileInfo.name));
                    }
                }else {
                	textView.setTextColor(getResources().getColor(R.color.group_chat_content_color));
                	if (fileInfo.isFolder){
                		d = getResources().getDrawable(R.drawable.group_file_folder);
                	}else {
                		d = getResources().getDrawable(FileUtils.getIconResouceIdForGroupFile(fileInfo.name));
                	}
                }

                // Bounds must be set by hand because setCompoundDrawables draws at the drawable's
                // current bounds, unlike the WithIntrinsicBounds variant.
                d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                textView.setCompoundDrawables(d, null, null, null);
                textView.setCompoundDrawablePadding((int) mTextViewPadding);
                textView.setSingleLine();
                textView.setEllipsize(TextUtils.TruncateAt.END);

                LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
                        (int) mTextviewHeight);
                params.leftMargin = params.rightMargin = (int) mTextViewMargin;
                textView.setLayoutParams(params);

                // Copied into a final local so each row's click reports its own file.
                final long fileId = fileInfo.id;
                textView.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (mListener != null) {
                            mListener.showFile(fileId);
                        }
                    }
                });

                addView(textView);
                
                View dividerView = new View(getContext());
                // Every row but the last is followed by an inset divider; after the last row the
                // full-width divider is used only when more files exist, otherwise a blank view of
                // divider height is added. Example: 3 files with no more gives row, inset, row,
                // inset, row, blank.
                if (i < mFileInfos.size() - 1) {
                    dividerView.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_left_inner_margin_divider));
                } else if(mFileMsg.hasMore()) {
                    dividerView.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_divider));
                }
                
                LayoutParams dividerViewParams = new LayoutParams(LayoutParams.MATCH_PARENT, (int)mDividerHeight);
                dividerView.setLayoutParams(dividerViewParams);
                addView(dividerView);
            }
            
            // The "view all" row is added only when the message says more files exist than those
            // listed.
            if (mFileMsg.hasMore()){
                TextView textView = new TextView(getContext());
                textView.setGravity(Gravity.CENTER);
                textView.setText(getResources().getString(R.string.view_all));
                textView.setTextSize(mTextSize);
                textView.setTextColor(getResources().getColor(R.color.group_chat_text_color));
                LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
                        (int) mTextviewHeight);
                textView.setLayoutParams(params);
                textView.setOnClickListener(new OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        if (mListener != null){
                            mListener.showAll();
                        }
                        
                    }
                });
                addView(textView);
                
            }
        }
    }
    
    public static interface GroupChatBatchFileListener {
        public void showFile(long fileId);
        public void showAll();
    }
}
