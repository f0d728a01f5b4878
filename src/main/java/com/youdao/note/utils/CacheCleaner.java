/*
 * Frees and measures per-user cache files. The same cleanable lists from DataSource drive both the
 * deletion in cleanCacheForSpace and the byte count in getAllCacheSize: resource metas, group chat
 * messages and group file metas. Each per-item step sits in its own try, so a failing entry is
 * skipped and the loop goes on; only failures outside those loops reach the public methods' catch.
 * Note caches are handled before group caches on both paths.
 */
package com.youdao.note.utils;

import com.youdao.note.YNoteApplication;
import com.youdao.note.data.Snippet;
import com.youdao.note.data.group.GroupChatMsg;
import com.youdao.note.data.group.GroupFileMeta;
import com.youdao.note.data.resource.AbstractImageResourceMeta;
import com.youdao.note.data.resource.BaseResourceMeta;
import com.youdao.note.data.resource.ResourceConsts;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.ui.BigSnippet;
import com.youdao.note.utils.image.ImageUtils;
import com.youdao.note.utils.io.FileUtils;
import com.youdao.note.utils.note.ResourceUtils;

import java.util.List;

public class CacheCleaner {

    /**
     * Takes its DataSource from the application; the user id and name arguments are not read. Note
     * and group cleanup share one try, so a failure that escapes note cleanup, such as fetching
     * its list, skips group cleanup as well.
     */
    public static void cleanCacheForSpace(YNoteApplication ynote, String currentUserId,
                                          String currentUserName) {
        try {
            DataSource dataSource = ynote.getDataSource();
            cleanAllNoteCache(dataSource);
            cleanAllGroupCache(dataSource);
        } catch (Exception e) {
            e.printStackTrace();
            L.e(e, "cleanCacheForSpace, clean cache failed");
        }
    }

    /**
     * Chat caches are deleted before group file caches, and each list is fetched once before its
     * loop.
     */
    private static void cleanAllGroupCache(DataSource dataSource) {
        final List<GroupChatMsg> needCleanChat = dataSource.getGroupChatCacheNeedClean();
        int index = 0;
        for(index = 0; index <needCleanChat.size(); index++) {
            try {
                dataSource.deleteChatCache(needCleanChat.get(index));
            } catch (Exception e) {
            }
        }

        final List<GroupFileMeta> needCleanFile = dataSource.getGroupFileCacheNeedClean();
        index = 0;
        for(index = 0; index < needCleanFile.size(); index++) {
            try {
                dataSource.deleteGroupFileCache(needCleanFile.get(index));
            } catch (Exception e) {
            }
        }
    }

    /**
     * Deleting each resource is left to DataSource.deleteCacheResource; an exception for one meta
     * leaves it in place and moves on to the next.
     */
    private static void cleanAllNoteCache(DataSource dataSource) {
        List<BaseResourceMeta> needCleanMeta = dataSource.getResourceMetasNeedClean();
        for(int i=0; i<needCleanMeta.size(); ++i) {
            try {
                dataSource.deleteCacheResource(needCleanMeta.get(i));
            } catch(Exception e) {
            }
        }
    }

    /**
     * Returns the sum reached before any failure: if group sizing throws, the note total already
     * added is kept. The id and name arguments are not read.
     */
    public static long getAllCacheSize(YNoteApplication ynote, String currentUserId, String userName) {
        long retSize = 0;
        try {
            DataSource dataSource = ynote.getDataSource();
            //note cache
            retSize += getAllNoteDataSize(dataSource);
            L.d(ynote, "cache size, add note size = " + retSize);
            //group cache
            retSize += getAllGroupDataSize(dataSource);
            L.d(ynote, "cache size, add group size = " + retSize);
        } catch (Exception e) {
            // A negative total is reported as zero; a non-negative partial sum is returned as it
            // is.
            if(retSize < 0) {
                retSize = 0;
            }
        }

        return retSize;
    }

    /**
     * Sizes the same two lists that cleanAllGroupCache deletes, so the figure matches what a clean
     * would target.
     */
    private static long getAllGroupDataSize(DataSource mDataSourceToUse) {
        long retSize = 0;
        final List<GroupChatMsg> needCleanChat = mDataSourceToUse.getGroupChatCacheNeedClean();
        int index = 0;
        for(index = 0; index <needCleanChat.size(); index++) {
            GroupChatMsg msg = needCleanChat.get(index);
            String path = null;
            try {
                // 2: image message, 3: voice message
                if(msg.getType() == 2) {
                    path = GroupChatMsg.ImageMsg.getPath(msg);
                } else if (msg.getType() == 3) {
                    // For any other message type, path stays null and is still passed to
                    // countFileSize; an exception there only skips that message.
                    path = GroupChatMsg.VoiceMsg.getPath(msg);
                }
                retSize += FileUtils.countFileSize(path);
            } catch (Exception e) {
            }
        }

        final List<GroupFileMeta> needCleanFile = mDataSourceToUse.getGroupFileCacheNeedClean();
        index = 0;
        for(index = 0; index < needCleanFile.size(); index++) {
            GroupFileMeta meta = needCleanFile.get(index);
            try {
                // A group file is measured at the absolute path of its relative directory inside
                // the group file cache.
                String path = mDataSourceToUse.getGroupFileCache().getAbsolutePath(meta.genRelativeDir());
                retSize += FileUtils.countFileSize(path);
            } catch (Exception e) {
            }
        }
        return retSize;
    }

    private static long getAllNoteDataSize(DataSource mDataSourceToUse) {
        long retSize = 0;
        List<BaseResourceMeta> needCleanMeta = mDataSourceToUse.getResourceMetasNeedClean();
        for(int i=0; i<needCleanMeta.size(); ++i) {
            try {
                BaseResourceMeta meta = needCleanMeta.get(i);
                // The size is added only when getResourceCacheSize returns, so if it throws
                // partway nothing from that meta is counted.
                retSize += getResourceCacheSize(mDataSourceToUse, meta);
            } catch(Exception e) {
            }
        }
        return retSize;
    }

    /**
     * Sums every cached copy of one resource. These are the main file and its temp variant in the
     * type's resource cache, the small and big thumbnails when it has them, the big snippet, and a
     * handwrite-cache file for handwrite or image types.
     */
    private static long getResourceCacheSize(DataSource dataSource, BaseResourceMeta meta) {
        long retSize = 0;
        String resPath = dataSource.getResourceCache(meta.getType()).getAbsolutePath(meta.genRelativePath());
        retSize += FileUtils.countFileSize(resPath);
        // The temp copy lives in the same resource cache, at DataSource.getTmpResourcePath of the
        // same relative path.
        String tmpResPath = dataSource.getResourceCache(meta.getType()).getAbsolutePath(DataSource.getTmpResourcePath(meta.genRelativePath()));
        retSize += FileUtils.countFileSize(tmpResPath);
        if(ResourceUtils.hasThumbnail(meta)) {
            String fPath = dataSource.getThumbnailCache().getAbsolutePath(meta.genRelativePath());
            retSize+=FileUtils.countFileSize(fPath);
            // 缩略图占两份
            String bPath = dataSource.getThumbnailCache().getAbsolutePath(ImageUtils.genBigThumbnailRelativePath(meta));
            retSize+=FileUtils.countFileSize(bPath);
        }
        if(ResourceUtils.hasSnippet(meta)) {
            // The cast assumes any meta with a snippet is an image meta; a ClassCastException here
            // drops the whole resource from the total in getAllNoteDataSize.
            Snippet s = new BigSnippet((AbstractImageResourceMeta) meta);
            String fPath = dataSource.getSnippetCache().getAbsolutePath(s.getRelativePath());
            retSize+=FileUtils.countFileSize(fPath);
        }
        // Image resources can also have a file in the handwrite cache, so both types are looked up
        // there.
        if(meta.getType() == ResourceConsts.TYPE_HANDWRITE || meta.getType() == ResourceConsts.TYPE_IMAGE) {
            String fPath = dataSource.getHandwriteCache().getAbsolutePath(meta.genRelativePath());
            retSize += FileUtils.countFileSize(fPath);
        }
        return retSize;
    }
}
