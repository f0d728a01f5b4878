/*
 * Posts the user's real-name details to the org/member "updateMemberInfo" API, then copies the
 * fields from the reply into the GroupUserMeta it was given and returns that same object. The form
 * always carries userName and at most one of officePhone or email, picked by toArgs from the mask.
 */
package com.youdao.note.task.network;

import com.youdao.note.data.group.GroupUserMeta;
import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.network.NetworkUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateMyRealInfoTask extends FormPostHttpRequest<GroupUserMeta> {


    public static final int MASK_NO = 0x0001;
    public static final int MASK_OFFICE_PHONE = 0x0002;
    public static final int MASK_OFFICE_EMAIL = 0x0004;

    private static final String NAME_REAL_NAME = "userName";
    private static final String NAME_OFFICE_PHONE = "officePhone";
    private static final String NAME_OFFICE_EMAIL = "email";
    private GroupUserMeta mGroupUserMeta;

    public UpdateMyRealInfoTask(GroupUserMeta groupUserMeta, int mask) {
        super(NetworkUtils.getYNoteAPI("org/member", "updateMemberInfo", null), toArgs(groupUserMeta, mask));
        mGroupUserMeta = groupUserMeta;
    }

    /**
     * Phone wins over email: with mask 0x0006 and both values non-null, only userName and
     * officePhone are sent. The email is used only when the phone bit is clear or the phone is
     * null. The name is sent even if it is null.
     */
    private static Object[] toArgs(final GroupUserMeta groupUserMeta, final int mask) {
        String name = groupUserMeta.getRealInfo().getName();
        String officeEmail = groupUserMeta.getRealInfo().getEmail();
        String ofiicePhone = groupUserMeta.getRealInfo().getPhone();

        if ((mask & MASK_OFFICE_PHONE) > 0 && ofiicePhone != null) {
            return new Object[]{
                    NAME_REAL_NAME, name,
                    NAME_OFFICE_PHONE, ofiicePhone,
            };
        }

        if ((mask & MASK_OFFICE_EMAIL) > 0 && officeEmail != null) {
            return new Object[]{
                    NAME_REAL_NAME, name,
                    NAME_OFFICE_EMAIL, officeEmail,
            };
        }

        // Reached when neither the phone nor the email was selected with a non-null value, so only
        // the name is sent.
        return new Object[]{
                NAME_REAL_NAME, name,

        };
    }


    @Override
    public GroupUserMeta handleResponse(String response) throws JSONException {
        JSONObject jsonObject = new JSONObject(response);
        // optString gives "" for a key missing from the reply, so any field the server leaves out
        // overwrites the local value with an empty string.
        mGroupUserMeta.getRealInfo().setName(jsonObject.optString(NAME_REAL_NAME));
        mGroupUserMeta.getRealInfo().setEmail(jsonObject.optString(NAME_OFFICE_EMAIL));
        mGroupUserMeta.getRealInfo().setPhone(jsonObject.optString(NAME_OFFICE_PHONE));
        mGroupUserMeta.setRealInfoState(0);
        return mGroupUserMeta;
    }
}
