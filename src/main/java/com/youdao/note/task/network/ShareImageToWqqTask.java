/*
 * Posts a message with a picture to the QQ microblog "add_pic" API as a multipart request. The app
 * key, access token, open ID, text, OAuth version, scope, JSON reply format and the device's local
 * IP are sent as fields, and the picture is attached under "pic" as "image". The reply is treated
 * as success only when its "msg" equals "ok".
 */
package com.youdao.note.task.network;

import com.youdao.note.task.network.base.MultipartPostHttpRequest;
import com.youdao.note.utils.network.NetworkUtils;
import com.youdao.note.utils.social.WqqSsoUtils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ShareImageToWqqTask extends MultipartPostHttpRequest<Boolean> {
    
    private static final String REQUEST_URL = "https://open.t.qq.com/api/t/add_pic";
    
    private File mFile;

    public ShareImageToWqqTask(String accessToken, String openID, String text, String pic) {
        super(REQUEST_URL, new Object[] {
                "oauth_consumer_key", WqqSsoUtils.APP_KEY,
                "access_token", accessToken,
                "openid", openID,
                "content", text,
                "format", "json",
                "oauth_version", "2.a",
                "scope", "all",
                "clientip", NetworkUtils.getLocalIpAddress()
        }, false);
        
        File picFile = new File(pic);
        // A missing picture file leaves mFile null, so getTargetFile returns null.
        if(picFile.exists()) {
            mFile = picFile;
        }
    }
    
    @Override
    protected File getTargetFile() {
        return mFile;
    }
    
    @Override
    protected String getTargetFileName() {
        return "image";
    }
    
    @Override
    protected String getTargetFileParamName() {
        return "pic";
    }

    @Override
    public Boolean handleResponse(String noteContent) throws JSONException {
        // Any reply without "msg", or with a value other than exactly "ok", yields false. Parse
        // errors are caught and also yield false.
        try {
            String msg = new JSONObject(noteContent).getString("msg");
            if("ok".equals(msg)) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

}
