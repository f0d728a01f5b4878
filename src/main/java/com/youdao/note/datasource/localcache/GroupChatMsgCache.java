/*
 * Resource cache for group chat message files, differing from BaseResourceCache only in its data
 * name "GroupChatMsg".
 */
package com.youdao.note.datasource.localcache;

import android.content.Context;

public class GroupChatMsgCache extends BaseResourceCache {

    public GroupChatMsgCache(Context context) {
        super(context);
    }

    @Override
    protected String getDataName() {
        return "GroupChatMsg";
    }

}
