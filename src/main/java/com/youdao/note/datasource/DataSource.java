/*
 * Gives the rest of the app one object for reaching the per-user SQLite database, a common account
 * database, a search-history database and many file caches for notes, resources, snippets,
 * thumbnails, group files and chat media. Each database and cache is created on first use by its
 * getter. Most public methods either pass straight through to YNoteDB or pair a database write
 * with matching cache-file work and a CacheManager touch. Multi-step changes, such as moving a
 * note, deleting a group file or changing directory dirty counts, run inside begin, set-successful
 * and end transaction calls on the main database. Notebook note counts are recounted from the
 * database after notes are added or removed.
 */
package com.youdao.note.datasource;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.youdao.corp.R;
import com.youdao.corp.data.GlobalSearchChildData;
import com.youdao.corp.data.GlobalSearchMemberEntry;
import com.youdao.corp.utils.SearchUtils;
import com.youdao.note.LogRecorder;
import com.youdao.note.YNoteApplication;
import com.youdao.note.data.AccountData;
import com.youdao.note.data.AuthMeta;
import com.youdao.note.data.BindTeamData;
import com.youdao.note.data.FileComment;
import com.youdao.note.data.GroupExt;
import com.youdao.note.data.NosUploadMeta;
import com.youdao.note.data.Note;
import com.youdao.note.data.NoteBackground;
import com.youdao.note.data.NoteBook;
import com.youdao.note.data.NoteMeta;
import com.youdao.note.data.SignInData;
import com.youdao.note.data.Snippet;
import com.youdao.note.data.SyncInfo;
import com.youdao.note.data.Tag;
import com.youdao.note.data.Thumbnail;
import com.youdao.note.data.UserMeta;
import com.youdao.note.data.YDocEntryMeta;
import com.youdao.note.data.group.DeptMemberMeta;
import com.youdao.note.data.group.Group;
import com.youdao.note.data.group.GroupChatMsg;
import com.youdao.note.data.group.GroupDeptMeta;
import com.youdao.note.data.group.GroupFile;
import com.youdao.note.data.group.GroupFileComment;
import com.youdao.note.data.group.GroupFileMeta;
import com.youdao.note.data.group.GroupImageFileMetaUtil;
import com.youdao.note.data.group.GroupMember;
import com.youdao.note.data.group.GroupMemberViewData;
import com.youdao.note.data.group.GroupNote;
import com.youdao.note.data.group.GroupNoteBook;
import com.youdao.note.data.group.GroupNoteMeta;
import com.youdao.note.data.group.GroupNotification;
import com.youdao.note.data.group.GroupOrgDeptInfo;
import com.youdao.note.data.group.GroupPersonalNotification;
import com.youdao.note.data.group.GroupPushCancelEntity;
import com.youdao.note.data.group.GroupRoleAccess;
import com.youdao.note.data.group.GroupSearchHistroy;
import com.youdao.note.data.group.GroupTaskNotification;
import com.youdao.note.data.group.GroupUserMeta;
import com.youdao.note.data.group.P2PChatMsg;
import com.youdao.note.data.group.P2PGroup;
import com.youdao.note.data.group.P2PSessionEntryItem;
import com.youdao.note.data.group.taskmgmt.GtaskAttachment;
import com.youdao.note.data.group.taskmgmt.GtaskComment;
import com.youdao.note.data.group.taskmgmt.GtaskMeta;
import com.youdao.note.data.group.taskmgmt.GtasklistMeta;
import com.youdao.note.data.organization.Organization;
import com.youdao.note.data.resource.AbstractImageResourceMeta;
import com.youdao.note.data.resource.AbstractResource;
import com.youdao.note.data.resource.AudioResource;
import com.youdao.note.data.resource.AudioResourceMeta;
import com.youdao.note.data.resource.BaseResourceMeta;
import com.youdao.note.data.resource.DoodleResource;
import com.youdao.note.data.resource.DoodleResourceMeta;
import com.youdao.note.data.resource.GeneralResource;
import com.youdao.note.data.resource.GeneralResourceMeta;
import com.youdao.note.data.resource.HandwriteResource;
import com.youdao.note.data.resource.HandwriteResourceMeta;
import com.youdao.note.data.resource.IResourceMeta;
import com.youdao.note.data.resource.ImageResource;
import com.youdao.note.data.resource.ImageResourceMeta;
import com.youdao.note.data.resource.ResourceConsts;
import com.youdao.note.data.resource.ResourceMetaSwitcher;
import com.youdao.note.data.resource.ScanImageResource;
import com.youdao.note.data.resource.ScanImageResourceMeta;
import com.youdao.note.data.resource.ShorthandResource;
import com.youdao.note.data.resource.ShorthandResourceMeta;
import com.youdao.note.data.resource.TodoResource;
import com.youdao.note.data.resource.TodoResourceMeta;
import com.youdao.note.data.resource.VCardResource;
import com.youdao.note.data.resource.VCardResourceMeta;
import com.youdao.note.datasource.database.DataSchema;
import com.youdao.note.datasource.database.YNoteCommonDB;
import com.youdao.note.datasource.database.YNoteDB;
import com.youdao.note.datasource.database.YNoteSearchHistoryDB;
import com.youdao.note.datasource.localcache.AudioCache;
import com.youdao.note.datasource.localcache.BaseResourceCache;
import com.youdao.note.datasource.localcache.CacheManager;
import com.youdao.note.datasource.localcache.DoodleCache;
import com.youdao.note.datasource.localcache.EditorNoteCache;
import com.youdao.note.datasource.localcache.FileCache;
import com.youdao.note.datasource.localcache.GeneralResourceCache;
import com.youdao.note.datasource.localcache.GroupChatMsgCache;
import com.youdao.note.datasource.localcache.GroupFileCache;
import com.youdao.note.datasource.localcache.GroupInfoCache;
import com.youdao.note.datasource.localcache.GroupNoteCache;
import com.youdao.note.datasource.localcache.HandwriteCache;
import com.youdao.note.datasource.localcache.HandwriteCharacterCache;
import com.youdao.note.datasource.localcache.ImageCache;
import com.youdao.note.datasource.localcache.NoteBackgroundCache;
import com.youdao.note.datasource.localcache.NoteCache;
import com.youdao.note.datasource.localcache.NotificationCache;
import com.youdao.note.datasource.localcache.OrgInfoCache;
import com.youdao.note.datasource.localcache.P2PChatMsgCache;
import com.youdao.note.datasource.localcache.SnippetCache;
import com.youdao.note.datasource.localcache.TempFileCache;
import com.youdao.note.datasource.localcache.ThumbnailCache;
import com.youdao.note.datasource.localcache.UserInfoCache;
import com.youdao.note.datasource.localcache.VCardResourceCache;
import com.youdao.note.permission.GroupMembershipChecker;
import com.youdao.note.tool.img.ImageProcess;
import com.youdao.note.ui.BigSnippet;
import com.youdao.note.ui.config.Consts;
import com.youdao.note.utils.CursorHelper;
import com.youdao.note.utils.L;
import com.youdao.note.utils.LaunchUtils;
import com.youdao.note.utils.image.ImageUtils;
import com.youdao.note.utils.io.FileUtils;
import com.youdao.note.utils.note.ResourceUtils;
import com.youdao.note.utils.note.YdocUtils;

import java.io.File;
import java.io.IOException;
import java.text.CollationKey;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * 管理数据库以及笔记、资源缓存
 */
public class DataSource implements Consts.HTML, Consts {
    private static final String TAG = DataSource.class.getSimpleName();
    // 数据库
    private YNoteDB mYNoteDb = null;
    /**
     * Account and bind data live in this common database rather than the per-user one; close and
     * switchUser leave this instance alone, so it keeps working across user changes.
     */
    private YNoteCommonDB mCommonDB = null;
    /**
     * Search history database; getSearchDb creates it on demand, close closes it and switchUser
     * replaces it with a new instance.
     */
    private YNoteSearchHistoryDB mYNoteSearchDb = null;
    // 缓存管理
    private NoteCache mNoteCache = null;
    /**
     * Content cache for notes outside DOMAIN_NOTE; getNoteCache chooses between this cache and the
     * note cache by the meta's domain.
     */
    private FileCache mFileCache = null;
    private GroupNoteCache mGroupNoteCache = null;
    private EditorNoteCache mEditorNoteCache = null;
    /**
     * Each cache field stays null until its getter first runs, and no code here sets it back to
     * null, so caches outlive switchUser.
     */
    private ThumbnailCache thumbnailCache = null;
    private ImageCache imageCache = null;
    private AudioCache audioCache = null;
    private SnippetCache snippetCache = null;
    private TempFileCache tempFileCache = null;
    private NotificationCache notificationCache = null;
    private GeneralResourceCache generalResourceCache = null;
    private GroupFileCache groupFileCache = null;
    private GroupChatMsgCache groupChatMsgCache = null;
    private P2PChatMsgCache p2pChatMsgCache = null;
    private UserInfoCache userInfoCache = null;
    private GroupInfoCache groupInfoCache = null;
    private OrgInfoCache orgInfoCache = null;
    private VCardResourceCache vcardResourceCache = null;
    private DoodleCache doodleCache = null;
    private HandwriteCache handwriteCache = null;
    private HandwriteCharacterCache characterCache = null;
    private NoteBackgroundCache noteBackgroundCache = null;

    /**
     * Receives touchCacheItem calls with an id, a DataSchema.CACHE_TABLE type and sometimes a byte
     * length whenever cached content is written or read through this class.
     */
    private CacheManager mCacheManager = null;
    private LogRecorder mLogRecorder = null;
    /**
     * The application object also serves as the Context for every database and cache, and supplies
     * the current user id through getUserId_2.
     */
    private YNoteApplication mYNote;

    /**
     * The Context is cast directly, so it must be the YNoteApplication instance itself. Calling
     * getDb here opens the default per-user database at once rather than on the first query.
     */
    public DataSource(Context context) {
        mYNote = (YNoteApplication) context;
        mLogRecorder = mYNote.getLogRecorder();
        getDb(); // For forcing initialize database.
    }

    /**
     * Opens a database with the given name instead of the default one. Because mYNoteDb is set
     * here, getDb returns this database and never creates the default one, until switchUser
     * replaces it.
     */
    public DataSource(Context context, String dbName) {
        mYNote = (YNoteApplication) context;
        mLogRecorder = mYNote.getLogRecorder();
        mYNoteDb = getDb(dbName);
    }

    /**
     * Resource types with a thumbnail resolve inside the thumbnail cache under the resource's
     * relative path; other types get a generic icon picked from the file name, so the returned
     * path is not always inside a cache.
     */
    public String getThumbnailPath(IResourceMeta meta) {
        return ResourceUtils.hasThumbnail(meta) ?
                getThumbnailCache().getAbsolutePath(meta.genRelativePath()) :
                FileUtils.getResourceIconPath(meta.getFileName());
    }

    /**
     * Large thumbnails live in the same cache as small ones but under a separate relative path
     * from ImageUtils, so both sizes of one resource can exist side by side.
     */
    public String getBigResourceThumbnailPath(AbstractImageResourceMeta meta) {
        return getThumbnailCache().getAbsolutePath(ImageUtils.genBigThumbnailRelativePath(meta));
    }

    /**
     * The handwriting cache holds one zip per id; deleteCacheResource removes it for handwrite and
     * image resources, using the package id.
     */
    public String getCharacterPackPath(String resourceId) {
        return getHandwriteCache().getAbsolutePath(resourceId + ".zip");
    }

    /**
     * Builds a new file name from the user id followed by the current time in milliseconds, e.g.
     * user u1 at time 12345 gives u112345.zip in the temp cache; the file itself is not created
     * here.
     */
    public String getOcrDataPackPath() {
        return getTempFileCache().getAbsolutePath(mYNote.getUserId_2() + System.currentTimeMillis() + ".zip");
    }

    /**
     * get all notemetas which is dirty or moved
     *
     * @return list of notemetas
     */
    public List<NoteMeta> getDirtyAndMovedNoteMetas() {
        // These sync helpers read state flags from the main database and return fully loaded
        // lists, so no cursor is left for the caller to close.
        return getDb().getDirtyAndMovedNoteMetas();
    }

    /**
     * get all notemetas which is meta dirty
     *
     * @return list of notemetas
     */
    public List<NoteMeta> getMetaDirtyNoteMetas() {
        return getDb().getMetaDirtyNoteMetas();
    }

    /**
     * get dirty resources of the note
     *
     * @param noteMeta note
     * @param isGroup whether the note is a group note
     * @return dirty resources of the note
     */
    public List<BaseResourceMeta> getDirtyResourcesOf(NoteMeta noteMeta, boolean isGroup) {
        return getDb().getDirtyResourcesOf(noteMeta.getNoteId(), isGroup);
    }

    public List<BaseResourceMeta> getDirtyResourcesOf(String noteId, boolean isGroup) {
        return getDb().getDirtyResourcesOf(noteId, isGroup);
    }

    public String getResourcePath(IResourceMeta meta) {
        // Touching before resolving the path records the resource as used even if the caller only
        // wants the path and the file does not exist yet.
        getCacheManager().touchCacheItem(meta.getResourceId(), DataSchema.CACHE_TABLE.TYPE_RESOURCE);
        return getResourceCache(meta.getType()).getAbsolutePath(meta.genRelativePath());
    }

    /**
     * get resource length
     *
     * @param meta resource meta
     * @return length
     */
    public long getResourceLength(BaseResourceMeta meta) {
        // Reads the size straight from disk without touching CacheManager; java.io.File.length
        // returns 0 when no file exists at the path.
        File file = new File(getResourceCache(meta.getType()).getAbsolutePath(meta.genRelativePath()));
        return file.length();
    }

    public NoteBook getRootMeta() {
        return getDb().getRootMeta();
    }

    public int getLocalRootVersion() {
        NoteBook localRoot = getRootMeta();
        // -1 stands for no root notebook row locally, which sorts below any stored version.
        return localRoot == null ? -1 : localRoot.getVersion();
    }

    public boolean updateRootNoteBookMeta(NoteBook rootMeta) {
        boolean ret = getDb().updateRootNoteBookMeta(rootMeta);
        L.d(this, "Update root noet book meta ret is " + ret);
        return ret;
    }

    public boolean writeThumbnail(Thumbnail thumbnail) {
        boolean ret = false;

        try {
            // An IOException from the cache is logged and turned into false instead of being
            // thrown.
            ret = getThumbnailCache().updateCacheItem(thumbnail);
        } catch (IOException e) {
            L.e(this, "Failed to update thumbnail cache.", e);
        }

        return ret;
    }

    /**
     * Temporary copies sit next to the target under this suffix, e.g. a/b.jpg becomes a/b.jpg.tmp;
     * deleteCacheResource removes both names.
     */
    public static String getTmpResourcePath(String path) {
        return path + ".tmp";
    }

    public boolean writeSnippet(Snippet snippet) {
        boolean ret = false;

        try {
            // Any exception, not only IOException, is swallowed here and reported as false.
            ret = getSnippetCache().updateCacheItem(snippet);
        } catch (Exception e) {
            L.e(this, "Failed to update snippet cache.", e);
        }

        return ret;
    }

    public boolean existSnippet(Snippet snippet) {
        boolean result = false;
        if (snippet != null) {
            try {
                result = getSnippetCache().exist(snippet.getRelativePath());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public Snippet getSnippet(NoteMeta meta) {
        Snippet snippet = new Snippet(meta);
        // A meta that no longer has a snippet must not leave the old snippet file behind, so the
        // stale file is deleted before null is returned.
        if (!meta.hasSnippet()) {
            if (snippet.exist()) {
                deleteSnippet(snippet.getRelativePath());
            }
            return null;
        }
        return snippet;

    }

    public Thumbnail getThumbnail(AbstractImageResourceMeta meta) {
        return new Thumbnail(meta);
    }

    public boolean deleteSnippet(String relativePath) {
        boolean ret = false;
        try {
            ret = getSnippetCache().deleteCacheItem(relativePath);
        } catch (IOException e) {
            L.e(this, "Failed to delete snippet " + relativePath, e);
        }
        return ret;
    }

    public boolean exsitNoteBook(String noteBookId) {
        // A notebook row that is only marked deleted is reported as not existing.
        NoteBook noteBook = getDb().getNoteBookById(noteBookId);
        return noteBook != null && !noteBook.isDeleted();
    }

    public boolean existNoteMeta(String noteId) {
        return getDb().getNoteMetaById(noteId) != null;
    }

    public boolean insertOrUpdateResourceMeta(BaseResourceMeta resourceMeta) {

        String noteId = resourceMeta.getNoteId();
        // Touching the owning note keeps its cache entry current whenever one of its resources
        // changes; group resources use the group note type. A meta without a note id skips this
        // and is only written to the database.
        if (!TextUtils.isEmpty(noteId)) {
            if (resourceMeta.isGroup()) {
                getCacheManager().touchCacheItem(noteId, DataSchema.CACHE_TABLE.TYPE_GROUP_NOTE);
            } else {
                getCacheManager().touchCacheItem(noteId, DataSchema.CACHE_TABLE.TYPE_NOTE);
            }
        }
        return getDb().insertOrUpdateResource(resourceMeta);
    }

    public boolean insertOrUpdateResource(AbstractResource<? extends IResourceMeta> resource) {
        // The meta row is written first and the file only after it succeeds, so a failed row never
        // gets a new file; a failed file write, however, leaves the new row in place.
        if (insertOrUpdateResourceMeta(resource.getMeta())) {
            return updateResourceCache(resource);
        }

        return false;
    }

    public AbstractResource<? extends IResourceMeta> getResource(final BaseResourceMeta baseMeta) {
        // ResourceMetaSwitcher dispatches on the meta's type. Each branch reuses the meta when it
        // already is the matching subclass and otherwise wraps the base meta in a new subclass
        // instance before building the resource.
        return new ResourceMetaSwitcher<AbstractResource<? extends IResourceMeta>>(baseMeta)
        {
            @Override
            protected AbstractResource<? extends IResourceMeta> onDoodleType() {
                DoodleResourceMeta doodleResourceMeta;
                if (baseMeta instanceof DoodleResourceMeta) {
                    doodleResourceMeta = (DoodleResourceMeta) baseMeta;
                } else {
                    doodleResourceMeta = new DoodleResourceMeta(baseMeta);
                }
                return new DoodleResource(doodleResourceMeta);
            }

            @Override
            protected AbstractResource<? extends IResourceMeta> onHandwriteType() {
                HandwriteResourceMeta meta;
                if (baseMeta instanceof HandwriteResourceMeta) {
                    meta = (HandwriteResourceMeta)baseMeta;
                } else {
                    meta = new HandwriteResourceMeta(baseMeta);
                }
                return new HandwriteResource(meta);
            }

            @Override
            protected AbstractResource<? extends IResourceMeta> onImageType() {
                ImageResourceMeta meta;
                if (baseMeta instanceof ImageResourceMeta) {
                    meta = (ImageResourceMeta)baseMeta;
                } else {
                    meta = new ImageResourceMeta(baseMeta);
                }
                return new ImageResource(meta);
            }

            @Override
            protected AbstractResource<? extends IResourceMeta> onGeneralType() {
                GeneralResourceMeta meta;
                if (baseMeta instanceof GeneralResourceMeta) {
                    meta = (GeneralResourceMeta)baseMeta;
                } else {
                    meta = new GeneralResourceMeta(baseMeta);
                }
                return new GeneralResource(meta);
            }

            @Override
            protected AbstractResource<? extends IResourceMeta> onAudioType() {
                AudioResourceMeta meta;
                if (baseMeta instanceof AudioResourceMeta) {
                    meta = (AudioResourceMeta)baseMeta;
                } else {
                    meta = new AudioResourceMeta(baseMeta);
                }
                return new AudioResource(meta);
            }

            @Override
            protected AbstractResource<? extends IResourceMeta> onTodoType() {
                TodoResourceMeta meta;
                if (baseMeta instanceof TodoResourceMeta) {
                    meta = (TodoResourceMeta)baseMeta;
                } else {
                    meta = new TodoResourceMeta(baseMeta);
                }
                return TodoResource.fromDb(meta, DataSource.this);
            }

            @Override
            protected AbstractResource<? extends IResourceMeta> onVCardType() {
                VCardResourceMeta meta;
                if (baseMeta instanceof VCardResourceMeta) {
                    meta = (VCardResourceMeta)baseMeta;
                } else {
                    meta = new VCardResourceMeta(baseMeta);
                }
                return new VCardResource(meta);
            }

            @Override
            protected AbstractResource<? extends IResourceMeta> onShorthandType() {
                ShorthandResourceMeta meta;
                if (baseMeta instanceof ShorthandResourceMeta) {
                    meta = (ShorthandResourceMeta)baseMeta;
                } else {
                    meta = new ShorthandResourceMeta(baseMeta);
                }
                return new ShorthandResource(meta);
            }

            @Override
            protected AbstractResource<? extends IResourceMeta> onScanType() {
                ScanImageResourceMeta meta;
                if (baseMeta instanceof ScanImageResourceMeta) {
                    meta = (ScanImageResourceMeta)baseMeta;
                } else {
                    meta = new ScanImageResourceMeta(baseMeta);
                }
                return new ScanImageResource(meta);
            }
        }.doSwitch();
    }

    public BaseResourceMeta getResourceMeta(String resourceIdentifier, String noteId) {
        // Both ids are required; if either is empty, null is returned without a query.
        return !TextUtils.isEmpty(resourceIdentifier) && !TextUtils.isEmpty(noteId) ?
                getDb().getResourceById(resourceIdentifier, noteId) : null;

    }

    public void deleteResource(BaseResourceMeta resourceMeta) {
        // Cache files are removed before the row; this uses the field directly, which both
        // constructors set.
        deleteCacheResource(resourceMeta);
        mYNoteDb.deleteResource(resourceMeta);
    }

    public void deleteGroupFileCache(GroupFileMeta meta) {
        // Removes the file's own directory, then its parent when that is left empty, e.g. with a
        // path /cache/a/b the folder /cache/a is removed when b was its only entry.
        String path = getGroupFileCache().getAbsolutePath(meta.genRelativeDir());
        FileUtils.deleteDirectory(path);
        // The parent path is cut at the last separator, so the absolute path is expected to
        // contain one.
        String parentFilePath = path.substring(0, path.lastIndexOf(File.separator));
        if (FileUtils.exist(parentFilePath) && FileUtils.isDirEmpty(parentFilePath)) {
            FileUtils.deleteDirectory(parentFilePath);
        }
    }

    public void deleteChatCache(GroupChatMsg msg) {
        File file = null;
        // Only image and voice messages own local files; for any other type file stays null and
        // nothing is deleted.
        if (msg.getType() == GroupChatMsg.TYPE_IMAGE) {
            file = GroupChatMsg.ImageMsg.getFile(msg);
        } else if (msg.getType() == GroupChatMsg.TYPE_VOICE) {
            file = GroupChatMsg.VoiceMsg.getFile(msg);
        }
        if (file != null && file.exists()) {
            file.delete();
        }
    }

    public void deleteCacheResource(BaseResourceMeta resourceMeta) {
        try {
            // The cached file and its .tmp sibling are both removed for the resource's type cache.
            getResourceCache(resourceMeta.getType()).deleteCacheItem(resourceMeta.genRelativePath());
            getResourceCache(resourceMeta.getType()).deleteCacheItem(getTmpResourcePath(resourceMeta.genRelativePath()));
            // Both the small and the big thumbnail are removed, since they are stored under
            // different relative paths.
            if (ResourceUtils.hasThumbnail(resourceMeta)) {
                getThumbnailCache().deleteCacheItem(resourceMeta.genRelativePath());
                getThumbnailCache().deleteCacheItem(ImageUtils.genBigThumbnailRelativePath(resourceMeta));
            }
            if (ResourceUtils.hasSnippet(resourceMeta)) {
                // The meta is cast to AbstractImageResourceMeta, so ResourceUtils.hasSnippet must
                // only accept image-type metas; the big snippet's relative path is derived from
                // the resource.
                Snippet snippet = new BigSnippet((AbstractImageResourceMeta) resourceMeta);
                deleteSnippet(snippet.getRelativePath());
            }
            // Handwrite and image resources may own a zip pack named after their package id in the
            // handwriting cache; it is deleted when present.
            if (resourceMeta.getType() == ResourceConsts.TYPE_HANDWRITE ||
                    resourceMeta.getType() == ResourceConsts.TYPE_IMAGE) {
                File file = new File(getCharacterPackPath(resourceMeta.getPackageId()));
                if (file.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    file.delete();
                }
            }
        } catch (IOException e) {
            // An IOException from any step above skips the remaining deletions and is only logged.
            L.e(this, "delete resource failed", e);
        }
    }

    public boolean updateResourceCache(AbstractResource<? extends IResourceMeta> resource) {
        boolean ret = false;

        // A resource with empty data is treated as already stored and reports success without
        // touching the cache, for example when only its meta changed.
        if (!resource.isDataEmpty()) {
            try {
                ret = getResourceCache(resource.getMeta().getType()).updateCacheItem(resource);
                L.d(this, "Update resrouce cache succeed. " + resource.getMeta().getResourceId());
                // Only a successful write is recorded with CacheManager, together with the
                // resource length.
                if (ret) {
                    getCacheManager().touchCacheItem(resource.getMeta().getResourceId(), DataSchema.CACHE_TABLE.TYPE_RESOURCE, resource.getLength());
                }
            } catch (IOException e) {
                L.e(this, "Failed to update resource cache.", e);
                ret = false;
            }
        } else {
            ret = true;
        }
        return ret;
    }

    public boolean updateResourceCacheFromUri(AbstractResource<? extends IResourceMeta> resource, Uri uri) {
        boolean ret = false;
        try {
            // The content is copied to the resource's own absolute path, so the meta must already
            // produce a valid path.
            String path = resource.getAbslutePath();
            FileUtils.copyFile(uri, path);
            if (resource instanceof ImageResource) {
                int orientationDegree = ImageUtils.getOrientationDegree(path);
                // Rotation happens only when the orientation degree read from the file is not a
                // multiple of 360, e.g. 90 or 270 rotates the file in place while 0 or 360 leaves
                // it.
                if (orientationDegree % 360 != 0) {
                    ImageProcess.rotateImageFile(path, orientationDegree);
                }
            }
            L.d(this, "Update resrouce cache succeed. " + resource.getMeta().getResourceId());
            getCacheManager().touchCacheItem(resource.getMeta().getResourceId(), DataSchema.CACHE_TABLE.TYPE_RESOURCE, resource.getLength());
            ret = true;
        } catch (Throwable e) {
            // Catching Throwable means errors such as OutOfMemoryError during copy or rotation
            // also end as false instead of propagating.
            L.e(this, "Failed to update resource cache.", e);
        }
        return ret;
    }

    public ArrayList<BaseResourceMeta> getResourceMetasByNoteId(String noteId) {
        return getDb().getResourcesByNoteId(noteId);
    }

    /**
     * Mark all the resources in a Note dirty.
     *
     * @param noteId The Note's id
     */
    public void markAllNoteResourcesDirtyByNoteId(String noteId) {
        // Only the dirty flag in the database changes; no cached file is touched.
        getDb().markAllNoteResourcesDirtyByNoteId(noteId);
    }

    /**
     * Get all resources.
     *
     * @return a list of base resource meta
     */
    public ArrayList<BaseResourceMeta> getAllResourceMetas() {
        return getDb().getAllResources();
    }

    /**
     * Get all non local type resources.
     *
     * @return a list of base resource meta
     */
    public ArrayList<BaseResourceMeta> getAllNoneLocalTypeResources() {
        return getDb().getAllNoneLocalTypeResources();
    }

    /**
     * Get all real resources.
     *
     * @return a list of real base resource meta
     */
    public ArrayList<BaseResourceMeta> getRealAllResourceMetas() {
        return getDb().getRealAllResources();
    }

    public ArrayList<BaseResourceMeta> getResourceMetasByNoteIdAndType(String noteId, Integer... types) {
        return getDb().getResourceMetasByNoteIdAndType(noteId, types);
    }

    public ArrayList<BaseResourceMeta> getResourceMetasByNoteIdAndTypeWithFileLength(String noteId,
                                                                                     int limit,
                                                                                     int minFileLength,
                                                                                     Integer... types) {
        return getDb().getResourceMetasByNoteIdAndTypeWithFileLength(noteId, limit,
                minFileLength, types);
    }

    public ArrayList<BaseResourceMeta> getResourceMetasByType(int type) {
        return getDb().getResourceMetasByType(type);
    }

    public boolean updateNoteCache(Note note) throws IOException {
        // The content goes to the cache chosen by domain first; only if that write succeeds does
        // the database record the meta's version as the cached content version and CacheManager
        // record the note length.
        boolean ret = getNoteCache(note.getDomain()).updateNote(note);
        if (ret) {
            getDb().updateNoteContentVersion(note.getNoteId(), note.getNoteMeta().getVersion());
            getCacheManager().touchCacheItem(note.getNoteId(), DataSchema.CACHE_TABLE.TYPE_NOTE, note.getLength());
        }

        return ret;
    }

    public boolean existResource(BaseResourceMeta meta) {
        boolean ret = false;
        if (meta != null) {
            if (meta.getType() == ResourceConsts.TYPE_TODO) {
                ret = true;
            } else {
                BaseResourceCache cache = getResourceCache(meta.getType());
                if (cache != null) {
                    // The file must exist and the meta must be flagged as downloaded; a file on
                    // disk whose meta lacks the flag counts as missing.
                    ret = cache.exist(meta.genRelativePath()) && meta.isDownloaded();
                }
            }
        }
        return ret;
    }

    public boolean existBigResourceThumbnail(AbstractImageResourceMeta meta) {
        // A null meta is reported missing without touching the cache.
        return meta != null &&
                getThumbnailCache().exist(ImageUtils.genBigThumbnailRelativePath(meta));
    }

    /**
     * Same checks as existResource except the downloaded flag, so any file at the path counts.
     */
    public boolean existResourceIgnoreFlag(BaseResourceMeta meta) {
        boolean ret = false;
        if (meta != null) {
            if (meta.getType() == ResourceConsts.TYPE_TODO) {
                ret = true;
            } else {
                BaseResourceCache cache = getResourceCache(meta.getType());
                if (cache != null) {
                    ret = cache.exist(meta.genRelativePath());
                }

            }
        }
        return ret;
    }

    public boolean existThumbnail(String relativePath) {
        return getThumbnailCache().exist(relativePath);
    }

    public int getTotalNotesCount() {
        return getDb().getTotalNotesCount();
    }

    public int getNotesCountInNoteBook(String noteBookId) {
        return getDb().getNotesCountInNotebook(noteBookId);
    }

    public Note getNote(NoteMeta meta) {
        // Entries that are not notes are returned without a body and without reading any cache.
        Note note = new Note(meta, null);
        if (!note.isNote()) {
            return note;
        }
        try {
            String content = getNoteCache(meta.getDomain()).getNoteContent(note);
            if (content != null) {
                // Trailing NUL characters are stripped one at a time, e.g. abc followed by two NUL
                // characters becomes abc; NULs in the middle are kept.
                while (content.endsWith(String.valueOf('\0'))) {
                    content = content.substring(0, content.length() - 1);
                }
                getCacheManager().touchCacheItem(meta.getNoteId(), DataSchema.CACHE_TABLE.TYPE_NOTE);
                note.setBody(content);
            } else {
                // A missing content file clears the stored content version, so the database no
                // longer claims a cached copy, and the caller gets null.
                mYNoteDb.removeNoteContentVersion(meta.getNoteId());
                note = null;
            }
        } catch (IOException e) {
            L.e(this, "Failed to load note content from cache.", e);
            note = null;
        }

        return note;
    }

    public boolean insertOrUpdateNoteBookMeta(NoteBook noteBookMeta) {
        // Every notebook write is reported to the log recorder before the database call.
        mLogRecorder.dataInsertOrUpdateNoteBook(noteBookMeta);
        return getDb().insertOrUpdateNoteBookMeta(noteBookMeta);
    }

    public boolean insertOrUpdateNoteBookMetaWithAdviseName(NoteBook noteBookMeta) {
        // dealDuplicateTitle checks the title against siblings under the same parent; a non-empty
        // result replaces the title and marks the notebook dirty, while an empty or null result
        // leaves it unchanged.
        String adviseName = YDocEntryMeta.dealDuplicateTitle(noteBookMeta.getNoteBookId(),
                noteBookMeta.getTitle(), noteBookMeta.getParentID(), this, true);
        if (!TextUtils.isEmpty(adviseName)) {
            noteBookMeta.setTitle(adviseName);
            noteBookMeta.setDirty(true);
        }
        mLogRecorder.dataInsertOrUpdateNoteBook(noteBookMeta);
        return getDb().insertOrUpdateNoteBookMeta(noteBookMeta);
    }

    public boolean insertOrUpdateNote(Note note) throws IOException {
        // Same order as insertOrUpdateResource: meta row first, content cache second; a failed
        // meta write returns false and the cache is not touched.
        if (insertOrUpdateNoteMeta(note.getNoteMeta())) {
            return updateNoteCache(note);
        }
        return false;
    }

    /**
     * Just insert or update note meta with dealing with conflicts of titles.
     *
     * @param newMeta note meta
     * @return insert or update succeed or not
     */
    public boolean insertOrUpdateNoteMeta(NoteMeta newMeta) {
        // The stored meta is read before anything is written, so the snippet comparison below sees
        // the previous state.
        NoteMeta oriMeta = getDb().getNoteMetaById(newMeta.getNoteId());

        // Snippet cleanup and title conflict handling apply only to the user's own data; other
        // metas are written as given.
        if (newMeta.isMyData()) {
            // The snippets are compared by FID only when the stored snippet URL differs; the old
            // file is deleted only if both FIDs parse and differ, so the same image under a new
            // URL keeps its cached snippet.
            if (oriMeta != null && oriMeta.getSnippetUrl() != null && !oriMeta.getSnippetUrl().equals(newMeta.getSnippetUrl())) {
                Snippet oriSnip = getSnippet(oriMeta);
                Snippet newSnip = getSnippet(newMeta);
                if (oriSnip != null && newSnip != null) {
                    String oriFid = oriSnip.parseFID();
                    String newFid = newSnip.parseFID();
                    if (oriFid != null && newFid != null && !oriFid.equals(newFid)) {
                        deleteSnippet(oriSnip.getRelativePath());
                    }
                }
            }

            // The note's notebook is passed as the parent, so the title is checked against notes
            // in that notebook; a suggested name replaces the title and sets metaDirty.
            String adviseName = YDocEntryMeta.dealDuplicateTitle(newMeta.getNoteId(),
                    newMeta.getTitle(), newMeta.getNoteBook(), this, false);
            if (!TextUtils.isEmpty(adviseName)) {
                newMeta.setTitle(adviseName);
                newMeta.setMetaDirty(true);
            }
        }

        mLogRecorder.dataInsertOrUpdateNote(newMeta);
        return getDb().insertOrUpdateNoteMeta(newMeta);
    }

    public boolean setNoteMetaTransmitId(String noteId, String transmitId) {
        return getDb().setNoteMetaTransmitId(noteId, transmitId);
    }

    /**
     * Insert or update a note in a transaction and adjust the note counts
     * of the original and the current notebook.
     *
     * @param note              note
     * @param originalNotBookId original notebook id
     * @return insert or update succeed or not
     * @throws IOException if the note cache cannot be written
     */
    public boolean insertOrUpdateNote(Note note, String originalNotBookId) throws IOException {
        // The previous content cache is deleted before the transaction starts, so it stays deleted
        // even if the database work below rolls back.
        NoteMeta originalMeta = getNoteMetaById(note.getNoteId());
        if (originalMeta != null) {
            getNoteCache(originalMeta.getDomain()).deleteNote(originalMeta);
        }
        beginTransaction();
        try {
            // For the user's own data, a parent notebook that fails YdocUtils' check moves the
            // note into the mobile default folder.
            if (note.getNoteMeta().isMyData() &&
                    !YdocUtils.checkParentExistWhenUpdate(this, note.getNoteBook())) {
                note.setNoteBookId(YNoteApplication.getInstance().getMobileDefaultFolderId());
            }
            if (!insertOrUpdateNote(note)) {
                // Returning before setTransactionSuccessful lets endTransaction in finally discard
                // the meta write.
                return false;
            }
            setTransactionSuccessful();
            // Both notebooks are recounted before endTransaction runs in finally.
            adjustNotebookCount(note.getNoteMeta(), originalNotBookId);
            return true;
        } finally {
            endTransaction();
        }
    }

    public void touchNote(NoteMeta meta) {
        // Only notes that have a row in the database get a CacheManager touch; a meta built only
        // in memory is ignored.
        if (meta != null && existNoteMeta(meta.getNoteId())) {
            getCacheManager().touchCacheItem(meta.getNoteId(), DataSchema.CACHE_TABLE.TYPE_NOTE);
        }
    }

    public void adjustNotebookCount(NoteMeta noteMeta, String originalNoteBook) {
        // The previous notebook is null for a new note, so only the current one is recounted; when
        // both ids are equal the same notebook is recounted twice.
        if (originalNoteBook != null) {
            adjustNoteBookCount(originalNoteBook);
        }

        adjustNoteBookCount(noteMeta.getNoteBook());
    }

    public boolean adjustNoteBookCount(String noteBookId) {
        boolean succeeded = true;
        if (noteBookId != null) {
            NoteBook nb = getNoteBookById(noteBookId);
            succeeded = adjustNoteBookCount(nb);
        }

        return succeeded;
    }

    /**
     * Counts the notebook's notes in the database and writes the number back through
     * insertOrUpdateNoteBookMeta, which also logs the write; a null notebook counts as success.
     */
    private boolean adjustNoteBookCount(NoteBook noteBook) {
        boolean succeeded = true;

        if (noteBook != null) {
            int notesInNoteBook = getDb().getNotesCountInNotebook(noteBook.getNoteBookId());
            noteBook.setNoteNumber(notesInNoteBook);
            succeeded = insertOrUpdateNoteBookMeta(noteBook);
        }

        return succeeded;
    }

    public String getAvableNoteTitle(String title) {
        // Prepends a localized conflict prefix from resources to the title; nothing here checks
        // that the result is unique.
        return mYNote.getResources().getString(R.string.conflict_name_prefix) + title;
    }

    public boolean deleteNote(NoteMeta noteMeta) {
        return deleteNoteById(noteMeta.getNoteId(), noteMeta.getDomain());
    }

    public boolean deleteNoteById(String noteId, int domain) {
        // Resources and the editor cache directory are removed only for DOMAIN_NOTE; other domains
        // go straight to the meta.
        if (domain == NoteMeta.DOMAIN_NOTE) {
            List<BaseResourceMeta> resourceMetas = getResourceMetasByNoteId(noteId);
            if (resourceMetas != null && resourceMetas.size() > 0) {
                for (BaseResourceMeta resourceMeta : resourceMetas) {
                    // Each resource meta carries out its own removal and is given this DataSource
                    // to do it.
                    resourceMeta.remove(this);
                }
            }
            //Delete EditorNoteCache
            deleteEditorNoteCache(noteId);
        }

        boolean result = true;
        // The lookup includes deleted rows, so notes already marked deleted are fully purged; if
        // no row exists the method still returns true.
        NoteMeta noteMeta = getDb().getNoteMetaByIdWithDeleted(noteId);
        if (noteMeta != null) {
            mLogRecorder.dataDeleteNote(noteMeta);

            Snippet snippet = getSnippet(noteMeta);
            if (snippet != null) {
                deleteSnippet(snippet.getRelativePath());
            }

            // A cache IO failure is only logged; the meta row and the notebook count are still
            // handled below.
            try {
                getNoteCache(noteMeta.getDomain()).deleteNote(noteMeta);
                mYNoteDb.removeNoteContentVersion(noteMeta.getNoteId());
            } catch (IOException e) {
                L.w(this, "Failed to delete cache for note " + noteMeta);
            }

            // A failed row delete or a failed recount makes the result false; because of
            // short-circuit evaluation the recount does not run when the delete fails.
            if (!getDb().deleteNoteMeta(noteMeta) || !adjustNoteBookCount(noteMeta.getNoteBook())) {
                result = false;
            }
        }
        return result;
    }

    public boolean deleteNoteWithoutResource(NoteMeta noteMeta) {
        boolean result = true;
        // Null metas and metas outside DOMAIN_NOTE are skipped and report true.
        if (noteMeta != null && noteMeta.getDomain() == NoteMeta.DOMAIN_NOTE) {
            List<BaseResourceMeta> resourceMetas = getResourceMetasByNoteId(noteMeta.getNoteId());
            if (resourceMetas != null && resourceMetas.size() > 0) {
                for (BaseResourceMeta resourceMeta : resourceMetas) {
                    // Only dirty resources are removed here, and only their database rows;
                    // resource files and clean rows stay.
                    if (resourceMeta.isDirty()) {
                        deleteResourceMeta(resourceMeta);
                    }
                }
            }
            //Delete EditorNoteCache
            deleteEditorNoteCache(noteMeta.getNoteId());

            mLogRecorder.dataDeleteNote(noteMeta);

            Snippet snippet = getSnippet(noteMeta);
            if (snippet != null) {
                deleteSnippet(snippet.getRelativePath());
            }

            try {
                getNoteCache(noteMeta.getDomain()).deleteNote(noteMeta);
                mYNoteDb.removeNoteContentVersion(noteMeta.getNoteId());
            } catch (IOException e) {
                L.w(this, "Failed to delete cache for note " + noteMeta);
            }

            if (!getDb().deleteNoteMeta(noteMeta) || !adjustNoteBookCount(noteMeta.getNoteBook())) {
                result = false;
            }
        }

        return result;
    }

    public boolean markDeleteNote(NoteMeta noteMeta) {
        mYNote.getLogRecorder().deleteNote(noteMeta);

        // The title path of the note's notebook, e.g. /Work/Reports, is stored along with the
        // deleted mark.
        String dirIdPathString = getNamePath(noteMeta.getNoteBook(),
                YdocUtils.getRootDirID());
        // The modify time is set to now before the database mark, so the stored row carries the
        // time of deletion.
        noteMeta.setModifyTime(System.currentTimeMillis());
        if (getDb().markDeleteNote(noteMeta, dirIdPathString)) {
            // The notebook recount and launcher shortcut removal run only after the mark succeeds.
            adjustNoteBookCount(noteMeta.getNoteBook());
            delShortcut(noteMeta);
            return true;
        }
        return false;
    }

    /**
     * get the name path of a dir, built from its ancestors' titles
     * @param dirId a string of dir id
     * @param rootDirId a string of dir id where the path stops
     * @return "/" if dirId is the root dir
     */
    private String getNamePath(String dirId, String rootDirId) {
        // Stays empty when dirId is empty or equals rootDirId from the start, and in that case an
        // empty string is returned.
        String statement = "";
        // The lookups run in a transaction on the main database; the early return for the root
        // still reaches endTransaction through finally, just without success marked.
        beginTransaction();
        try {
            if (YdocUtils.isRootDir(dirId)) {
                return "/";
            }
            StringBuilder sb = new StringBuilder();
            // Walks up through parent ids, prepending each title, e.g. dir C with title Gamma
            // whose parent B, title Beta, sits directly under rootDirId gives /Beta/Gamma.
            while (true) {
                if (TextUtils.isEmpty(dirId) || dirId.equals(rootDirId)) {
                    break;
                }
                NoteBook nb = getNoteBookById(dirId);
                if (nb != null) {
                    sb.insert(0, "/" + nb.getTitle());
                    dirId = nb.getParentID();
                } else {
                    dirId = null;
                }
            }
            statement = sb.toString();
            setTransactionSuccessful();
        } finally {
            endTransaction();
        }
        return statement;
    }

    private void delShortcut(NoteMeta meta) {
        try {
            // Rebuilds the intent a note shortcut carries, with user id, note id, title, action
            // and flags, so LaunchUtils.hasShortCut and the launcher can match the shortcut.
            Intent in = new Intent();
            in.putExtra("user_id", mYNote.getUserId_2());
            in.putExtra("noteid", meta.getNoteId());
            in.putExtra("android.intent.extra.shortcut.NAME",
                        meta.getTitle());
            in.setAction("com.youdao.shortcut.action");
            in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                   | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            if (LaunchUtils.hasShortCut(in, mYNote, meta.getTitle())) {
                // The uninstall broadcast uses the launcher's shortcut action and needs the same
                // name and intent extras as the installed shortcut to match it.
                Intent deleteShortcutIntent = new Intent(
                        "com.android.launcher.action.UNINSTALL_SHORTCUT");
                deleteShortcutIntent.putExtra(
                        "android.intent.extra.shortcut.NAME", meta.getTitle());
                deleteShortcutIntent.putExtra("android.intent.extra.shortcut.INTENT", in);
                mYNote.sendBroadcast(deleteShortcutIntent);
            }
        } catch (Exception e) {
            // Any failure while removing the shortcut is printed and swallowed, so the delete
            // itself still reports success.
            e.printStackTrace();

        }
    }

    public boolean markFavoriteNoteBook(NoteMeta notemeta, boolean isFavorite) {
        return getDb().markFavoriteNote(notemeta, isFavorite);
    }

    public boolean markDeleteNotebook(NoteBook notebook) {
        // The path is built from the notebook's parent, so it names the folder the notebook was
        // in; the modify time is then set to now.
        String dirIdPath = getNamePath(notebook.getParentID(), YdocUtils.getRootDirID());
        notebook.setModifyTime(System.currentTimeMillis());
        return markDeleteNotebook(notebook, dirIdPath);
    }

    private boolean markDeleteNotebook(NoteBook notebook, String dirIdPath) {
        // Children are marked only when the notebook itself was marked; the child marking always
        // returns true.
        return getDb().markDeleteNoteBook(notebook, dirIdPath) ?
                markDeleteChildInNotebook(notebook) : false;
    }

    public boolean hasEncryptedEntries(String dirId) {
        Cursor encryptedEntriesCursor = getDb().getEncryptedEntries(dirId);
        try {
            // Only the row count matters here; the cursor is closed even if getCount throws.
            return encryptedEntriesCursor.getCount() > 0;
        } finally {
            encryptedEntriesCursor.close();
        }
    }

    /**
     * Get a note meta. The note meta may be deleted.
     *
     * @param noteId note id
     * @return the note
     */
    public NoteMeta getNoteMetaByIdIncludesDeleted(String noteId) {
        return TextUtils.isEmpty(noteId) ? null : getDb().getNoteMetaByIdWithDeleted(noteId);
    }

    public NoteMeta getNoteMetaById(String noteId) {
        return TextUtils.isEmpty(noteId) ? null : getDb().getNoteMetaById(noteId);
    }

    public long getLatestCreateTimeForGroupFileComments(long fileId) {
        return getDb().getLatestCreateTimeForGroupFileComments(fileId);
    }

    public NoteBook getNoteBookById(String noteBookId) {
        return getDb().getNoteBookById(noteBookId);
    }

    public NoteBook getNoteBookByTitle(String parentId, String title) {
        return getDb().getNoteBookByTitle(parentId, title);
    }

    public UserMeta getUserMeta() {
        return getDb().getUserMeta(mYNote.getUserId_2());
    }

    public boolean deleteNoteBookMeta(String noteBookId) {
        // Removes the row by id without logging, unlike the NoteBook overload below, which logs
        // first and then calls this one.
        return getDb().deleteNoteBook(noteBookId);
    }

    public boolean deleteNoteBookMeta(NoteBook noteBook){
        // The deletion is logged before the row is removed.
        mLogRecorder.dataDeleteNoteBook(noteBook);
        return deleteNoteBookMeta(noteBook.getNoteBookId());
    }

    /**
     * Always returns true; failures while marking sub-notebooks or notes are not reported.
     */
    private boolean markDeleteChildInNotebook(NoteBook notebook) {
        String nbId = notebook.getNoteBookId();
        Cursor nbCursor;
        // Sub-notebooks are marked recursively with a null path, so only the top notebook receives
        // a title path.
        nbCursor = getDb().getNoteBooksByParentID(nbId);
        try {
            if (null != nbCursor && nbCursor.moveToFirst()) {
                do {
                    NoteBook nb = NoteBook.fromCursor(nbCursor);
                    markDeleteNotebook(nb, null);
                } while (nbCursor.moveToNext());
            }
        } finally {
            if (null != nbCursor) {
                nbCursor.close();
            }
        }
        // Each note's shortcut is removed one by one before all notes of the notebook are marked
        // deleted in one database call.
        Cursor cursor = getDb().getNoteByNoteBook(nbId);
        try {
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        NoteMeta noteMeta = NoteMeta.fromCursor(cursor);
                        delShortcut(noteMeta);
                    } while (cursor.moveToNext());
                }
            }
        } finally {
            cursor.close();
        }
        getDb().markDeleteNotesInNotebook(nbId);
        // Recounts the notebook after its notes were marked, so its note number reflects the
        // change.
        adjustNoteBookCount(nbId);
        return true;
    }

    public Cursor listNoteByNotebook(String notebookId) {
        // The caller owns the returned cursor and must close it, as listNotesAsList does.
        return getDb().getNoteByNoteBook(notebookId);
    }

    /**
     * Converts and closes in one call, so nothing stays open after the list is returned.
     */
    public List<NoteMeta> listNotesAsList(String notebookId) {
        Cursor cursor = listNoteByNotebook(notebookId);
        try {
            return cursor2NoteMetaList(cursor);
        } finally {
            cursor.close();
        }
    }

    // 统计个数
    public int getFavoriteNotesNum() {
        return getDb().getYDocFavoriteCount();
    }

    public Cursor listAllNoteBooks() {
        return getDb().getAllNoteBookMetasCursor();
    }

    /**
     * Maps every notebook id to its encrypted flag in one pass, so callers can test many ids
     * without a query each.
     */
    public Map<String, Boolean> getNoteBookEncryptedMap() {
        Map<String, Boolean> map = new HashMap<String, Boolean>();
        Cursor cursor = getDb().getAllNoteBookMetasCursor();
        try {
            CursorHelper cursorHelper = new CursorHelper(cursor);
            while (cursorHelper.moveToNext()) {
                NoteBook notebook = NoteBook.fromCursorHelper(cursorHelper);
                map.put(notebook.getNoteBookId(), notebook.isEncrypted());
            }
        } finally {
            cursor.close();
        }

        return map;
    }

    public NoteBook[] listAllNoteBooksAsArray() {
        Cursor cursor = listAllNoteBooks();
        try {
            return cursor2NoteBookArray(cursor);
        } finally {
            cursor.close();
        }
    }

    private Cursor listAllEncryptedNoteBooks() {
        return getDb().getEncryptedNoteBookCursor();
    }

    public NoteBook[] listEncryptedNoteBooksAsArray() {
        Cursor cursor = listAllEncryptedNoteBooks();
        try {
            return cursor2NoteBookArray(cursor);
        } finally {
            cursor.close();
        }
    }

    public List<NoteBook> listAllOfflineNBAsList() {
        Cursor cursor = listAllOfflineNoteBooks();
        try {
            return cursor2NoteBookList(cursor);
        } finally {
            cursor.close();
        }
    }

    public boolean checkOfflineNoteBookExist() {
        Cursor cursor = listAllOfflineNoteBooks();
        try {
            // Any exception from getCount is reported as no offline notebook; the cursor is still
            // closed.
            return (cursor.getCount() > 0);
        } catch (Exception e) {
            return false;
        } finally {
            cursor.close();
        }
    }

    public int getOldOfflineNoteBookCount() {
        return getDb().getOldOfflineNoteBookCount();
    }

    private Cursor listAllOfflineNoteBooks() {
        return getDb().getAllOfflineNBMetasCursor();
    }

    /**
     * get all sub-notebook with the notebook id as parent
     * 
     * @param parentId parent id of the sub-notebook
     * @return notebook
     */
    public List<NoteBook> getNoteBooksByParentID(String parentId) {
        // The list holds the notebooks whose parent id equals parentId, read fully before the
        // cursor is closed.
        Cursor cursor = getDb().getNoteBooksByParentID(parentId);
        try {
            return cursor2NoteBookList(cursor);
        } finally {
            cursor.close();
        }
    }

    public List<NoteBook> getDirtyAndMovedNoteBooksByParentID(String parentId) {
        Cursor cursor = getDb().getDirtyAndMovedNoteBooksByParentID(parentId);
        try {
            return cursor2NoteBookList(cursor);
        } finally {
            cursor.close();
        }
    }

    public Cursor listAllNotes() {
        return getDb().getAllNoteMetasCursor();
    }

    private Cursor listAllEncryptedNotes() {
        return getDb().getAllEncryptedNoteMetasCursor();
    }

    public NoteMeta[] listAllNotesAsArray() {
        Cursor cursor = listAllNotes();
        try {
            return noteMetaCursor2Array(cursor);
        } finally {
            cursor.close();
        }
    }

    public NoteMeta[] listAllEncryptedNotesAsArray() {
        Cursor cursor = listAllEncryptedNotes();
        try {
            return noteMetaCursor2Array(cursor);
        } finally {
            cursor.close();
        }
    }

    public Cursor getNotesByNoteBookAndGroupName(String groupName) {
        return getDb().getNotesByNoteBookAndGroupName(groupName);
    }

    public List<NoteMeta> listNotesByNotebookAsList(String notebookId) {
        Cursor cursor = listNoteByNotebook(notebookId);
        try {
            return cursor2NoteMetaList(cursor);
        } finally {
            cursor.close();
        }
    }

    /**
     * The array is sized from getCount and filled in cursor order; the caller keeps ownership of
     * the cursor and closes it.
     */
    private NoteMeta[] noteMetaCursor2Array(Cursor cursor) {
        L.d(this, "Notes size is " + cursor.getCount());
        CursorHelper cursorHelper = new CursorHelper(cursor);
        NoteMeta[] notes = new NoteMeta[cursor.getCount()];
        int idx = 0;
        while (cursorHelper.moveToNext()) {
            notes[idx++] = NoteMeta.fromCursorHelper(cursorHelper);
        }
        return notes;
    }

    private NoteBook[] cursor2NoteBookArray(Cursor cursor) {
        L.d(this, "Notes size is " + cursor.getCount());
        CursorHelper cursorHelper = new CursorHelper(cursor);
        NoteBook[] noteBooks = new NoteBook[cursor.getCount()];
        int idx = 0;
        while (cursorHelper.moveToNext()) {
            noteBooks[idx++] = NoteBook.fromCursorHelper(cursorHelper);
        }
        return noteBooks;
    }

    private List<NoteMeta> cursor2NoteMetaList(Cursor cursor) {
        L.d(this, "Notes size is " + cursor.getCount());
        CursorHelper cursorHelper = new CursorHelper(cursor);
        List<NoteMeta> noteMetaList = new ArrayList<NoteMeta>(cursor.getCount());
        while (cursorHelper.moveToNext()) {
            noteMetaList.add(NoteMeta.fromCursorHelper(cursorHelper));
        }
        return noteMetaList;
    }

    private List<NoteBook> cursor2NoteBookList(Cursor cursor) {
        L.d(this, "Notes size is " + cursor.getCount());
        CursorHelper cursorHelper = new CursorHelper(cursor);
        List<NoteBook> noteMetaList = new ArrayList<NoteBook>(cursor.getCount());
        while (cursorHelper.moveToNext()) {
            noteMetaList.add(NoteBook.fromCursorHelper(cursorHelper));
        }
        return noteMetaList;
    }

    public int getNoteContentVersion(String noteId) {
        // Uses the field directly instead of getDb, relying on both constructors to have opened
        // the database.
        return mYNoteDb.getNoteContentVersion(noteId);
    }

    public void updateNoteContentVersion(String noteId, int version) {
        mYNoteDb.updateNoteContentVersion(noteId, version);
    }

    public boolean removeNoteContentVersion(String noteId) {
        return mYNoteDb.removeNoteContentVersion(noteId);
    }

    public boolean insertOrUpdateUserMeta(String userId, UserMeta userMeta) {
        return getDb().insertOrUpdateUserMeta(userId, userMeta);
    }

    public AuthMeta getAuthMetaByType(String type) {
        // An empty type returns null without a query.
        return TextUtils.isEmpty(type) ? null : getDb().getAuthMetaByType(type);
    }

    public boolean insertOrUpdateAuthMeta(AuthMeta authMeta) {
        // An auth meta without a type is rejected with false and nothing is written.
        return TextUtils.isEmpty(authMeta.getType()) ? false : getDb().insertOrUpdateAuthMeta(authMeta);
    }

    public SignInData getSignInData() {
        return getDb().getSignInData();
    }

    public boolean insertOrUpdateSignInData(SignInData signInData) {
        return getDb().insertOrUpdateSignInData(signInData);
    }

    public boolean deleteAuthMetaByType(String type) {
        // An empty type returns false without a query.
        return TextUtils.isEmpty(type) ? false : getDb().deleteAuthMetaByType(type);
    }

    public boolean clearCache() {
        boolean result = true;

        // The non-short-circuit &= runs every clear even after a failure, and the result is true
        // only if all succeed; audio, general resource, vCard, group and temp caches are not
        // cleared here.
        result &= getYNoteCache().clearCache();
        result &= getFileCache().clearCache();
        result &= getImageCache().clearCache();
        result &= getThumbnailCache().clearCache();
        result &= getSnippetCache().clearCache();
        result &= getHandwriteCache().clearCache();
        result &= getDoodleCache().clearCache();
        result &= getCharacterCache().clearCache();

        return result;
    }

    public boolean resetDataBase() {
        boolean result = true;
        try {
            // Both databases are reset in order; an exception from the first skips the second and
            // the method returns false.
            getDb().resetDataBase();
            getSearchDb().resetDataBase();
        } catch (Exception e) {
            Log.e(TAG, "Failed to reset data base.", e);
            result = false;
        }

        return result;
    }

    public Cursor getAllSearchHistory() {
        return getSearchDb().getAllQuery();
    }

    public List<String> getAllSearchHistoryList() {
        Cursor cursor = getAllSearchHistory();
        try {
            List<String> list = new ArrayList<String>(cursor.getCount());
            CursorHelper cursorHelper = new CursorHelper(cursor);
            // The raw cursor drives iteration while cursorHelper reads the query column of the
            // current row.
            while (cursor.moveToNext()) {
                list.add(cursorHelper.getString("query"));
            }
            return list;
        } finally {
            cursor.close();
        }
    }

    /**
     * Only the per-user and search databases are closed; the common account database stays open.
     */
    public void close() {
        if (mYNoteDb != null) {
            mYNoteDb.close();
        }

        if (mYNoteSearchDb != null) {
            mYNoteSearchDb.close();
        }
    }

    /**
     * Closes the current databases and creates new default ones from the application context; the
     * common database and every file cache are kept.
     */
    public void switchUser() {
        if (mYNoteDb != null) {
            mYNoteDb.close();
        }

        if (mYNoteSearchDb != null) {
            mYNoteSearchDb.close();
        }
        mYNoteDb = new YNoteDB(mYNote);
        mYNoteSearchDb = new YNoteSearchHistoryDB(mYNote);
    }

    /**
     * Creates the default database on first use, with a second null check under the class lock;
     * switchUser and the named constructor assign the field directly instead.
     */
    public YNoteDB getDb() {
        if (mYNoteDb == null) {
            synchronized (YNoteDB.class) {
                if (mYNoteDb == null) {
                    mYNoteDb = new YNoteDB(mYNote);
                }
            }
        }
        return mYNoteDb;
    }

    /**
     * Always creates a new instance; only the named constructor uses it.
     */
    private YNoteDB getDb(String dbName) {
        return new YNoteDB(mYNote, dbName);
    }

    /**
     * Created on demand with the same checked pattern as getDb.
     */
    private YNoteSearchHistoryDB getSearchDb() {
        if (mYNoteSearchDb == null) {
            synchronized (YNoteSearchHistoryDB.class) {
                if (mYNoteSearchDb == null) {
                    mYNoteSearchDb = new YNoteSearchHistoryDB(mYNote);
                }
            }
        }
        return mYNoteSearchDb;
    }

    private YNoteCommonDB getCommonDB() {
        if (mCommonDB == null) {
            synchronized (YNoteCommonDB.class) {
                if (mCommonDB == null) {
                    mCommonDB = new YNoteCommonDB(mYNote);
                }
            }
        }
        return mCommonDB;
    }

    /**
     * The cache manager needs no context and is created once per DataSource.
     */
    public CacheManager getCacheManager() {
        if (mCacheManager == null) {
            synchronized (CacheManager.class) {
                if (mCacheManager == null) {
                    mCacheManager = new CacheManager();
                }
            }
        }
        return mCacheManager;
    }

    /**
     * DOMAIN_NOTE content lives in the note cache; every other domain uses the file cache.
     */
    public NoteCache getNoteCache(int domain) {
        return domain == NoteMeta.DOMAIN_NOTE ? getYNoteCache() : getFileCache();
    }

    public NoteCache getYNoteCache() {
        if (mNoteCache == null) {
            synchronized (NoteCache.class) {
                if (mNoteCache == null) {
                    mNoteCache = new NoteCache(mYNote);
                }
            }
        }
        return mNoteCache;
    }

    public NoteCache getFileCache() {
        if (mFileCache == null) {
            synchronized (FileCache.class) {
                if (mFileCache == null) {
                    mFileCache = new FileCache(mYNote);
                }
            }
        }
        return mFileCache;
    }

    public GroupNoteCache getGroupNoteCache() {
        if (mGroupNoteCache == null) {
            synchronized (GroupNoteCache.class) {
                if (mGroupNoteCache == null) {
                    mGroupNoteCache = new GroupNoteCache(mYNote);
                }
            }
        }
        return mGroupNoteCache;
    }

    public EditorNoteCache getEditorNoteCache() {
        if (mEditorNoteCache == null) {
            synchronized (EditorNoteCache.class) {
                if (mEditorNoteCache == null) {
                    mEditorNoteCache = new EditorNoteCache(mYNote);
                }
            }
        }
        return mEditorNoteCache;
    }

    public ThumbnailCache getThumbnailCache() {
        if (thumbnailCache == null) {
            synchronized (ThumbnailCache.class) {
                if (thumbnailCache == null) {
                    thumbnailCache = new ThumbnailCache(mYNote);
                }
            }
        }
        return thumbnailCache;
    }

    public SnippetCache getSnippetCache() {
        if (snippetCache == null) {
            synchronized (SnippetCache.class) {
                if (snippetCache == null) {
                    snippetCache = new SnippetCache(mYNote);
                }
            }
        }
        return snippetCache;
    }

    public DoodleCache getDoodleCache() {
        if (doodleCache == null) {
            synchronized (DoodleCache.class) {
                if (doodleCache == null) {
                    doodleCache = new DoodleCache(mYNote);
                }
            }
        }
        return doodleCache;
    }

    public HandwriteCache getHandwriteCache() {
        if (handwriteCache == null) {
            synchronized (HandwriteCache.class) {
                if (handwriteCache == null) {
                    handwriteCache = new HandwriteCache(mYNote);
                }
            }
        }
        return handwriteCache;
    }

    public HandwriteCharacterCache getCharacterCache() {
        if (characterCache == null) {
            synchronized (HandwriteCache.class) {
                if (characterCache == null) {
                    characterCache = new HandwriteCharacterCache(mYNote);
                }
            }
        }
        return characterCache;
    }

    public AudioCache getAudioCache() {
        if (audioCache == null) {
            synchronized (AudioCache.class) {
                if (audioCache == null) {
                    audioCache = new AudioCache(mYNote);
                }
            }
        }
        return audioCache;
    }

    public ImageCache getImageCache() {
        if (imageCache == null) {
            synchronized (ImageCache.class) {
                if (imageCache == null) {
                    imageCache = new ImageCache(mYNote);
                }
            }
        }
        return imageCache;
    }

    /**
     * Scanned images share the regular image cache.
     */
    public ImageCache getScanImageCache() {
        return getImageCache();
    }

    public TempFileCache getTempFileCache() {
        if (tempFileCache == null) {
            synchronized (TempFileCache.class) {
                if (tempFileCache == null) {
                    tempFileCache = new TempFileCache(mYNote);
                }
            }
        }
        return tempFileCache;
    }

    public NotificationCache getNotificationCache() {
        if (notificationCache == null) {
            synchronized (Notification.class) {
                if (notificationCache == null) {
                    notificationCache = new NotificationCache(mYNote);
                }
            }
        }
        return notificationCache;
    }

    public GeneralResourceCache getGeneralResourceCache() {
        if (generalResourceCache == null) {
            synchronized (GeneralResourceCache.class) {
                if (generalResourceCache == null) {
                    generalResourceCache = new GeneralResourceCache(mYNote);
                }
            }
        }
        return generalResourceCache;
    }

    public GroupFileCache getGroupFileCache() {
        if (groupFileCache == null) {
            synchronized (GroupFileCache.class) {
                if (groupFileCache == null) {
                    groupFileCache = new GroupFileCache(mYNote);
                }
            }
        }
        return groupFileCache;
    }

    public GroupChatMsgCache getGroupChatMsgCache() {
        if (groupChatMsgCache == null) {
            synchronized (GroupChatMsgCache.class) {
                if (groupChatMsgCache == null) {
                    groupChatMsgCache = new GroupChatMsgCache(mYNote);
                }
            }
        }
        return groupChatMsgCache;
    }

    public P2PChatMsgCache getP2PChatMsgCache() {
        if (p2pChatMsgCache == null) {
            synchronized (P2PChatMsgCache.class) {
                if (p2pChatMsgCache == null) {
                    p2pChatMsgCache = new P2PChatMsgCache(mYNote);
                }
            }
        }
        return p2pChatMsgCache;
    }

    public UserInfoCache getUserInfoCache() {
        if (userInfoCache == null) {
            synchronized (UserInfoCache.class) {
                if (userInfoCache == null) {
                    userInfoCache = new UserInfoCache(mYNote);
                }
            }
        }
        return userInfoCache;
    }

    public GroupInfoCache getGroupInfoCache() {
        if (groupInfoCache == null) {
            synchronized (GroupInfoCache.class) {
                if (groupInfoCache == null) {
                    groupInfoCache = new GroupInfoCache(mYNote);
                }
            }
        }
        return groupInfoCache;
    }

    public OrgInfoCache getOrgInfoCache(){
        if (orgInfoCache==null){
            synchronized (OrgInfoCache.class){
                if (orgInfoCache==null){
                    orgInfoCache = new OrgInfoCache(mYNote);
                }
            }
        }
        return  orgInfoCache;
    }

    public VCardResourceCache getVCardResourceCache() {
        if (vcardResourceCache == null) {
            synchronized (VCardResourceCache.class) {
                if (vcardResourceCache == null) {
                    vcardResourceCache = new VCardResourceCache(mYNote);
                }
            }
        }
        return vcardResourceCache;
    }

    public NoteBackgroundCache getNoteBackgroundCache() {
        if (noteBackgroundCache == null) {
            synchronized (NoteBackgroundCache.class) {
                if (noteBackgroundCache == null) {
                    noteBackgroundCache = new NoteBackgroundCache(mYNote);
                }
            }
        }
        return noteBackgroundCache;
    }

    /**
     * Maps a resource type to the cache holding its files; shorthand shares the audio cache and
     * scanned images share the image cache.
     */
    public BaseResourceCache getResourceCache(int type) {
        return new ResourceMetaSwitcher<BaseResourceCache>(type) {
            @Override
            protected BaseResourceCache onDoodleType() {
                return getDoodleCache();
            }

            @Override
            protected BaseResourceCache onHandwriteType() {
                return getHandwriteCache();
            }

            @Override
            protected BaseResourceCache onImageType() {
                return getImageCache();
            }

            @Override
            protected BaseResourceCache onGeneralType() {
                return getGeneralResourceCache();
            }

            @Override
            protected BaseResourceCache onAudioType() {
                return getAudioCache();
            }

            @Override
            @Deprecated
            protected BaseResourceCache onTodoType() {
                throw new RuntimeException("persist todo in database, deprecate this");
            }

            @Override
            protected BaseResourceCache onVCardType() {
                return getVCardResourceCache();
            }

            @Override
            protected BaseResourceCache onScanType() {
                return getScanImageCache();
            }

            @Override
            protected BaseResourceCache onShorthandType() {
                return getAudioCache();
            }
        }
        .doSwitch();
    }
    public void upgradeGroupType(String groupIdString){
        getDb().upgradeGroupType(groupIdString);
    }

    public void deleteResourceMeta(BaseResourceMeta resourceMeta) {
        // Only the database row is removed; the resource's files stay in the caches, unlike
        // deleteResource.
        getDb().deleteResourceById(resourceMeta.getResourceId(), resourceMeta.getNoteId());
    }

    public List<String> getAllSDKKeys() {
        return getDb().getAllSDKKeys();
    }

    public List<String> getAllAppKeys() {
        return getDb().getAllAppKeys();
    }
    public void updateAppKey(List<AppKeyToPackage.PackageInfo> list){
        getDb().updateAppKey(list);
    }
    /**
     * 存储数据库
     * @param connectDb 其他数据库操作类
     */
    public void doAdd(IConnectDatabase connectDb) {
        getDb().doAdd(connectDb);
    }

    /**
     * 移除数据库
     * @param connectDb 其他数据库操作类
     */
    public void doRemove(IConnectDatabase connectDb) {
        getDb().doRemove(connectDb);
    }

    /**
     * 查询数据库
     * @param connectDb 其他数据库操作类
     */
    public boolean doQuery(IConnectDatabase connectDb) {
        return getDb().doQuery(connectDb);
    }

    /**
     * Main-database transaction helpers: every begin must be matched by an end, and only a
     * setTransactionSuccessful call in between keeps the writes.
     */
    public void beginTransaction() {
        getDb().beginTransaction();
    }

    public void endTransaction() {
        getDb().endTransaction();
    }

    /**
     * The same pairing rule applies to the common database through its writable handle; these
     * transactions are separate from the main database ones.
     */
    public void commonDBBeginTransaction() {
        getCommonDB().getWritableDatabase().beginTransaction();
    }

    public void commonDBEndTransaction() {
        getCommonDB().getWritableDatabase().endTransaction();
    }

    public void setCommonDBTransactionSuccessful() {
        getCommonDB().getWritableDatabase().setTransactionSuccessful();
    }

    public void setTransactionSuccessful() {
        getDb().setTransactionSuccessful();
    }

    public Tag.TagAccessor getTagAccessor() {
        // A new accessor is created on each call over the writable main database.
        return new Tag.TagAccessor(getDb().getWritableDatabase());
    }

    /**
     * 得到某个笔记分组是否加密
     */
    public boolean isNoteBookGroupEncrypted(String groupName) {
        return getDb().isNoteBookGroupEncrypted(groupName);
    }

    /**
     * A null cursor counts as zero encrypted notes; otherwise the cursor is closed after counting.
     */
    public int getEncryptedNoteNum() {
        Cursor cursor = listAllEncryptedNotes();
        if (cursor == null) {
            return 0;
        }
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    public int getEncryptedNoteBookNum() {
        Cursor cursor = listAllEncryptedNoteBooks();
        if (cursor == null) {
            return 0;
        }
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    /*----------------------Group data below---------------------*/
    public boolean insertOrUpdateGroupNoteMeta(GroupNoteMeta note) {
        return getDb().insertOrUpdateGroupNoteMeta(note);
    }

    /**
     * insert or update group note meta, then update the group note cache
     */
    public boolean insertOrUpdateGroupNote(GroupNote note) throws IOException {
        if (insertOrUpdateGroupNoteMeta(note.getNoteMeta())) {
            return updateGroupNoteCache(note);
        }
        return false;
    }

    /**
     * Just delete group notemeta with dealing the group directory dirty index num
     *
     * @param noteMeta group note meta
     * @return delete succeed or not
     */
    public boolean deleteGroupNoteMeta(GroupNoteMeta noteMeta) {
        // The row delete and the subtraction of the note's dirty index count from its ancestor
        // directories commit together; if either fails the transaction ends without success.
        YNoteDB db = getDb();
        db.beginTransaction();
        // The dirty count is passed negated, e.g. a note with count 3 subtracts 3 from every
        // ancestor directory.
        boolean result = (getDb().deleteGroupNoteMeta(noteMeta)
                && updateGroupDirectoryDirtyIndexNum(noteMeta.getParentID(),
                -noteMeta.getDirtyNoteIndexNum())) == true ? true : false;
        if (result == true) {
            db.setTransactionSuccessful();
        }

        db.endTransaction();

        return result;
    }

    public GroupNoteMeta getGroupNoteMetaById(String noteId, int version) {
        return getDb().getGroupNoteMetaById(noteId, version);
    }

    public GroupNoteMeta getGroupNoteMetaById(long noteId, int version) {
        return getDb().getGroupNoteMetaById(noteId, version);
    }

    public GroupNoteMeta getGroupNoteMetaById(long noteId) {
        return getDb().getGroupNoteMetaById(noteId);
    }

    public boolean hasDirtyOrDraftGroupNote(String noteId) {
        return getDb().hasDirtyOrDraftGroupNote(noteId);
    }

    public GroupNoteMeta getGroupDraftNoteMetaById(String noteId) {
        return getDb().getGroupDraftNoteMetaById(noteId);
    }

    public GroupNoteMeta getGroupDirtyNoteMetaById(String noteId) {
        return getDb().getGroupDirtyNoteMetaById(noteId);
    }

    public GroupNote getGroupNote(GroupNoteMeta meta) {
        // Unlike getNote, every group entry is read from the group note cache, and the cache key
        // combines note id and version.
        GroupNote note = new GroupNote(meta, null);
        try {
            String content = getGroupNoteCache().getNoteContent(note);
            if (content != null) {
                getCacheManager().touchCacheItem(meta.getNoteIdWithVersion(), DataSchema.CACHE_TABLE.TYPE_GROUP_NOTE);
                note.setBody(content);
            } else {
                // A missing cache file returns null and, unlike getNote, changes nothing in the
                // database.
                note = null;
            }
        } catch (IOException e) {
            L.e(this, "Failed to load group note content from cache.", e);
            note = null;
        }

        return note;
    }

    public boolean updateGroupNoteCache(GroupNote note) throws IOException {
        boolean ret = getGroupNoteCache().updateNote(note);
        if (ret) {
            // The recorded length is the content's byte length, under the versioned note id.
            getCacheManager().touchCacheItem(note.getNoteIdWithVersion(), DataSchema.CACHE_TABLE.TYPE_GROUP_NOTE,
                                              note.getContentBytes().length);
        }
        return ret;
    }

    public Cursor getAllDirtyGroupNoteMetasCursorByGroupId(long groupId) {
        return getDb().getAllDirtyGroupNoteMetasCursorByGroupId(groupId);
    }

    public Cursor getAllGroupFileMetaCursorByGroupIdAndDirIdOrderByTime(long groupId, long dirId) {
        // This overload applies no access condition, unlike the limited overloads below.
        return getDb().getAllDistinctGroupFileMetaCursorByGroupIdAndDirIdAsc(
                groupId, dirId, "lastUpdateTime");
    }

    /**
     * Builds an extra SQL condition that filters group files by access and auth codes for the
     * current user's role; null means the group is not stored locally, and callers then return a
     * null cursor instead of querying.
     */
    private String getAuthLimitionForGroupFileMetaQuery(long groupId) {

        String authLimition;
        Group group = getGroupById(groupId);
        if (group == null) {
            authLimition = null;
        } else {
            String userId = mYNote.getUserId_2();
            GroupMember currentUserMember = getGroupMemberMetaById(userId, groupId);
            GroupMembershipChecker membershipChecker = GroupMembershipChecker.getInstance();
            // For a manager the formatted text reads: and ((accessCode & 2) != 0 or (accessCode =
            // 0 and (authCode = 0 or (authCode & 32) != 0))); readers and every other member get
            // the same text with 2 in place of 32.
            String limitionFormat = "and ((%s & %s) != 0 or (%s = 0 and (%s = 0 or (%s & %s) != 0)))";
            boolean isFounder = membershipChecker.isFounder(currentUserMember, userId, group.getOwnerID());
            // The founder gets an empty condition, so no rows are filtered out.
            if (isFounder) {
                authLimition = "";
            } else if (membershipChecker.isManager(currentUserMember)) {
                authLimition = String.format(limitionFormat, "accessCode", Integer.valueOf(2), "accessCode",
                        "authCode", "authCode", Integer.valueOf(32));
            } else if (membershipChecker.isReader(currentUserMember)) {
                authLimition = String.format(limitionFormat, "accessCode", Integer.valueOf(2), "accessCode",
                        "authCode", "authCode", Integer.valueOf(2));
            } else {
                authLimition = String.format(limitionFormat, "accessCode", Integer.valueOf(2), "accessCode",
                        "authCode", "authCode", Integer.valueOf(2));
            }
        }

        return authLimition;
    }

    public Cursor getAllGroupFileMetaCursorByGroupIdAndDirIdOrderByTime(
            long groupId, long dirId, int limits) {
        // Callers must handle a null cursor, returned when the group is not in the local database.
        String authLimition = getAuthLimitionForGroupFileMetaQuery(groupId);
        return authLimition == null ? null : getDb()
                .getAllDistinctGroupFileMetaCursorByGroupIdAndDirIdDesc(
                        groupId, dirId, authLimition,
                        "lastUpdateTime", limits);
    }

    public Cursor getAllGroupDirMetaCursorByGroupIdAndDirIdOrderByTime(
            long groupId, long dirId, int limits) {
        String authLimition = getAuthLimitionForGroupFileMetaQuery(groupId);
        // Directories by time are listed ascending, while files by time are listed descending.
        return authLimition == null ? null : getDb()
                .getAllDistinctGroupDirMetaCursorByGroupIdAndDirIdAsc(
                        groupId, dirId, authLimition,
                        "lastUpdateTime", limits);
    }

    public Cursor getAllGroupFileMetaCursorByGroupIdAndDirIdOrderByName(
            long groupId, long dirId, int limits) {
        String authLimition = getAuthLimitionForGroupFileMetaQuery(groupId);
        return authLimition == null ? null : getDb()
                .getAllDistinctGroupFileMetaCursorByGroupIdAndDirIdAsc(
                        groupId, dirId, authLimition,
                        "filename", limits);
    }

    public Cursor getAllGroupFileMetaCursorByGroupIdAndDirIdOrderBySize(
            long groupId, long dirId, int limits) {
        String authLimition = getAuthLimitionForGroupFileMetaQuery(groupId);
        return authLimition == null ? null : getDb()
                .getAllDistinctGroupFileMetaCursorByGroupIdAndDirIdDesc(
                        groupId, dirId, authLimition,
                        "length", limits);
    }

    private boolean insertOrUpdateGroupNoteBookMeta(GroupNoteBook noteBook) {
        return getDb().insertOrUpdateGroupNoteBookMeta(noteBook);
    }

    private boolean deleteGroupNoteBook(GroupNoteBook noteBook) {
        // The notebook's notes are deleted one by one first, clearing their caches, before the
        // notebook row goes.
        deleteGroupNotesInNoteBook(noteBook.getNoteBookId());
        return getDb().deleteGroupNoteBook(noteBook);
    }

    private GroupNoteBook getGroupNoteBookById(String noteBookId) {
        return getDb().getGroupNoteBookById(noteBookId);
    }

    public boolean insertOrUpdateGroup(Group group) {
        return getDb().insertOrUpdateGroup(group);
    }

    /**
     * Removes everything tied to the group before its own row: notebooks with their notes, files
     * with their caches, members, chat messages with media, notifications, the push-cancel entry
     * and tasks. The return value reflects only the final row delete.
     */
    public boolean deleteGroup(Group group) {
        //Delete group related item
        deleteGroupNoteBooksInGroup(group.getGroupID());
        deleteGroupFilesInGroup(group.getGroupID());
        deleteGroupMembersInGroup(group.getGroupID());
        deleteGroupChatMsgInGroup(group.getGroupID());
        deleteGroupNotificationInGroup(group.getGroupID());
        deleteGroupPushCancelEntity(group.getGroupID());
        deleteGroupTaskInGroup(group.getGroupID());

        return getDb().deleteGroup(group);
    }

    public Group getGroupById(long groupId) {
        return getDb().getGroupById(groupId);
    }

    /**
     * increase group unread msg count
     */
    public Group increaseUnReadMsg(long groupId){
        return getDb().increaseUnReadMsg(groupId);
    }

    /**
     * clear group unread msg count
     */
    public Group clearUnReadMsg(long groupId) {
        return getDb().clearUnReadMsg(groupId);
    }

    public int getAllNeedShowUnReadMsgCount() {
        return getDb().getAllNeedShowUnReadMsgCount();
    }

    public int getAllUnReadMsgCount() {
        return getDb().getAllUnReadMsgCount();
    }
    public int getAllUnReadMsgGroupCountGroupMemberSettingNotify(){
       return getDb().getAllUnReadMsgGroupCountGroupMemberSettingNotify() ;
    }
    public int getAllUnReadMsgCountGroupMemberSettingNotify(){
        return getDb().getAllUnReadMsgCountGroupMemberSettingNotify();
    }
    public int getAllUnReadMsgCountByGroup(long groupId) {
        return getDb().getAllUnReadMsgCountByGroup(groupId);
    }

    public Cursor getAllGroupsCursor() {
        return getDb().getAllGroupsCursor();
    }
    public Cursor getAllGroupsOrderByOrg(){
        return getDb().getAllGroupsOrderByOrg();
    }
    public Cursor getGroupsByOrgId(long orgId){
        return getDb().getGroupsByOrgId(orgId);
    }

    public Cursor getGroupsByOrgIdOrderByCollate(long orgId){
        return getDb().getGroupsByOrgIdOrderByCollate(orgId);
    }

    public List<Group> getAllGroups() {
        Cursor cursor = getDb().getAllGroupsCursor();
        // The list is sized from getCount before the try block; the cursor is closed in finally
        // either way.
        ArrayList<Group> groupList = new ArrayList<Group>(cursor.getCount());
        try {
            while (cursor.moveToNext()) {
                groupList.add(Group.fromCursor(cursor));
            }
        } finally {
            cursor.close();
        }
        return groupList;
    }

    /**
     * get all groups with extra info such as the last msg and the message setting
     *
     * @param sortByOrg order groups by organization
     * @return groups, or null on failure
     */
    public List<Group> getAllGroupsWithExtraInfo(boolean sortByOrg) {
        // Groups come ordered by organization or in plain order; each one then gets its last
        // message and message setting attached.
        Cursor cursor;
        if (sortByOrg) {
            cursor=getDb().getAllGroupsOrderByOrg();
        }else {
            cursor=getDb().getAllGroupsCursor();
        }

        ArrayList<Group> groupList = new ArrayList<Group>(cursor.getCount());
        try {
            while (cursor.moveToNext()) {
                Group group = Group.fromCursor(cursor);
                group = setGroupWithExtraInfo(group);
                groupList.add(group);
            }
        } catch (Exception e){
            e.printStackTrace();
            // Any failure while attaching extra info drops the partial list and returns null, so
            // callers must handle null.
            return null;
            } finally {
            cursor.close();
        }
        return groupList;
    }
    /**
     * Returns null rather than an empty list when the cursor is null or has no rows.
     */
    public List<Group> getGroupListByOrgId(long orgId) {
        Cursor cursor = getGroupsByOrgId(orgId);
        if (null != cursor) {
            try {
                if (cursor.moveToFirst()) {
                    List<Group> list = new ArrayList<Group>();
                    do {
                        list.add(Group.fromCursor(cursor));
                    } while (cursor.moveToNext());
                    return list;
                }
            } finally {
                cursor.close();
            }
        }
        return null;
    }

    public List<Group> getGroupListByOrgIdOrderByCollate(long orgId){
        Cursor cursor = getGroupsByOrgIdOrderByCollate(orgId);
        if (null != cursor) {
            try {
                if (cursor.moveToFirst()) {
                    List<Group> list = new ArrayList<Group>();
                    do {
                        list.add(Group.fromCursor(cursor));
                    } while (cursor.moveToNext());
                    return list;
                }
            } finally {
                cursor.close();
            }
        }
        return null;
    }

    public Group setGroupWithExtraInfo(Group group) {
        if (group != null) {
            // Regular groups get their last chat message and the current user's message setting;
            // exceptions are only printed.
            if (!P2PGroup.isP2PGroup(group)) {
                try {
                    // get the last msg in current group
                    GroupChatMsg msg = getLastGroupChatMsg(group.getGroupID());
                    group.setLastMsg(msg);
                    // get the message setting info
                    GroupMember selfMember = getGroupMemberMetaById(YNoteApplication.getInstance()
                            .getUserId_2(), group.getGroupID());
                    // Without a member row for the current user the group's message setting is
                    // left as it was.
                    if (selfMember != null) {
                        group.setMessageSetting(selfMember.getMessageSetting());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // A P2P group is replaced by whatever P2PGroup.updateLastMsg returns, not updated
                // in place.
                group = P2PGroup.updateLastMsg(this);
            }
        }
        return group;
    }

    public int getAllGroupCount() {
        return getDb().getAllGroupCount();
    }

    public boolean insertOrUpdateGroupUserMeta(GroupUserMeta user) {
        YNoteDB db = getDb();
        boolean result = true;
        // The real-info row follows the user row: it is written when the state says it exists and
        // info is present, deleted when the state says it does not, and left alone for any other
        // state. A failed user row skips it and returns false.
        if (db.insertOrUpdateGroupUserMeta(user)) {
            if (user.getRealInfoState() == GroupUserMeta.REAL_INFO_EXIST
                    && user.getRealInfo() != null) {
                result = db.insertOrUpdateGroupUserRealInfo(user.getRealInfo());
            } else if (user.getRealInfoState() == GroupUserMeta.REAL_INFO_NOT_EXIST) {
                result = db.deleteGroupUserRealInfo(user.getUserID());
            }
        } else {
            result = false;
        }
        return result;
    }

    public GroupUserMeta getGroupUserMetaById(String userID) {
        YNoteDB db = getDb();
        // The real info is read separately and attached, possibly as null.
        GroupUserMeta user = db.getGroupUserMetaById(userID);
        if (user != null) {
            user.setRealInfo(db.getGroupUserRealInfoById(userID));
        }
        return user;
    }

    public String getGroupUserAliasName(String userId) {
        return getDb().getGroupUserAliasName(userId);
    }

    public List<GroupMemberViewData> getGroupMemberViewDataById(long groupId) {
        ArrayList<GroupMemberViewData> array = new ArrayList<GroupMemberViewData>();
        Cursor cursor = getDb().getGroupMemberViewDataById(groupId);
        try {
            while (cursor.moveToNext()) {
                GroupMemberViewData data = new GroupMemberViewData();
                // Each joined row is read twice, once as a member and once as a user, so the query
                // must return both sets of columns.
                data.member = GroupMember.fromCursor(cursor);
                data.user = GroupUserMeta.fromCursor(cursor);
                array.add(data);
            }
        } finally {
            cursor.close();
        }
        return array;
    }

    public List<GroupMemberViewData> getGroupMemberViewDataById(long groupId,boolean accepted) {
        ArrayList<GroupMemberViewData> array = new ArrayList<GroupMemberViewData>();
        Cursor cursor = getDb().getGroupMemberViewDataById(groupId,accepted);
        try {
            while (cursor.moveToNext()) {
                GroupMemberViewData data = new GroupMemberViewData();
                data.member = GroupMember.fromCursor(cursor);
                data.user = GroupUserMeta.fromCursor(cursor);
                array.add(data);
            }
        } finally {
            cursor.close();
        }
        return array;
    }

    /**
     * Loads the member rows of every group into memory.
     */
    public ArrayList<GroupMember> getAllGroupMember() {
        Cursor cursor = getDb().getAllGroupMemberMeta();
        ArrayList<GroupMember> memberList = new ArrayList<GroupMember>(cursor.getCount());
        try {
            while (cursor.moveToNext()) {
                memberList.add(GroupMember.fromCursor(cursor));
            }
        } finally {
            cursor.close();
        }
        return memberList;
    }

    public ArrayList<GroupMember> getAllGroupMemberByGroupId(long groupId,boolean accepted) {
        ArrayList<GroupMember> array = new ArrayList<GroupMember>();
        Cursor cursor = getAllGroupMemberMetasCursorByGroupId(groupId,accepted);
        try {
            while (cursor.moveToNext()) {
                array.add(GroupMember.fromCursor(cursor));
            }
        } finally {
            cursor.close();
        }
        return array;
    }

    public Cursor getAllGroupUserMetasCursor() {
        return getDb().getAllGroupUserMetasCursor();
    }

    public boolean insertOrUpdateGroupMemberMeta(GroupMember user) {
        return getDb().insertOrUpdateGroupMemberMeta(user);
    }

    public boolean deleteGroupMemberMeta(GroupMember user) {
        return getDb().deleteGroupMemberMeta(user);
    }

    public boolean deleteAllGroupMemberMetaByGroupId(long groupId,boolean accepted){
        return getDb().deleteAllGroupMemberMetaByGroupId(groupId,accepted);
    }

    public GroupMember getGroupMemberMetaById(String userID, long groupId) {
        return getDb().getGroupMemberMetaById(userID, groupId);
    }

    private Cursor getAllGroupMemberMetasCursorByGroupId(long groupId,boolean accepted) {
        return getDb().getAllGroupMemberMetasCursorByGroupId(groupId,accepted);
    }

    public boolean insertOrUpdateGroupChatMsg(GroupChatMsg msg) {
        boolean result = false;
        // Message types that GroupChatMsg does not support are not stored and report false.
        if (GroupChatMsg.isSupportType(msg)){
            result = getDb().insertOrUpdateGroupChatMsg(msg);
        }
        return result;
    }

    private boolean deleteGroupChatMsg(GroupChatMsg msg) {
        // special process for group image chat and group voice chat
        switch (msg.getType()) {
            case GroupChatMsg.TYPE_IMAGE:
            case GroupChatMsg.TYPE_VOICE: {
                // Image and voice messages own a cached file; when it exists it is deleted
                // together with its cache table entry, before the message row.
                File f = GroupChatMsg.CachedFileMsg.getFile(msg);
                if (f.exists()) {
                    FileUtils.deleteFile(f);
                    getDb().deleteCacheItem(GroupChatMsg.CachedFileMsg.getFileId(msg.getMsg()));
                }
                break;
            }
            default:
                break;
        }
        return getDb().deleteGroupChatMsg(msg);
    }

    public boolean insertOrUpdateP2PChatMsg(P2PChatMsg msg, boolean needUpdateUnReadCount) {
        boolean result = true;
        // A null session key stores nothing and returns false; otherwise the method returns true
        // regardless of what the database calls report.
        String sessionKey = msg.getSessionKey();
        if (sessionKey != null) {
            beginTransaction();
            try {
                boolean needUpdate = false; // the session need be updated
                if (getDb().insertOrUpdateP2PChatMsg(msg)) {
                    P2PSessionEntryItem item = getDb().getP2PSessionEntryItem(
                            sessionKey);
                    if (item != null) {
                        // The session entry is refreshed only for a message newer than the one it
                        // shows, e.g. entry time 1000 and message time 1100 refreshes it while 900
                        // or 1000 leaves it; a missing entry is always created.
                        if (item.messageTime < msg.getMsgTime()) {
                            needUpdate = true;
                        }
                    } else {
                        needUpdate = true;
                        item = new P2PSessionEntryItem();
                        item.sessionID = sessionKey;
                    }

                    if (needUpdate) {
                        item.message = P2PChatMsg.getReadbleMsg(msg);
                        item.messageTime = msg.getMsgTime();
                        // The session shows the other party: the target user for the current
                        // user's own messages, the sender otherwise.
                        item.showedUser = msg.isMyMsg() ? msg.getTargetUser()
                                : msg.getUser();
                        // count as unread only when the msg is not from current user
                        boolean isUnread = needUpdateUnReadCount && !msg.isMyMsg();
                        // A message counts as unread only when the caller asks for unread counting
                        // and the message was not sent by the current user.
                        if (isUnread) {
                            item.unReadCount = item.unReadCount + 1;
                        }
                        getDb().insertOrUpdateP2PSessionEntryItem(item);
                        // An unread message updates the P2P group entry with an unread flag;
                        // otherwise only its last message is refreshed.
                        if (isUnread) { // update in p2p group entry
                            P2PGroup.update(this, true);
                        } else {
                            P2PGroup.updateLastMsg(this);
                        }
                    }
                }
                // The transaction is marked successful even when the message insert reported
                // false.
                setTransactionSuccessful();
            } finally {
                endTransaction();
            }

        } else {
            result = false;
        }
        return result;
    }

    public P2PChatMsg getP2PChatMsgById(String sessionKey, long msgId) {
        Cursor cursor = getDb().getP2PChatMsgById(sessionKey, msgId);
        P2PChatMsg msg = null;
        if (cursor != null) {
            try {
                if (cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        msg = P2PChatMsg.fromCursor(cursor);
                        // Image and voice messages with an existing cached file refresh their
                        // cache entry under an id built from the message, message id and session
                        // key, with the file length.
                        switch (msg.getType()) {
                            case P2PChatMsg.TYPE_IMAGE:
                            case P2PChatMsg.TYPE_VOICE: {
                                File cachedFile = P2PChatMsg.CachedFileMsg
                                        .getFile(msg);
                                if (cachedFile.exists()) {
                                    getCacheManager().touchCacheItem(P2PChatMsg.CachedFileMsg.getFileIdWithMsgId(msg.getMsg(),
                                            msg.getMsgID(), msg.getSessionKey()),
                                            DataSchema.CACHE_TABLE.TYPE_P2P_CHAT_MSG, cachedFile.length());
                                }
                                break;
                            }
                            default:
                                break;
                        }
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return msg;
    }

    public boolean hasP2PChatMsg(P2PChatMsg msg) {
        P2PChatMsg existMsg = getP2PChatMsgById(msg.getSessionKey(), msg.getMsgID());
        // Presence is checked through getP2PChatMsgById, which also touches the cached file entry
        // as a side effect.
        return existMsg == null ? false : true;
    }

    public int getP2PChatMsgCount() {
        return getDb().getP2PChatMsgCount();
    }

    public P2PSessionEntryItem getP2PSessionEntryItem(String sessionKey) {
        return getDb().getP2PSessionEntryItem(sessionKey);
    }

    public P2PSessionEntryItem clearUnReadP2PMsg(String sessionKey) {
        return getDb().clearUnReadP2PMsg(sessionKey);
    }

    public Cursor getAllP2PSessionsOrderByTime() {
        return getDb().getAllP2PSessionsOrderByTime();
    }

    public P2PChatMsg getLastP2PChatMsgOrderByTime() {
        return getDb().getLastP2PChatMsgOrderByTime();
    }

    public int getP2PChatSessionCount() {
        return getDb().getP2PChatSessionCount();
    }

    public int getAllUnReadP2PMsgCount() {
        return getDb().getAllUnReadP2PMsgCount();
    }

    public int getAllUnReadP2PSessionCount() {
        return getDb().getAllUnReadP2PSessionCount();
    }

    public boolean deleteAllGroup(boolean includeP2PGroup) {
        return getDb().deleteAllGroup(includeP2PGroup);
    }

    // not read cache file, only touch the cache item if the cache file exists
    public GroupChatMsg getGroupChatMsgById(long groupId, long msgId) {
        GroupChatMsg msg = getDb().getGroupChatMsgById(groupId, msgId);
        if (msg != null) {
            // The message comes from the database; cached media files are only touched, never
            // read, e.g. an image message whose file is on disk refreshes that file's cache entry
            // with its length.
            switch (msg.getType()) {
                case GroupChatMsg.TYPE_IMAGE:
                case GroupChatMsg.TYPE_VOICE: {
                    File cachedFile = GroupChatMsg.CachedFileMsg.getFile(msg);
                    if (cachedFile.exists()) {
                        getCacheManager().touchCacheItem(GroupChatMsg.CachedFileMsg.getFileIdWithMsgId(msg.getMsg(),
                                msg.getMsgID(), msg.getGroupID()),
                                DataSchema.CACHE_TABLE.TYPE_GROUP_CHAT_MSG, cachedFile.length());
                    }
                    break;
                }
                case GroupChatMsg.TYPE_GROUPNOTE: {
                    // Group-note messages keep a thumbnail file keyed by the message content and
                    // id.
                    File cachedFile = GroupChatMsg.GroupNoteMsg.getFile(msg.getMsg());
                    if (cachedFile.exists()) {
                        getCacheManager().touchCacheItem(GroupChatMsg.GroupNoteMsg.getThumbnailIdWithMsgId(msg.getMsg(),
                                msg.getMsgID()), DataSchema.CACHE_TABLE.TYPE_GROUP_CHAT_MSG, cachedFile.length());
                    }
                    break;
                }
                default:
                    break;
            }
        }
        return msg;
    }

    public boolean hasGroupChatMsg(long groupId, long msgId) {
        // Unlike getGroupChatMsgById, this check touches no cache entry.
        GroupChatMsg msg = getDb().getGroupChatMsgById(groupId, msgId);
        return msg == null ? false : true;
    }

    public GroupChatMsg getLastGroupChatMsg(long groupId) {
        return getDb().getLastGroupChatMsg(groupId);
    }

    /**
     * Messages sent by the current application user are excluded.
     */
    public GroupChatMsg getLastGroupChatMsgNotFromCurrentUser(long groupId) {
        GroupChatMsg msg = getDb().getLastGroupChatMsgNotFromCurrentUser(groupId,
                mYNote.getUserId_2());
        return msg;
    }

    public boolean hasCachedGroupChatMsgInGroup(long groupId) {
        // Counts cached messages only, so a group without any returns false.
        return (getDb().getGroupChatMsgCountByGroupId(groupId) > 0) ? true : false;
    }

    public boolean hasCachedGroupPersonalNotificationCount() {
        return (getDb().getCachedGroupPersonalNotificationCount() > 0) ? true : false;
    }

    public boolean hasCachedGroupNotificationCount() {
        return (getDb().getCachedGroupNotificationCount() > 0) ? true : false;
    }

    public boolean hasCachedGroupTaskNotificationCount(){
        return getDb().getCachedGroupTaskNotificationCount() > 0;
    }

    public Cursor getRecentGroupChatMsgsCursorByGroupId(long groupId, long lastMsgId,
                                                        int limit) {
        return getDb().getRecentGroupChatMsgsCursorByGroupId(groupId, lastMsgId, limit);
    }

    public Cursor getLaterGroupChatMsgsCursorByGroupId(long groupId, long lastMsgId,
                                                       int limit) {
        return getDb().getLaterGroupChatMsgsCursorByGroupId(groupId, lastMsgId, limit);
    }

    public Cursor getRecentP2PChatMsgsCursorBySession(String sessionKey, long lastMsgId,
                                                      int limit) {
        return getDb().getRecentP2PChatMsgsCursorBySession(sessionKey, lastMsgId, limit);
    }

    public Cursor getNotFullGroupChatMsgsCursorByGroupId(long groupId) {
        return getDb().getNotFullGroupChatMsgsCursorByGroupId(groupId);
    }

    /*-----------------------------------------------Group file comment data ------------------------------------------------*/
    public boolean insertOrUpdateGroupFileComment(GroupFileComment comment) {
        return getDb().insertOrUpdateGroupFileComment(comment);
    }

    public boolean deleteGroupFileCommentByFileID(long fileId) {
        return getDb().deleteGroupFileCommentByFileID(fileId);
    }

    public GroupFileComment getGroupFileCommentById(long commentId) {
        return getDb().getGroupFileCommentById(commentId);
    }

    public Cursor getAllGroupFileCommentsCursorByFileId(long fileId) {
        return getDb().getAllGroupFileCommentsCursorByFileId(fileId);
    }

    public int getGroupFileCommentCountByFileId(long fileId) {
        return getDb().getGroupFileCommentCountByFileId(fileId);
    }

    /*-----------------------------------------------Group notification data----------------------------------------------*/
    public boolean insertOrUpdateGroupNotification(
            GroupNotification notification) {
        return getDb().insertOrUpdateGroupNotification(notification);
    }

    /**
     * Used only while deleting a whole group.
     */
    private boolean deleteGroupNotification(GroupNotification notification) {
        return getDb().deleteGroupNotification(notification);
    }

    public boolean clearGroupNotification() {
        return getDb().clearGroupNotification();
    }

    public List<GroupNotification> getGroupNotificationNewest(int limit) {
        return getDb().getGroupNotificationNewest(limit);
    }

    public boolean hasGroupNotification(String id) {
        return getDb().getGroupNotificationById(id) == null ? false : true;
    }

    public boolean insertOrUpdateGroupPersonalNotification(
            GroupPersonalNotification notification) {
        return getDb().insertOrUpdateGroupPersonalNotification(notification);
    }

    public boolean clearGroupPersonalNotification() {
        return getDb().clearGroupPersonalNotification();
    }

    public List<GroupPersonalNotification> getGroupPersonalNotificationNewest(int limit) {
        return getDb().getGroupPersonalNotificationNewest(limit);
    }

    public boolean hasGroupPersonalNotification(String id) {
        return getDb().getGroupPersonalNotificationById(id) == null ? false : true;
    }

    public boolean insertOrUpdateGroupTaskNotification(GroupTaskNotification notification) {
        return getDb().insertOrUpdateGroupTaskNotification(notification);
    }

    public boolean clearGroupTaskNotification() {
        return getDb().clearGroupTaskNotification();
    }

    public List<GroupTaskNotification> getGroupTaskNotificationNewest(int limit) {
        return getDb().getGroupTaskNotificationNewest(limit);
    }

    public boolean hasGroupTaskNotification(String id) {
        return getDb().getGroupTaskNotificationById(id) == null ? false : true;
    }
    /*-----------------------------------------------Group file data----------------------------------------------*/
    public boolean insertOrUpdateGroupFileMeta(GroupFileMeta groupFileMeta) {
        return getDb().insertOrUpdateGroupFileMeta(groupFileMeta);
    }

    /**
     * Just delete groupfilemeta with dealing with the group directory dirty index num
     *
     * @param fileMeta group filemeta
     * @return delete succeed or not
     */
    public boolean deleteGroupFile(GroupFileMeta fileMeta) {
        // Cache files go first: the versioned file, its .tmp sibling, and for image files that are
        // not directories also the icon and the thumbnail; an IOException skips the rest of these
        // but not the database delete.
        try {
            getGroupFileCache().deleteCacheItem(fileMeta.genRelativePath());
            String tempCacheFileName = getGroupFileCache().getAbsolutePath(fileMeta.genRelativePath()) +
                    ".tmp";
            FileUtils.deleteFile(tempCacheFileName);
            if(!fileMeta.isDir() && FileUtils.isImage(fileMeta.getFileName())) {
                String cacheFileName = getGroupFileCache().getAbsolutePath(
                        GroupImageFileMetaUtil.genIconRelativePath(fileMeta));
                FileUtils.deleteFile(cacheFileName);
                cacheFileName = getGroupFileCache().getAbsolutePath(
                        GroupImageFileMetaUtil.genThumbnailRelativePath(fileMeta));
                FileUtils.deleteFile(cacheFileName);
            }
        } catch (IOException e) {
            L.w(this, "Failed to delete cache for file " + fileMeta);
        }
        boolean result = true;
        long id = fileMeta.getFileID();
        try {
            // The row delete and the dirty count update on ancestor directories succeed or roll
            // back together.
            beginTransaction();
            result = getDb().deleteGroupFile(fileMeta);
            if (result) {
                result = result & updateGroupDirectoryDirtyIndexNum(
                        fileMeta.getParentID(), -fileMeta.getDirtyNoteIndexNum());
            }
            if (result) {
                setTransactionSuccessful();
            }
        } finally {
            endTransaction();
        }

        // If GroupFile not exist, Delete comment
        if (!getDb().hasGroupFileMeta(id)) {
            // Comments are keyed by file id alone, so they are dropped only when no meta with this
            // id remains after the delete.
            deleteGroupFileCommentByFileID(id);
        }
        return result;
    }

    /**
     * Walks the directory tree depth first: a subdirectory row is deleted directly in the database
     * before its contents, while files go through deleteGroupFile so their caches, dirty counts
     * and comments are handled.
     */
    public void deleteGroupFilesInDir(long groupId, long fileId) {
        YNoteDB db = getDb();
        Cursor cursor = db.getSubGroupFileMetaCursorByDirId(groupId, fileId);
        if (cursor.moveToFirst()) {
            do {
                GroupFileMeta meta = getSimpleGroupFileMetafromCursor(cursor);
                if (meta.isDir()) {
                    long newFileId = meta.getFileID();
                    db.deleteGroupFile(meta);
                    deleteGroupFilesInDir(groupId, newFileId);
                } else {
                    deleteGroupFile(meta);
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Fills only id, group, name, version and directory flag; every other field keeps whatever the
     * GroupFileMeta constructor sets.
     */
    private GroupFileMeta getSimpleGroupFileMetafromCursor(Cursor cursor) {
        CursorHelper cursorHelper = new CursorHelper(cursor);
        GroupFileMeta fileMeta = new GroupFileMeta();
        fileMeta.setFileID(cursorHelper.getLong("_id"));
        fileMeta.setGroupID(cursorHelper.getLong("group_id"));
        fileMeta.setFileName(cursorHelper.getString("filename"));
        fileMeta.setVersion(cursorHelper.getInt("version"));
        fileMeta.setDir(cursorHelper.getBoolean("directory"));
        return fileMeta;
    }

    public GroupFileMeta getRootGroupFileMetaByGroupId(long groupId) {
        return getDb().getRootGroupFileMetaByGroupId(groupId);
    }

    public GroupFileMeta getGroupFileMetaById(long fileId, int version) {
        return getDb().getGroupFileMetaById(fileId, version);
    }

    public GroupFileMeta getGroupFileMetaById(long fileId) {
        return getDb().getGroupFileMetaById(fileId);
    }

    public Cursor listGroupFileMetasById(long fileId) {
        return getDb().listGroupFileMetasById(fileId);
    }

    public Cursor listGroupPublishedFileMetasDSCById(long fileId) {
        return getDb().listGroupPublishedFileMetasDSCById(fileId);
    }

    public GroupFile getGroupFile(GroupFileMeta meta) {
        GroupFile file = new GroupFile(meta);
        // A file not in the cache yields null; a cached one refreshes its entry under the
        // versioned file id with its length.
        if (getGroupFileCache().exist(file.getRelativePath())) {
            getCacheManager().touchCacheItem(meta.getFileIDWithVersion(), DataSchema.CACHE_TABLE.TYPE_GROUP_FILE,
                                              file.getLength());
        } else {
            file = null;
        }
        return file;
    }

    public int getGroupFilesCountInDir(long groupId, long dirId) {
        return getDb().getGroupFilesCountInDir(groupId, dirId);
    }

    /**
     * Walks parent ids upward while they are positive; any ancestor without a row marks the file
     * removed, e.g. parents 5 then 3 then 0 with 3 absent returns true.
     */
    public boolean isRemovedGroupFile(GroupFileMeta groupFile) {
        boolean removed = false;
        long parentID = groupFile.getParentID();
        while (parentID > 0) {
            GroupFileMeta dir = getGroupFileMetaById(parentID);
            if (dir == null) {
                removed = true;
                break;
            }
            parentID = dir.getParentID();
        }
        return removed;
    }

    /**
     * Notes are deleted one by one through deleteGroupNoteById, which also clears their caches and
     * recounts the notebook; the result is true only if every delete succeeds.
     */
    private boolean deleteGroupNotesInNoteBook(String groupNotebookId) {
        boolean result = true;
        Cursor groupNoteCursor = getDb().getGroupNoteByNoteBook(groupNotebookId);
        try {
            while (groupNoteCursor.moveToNext()) {
                GroupNoteMeta meta = GroupNoteMeta.fromCursor(groupNoteCursor);
                // Non-short-circuit & keeps deleting the remaining notes after a failure.
                result = result & deleteGroupNoteById(meta.getNoteId(), meta.getVersion());
            }
        } finally {
            groupNoteCursor.close();
        }
        return result;
    }

    /**
     * Deletes each notebook of the group with its notes; a failure does not stop the loop.
     */
    private boolean deleteGroupNoteBooksInGroup(long groupId){
        boolean result=true;
        Cursor groupNoteBooksCursor =getDb().getAllGroupNoteBooksCursorByGroupId(groupId);
        try {
            while (groupNoteBooksCursor.moveToNext()) {
                GroupNoteBook groupNoteBook=GroupNoteBook.fromCursor(groupNoteBooksCursor);
                result = result & deleteGroupNoteBook(groupNoteBook);

            }
        } finally {
            groupNoteBooksCursor.close();
        }
        return result;
    }

    /**
     * Each file goes through deleteGroupFile, so its cache, dirty counts and comments are handled
     * too.
     */
    private boolean deleteGroupFilesInGroup(long groupId) {
        boolean succeed = true;

        Cursor groupFilesCursor = getDb().getAllGroupFileMetaCursorByGroupId(groupId);
        try {
            while (groupFilesCursor.moveToNext()) {
                GroupFileMeta fileMeta = GroupFileMeta.fromCursor(groupFilesCursor);
                succeed = succeed & deleteGroupFile(fileMeta);
            }
        } finally {
            groupFilesCursor.close();
        }
        return succeed;
    }

    /**
     * Message rows go through deleteGroupChatMsg so cached image and voice files are removed with
     * them.
     */
    private boolean deleteGroupChatMsgInGroup(long groupId) {
        boolean succeed = true;

        Cursor groupChatCursor = getDb().getAllGroupChatMsgsCursorByGroupId(groupId);
        try {
            while (groupChatCursor.moveToNext()) {
                GroupChatMsg chatMsg = GroupChatMsg.fromCursor(groupChatCursor);
                succeed = succeed & deleteGroupChatMsg(chatMsg);
            }
        } finally {
            groupChatCursor.close();
        }
        return succeed;
    }

    private boolean deleteGroupNotificationInGroup(long groupId) {
        boolean succeed = true;

        Cursor groupNotificationCursor = getDb().getAllGroupNotificationCursorByGroupId(groupId);
        try {
            while (groupNotificationCursor.moveToNext()) {
                GroupNotification notification = GroupNotification.fromCursor(
                        groupNotificationCursor);
                succeed = succeed & deleteGroupNotification(notification);
            }
        } finally {
            groupNotificationCursor.close();
        }
        return succeed;
    }

    /**
     * Each row is read as a GroupMember and deleted individually; a failure does not stop the
     * loop.
     */
    private boolean deleteGroupMembersInGroup(long groupId) {
        boolean succeed = true;

        Cursor groupMembersCursor = getDb().getAllGroupMemberMetasCursorByGroupId(groupId);
        try {
            while (groupMembersCursor.moveToNext()) {
                GroupMember chatMsg = GroupMember.fromCursor(groupMembersCursor);
                succeed = succeed & deleteGroupMemberMeta(chatMsg);
            }
        } finally {
            groupMembersCursor.close();
        }
        return succeed;
    }

    public boolean deletePublishedGroupNoteById(long noteId) {
        // Resources are stored under the note id as a string, so the numeric id is converted to
        // look them up.
        List<BaseResourceMeta> resourceMetas = getResourceMetasByNoteId(String.valueOf(noteId));
        if (resourceMetas != null && resourceMetas.size() > 0) {
            for (BaseResourceMeta resourceMeta : resourceMetas) {
                resourceMeta.remove(this);
            }
        }
        Cursor publishedGroupFileCursor = null;
        try {
            // The cache of every published version is removed before one delete of all rows for
            // the note id.
            publishedGroupFileCursor = listGroupPublishedFileMetasDSCById(noteId);
            if (publishedGroupFileCursor != null) {
                if (publishedGroupFileCursor.moveToFirst()) {
                    do {
                        GroupNoteMeta meta = GroupNoteMeta.fromCursor(publishedGroupFileCursor);
                        getGroupNoteCache().deleteNote(meta);
                    } while (publishedGroupFileCursor.moveToNext());
                }
            }
        } catch (IOException e) {
            L.w(this, "Failed to delete cache for note " + noteId);
        } finally {
            if (publishedGroupFileCursor != null) {
                publishedGroupFileCursor.close();
            }
        }
        return getDb().deleteGroupNoteById(String.valueOf(noteId));
    }

    public boolean deleteGroupNoteById(long noteId) {
        List<BaseResourceMeta> resourceMetas = getResourceMetasByNoteId(String.valueOf(noteId));
        if (resourceMetas != null && resourceMetas.size() > 0) {
            for (BaseResourceMeta resourceMeta : resourceMetas) {
                resourceMeta.remove(this);
            }
        }
        Cursor groupFileCursor = null;
        try {
            // Same as the published variant, but iterates every stored version of the note.
            groupFileCursor = listGroupFileMetasById(noteId);
            if (groupFileCursor != null) {
                if (groupFileCursor.moveToFirst()) {
                    do {
                        GroupNoteMeta meta = GroupNoteMeta.fromCursor(groupFileCursor);
                        getGroupNoteCache().deleteNote(meta);
                    } while (groupFileCursor.moveToNext());
                }
            }
        } catch (IOException e) {
            L.w(this, "Failed to delete cache for note " + noteId);
        } finally {
            if (groupFileCursor != null) {
                groupFileCursor.close();
            }
        }
        return getDb().deleteGroupNoteById(String.valueOf(noteId));
    }

    public boolean deleteGroupNoteById(String noteId, int version) {
        boolean result = true;

        // The lookup includes deleted rows, so an already deleted version is still purged.
        GroupNoteMeta noteMeta = getDb().getGroupNoteMetaByIdWithDeleted(noteId, version);
        if (noteMeta != null) {
            try {
                getGroupNoteCache().deleteNote(noteMeta);
            } catch (IOException e) {
                L.w(this, "Failed to delete cache for note " + noteMeta);
            }

            // The notebook is recounted only after the row delete succeeds.
            if (!(getDb().deleteGroupNoteMeta(noteMeta) && adjustGroupNoteBookCount(noteMeta.getNoteBook()))) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Group counterpart of adjustNoteBookCount; a null id or a notebook without a row counts as
     * success.
     */
    private boolean adjustGroupNoteBookCount(String noteBookId) {
        boolean succeeded = true;
        if (noteBookId != null) {
            GroupNoteBook nb = getGroupNoteBookById(noteBookId);
            succeeded = adjustGroupNoteBookCount(nb);
        }

        return succeeded;
    }

    private boolean adjustGroupNoteBookCount(GroupNoteBook noteBook) {
        boolean succeeded = true;

        if (noteBook != null) {
            int notesInNoteBook = getDb().getGroupNotesCountInNotebook(noteBook.getNoteBookId());
            noteBook.setNoteNumber(notesInNoteBook);
            succeeded = insertOrUpdateGroupNoteBookMeta(noteBook);
        }

        return succeeded;
    }

    /**
     * get editornote cache dir
     *
     * @param rootId noteId
     * @return cache dir
     */
    public String getEditorNoteCache(String rootId) {
        // The trailing separator makes the path a directory; it is created when absent and
        // returned either way.
        String dir = getEditorNoteCache().getAbsolutePath(rootId + File.separatorChar);
        File dfFile = new File(dir);
        if (!dfFile.exists()) {
            dfFile.mkdirs();
        }

        return dir;
    }

    /**
     * Delete EditorNoteCache
     *
     * @param rootId noteId
     */
    private void deleteEditorNoteCache(String rootId) {
        String dir = getEditorNoteCache().getAbsolutePath(rootId + File.separatorChar);
        // Uses the same per-note directory as getEditorNoteCache but does not create it.
        FileUtils.deleteDirFiles(dir);
    }

    /**
     * Reads all rows into memory and closes the cursor.
     */
    public List<GroupSearchHistroy> getAllGroupSearchHistroy() {
        Cursor cursor = getDb().getAllGroupSearchHistroy();
        List<GroupSearchHistroy> result = new ArrayList<GroupSearchHistroy>(cursor.getCount());
        try {
            while (cursor.moveToNext()) {
                result.add(GroupSearchHistroy.fromCursor(cursor));
            }
        } finally {
            cursor.close();
        }
        return result;
    }


    public boolean checkIsLastestVersionInDb(GroupFileMeta groupFileMeta) {
        Cursor cursor = listGroupPublishedFileMetasDSCById(groupFileMeta.getFileID());
        try {
            // check the latest version in database
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    GroupNoteMeta serverMeta = GroupNoteMeta.fromCursor(cursor);
                    // The cursor's first row is taken as the newest published version; a version
                    // below 2, e.g. 1, counts as latest.
                    if (serverMeta.getVersion() < 2) {
                        return true;
                    }
                }
            }
        }  finally {
            cursor.close();
        }
        return false;
    }

    public boolean insertOrUpdateGroupPushCancelEntity(GroupPushCancelEntity entity) {
        boolean result = false;
        long key = entity.getGroupId();
        boolean insert = true;

        GroupPushCancelEntity oriEntity = getGroupPushCancelEntityById(key);
        if (oriEntity != null) {
            // A stored entry with an equal or newer last-read time wins, e.g. stored 500 and new
            // 500 returns false without writing, while new 600 is written.
            if (entity.getLastReadTime() <= oriEntity.getLastReadTime()) {
                insert = false;
            }
        }

        if (insert) {
            result = getDb().insertOrUpdateGroupPushCancelEntity(entity);
        } else {
            result = false;
        }
        return result;
    }

    private void deleteGroupPushCancelEntity(long groupId) {
        getDb().deleteGroupPushCancelEntity(groupId);
    }

    private void deleteGroupTaskInGroup(long groupId) { getDb().deleteGroupTaskInGroup(groupId); }

    public Cursor getAllGroupPushCancelEntity() {
        return getDb().getAllGroupPushCancelEntity();
    }

    public Cursor getAllGroupPushCancelEntityByDirty(boolean isDirty) {
        return getDb().getAllGroupPushCancelEntityByDirty(isDirty);
    }

    private GroupPushCancelEntity getGroupPushCancelEntityById(long groupId) {
        return getDb().getGroupPushCancelEntityById(groupId);
    }

    public void clearAllDirtyGroupPushCancelEntity() {
        getDb().clearAllDirtyGroupPushCancelEntity();
    }

    public void updateGroupUnReadMsg(String userId) {
        getDb().updateGroupUnReadMsg(userId);
    }


    public boolean isUnReadMsgInGroup(GroupChatMsg msg) {
        // A null message is never unread; otherwise the database decides from the group id and
        // message time.
        return (msg != null
                && !getDb().isReadMsgOrNotification(msg.getGroupID(), msg.getMsgTime()));
    }

    public boolean isUnReadP2PMsg(P2PChatMsg msg) {
        // Any non-null message counts as unread; no database lookup is made.
        return (msg != null);
    }

    /**
     * Uses the fixed id -2 for the read check; updateGroupUnReadNotificationCount reads its entry
     * under the same id.
     */
    public boolean isUnReadNotification(long modifyTime) {
        return !(getDb().isReadMsgOrNotification(
                -2L, modifyTime)
        );
    }

    /**
     * Same check under the fixed id -1, which updateGroupUnReadPersonalNotificationCount also
     * reads.
     */
    public boolean isUnReadPersonalNotification(long modifyTime) {
        return !(getDb().isReadMsgOrNotification(
                -1L, modifyTime)
        );
    }

    /**
     * Same check under the fixed id -3.
     */
    public boolean isUnReadTaskNotification(long modifyTime) {
        return !(getDb().isReadMsgOrNotification(
                -3L, modifyTime)
        );
    }

    public void updateGroupUnReadNotificationCount() {
        // Without a stored entry for id -2 the application's count is left unchanged; otherwise
        // the database counts notifications relative to the stored last-read time.
        GroupPushCancelEntity entity = getGroupPushCancelEntityById(
                -2L);
        if (entity != null) {
            int unReadCount =getDb().getGroupUnReadNotificationCount(entity.getLastReadTime());
            mYNote.setUnreadGroupNotification(unReadCount);
        }
    }

    public void updateGroupUnReadPersonalNotificationCount() {
        GroupPushCancelEntity entity = getGroupPushCancelEntityById(
                -1L);
        if (entity != null) {
            int unReadCount = getDb().getGroupUnReadPersonalNotificationCount(
                    entity.getLastReadTime());
            mYNote.setUnreadGroupPersonalNotification(unReadCount);
        }
    }

    public List<BaseResourceMeta> getResourceMetasNeedClean() {
        return getDb().getResourcesNeedClean();
    }

    public List<GroupChatMsg> getGroupChatCacheNeedClean() {
        return getDb().getGroupChatCacheNeedClean();
    }

    public List<GroupFileMeta> getGroupFileCacheNeedClean() {
        return getDb().getGroupFileCacheNeedClean();
    }

    public NosUploadMeta getNosUploadMeta(String targetId, int version) {
        return getDb().getNosUploadMeta(targetId, version);
    }

    public boolean insertOrUpdateNosUploadMeta(NosUploadMeta meta) {
        return getDb().insertOrUpdateNosUploadMeta(meta);
    }

    public boolean deleteNostUploadMeta(NosUploadMeta meta) {
        return getDb().deleteNostUploadMeta(meta);
    }

    public List<NosUploadMeta> getAllNosUploadMeta() {
        return getDb().getAllNosUploadMeta();
    }

    public boolean insertOrUpdateAccount(AccountData accountData) {
        // Account rows go to the common database, which switchUser does not replace.
        return getCommonDB().insertOrUpdateAccount(accountData);
    }

    public void clearTokenAndCookieByUserId(String userId) {
        getCommonDB().clearTokenAndCookieByUserId(userId);
    }

    public boolean hasMemoUser() {
        return getCommonDB().hasMemoUser();
    }

    public boolean deleteBindAccount(String userIds) {
        return getCommonDB().deleteBind(userIds);
    }

    public boolean insertOrUpdateBindAccount(String userIds) {
        return getCommonDB().insertOrUpdateBind(userIds);
    }

    public ArrayList<BindTeamData> getAllBindAccount() {
        return getCommonDB().getAllBindUser();
    }

    public AccountData getAccountByUserId(String userId) {
        return getCommonDB().getAccountByUserId(userId);
    }

    public boolean deleteAccountByUserId(String userId) {
        return getCommonDB().deleteAccountByUserId(userId);
    }

    public List<AccountData> getAllLoginAccountByTime() {
        return getCommonDB().getAllLoginUserByTime();
    }

    public boolean insertOrUpdateOrganization(Organization org) {
        return getDb().insertOrUpdateOrganization(org);
    }

    public boolean deleteOrganization(Organization org) {
        return getDb().deleteOrganization(org);
    }

    public Organization getOrgById(long orgId) {
        return getDb().getOrgById(orgId);
    }

    public List<Organization> getSortedEeOrgs() {
        return getDb().getSortedEeOrgs();
    }

    public List<Organization> getSortedFreeOrgs() {
        return getDb().getSortedFreeOrgs();
    }

    public List<Organization> getSortedOrgs() {
        return getDb().getSortedOrgs();
    }

    public Cursor getAllOrgsCursor() {
        return getDb().getAllOrgsCursor();
    }

    public List<Organization> getAllOrgs() {
        Cursor cursor = getDb().getAllOrgsCursor();
        List<Organization> orgs = new ArrayList<Organization>();
        try {
            if (cursor.moveToFirst()) {
                do {
                    Organization org = Organization.fromCursor(cursor);
                    // Rows that Organization.fromCursor returns as null are skipped.
                    if (org != null) {
                        orgs.add(org);
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }
        return orgs;
    }

    public int getAllOrgCount() {
        return getDb().getAllOrgCount();
    }

    public Cursor getAllOrgMember() {
        return getDb().getAllOrgMember();
    }

    //----------------------Ydoc Data---------------------//
    public Cursor getYDocEntriesByParentId(String parentId, int limits) {
        return getDb().getYdocEntriesByParentId(parentId, limits);
    }

    public Cursor getYDocEntriesByParentId(String parentId, int limits, String... excludes) {
        return getDb().getYdocEntriesByParentId(parentId, limits, excludes);
    }

    public Cursor getYDocEntriesByParentIdSortByTitle(String parentId, int limits) {
        return getDb().getYdocEntriesByParentIdSortByTitle(parentId, limits);
    }

    public Cursor getYDocEntriesByParentIdSortByCreateTime(String parentId, int limits) {
        return getDb().getYdocEntriesByParentIdSortByCreateTime(parentId, limits);
    }

    public Cursor getYdocNonDirtyEntriesByParentId(String parentId, int limits) {
        return getDb().getYdocNonDirtyEntriesByParentId(parentId, limits);
    }

    public Cursor getYDocLastestEntry(int limits) {
        return getDb().getYDocLastestEntries(limits);
    }

    /**
     * Returns the first matching row or null, closing the cursor.
     */
    public YDocEntryMeta getYDocEntryById(String id) {
        Cursor cursor = getDb().getYDocEntryById(id);
        YDocEntryMeta entry = null;
        try {
            if (cursor.moveToFirst()) {
                entry = YDocEntryMeta.fromCursor(cursor);
            }
        } finally {
            cursor.close();
        }

        return entry;
    }

    public Cursor getYDocEntryByIdSet(String[] ids) {
        return getDb().getYDocEntryByIdSet(ids);
    }

    public YDocEntryMeta getYDocEntryByTitle(String parentId, String title) {
        // A null parent means the root directory; the id dummy_headline_id queries the latest
        // entries by title instead of one folder.
        if (parentId == null) {
            parentId = YdocUtils.getRootDirID();
        }

        Cursor cursor;
        if ("dummy_headline_id".equals(parentId)) {
            cursor = getDb().getYDocLastestEntryByTitle(title);
        } else {
            cursor = getDb().getYDocEntryByTitle(parentId, title);
        }
        YDocEntryMeta entry = null;
        try {
            if (cursor.moveToFirst()) {
                entry = YDocEntryMeta.fromCursor(cursor);
            }
        } finally {
            cursor.close();
        }

        return entry;
    }

    public Cursor getYdocFolderEntriesByParentId(String parentId, int limits, String... excludes) {
        return getDb().getYdocFolderEntriesByParentId(parentId, limits, excludes);
    }

    public Cursor getYdocSpecialFolderEntriesByParentId(String parentId, int limits, String... includes) {
        return getDb().getYdocSpecialFolderEntriesByParentId(parentId, limits, includes);
    }

    public Cursor getYdocFolderEntriesByParentId(String... parentId) {
        return getDb().getYDocFolderEntriesByParentId(parentId);
    }

    public Cursor getYdocFavoriteEntries(int limits) {
        return getDb().getYDocFavoriteEntries(limits);
    }

    public Cursor getYdocFavoriteEntriesSortByTitle(int limits) {
        return getDb().getYDocFavoriteEntriesSortByTitle(limits);
    }

    public Cursor getYDocFavoriteEntriesSortByCreateTime(int limits) {
        return getDb().getYDocFavoriteEntriesSortByCreateTime(limits);
    }

    public Cursor getYDocSearchFavoriteEntries(String keyword) {
        return getDb().getYDocSearchFavoriteEntries(keyword);
    }

    public Cursor getYDocSearchEntriesByParentId(String keyword, String... parentId) {
        return getDb().getYDocSearchEntriesByParentId(keyword, parentId);
    }

    public Cursor getYdocEntriesByTagId(String tagId) {
        // Tag queries go through a new TagAccessor on each call.
        return getTagAccessor().getYDocEntriesByTagId(tagId);
    }

    public Cursor getYdocEntriesByTagIdSortByTitle(String tagId) {
        return getTagAccessor().getYDocEntriesByTagIdSortByTitle(tagId);
    }

    public Cursor getYdocEntriesByTagIdSortByCreateTime(String tagId) {
        return getTagAccessor().getYDocEntriesByTagIdSortByCreateTime(tagId);
    }

    public List<NoteBook> listDirtyNoteBookOrderByLevel() {
        return getDb().listDirtyNoteBookOrderByLevel();
    }

    public List<NoteBook> listOfflineNoteBookOrderByLevel() {
        return getDb().listOfflineNoteBookOrderByLevel();
    }

    public Cursor listNoteBookGroupName() {
        return getDb().listNoteBookGroupName();
    }

    public void updateNoteBookGroupWithNewFolderId(String folderId, String noteBookGroupName) {
        getDb().updateNoteBookGroupWithNewFolderId(folderId, noteBookGroupName);
    }

    /**
     * update dirtyindexnum of the dir and all its ancestor dirs
     *
     * @param dirId dir id
     * @param indexNum number of index
     */
    public boolean updateGroupDirectoryDirtyIndexNum(long dirId, int indexNum) {
        // Adds indexNum to the directory and each ancestor in turn, e.g. dir 7 with count 3 under
        // dir 2 with count 5 and indexNum -2 leaves 1 and 3; a zero indexNum does nothing and
        // returns true.
        boolean result = true;
        if (indexNum != 0) {
            try {
                beginTransaction();
                // Stops at a non-positive id or a directory without a row, keeping the changes
                // made so far; a failed write stops the walk and rolls all of them back.
                while (dirId > 0) {
                    GroupFileMeta dir = getGroupFileMetaById(dirId);
                    if (dir != null) {
                        dir.setDirtyNoteIndexNum(dir.getDirtyNoteIndexNum() + indexNum);
                        if (!insertOrUpdateGroupFileMeta(dir)) {
                            result = false;
                            break;
                        }
                        dirId = dir.getParentID();
                    } else {
                        break;
                    }
                }
                if (result) {
                    setTransactionSuccessful();
                }
            } finally {
                endTransaction();
            }
        }
        return result;
    }

    public void updateGroupNotesLastUpdateInfo(long groupId, long lastUpdateTime,
                                               long lastUpdateId) {
        // Creates the extension row on first use; the transaction commits only if the write
        // succeeds.
        this.beginTransaction();
        try {
            GroupExt groupExt = getDb().getGroupExtByGroupId(groupId);
            if (groupExt == null) {
                groupExt = new GroupExt();
                groupExt.setGroupId(groupId);
            }

            groupExt.setNotesLastUpdateTime(lastUpdateTime);
            groupExt.setNotesLastUpdateId(lastUpdateId);

            if (getDb().insertOrUpdateGroupExt(groupExt)) {
                setTransactionSuccessful();
            }
        } finally {
            this.endTransaction();
        }
    }

    public GroupExt getGroupNotesLastUpdateInfo(long groupId) {
        // Without a stored row the result is built on the fly from the latest group-file update
        // time, and nothing is saved.
        GroupExt groupExt = getDb().getGroupExtByGroupId(groupId);
        if (groupExt == null) {
            groupExt = new GroupExt();
            groupExt.setGroupId((groupId));
            groupExt.setNotesLastUpdateTime(getDb().getLatestUpdateTimeForGroupFiles(groupId));
        }
        return groupExt;
    }

    //------------------------Gtasklist data --------------------//
    public boolean insertOrUpdateGtasklistMeta(GtasklistMeta gtasklistMeta) {
        return getDb().insertOrUpdateGtasklistMeta(gtasklistMeta);
    }

    public Cursor listAllGtasklistInGroup(long groupId) {
        return getDb().listAllGtasklistInGroup(groupId);
    }

    public boolean clearGtasklistMetaInGroup(long groupId) {
        return getDb().clearGtasklistMetaInGroup(groupId);
    }

    //------------------------Gtask data --------------------//
    public boolean insertOrUpdateGtaskMeta(GtaskMeta gtaskMeta) {
        return getDb().insertOrUpdateGtaskMeta(gtaskMeta);
    }

    public boolean deleteGtaskMeta(long groupId, long gtaskId) {
        return getDb().deleteGtaskMeta(groupId, gtaskId);
    }

    public boolean deleteGtasklistMeta(long groupId, long gtasklistId) {
        return getDb().deleteGtasklistMeta(groupId, gtasklistId);
    }

    public boolean deleteGtaskMetaByList(long groupId, long gtasklistId) {
        return getDb().deleteGtaskMetaByList(groupId, gtasklistId);
    }

    public Cursor listAllUnFinishedGtaskInList(long groupId, long gtasklistId) {
        return getDb().listAllUnFinishedGtaskInList(groupId, gtasklistId);
    }

    public boolean clearGtaskMetaInGroup(long groupId) {
        return getDb().clearGtaskMetaInGroup(groupId);
    }

    public Cursor listAllFinishedGtaskInList(long groupId, long gtasklistId) {
        return getDb().listAllFinishedGtaskInList(groupId, gtasklistId);
    }

    public GtaskMeta getGtaskMetaById(long groupId, long gtaskId) {
        Cursor cursor = getDb().getGtaskMetaById(groupId, gtaskId);
        GtaskMeta meta = null;
        try {
            // Only the first row is read; no row yields null.
            if (cursor.moveToNext()) {
                meta = GtaskMeta.fromCursor(cursor);
            }
        } finally {
            cursor.close();
        }
        return meta;
    }

    public GtasklistMeta getGtasklistMeta(long groupId, long gtasklistId) {
        Cursor cursor = getDb().getGtasklistMetaById(groupId, gtasklistId);
        GtasklistMeta meta = null;
        try {
            if (cursor.moveToNext()) {
                meta = GtasklistMeta.fromCursor(cursor);
            }
        } finally {
            cursor.close();
        }
        return meta;
    }

    public boolean deleteGtaskByUser(String userId) {
        return getDb().deleteGtaskByUser(userId);
    }

    public Cursor listGtasksWithStartTimeForUser(String userId, long start) {
        return getDb().listGtasksWithStartTimeForUser(userId, start);
    }

    public Cursor listGtasksWithEndTimeForUser(String userId, long end) {
        return getDb().listGtasksWithEndTimeForUser(userId, end);
    }

    public Cursor listGtasksInRangeTimeForUser(String userId, long start, long end) {
        return getDb().listGtasksInRangeTimeForUser(userId, start, end);
    }

    //--------------------------Group task comment data-------------------//
    public boolean insertOrUpdateGtaskComment(GtaskComment comment) {
        return getDb().insertOrUpdateGtaskComment(comment);
    }

    public boolean deleteGtaskCommentByTaskId(Long groupId, long taskId) {
        return getDb().deleteGtaskCommentByTaskId(groupId, taskId);
    }

    public GtaskComment getGtaskCommentById(long commentId) {
        return getDb().getGtaskCommentById(commentId);
    }

    public Cursor getAllGtaskCommentsCursorByTaskId(long groupId, long taskId) {
        return getDb().getAllGtaskCommentsCursorByTaskId(groupId, taskId);
    }

    public int getGtaskCommentCountByTaskId(long groupId, long taskId) {
        return getDb().getGtaskCommentCountByTaskId(groupId, taskId);
    }

    public long getLatestCommentIdForSync(long groupId, long taskId) {
        return getDb().getLatestCommentIdForSync(groupId, taskId);
    }

    public boolean updateOrInsertLatestCommentIdForSync(GtaskComment comment) {
        return getDb().updateOrInsertLatestCommentIdForSync(comment);
    }

    //---------------SyncInfo data-------------------//
    public void updateSharedDocLastSyncTime(String userId, long lastSyncTime) {
        // Creates the user's sync row when absent and sets only the shared-doc time, leaving other
        // fields as stored.
        this.beginTransaction();
        try {
            SyncInfo syncInfo = getDb().getSyncInfoByUserId(userId);
            if (syncInfo == null) {
                syncInfo = new SyncInfo();
                syncInfo.setUserId(userId);
            }
            syncInfo.setSharedDocLastSyncTime(lastSyncTime);
            if (getDb().insertOrUpdateSyncInfo(syncInfo)) {
                setTransactionSuccessful();
            }
        } finally {
            this.endTransaction();
        }
    }

    public long getSharedDocLastSyncTime(String userId) {
        SyncInfo syncInfo = getDb().getSyncInfoByUserId(userId);
        // -1 means no sync row exists for the user.
        return (syncInfo != null ? syncInfo.getSharedDocLastSyncTime() : -1L);
    }

    public Cursor getMySharedEntries(int limits) {
        return getDb().getMySharedEntries(limits);
    }

    public Cursor getMySharedEntriesSortByTitle(int limits) {
        return getDb().getMySharedEntriesSortByTitle(limits);
    }

    public Cursor getMySharedEntriesSortByCreateTime(int limits) {
        return getDb().getMySharedEntriesSortByCreateTime(limits);
    }

    public Cursor getMySharedEntries(String keyword) {
        return getDb().getMySharedEntries(keyword);
    }

    public ArrayList<NoteMeta> getDirtyMySharedNoteMetas() {
        return getDb().getDirtyMySharedNoteMetas();
    }

    //--------------------------Group dept metadata----------------------//
    public boolean insertOrUpdateGroupDeptMeta(GroupDeptMeta deptMeta) {
        return getDb().insertOrUpdateGroupDeptMeta(deptMeta);
    }

    public boolean deleteGroupDeptMeta(String deptId) {
        return getDb().deleteGroupDeptMeta(deptId);
    }

    public boolean insertOrUpdateGroupDeptLut(String userId, long lut) {
        return getDb().insertOrUpdateGroupDeptLut(userId, lut);
    }

    public long getDeptLut(String userId) {
        return getDb().getDeptLut(userId);
    }

    public boolean inserOrUpdateDeptMemberMeta(DeptMemberMeta newMeta) {
        return getDb().insertOrUpdateDeptMemberMeta(newMeta);
    }

    public boolean deleteDeptMemberMeta(String deptMemberId) {
        return getDb().deleteDeptMemberMeta(deptMemberId);
    }

    public boolean deleteDeptMemberByUserId(String userId) {
        return getDb().deleteDeptMemberByUserId(userId);
    }

    /**
     * Assembles the user's organizations with their department paths, preferring organization
     * objects from the given list over stored ones, and adds the stored department update time.
     */
    public GroupOrgDeptInfo getGroupDeptInfo(String userId, List<Organization> organizationList) {
        GroupOrgDeptInfo mGroupOrgDeptInfo = new GroupOrgDeptInfo();
        mGroupOrgDeptInfo.setUserId(userId);
        HashMap<GroupDeptMeta, Organization> orgdeptMap = getOrgDeptMapById(userId);
        // A null or empty list keeps the organizations read together with the departments.
        if (organizationList != null && organizationList.size() > 0) {
            orgdeptMap = updateOrgsForOrgDeptMap(orgdeptMap, organizationList);
        }
        List<Object> mOrgDeptInfoList = getOrgDeptList(orgdeptMap, organizationList);
        mGroupOrgDeptInfo.setmOrgDeptInfoList(mOrgDeptInfoList);
        long dept_lut = getDeptLut(userId);
        mGroupOrgDeptInfo.setLut(dept_lut);
        return mGroupOrgDeptInfo;
    }

    private HashMap<GroupDeptMeta, Organization> getOrgDeptMapById(
            String userId) {
        // Each row joins one organization with one department; departments are the keys, so one
        // organization may appear under several keys.
        HashMap<GroupDeptMeta, Organization> orgdeptMap = new HashMap<GroupDeptMeta, Organization>();
        Cursor cursor = getDb().getOrgDeptCursorById(userId);
        try {

            if (cursor.moveToFirst()) {
                do {
                    Organization org = Organization.fromCursor(cursor);
                    GroupDeptMeta deptMeta = GroupDeptMeta.fromCursor(cursor);
                    orgdeptMap.put(deptMeta, org);
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }
        return orgdeptMap;
    }

    private HashMap<GroupDeptMeta, Organization> updateOrgsForOrgDeptMap(
            HashMap<GroupDeptMeta, Organization> orgdeptMap,
            List<Organization> organizationList) {
        // Replacing values of existing keys while iterating the key set is allowed for HashMap,
        // since it does not change the map's structure; when several list entries match, the last
        // one wins.
        Iterator iterator = orgdeptMap.keySet().iterator();
        while (iterator.hasNext()) {
            GroupDeptMeta deptMeta = (GroupDeptMeta) iterator.next();
            for (Organization org : organizationList) {
                if (org.getId() == orgdeptMap.get(deptMeta).getId()) {
                    orgdeptMap.put(deptMeta, org);
                }
            }
        }
        return orgdeptMap;
    }

    /*
     * get curret user's all org and dept info arranged by orgid order, and for same org info, they arranged
	 * by group dept id order
	 */
    private List<Object> getOrgDeptList(
            HashMap<GroupDeptMeta, Organization> orgdeptMap,
            List<Organization> organizationList) {
        List<Object> mOrgDeptInfoList = new ArrayList<Object>();
        // Organizations are ordered and deduplicated by id; those from the map are added first, so
        // on an equal id the map's object is kept, and organizations only in the list are added in
        // id order.
        TreeSet<Organization> orgSet = new TreeSet<Organization>(
                new Comparator<Organization>() {
                    public int compare(Organization org1, Organization org2) {
                        return (int) (org1.getId() - org2.getId());
                    }
                });
        orgSet.addAll(orgdeptMap.values());
        if (organizationList != null && organizationList.size() > 0) {
            orgSet.addAll(organizationList);
        }

        Set<GroupDeptMeta> deptKeySet = orgdeptMap.keySet();
        String top_parent_node_id = mYNote.getResources().getString(
                R.string.top_parent_node_id);
        // The result interleaves each Organization with the sorted department paths belonging to
        // it, e.g. Org1, [top, A], [top, A, B], Org2; consumers must check each element's type.
        for (Organization values : orgSet
                ) {
            mOrgDeptInfoList.add(values);
            List<ArrayList<GroupDeptMeta>> deptListList = new ArrayList<ArrayList<GroupDeptMeta>>();
            for (GroupDeptMeta keys : deptKeySet) {
                if (values.getId() == orgdeptMap.get(keys).getId()) {
                    // collect the dept and its ancestors up to the top parent node
                    String beginDeptId = keys.getParentId();
                    // The path starts with the department itself and collects ancestors by walking
                    // parent ids until the top node id from resources is reached.
                    ArrayList<GroupDeptMeta> deptList = new ArrayList<GroupDeptMeta>();
                    deptList.add(keys);
                    GroupDeptMeta parentDeptMeta;
                    while (!beginDeptId.equals(top_parent_node_id)) {
                        // get the parent node in database first
                        parentDeptMeta = getDb().getParentDeptMeta(beginDeptId);
                        // skip the dept if some parent dept node is not in group dept table
                        if (parentDeptMeta != null) {
                            // Each ancestor is read from the database and the walk continues from
                            // its parent id.
                            deptList.add(parentDeptMeta);
                            beginDeptId = parentDeptMeta.getParentId();
                        } else {
                            // An ancestor without a row drops this department's whole path.
                            deptList = null;
                            break;
                        }
                    }
                    if (deptList != null) {
                        // Reversing makes the path run from the topmost ancestor down to the
                        // department.
                        Collections.reverse(deptList);
                        deptListList.add(deptList);
                    }

                }
            }
            // Sort all the dept paths in dept id order
            if (deptListList != null) {
                Comparator<ArrayList<GroupDeptMeta>> comparator = new Comparator<ArrayList<GroupDeptMeta>>() {
                    // Compares paths element by element by department id, then by length, e.g. [A,
                    // B] sorts before [A, B, C], and [A, C] after [A, B, D] since C follows B.
                    public int compare(ArrayList<GroupDeptMeta> lhs, ArrayList<GroupDeptMeta> rhs) {
                        int result = 0;
                        int[] sortSize = new int[]{
                                lhs.size(), rhs.size()
                        };
                        Arrays.sort(sortSize);
                        int visableSize = sortSize[0];

                        for (int i = 0; i < visableSize; i++) {
                            String rankLhs = lhs.get(i).getDeptId();
                            String rankRhs = rhs.get(i).getDeptId();
                            if (rankLhs.compareTo(rankRhs) != 0) {
                                result = rankLhs.compareTo(rankRhs);
                                break;
                            }
                        }
                        if (result == 0) {
                            result = lhs.size() - rhs.size();
                        }

                        return result;
                    }
                };
                Collections.sort(deptListList, comparator);

                mOrgDeptInfoList.addAll(deptListList);
            }
        }
        return mOrgDeptInfoList;
    }

    public long getLastSyncTimeForFileComment(String fileId) {
        return getDb().getLastSyncTimeForFileComment(fileId);
    }

    public boolean insertOrUpdateLastSyncTimeForFileComment(String fileId, long lastSyncTime) {
        return getDb().insertOrUpdateLastSyncTimeForFileComment(fileId, lastSyncTime);
    }

    public boolean insertOrUpdateFileComment(FileComment fileComment) {
        return getDb().insertOrUpdateFileComment(fileComment);
    }

    public FileComment getFileCommentById(long commentId) {
        return getDb().getFileCommentById(commentId);
    }

    public Cursor getAllFileCommentsCursorByFileId(String fileId) {
        return getDb().getAllFileCommentsCursorByFileId(fileId);
    }

    public int getFileCommentCountByFileId(String fileId) {
        return getDb().getFileCommentCountByFileId(fileId);
    }

    // ---------------GtaskAttachment data -------------------//
    public List<GtaskAttachment> getGtaskAttachmentsByTaskId(long taskId) {
        return getDb().getGtaskAttachmentsByTaskId(taskId);
    }

    public boolean deleteGtaskAttachmentByTaskId(long taskId) {
        return getDb().deleteGtaskAttachmentByTaskId(taskId);
    }

    public boolean insertOrUpdateGtaskAttachment(GtaskAttachment gtaskAttachments) {
        return getDb().insertOrUpdateGtaskAttachment(gtaskAttachments);
    }

    public List<NoteBackground> getAllNoteBackgrounds() {
        return getDb().getAllNoteBackgrounds();
    }

    public List<NoteBackground> getNoteBackgroundsForFree() {
        return getDb().getNoteBackgroundsForFree();
    }

    public List<NoteBackground> getNoteBackgroundsForVip() {
        return getDb().getNoteBackgroundsForVip();
    }

    public long getLastNoteBackgroundModifyTime() {
        return getDb().getLastNoteBackgroundModifyTime();
    }

    public boolean insertOrUpdateNoteBackground(NoteBackground noteBackground) {
        return getDb().insertOrUpdateNoteBackground(noteBackground);
    }

    public String getNoteBackGroundPath(NoteBackground noteBackground) {
        // Backgrounds are stored in their cache under the id alone.
        return getNoteBackgroundCache().getAbsolutePath(noteBackground.getId());
    }

    public NoteBackground getNoteBackgroundById(String id) {
        return getDb().getNoteBackgroundById(id);
    }

//---------------------------- my-notes-set--------------------------------//
    public Cursor getYdocCollectionEntries(String parentId, int limits, String... excludes) {
        return getDb().getYdocCollectionEntries(parentId, limits, excludes);
    }

    public Cursor getYdocCollectionEntriesSortByTitle(String parentId, int limits, String... excludes) {
        return getDb().getYdocCollectionEntriesSortByTitle(parentId, limits, excludes);
    }

    public Cursor getYdocCollectionEntriesSortByCreateTime(String parentId, int limits,
                                                           String... excludes) {
        return getDb().getYdocCollectionEntriesSortByCreateTime(parentId, limits, excludes);
    }

    public Cursor getStickedYdocCollectionEntries(String parentId, int limits, String... excludes) {
        return getDb().getStickedYdocCollectionEntries(parentId, limits, excludes);
    }

    public Cursor getStickedYdocCollectionEntriesSortByTitle(String parentId, int limits, String... excludes) {
        return getDb().getStickedYdocCollectionEntriesSortByTitle(parentId, limits, excludes);
    }

    public Cursor getStickedYdocCollectionEntriesSortByCreateTime(String parentId, int limits,
                                                                  String... excludes) {
        return getDb().getStickedYdocCollectionEntriesSortByCreateTime(parentId, limits, excludes);
    }

    public Cursor getMyCollectionConfigYdocs(String parentId, String... includes) {
        return getDb().getMyCollectionConfigYdocs(parentId, includes);
    }

    public String getMyCollectionDirId() {
        return getDb().getMyCollectionDirId();
    }

    /**
     * A retry count is stored per note; createRecoverDatas writes 0 for each note it records.
     */
    public boolean insertOrUpdateRecoverData(String noteId, int retry) {
        return getDb().insertOrUpdateRecoverData(noteId, retry);
    }

    public Cursor listAllRecoverData() {
        return getDb().listAllRecoverData();
    }

    public boolean deleteRecoverDataById(String noteId) {
        return getDb().deleteRecoverDataById(noteId);
    }

    public void clearRecoverData() {
        getDb().clearRecoverData();
    }

    /**
     * recreate the recover data: every personal note whose content cache exists
     * locally is recorded, written in batches of 100
     */
    public void createRecoverDatas() {
        YNoteDB ynoteDB = getDb();
        // Existing recover rows are cleared first, so only notes found during this pass are
        // recorded.
        ynoteDB.clearRecoverData();
        Cursor cursor = ynoteDB.getAllPersonalNoteMetasCursor();
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    // Notes whose content cache file exists are collected and written in
                    // transactions of 100, e.g. 250 such notes give two full batches inside the
                    // loop and a final batch of 50 after it.
                    final int batchSize = 100;
                    List<NoteMeta> currentFileTabRecoverMetaList = new ArrayList<NoteMeta>(batchSize);
                    int count = 0;
                    do {
                        NoteMeta note = NoteMeta.fromCursor(cursor);
                        if (FileUtils.exist(getNoteCache(note.getDomain()).getAbsolutePath(note.genRelativePath()))) {
                            currentFileTabRecoverMetaList.add(note);
                            count = count + 1;
                            if (count == batchSize) {
                                YNoteDB db = getDb();
                                db.beginTransaction();
                                try {
                                    for (NoteMeta fileMeta : currentFileTabRecoverMetaList) {
                                        insertOrUpdateRecoverData(fileMeta.getNoteId(), 0);
                                    }
                                    currentFileTabRecoverMetaList.clear();
                                    count = 0;
                                    db.setTransactionSuccessful();
                                } finally {
                                    db.endTransaction();
                                }
                            }
                        }
                    } while (cursor.moveToNext());
                    if (currentFileTabRecoverMetaList.size() > 0) {
                        YNoteDB db = getDb();
                        db.beginTransaction();
                        try {
                            for (NoteMeta fileMeta : currentFileTabRecoverMetaList) {
                                insertOrUpdateRecoverData(fileMeta.getNoteId(), 0);
                            }
                            currentFileTabRecoverMetaList.clear();
                            db.setTransactionSuccessful();
                        } finally {
                            db.endTransaction();
                        }
                    }
                }
            } finally {
                cursor.close();
            }
        }
    }

    public Cursor getAllPersonalDownloadedNoteResourcesByNoteId(String noteId) {
        return getDb().getAllPersonalDownloadedNoteResourcesByNoteId(noteId);
    }

    public boolean insertOrUpdateMyCollectionStickEntry(String entryId, long stickTime) {
        return getDb().insertOrUpdateMyCollectionStickEntry(entryId, stickTime);
    }

    public Cursor getAllMyCollectionStickEntries() {
        return getDb().getAllMyCollectionStickEntries();
    }

    public boolean deleteMyCollectionStickEntryById(String entryId) {
        return getDb().deleteMyCollectionStickEntryById(entryId);
    }

    public boolean deleteStickEntriesNotInMyCollection(String parentId, int limit, String... excludes) {
        return getDb().deleteStickEntriesNotInMyCollection(parentId, limit, excludes);
    }

    public boolean isEntrySticked(String entryId) {
        return getDb().isEntrySticked(entryId);
    }

    public int getOcrLimit() {
        // Uses getUserMeta's result without a null check, so a user meta row for the current user
        // must exist.
        return getUserMeta().getOcrLimitNum();
    }

    /**
     * Orders strings by Collator rules for Locale.CHINA instead of by character codes.
     */
    static public class CollatorComparator implements Comparator<String> {
        private Collator collator;

        public CollatorComparator() {
            super();
            this.collator = Collator.getInstance(Locale.CHINA);
        }

        @Override
        public int compare(String object1, String object2) {
            // Collation keys for both strings are built on every comparison.
            CollationKey key1 = collator.getCollationKey(object1);
            CollationKey key2 = collator.getCollationKey(object2);
            return key1.compareTo(key2);
        }
    }

//	--------------upgrade group role access-------------------//
	public boolean insertOrUpdateRoleAccess(GroupRoleAccess groupRoleAccess){
		return getDb().insertOrUpdateRoleAccess(groupRoleAccess);
	}
	public GroupRoleAccess getGroupRoleAccessByRoleAndAccessTarget(String role,String accessTarget){
		return getDb().getGroupRoleAccessByRoleAndAccessTarget(role,accessTarget);
	}

    /**
     * Returns null, not an empty list, when the cursor is null or has no rows.
     */
    public List<Group> getGroupListByGroupTypeOrderByCollate(String groupType){
        Cursor cursor = getDb().getGroupsByGroupTypeOrderByCollate(groupType);
        if (null != cursor) {
            try {
                if (cursor.moveToFirst()) {
                    List<Group> list = new ArrayList<Group>();
                    do {
                        list.add(Group.fromCursor(cursor));
                    } while (cursor.moveToNext());
                    return list;
                }
            } finally {
                cursor.close();
            }
        }
        return null;
    }

    public List<Group> getPersonalGroupListOrderByCollate() {
        Cursor cursor = getDb().getPersonalGroupListOrderByCollate();
        if (null != cursor) {
            try {
                if (cursor.moveToFirst()) {
                    List<Group> list = new ArrayList<Group>();
                    do {
                        list.add(Group.fromCursor(cursor));
                    } while (cursor.moveToNext());
                    return list;
                }
            } finally {
                cursor.close();
            }
        }
        return null;
    }

    public List<GlobalSearchChildData>  getSearchGroupData(String keyword) {
        List<GlobalSearchChildData> childDataList;
        Cursor cursor = getDb().getAllGroupsCursor();
        childDataList = new ArrayList<GlobalSearchChildData>();
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        GlobalSearchChildData groupSearchData = new GlobalSearchChildData();
                        Group group = Group.fromCursor(cursor);
                        // Every group is read and filtered in memory by name with SearchUtils;
                        // null groups are skipped.
                        if (group != null && SearchUtils.isMatchKeyword(group.getGroupName(), keyword)) {
                            groupSearchData.setGroup(group);
                            childDataList.add(groupSearchData);
                        }
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }
        return childDataList;
    }

    /**
     * Selects by the current user's id and returns null when no group qualifies.
     */
    public List<Group> getCanUpgradeGroup(){
        Cursor cursor =getDb().getCanUpgradeGroupList(mYNote.getUserId_2());
        if (null != cursor) {
            try {
                if (cursor.moveToFirst()) {
                    List<Group> list = new ArrayList<Group>();
                    do {
                        list.add(Group.fromCursor(cursor));
                    } while (cursor.moveToNext());
                    return list;
                }
            } finally {
                cursor.close();
            }
        }
        return null;
    }

	public List<GlobalSearchMemberEntry> getSearchMembers(String keyword) {
        List<GlobalSearchMemberEntry>memberList = new ArrayList<GlobalSearchMemberEntry>();
		Cursor cursor = getDb().getSearchMembers();
		if (null != cursor) {
			try {
				if (cursor.moveToFirst()) {
					do {
                        GlobalSearchMemberEntry member = GlobalSearchMemberEntry.fromCursor(cursor);
						// handleGroupUserSearchData decides the match; members left with a null
						// display name are dropped.
						member = GlobalSearchMemberEntry.handleGroupUserSearchData(member, keyword);
                        if (member.getDisplayName()!=null){
                            memberList.add(member);
                        }
					} while (cursor.moveToNext());
				}
			} finally {
				cursor.close();
			}
		}
		return memberList;
	}
   public   boolean canCreateExperienceGroup(){
       // The user may create an experience group only when owning none; owner ids are compared
       // ignoring case.
       boolean canCreate=true;
       List<Group> list=getGroupListByGroupTypeOrderByCollate("experience");
       if (null!=list && list.size()!=0) {
           for (Group group:list){
               if (group.getOwnerID().equalsIgnoreCase(mYNote.getUserId_2())) {
                   canCreate =false;
               }
           }
       }
       return canCreate;
   }
    public int getMyTeamGroupNumber(){
        // Counted for the current user's id.
        return getDb().getMyTeamGroupNumber(mYNote.getUserId_2());
    }
}
