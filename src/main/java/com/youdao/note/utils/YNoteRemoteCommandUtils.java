/*
 * Records remote commands to delete account data or take the device offline in static flags and
 * lists on YNoteApplication.LoginDeviceData, and recognizes server error responses that carry such
 * a request. The delete command takes user ids and names from intent extras, or else falls back to
 * the current user or a device user listing.
 */
package com.youdao.note.utils;

import android.content.Intent;

import com.youdao.note.YNoteApplication;
import com.youdao.note.data.BaseData;
import com.youdao.note.data.RemoteErrorData;
import com.youdao.note.exceptions.ServerException;

import java.util.ArrayList;

public class YNoteRemoteCommandUtils {
    public static void recordDeleteData(Intent cmdIntent) {
        YNoteApplication app = YNoteApplication.getInstance();
        // The delete flag is set before any list is filled, whatever the extras contain.
        YNoteApplication.LoginDeviceData.sIsNeedDelete = true;

        ArrayList<String> userids = cmdIntent.getStringArrayListExtra("USER_IDS");
        ArrayList<String> usernames = cmdIntent.getStringArrayListExtra("USER_NAMES");
        // If either extra is missing, both are ignored; a logged-in user with a real id is
        // appended, otherwise listDeviceDeleteUser is called.
        if ((userids == null) || (usernames == null)) {
            if (app.isLogin() && !app.getUserId_2().equals("unlogin@unlogin")) {
                YNoteApplication.LoginDeviceData.sNeedDeleteUserIds.add(YNoteApplication.getInstance().getUserId_2());
                YNoteApplication.LoginDeviceData.sNeedDeleteUserNames.add(YNoteApplication.getInstance().getUserName());
            } else {
                app.listDeviceDeleteUser();
            }
        } else {
            // Both lists replace the recorded ones outright, dropping any earlier entries.
            YNoteApplication.LoginDeviceData.sNeedDeleteUserIds = userids;
            YNoteApplication.LoginDeviceData.sNeedDeleteUserNames = usernames;
        }
    }

    public static void recordOfflineData(Intent cmdIntent) {
        YNoteApplication.LoginDeviceData.sIsNeedOffline = true;
    }

    public static boolean isOfflineOrDeleteRequest(BaseData data) {
        if (data instanceof RemoteErrorData) {
            RemoteErrorData reData = (RemoteErrorData) data;
            Exception e = reData.getException();
            if (e instanceof ServerException) {
                ServerException se = (ServerException) e;
                // Only a ServerException inside RemoteErrorData with one of these two codes
                // counts; every other input returns false.
                if (se.getEcode() == ServerException.E_CODE.REQUEST_DELETE || se.getEcode() == ServerException.E_CODE.REQUEST_OFFLINE) {
                    return true;
                }
            }
        }
        return false;
    }
}
