/*
 * Downloads photos for groups and organizations through one shared manager, keeping a second task
 * from being queued for a file ID and photo URL pair whose key is still in runningSet. load builds
 * a task by the icon's cache type, records the key and hands the task to addTask, and execTask is
 * the hook that starts it. Each task reports a GroupPhotoWrapper through the manager's onSucceed
 * or onFailed, the callbacks that registered IPullListener views such as RoundGroupPhotoImageView
 * implement, and clears its key.
 */
package com.youdao.note.ui.group;

import android.graphics.Bitmap;

import com.youdao.note.data.group.Group;
import com.youdao.note.data.group.IGroupIcon;
import com.youdao.note.data.organization.Organization;
import com.youdao.note.task.FILOTaskManager;
import com.youdao.note.task.group.GroupPhotoWrapper;
import com.youdao.note.task.local.ILoadGroupIconTask;
import com.youdao.note.task.local.LoadGroupPhotoTask;
import com.youdao.note.task.local.LoadOrgPhotoTask;

import java.util.HashSet;
import java.util.Set;

public class LoadGroupPhotoManager extends FILOTaskManager<GroupPhotoWrapper, ILoadGroupIconTask> {
    //防止重复下载的storeKey
    private Set<String> runningSet = new HashSet<String>();
    /**
     * Holder is loaded, and the single manager built, on the first getInstance call.
     */
    private static class Holder {
        private static LoadGroupPhotoManager instance = new LoadGroupPhotoManager();
    }
    
    private LoadGroupPhotoManager() {
    }
    
    public static LoadGroupPhotoManager getInstance() {
        return Holder.instance;
    }
    
    public void load(IGroupIcon icon) {
        load(icon, null);
    }
    
    /**
     * A call whose key is still in runningSet returns at once, so a repeat of the same file and
     * URL queues nothing. applicantId reaches only the organization task; group tasks ignore it.
     */
    public void load(IGroupIcon icon, String applicantId) {
        final String key = generateDownloadKey(icon);
        if (runningSet.contains(key)) {
            return;
        }
        ILoadGroupIconTask task;
        switch (icon.getCacheType()) {
        // Cache type 8 is cast to Group, so any other icon carrying that type throws
        // ClassCastException here.
        case 8:
            final Group group = (Group) icon;
            task = new LoadGroupPhotoTask(group) {
                @Override
                protected void onPostExecute(Bitmap result) {
                    super.onPostExecute(result);
                    finishTask(String.valueOf(group.getGroupID()));
                }

                @Override
                protected void onSucceed(Bitmap result) {
                    // The key is cleared on both success and failure, so a later load of the same
                    // file and URL can start a new download.
                    runningSet.remove(key);
                    GroupPhotoWrapper groupWrapper = new GroupPhotoWrapper();
                    groupWrapper.icon = group;
                    groupWrapper.bitmap = result;
                    LoadGroupPhotoManager.getInstance().onSucceed(groupWrapper);
                }

                @Override
                protected void onFailed(Exception e) {
                    runningSet.remove(key);
                    GroupPhotoWrapper groupWrapper = new GroupPhotoWrapper();
                    groupWrapper.icon = group;
                    LoadGroupPhotoManager.getInstance().onFailed(groupWrapper, e);
                }
            };
            break;
        case 10:
            final Organization org = (Organization) icon;
            task = new LoadOrgPhotoTask(org, applicantId) {
                @Override
                protected void onPostExecute(Bitmap result) {
                    super.onPostExecute(result);
                    finishTask(String.valueOf(org.getId()));
                }

                @Override
                protected void onSucceed(Bitmap result) {
                    runningSet.remove(key);
                    GroupPhotoWrapper groupWrapper = new GroupPhotoWrapper();
                    groupWrapper.icon = org;
                    groupWrapper.bitmap = result;
                    LoadGroupPhotoManager.getInstance().onSucceed(groupWrapper);
                }

                @Override
                protected void onFailed(Exception e) {
                    runningSet.remove(key);
                    GroupPhotoWrapper groupWrapper = new GroupPhotoWrapper();
                    groupWrapper.icon = org;
                    LoadGroupPhotoManager.getInstance().onFailed(groupWrapper, e);
                }
            };
            break;
        default:
            // Thrown before the key is added, so an unsupported icon leaves runningSet unchanged.
            throw new IllegalArgumentException("Not support type");
        }
        // Tracked in runningSet by file ID and URL, but queued under the file ID alone.
        runningSet.add(key);
        addTask(String.valueOf(icon.getFileID()), task);
    }
    
    @Override
    protected void execTask(ILoadGroupIconTask task) {
        task.executeTask();
    }

    /**
     * File ID 42 with photo URL p1 gives 42_p1; a new URL for the same file gives a new key and so
     * allows a new download.
     */
    private String generateDownloadKey(IGroupIcon icon) {
        return icon.getFileID() + "_" + icon.getPhotoUrl();
    }
}
