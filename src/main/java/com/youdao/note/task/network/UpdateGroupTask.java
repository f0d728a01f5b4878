/*
 * Sends a multipart POST that changes chosen fields of a group and, if the photo bit is set, its
 * photo, then parses the server's JSON reply into a new Group. The constructor builds the form
 * body through toArgs from the fields selected by the mask. It keeps the photo as a File only when
 * that path exists on disk. The base request then reads getTargetFile, getTargetFileName and
 * getTargetFileParamName to attach that file under the "photo" part name.
 */
package com.youdao.note.task.network;

import com.youdao.note.data.group.Group;
import com.youdao.note.task.network.base.MultipartPostHttpRequest;
import com.youdao.note.utils.network.NetworkUtils;

import java.io.File;
import java.util.ArrayList;

import org.apache.http.entity.mime.MultipartUploadListener;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateGroupTask extends MultipartPostHttpRequest<Group> {

    /**
     * Bit flags that callers OR together to pick fields; for example MASK_NAME | MASK_ACL (0x0005)
     * sends the name and the acl but not the description or the photo.
     */
    public static final int MASK_NAME = 0x0001;
    public static final int MASK_DESC = 0x0002;
    public static final int MASK_ACL = 0x0004;
    public static final int MASK_PHOTO = 0x0008;

    private static final String NAME_GROUP_NAME = "groupName";
    private static final String NAME_DESC = "description";
    private static final String NAME_ACL = "acl";
    private static final String NAME_PHOTO = "photo";

    private int mMask = -1;
    private File mFile;

    public UpdateGroupTask(final Group group,
                           final int mask,
                           final MultipartUploadListener listener) {
        super(NetworkUtils.getYNoteAPI(String.format("group/%s", group.getGroupID()),
                "changeBulk", null), toArgs(group, mask));
        mListener = listener;
        mMask = mask;
        String path = group.getPhoto();
        // mFile stays null when the photo bit is off, when the group has no photo path, or when
        // nothing exists at that path.
        if ((mMask & MASK_PHOTO) > 0 && path != null) {
            File file = new File(path);
            if (file.exists()) {
                mFile = file;
            }
        }
    }

    /**
     * Builds a flat list of alternating name and value entries in the order name, description,
     * acl, skipping any field whose bit is clear; a null name or description is also left out.
     */
    private static Object[] toArgs(final Group group, final int mask) {
        String name = group.getGroupName();
        String desc = group.getGroupDesc();
        int verification = group.getVerification();

        ArrayList<Object> args = new ArrayList<>();
        if ((mask & MASK_NAME) > 0 && name != null) {
            args.add(NAME_GROUP_NAME);
            args.add(name);
        }

        if ((mask & MASK_DESC) > 0 && desc != null) {
            args.add(NAME_DESC);
            args.add(desc);
        }

        // The acl has no null check because verification is an int; it is sent as its decimal
        // string, so 2 becomes "2".
        if ((mask & MASK_ACL) > 0) {
            args.add(NAME_ACL);
            args.add(String.valueOf(verification));
        }

        return args.toArray();
    }

    @Override
    protected File getTargetFile() {
        return mFile;
    }

    @Override
    protected String getTargetFileName() {
        // The upload part takes the on-disk file's own name.
        return mFile.getName();
    }

    @Override
    protected String getTargetFileParamName() {
        return NAME_PHOTO;
    }

    @Override
    protected Group handleResponse(String response) throws JSONException {
        JSONObject jsonObject = new JSONObject(response);
        return Group.fromJsonObject(jsonObject);
    }
}
