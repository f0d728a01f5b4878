/*
 * Wipes local data for accounts listed in LoginDeviceData for deletion. For each user id it
 * removes the account row and the user's bind-team membership, then deletes resources, notes and
 * that user's databases, and then clears the user's config. Each step has its own try block, so a
 * failure does not stop the later steps or later users.
 */
package com.youdao.note.utils;

import com.youdao.note.YNoteApplication;
import com.youdao.note.data.BindTeamData;
import com.youdao.note.data.NoteMeta;
import com.youdao.note.data.resource.BaseResourceMeta;
import com.youdao.note.datasource.Configs;
import com.youdao.note.datasource.DataSource;

import java.util.ArrayList;

public class DataCleaner {
    // 数据清除任务
    public static void deleteData(YNoteApplication ynote) {

        // Index i pairs an id with the name at the same position; if the name list is shorter,
        // usernames.get throws and that is caught as a cleanData failure.
        ArrayList<String> userids = YNoteApplication.LoginDeviceData.sNeedDeleteUserIds;
        ArrayList<String> usernames = YNoteApplication.LoginDeviceData.sNeedDeleteUserNames;
        for(int i=0; i<userids.size(); ++i){
            String userid = userids.get(i);
            try {
                L.d(ynote, "clean account start");
                cleanAccount(ynote, userid);
                L.d(ynote, "clean account end");
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            try {
                L.d(ynote, "clean data start");
                cleanData(ynote, userids.get(i), usernames.get(i));
                L.d(ynote, "clean data end");
            } catch (Exception e2) {
                e2.printStackTrace();
            }

            try {
                L.d(ynote, "clean config start");
                cleanConfig(userids.get(i));
                L.d(ynote, "clean config end");
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }

    }

    public static void cleanAccount(YNoteApplication ynote, String userid) {

        DataSource dataSource = ynote.getDataSource();
        dataSource.deleteAccountByUserId(userid);

        // If several teams contain the user, the last one in the list is the one used.
        ArrayList<BindTeamData> allBindTeam = dataSource.getAllBindAccount();
        BindTeamData currentBindTeam = null;
        for (int i = 0; i < allBindTeam.size(); i++) {
            final BindTeamData bindTeamData = allBindTeam.get(i);
            if(bindTeamData.isContainUser(userid)) {
                currentBindTeam = bindTeamData;
            }
        }
        if(null != currentBindTeam) {
            // The team's stored form is deleted before the user is taken out of it; the new form
            // is then inserted, so the record reflects the remaining members.
            dataSource.deleteBindAccount(currentBindTeam.getBase64Str());
            for(String id: currentBindTeam.userIdList){
                if(id.equals(userid)){
                    currentBindTeam.userIdList.remove(id);
                    // Breaking right after remove stops the for-each before its iterator moves
                    // over the changed list.
                    break;
                }
            }
            dataSource.insertOrUpdateBindAccount(currentBindTeam.getBase64Str());
        }

    }

    public static void cleanConfig(String userId) {
        Configs.deleteConfigForDeleteData(userId);
    }

    public static void cleanData(YNoteApplication ynote, String currentUserId, String currentUserName) {

        // Opens a separate DataSource on this user's own database instead of using the
        // application's, so it can be closed at the end.
        DataSource dataSource = new DataSource(ynote, ynote.getYNoteDBName(currentUserId));
        try {
            cleanAllNoteData(dataSource);
        } catch (Exception e) {
            e.printStackTrace();
            L.d("clean data", "clean all note data fail");
        }

        try {
            cleanDataBase(ynote, currentUserId);
        } catch (Exception e) {
            e.printStackTrace();
            L.d("clean data", "deleteDataBaseByUserId failed");
        }

        //下次同步一定是全量同步
        ynote.setListResourceVersion(currentUserId, -1);

        //handle db
        dataSource.getDb().close();
        // Reached after both try blocks, so closing happens even when the deletions failed.
        dataSource.close();

    }

    private static void cleanAllNoteData(DataSource dataSource) {
        final ArrayList<BaseResourceMeta> resourceMetaList = dataSource.getAllResourceMetas();
        if(null != resourceMetaList) {
            for(BaseResourceMeta resourceMeta : resourceMetaList) {
                // Each resource removes itself through the DataSource, and this happens before the
                // notes are deleted.
                resourceMeta.remove(dataSource);
            }
        }

        final NoteMeta[] allNotes = dataSource.listAllNotesAsArray();
        if(null != allNotes) {
            for(NoteMeta note : allNotes) {
                dataSource.deleteNote(note);
            }
        }
    }

    private static void cleanDataBase(YNoteApplication ynote, String currentUserId) {

        // A null id skips database deletion; the list covers the user's main, search history and
        // image transit databases.
        if (currentUserId != null) {
            final String[] currentUserDataBaseList = {
                    ynote.getYNoteDBName(currentUserId),
                    ynote.getYNoteSearchHistryDBName(currentUserId),
                    ynote.getYNoteImageTransitDBName(currentUserId),
            };
            for(int i=0; i<currentUserDataBaseList.length; ++i) {
                ynote.deleteDatabase(currentUserDataBaseList[i]);
            }
        }
    }

}
