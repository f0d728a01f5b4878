/*
 * Queues downloads of group users' photos, tracked per user ID and photo value. load first fills
 * in a user missing from the data source, stops if there is no photo, and then skips or queues a
 * LoadUserPhotoTask keyed in runningSet. The task clears the key and reports the same
 * GroupUserMeta through the manager's onSucceed or onFailed, which UserPhotoImageView implements.
 */
package com.youdao.note.ui.group;

import android.text.TextUtils;

import com.youdao.note.YNoteApplication;
import com.youdao.note.data.group.GroupUserMeta;
import com.youdao.note.task.FILOTaskManager;
import com.youdao.note.task.local.LoadUserPhotoTask;
import com.youdao.note.utils.io.FileUtils;

import java.util.HashSet;
import java.util.Set;

public class LoadUserPhotoManager extends FILOTaskManager<GroupUserMeta, LoadUserPhotoTask> {
    private Set<String> runningSet = new HashSet<String>();

    private static class Holder {
        private static LoadUserPhotoManager instance = new LoadUserPhotoManager();
    }
    
    private LoadUserPhotoManager() {
    }
    
    public static LoadUserPhotoManager getInstance() {
        return Holder.instance;
    }
    
    /**
     * If the first lookup finds the user, userMeta is used as passed; its name and photo are
     * overwritten from the stored row only after refreshGroupUserMeta and a successful second
     * lookup.
     */
    public void load(GroupUserMeta userMeta, int width, int height) {
        GroupUserMeta user = YNoteApplication.getInstance().getDataSource().getGroupUserMetaById(
                userMeta.getUserID());
        if (user == null) {
            //数据库不存在，进行初始化
            YNoteApplication.getInstance().getTaskManager().refreshGroupUserMeta(userMeta, false);
            user = YNoteApplication.getInstance().getDataSource().getGroupUserMetaById(
                    userMeta.getUserID());
            if (user != null) {
                userMeta.setName(user.getName());
                userMeta.setPhoto(user.getPhoto());
            }
        }
        if (TextUtils.isEmpty(userMeta.getPhoto())) {
            return;
        }
        final String key = generateDownloadKey(userMeta);
        String filePath = YNoteApplication.getInstance().getDataSource().getUserInfoCache().getAbsolutePath(userMeta.genRelativePath());
        // Returns only when the same key is running and the cached file is not on disk yet; with
        // the file present, a new task is queued even though the key is running.
        if (runningSet.contains(key) && !FileUtils.exist(filePath)) {
            return;
        }
        
        LoadUserPhotoTask task = new LoadUserPhotoTask(userMeta, width, height) {
            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                finishTask(userMeta.getUserID());
            };
            
            @Override
            protected void onSucceed(Boolean result) {
                runningSet.remove(key);
                LoadUserPhotoManager.getInstance().onSucceed(userMeta);
            }
            
            @Override
            protected void onFailed(Exception e) {
                runningSet.remove(key);
                LoadUserPhotoManager.getInstance().onFailed(userMeta, e);
            }
        };
        runningSet.add(key);
        // Queued under the user ID; onPostExecute ends it with finishTask on that same ID.
        addTask(userMeta.getUserID(), task);
    }
    
    @Override
    protected void execTask(LoadUserPhotoTask task) {
        task.execute();
    }

    /**
     * User u1 with photo p1 gives u1_p1.
     */
    private String generateDownloadKey(GroupUserMeta meta) {
        return meta.getUserID() + "_" + meta.getPhoto();
    }
}
