/*
 * Posts a share key and a width to the weibo/share zoom endpoint; turning the reply into the
 * byte-array result is left to the base class.
 */
package com.youdao.note.task.network;

import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.network.NetworkUtils;

public class GenerateNoteZoomTask extends FormPostHttpRequest<byte[]> {

    public GenerateNoteZoomTask(String key, int w) {
        super(NetworkUtils.getYNoteMAPI("weibo/share", "zoom", null),
                "key", key,
                "w", w
        );
    }
}
