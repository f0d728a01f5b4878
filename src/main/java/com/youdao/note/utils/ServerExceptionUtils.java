package com.youdao.note.utils;

import com.youdao.note.data.BaseData;
import com.youdao.note.exceptions.ServerException;

public class ServerExceptionUtils {

    public static boolean isGroupNotExist(BaseData result) {
        ServerException se = ServerException.extractFromBaseData(result);
        if (se == null) {
            return false;
        }

        return se.getErrorCode() == 10000;
    }

    public static boolean isGroupMemberNotExist(Exception e) {
        ServerException se = ServerException.extractFromException(e);
        if (se == null) {
            return false;
        }
        return se.getErrorCode() == 10021;
    }

    public static boolean isUserNotInGroup(BaseData result) {
        ServerException se = ServerException.extractFromBaseData(result);
        if (se == null) {
            return false;
        }
        return se.getErrorCode() == 30001;
    }

    public static boolean isSharedEntryNotExist(Exception e) {
        ServerException se = ServerException.extractFromException(e);
        if (se == null) {
            return false;
        }
        int errorCode = se.getErrorCode();
        return errorCode == 50003
                || errorCode == 50001;
    }
}
