/*
 * Builds relative storage paths for a group file's icon and thumbnail images from its group ID,
 * file ID, version and file name, joined with the platform separator. The two methods differ only
 * in the fixed folder name placed before the file name.
 */
package com.youdao.note.data.group;

import java.io.File;

public class GroupImageFileMetaUtil {
    private static final String ICON = "icon";
    private static final String THUMBNAIL = "thumbnail";

    /**
     * For group 7, file 42, version 3 and name a.png this yields 7/42/3/icon/a.png on a system
     * whose separator is '/'.
     */
    public static String genIconRelativePath(GroupFileMeta meta) {
        return
                new StringBuilder()
                        .append(meta.getGroupID())
                        .append(File.separatorChar)
                        .append(meta.getFileID())
                        .append(File.separatorChar)
                        .append(meta.getVersion())
                        .append(File.separatorChar)
                        .append(ICON)
                        .append(File.separatorChar)
                        .append(meta.getFileName())
                        .toString();
    }

    public static String genThumbnailRelativePath(GroupFileMeta meta) {
        return
                new StringBuilder()
                        .append(meta.getGroupID())
                        .append(File.separatorChar)
                        .append(meta.getFileID())
                        .append(File.separatorChar)
                        .append(meta.getVersion())
                        .append(File.separatorChar)
                        .append(THUMBNAIL)
                        .append(File.separatorChar)
                        .append(meta.getFileName())
                        .toString();
    }
}
