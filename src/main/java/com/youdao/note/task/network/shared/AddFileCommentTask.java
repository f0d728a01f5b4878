/*
 * Sends a new comment on a shared file to the server as a form POST and turns the JSON reply into
 * a FileComment. The constructor builds the endpoint from the comment's file id and packs the
 * other comment fields into form arguments, then handleResponse parses the body once the request
 * returns.
 */
package com.youdao.note.task.network.shared;

import com.youdao.note.data.FileComment;
import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.network.NetworkUtils;

import org.json.JSONObject;

public class AddFileCommentTask extends FormPostHttpRequest<FileComment> {
    private final static String NAME_OWNER_ID = "ownerId";
    private final static String NAME_CONTENT = "content";
    private final static String NAME_REPLY_ID = "replyId";
    private final static String NAME_SHARE_KEY = "shareKey";
    private final static String NAME_TARGETS = "targets";
    private final static String NAME_IS_MY_SHARE = "isMyShare";

    public AddFileCommentTask(FileComment comment, String ownerId, String targets, boolean isMyShare) {
        // The argument array alternates field name and value. The file id goes into the path and
        // not into a field, so a null file id would put the text "null" into the URL. The
        // comment's parent id is sent as replyId.
        super(NetworkUtils.getYNoteAPI(String.format("personal/share/fileId/%s/comment", comment.getFileId()),
                                       "add", null),
              new Object[] {NAME_OWNER_ID, ownerId, NAME_CONTENT, comment.getContent(),
                            NAME_REPLY_ID, comment.getParentId(), NAME_SHARE_KEY, comment.getShareToken(),
                            NAME_TARGETS, targets, NAME_IS_MY_SHARE, isMyShare});
    }

    @Override
    protected FileComment handleResponse(String response) throws Exception {
        // A body that is not a JSON object makes the JSONObject constructor throw, and that
        // exception leaves through the method's throws clause.
        JSONObject object = new JSONObject(response);
        return FileComment.fromJsonObject(object);
    }
}
