/*
 * Shows a thumbnail for a group-note chat message. load first tries to decode the message's local
 * file at 70x70; if that yields nothing it shows a default bitmap and asks the shared
 * LoadGroupNoteThumbnailManager to fetch the thumbnail. The view is registered as the manager's
 * listener only while it is attached to a window. When onSucceed reports a message with the same
 * id as the one this view holds, the view decodes the now-present file and shows it.
 */
package com.youdao.note.ui.group;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.youdao.note.data.group.GroupChatMsg;
import com.youdao.note.task.IPullListener;
import com.youdao.note.task.group.LoadGroupNoteThumbnailManager;
import com.youdao.note.utils.image.ImageUtils;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Thumbnail ImageView of group notes in chat window.
 */

public class GroupNoteThumbnailImageView extends ImageView implements IPullListener<GroupChatMsg> {
    private static final int DEFAULT_WIDTH = 70;
    private static final int DEFAULT_HEIGHT = 70;
    
    /**
     * The message this view currently shows; onSucceed compares incoming results against its id.
     */
    private GroupChatMsg mMeta;

    private LoadGroupNoteThumbnailManager mLoadManager
        = LoadGroupNoteThumbnailManager.getInstance();

    public GroupNoteThumbnailImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public GroupNoteThumbnailImageView(Context context) {
        this(context, null);
    }
    
    public void setGroupChatMsg(GroupChatMsg meta) {
        mMeta = meta;
    }
    
    public GroupChatMsg getGroupChatMsg() {
        return mMeta;
    }
    
    public void load(GroupChatMsg meta) {
        setGroupChatMsg(meta);
        String path = GroupChatMsg.GroupNoteMsg.getFile(meta.getMsg()).getAbsolutePath();
        Bitmap bitmap = null;
        try {
            // Any decoding error is swallowed and treated like a missing thumbnail, which leads to
            // the fetch below.
            bitmap = ImageUtils.getBitmapFromUri(path,
                DEFAULT_WIDTH,
                DEFAULT_HEIGHT, 
                false);
        } catch (Exception e) {
            //ignore.
        }
        if (bitmap != null) {
            setImageBitmap(bitmap);
        } else {
            setImageBitmap(ImageUtils.getDefaultBitmap());
            // A fetch is requested only when local decoding gave no bitmap; the default image
            // stays until onSucceed replaces it.
            mLoadManager.load(this, meta);
        }
    }
    
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registered on attach and unregistered on detach, so this view receives manager callbacks
        // only while it is on screen.
        mLoadManager.registerListener(this);
    }
    
    @Override
    protected void onDetachedFromWindow() {
        mLoadManager.unRegisterListener(this);
        super.onDetachedFromWindow();
    }

    @Override
    public void onSucceed(GroupChatMsg meta) {
        // One manager serves many views, so results for other messages are ignored here.
        if (meta.getMsgID() == mMeta.getMsgID()) {
            File file = GroupChatMsg.GroupNoteMsg.getFile(meta.getMsg());
            // If the file is still missing, the current image (normally the default bitmap) is
            // left as is.
            if (file.exists()) {
                Bitmap bm;
                try {
                    bm = ImageUtils.getBitmapFromUri(
                        file.getAbsolutePath(),
                        DEFAULT_WIDTH,
                        DEFAULT_HEIGHT,
                        true);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    bm = ImageUtils.getDefaultBitmap();
                }
                setImageBitmap(bm);
            }
        }
    }

    @Override
    public void onFailed(GroupChatMsg meta, Exception exception) {
        // Nothing to do, the default bitmap stays.
    }

    @Override
    public void onProgress(GroupChatMsg meta, int progress) {
        
    }

}
