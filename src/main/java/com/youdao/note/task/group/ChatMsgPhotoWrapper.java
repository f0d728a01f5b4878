/*
 * Pairs a chat message with a bitmap in one holder.
 */
package com.youdao.note.task.group;

import android.graphics.Bitmap;

import com.youdao.note.data.group.IChatMsg;

public class ChatMsgPhotoWrapper {

    public IChatMsg msg;
    public Bitmap bitmap;

}
