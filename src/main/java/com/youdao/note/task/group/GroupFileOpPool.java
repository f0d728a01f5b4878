/*
 * Keeps reference counts of group files and their ancestor directories that have an operation in
 * progress, so a directory counts as busy while anything beneath it is. addRef and removeRef walk
 * the same chain of parent IDs read from the local DataSource, one adding and one subtracting a
 * count per entry. Each addRef therefore needs one matching removeRef. All three public methods
 * lock on the pool instance.
 */
package com.youdao.note.task.group;

import com.youdao.note.YNoteApplication;
import com.youdao.note.data.group.GroupFileMeta;
import com.youdao.note.datasource.DataSource;

import java.util.HashMap;
import java.util.Map;

public class GroupFileOpPool {

    /**
     * Count per key of the form groupId_fileId_version; an entry exists only while its count is
     * above zero.
     */
    private Map<String, Integer> mRunningMap;
    private DataSource mDataSource;

    public GroupFileOpPool() {
        mRunningMap = new HashMap<>();
        mDataSource = YNoteApplication.getInstance().getDataSource();
    }

    // 为该文件及其各级父目录增加引用计数；若某个父目录在本地找不到则返回false，否则返回true
    public boolean addRef(GroupFileMeta meta) {
        synchronized (this) {
            // 如果已经在其它任务中下载了文件或目录，则返回true
            String key = generateKey(meta);
            // Each call counts the file and each ancestor once more; one removeRef undoes one call.
            Integer own = mRunningMap.get(key);
            mRunningMap.put(key, own == null ? 1 : own + 1);
            {
                // Example: file 9 in dir 4 in dir 2, with no other refs, leaves the entries for 9,
                // 4 and 2 each at 1, and a second addRef on file 9 raises all three to 2; a parent
                // ID of 0 or below ends the walk.
                long parentId = meta.getParentID();
                // 顺次往上查找父目录，直至根目录
                while (parentId > 0) {
                    GroupFileMeta parent = mDataSource.getGroupFileMetaById(parentId);
                    if (parent == null) {
                        // Counts already added to the file and to nearer parents stay in the map;
                        // the caller undoes them with removeRef.
                        return false;
                    }
                    String parentKey = generateKey(parent);
                    if (mRunningMap.containsKey(parentKey)) {
                        int cnt = mRunningMap.get(parentKey);
                        cnt++;
                        mRunningMap.put(parentKey, cnt);
                    } else {
                        mRunningMap.put(parentKey, 1);
                    }
                    parentId = parent.getParentID();
                }
            }
            return true;
        }
    }

    public void removeRef(GroupFileMeta meta) {
        synchronized (this) {
            if (meta == null) {
                return;
            }
            String key = generateKey(meta);
            if (!mRunningMap.containsKey(key)) {
                return;
            }
            // The file's own entry and each ancestor lose one count and are dropped when they
            // reach zero.
            int own = mRunningMap.get(key) - 1;
            if (own <= 0) {
                mRunningMap.remove(key);
            } else {
                mRunningMap.put(key, own);
            }
            long parentId = meta.getParentID();
            while (parentId > 0) {
                GroupFileMeta parent = mDataSource.getGroupFileMetaById(parentId);
                if (parent == null) {
                    // A missing parent ends the walk at the same place addRef stopped, so a
                    // removeRef after a failed addRef subtracts exactly the counts that were
                    // added, as long as the local store has not changed between the two calls.
                    return;
                }
                key = generateKey(parent);
                // Parents without an entry are skipped rather than given a negative count.
                if (mRunningMap.containsKey(key)) {
                    int cnt = mRunningMap.get(key);
                    --cnt;
                    if (cnt <= 0) {
                        mRunningMap.remove(key);
                    } else {
                        mRunningMap.put(key, cnt);
                    }
                }
                parentId = parent.getParentID();
            }
        }
    }

    /**
     * Reads the map while holding the lock.
     */
    public synchronized boolean hasRef(GroupFileMeta meta) {
        if (meta == null) {
            return false;
        }
        String key = generateKey(meta);
        return mRunningMap.containsKey(key);
    }

    private String generateKey(GroupFileMeta meta) {
        String key = "null";
        if (meta != null) {
            // Same groupId_fileId_version form as the download manager's key.
            key  = meta.getGroupID() + "_"
                    + meta.getFileID()+ "_"
                    + meta.getVersion();
        }
        return key;
    }
}
