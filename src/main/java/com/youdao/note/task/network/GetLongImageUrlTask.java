/*
 * Asks the server to generate a shareable long picture for a note and returns its URL and size.
 * The constructor posts the note id and an own-share flag, and handleResponse reads the result
 * only when errorCode is zero.
 */
package com.youdao.note.task.network;

import com.youdao.note.data.GetLongImageResult;
import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.network.NetworkUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class GetLongImageUrlTask extends FormPostHttpRequest<GetLongImageResult> {

    private static final String KEY_NAME_FILEID = "fileId";
    private static final String KEY_NAME_MY_SHARE = "myShare";
    private static final String JSON_KEY_ERROR_CODE = "errorCode";
    private static final String JSON_KEY_URL = "url";
    private static final String JSON_KEY_SIZE = "size";
    private static final int ERROR_CODE_SUCCESS = 0;


    /**
     * Callback shape for callers that want the outcome as a success with its result or a plain
     * failure.
     */
    public interface GetLongImageCallback{
        void onSuccess(GetLongImageResult result);
        void onFailed();
    }

    /**
     * The note id is sent under the fileId name, and isMy under myShare.
     */
    public GetLongImageUrlTask(String noteId, boolean isMy) {
        super(NetworkUtils.getYNoteAPI("personal/picture/share", "gen", null),
                new Object[]{KEY_NAME_FILEID, noteId, KEY_NAME_MY_SHARE, isMy});
    }

    @Override
    protected GetLongImageResult handleResponse(String responseString) throws Exception {
        // A cancelled task returns null instead of a result object.
        if(isCancelled()){
            return null;
        }

        // A nonzero errorCode or unparsable JSON still returns this object, with its URL and size
        // never set. Missing url or size fields on success are handled the same way.
        GetLongImageResult result = new GetLongImageResult();
        try {
            JSONObject json = new JSONObject(responseString);
            int errorCode = json.getInt(JSON_KEY_ERROR_CODE);
            if(errorCode == ERROR_CODE_SUCCESS) {
                result.setUrl(json.getString(JSON_KEY_URL));
                result.setSize(json.getLong(JSON_KEY_SIZE));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }
}
