/*
 * Builds relative storage paths for a note's snippet image and thumbnail image from its metadata.
 * Both methods use the same layout: an optional owner id directory, then the note id, a fixed
 * subdirectory name, and the note id again as the file name.
 */
package com.youdao.note.data;

import android.text.TextUtils;

import java.io.File;

public class YDocImageFileUtil {
    private static final String SNIPPET = "snippet";
    private static final String THUMBNAIL = "thumbnail";

    /**
     * Example: owner "u1" and note "n9" give u1/n9/snippet/n9 where the separator is '/'. A null
     * or empty owner drops the first segment, giving n9/snippet/n9.
     */
    public static String genSnippetRelativePath(NoteMeta meta) {
        StringBuilder builder = new StringBuilder();
        String ownerId = meta.getOwnerId();
        if (!TextUtils.isEmpty(ownerId)) {
            builder.append(ownerId);
            builder.append(File.separatorChar);
        }
        builder.append(meta.getNoteId());
        builder.append(File.separatorChar);
        builder.append(SNIPPET);
        builder.append(File.separatorChar);
        builder.append(meta.getNoteId());
        return builder.toString();
    }

    /**
     * Same layout as the snippet path, but under the thumbnail subdirectory.
     */
    public static String genThumbnailRelativePath(NoteMeta meta) {
        StringBuilder builder = new StringBuilder();
        String ownerId = meta.getOwnerId();
        if (!TextUtils.isEmpty(ownerId)) {
            builder.append(ownerId);
            builder.append(File.separatorChar);
        }
        builder.append(meta.getNoteId());
        builder.append(File.separatorChar);
        builder.append(THUMBNAIL);
        builder.append(File.separatorChar);
        builder.append(meta.getNoteId());
        return builder.toString();
    }

}
