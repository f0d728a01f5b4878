/*
 * Posts a status with a picture to the Weibo upload API as a multipart request. The app key,
 * access token and status text are sent as form fields, and the picture is attached under "pic"
 * with the file name "image". The reply counts as success when it carries an "id".
 */
package com.youdao.note.task.network;

import com.youdao.note.task.network.base.MultipartPostHttpRequest;
import com.youdao.note.utils.social.SinaSsoUtils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ShareImageToSinaTask extends MultipartPostHttpRequest<Boolean> {
    
    private static final String REQUEST_URL = "https://upload.api.weibo.com/2/statuses/upload.json";
    
    private File mFile;

    public ShareImageToSinaTask(String accessToken, String text, String pic) {
        super(REQUEST_URL, new Object[] {
                "source", SinaSsoUtils.APP_KEY,
                "access_token", accessToken,
                "status", text
        }, false);
        
        File picFile = new File(pic);
        // A nonexistent path leaves mFile null, so getTargetFile returns null.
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
        // Success is judged only by a string "id" in the reply. Any parse or lookup failure,
        // including malformed JSON, is caught and returned as false, so this method does not throw
        // despite its declaration.
        try {
            String id = new JSONObject(noteContent).getString("id");
            return true;
        } catch (Exception e) {
            return false;
        }
    }

}
