/*
 * Updates a group file's metadata by posting its name, parent ID, transmit ID and overwrite flag
 * to the file's "updateFile" method. The URL path is built from the group and file IDs. The two
 * constructors differ only in where the name comes from. The reply is parsed into a new
 * GroupFileMeta rather than changing the one passed in.
 */
package com.youdao.note.task.network;

import com.youdao.note.data.group.GroupFileMeta;
import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.network.NetworkUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateGroupFileMetaTask extends FormPostHttpRequest<GroupFileMeta> {
    
    private static final String NAME_FILE_NAME = "name";
    private static final String NAME_PARENTID = "parentId";
    private static final String NAME_TRANSMITID = "transmitId";
    private static final String NAME_OVERWRITE = "overwrite";

    /**
     * newFileName replaces the name sent, while the parent ID and transmit ID still come from
     * fileMeta. Example: renaming "a.txt" to "b.txt" sends name=b.txt with the existing parentId.
     */
    public UpdateGroupFileMetaTask(GroupFileMeta fileMeta, String newFileName, boolean overwrite, boolean sendGroupMsg) {
        super(
            NetworkUtils.getYNoteAPI(String.format("group/%s/file/%s", fileMeta.getGroupID(), fileMeta.getFileID()), "updateFile", null),
            new Object[] { NAME_FILE_NAME, newFileName,
                           NAME_PARENTID, fileMeta.getParentID(),
                           NAME_TRANSMITID, fileMeta.getTransmitId(),
                           NAME_OVERWRITE, overwrite
                          });
    }
    
    /**
     * Sends the file's current name, so only the parent ID, transmit ID and overwrite flag take
     * effect as given by fileMeta.
     */
    public UpdateGroupFileMetaTask(GroupFileMeta fileMeta, boolean overwrite, boolean sendGroupMsg) {
        super(
            NetworkUtils.getYNoteAPI(String.format("group/%s/file/%s", fileMeta.getGroupID(), fileMeta.getFileID()), "updateFile", null),
            new Object[] { NAME_FILE_NAME, fileMeta.getFileName(),
                           NAME_PARENTID, fileMeta.getParentID(),
                           NAME_TRANSMITID, fileMeta.getTransmitId(),
                           NAME_OVERWRITE, overwrite
                          });
    }

    @Override
    protected GroupFileMeta handleResponse(String noteContent) throws JSONException {
        JSONObject object = new JSONObject(noteContent);
        // Builds a fresh GroupFileMeta from the reply. A reply that is not a JSON object throws
        // JSONException.
        return GroupFileMeta.fromJsonObject(object);
    }

}
