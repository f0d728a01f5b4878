/*
 * Asks the note service's "personal/weibo/share" endpoint, method "sendweibo", to post text to a
 * microblog. It sends the key, access token, text and the current font from YNoteFontManager.
 */
package com.youdao.note.task.network;

import com.youdao.note.task.YNoteFontManager;
import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.network.NetworkUtils;

public class ShareNoteToWeiboTask extends FormPostHttpRequest<Boolean> {

    public ShareNoteToWeiboTask(String key,String access_token,String txt) {
        super(NetworkUtils.getYNoteAPI("personal/weibo/share", "sendweibo", null),
                new Object[] {
                "key",key,"access_token",access_token,"txt",txt,
                "font",YNoteFontManager.getFont()
                });
    }

    /**
     * This overload adds the open ID as "opid" and sets "weibo" to "qq". The three-argument form
     * sends neither field.
     */
    public ShareNoteToWeiboTask(String key,String access_token,String openid,String txt) {
        super(NetworkUtils.getYNoteAPI("personal/weibo/share", "sendweibo", null),
                new Object[] {
                "key",key,"access_token",access_token,"opid",openid,"txt",txt,"weibo","qq",
                "font",YNoteFontManager.getFont()
                });
    }

    @Override
    protected Boolean handleResponse(String response) throws Exception {
        // The reply body is ignored, so reaching this point always reports success.
        return true;
    }
}
