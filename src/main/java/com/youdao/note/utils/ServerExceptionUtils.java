/*
 * Classifies server errors by extracting a ServerException from a BaseData result or from an
 * exception and matching its error code; each check returns false when nothing can be extracted.
 */
package com.youdao.note.utils;

import com.youdao.note.data.BaseData;
import com.youdao.note.exceptions.ServerException;

public class ServerExceptionUtils {

    public static boolean isGroupNotExist(BaseData result) {
        ServerException se = ServerException.extractFromBaseData(result);
        if (se == null) {
            return false;
        }

        return se.getErrorCode() == ServerException.ERROR_CODE.GROUP_NOT_EXIST;
    }

    public static boolean isGroupMemberNotExist(Exception e) {
        ServerException se = ServerException.extractFromException(e);
        if (se == null) {
            return false;
        }
        return se.getErrorCode() == ServerException.ERROR_CODE.GROUP_MEMBER_NOT_EXIST;
    }

    public static boolean isUserNotInGroup(BaseData result) {
        ServerException se = ServerException.extractFromBaseData(result);
        if (se == null) {
            return false;
        }
        return se.getErrorCode() == ServerException.ERROR_CODE.USER_NOT_IN_GROUP;
    }

    /**
     * Either a missing shared entry or a not-owner code counts as the entry not existing for this
     * caller.
     */
    public static boolean isSharedEntryNotExist(Exception e) {
        ServerException se = ServerException.extractFromException(e);
        if (se == null) {
            return false;
        }
        int errorCode = se.getErrorCode();
        return errorCode == ServerException.ERROR_CODE.SHARE_COLLAB_ENTRY_NOT_EXIST
                || errorCode == ServerException.ERROR_CODE.SHARE_COLLAB_NOT_OWNER;
    }
}
