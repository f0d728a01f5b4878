/*
 * Shows the image of a chat message. When the message's local file exists it is decoded; otherwise
 * a small default bitmap is shown and the shared LoadImageMsgManager is asked to load it. While
 * attached, the view listens to that manager, and onSucceed applies a result only when its message
 * ID and session key match the current message. Every bitmap shown is cropped from the top-left to
 * at most the default size.
 */
package com.youdao.note.ui.group;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.youdao.note.data.group.IChatMsg;
import com.youdao.note.task.IPullListener;
import com.youdao.note.task.group.ChatMsgPhotoWrapper;
import com.youdao.note.task.group.LoadImageMsgManager;
import com.youdao.note.utils.image.ImageUtils;
import com.youdao.note.utils.io.FileUtils;

public class ImageMsgView extends ImageView implements IPullListener<ChatMsgPhotoWrapper> {

    /**
     * These are instance fields because the constructor scales them to pixels: 100 at density 2.0
     * gives 200, and height always equals width.
     */
    private int DEFAULT_WIDTH = 100;
    private int DEFAULT_HEIGHT = DEFAULT_WIDTH;

    private LoadImageMsgManager mLoadManager;
    private IChatMsg mMsg;

    private int mImageWidth;
    private int mImageHeight;

    public ImageMsgView(final Context context) {
        this(context, null);
    }

    public ImageMsgView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        DEFAULT_WIDTH = (int)(DEFAULT_WIDTH*dm.density);
        DEFAULT_HEIGHT = DEFAULT_WIDTH;
        mLoadManager = LoadImageMsgManager.getInstance();
    }

    public void setChatMsg(IChatMsg msg) {
        mMsg = msg;
    }

    public IChatMsg getChatMsg() {
        return mMsg;
    }

    /**
     * Requires setChatMsg or load to have been called first, since mMsg is otherwise null.
     */
    public long getMsgId() {
        return mMsg.getMsgID();
    }

    public void load(final IChatMsg msg) {
        setChatMsg(msg);
        Bitmap bitmap = null;
        String path = msg.getImageMsgPath();
        if(FileUtils.exist(path)) {
            // The display size is computed from the file within the default bounds and kept in
            // mImageWidth and mImageHeight for decoding.
            ImageUtils.Size size = ImageUtils.computeSizeForGroupChatMsgImage(path, DEFAULT_WIDTH, DEFAULT_HEIGHT);
            mImageWidth = size.width;
            mImageHeight = size.height;
            try {
                bitmap = ImageUtils.getBitmapFromUri(path, mImageWidth, mImageHeight, false);
            } catch (Exception ex) {
                // fall back to the default image and download below
            }
        }
        if (bitmap != null) {
            setImageBitmap(bitmap);
        } else {
            setImageBitmap(ImageUtils.getDefaultSmallBitmap());
            // The manager request always uses the default bounds.
            mLoadManager.load(msg, DEFAULT_WIDTH, DEFAULT_HEIGHT);
        }
    }

    @Override
    public void onSucceed(final ChatMsgPhotoWrapper msgWrapper) {
        // Both ID and session key must match, so a message with the same ID from another session
        // does not replace this view's image.
        if (mMsg != null && msgWrapper.msg.getMsgID() == mMsg.getMsgID() 
                && msgWrapper.msg.getSessionKey().equals(mMsg.getSessionKey()) && msgWrapper.bitmap != null) {
            setImageBitmap(msgWrapper.bitmap);
        }
    }

    @Override
    public void onProgress(ChatMsgPhotoWrapper msg, int progress) {
    }

    @Override
    public void onFailed(ChatMsgPhotoWrapper msg, Exception e) {
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mLoadManager.registerListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        mLoadManager.unRegisterListener(this);
        super.onDetachedFromWindow();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // crop to the default size if the bitmap is larger
        if (bm.getWidth() > DEFAULT_WIDTH || bm.getHeight() > DEFAULT_HEIGHT) {
            // Example: with a default of 200, a 300x150 bitmap becomes its top-left 200x150 part.
            int bmWidth = Math.min(bm.getWidth(), DEFAULT_WIDTH);
            int bmHeight = Math.min(bm.getHeight(), DEFAULT_HEIGHT);
            bm = Bitmap.createBitmap(bm, 0, 0, bmWidth, bmHeight);
        }
        super.setImageBitmap(bm);
    }
}
