/*
 * Converts between note resource references and BaseResourceMeta objects: it parses resource URLs
 * found in note bodies (own, shared and group-note forms) into metas carrying id and version,
 * rebuilds metas from database rows, and creates fresh metas and resource wrappers for new
 * attachments. Every path picks the concrete meta subclass from an integer type through
 * ResourceMetaSwitcher, either bare in newResourceMeta or with a generated id in the
 * genEmptyResourceMeta overloads. Metas parsed from URLs or note data come out with dirty false,
 * while generated ones are dirty with version -1. All members are static, and the only shared
 * state is the precompiled patterns.
 */
package com.youdao.note.utils.note;

import android.database.Cursor;
import android.text.TextUtils;

import com.youdao.note.data.BaseData;
import com.youdao.note.data.NoteMeta;
import com.youdao.note.data.ShorthandMeta;
import com.youdao.note.data.resource.AbstractImageResourceMeta;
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
import com.youdao.note.data.resource.TodoResourceMeta;
import com.youdao.note.data.resource.VCardResourceMeta;
import com.youdao.note.utils.CursorHelper;
import com.youdao.note.utils.IdUtils;
import com.youdao.note.utils.L;
import com.youdao.note.utils.StringUtils;
import com.youdao.note.utils.io.FileUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ResourceUtils {

    /**
     * Groups are: path segments before res, any leading numeric segments, the version, then the
     * resource id. extractResource reads the version from groupCount()-1 and the id from
     * groupCount(), so any group added after the version would shift both.
     */
    private static final Pattern RESOURCE_PATTERN_HTTP = Pattern.compile
            ("http://([^/]+/)*res/(\\d+/)*(\\d+)/([\\w\\d]+)");
    /**
     * Same four groups as the http form. extractResource tries this pattern before the http one.
     */
    private static final Pattern RESOURCE_PATTERN_HTTPS = Pattern.compile
            ("https://([^/]+/)*res/(\\d+/)*(\\d+)/([\\w\\d]+)");
    /**
     * Four groups: path segments, group id, resource id, version. extractGroupNoteResource counts
     * back from groupCount(), so the trailing .* after the version, which is not a group, does not
     * affect the indexes.
     */
    private static final Pattern GROUP_NOTE_RESOURCE_PATTERN_HTTP = Pattern
            .compile(
                    "http?://([^/]+/)*yws/api/group/(\\d+)/noteresource/([\\w\\d]+)/version/(\\d+).*");
    private static final Pattern GROUP_NOTE_RESOURCE_PATTERN_HTTPS = Pattern
            .compile(
                    "https?://([^/]+/)*yws/api/group/(\\d+)/noteresource/([\\w\\d]+)/version/(\\d+).*");

    /**
     * Groups are: path segments, the key after resource/, the resource id, and the version, so id
     * comes before version, the reverse of RESOURCE_PATTERN_*. The greedy .* after xmlnote
     * backtracks, so the last id/version pair in the URL is the one captured.
     */
    private static final Pattern SHARED_RESOURCE_PATTERN_HTTP = Pattern.compile
            ("http://([^/]+/)*yws/public/resource/([\\w\\d]+)/xmlnote.*/([\\w\\d]+)/(\\d+)");
    private static final Pattern SHARED_RESOURCE_PATTERN_HTTPS = Pattern.compile
            ("https://([^/]+/)*yws/public/resource/([\\w\\d]+)/xmlnote.*/([\\w\\d]+)/(\\d+)");


    /**
     * Parses a group-note resource URL into a meta of bodyType holding version, resource id and
     * group id, marked clean and flagged as a group resource; note id and owner are left unset. It
     * returns null for an empty URL, when no pattern matches, or on any exception while building,
     * such as a group id too large for long or a version too large for int.
     */
    public static BaseResourceMeta extractGroupNoteResource(final String url, final int bodyType) {
        if (TextUtils.isEmpty(url))
            return null;
        BaseResourceMeta resourceMeta = null;
        try {
            // find() lets the match start and end anywhere in the string. The second pattern is
            // consulted only when this one finds nothing.
            Matcher matcher = GROUP_NOTE_RESOURCE_PATTERN_HTTPS.matcher(url);
            if (matcher.find()) {
                resourceMeta = newResourceMeta(bodyType);
                int total = matcher.groupCount();
                resourceMeta.setVersion(Integer.parseInt(matcher.group(total)));
                resourceMeta.setResourceId(matcher.group(total - 1));
                resourceMeta.setGroupId(Long.parseLong(matcher.group(total - 2)));
                resourceMeta.setDirty(false);
                resourceMeta.setGroup(true);

            } else {
                Matcher httpMatcher = GROUP_NOTE_RESOURCE_PATTERN_HTTP.matcher(url);
                if (httpMatcher.find()) {
                    resourceMeta = newResourceMeta(bodyType);
                    int total = httpMatcher.groupCount();
                    resourceMeta.setVersion(Integer.parseInt(httpMatcher.group(total)));
                    resourceMeta.setResourceId(httpMatcher.group(total - 1));
                    resourceMeta.setGroupId(Long.parseLong(httpMatcher.group(total - 2)));
                    resourceMeta.setDirty(false);
                    resourceMeta.setGroup(true);
                }
            }
        } catch (Exception e) {
            L.e(ResourceUtils.class, "Failed to parse resource " + url, e);
            // Resetting to null keeps a meta that was created before a parse threw from reaching
            // the caller half filled.
            resourceMeta = null;
        }
        return resourceMeta;
    }

    /**
     * @param url         自己的附件形如 .../res/.../{ver}/{hash}，
     *                    或者是别人分享的附件形如 .../yws/public/resource/{...}/xmlnote/.../{hash}/{ver}
     * @param bodyType    附件类型
     * @param noteId      一篇笔记中的附件链接具有相同noteId
     * @param ownerUserId 用于支持同一篇笔记中含有自己或别人的附件
     * @return 返回null表示链接有问题，需要提前处理
     */
    public static BaseResourceMeta extractResource(final String url,
                                                   final int bodyType,
                                                   final String noteId,
                                                   final String ownerUserId) {
        if (TextUtils.isEmpty(url))
            return null;
        BaseResourceMeta resourceMeta = null;
        try {
            // An empty owner id selects the own-resource patterns (version before id); any other
            // value selects the shared patterns (id before version). The caller must therefore
            // pass an owner id that matches the URL layout.
            if (TextUtils.isEmpty(ownerUserId)) {
                // 笔记中的自己的附件
                Matcher matcher = RESOURCE_PATTERN_HTTPS.matcher(url);
                if (matcher.find()) {
                    resourceMeta = newResourceMeta(bodyType);
                    int total = matcher.groupCount();
                    resourceMeta.setVersion(Integer.parseInt(matcher.group(total - 1)));
                    resourceMeta.setResourceId(matcher.group(total));
                } else {
                    matcher = RESOURCE_PATTERN_HTTP.matcher(url);
                    if (matcher.find()) {
                        resourceMeta = newResourceMeta(bodyType);
                        int total = matcher.groupCount();
                        resourceMeta.setVersion(Integer.parseInt(matcher.group(total - 1)));
                        resourceMeta.setResourceId(matcher.group(total));
                    }
                }
            } else {
                // 笔记中有别人的附件
                Matcher matcher = SHARED_RESOURCE_PATTERN_HTTPS.matcher(url);
                if (matcher.find()) {
                    resourceMeta = newResourceMeta(bodyType);
                    int total = matcher.groupCount();
                    resourceMeta.setVersion(Integer.parseInt(matcher.group(total)));
                    resourceMeta.setResourceId(matcher.group(total - 1));
                } else {
                    matcher = SHARED_RESOURCE_PATTERN_HTTP.matcher(url);
                    if (matcher.find()) {
                        resourceMeta = newResourceMeta(bodyType);
                        int total = matcher.groupCount();
                        resourceMeta.setVersion(Integer.parseInt(matcher.group(total)));
                        resourceMeta.setResourceId(matcher.group(total - 1));
                    }
                }
            }
            // resourceMeta is still null here when no pattern matched, and null is returned. The
            // owner id is stored exactly as passed, so it is empty for own resources.
            if (resourceMeta != null) {
                resourceMeta.setNoteId(noteId);
                resourceMeta.setDirty(false);
                resourceMeta.setOwnerId(ownerUserId);
            }
        } catch (Exception e) {
            L.e(ResourceUtils.class, "Failed to parse resource " + url, e);
        }
        return resourceMeta;
    }

    /**
     * Builds a meta for a resource described in a note's document data rather than by URL. Note
     * id, owner and dirty=false are set for every type, but id, length, version and file name are
     * filled only for the shorthand type, so other types come back without them.
     */
    public static BaseResourceMeta extractYDocResource(
            int bodyType, NoteMeta noteMeta, BaseData data) {
        BaseResourceMeta meta = newResourceMeta(bodyType);
        meta.setNoteId(noteMeta.getNoteId());
        meta.setDirty(false);
        String ownerUserId = noteMeta.getOwnerId();
        meta.setOwnerId(ownerUserId);
        if (bodyType == ResourceConsts.TYPE_SHORTHAND) {
            // When bodyType is TYPE_SHORTHAND, data must be a ShorthandMeta, otherwise this cast
            // throws ClassCastException.
            ShorthandMeta shorthandMeta = (ShorthandMeta) data;
            meta.setResourceId(shorthandMeta.getRecordID());
            meta.setLength(shorthandMeta.getRecordSize());
            // A non-empty owner id, the case extractResource treats as someone else's attachment,
            // forces version -1 instead of the record's own version.
            if (!TextUtils.isEmpty(ownerUserId)) {
                meta.setVersion(-1);
            } else {
                meta.setVersion(shorthandMeta.getRecordVersion());
            }
            // The file name is built from the record id, so the same record always maps to the
            // same .mp3 name.
            meta.setFileName(shorthandMeta.getRecordID() + ".mp3");
        }
        return meta;
    }

    /**
     * 这里要和url解析对应
     *
     * @param myResource 是否自己的笔记下的附件， 如果自己的笔记url形如 .../{ver}/{hash}。
     *                   如果是别人的笔记url形如 .../{hash}/{ver}
     */
    public static int extractVersion(final String url, final boolean myResource) {
        // Reads the version by path position rather than by pattern: the second-to-last segment
        // for own resources and the last segment for shared ones, matching the two layouts
        // extractResource parses. -2 is returned for an empty URL, too few segments or a
        // non-numeric segment; a NumberFormatException is logged and falls through to that return.
        if (!TextUtils.isEmpty(url)) {
            // String.split drops trailing empty strings, so a URL ending in "/" still has its real
            // last segment at the end of the array.
            String[] splits = url.split("/");
            if (myResource) {
                if (splits == null || splits.length < 2)
                    return -2;
                try {
                    return Integer.parseInt(splits[splits.length - 2]);
                } catch (NumberFormatException e) {
                    L.e(ResourceUtils.class, "Wrong url form server " + url, e);
                }
            } else {
                if (splits == null || splits.length < 3)
                    return -2;
                try {
                    // Example: ".../abc/9" gives 9, but ".../abc/9?x=1" fails to parse and ends as
                    // -2, because no query stripping happens here.
                    return Integer.parseInt(splits[splits.length - 1]);
                } catch (NumberFormatException e) {
                    L.e(ResourceUtils.class, "Wrong url form server " + url, e);
                }
            }
        }
        return -2;
    }

    /**
     * True only for metas that extend AbstractImageResourceMeta; a null argument gives false,
     * since instanceof is false for null.
     */
    public static boolean hasThumbnail(IResourceMeta resourceMeta) {
        return resourceMeta instanceof AbstractImageResourceMeta;
    }

    /**
     * Uses the same test as hasThumbnail, so any meta with a thumbnail also reports a snippet.
     */
    public static boolean hasSnippet(IResourceMeta resourceMeta) {
        return resourceMeta instanceof AbstractImageResourceMeta;
    }

    /**
     * 从db游标构建资源对象，注意使用完毕游标后要关闭。
     */
    public static BaseResourceMeta fromCursor(final Cursor cursor) {
        // The type column is read first because it decides which subclass newResourceMeta builds;
        // every other column is then copied onto that instance by name through CursorHelper.
        CursorHelper ch = new CursorHelper(cursor);
        int type = ch.getInt("type");
        BaseResourceMeta meta = newResourceMeta(type);
        meta.setFileName(ch.getString("filename"));
        meta.setNoteId(ch.getString("noteid"));
        meta.setVersion(ch.getInt("version"));
        meta.setResourceId(ch.getString("_id"));
        meta.setTransmitId(ch.getString("transmit_id"));
        meta.setLength(ch.getInt("length"));
        meta.setDirty(ch.getBoolean("is_dirty"));
        meta.setGroup(ch.getBoolean("is_group"));
        meta.setDownloaded(ch.getBoolean("downloaded"));
        meta.setLocalType(ch.getInt("lType"));
        meta.setModifyTime(ch.getLong("modify_time"));
        try {
            // If the props column is not valid JSON, the error is logged and the meta is still
            // returned, only without ext props.
            meta.setExtProp(StringUtils.json2Map(new JSONObject(ch.getString("props"))));
        } catch (JSONException e) {
            L.e(ResourceUtils.class, "Resource init failed.", e);
        }
        return meta;
    }

    /**
     * Each genEmpty*Resource wrapper relies on genEmptyResourceMeta returning the matching
     * subclass for its type constant. The cast throws ClassCastException if the switcher routes
     * that constant to a different on*Type method.
     */
    public static ScanImageResource genEmptyScanImageResource(final String ownerUserId) {
        return new ScanImageResource((ScanImageResourceMeta) genEmptyResourceMeta(ResourceConsts.TYPE_SCAN_IMAGE, ownerUserId));
    }

    public static ImageResource genEmptyImageResource(final String ownerUserId) {
        return new ImageResource((ImageResourceMeta) genEmptyResourceMeta(ResourceConsts.TYPE_IMAGE, ownerUserId));
    }

    public static HandwriteResource genEmptyHandwriteResource(final String ownerUserId) {
        return new HandwriteResource((HandwriteResourceMeta)
                genEmptyResourceMeta(ResourceConsts.TYPE_HANDWRITE, ownerUserId));
    }

    public static DoodleResource genEmptyDoodleResource(final String ownerUserId) {
        return new DoodleResource((DoodleResourceMeta)
                genEmptyResourceMeta(ResourceConsts.TYPE_DOODLE, ownerUserId));
    }

    public static GeneralResource genEmptyGeneralResource(final String ownerUserId) {
        return new GeneralResource((GeneralResourceMeta)
                genEmptyResourceMeta(ResourceConsts.TYPE_GENERAL, ownerUserId));
    }

    public static AudioResource genEmptyAudioResource(final String ownerUserId) {
        return new AudioResource((AudioResourceMeta)
                genEmptyResourceMeta(ResourceConsts.TYPE_AUDIO, ownerUserId));
    }

    public static ShorthandResource genEmptyShorthandResource(final String ownerUserId) {
        return new ShorthandResource((ShorthandResourceMeta)
                genEmptyResourceMeta(ResourceConsts.TYPE_SHORTHAND, ownerUserId));
    }

    /**
     * Creates a new meta for a resource made in the app. Each branch generates an id with
     * IdUtils.genResourceId, passing the extension shown, and derives a file name, in most
     * branches from that id.
     */
    public static BaseResourceMeta genEmptyResourceMeta(
            final int type, final String ownerId) {
        BaseResourceMeta resourceMeta = new ResourceMetaSwitcher<BaseResourceMeta>(type) {

            @Override
            protected BaseResourceMeta onDoodleType() {
                DoodleResourceMeta doodleResourceMeta = new DoodleResourceMeta();
                // Doodle, image and scan branches all use a jpg id and name the file id + ".jpg",
                // so file name and id stay tied together.
                doodleResourceMeta.setResourceId(IdUtils.genResourceId("jpg"));
                doodleResourceMeta.setFileName(doodleResourceMeta.getResourceId() + ".jpg");
                return doodleResourceMeta;
            }

            @Override
            protected BaseResourceMeta onHandwriteType() {
                HandwriteResourceMeta handwriteResourceMeta =
                        new HandwriteResourceMeta();
                // Handwrite is the one branch here that uses png for both the id and the file
                // name.
                handwriteResourceMeta.setResourceId(IdUtils.genResourceId("png"));
                handwriteResourceMeta.setFileName(handwriteResourceMeta.getResourceId() + ".png");
                return handwriteResourceMeta;
            }

            @Override
            protected BaseResourceMeta onImageType() {
                ImageResourceMeta imageResourceMeta = new ImageResourceMeta();
                imageResourceMeta.setResourceId(IdUtils.genResourceId("jpg"));
                imageResourceMeta.setFileName(imageResourceMeta.getResourceId() + ".jpg");
                return imageResourceMeta;
            }

            @Override
            protected BaseResourceMeta onGeneralType() {
                GeneralResourceMeta generalResourceMeta = new GeneralResourceMeta();
                // With an empty extension the file name is the bare id; the vCard branch does the
                // same.
                generalResourceMeta.setResourceId(IdUtils.genResourceId(""));
                generalResourceMeta.setFileName(generalResourceMeta.getResourceId());
                return generalResourceMeta;
            }

            @Override
            protected BaseResourceMeta onAudioType() {
                AudioResourceMeta meta = new AudioResourceMeta();
                meta.setResourceId(IdUtils.genResourceId("mp3"));
                meta.setFileName(StringUtils.currentTimeStr() + ".mp3");
                return meta;
            }

            @Override
            protected BaseResourceMeta onTodoType() {
                TodoResourceMeta todoResourceMeta = new TodoResourceMeta();
                todoResourceMeta.setResourceId(IdUtils.genResourceId(".todo"));
                todoResourceMeta.setFileName(StringUtils.currentTimeStr() + ".todo");
                return todoResourceMeta;
            }

            @Override
            protected BaseResourceMeta onVCardType() {
                VCardResourceMeta vCardResourceMeta = new VCardResourceMeta();
                vCardResourceMeta.setResourceId(IdUtils.genResourceId(""));
                vCardResourceMeta.setFileName(vCardResourceMeta.getResourceId());
                return vCardResourceMeta;
            }

            @Override
            protected BaseResourceMeta onShorthandType() {
                ShorthandResourceMeta meta = new ShorthandResourceMeta();
                meta.setResourceId(IdUtils.genResourceId("mp3"));
                meta.setFileName(meta.getResourceId() + ".mp3");
                return meta;
            }

            @Override
            protected BaseResourceMeta onScanType() {
                ScanImageResourceMeta meta = new ScanImageResourceMeta();
                meta.setResourceId(IdUtils.genResourceId("jpg"));
                meta.setFileName(meta.getResourceId() + ".jpg");
                return meta;
            }
        }.doSwitch();
        // These run after the switch so every type gets them: dirty true and version -1
        // distinguish a new meta from parsed ones, which come out clean and carry a real version.
        resourceMeta.setDirty(true);
        resourceMeta.setVersion(-1);
        resourceMeta.setOwnerId(ownerId);
        return resourceMeta;
    }

    /**
     * Variant for a resource backed by a given local path. Branches set only the id and a per-type
     * localType code without deriving a file name, and the path itself becomes the file name
     * afterwards.
     */
    public static BaseResourceMeta genEmptyResourceMeta(
            final int type, final String resPath, final String ownerId) {
        // A null path falls back to the two-argument overload, which derives a file name and does
        // not set localType. An empty, non-null path stays on this route and ends up with an empty
        // file name.
        if (resPath == null) {
            return genEmptyResourceMeta(type, ownerId);
        }

        BaseResourceMeta resourceMeta = new ResourceMetaSwitcher<BaseResourceMeta>(type) {

            @Override
            protected BaseResourceMeta onDoodleType() {
                DoodleResourceMeta doodleResourceMeta = new DoodleResourceMeta();
                doodleResourceMeta.setResourceId(IdUtils.genResourceId("jpg"));
                doodleResourceMeta.setLocalType(2);
                return doodleResourceMeta;
            }

            @Override
            protected BaseResourceMeta onHandwriteType() {
                HandwriteResourceMeta handwriteResourceMeta =
                        new HandwriteResourceMeta();
                // Unlike the two-argument overload, the handwrite id here is generated with jpg
                // rather than png.
                handwriteResourceMeta.setResourceId(IdUtils.genResourceId("jpg"));
                handwriteResourceMeta.setLocalType(3);
                return handwriteResourceMeta;
            }

            @Override
            protected BaseResourceMeta onImageType() {
                ImageResourceMeta imageResourceMeta = new ImageResourceMeta();
                imageResourceMeta.setResourceId(IdUtils.genResourceId("jpg"));
                imageResourceMeta.setLocalType(0);
                return imageResourceMeta;
            }

            @Override
            protected BaseResourceMeta onGeneralType() {
                GeneralResourceMeta generalResourceMeta = new GeneralResourceMeta();
                generalResourceMeta.setResourceId(IdUtils.genResourceId(""));
                generalResourceMeta.setLocalType(1);
                // The local type starts at 1 and FileUtils checks the path: an audio file gets 4,
                // the same code onAudioType sets, and a video file gets 5. An empty path skips
                // both checks and keeps 1.
                if (!TextUtils.isEmpty(resPath)) {
                    if (FileUtils.isAudio(resPath)) {
                        generalResourceMeta.setLocalType(4);
                    } else if (FileUtils.isVideoFile(resPath)) {
                        generalResourceMeta.setLocalType(5);
                    }
                }
                return generalResourceMeta;
            }

            @Override
            protected BaseResourceMeta onAudioType() {
                AudioResourceMeta meta = new AudioResourceMeta();
                meta.setResourceId(IdUtils.genResourceId("mp3"));
                meta.setLocalType(4);
                return meta;
            }

            @Override
            protected BaseResourceMeta onTodoType() {
                TodoResourceMeta todoResourceMeta = new TodoResourceMeta();
                todoResourceMeta.setResourceId(IdUtils.genResourceId(".todo"));
                todoResourceMeta.setLocalType(7);
                return todoResourceMeta;
            }

            @Override
            protected BaseResourceMeta onVCardType() {
                VCardResourceMeta vCardResourceMeta = new VCardResourceMeta();
                vCardResourceMeta.setResourceId(IdUtils.genResourceId(""));
                vCardResourceMeta.setLocalType(6);
                return vCardResourceMeta;
            }

            @Override
            protected BaseResourceMeta onShorthandType() {
                ShorthandResourceMeta meta = new ShorthandResourceMeta();
                meta.setResourceId(IdUtils.genResourceId("mp3"));
                meta.setLocalType(11);
                return meta;
            }

            @Override
            protected BaseResourceMeta onScanType() {
                ScanImageResourceMeta meta = new ScanImageResourceMeta();
                meta.setResourceId(IdUtils.genResourceId("jpg"));
                meta.setLocalType(10);
                return meta;
            }
        }.doSwitch();
        // The whole path passed in, not just its last segment, is stored as the file name.
        resourceMeta.setDirty(true);
        resourceMeta.setVersion(-1);
        resourceMeta.setFileName(resPath);
        resourceMeta.setOwnerId(ownerId);
        return resourceMeta;
    }

    /**
     * Returns an empty instance of the subclass for bodyType with no fields set. The extract
     * methods and fromCursor use it and fill the fields themselves, so any defaults come only from
     * the subclass constructors.
     */
    public static BaseResourceMeta newResourceMeta(final int bodyType) {
        return new ResourceMetaSwitcher<BaseResourceMeta>(bodyType) {
            @Override
            protected BaseResourceMeta onDoodleType() {
                return new DoodleResourceMeta();
            }

            @Override
            protected BaseResourceMeta onHandwriteType() {
                return new HandwriteResourceMeta();
            }

            @Override
            protected BaseResourceMeta onImageType() {
                return new ImageResourceMeta();
            }

            @Override
            protected BaseResourceMeta onGeneralType() {
                return new GeneralResourceMeta();
            }

            @Override
            protected BaseResourceMeta onAudioType() {
                return new AudioResourceMeta();
            }

            @Override
            protected BaseResourceMeta onTodoType() {
                return new TodoResourceMeta();
            }

            @Override
            protected BaseResourceMeta onVCardType() {
                return new VCardResourceMeta();
            }

            @Override
            protected BaseResourceMeta onShorthandType() {
                return new ShorthandResourceMeta();
            }

            @Override
            protected BaseResourceMeta onScanType() {
                return new ScanImageResourceMeta();
            }
        }.doSwitch();
    }

}
