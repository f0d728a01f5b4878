/*
 * Sends a multipart POST that updates selected fields of the signed-in user's profile and, if
 * asked, uploads a new photo, then parses the reply into a fresh GroupUserMeta. The mask decides
 * which fields toArgs turns into form pairs. The constructor keeps the photo as a File only if the
 * path is non-empty and exists. The base request attaches that file under "photo" through the
 * three getTargetFile overrides.
 */
package com.youdao.note.task.network;

import android.text.TextUtils;

import com.youdao.note.data.group.GroupUserMeta;
import com.youdao.note.task.network.base.MultipartPostHttpRequest;
import com.youdao.note.utils.network.NetworkUtils;

import java.io.File;
import java.util.ArrayList;

import org.apache.http.entity.mime.MultipartUploadListener;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateMyInfoTask extends MultipartPostHttpRequest<GroupUserMeta> {

    /**
     * Bit flags ORed together by callers; for example MASK_NICK_NAME | MASK_SEX (0x0011) sends
     * only the nickname and the sex.
     */
    public static final int MASK_NICK_NAME = 0x0001;
    public static final int MASK_DESC = 0x0002;
    public static final int MASK_PHOTO = 0x0004;
    public static final int MASK_LOCATION = 0x0008;
    public static final int MASK_SEX = 0x0010;
    public static final int MASK_PHONE = 0x0020;
    public static final int MASK_EMAIL = 0x0040;

    private static final String NAME_NICK_NAME = "nickname";
    private static final String NAME_DESCRIPTION = "description";
    private static final String NAME_PHOTO = "photo";
    private static final String NAME_SEX = "sex";
    private static final String NAME_LOCATION = "ss_location";
    private static final String NAME_PHONE = "phone";
    private static final String NAME_EMAIL = "email";
    private int mMask = -1;
    private File mFile;

    public UpdateMyInfoTask(final GroupUserMeta userMeta, final int mask, final MultipartUploadListener listener) {
        super(NetworkUtils.getYNoteAPI("self", "bulkChange", null), toArgs(userMeta, mask));
        mListener = listener;
        mMask = mask;
        String path = userMeta.getPhoto();
        // TextUtils.isEmpty skips both a null and an empty path, which is stricter than the
        // null-only check used for the text fields.
        if ((mMask & MASK_PHOTO) > 0 && !TextUtils.isEmpty(path)) {
            File file = new File(path);
            if (file.exists()) {
                mFile = file;
            }
        }
    }

    /**
     * Pairs are added in the order nickname, description, ss_location, phone, email, sex. Keys do
     * not match getter names: getName fills "nickname", getSignature fills "description" and
     * getMailbox fills "email". A null string field is dropped even when its bit is set.
     */
    private static Object[] toArgs(final GroupUserMeta userMeta, final int mask) {
        String nickName = userMeta.getName();
        String description = userMeta.getSignature();
        String location = userMeta.getLocation();
        String phone = userMeta.getPhone();
        String mail = userMeta.getMailbox();
        int sex = userMeta.getSex();

        ArrayList<Object> args = new ArrayList<>();
        if ((mask & MASK_NICK_NAME) > 0 && nickName != null) {
            args.add(NAME_NICK_NAME);
            args.add(nickName);
        }

        if ((mask & MASK_DESC) > 0 && description != null) {
            args.add(NAME_DESCRIPTION);
            args.add(description);
        }

        if ((mask & MASK_LOCATION) > 0 && location != null) {
            args.add(NAME_LOCATION);
            args.add(location);
        }

        if ((mask & MASK_PHONE) > 0 && phone != null) {
            args.add(NAME_PHONE);
            args.add(phone);
        }

        if ((mask & MASK_EMAIL) > 0 && mail != null) {
            args.add(NAME_EMAIL);
            args.add(mail);
        }

        // -1 means the sex is not set
        if ((mask & MASK_SEX) > 0 && sex != -1) {
            // The sex int is sent as its decimal string, so 1 becomes "1".
            args.add(NAME_SEX);
            args.add(String.valueOf(sex));
        }

        return args.toArray();
    }

    @Override
    protected File getTargetFile() {
        return mFile;
    }

    @Override
    protected String getTargetFileParamName() {
        return NAME_PHOTO;
    }

    @Override
    protected String getTargetFileName() {
        return mFile.getName();
    }

    @Override
    public GroupUserMeta handleResponse(String response) throws JSONException {
        JSONObject jsonObject = new JSONObject(response);
        return GroupUserMeta.fromJsonObject(jsonObject);
    }
}
