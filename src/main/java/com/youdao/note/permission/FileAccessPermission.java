/*
 * Holds a mutable pair of read and write flags for a file. changePermission overwrites both flags
 * and returns the same instance.
 */
package com.youdao.note.permission;

/**
 * 用户对某个文件的权限
 * 
 */
public class FileAccessPermission {
    public boolean canRead;
    public boolean canWrite;

    public FileAccessPermission(boolean canRead, boolean canWrite) {
        this.canRead = canRead;
        this.canWrite = canWrite;
    }

    public FileAccessPermission changePermission(boolean canRead,
            boolean canWrite) {
        this.canRead = canRead;
        this.canWrite = canWrite;
        return this;
    }

}
