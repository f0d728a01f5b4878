package com.youdao.note.utils.editor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import com.youdao.note.YNoteApplication;
import com.youdao.note.data.Note;
import com.youdao.note.data.NoteDraft;
import com.youdao.note.data.NoteMeta;
import com.youdao.note.data.Thumbnail;
import com.youdao.note.data.TodoGroup;
import com.youdao.note.data.group.GroupNoteMeta;
import com.youdao.note.data.resource.AbstractImageResourceMeta;
import com.youdao.note.data.resource.AbstractResource;
import com.youdao.note.data.resource.BaseResourceMeta;
import com.youdao.note.data.resource.GeneralResource;
import com.youdao.note.data.resource.GeneralResourceMeta;
import com.youdao.note.data.resource.HandwriteCharacter;
import com.youdao.note.data.resource.HandwriteResource;
import com.youdao.note.data.resource.HandwriteResourceMeta;
import com.youdao.note.data.resource.IResourceMeta;
import com.youdao.note.data.resource.ImageResource;
import com.youdao.note.data.resource.ImageResourceMeta;
import com.youdao.note.data.resource.ResourceConsts;
import com.youdao.note.data.resource.TodoResource;
import com.youdao.note.data.resource.TodoResourceMeta;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.sdk.openapi.YNoteAttachment;
import com.youdao.note.sdk.openapi.YNoteContent;
import com.youdao.note.sdk.openapi.YNoteHtmlTextContent;
import com.youdao.note.sdk.openapi.YNoteImageContent;
import com.youdao.note.sdk.openapi.YNotePlainTextContent;
import com.youdao.note.task.PullThumbnailTaskManager;
import com.youdao.note.task.YNoteCharacterManager;
import com.youdao.note.task.YNoteFontManager;
import com.youdao.note.task.group.PullGroupThumbnailTaskManager;
import com.youdao.note.task.network.GetResourceTask;
import com.youdao.note.ui.config.Consts;
import com.youdao.note.ui.richeditor.YNoteRichEditor;
import com.youdao.note.ui.skitch.SkitchConsts;
import com.youdao.note.utils.L;
import com.youdao.note.utils.StringUtils;
import com.youdao.note.utils.UnitUtils;
import com.youdao.note.utils.image.ImageUtils;
import com.youdao.note.utils.io.FileUtils;
import com.youdao.note.utils.note.ResourceUtils;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.htmlcleaner.CleanerProperties;
import org.htmlcleaner.ContentNode;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.HtmlNode;
import org.htmlcleaner.Serializer;
import org.htmlcleaner.SimpleHtmlSerializer;
import org.htmlcleaner.TagNode;
import org.htmlcleaner.TagNodeVisitor;
import org.xmlpull.v1.XmlPullParserException;

public class HTMLUtils implements Consts.APIS {

    private static final String TAG = HTMLUtils.class.getSimpleName();
    
    /**
     * Shared parser for every conversion. Its properties are set once in the static block, and
     * each SimpleHtmlSerializer made here is built from the same properties. The html/head/body
     * wrapper it puts around a fragment is what serilizeHtml later strips.
     */
    private static HtmlCleaner sCleaner = new HtmlCleaner();
    /**
     * Assigned in the static block. It matches http or https URLs in any letter case, but not when
     * they directly follow href= or src= with a double, single or no quote. This lets addLink
     * leave URLs that already sit in those attributes alone.
     */
    private static final Pattern httpPattern;
    /**
     * Matches a local part of letters, digits, underscores, hyphens and dots, then an @, dotted
     * host labels, and a final label of at least two letters. Only addEmailLink uses it.
     */
    private static final Pattern emailPattern;

    private static final String TODO_TO_READER_TEMPLATE="<img src=\"DEFAULTIMAGE\" data-media-type=\"todo\" data-id=\"%s\" data-todo-checked=\"%s\" data-todo-content=\"%s\" data-todo-start=\"%s\" />";

    /**
     * Used only by serialize(TagNode); serilizeHtml builds a fresh serializer on every call
     * instead.
     */
    private static final Serializer sSerializer;

    /**
     * Class values of div elements that extractYNoteContent turns into plain-text, HTML-text,
     * image and attachment content objects, in that order.
     */
    public static final String TP_CLASS_PLAIN_TEXT = "tpynoteplaintext";
    public static final String TP_CLASS_HTML_TEXT = "tpynotehtmltext";
    public static final String TP_CLASS_IMAGE = "tpynoteimage";
    public static final String TP_CLASS_ATTACHMENT = "tpynoteattachment";

    /**
     * Written for each newline by the two escape helpers, and compared with handwrite character
     * ids in handwriteFilter to mark a line return.
     */
    public final static String BR = "<br/>";
    public final static String EMPTY_SPAN = "<span> </span>";
    /**
     * Trailing blank line that serilizeHtml appends on request and that removeEmptyFooter,
     * cleanToServerHtml and extractSummary strip. Every check uses endsWith or an exact replace,
     * so the text must match character for character.
     */
    public final static String EMPTY_FOOTER = BR + "<span>&nbsp;</span>";
    /**
     * Class markers put on local img tags. The server, editor and reader converters find local
     * images and handwriting only by these exact values, so changing them stops HTML made earlier
     * from being recognised.
     */
    public final static String ANDROID_RESOURCE_IMG = "android-resource-img";
    public final static String ANDROID_RESOURCE_HANDWRITE = "android-resource-handwrite";

    private static final String EDITABLE_HTML_HEAD_FORMATE = "<html><head>"
            + "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"/>"
            + "<meta name=\"format-detection\" content=\"telephone=no\" />"
            + "<script type=\"text/javascript\" src=\"editor2.js\"></script>"
            + "<script type=\"text/javascript\" src=\"todo.js\"></script>"
            + "<link rel=\"stylesheet\" href=\"todo.css\" />"
            + "<link rel=\"stylesheet\" href=\"editor.css\" />"
            + "%s"
            + TodoGroup.getTodoCssForEditor() + "%s" + "</head><body>";

    /**
     * Class set on the attachment table built by createResourceNode. The other converters
     * recognise a local attachment only as a child of a table with exactly this class.
     */
    public static final String ANDROID_RESOURCE_ATT = "rborder";

    /**
     * Page constants: HTML_FOOTER closes the body and html that both head formats open.
     */
    public interface HTML {
        String HTML_TYPE = "text/html";
        String HTML_ENCODING = "utf-8";
        String HTML_FOOTER = "</body></html>";
    }

    /**
     * Tag names shared by the visitors; some compare them with equals and others with
     * equalsIgnoreCase.
     */
    public interface NoteTagSet {
        String div = "div";
        String img = "img";
        String tr = "tr";
        String td = "td";
        String table = "table";
        String br = "br";
    }

    /**
     * Attribute names shared by the converters; the private ATTR_ and bak-* constants below cover
     * the server-form and backup attributes.
     */
    public interface NoteTagAttrSet {
        String id = "id";
        String clazz = "class";
        String style = "style";
        String onclick = "onClick";
        String src = "src";
        String data_media_type = "data-media-type";
    }

    static {
        // Configures the shared cleaner before the patterns and the serializer are built, so
        // sSerializer picks up these settings. Attributes may hold markup and several words,
        // numeric entities become characters, and comments are dropped when parsing.
        CleanerProperties props = sCleaner.getProperties();
        props.setAllowHtmlInsideAttributes(true);
        props.setAllowMultiWordAttributes(true);
        props.setRecognizeUnicodeChars(true);
        props.setOmitComments(true);

        httpPattern = Pattern
                .compile(
                        "(?<!(href|src)=(\"|'|))(Http|https)(://)([a-zA-Z_0-9]+(-[a-zA-Z_0-9]+)*)(\\.([a-zA-Z_0-9]+(-[a-zA-Z_0-9]+)*))*((:\\d+)?)(/([a-zA-Z_0-9]+(-[a-zA-Z_0-9]+)*))*(\\.?([a-zA-Z_0-9])*)(\\?)?((([a-zA-Z_0-9]*%)*([a-zA-Z_0-9]*\\?)*([a-zA-Z_0-9]*:)*([a-zA-Z_0-9]*\\+)*([a-zA-Z_0-9]*\\.)*([a-zA-Z_0-9]*&)*([a-zA-Z_0-9]*;)*([a-zA-Z_0-9]*-)*([a-zA-Z_0-9]*=)*([a-zA-Z_0-9]*%)*([a-zA-Z_0-9]*\\?)*([a-zA-Z_0-9]*:)*([a-zA-Z_0-9]*\\+)*([a-zA-Z_0-9]*\\.)*([a-zA-Z_0-9]*&)*([a-zA-Z_0-9]*-)*([a-zA-Z_0-9]*=)*)*([a-zA-Z_0-9]*)*)",
                        Pattern.CASE_INSENSITIVE);
        emailPattern = Pattern
                .compile("[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})");

        // Created after the properties are set, so it writes with the same options the cleaner
        // parses with.
        sSerializer = new SimpleHtmlSerializer(sCleaner.getProperties());
    }

    /**
     * Attribute names of the server img form. path carries the attachment URL, and filename and
     * filelength carry its name and byte size. A missing path is what marks an image rather than
     * an attachment in the to-local converters.
     */
    private static final String ATTR_TITLE = "title";
    private static final String ATTR_PATH = "path";
    private static final String ATTR_SRC = "src";
    private static final String ATTR_FILENAME = "filename";
    private static final String ATTR_LENGTH = "filelength";
    private static final String ATTR_DATA_MEDIA_TYPE = "data-media-type";

    /**
     * Local-form copies of the server src, style, width and height. The to-local converters save
     * the originals here and remove style, width and height; the server conversion reads these
     * copies to put them back.
     */
    private static final String BAK_SRC = "bak-src";
    private static final String BAK_STYLE = "bak-style";
    private static final String BAK_WIDTH = "bak-width";
    private static final String BAK_HEIGHT = "bak-height";

    public synchronized static boolean isSupportDataMediaType(String mediaType) {
        if(sSupportedDataMediaType == null) {
            sSupportedDataMediaType = new HashSet<String>();
            sSupportedDataMediaType.add("attachment");
            sSupportedDataMediaType.add("handwrite");
            sSupportedDataMediaType.add("image");
        }

        // 没有media type的情况视为支持
        return TextUtils.isEmpty(mediaType) ? true
            : sSupportedDataMediaType.contains(mediaType);
    }
    /**
     * Stays null until the first isSupportDataMediaType call, and is only read or written inside
     * that synchronized method.
     */
    private static HashSet<String> sSupportedDataMediaType;

    /**
     * Exact wrapper the serializer emits around a fragment. serilizeHtml removes it only when both
     * this head and the foot match.
     */
    private static final String UNUSED_HTML_HEAD = "<html><head></head><body>";
    private static final String UNUSED_HTML_FOOT = "</body></html>";


    public synchronized static String convertToLocalHtml(final String noteId,
            final DataSource dataSource, String html)
            throws XmlPullParserException, IOException {
        TagNode node = sCleaner.clean(html);
        L.i(HTMLUtils.class, "Before convert to local html is ");
        L.i(HTMLUtils.class, html);

        Map<String, BaseResourceMeta> resourceMap = new HashMap<String, BaseResourceMeta>();
        // The owner id stays null when the note row is missing; it is still passed to every
        // ResourceUtils.extractResource call below.
        NoteMeta noteMeta = dataSource.getNoteMetaById(noteId);
        String ownerId = null;
        if (noteMeta != null) {
            ownerId = noteMeta.getOwnerId();
        }

        // Keyed by resource id, so a later meta with the same id replaces an earlier one. Any
        // entry not removed during the walk is treated as a resource that left the note.
        for (BaseResourceMeta meta : dataSource.getResourceMetasByNoteId(noteId)) {
            resourceMap.put(meta.getResourceId(), meta);
        }
        // Copied into a final local so the local class below can capture it.
        final String noteOwnerId = ownerId;
        class S2LTagNodeVisitor implements TagNodeVisitor {

            class IState {
                public static final int NONE = -1;
                public static final int TODO = 0x00;
                public static final int BR =   0x01;
                public static final int DIV =  0x02;
                public static final int NBSP = 0x03;
            }

            private TagNode mFirstTodoNode;
            private int state = IState.NONE;
            private List<TodoResource> mTodos = new ArrayList<TodoResource>();

            @Override
            public boolean visit(TagNode parentNode, HtmlNode htmlNode) {
                if (onInterceptTodo(htmlNode)) {
                    return true;
                }
                if (!(htmlNode instanceof TagNode)) {
                    return true;
                }
                TagNode tag = (TagNode) htmlNode;
                String tagName = tag.getName();
                // Only img tags are converted. A handwrite tag needs both data-media-type
                // handwrite and a data-res-handwrite package path. Every other img, including a
                // handwrite one without the package attribute, takes the general image and
                // attachment path.
                if ("img".equals(tagName)) {

                    String mediaType = tag.getAttributeByName("data-media-type");
                    String handWritePackagePath = tag.getAttributeByName("data-res-handwrite");
                    String handWriteImagePath = tag.getAttributeByName("src");
                    if (handWritePackagePath != null && "handwrite".equals(mediaType)) {
                        convertHandwriteResource(tag, handWriteImagePath,
                                handWritePackagePath, noteId);
                    }else{
				        oldVersionConvertToLocal(tag);
                    }
                }

                return true;
            }

            private boolean onInterceptTodo(HtmlNode htmlNode) {
                if (mFirstTodoNode == null) {
                    state = IState.NONE;
                }

                if (htmlNode instanceof TagNode) {
                    TagNode node = (TagNode) htmlNode;
                    String tagName = node.getName();
                    String mediaType = node.getAttributeByName("data-media-type");

                    if (NoteTagSet.br.equalsIgnoreCase(tagName)) {

                        if (state == IState.TODO) {
                            state = IState.BR;
                            return true;
                        }

                    } else if (NoteTagSet.div.equalsIgnoreCase(tagName)) {

                        if (IState.BR == state || IState.NBSP == state) {
                            state = IState.DIV;
                            return true;
                        }

                    } else if (NoteTagSet.img.equalsIgnoreCase(tagName)
                            && "todo".equalsIgnoreCase(mediaType)) {

                        TodoResource todo = extrectTodoResource(node);
                        if (todo != null) {

                            state = IState.TODO;

                            if (mFirstTodoNode == null) {

                                mFirstTodoNode = node;
                                mTodos.clear();

                            } else {

                                HTMLUtils.replaceNode(node, null);
                            }

                            mTodos.add(todo);
                            return true;

                        } else {

                            if (mFirstTodoNode == null) {
                                state = IState.NONE;
                            } else {
                                state = IState.TODO;
                            }
                            HTMLUtils.replaceNode(node, null);
                            return true;
                        }
                    }

                } else if (htmlNode instanceof ContentNode) {

                    ContentNode cn = (ContentNode) htmlNode;
                    String content = cn.getContent().toString();
                    if (StringUtils.isBlank(content.replace("&nbsp;", ""))) {

                        switch (state) {
                            case IState.TODO:
                            case IState.NBSP:
                                state = IState.NBSP;
                                break;

                            case IState.DIV:
                                break;

                            // Blank text right after a br, or with no run open, closes the run.
                            default:
                                replaceToLocalTodoGroup();
                                state = IState.NONE;
                                return false;
                        }
                        return true;
                    }
                }

                replaceToLocalTodoGroup();
                state = IState.NONE;
                return false;
            }

            private TodoResource extrectTodoResource(TagNode node) {

                String src = node.getAttributeByName("data-res-todo");
                BaseResourceMeta baseMeta = ResourceUtils.extractResource(src,
                        6, noteId, noteOwnerId);
                TodoResource resource = null;
                if (baseMeta == null) {
                    L.e(HTMLUtils.class,
                            "Todo resource lost or wrong url : " + src);

                } else {

                    resourceMap.remove(baseMeta.getResourceId());
                    resource = TodoResource.fromDb((TodoResourceMeta) baseMeta, dataSource);
                }

                return resource;
            }

            public void replaceToLocalTodoGroup() {

                if (mFirstTodoNode != null) {

                    NoteMeta meta = dataSource.getNoteMetaById(noteId);
                    if (meta == null) {
                        L.e(HTMLUtils.class, "Note lost in db : " + noteId);
                        return;
                    }

                    TodoGroup tg = new TodoGroup(meta, null);
                    tg.setTodoList(mTodos);
                    HTMLUtils.replaceNode(mFirstTodoNode, tg.toLTagNode());
                    tg.persist(dataSource);

                    mFirstTodoNode = null;
                    mTodos.clear();
                }
            }

            /**
             * Builds the resource object to store. With a path, the general meta is extracted
             * again from the path URL, and its file name falls back to the resource id. Without a
             * path, an image meta is copied from the given meta and named id plus .jpg.
             */
            private AbstractResource<? extends IResourceMeta> getResource(String src,
                    String path, BaseResourceMeta meta) {
                AbstractResource<? extends IResourceMeta> resource = null;
                if (path != null) {
                    GeneralResourceMeta meta2 = (GeneralResourceMeta) ResourceUtils
                            .extractResource(path,
                                    1,
                                    noteId, noteOwnerId);

                    if (TextUtils.isEmpty(meta2.getFileName())) {
                        meta2.setFileName(meta2.getResourceId());
                    }
                    resource = new GeneralResource(meta2);

                } else {
                    ImageResourceMeta imageMeta = new ImageResourceMeta(meta);
                    imageMeta.setFileName(meta.getResourceId() + ".jpg");
                    resource = new ImageResource(imageMeta);
                }

                return resource;
            }

            /**
             * Queues a thumbnail pull only when no thumbnail file exists yet. It then marks the
             * tag as a local image and sets an onclick that opens the resource by id.
             */
            private void convertImageResource(TagNode tag, Thumbnail thumbnail) {
                if (!dataSource.existThumbnail(thumbnail.getRelativePath())) {
                    BaseResourceMeta meta = thumbnail.getImageMeta();
                    PullThumbnailTaskManager.getInstance(dataSource)
                            .pull(meta, null, meta.getResourceId(), -1);
                }
                L.d(HTMLUtils.class, "resource length is "
                        + thumbnail.getLength());

                tag.setAttribute(NoteTagAttrSet.clazz, ANDROID_RESOURCE_IMG);
                tag.setAttribute(NoteTagAttrSet.onclick,
                        buildViewResourceScript(thumbnail.getImageMeta().getResourceId()));
            }

            /**
             * Swaps the img for the attachment table at the same child index. The img itself
             * becomes the icon inside the table, keeping its id and bak-* attributes. The img must
             * have a parent.
             */
            private void convertAttachResrouce(TagNode tag, GeneralResourceMeta meta) {
                L.d(HTMLUtils.class, "Convert attatch resource called.");
                TagNode p = tag.getParent();

                int nodeIndex = p.getChildIndex(tag);
                p.removeChild(tag);

                TagNode table = createResourceNode(dataSource, tag, meta);
                p.insertChild(nodeIndex, table);
            }

            /**
             * Converts one server img to local form. A path attribute marks an attachment,
             * otherwise the tag is an image, and the file name falls back to title. A resolved
             * resource is saved, its src, style, width and height are backed up into bak-*
             * attributes, and the tag is pointed at the local thumbnail. An unresolved one is
             * changed only when its media type is unsupported.
             */
            private void oldVersionConvertToLocal(TagNode tag) {
                String src = tag.getAttributeByName(ATTR_SRC);
                String path = tag.getAttributeByName(ATTR_PATH);
                String fileName = tag.getAttributeByName(ATTR_FILENAME);
                String mediaType = tag.getAttributeByName(ATTR_DATA_MEDIA_TYPE);
                int resourceType;
                if (path != null) {
                    resourceType = ResourceConsts.TYPE_GENERAL;
                } else {
                    resourceType = ResourceConsts.TYPE_IMAGE;
                }
                if (TextUtils.isEmpty(fileName)) {
                    fileName = tag.getAttributeByName(ATTR_TITLE);
                }
                BaseResourceMeta baseMeta = ResourceUtils.extractResource(src,
                        resourceType, noteId, noteOwnerId);
                String filelenStr = tag.getAttributeByName(ATTR_LENGTH);
                int filelength = 0;
                if (filelenStr != null) {
                    try {
                        // For example, "1024" parses as 1024, "1024.7" fails as an int and gives
                        // 1024 through the double parse, and "abc" leaves 0.
                        filelength = Integer.parseInt(filelenStr);
                    } catch (NumberFormatException e) {
                        try {
                            filelength = (int)Double.parseDouble(filelenStr);
                        } catch (NumberFormatException nfe) {
                        }
                    }
                }

                if (baseMeta != null) {
                    // A length of 0 also covers a missing or unparsable attribute; in that case
                    // the length stored in the existing row is used.
                    if (filelength == 0) {
                        BaseResourceMeta localMeta = dataSource.getResourceMeta(baseMeta.getResourceId(), noteId);
                        if (localMeta != null) {
                            filelength = (int)localMeta.getLength();
                        }
                    }
                    // The attachment URL is put on the meta before getResource extracts it again
                    // from the same path.
                    if (path != null) {
                        baseMeta.setUrl(path);
                    }
                    AbstractResource<? extends IResourceMeta> resource = getResource(
                            src, path, baseMeta);
                    // Still referenced, so the deletion pass after the traversal must keep this
                    // row.
                    resourceMap.remove(resource.getResourceId());
                    // From here on, the meta of the resource built by getResource is used, not the
                    // one extracted from src.
                    baseMeta = (BaseResourceMeta) resource.getMeta();
                    baseMeta.setLength(filelength);
                    baseMeta.setNoteId(noteId);
                    if (!TextUtils.isEmpty(fileName)) {
                        baseMeta.setFileName(fileName);
                    } else {
                        // With neither filename nor title, the name defaults to id plus .jpg, even
                        // for attachments.
                        baseMeta.setFileName(baseMeta.getResourceId() + ".jpg");
                    }

                    // A newer server version removes the existing local row before the new one is
                    // stored. At the same or an older version, the downloaded flag of the existing
                    // row is carried over.
                    IResourceMeta oldResource = dataSource.getResourceMeta(
                            resource.getResourceId(), noteId);
                    if (oldResource != null
                            && resource.getMeta().getVersion() > oldResource
                                    .getVersion()) {
						L.d(this, "try to delete reousrce.");
                        resource.getMeta().remove(dataSource);
                    } else if (oldResource != null) {
                        resource.getMeta().setDownloaded(
                                ((BaseResourceMeta) oldResource)
                                        .isDownloaded());
                    }

                    // src is recorded on the meta and the row is written before the tag itself is
                    // rewritten.
                    resource.getMeta().setSrc(src);
                    dataSource.insertOrUpdateResource(resource);
                    // Each original must be copied to its bak-* attribute before it is removed or
                    // overwritten, because the server conversion restores the tag from these
                    // copies.
                    String bakSrc = tag.getAttributeByName(ATTR_SRC);
                    tag.setAttribute(BAK_SRC, bakSrc);

                    bakSrc = tag.getAttributeByName(NoteTagAttrSet.style);
                    tag.setAttribute(BAK_STYLE, bakSrc);
                    tag.removeAttribute(NoteTagAttrSet.style);

                    bakSrc = tag.getAttributeByName("width");
                    tag.setAttribute(BAK_WIDTH, bakSrc);
                    tag.removeAttribute("width");

                    bakSrc = tag.getAttributeByName("height");
                    tag.setAttribute(BAK_HEIGHT, bakSrc);
                    tag.removeAttribute("height");

                    // id ties the local tag to its resource row; the server, editor and reader
                    // converters all look the row up by this attribute.
                    tag.setAttribute(NoteTagAttrSet.id, resource.getMeta()
                            .getResourceId());
                    tag.setAttribute(NoteTagAttrSet.src, dataSource
                            .getThumbnailPath(baseMeta));
					// An unsupported media type shows the placeholder image and the local image
					// class, but the row is still stored. Supported types become an attachment
					// table when a path exists, or a clickable local image otherwise.
					if (!isSupportDataMediaType(mediaType)) {
                        tag.setAttribute(NoteTagAttrSet.src,
                                FileUtils.getUnsupportHitImagePath());
                        tag.setAttribute(NoteTagAttrSet.clazz, ANDROID_RESOURCE_IMG);
					} else if (path != null) {
                        GeneralResource aResource = (GeneralResource) resource;
                        convertAttachResrouce(tag, aResource.getMeta());
                    } else {
                        ImageResource aResource = (ImageResource) resource;
                        Thumbnail thumbnail = new Thumbnail(aResource.getMeta());
                        convertImageResource(tag, thumbnail);
                    }

                } else {
					// Unresolved src: the tag is left alone unless its media type is unsupported.
					// In that case it shows the placeholder and keeps the old src in bak-src, so
					// the server conversion can restore it.
					if (!isSupportDataMediaType(mediaType)) {
                        tag.setAttribute(NoteTagAttrSet.src,
                                FileUtils.getUnsupportHitImagePath());
                        if (!TextUtils.isEmpty(src)) {
                            tag.setAttribute(BAK_SRC, src);
                        }
                        tag.setAttribute(NoteTagAttrSet.clazz, ANDROID_RESOURCE_IMG);
					}

                    Log.d(TAG, "got resource null.");
                }
            }

			/**
			 * Converts a handwrite img: src resolves to the image meta and the data-res-handwrite
			 * path to the package meta. The tag is rewritten like an image, then the package is
			 * downloaded. On success the image is redrawn from the package and saved; on failure,
			 * or with no package meta, a thumbnail pull is queued instead. Finally the existing
			 * row is refreshed, or the new meta is inserted. Nothing happens when src cannot be
			 * resolved. The noteId parameter receives the same value as the outer one.
			 */
			private void convertHandwriteResource(TagNode tag, String src, String path, String noteId) {
                HandwriteResourceMeta pathMeta = (HandwriteResourceMeta) ResourceUtils.extractResource(
					path, 3, noteId, noteOwnerId);
                HandwriteResourceMeta srcMeta = (HandwriteResourceMeta) ResourceUtils.extractResource(
					src, 3, noteId, noteOwnerId);

                if (srcMeta != null) {
                    String fileName = tag.getAttributeByName(ATTR_FILENAME);
                    String filelenStr = tag.getAttributeByName(ATTR_LENGTH);
                    int filelength = 0;
                    if (filelenStr != null) {
                        try {
                            filelength = Integer.parseInt(filelenStr);
                        } catch (NumberFormatException e) {
                            try {
                                filelength = (int)Double.parseDouble(filelenStr);
                            } catch (NumberFormatException nfe) {
                            }
                        }
                    }

                    String imgRid = srcMeta.getResourceId();
                    if (filelength == 0) {
                        BaseResourceMeta localMeta = dataSource.getResourceMeta(srcMeta.getResourceId(), noteId);
                        if (localMeta != null) {
                            filelength = (int)localMeta.getLength();
                        }
                    }
                    // Still referenced, so the deletion pass keeps this row.
                    resourceMap.remove(imgRid);
                    srcMeta.setLength(filelength);
                    srcMeta.setNoteId(noteId);
                    if (!TextUtils.isEmpty(fileName)) {
                        srcMeta.setFileName(fileName);
                    } else {
                        // Handwrite images default to id plus .png, unlike the .jpg default used
                        // for other images.
                        srcMeta.setFileName(srcMeta.getResourceId() + ".png");
                    }

					String bakSrc = tag.getAttributeByName(ATTR_SRC);
                    tag.setAttribute(BAK_SRC, bakSrc);

                    bakSrc = tag.getAttributeByName(NoteTagAttrSet.style);
                    tag.setAttribute(BAK_STYLE, bakSrc);
                    tag.removeAttribute(NoteTagAttrSet.style);

                    bakSrc = tag.getAttributeByName("width");
                    tag.setAttribute(BAK_WIDTH, bakSrc);
                    tag.removeAttribute("width");

                    bakSrc = tag.getAttributeByName("height");
                    tag.setAttribute(BAK_HEIGHT, bakSrc);
                    tag.removeAttribute("height");

					tag.setAttribute(NoteTagAttrSet.id, srcMeta.getResourceId());
                    tag.setAttribute(NoteTagAttrSet.src, dataSource.getThumbnailPath(srcMeta));

					// data-res-handwrite now holds the package id instead of the server URL.
					// recoverPackagePath rebuilds a URL from the row when converting back.
					tag.setAttribute("data-res-handwrite", srcMeta.getPackageId());
					tag.setAttribute(NoteTagAttrSet.clazz, ANDROID_RESOURCE_HANDWRITE);
					tag.setAttribute(NoteTagAttrSet.onclick,
						buildViewResourceScript(srcMeta.getResourceId()));
					// Local package path, used both as the download target of GetResourceTask and
					// as the source for HandwriteCharacter.load.
					String handwritePackage = dataSource.getCharacterPackPath(srcMeta.getPackageId());
                    if (pathMeta != null) {
                        // onFailed only raises mDownloadFaild, which is read right after
                        // syncExecute returns.
                        GetResourceTask task = new GetResourceTask(handwritePackage, pathMeta, 0, 0) {
                            @Override
                            protected void onFailed(Exception exp) {
                                mDownloadFaild = true;
                                exp.printStackTrace();
                            }
                        };
                        task.ignoreUpdateMeta();
                        task.syncExecute();
                    } else {
                        mDownloadFaild = true;
                    }

                    // The flag is reset after use because it is a field of the visitor, shared by
                    // every handwrite tag in the document.
                    if (mDownloadFaild) {
                        Thumbnail thumbnail = new Thumbnail(srcMeta);
                        if (!dataSource.existThumbnail(thumbnail.getRelativePath())) {
                            PullThumbnailTaskManager.getInstance(dataSource)
                                    .pull(srcMeta, null, srcMeta.getResourceId(), -1);
                        }
                        mDownloadFaild = false;
                    } else {
                        try {
                            Bitmap handwriteBitmap = HandwriteResource.drawHandwrites(
                                    HandwriteCharacter.load(handwritePackage));
                            ImageUtils.saveHandwriteResource(handwriteBitmap, noteOwnerId, srcMeta, false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }


                    // An existing row keeps its own fields except these: a newer version raises
                    // its version and clears downloaded, and in every case it is marked not dirty
                    // and takes the server path and src.
                    BaseResourceMeta localMeta = dataSource.getResourceMeta(srcMeta.getResourceId(), noteId);
					if (localMeta != null) {
						int version = srcMeta.getVersion();
                        if (version > localMeta.getVersion()) {
                           localMeta.setVersion(version);
                           localMeta.setDownloaded(false);
                        }
                        localMeta.setDirty(false);
                        localMeta.setUrl(path);
                        localMeta.setSrc(src);
                        dataSource.insertOrUpdateResourceMeta(localMeta);
					} else {
                        srcMeta.setUrl(path);
                        srcMeta.setSrc(src);
						dataSource.insertOrUpdateResourceMeta(srcMeta);
					}
				}
			}

            /**
             * Set by the download task's onFailed or by a missing package meta, and reset after
             * each handwrite tag.
             */
            private boolean mDownloadFaild = false;
        }

        S2LTagNodeVisitor tv = new S2LTagNodeVisitor();
        node.traverse(tv);
        tv.replaceToLocalTodoGroup();

        // Rows not referenced anywhere in the HTML are removed. For example, a note with resources
        // A, B and C whose HTML references only A and C loses B.
        for (Map.Entry<String, BaseResourceMeta> deletedResource : resourceMap
                .entrySet()) {
            deletedResource.getValue().remove(dataSource);
        }

        // true makes the local HTML end with EMPTY_FOOTER.
        String localHtml = serilizeHtml(node, true);

        L.i(HTMLUtils.class, "After convert html is : ");
        L.i(HTMLUtils.class, localHtml);

        return localHtml;
    }

	/**
	 * Inserts the new node at the old node's index and then removes the old node, so the new node
	 * takes its place. The node must have a parent. Callers also pass null when they only want the
	 * node gone.
	 */
	private static void replaceNode(TagNode node, HtmlNode htmlNode) {
		TagNode p = node.getParent();

        int nodeIndex = p.getChildIndex(node);
        p.insertChild(nodeIndex, htmlNode);
        p.removeChild(node);
	}

    private static String buildViewResourceScript(String resourceId) {
        String id = String.valueOf(resourceId);
        StringBuilder sb = new StringBuilder("window.View.viewResource('");
        for (int i = 0, len = id.length(); i < len; i++) {
            char ch = id.charAt(i);
            if (ch == '\\' || ch == '\'' || ch == '"') {
                sb.append('\\').append(ch);
            } else if (ch < 0x20 || ch == '<' || ch == '>' || ch == '&'
                    || ch == '\u2028' || ch == '\u2029') {
                sb.append(String.format("\\u%04x", (int) ch));
            } else {
                sb.append(ch);
            }
        }
        sb.append("')");
        return sb.toString();
    }

    /**
     * Attachment table for a meta, built around a new img that carries only the resource id.
     */
    public static TagNode createResourceNode(DataSource dataSource, BaseResourceMeta meta) {
        return createResourceNode(dataSource, meta, null, null);
    }

    /**
     * attrs and values are paired by index onto the new img before the table is built. Unequal
     * lengths throw, and a null array on either side skips the extra attributes.
     */
    public static TagNode createResourceNode(DataSource dataSource, BaseResourceMeta meta, String[] attrs, String[] values) {
        if (attrs != null && values != null && attrs.length != values.length) {
            throw new IllegalArgumentException("attrs length != values length");
        }
        TagNode img = new TagNode(NoteTagSet.img);
        img.setAttribute(NoteTagAttrSet.id, meta.getResourceId());
        if (attrs != null && values != null) {
            for (int i = 0, length = attrs.length; i < length; i++) {
                img.setAttribute(attrs[i], values[i]);
            }
        }
        return createResourceNode(dataSource, img, meta);
    }

    /**
     * Builds a non-editable two-row table. Row one holds the given tag as an icon spanning both
     * rows, the file name, and an arrow or download button chosen by whether the file exists
     * locally. Row two shows the size. The table gets the view onclick and the rborder class that
     * the other converters detect.
     */
    public static TagNode createResourceNode(DataSource dataSource, TagNode tag, BaseResourceMeta meta) {
        TagNode table = new TagNode(NoteTagSet.table);
        table.setAttribute("contenteditable", "false");

        TagNode tr1 = new TagNode(NoteTagSet.tr);
        TagNode iconTd = new TagNode(NoteTagSet.td);
        iconTd.setAttribute("rowspan", "2");

        // The given tag is reused as the icon, so its other attributes, such as id and the bak-*
        // copies, travel inside the table and are read back when converting away from the local
        // form.
        tag.setAttribute(ATTR_SRC, FileUtils.getResourceIconPath(meta.getFileName()));
        tag.setAttribute(NoteTagAttrSet.clazz, "attachicon");
        iconTd.addChild(tag);
        tr1.addChild(iconTd);

        TagNode fileNameTd = new TagNode(NoteTagSet.td);
        fileNameTd.setAttribute(NoteTagAttrSet.clazz, "ynote_attachment_name");

        ContentNode fileNameNode = new ContentNode(meta.getFileName());
        fileNameTd.addChild(fileNameNode);
        tr1.addChild(fileNameTd);
        TagNode arrowTd = new TagNode(NoteTagSet.td);
        arrowTd.setAttribute("rowspan", "2");

        TagNode imgButton = new TagNode(NoteTagSet.img);
        imgButton.setAttribute(NoteTagAttrSet.clazz, "arrow");
        if (dataSource.existResource(meta)) {
            imgButton.setAttribute(NoteTagAttrSet.src, "file:///android_asset/arrow.png");
        } else {
            imgButton.setAttribute(NoteTagAttrSet.src, "file:///android_asset/download.png");
        }
        arrowTd.addChild(imgButton);
        tr1.addChild(arrowTd);

        table.addChild(tr1);
        TagNode tr2 = new TagNode(NoteTagSet.tr);
        TagNode sizeTd = new TagNode(NoteTagSet.td);
        sizeTd.setAttribute(NoteTagAttrSet.style, "color:gray");
        ContentNode contentNode;
        // While a temporary download file exists, the size text also carries a percentage. For
        // example, 300 bytes downloaded of 1200 gives 100.0 * 300 / 1200 = 25.
        String tmpFilePath = DataSource.getTmpResourcePath(dataSource.getResourcePath(meta));
        File tmpFile = new File(tmpFilePath);
        if (tmpFile.exists()) {
            contentNode = new ContentNode(UnitUtils.getSize(meta.getLength(), (int) (100.0 * tmpFile.length() / meta.getLength())));
        } else {
            contentNode = new ContentNode(UnitUtils.getSize(meta.getLength()));
        }
        sizeTd.addChild(contentNode);
        tr2.addChild(sizeTd);
        table.addChild(tr2);
        table.setAttribute(NoteTagAttrSet.onclick,
                buildViewResourceScript(meta.getResourceId()));
        table.setAttribute(NoteTagAttrSet.clazz, ANDROID_RESOURCE_ATT);
        return table;
    }

    /**
     * Server form for a group note: resource URLs use groupId, and the trailing EMPTY_FOOTER is
     * removed.
     */
    public synchronized static String convertToServerHtml(String html, final String noteId, final String groupId) {
        return cleanToServerHtml(html, noteId, false, groupId);
    }

    /**
     * Server form for a personal note: no group id, and the trailing EMPTY_FOOTER is removed.
     */
    public synchronized static String convertToServerHtml(String html, final String noteId){
        return cleanToServerHtml(html, noteId, false, null);
    }

    /**
     * 清洗用于服务端处理的html
     *
     * @param html
     * @param noteId
     * @param keepEmptySpaceFlag
     *            是否保留尾部的空白标记
     * @return 服务端html
     */
    public synchronized static String cleanToServerHtml(String html,
            final String noteId, final boolean keepEmptySpaceFlag, final String groupId) {
        L.i(HTMLUtils.class, "Start convert local to server : ");
        L.i(HTMLUtils.class, "Local html is");
        L.i(HTMLUtils.class, html);
        TagNode node;
        node = sCleaner.clean(html);
        final DataSource dataSource = YNoteApplication.getInstance()
                .getDataSource();
        node.traverse(new TagNodeVisitor() {

            private HtmlNode mLastNode = null;
            private String lastClass = null;

            @Override
            public boolean visit(TagNode parentNode, HtmlNode htmlNode) {
                if (htmlNode instanceof TagNode) {
                    TagNode tagNode = (TagNode) htmlNode;
                    String clazz = tagNode.getAttributeByName("class");
                    if ("ynote_todo_group".equals(clazz)) {
                        convertTodoToServer(tagNode, noteId);
                    } else {
                        oldVersionConvertToServer(parentNode, tagNode, noteId, groupId);
                    }

                    //保存上一个节点，用于文本判断
                    mLastNode = htmlNode;
                    lastClass = tagNode.getAttributeByName("class");
                } else {
                    mLastNode = htmlNode;
                }
                return true;
            }

            private void convertTodoToServer(TagNode tag, String noteId) {
                TagNode[] todoItems = tag.getChildTags();
                StringBuilder sb = new StringBuilder();
                if (mLastNode instanceof ContentNode) {
                    if ("add_new_todo_text".equalsIgnoreCase(lastClass)) {
                        ContentNode cn = (ContentNode) mLastNode;
                        if (TodoGroup.sAddNewTodo.equalsIgnoreCase(String
                                .valueOf(cn.getContent()))) {
                            sb.append("<div><br /></div>");
                        }
                    }
                }

                if (todoItems != null) {
                    for (TagNode todoNode : todoItems) {
                        String clazz = todoNode.getAttributeByName("class");
                        if ("ynote_todo_item".equals(clazz)) {
                            String id = todoNode.getAttributeByName("id");
                            if (TextUtils.isEmpty(id)) {
                                L.e(HTMLUtils.class,
                                        "local todo html lost id " + todoNode);
                            } else {
                                BaseResourceMeta meta = dataSource
                                        .getResourceMeta(id, noteId);
                                if (meta == null
                                        || meta.getType() != ResourceConsts.TYPE_TODO) {
                                    L.e(HTMLUtils.class,
                                            "Wrong type of resource : " + id
                                                    + ", it is assumed to be todo!");
                                } else {
                                    sb.append(meta.toSHtml());
                                }
                            }
                        }
                    }
                }

                ContentNode node = new ContentNode(sb.toString());
                replaceNode(tag, node);
            }

            // Undoes the three local resource forms. When visiting a child of a table with class
            // rborder, the icon img, found through the first child tag at each level, gets its
            // server attributes back and replaces the whole table. A local image img gets its src
            // back and loses its local attributes. A local handwrite img gets its package URL
            // back.
            private void oldVersionConvertToServer(TagNode parentNode, TagNode tagNode, String noteId, String groupId) {
                //用于处理旧的HTML版本
                if (parentNode != null && parentNode.getName().equals("table") && ANDROID_RESOURCE_ATT.equals(parentNode.getAttributeByName("class"))) {
                    List<TagNode> childrens = tagNode.getChildTagList();
                    if (childrens.size() > 0) {
                        List<TagNode> tdTags = childrens.get(0).getChildTagList();
                        if (tdTags.size() > 0) {
                            List<TagNode> imgTags = tdTags.get(0).getChildTagList();
                            if (imgTags.size() > 0) {
                                TagNode imgTag = imgTags.get(0);
                                recoverSrc(imgTag, noteId, groupId);
                                replaceNode(parentNode, imgTag);
                            }
                        }
                    }
                } else if (tagNode.getName().equals(NoteTagSet.img) && ANDROID_RESOURCE_IMG.equals(tagNode.getAttributeByName(NoteTagAttrSet.clazz))) {
                    recoverSrc(tagNode, noteId, groupId);
                    resetNode(tagNode);
                } else if (tagNode.getName().equals(NoteTagSet.img) && ANDROID_RESOURCE_HANDWRITE.equals(tagNode.getAttributeByName(NoteTagAttrSet.clazz))) {
                    recoverPackagePath(tagNode, noteId);
                    resetNode(tagNode);
                }
            }

            // Drops the local-only onclick, class and bak-src; it runs after recoverSrc or
            // recoverPackagePath has read bak-src.
            private void resetNode(TagNode parentNode) {
                parentNode.removeAttribute(NoteTagAttrSet.onclick);
                parentNode.removeAttribute(NoteTagAttrSet.clazz);
                parentNode.removeAttribute(BAK_SRC);
            }

            // The current style is always dropped and replaced by the backup when one exists.
            // Width and height are only overwritten when a backup exists. The three bak-*
            // attributes are removed either way.
            private void removeStyles(TagNode tagNode) {
                String style = tagNode.getAttributeByName(BAK_STYLE);
                tagNode.removeAttribute(NoteTagAttrSet.style);
                if (!TextUtils.isEmpty(style)) {
                    tagNode.setAttribute(NoteTagAttrSet.style, style);
                }
                tagNode.removeAttribute(BAK_STYLE);

                style = tagNode.getAttributeByName(BAK_WIDTH);
                if (!TextUtils.isEmpty(style)) {
                    tagNode.setAttribute("width", style);
                }
                tagNode.removeAttribute(BAK_WIDTH);

                style = tagNode.getAttributeByName(BAK_HEIGHT);
                if (!TextUtils.isEmpty(style)) {
                    tagNode.setAttribute("height", style);
                }
                tagNode.removeAttribute(BAK_HEIGHT);
            }

            private void recoverSrc(TagNode tagNode, String noteId, String groupId) {
                removeStyles(tagNode);
                String bakSrc = tagNode.getAttributeByName(BAK_SRC);
                String resourceId = tagNode.getAttributeByName(NoteTagAttrSet.id);
                BaseResourceMeta meta = dataSource.getResourceMeta(resourceId,
                        noteId);
                Log.d(TAG, "bakSrc is " + bakSrc);
                if (!TextUtils.isEmpty(bakSrc)) {
                    tagNode.setAttribute(NoteTagAttrSet.src, bakSrc);
                    tagNode.removeAttribute(BAK_SRC);
                    if (TextUtils.isEmpty(groupId) && meta != null) {
                        resetTagNode(bakSrc, meta, tagNode);
                    }
                } else if (meta != null) {
                    boolean isSharedData = false;
                    if (TextUtils.isEmpty(groupId)) {
                        NoteMeta noteMeta = dataSource.getNoteMetaById(noteId);
                        isSharedData = noteMeta != null && !noteMeta.isMyData();
                    }
                    String serverPath = null;
                    if (isSharedData) {
                        serverPath = meta.getUrl();
                    } else {
                        StringBuilder pathBuilder = new StringBuilder();
                        if (TextUtils.isEmpty(groupId)) {
                            pathBuilder.append("http://")
                                    .append(YNoteApplication.getInstance().getHost())
                                    .append("yws/res/").append(meta.getVersion())
                                    .append("/").append(resourceId);
                        } else {
                            String uri = "group/%s/noteresource/%s/version/%s?method=get-resource";
                            pathBuilder.append("http://")
                                    .append(YNoteApplication.getInstance().getHost())
                                    .append("yws/api/")
                                    .append(String.format(uri, groupId, meta.getResourceId(), meta.getVersion()));

                        }
                        serverPath = pathBuilder.toString();
                    }
                    // Images carry the URL in src. Other resources keep the row's src and put the
                    // URL in path together with filename and filelength, which are the attributes
                    // the to-local converters read.
                    if (meta instanceof AbstractImageResourceMeta) {
                        tagNode.setAttribute(NoteTagAttrSet.src, serverPath);

                    } else {
                        tagNode.setAttribute(ATTR_PATH, serverPath);
                        tagNode.setAttribute(NoteTagAttrSet.src, meta.getSrc());
                        tagNode.setAttribute(ATTR_FILENAME, meta.getFileName());
                        tagNode.setAttribute(ATTR_LENGTH,
                                Long.toString(meta.getLength()));
                    }
                } else {
                    L.w(this, "Failed to find resource " + resourceId);
                }

                tagNode.removeAttribute(NoteTagAttrSet.id);

            }

            // Compares the version inside the bak-src URL with the row's version, and rewrites the
            // tag from the row only when the URL is older. The version is the second-to-last path
            // segment; for example, ...res/4/abc gives 4. An unparsable segment leaves -2, which
            // is lower than any version from -1 upward. A URL with fewer than two segments leaves
            // the tag untouched.
            private void resetTagNode(String bakSrc, BaseResourceMeta meta,
                    TagNode tagNode) {
                if (meta == null) {
                    L.w(this, "Failed to find resource");
                } else if (TextUtils.isEmpty(bakSrc)) {
                    setTagNodeWithMeta(meta, tagNode, bakSrc);
                } else {

                    String[] srcarr = bakSrc.split("/");
                    if (srcarr == null || srcarr.length < 2) {
                        return;
                    }

                    String versionStr = srcarr[srcarr.length - 2];
                    int version = -2;

                    try {
                        version = Integer.valueOf(versionStr);
                    } catch (Exception e) {
                        L.e("", e);
                    }
                    if (version < meta.getVersion()) {
                        setTagNodeWithMeta(meta, tagNode, bakSrc);
                    }
                }
            }

            // Writes the row's url, or when it is empty the yws/res URL from buildPath. Images get
            // it in src; other resources get it in path, along with the row's src, filename and
            // filelength.
            private void setTagNodeWithMeta(BaseResourceMeta meta,
                    TagNode tagNode, String bakSrc) {
                String src = meta.getSrc();
                String path = meta.getUrl();

                if (TextUtils.isEmpty(src)) {
                }

                if (TextUtils.isEmpty(path)) {
                    path = buildPath(meta);
                }

                if (meta instanceof AbstractImageResourceMeta) {
                    tagNode.setAttribute(NoteTagAttrSet.src, path);
                } else {
                    tagNode.setAttribute(ATTR_PATH, path);
                    tagNode.setAttribute(NoteTagAttrSet.src, meta.getSrc());
                    tagNode.setAttribute(ATTR_FILENAME, meta.getFileName());
                    tagNode.setAttribute(ATTR_LENGTH,
                            Long.toString(meta.getLength()));
                }
            }

            private String buildPath(BaseResourceMeta meta) {
                StringBuilder pathBuilder = new StringBuilder();
                pathBuilder.append("http://").append(YNoteApplication.getInstance().getHost())
                        .append("yws/res/").append(meta.getVersion())
                        .append("/").append(meta.getResourceId());
                return pathBuilder.toString();
            }

            // Restores the server attributes of a local handwrite img. data-res-handwrite gets the
            // row's url, or without one a yws/res URL made from version plus 1 and the package id;
            // for example, version 3 gives .../res/4/ followed by the package id. filename and
            // filelength come from the row. src comes from bak-src, else the row's src, else a
            // yws/res URL of the image. A missing row only logs, and id is removed either way.
            private void recoverPackagePath(TagNode tagNode, String noteId) {
                removeStyles(tagNode);
                String resourceId = tagNode.getAttributeByName(NoteTagAttrSet.id);
                BaseResourceMeta meta = dataSource.getResourceMeta(resourceId, noteId);
                if (meta != null) {
                    if(!TextUtils.isEmpty(meta.getUrl())) {
                        tagNode.setAttribute("data-res-handwrite", meta.getUrl());
                    } else {
                        StringBuilder pathBuilder = new StringBuilder();
                        pathBuilder.append("http://").append(YNoteApplication.getInstance().getHost())
                                .append("yws/res/").append(meta.getVersion() + 1)
                                .append("/").append(meta.getPackageId());
                        tagNode.setAttribute("data-res-handwrite", pathBuilder.toString());
                    }
                    tagNode.setAttribute(ATTR_FILENAME, meta.getFileName());
                    tagNode.setAttribute(ATTR_LENGTH,
                                Long.toString(meta.getLength()));
                    String bakSrc = tagNode.getAttributeByName(BAK_SRC);
                    if (!TextUtils.isEmpty(bakSrc)) {
                        tagNode.setAttribute(NoteTagAttrSet.src, bakSrc);
                        tagNode.removeAttribute(BAK_SRC);
                    } else if (!TextUtils.isEmpty(meta.getSrc())) {
                        tagNode.setAttribute(NoteTagAttrSet.src, meta.getSrc());
                    } else {
                        StringBuilder pathBuilder = new StringBuilder();
                        pathBuilder.append("http://").append(YNoteApplication.getInstance().getHost())
                                .append("yws/res/").append(meta.getVersion())
                                .append("/").append(meta.getResourceId());
                        tagNode.setAttribute(NoteTagAttrSet.src, pathBuilder.toString());
                    }
                } else {
                    L.w(this, "Failed to find resource " + resourceId);
                }

                tagNode.removeAttribute(NoteTagAttrSet.id);
            }
        });

        // A serialization failure returns the input unchanged. serilizeHtml appends the footer
        // only when the flag is on, so with the flag off this step strips a footer that came in
        // with the input.
        String serverHtml;
        try {
            serverHtml = serilizeHtml(node, keepEmptySpaceFlag);
            //保留空白标志的情况下，不需要去掉尾巴
            if (!keepEmptySpaceFlag && serverHtml.endsWith(EMPTY_FOOTER)) {
                serverHtml = removeEmptyFooter(serverHtml);
            }

            L.i(HTMLUtils.class, "converte to server ");
            L.i(HTMLUtils.class, serverHtml);
        } catch (Exception e) {
            serverHtml = html;
        }
        return serverHtml;
    }

    /**
     * 提取HTML中的文本作为摘要
     *
     * @param html
     * @param maxSize 最大长度
     * @return 摘要文本
     */
    public synchronized static String extractSummary(String html,
            final int maxSize) {
        // Collects text content in document order up to maxSize characters; the text node that
        // reaches the limit is cut to fit and stops the walk. For example, maxSize 10 with texts
        // "Hello " and "world!" gives "Hello worl". The result is trimmed, so it can be shorter
        // than maxSize.
        final StringBuilder ret = new StringBuilder(maxSize);
        // 将尾巴空行和空白span标记去除
        html = html.replace(EMPTY_FOOTER, "").replace(EMPTY_SPAN, "");
        TagNode node;
        node = sCleaner.clean(html);
        TagNodeVisitor tv = new TagNodeVisitor() {
            @Override
            public boolean visit(TagNode parentNode, HtmlNode htmlNode) {
                boolean keepGoing = true;
                if (htmlNode instanceof ContentNode) {
                    ContentNode contentNode = (ContentNode) htmlNode;
                    String content = contentNode.toString();
                    if (content.length() < maxSize - ret.length()) {
                        ret.append(content);
                    } else {
                        ret.append(content.substring(0, maxSize - ret.length()));
                        keepGoing = false;
                    }
                }
                return keepGoing;
            }
        };
        node.traverse(tv);
        return ret.toString().trim();
    }

    /**
     * Decodes five entities in a fixed order. Because &amp; is decoded after the others, &amp;lt;
     * becomes &lt; rather than <. &nbsp; becomes a plain space.
     */
    public static String revertHTMLText(String text) {
        text = text.replaceAll("&lt;", "<");
        text = text.replaceAll("&gt;", ">");
        text = text.replaceAll("&quot;", "\"");
        text = text.replaceAll("&amp;", "&");
        text = text.replaceAll("&nbsp;", " ");
        return text;
    }

    /**
     * Escapes quote, ampersand, less-than and greater-than, and turns each newline into the BR
     * constant. Runs of spaces stay visible: every space followed by another space becomes &nbsp;,
     * and the last space of a run stays a space. For example, three spaces become two &nbsp; and
     * one space. Null gives an empty string.
     */
    public static String escAndEncodeHTML(String text) {
        if(text == null) {
            return "";
        }

        StringBuilder buffer = new StringBuilder(text.length());
        for(int i = 0, len = text.length(); i < len; i++) {
            char ch = text.charAt(i);
            if(ch == '"') {
                buffer.append("&quot;");
            } else if(ch == '&') {
                buffer.append("&amp;");
            } else if(ch == '<') {
                buffer.append("&lt;");
            } else if(ch == '>') {
                buffer.append("&gt;");
            } else if(ch == ' ') {
                if (i + 1 < len && text.charAt(i + 1) == ' ') {
                    buffer.append("&nbsp;");
                } else {
                    buffer.append(" ");
                }
            } else if(ch == '\n') {
                buffer.append(BR);
            } else {
                buffer.append(ch);
            }
        }

        return buffer.toString();
    }

    /**
     * Same as escAndEncodeHTML, except that double quotes are not escaped.
     */
    public static String escAndEncodeHTMLForPlaneText(String text) {
        if(text == null) {
            return "";
        }

        StringBuilder buffer = new StringBuilder(text.length());
        for(int i = 0, len = text.length(); i < len; i++) {
            char ch = text.charAt(i);
            if(ch == '&') {
                buffer.append("&amp;");
            } else if(ch == '<') {
                buffer.append("&lt;");
            } else if(ch == '>') {
                buffer.append("&gt;");
            } else if(ch == ' ') {
                if (i + 1 < len && text.charAt(i + 1) == ' ') {
                    buffer.append("&nbsp;");
                } else {
                    buffer.append(" ");
                }
            } else if(ch == '\n') {
                buffer.append(BR);
            } else {
                buffer.append(ch);
            }
        }

        return buffer.toString();
    }

    public static String unescapeHtml(String str) {
        // Empty or null input gives an empty string; anything else goes through
        // Entities.YNOTEHTML.
        return TextUtils.isEmpty(str) ? "" : Entities.YNOTEHTML.unescape(str);
    }

    public static String escapeHtml(String str) {
        return TextUtils.isEmpty(str) ? "" : Entities.YNOTEHTML.escape(str);
    }

    /**
     * Wraps each http or https match in an anchor whose href and text are both the matched URL,
     * inserted without escaping, and copies the text between matches unchanged. Empty or null
     * input gives an empty string.
     */
    public static String addLink(String t) {
        if(TextUtils.isEmpty(t)) {
            return "";
        }

        Matcher m = httpPattern.matcher(t);
        StringBuffer sb = new StringBuffer();
        int start = 0;
        while(m.find()) {
            sb.append(t.substring(start, m.start()));
            sb.append("<a href=\"");
            sb.append(m.group());
            sb.append("\">");
            sb.append(m.group());
            sb.append("</a>");
            start = m.end();
        }
        sb.append(t.substring(start));
        return sb.toString();
    }

    /**
     * Wraps addresses in mailto anchors, except those directly preceded by mailto:, which is
     * checked over the seven characters before the match. A skipped match leaves start unchanged,
     * so its text is copied along with the next segment.
     */
    private static String addEmailLink(String t) {
        if(TextUtils.isEmpty(t)) {
            return "";
        }

        Matcher m = emailPattern.matcher(t);
        StringBuffer sb = new StringBuffer();
        int start = 0;
        // 只处理非链接的邮箱
        while(m.find()) {
            if (!"mailto:".equalsIgnoreCase(t.substring(Math.max(0, m.start() - 7), m.start()))) {
                sb.append(t.substring(start, m.start()));
                sb.append("<a href=\"mailto:");
                sb.append(m.group());
                sb.append("\">");
                sb.append(m.group());
                sb.append("</a>");
                start = m.end();
            }
        }
        sb.append(t.substring(start));
        return sb.toString();
    }

    /**
     * Runs addLink and then addEmailLink on each text node whose direct parent is not an a
     * element, and puts a text node holding the result in its place. When serialization fails, the
     * input HTML is returned unchanged.
     */
    public static String addLinkToHtml(String html) {
        TagNode node;
        node = sCleaner.clean(html);
        TagNodeVisitor tv = new TagNodeVisitor() {
            @Override
            public boolean visit(TagNode parentNode, HtmlNode htmlNode) {
                if (parentNode != null && htmlNode instanceof ContentNode
                        && !"a".equalsIgnoreCase(parentNode.getName())) {
                    ContentNode cn = (ContentNode) htmlNode;
                    ContentNode ncn = new ContentNode(addEmailLink(addLink(cn.getContent().toString())));
                    parentNode.replaceChild(htmlNode, ncn);
                }
                return true;
            }
        };

        node.traverse(tv);
        try {
            html = serilizeHtml(node, false);
        } catch (IOException e) {
        }
        return html;
    }

    /**
     * @param pattern
     * @param t
     *            text to process
     * @return t with all matches removed
     */
    public static String stripMatcher(Pattern pattern, String t) {
        // Copies only the text between matches; for example, the pattern \d+ on a1b22c gives abc.
        Matcher m = pattern.matcher(t);
        StringBuffer sb = new StringBuffer();
        int start = 0;
        while (m.find()) {
            sb.append(t.substring(start, m.start()));
            start = m.end();
        }
        sb.append(t.substring(start));
        return sb.toString();
    }

    /**
     * Uses the shared sSerializer and, unlike serilizeHtml, neither strips the html/head/body
     * wrapper nor adds a footer. Null gives an empty string.
     */
    public synchronized static String serialize(TagNode node)
            throws IOException {
        if (node == null) {
            return "";
        }

        StringWriter sw = new StringWriter();
        node.serialize(sSerializer, sw);
        return sw.toString();
    }

    /**
     * Serialises the attachment table for a resource using the application's data source. The
     * catch rethrows the same exception, so unequal attrs and values lengths still reach the
     * caller.
     */
    public synchronized static String serilizeHtml(
            BaseResourceMeta resourceMeta, String[] attrs, String[] values)
            throws IOException, IllegalArgumentException {
        final DataSource dataSource = YNoteApplication.getInstance()
                .getDataSource();
        TagNode node;
        try {
            node = createResourceNode(
                    dataSource, resourceMeta, attrs, values);
        } catch (IllegalArgumentException e) {
            throw e;
        }
        return serilizeHtml(node, false);
    }

    /**
     * Serialises with a new serializer built on the cleaner's properties, strips the exact wrapper
     * the cleaner adds around a fragment, and appends EMPTY_FOOTER when asked unless it is already
     * there. For example, a one-paragraph body comes out as just the paragraph, followed by the
     * footer when needEmptyFooter is true.
     */
    public synchronized static String serilizeHtml(TagNode node, boolean needEmptyFooter)
            throws IOException {
    	SimpleHtmlSerializer serializer = new SimpleHtmlSerializer(
				sCleaner.getProperties());
        StringWriter sw = new StringWriter();
        node.serialize(serializer, sw);
        String content =  sw.toString();
        
        // Only the exact empty head is stripped, so a document whose head has content keeps its
        // full wrapper.
        if (content.startsWith(UNUSED_HTML_HEAD) && content.endsWith(UNUSED_HTML_FOOT)) {
            content = content.substring(UNUSED_HTML_HEAD.length(), content.length() - UNUSED_HTML_FOOT.length());
        }
              
        if (!content.endsWith(EMPTY_FOOTER) && needEmptyFooter) {
            content = content + EMPTY_FOOTER;
        }
        
        L.d(HTMLUtils.class, "converted string is " + content);
        return content;
    }

    /**
     * 为便签正文中的待办组创建副本
     * @param ds
     * @param note
     * @return 更新是否成功
     */
    public static boolean updateNoteText(final DataSource ds, Note note) {

        boolean success = true;
        TagNode node = sCleaner.clean(note.getBody());
        node.traverse(new TagNodeVisitor() {

            @Override
            public boolean visit(TagNode parentNode, HtmlNode htmlNode) {
                if (htmlNode instanceof TagNode) {

                    TagNode tag = (TagNode) htmlNode;
                    if (NoteTagSet.div.equalsIgnoreCase(tag.getName())) {

                        String clazz = tag
                                .getAttributeByName(NoteTagAttrSet.clazz);
                        if ("ynote_todo_group"
                                .equalsIgnoreCase(clazz)) {
                            createCopyTodoGroup(tag, note.getNoteId());
                        }
                    }
                }
                return true;
            }

            private void createCopyTodoGroup(TagNode groupNode, String noteId) {

                TagNode[] childs = groupNode.getChildTags();
                // A group with no child tags is removed outright instead of being persisted empty.
                if (childs == null || childs.length < 1) {
                    HTMLUtils.replaceNode(groupNode, null);
                    return;
                }

                List<BaseResourceMeta> olds = new ArrayList<BaseResourceMeta>();
                List<TodoResource> todos = new ArrayList<TodoResource>();

                for (TagNode node : childs) {

                    String clazz = node
                            .getAttributeByName(NoteTagAttrSet.clazz);

                    if ("ynote_todo_item"
                            .equalsIgnoreCase(clazz)) {

                        String id = node.getAttributeByName(NoteTagAttrSet.id);
                        if (TextUtils.isEmpty(id)) {
                            continue;
                        }

                        BaseResourceMeta meta = ds.getResourceMeta(id, noteId);
                        if (meta == null
                                || meta.getType() != ResourceConsts.TYPE_TODO) {
                            L.e(HTMLUtils.class,
                                    "resource lost or with wrong type : " + id);
                        } else {

                            // Old metas are removed only after the new group is persisted, so an
                            // exception while persisting leaves the old rows in place.
                            olds.add(meta);
                            TodoResource todo = createCopyTodo(
                                    (TodoResourceMeta) meta, note.getNoteMeta());
                            todos.add(todo);
                        }
                    }

                }

                TodoGroup tg = new TodoGroup(note.getNoteMeta(), todos);
                tg.setChanged(true);
                tg.persist(ds);

                for (BaseResourceMeta meta : olds) {
                    meta.remove(ds);
                }

                HTMLUtils.replaceNode(groupNode, tg.toLTagNode());
            }

            private TodoResource createCopyTodo(TodoResourceMeta oldMeta,
                    NoteMeta newNote) {

                TodoResource todo = TodoResource.fromDb(oldMeta, ds);
                TodoResourceMeta newMeta = TodoResourceMeta
                        .newInstance(newNote);
                todo.setMeta(newMeta);
                return todo;
            }
        });

        try {
            // true keeps the trailing EMPTY_FOOTER of the local form.
            note.setBody(serilizeHtml(node, true));
        } catch (IOException e) {
            L.e(HTMLUtils.class, "update conflict note body failed", e);
            success = false;
        }

        return success;
    }

    /**
     * 提取便签中的YNote调用扩展类型
     *
     * @param note
     * @param content
     * @param dataSource
     */
    public static void extractYNoteContent(Note note, final YNoteContent content,
            final DataSource dataSource) {
    	// Scans the div elements of the note body for the four tp class values and adds one
    	// content object per matching div. Plain text comes from the div's text, and HTML from its
    	// children serialised one by one. Images and attachments come from the first child tag's
    	// id, resolved to a local file path. An empty body adds nothing. An exception inside one
    	// div is printed and only that div is skipped; an exception outside stops the scan.
    	String html = note.getBody();
    	
    	if(TextUtils.isEmpty(html)) {
    		return;
    	}
    	
    	TagNode node;
        try {
            node = sCleaner.clean(html);

            TagNodeVisitor visitor = new TagNodeVisitor() {
                @Override
                public boolean visit(TagNode parentNode, HtmlNode htmlNode) {
                    if (htmlNode instanceof TagNode) {
                        TagNode tag = (TagNode) htmlNode;
                        if (NoteTagSet.div.equalsIgnoreCase(tag.getName())) {
                            String nodeclass = tag.getAttributeByName(NoteTagAttrSet.clazz);
                            if(TextUtils.isEmpty(nodeclass)) {
                                return true;
                            }
                            try {
                                if(TP_CLASS_PLAIN_TEXT.equals(nodeclass)) {
                                    content.addObject(new YNotePlainTextContent(tag.getText().toString()));
                                } else if(TP_CLASS_HTML_TEXT.equals(nodeclass)) {
                                    // Text children are appended as they are and tag children as
                                    // serialised HTML without a footer, so nested markup survives.
                                    List<?> children = tag.getChildren();
                                    StringBuffer text = new StringBuffer();
                                    for(int i = 0; i < children.size(); i++) {
                                        Object item = children.get(i);
                                        if(item instanceof ContentNode) {
                                            text.append(item.toString());
                                        } else if(item instanceof TagNode) {
                                            text.append(serilizeHtml((TagNode)item, false));
                                        }
                                    }
                                    content.addObject(new YNoteHtmlTextContent(text.toString()));
                                } else if(TP_CLASS_IMAGE.equals(nodeclass)) {
                                    List<?> children = tag.getChildren();
                                    // Only the first child tag's id is used; later children are
                                    // ignored.
                                    String resourceId = "";
                                    for(int i = 0; i < children.size(); i++) {
                                        Object item = children.get(i);
                                        if(item instanceof TagNode) {
                                            resourceId = ((TagNode)item).getAttributeByName(NoteTagAttrSet.id);
                                            break;
                                        }
                                    }
                                    BaseResourceMeta resourceMeta = dataSource.getResourceMeta(resourceId, note.getNoteId());
                                    if(resourceMeta != null) {
                                        content.addObject(new YNoteImageContent(dataSource.getResourcePath(resourceMeta)));
                                    }
                                } else if(TP_CLASS_ATTACHMENT.equals(nodeclass)) {
                                    List<?> children = tag.getChildren();
                                    String resourceId = "";
                                    for(int i = 0; i < children.size(); i++) {
                                        Object item = children.get(i);
                                        if(item instanceof TagNode) {
                                            resourceId = ((TagNode)item).getAttributeByName(NoteTagAttrSet.id);
                                            break;
                                        }
                                    }
                                    BaseResourceMeta resourceMeta = dataSource.getResourceMeta(resourceId, note.getNoteId());
                                    if(resourceMeta != null) {
                                        YNoteAttachment yNoteAttachment = new YNoteAttachment(dataSource.getResourcePath(resourceMeta));
                                        yNoteAttachment.setName(resourceMeta.getFileName());
                                        content.addObject(yNoteAttachment);
                                    }
                                }
                            } catch(Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    return true;
                }
            };

            node.traverse(visitor);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reader-page head with the same two %s slots as the editable head, so the font style again
     * comes last. It allows telephone format detection and loads the reader scripts and styles.
     */
    private static final String HTML_HEAD_FORMATE = "<html><head>"
            + "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"/>"
            + "<meta name=\"format-detection\" content=\"telephone=yes\" />"
            + "<script type=\"text/javascript\" src=\"detail.js\"></script>"
            + "<script type=\"text/javascript\" src=\"todo.js\"></script>"
            + "<script type=\"text/javascript\" src=\"bulbreader/view/main.js\"></script>"
            + "<link rel=\"stylesheet\" href=\"bulbeditor/main.css\" />"
            + "<link rel=\"stylesheet\" href=\"bulbreader/view/main.css\" />"
            + "<link rel=\"stylesheet\" href=\"todo.css\" />"
            + "<link rel=\"stylesheet\" href=\"editor.css\" />"
            + "%s" + TodoGroup.getTodoCss() + "%s" + "</head><body>";

    /**
     * 组装阅读模式HTML的头，字号样式取自用户的设置
     * @return
     */
    private static String getHtmlHead(){
        // The first slot is empty and the second holds the current font style; the style is read
        // on every call.
        return String.format(HTML_HEAD_FORMATE, "", YNoteFontManager.getFontStyle());
    }

    /**
     * The same slot filling as getHtmlHead, applied to the editable head.
     */
    private static String getEditableHtmlHead() {
        return String.format(EDITABLE_HTML_HEAD_FORMATE, "",
                YNoteFontManager.getFontStyle());
    }

    /**
     * 转换编辑器html字符串
     *
     * @param html
     *            原始HTML
     * @param noteId
     *            note id
     * @param groupId
     *            group id
     * @param todoGroupMap
     *            用于存储辅助任务组信息
     * @return 编辑器HTML
     */
    public synchronized static String convertLocalToEditorHtml(String html,
            final String noteId, final long groupId,
            final Map<String, TodoGroup> todoGroupMap) {
        L.i(HTMLUtils.class, "Start convert local to Editor : ");
        L.i(HTMLUtils.class, "Local html is");
        L.i(HTMLUtils.class, html);
        TagNode node = sCleaner.clean(html);
        final DataSource dataSource = YNoteApplication.getInstance()
                .getDataSource();
        node.traverse(new TagNodeVisitor() {
            private HtmlNode mLastNode = null;
            private String lastClass = null;
            // Takes the PNG path first, then the group id.
            private static final String EDITOR_TODO_GROUP = "<img src=\"%s\" data-media-type=\"todo\" data-id=\"%s\" />";
            @Override
            public boolean visit(TagNode parentNode, HtmlNode htmlNode) {
                if (htmlNode instanceof TagNode) {
                    TagNode tagNode = (TagNode) htmlNode;
                    String clazz = tagNode.getAttributeByName("class");
                    if ("ynote_todo_group".equals(clazz)) {
                        TodoGroup tg = new TodoGroup();
                        String tgId = tagNode.getAttributeByName("id");
                        tg.setId(tgId);
                        todoGroupMap.put(tgId, tg);
                        convertTodoToEditor(tagNode, noteId, tg);
                    } else {
                        convertResourceToEditor(parentNode, tagNode, noteId,
                                groupId);
                    }

                    mLastNode = htmlNode;
                    lastClass = tagNode.getAttributeByName("class");
                } else {
                    mLastNode = htmlNode;
                }
                return true;
            }

            private void convertTodoToEditor(TagNode tag, String noteId,
                    TodoGroup tg) {
                TagNode[] todoItems = tag.getChildTags();
                StringBuilder sb = new StringBuilder();
                if (mLastNode instanceof ContentNode) {
                    if ("add_new_todo_text".equalsIgnoreCase(lastClass)) {
                        ContentNode cn = (ContentNode) mLastNode;
                        if (TodoGroup.sAddNewTodo.equalsIgnoreCase(String
                                .valueOf(cn.getContent()))) {
                            sb.append("<div><br /></div>");
                        }
                    }
                }

                if (todoItems != null) {
                    for (TagNode todoNode : todoItems) {
                        String clazz = todoNode.getAttributeByName("class");
                        if ("ynote_todo_item".equals(clazz)) {
                            String id = todoNode.getAttributeByName("id");
                            if (TextUtils.isEmpty(id)) {
                                L.e(HTMLUtils.class,
                                        "local todo html lost id " + todoNode);
                            } else {
                                BaseResourceMeta meta = dataSource
                                        .getResourceMeta(id, noteId);
                                if (meta == null
                                        || meta.getType() != ResourceConsts.TYPE_TODO) {
                                    L.e(HTMLUtils.class,
                                            "Wrong type of resource : " + id
                                                    + ", it is assumed to be todo!");
                                } else {
                                    TodoResource todo = TodoResource.fromDb(
                                            (TodoResourceMeta) meta,
                                            YNoteApplication.getInstance()
                                                    .getDataSource());
                                    tg.addTodo(todo);
                                }
                            }
                        }
                    }
                }

                // 将待办组绘制成图片，在编辑器中以图片显示
                String dir = dataSource.getEditorNoteCache(noteId);
                String src = dir + tg.getId()+".png";
                Bitmap bm = tg.getTodoGroupBitmap();
                try {
                    ImageUtils.savePNG(src, bm);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                sb.append(
                        String.format(EDITOR_TODO_GROUP, src, tg.getId()));

                ContentNode node = new ContentNode(sb.toString());
                replaceNode(tag, node);
            }

            private void convertResourceToEditor(TagNode parentNode,
                    TagNode tagNode, String noteId, long groupId) {

                // The same three local forms as in the server conversion. In the table branch
                // resetNode runs before recoverSrc; the two touch different attributes, so their
                // order does not change the result.
                if (parentNode != null && parentNode.getName().equals("table")
                        && ANDROID_RESOURCE_ATT.equals(parentNode
                                .getAttributeByName("class"))) {
                    List<TagNode> childrens = tagNode.getChildTagList();
                    if (childrens.size() > 0) {
                        List<TagNode> tdTags = childrens.get(0)
                                .getChildTagList();
                        if (tdTags.size() > 0) {
                            List<TagNode> imgTags = tdTags.get(0)
                                    .getChildTagList();
                            if (imgTags.size() > 0) {
                                TagNode imgTag = imgTags.get(0);
                                resetNode(imgTag);
                                recoverSrc(imgTag, noteId, groupId);
                                replaceNode(parentNode, imgTag);
                            }
                        }
                    }
                } else if (tagNode.getName().equals(NoteTagSet.img)
                        && ANDROID_RESOURCE_IMG.equals(tagNode
                                .getAttributeByName(NoteTagAttrSet.clazz))) {
                    recoverSrc(tagNode, noteId, groupId);
                    resetNode(tagNode);
                } else if (tagNode.getName().equals(NoteTagSet.img)
                        && ANDROID_RESOURCE_HANDWRITE.equals(tagNode
                                .getAttributeByName(NoteTagAttrSet.clazz))) {
                    convertHandwriteToEditor(tagNode, noteId);
                    resetNode(tagNode);
                }
            }

            private void resetNode(TagNode parentNode) {
                parentNode.removeAttribute(NoteTagAttrSet.onclick);
                parentNode.removeAttribute(NoteTagAttrSet.clazz);
            }

            // Looks up the row by the id attribute, which is kept alongside the new data-id. A
            // group resource gets groupId set on its in-memory meta before getServerPath builds
            // the group URL. Images show the local thumbnail. Other resources get path from
            // getServerPath, and src from a PNG rendered for the attachment and saved in the
            // editor cache; if rendering or saving throws, the row's src is used instead.
            private void recoverSrc(TagNode tagNode, String noteId, long groupId) {
                String resourceId = tagNode
                        .getAttributeByName(NoteTagAttrSet.id);
                BaseResourceMeta meta = dataSource.getResourceMeta(resourceId,
                        noteId);
                if (meta != null) {
                    if (meta.isGroup()) {
                        meta.setGroupId(groupId);
                    }
                    tagNode.setAttribute("data-id", resourceId);
                    if (meta instanceof AbstractImageResourceMeta) {
                        tagNode.setAttribute(NoteTagAttrSet.src, dataSource.getThumbnailPath(meta));

                    } else {
                        tagNode.setAttribute(ATTR_PATH, getServerPath(meta));
                        try {
                            Bitmap bitmap = ImageUtils.generateAttachmentBitmap(meta);
                            String dir = dataSource.getEditorNoteCache(noteId);
                            String src = dir + meta.getResourceId() + ".png";
                            ImageUtils.savePNG(src, bitmap);
                            tagNode.setAttribute(NoteTagAttrSet.src, src);
                        } catch (Exception e) {
                            tagNode.setAttribute(NoteTagAttrSet.src, meta.getSrc());
                        }
                        tagNode.setAttribute(ATTR_FILENAME, meta.getFileName());
                        tagNode.setAttribute(ATTR_LENGTH, Long.toString(meta.getLength()));
                    }
                } else {
                    L.w(this, "Failed to find resource " + resourceId);
                }
            }

            // Points the img at the local thumbnail and moves id to data-id, which
            // convertEditorHtmlToLocal expects on handwrite tags. data-res-handwrite is left as it
            // is.
            private void convertHandwriteToEditor(TagNode tagNode, String noteId){
                String resourceId = tagNode
                        .getAttributeByName(NoteTagAttrSet.id);
                BaseResourceMeta meta = dataSource.getResourceMeta(resourceId,
                        noteId);
                if (meta != null) {
                    tagNode.setAttribute(NoteTagAttrSet.src, dataSource.getThumbnailPath(meta));
                    tagNode.setAttribute("data-id", resourceId);
                    tagNode.removeAttribute(NoteTagAttrSet.id);
                } else {
                    L.w(this, "Failed to find resource " + resourceId);
                }
            }
        });
        // A serialization failure returns the local HTML unchanged, and no footer is added.
        String result;
        try {
            result = serilizeHtml(node, false);
            L.i(HTMLUtils.class, "converte to editor ");
            L.i(HTMLUtils.class, result);
        } catch (Exception e) {
            result = html;
        }
        return result;
    }

    /**
     * Turns draft-editor HTML into body form in one pass. It removes the size-fit-editor class
     * from images, maps the data-* attachment attributes back to path, filename and filelength,
     * and restores href from data-href. Each handwrite area div becomes one new handwrite resource
     * image, and the caret span is removed. Serialization errors reach the caller as IOException.
     */
    public synchronized static String convertDraftHtmlToBody(String draft, final YNoteRichEditor.EditorDataSource eds, final String noteId, final NoteDraft.ConvertCallBack callBack) throws IOException {
        L.i(HTMLUtils.class, "Before convert draft to body is ");
        L.i(HTMLUtils.class, draft);
        TagNode node = sCleaner.clean(draft);
        node.traverse(new TagNodeVisitor() {
            @Override
            public boolean visit(TagNode parentNode, HtmlNode htmlNode) {
                if (htmlNode instanceof TagNode) {
                    TagNode tag = (TagNode) htmlNode;
                    String tagName = tag.getName();
                    if (NoteTagSet.img.equals(tagName)) {
                        imageFilter(tag);
                        String mediaType = tag.getAttributeByName("data-media-type");
                        // Attachments first pass through imageFilter and then attachmentFilter.
                        if(!TextUtils.isEmpty(mediaType) && "attachment".equals(mediaType)) {
                            attachmentFilter(tag);
                        }
                    }
                    if ("a".equals(tagName)){
                        linkFilter(tag);
                    }
                    if (NoteTagSet.div.equals(tagName)) {
                        String className = tag.getAttributeByName(NoteTagAttrSet.clazz);
                        if(!TextUtils.isEmpty(className) && className.contains("ynote-handwrite-area")) {
                            handwriteFilter(tag);
                        }
                    }
                    if ("span".equals(tagName)) {
                        caretFilter(tag);
                    }
                }
                return true;
            }

            private void imageFilter(TagNode tag) {
                String className = tag.getAttributeByName(NoteTagAttrSet.clazz);
                if(!TextUtils.isEmpty(className)) {
                    // Trims first, then removes the marker; for example, "a size-fit-editor b"
                    // becomes "a  b" with both spaces kept.
                    className = className.trim().replace("size-fit-editor", "");
                    tag.setAttribute(NoteTagAttrSet.clazz, className);
                }
            }

            // Moves the editor-only data attributes to the names the local converters read.
            // data-res-id goes to path, data-file-name to filename, alt and title, and
            // data-file-length to filelength. data-bak-src and data-bak-style go to bak-src and
            // bak-style when present, and then all data-* copies are deleted.
            private void attachmentFilter(TagNode tag) {
                String id = tag.getAttributeByName("data-id");
                String src = tag.getAttributeByName(NoteTagAttrSet.src);
                if(!TextUtils.isEmpty(src)) {
                    // Cuts a trailing question mark followed by digits; for example, a.png?123
                    // becomes a.png.
                    src = src.replaceAll("\\?\\d+$", "");
                }
                String resId = tag.getAttributeByName("data-res-id");
                String fileName = tag.getAttributeByName("data-file-name");
                String fileLength = tag.getAttributeByName("data-file-length");
                String distinguish = tag.getAttributeByName("data-distinguish");
                String bakSrc = tag.getAttributeByName("data-bak-src");
                String bakStyle = tag.getAttributeByName("data-bak-style");

                tag.setAttribute("data-id", id);
                tag.setAttribute(NoteTagAttrSet.src, src);
                tag.setAttribute(ATTR_PATH, resId);
                tag.setAttribute(ATTR_FILENAME, fileName);
                tag.setAttribute(ATTR_LENGTH, fileLength);
                tag.setAttribute("alt",fileName);
                tag.setAttribute(ATTR_TITLE,fileName);

                if(distinguish == "true") {
                    tag.setAttribute(distinguish, distinguish);
                }
                if(!TextUtils.isEmpty(bakSrc)) {
                    tag.setAttribute(BAK_SRC, bakSrc);
                }
                if(!TextUtils.isEmpty(bakStyle)) {
                    tag.setAttribute(BAK_STYLE, bakStyle);
                }
                // 移除编辑器专用的属性
                tag.removeAttribute("data-res-id");
                tag.removeAttribute("data-file-name");
                tag.removeAttribute("data-file-length");
                tag.removeAttribute("data-distinguish");
                tag.removeAttribute("data-bak-src");
                tag.removeAttribute("data-bak-style");
            }

            // A data-href from the editor replaces href and is then removed; links without one are
            // left untouched.
            private void linkFilter(TagNode tag) {
                String dataHref = tag.getAttributeByName("data-href");
                if(!TextUtils.isEmpty(dataHref)) {
                    tag.setAttribute("href", dataHref);
                    tag.removeAttribute("data-href");
                }
            }

            // For an area with a data-area-id, gathers each ynote-handwrite-item img inside it, in
            // order, as a character. The BR id becomes a line return, SPACE a blank bitmap, and
            // any other id the bitmap decoded from its src; items with no id become empty
            // characters with an empty id. The characters are drawn into a new handwrite resource
            // saved with its package. The old resource is reported to callBack as removed, and the
            // area is replaced by one handwrite img. An IOException while saving leaves the area
            // div in place.
            private void handwriteFilter(TagNode tag) {
                final List<HandwriteCharacter> characterList = new ArrayList<HandwriteCharacter>();
                final List<String> idList = new ArrayList<String>();
                String handWriteId = tag.getAttributeByName("data-area-id");
                if(!TextUtils.isEmpty(handWriteId)) {
                    tag.traverse(new TagNodeVisitor() {
                        @Override
                        public boolean visit(TagNode parentNode, HtmlNode htmlNode) {
                            if (htmlNode instanceof TagNode) {
                                TagNode tag = (TagNode) htmlNode;
                                String tagName = tag.getName();
                                if (NoteTagSet.img.equals(tagName)) {
                                    String className = tag.getAttributeByName(NoteTagAttrSet.clazz);
                                    if(!TextUtils.isEmpty(className) && "ynote-handwrite-item".equals(className)){
                                        String characterId = tag.getAttributeByName("data-handwrite-id");
                                        String src = tag.getAttributeByName(NoteTagAttrSet.src);
                                        HandwriteCharacter character = new HandwriteCharacter();
                                        if(null != characterId) {
                                            if (characterId.equals(BR)) {
                                                character.setTypeReturn();
                                            } else if (characterId.equals("SPACE")) {
                                                character.setBitmap(getBlankBitmap());
                                            } else {
                                                character.setBitmap(getBitmap(src));
                                            }
                                            // idList stays index-aligned with characterList, and
                                            // the rename thread below depends on that alignment.
                                            idList.add(characterId);
                                        } else {
                                            idList.add("");
                                        }
                                        characterList.add(character);
                                    }
                                }
                            }
                            return true;
                        }
                    });
                     // The resource row is inserted before the package is written, so it exists
                     // even if persisting the package then throws.
                     HandwriteResourceMeta meta = ImageUtils.saveHandwriteResource(HandwriteResource.drawHandwrites(characterList),
                            null, null, true);
                    meta.setNoteId(noteId);
                    eds.mDataSource.insertOrUpdateResourceMeta(meta);
                    String pack = eds.mDataSource.getCharacterPackPath(meta.getPackageId());
                    try {
                        HandwriteCharacter.persist(pack, characterList, HandwriteResource.bound_width);
                        BaseResourceMeta oldMeta = eds.getResourceMeta(handWriteId);
                        if(oldMeta != null) {
                            callBack.onAttachmentRemoved(oldMeta);
                        }
                        final String resId = meta.getResourceId();
                        // Runs on its own thread, possibly after this method returns. It renames
                        // each handwritten character's file from its editor id to the id built
                        // from the new resource id and the character's index; neither list is
                        // changed after this point.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                YNoteCharacterManager.getInstance().cleanQueue();
                                for (int index = 0; index < characterList.size(); index++) {
                                    HandwriteCharacter charactert = characterList.get(index);
                                    if (charactert.isHandwrite()) {
                                        YNoteCharacterManager.renameCharaceterIfNeeded(eds.getCharacterDir(), idList.get(index),
                                                YNoteCharacterManager.getCharacterId(resId, String.valueOf(index)));
                                    }
                                }
                            }
                        }).start();

                        // The replacement carries data-id, data-media-type handwrite and the
                        // package id in data-res-handwrite, which is exactly what
                        // convertEditorHtmlToLocal treats as a handwrite tag.
                        TagNode handWriteTag = new TagNode(NoteTagSet.img);
                        handWriteTag.setAttribute(NoteTagAttrSet.src, eds.mDataSource.getThumbnailPath(meta));
                        handWriteTag.setAttribute("data-id", meta.getResourceId());
                        handWriteTag.setAttribute(NoteTagAttrSet.data_media_type, "handwrite");
                        handWriteTag.setAttribute("data-res-handwrite", meta.getPackageId());
                        handWriteTag.setAttribute(ATTR_LENGTH, String.valueOf(meta.getLength()));
                        replaceNode(tag, handWriteTag);
                    } catch(IOException e) {
                        L.e(HTMLUtils.class, e.toString());
                    }
                }
            }

            // Removes the span whose id is ynote-caret-span, together with its children.
            private void caretFilter(TagNode tag) {
                String id = tag.getAttributeByName(NoteTagAttrSet.id);
                if ("ynote-caret-span".equals(id)) {
                    tag.removeFromTree();
                }
            }

            // Blank character bitmap, BLANK_WIDTH wide and 80 pixels high.
            private Bitmap getBlankBitmap() {
                Bitmap bm = Bitmap.createBitmap(SkitchConsts.HandWrite.BLANK_WIDTH, 80, Bitmap.Config.ARGB_8888);
                return bm;
            }
            private Bitmap getBitmap(String path) {
                L.e(this, path);
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inJustDecodeBounds = false;
                Bitmap bm = BitmapFactory.decodeFile(path.startsWith("file") ? path.substring(7) : path, opts);
                return bm;
            }
        });

        // Body HTML is returned without an EMPTY_FOOTER.
        String bodyHtml = serilizeHtml(node, false);

        L.i(HTMLUtils.class, "After convert(draft->body) html is : ");
        L.i(HTMLUtils.class, bodyHtml);
        return bodyHtml;
    }

    /**
     * 转换编辑器html字符串
     *
     * @param html
     * @param editorDS
     *            编辑器数据源
     * @return 本地HTML
     */
    public synchronized static String convertEditorHtmlToLocal(String html,
            final YNoteRichEditor.EditorDataSource editorDS)
            throws XmlPullParserException, IOException {
        final DataSource dataSource = editorDS.getYNoteDataSource();
        final String noteId = editorDS.getNoteId();
        final Map<String, TodoGroup> tgm = editorDS.getTodoGroupMap();
        final Map<String, BaseResourceMeta> rsm = editorDS.getResourceMap();
        TagNode node = sCleaner.clean(html);
        L.i(HTMLUtils.class, "Before convert editor to local is ");
        L.i(HTMLUtils.class, html);
        node.traverse(new TagNodeVisitor() {
            @Override
            public boolean visit(TagNode parentNode, HtmlNode htmlNode) {
                if (htmlNode instanceof TagNode) {
                    TagNode tag = (TagNode) htmlNode;
                    String tagName = tag.getName();
                    if (NoteTagSet.img.equals(tagName)) {
                        String mediaType = tag.getAttributeByName(NoteTagAttrSet.data_media_type);
                        String handWritePackagePath = tag.getAttributeByName("data-res-handwrite");
                        if ("todo".equals(mediaType)) {
                            convertTodo(tag);
                        } else if (handWritePackagePath != null && "handwrite".equals(mediaType)) {
                            // data-id moves back to id, and the local handwrite class and view
                            // onclick are restored; this is the inverse of
                            // convertHandwriteToEditor.
                            String resId = tag.getAttributeByName("data-id");
                            tag.removeAttribute("data-id");
                            tag.setAttribute(NoteTagAttrSet.id, resId);
                            tag.setAttribute(NoteTagAttrSet.clazz, ANDROID_RESOURCE_HANDWRITE);
                            tag.setAttribute(NoteTagAttrSet.onclick,
                                    buildViewResourceScript(resId));
                        } else {
                            convertResource(tag);
                        }
                    }
                }
                return true;
            }

            private void convertTodo(TagNode node) {
                String tgId = node.getAttributeByName("data-id");
                if (TextUtils.isEmpty(tgId)) {
                    return;
                }
                node.setAttribute("data-res-todo", tgId);
                node.removeAttribute("data-id");
                TodoGroup tg = tgm.get(tgId);
                if (tg != null) {
                    replaceNode(node, tg.toLTagNode());
                }
            }

            // Takes the resource id from data-id, else from the last segment of path, else from
            // id; for example, a path ending in /res/3/r9 gives r9. The row is looked up in the
            // database first and in the editor's resource map second. A found resource gets the
            // thumbnail src and then becomes either the unsupported placeholder, an attachment
            // table when path is present, or a clickable local image. An unknown one is only
            // marked when its media type is unsupported.
            private void convertResource(TagNode tag) {
                String resourceId = tag
                        .getAttributeByName("data-id");
                String path = tag.getAttributeByName(ATTR_PATH);
                if (TextUtils.isEmpty(resourceId)) {
                    if (!TextUtils.isEmpty(path)) {
                        String[] parts = path.split("/");
                        if (parts.length <= 0) {
                            return;
                        } else {
                            resourceId = parts[parts.length-1];
                            tag.setAttribute(NoteTagAttrSet.id, resourceId);
                        }
                    }
                }

                if(TextUtils.isEmpty(resourceId)) {
                    resourceId = tag.getAttributeByName(NoteTagAttrSet.id);
                }

                BaseResourceMeta baseMeta = null;
                if (!TextUtils.isEmpty(resourceId)) {
                    tag.removeAttribute("data-id");
                    tag.setAttribute(NoteTagAttrSet.id, resourceId);
                    baseMeta = dataSource.getResourceMeta(resourceId, noteId);
                    if(baseMeta == null) {
                        baseMeta = rsm.get(resourceId);
                    }
                }
                String mediaType = tag.getAttributeByName(NoteTagAttrSet.data_media_type);
                if (baseMeta != null) {
                    tag.setAttribute(NoteTagAttrSet.src, dataSource.getThumbnailPath(baseMeta));

					if (!isSupportDataMediaType(mediaType)) {
                        tag.setAttribute(NoteTagAttrSet.src,
                                FileUtils.getUnsupportHitImagePath());
                        tag.setAttribute(NoteTagAttrSet.clazz, ANDROID_RESOURCE_IMG);
					} else if (path != null) {
                        convertAttachResource(tag, baseMeta);
					} else {
                        tag.setAttribute(NoteTagAttrSet.clazz, ANDROID_RESOURCE_IMG);
                        tag.setAttribute(NoteTagAttrSet.onclick,
                                buildViewResourceScript(baseMeta.getResourceId()));
                    }

                } else {
					if (!isSupportDataMediaType(mediaType)) {
                        tag.setAttribute(NoteTagAttrSet.src,
                                FileUtils.getUnsupportHitImagePath());
                        tag.setAttribute(NoteTagAttrSet.clazz, ANDROID_RESOURCE_IMG);
					}
                    Log.d(TAG, "got resource null.");
                }
            }

            // Same swap as in convertToLocalHtml: the img becomes the icon inside the attachment
            // table at the same child index.
            private void convertAttachResource(TagNode tag, BaseResourceMeta meta) {
                L.d(HTMLUtils.class, "Convert attatch resource called.");
                TagNode p = tag.getParent();

                int nodeIndex = p.getChildIndex(tag);
                p.removeChild(tag);

                TagNode table = createResourceNode(dataSource, tag, meta);
                p.insertChild(nodeIndex, table);
            }

        });

        // No footer is appended here, unlike convertToLocalHtml.
        String localHtml = serilizeHtml(node, false);
        L.i(HTMLUtils.class, "After convert(e->l) html is : ");
        L.i(HTMLUtils.class, localHtml);
        return localHtml;
    }

    public static String getServerPath(BaseResourceMeta meta){
        StringBuilder pathBuilder = new StringBuilder();
        if(meta.isGroup()) {
            String uri = "group/%s/noteresource/%s/version/%s?method=get-resource";
            pathBuilder.append("http://")
                    .append(YNoteApplication.getInstance().getHost())
                    .append("yws/api/")
                    .append(String.format(uri, meta.getGroupId(), meta.getResourceId(), meta.getVersion()));

        } else {
            pathBuilder.append("http://").append(YNoteApplication.getInstance().getHost())
                    .append("yws/res/").append(meta.getVersion()).append("/")
                    .append(meta.getResourceId());
        }
        return pathBuilder.toString();
    }

    /**
     * 转换为阅读模式html字符串
     *
     * @param html
     * @param noteId
     * @return 阅读模式HTML
     */
    public synchronized static String convertLocalToReaderHtml(String html,
            final String noteId) {
        L.i(HTMLUtils.class, "Start convert local to reader : ");
        L.i(HTMLUtils.class, "Local html is");
        L.i(HTMLUtils.class, html);
        TagNode node = sCleaner.clean(html);
        final DataSource dataSource = YNoteApplication.getInstance()
                .getDataSource();
        node.traverse(new TagNodeVisitor() {
            private HtmlNode mLastNode = null;
            private String lastClass = null;
            @Override
            public boolean visit(TagNode parentNode, HtmlNode htmlNode) {
                if (htmlNode instanceof TagNode) {
                    TagNode tagNode = (TagNode) htmlNode;
                    String clazz = tagNode.getAttributeByName("class");
                    if ("ynote_todo_group".equals(clazz)) {
                        convertTodoToReader(tagNode, noteId);
                    } else {
                        convertResourceToReader(parentNode, tagNode, noteId);
                    }

                    mLastNode = htmlNode;
                    lastClass = tagNode.getAttributeByName("class");
                } else {
                    mLastNode = htmlNode;
                }
                return true;
            }

            private void convertTodoToReader(TagNode tag, String noteId) {
                TagNode[] todoItems = tag.getChildTags();
                StringBuilder sb = new StringBuilder();
                if (mLastNode instanceof ContentNode) {
                    if ("add_new_todo_text".equalsIgnoreCase(lastClass)) {
                        ContentNode cn = (ContentNode) mLastNode;
                        if (TodoGroup.sAddNewTodo.equalsIgnoreCase(String
                                .valueOf(cn.getContent()))) {
                            sb.append("<div><br /></div>");
                        }
                    }
                }
                if (todoItems != null) {
                    for (TagNode todoNode : todoItems) {
                        String clazz = todoNode.getAttributeByName("class");
                        if ("ynote_todo_item".equals(clazz)) {
                            String id = todoNode.getAttributeByName("id");
                            if (TextUtils.isEmpty(id)) {
                                L.e(HTMLUtils.class,
                                        "local todo html lost id " + todoNode);
                            } else {
                                BaseResourceMeta meta = dataSource
                                        .getResourceMeta(id, noteId);
                                if (meta == null
                                        || meta.getType() != ResourceConsts.TYPE_TODO) {
                                    L.e(HTMLUtils.class,
                                            "Wrong type of resource : " + id
                                                    + ", it is assumed to be todo!");
                                } else {
                                    TodoResource todo = TodoResource.fromDb(
                                            (TodoResourceMeta) meta,
                                            YNoteApplication.getInstance()
                                                    .getDataSource());
                                    // A negative next alarm time is written as 0; for example, -1
                                    // becomes 0. The content is HTML-encoded because it sits
                                    // inside a double-quoted attribute.
                                    if (todo != null) {
                                        long alarm_time = todo
                                                .getNextAlarmTime();
                                        if (alarm_time < 0) {
                                            alarm_time = 0;
                                        }
                                        sb.append(String
                                                .format(TODO_TO_READER_TEMPLATE, id,
                                                        String.valueOf(todo
                                                                .isChecked()),
                                                        TextUtils.htmlEncode(todo.getContentUnescaped()),
                                                        String.valueOf(alarm_time)));
                                    }
                                }
                            }
                        }
                    }
                }

                ContentNode node = new ContentNode(sb.toString());
                replaceNode(tag, node);
            }

            private void convertResourceToReader(TagNode parentNode,
                    TagNode tagNode, String noteId) {
                if (parentNode != null && parentNode.getName().equals("table")
                        && ANDROID_RESOURCE_ATT.equals(parentNode
                                .getAttributeByName("class"))) {
                    List<TagNode> childrens = tagNode.getChildTagList();
                    if (childrens.size() > 0) {
                        List<TagNode> tdTags = childrens.get(0)
                                .getChildTagList();
                        if (tdTags.size() > 0) {
                            List<TagNode> imgTags = tdTags.get(0)
                                    .getChildTagList();
                            if (imgTags.size() > 0) {
                                TagNode imgTag = imgTags.get(0);
                                // Here recoverSrc runs first, then resetNode, and then the icon
                                // img replaces the table.
                                recoverSrc(imgTag, noteId);
                                resetNode(imgTag);
                                replaceNode(parentNode, imgTag);
                            }
                        }
                    }
                } else if (tagNode.getName().equals(NoteTagSet.img)
                        && ANDROID_RESOURCE_IMG.equals(tagNode
                                .getAttributeByName(NoteTagAttrSet.clazz))) {
                    recoverSrc(tagNode, noteId);
                    resetNode(tagNode);
                } else if(tagNode.getName().equals(NoteTagSet.img)
                        && ANDROID_RESOURCE_HANDWRITE.equals(tagNode
                        .getAttributeByName(NoteTagAttrSet.clazz))) {
                    convertHandwriteToReader(tagNode, noteId);
                    resetNode(tagNode);
                }
            }

            // Unlike the editor's resetNode, this one also drops bak-src.
            private void resetNode(TagNode parentNode) {
                parentNode.removeAttribute(NoteTagAttrSet.onclick);
                parentNode.removeAttribute(NoteTagAttrSet.clazz);
                parentNode.removeAttribute(BAK_SRC);
            }

            // Keeps id and adds data-id. Non-image resources also get a data-status of 100 when
            // the row is marked downloaded and 0 otherwise.
            private void recoverSrc(TagNode tagNode, String noteId) {
                String resourceId = tagNode
                        .getAttributeByName(NoteTagAttrSet.id);
                BaseResourceMeta meta = dataSource.getResourceMeta(resourceId,
                        noteId);
                if (meta != null) {
                    tagNode.setAttribute("data-id", resourceId);
                    if (meta instanceof AbstractImageResourceMeta) {
                        tagNode.setAttribute(NoteTagAttrSet.src, dataSource.getThumbnailPath(meta));

                    } else {
                        tagNode.setAttribute(ATTR_PATH, HTMLUtils.getServerPath(meta));
                        tagNode.setAttribute(NoteTagAttrSet.src, meta.getSrc());
                        tagNode.setAttribute(ATTR_FILENAME, meta.getFileName());
                        tagNode.setAttribute(ATTR_LENGTH,
                                Long.toString(meta.getLength()));
                        if(meta.isDownloaded()) {
                            tagNode.setAttribute(RESOURCE_STATUS, String.valueOf(100));
                        } else {
                            tagNode.setAttribute(RESOURCE_STATUS, String.valueOf(0));
                        }
                    }
                } else {
                    L.w(this, "Failed to find resource " + resourceId);
                }
            }

            // Points the img at the local thumbnail and moves id to data-id.
            private void convertHandwriteToReader(TagNode tagNode, String noteId) {
                String resourceId = tagNode.getAttributeByName(NoteTagAttrSet.id);
                BaseResourceMeta meta = dataSource.getResourceMeta(resourceId,
                        noteId);
                if (meta != null) {
                    tagNode.setAttribute(NoteTagAttrSet.src, dataSource.getThumbnailPath(meta));
                    tagNode.setAttribute("data-id", resourceId);
                    tagNode.removeAttribute(NoteTagAttrSet.id);
                } else {
                    L.w(this, "Failed to find resource " + resourceId);
                }
            }
        });
        String result;
        try {
            result = serilizeHtml(node, false);
            L.i(HTMLUtils.class, "convert to reader ");
            L.i(HTMLUtils.class, result);
        } catch (Exception e) {
            result = html;
        }
        return result;
    }

    /**
     * Carries the reader's download state: 100 for a downloaded attachment, otherwise 0.
     */
    private static final String RESOURCE_STATUS = "data-status";

    /**
     * 删除最后的空行占位元素
     * @param html
     * @return 去掉尾部空行后的html
     */
    public static String removeEmptyFooter(String html) {
        // Removes only one trailing EMPTY_FOOTER; text ending in two footers keeps the first of
        // them.
        return html.endsWith(HTMLUtils.EMPTY_FOOTER) ? html.substring(0, html.length() - HTMLUtils.EMPTY_FOOTER.length()) : html;
    }

    public synchronized static String convertLocalToGroupNoteHtml(String html) {
        L.i(HTMLUtils.class, "Start convert local to group : ");
        L.i(HTMLUtils.class, "Local html is");
        L.i(HTMLUtils.class, html);
        TagNode node = sCleaner.clean(html);
        node.traverse(new TagNodeVisitor() {

            @Override
            public boolean visit(TagNode parentNode, HtmlNode htmlNode) {
                if (htmlNode instanceof TagNode) {
                    TagNode tagNode = (TagNode) htmlNode;
                    String clazz = tagNode.getAttributeByName("class");
                    if ("ynote_todo_group".equals(clazz)) {
                        TagNode parent = tagNode.getParent();
                        parent.removeChild(tagNode);
                    }
                }
                return true;
            }

        });
        String result;
        try {
            result = serilizeHtml(node, false);
            L.i(HTMLUtils.class, "converted to group ");
            L.i(HTMLUtils.class, result);
        } catch (Exception e) {
            result = html;
        }
        return result;

    }

    public synchronized static String convertGroupNoteToLocalHtml(
            GroupNoteMeta noteMeta, final DataSource dataSource, String html)
                    throws XmlPullParserException, IOException {
        TagNode node = sCleaner.clean(html);
        L.i(HTMLUtils.class, "Before convert to local html is ");
        L.i(HTMLUtils.class, html);
        final String noteId = noteMeta.getNoteId();
        final long groupId = noteMeta.getGroupID();
        // Holds no state of its own beyond the captured note id, group id and data source.
        class S2LTagNodeVisitor implements TagNodeVisitor{

            @Override
            public boolean visit(TagNode parentNode, HtmlNode htmlNode) {
                if (htmlNode instanceof TagNode) {

                    TagNode tag = (TagNode) htmlNode;
                    String tagName = tag.getName();
                    if ("img".equals(tagName)) {
                        convertToLocal(tag);
                    }
                }

                return true;
            }

            private AbstractResource<? extends IResourceMeta> getResource(String src,
                    String path, BaseResourceMeta meta) {
                AbstractResource<? extends IResourceMeta> resource = null;
                if (path != null) {
                    GeneralResourceMeta meta2 = (GeneralResourceMeta) ResourceUtils
                            .extractGroupNoteResource(path,
                                    1);

                    if (TextUtils.isEmpty(meta2.getFileName())) {
                        meta2.setFileName(meta2.getResourceId());
                    }
                    resource = new GeneralResource(meta2);

                } else {
                    ImageResourceMeta imageMeta = new ImageResourceMeta(meta);
                    imageMeta.setFileName(meta.getResourceId() + ".jpg");
                    resource = new ImageResource(imageMeta);
                }

                return resource;
            }

            private void convertImageResource(TagNode tag, Thumbnail thumbnail) {
                if (!dataSource.existThumbnail(thumbnail.getRelativePath())) {
                    BaseResourceMeta meta = thumbnail.getImageMeta();
                    // The group id is put on the meta before the pull is queued.
                    meta.setGroupId(groupId);
                    PullGroupThumbnailTaskManager.getInstance(dataSource).pull(meta, null, meta.getResourceId(), -1);
                }
                L.d(HTMLUtils.class, "resource length is " + thumbnail.getLength());
                tag.setAttribute(NoteTagAttrSet.clazz, ANDROID_RESOURCE_IMG);
                tag.setAttribute(NoteTagAttrSet.onclick,
                        buildViewResourceScript(thumbnail.getImageMeta().getResourceId()));
            }

            private void convertAttachResrouce(TagNode tag, GeneralResourceMeta meta) {
                L.d(HTMLUtils.class, "Convert attatch resource called.");
                TagNode p = tag.getParent();

                int nodeIndex = p.getChildIndex(tag);
                p.removeChild(tag);

                TagNode table = createResourceNode(dataSource, tag, meta);
                p.insertChild(nodeIndex, table);
            }

            /**
             * Same steps as oldVersionConvertToLocal, with three differences. Lookups use the
             * group resolver, the url is not set from path before getResource, and a handwrite
             * media type defaults the file name to id plus .png.
             */
            private void convertToLocal(TagNode tag) {
                String src = tag.getAttributeByName(ATTR_SRC);
                String path = tag.getAttributeByName(ATTR_PATH);
                String fileName = tag.getAttributeByName(ATTR_FILENAME);
                String mediaType = tag.getAttributeByName(ATTR_DATA_MEDIA_TYPE);
                int resourceType;
                if (path != null) {
                    resourceType = ResourceConsts.TYPE_GENERAL;
                } else {
                    resourceType = ResourceConsts.TYPE_IMAGE;
                }
                if (TextUtils.isEmpty(fileName)) {
                    fileName = tag.getAttributeByName(ATTR_TITLE);
                }
                String filelenStr = tag.getAttributeByName(ATTR_LENGTH);
                int filelength = 0;
                if (filelenStr != null) {
                    try {
                        filelength = Integer.parseInt(filelenStr);
                    } catch (NumberFormatException e) {
                        try {
                            filelength = (int)Double.parseDouble(filelenStr);
                        } catch (NumberFormatException nfe) {
                        }
                    }
                }
                // Group resources are resolved from src and the type alone, without a note or
                // owner id.
                BaseResourceMeta baseMeta = ResourceUtils.extractGroupNoteResource(src, resourceType);


                if (baseMeta != null) {
                    if (filelength == 0) {
                        BaseResourceMeta localMeta = dataSource.getResourceMeta(baseMeta.getResourceId(), noteId);
                        if (localMeta != null) {
                            filelength = (int)localMeta.getLength();
                        }
                    }
                    AbstractResource<? extends IResourceMeta> resource = getResource(
                            src, path, baseMeta);
                    baseMeta = (BaseResourceMeta) resource.getMeta();
                    baseMeta.setLength(filelength);
                    baseMeta.setNoteId(noteId);
                    if (!TextUtils.isEmpty(fileName)) {
                        baseMeta.setFileName(fileName);
                    } else if (mediaType != null && mediaType.equals("handwrite")) {
                        baseMeta.setFileName(baseMeta.getResourceId() + ".png");
                    } else {
                        baseMeta.setFileName(baseMeta.getResourceId() + ".jpg");
                    }

                    IResourceMeta oldResource = dataSource.getResourceMeta(
                            resource.getResourceId(), noteId);
                    if (oldResource != null
                            && resource.getMeta().getVersion() > oldResource.getVersion()) {
                        L.d(this, "try to delete reousrce.");
                        resource.getMeta().remove(dataSource);
                    } else if (oldResource != null) {
                        resource.getMeta().setDownloaded(((BaseResourceMeta) oldResource).isDownloaded());
                    }
                    resource.getMeta().setSrc(src);
                    dataSource.insertOrUpdateResource(resource);
                    String bakSrc = tag.getAttributeByName(ATTR_SRC);
                    tag.setAttribute(BAK_SRC, bakSrc);
                    bakSrc = tag.getAttributeByName(NoteTagAttrSet.style);
                    tag.setAttribute(BAK_STYLE, bakSrc);
                    tag.removeAttribute(NoteTagAttrSet.style);

                    bakSrc = tag.getAttributeByName("width");
                    tag.setAttribute(BAK_WIDTH, bakSrc);
                    tag.removeAttribute("width");

                    bakSrc = tag.getAttributeByName("height");
                    tag.setAttribute(BAK_HEIGHT, bakSrc);
                    tag.removeAttribute("height");

                    tag.setAttribute(NoteTagAttrSet.id, resource.getMeta().getResourceId());
                    tag.setAttribute(NoteTagAttrSet.src, dataSource
                            .getThumbnailPath(baseMeta));
                    if (!isSupportDataMediaType(mediaType)) {
                        tag.setAttribute(NoteTagAttrSet.src,
                                FileUtils.getUnsupportHitImagePath());
                        tag.setAttribute(NoteTagAttrSet.clazz, ANDROID_RESOURCE_IMG);
                    } else if (path != null) {
                        GeneralResource aResource = (GeneralResource) resource;
                        convertAttachResrouce(tag, aResource.getMeta());
                    } else {
                        ImageResource aResource = (ImageResource) resource;
                        Thumbnail thumbnail = new Thumbnail(
                                aResource.getMeta());
                        convertImageResource(tag, thumbnail);
                    }

                } else {
					if (!isSupportDataMediaType(mediaType)) {
                        tag.setAttribute(NoteTagAttrSet.src,
                                FileUtils.getUnsupportHitImagePath());
                        tag.setAttribute(NoteTagAttrSet.clazz, ANDROID_RESOURCE_IMG);
					}

                    Log.d(TAG, "got resource null.");
                }
            }
        }

        S2LTagNodeVisitor tv = new S2LTagNodeVisitor();
        node.traverse(tv);

        // true makes the result end with EMPTY_FOOTER.
        String localHtml = serilizeHtml(node, true);

        L.i(HTMLUtils.class, "After convert html is : ");
        L.i(HTMLUtils.class, localHtml);

        return localHtml;
    }

    /**
     * Removes script and style blocks with their content, then every remaining tag, then every
     * whitespace character, then trims. Because all whitespace is deleted, words run together; for
     * example, a paragraph holding "a b" gives "ab".
     */
    private static String delHTMLTag(String htmlStr){
        Pattern p_script=Pattern.compile(regEx_script,Pattern.CASE_INSENSITIVE);
        Matcher m_script=p_script.matcher(htmlStr);
        htmlStr=m_script.replaceAll("");
        Pattern p_style=Pattern.compile(regEx_style,Pattern.CASE_INSENSITIVE);
        Matcher m_style=p_style.matcher(htmlStr);
        htmlStr=m_style.replaceAll(""); //过滤style标签
        Pattern p_html = Pattern.compile(regEx_html, Pattern.CASE_INSENSITIVE);
        Matcher m_html = p_html.matcher(htmlStr);
        htmlStr = m_html.replaceAll(""); //过滤html标签

        p_html = Pattern.compile(regEx_space, Pattern.CASE_INSENSITIVE);
        m_html = p_html.matcher(htmlStr);
        htmlStr = m_html.replaceAll("");

        return htmlStr.trim();
    }

    /**
     * &nbsp; entities are deleted after the tags are stripped, not turned into spaces.
     */
    public static String getTextFromHtml(String htmlStr){
        htmlStr = delHTMLTag(htmlStr);
        htmlStr = htmlStr.replaceAll("&nbsp;", "");
        return htmlStr;
    }

    /**
     * Non-greedy, so each script or style block ends at its first closing tag; matching ignores
     * case through the flags in delHTMLTag.
     */
    private static final String regEx_script = "<script[^>]*?>[\\s\\S]*?<\\/script>"; // 定义script的正则表达式
    private static final String regEx_style = "<style[^>]*?>[\\s\\S]*?<\\/style>"; // 定义style的正则表达式
    private static final String regEx_html = "<[^>]+>"; // 定义HTML标签的正则表达式
    private static final String regEx_space = "\\s*|\t|\r|\n"; // 定义空格回车换行符

    /**
     * Full editor page: editable head, then the body, then the footer that closes body and html.
     */
    public static String getEditableHtml(String htmlBody) {
        return getEditableHtmlHead() + htmlBody + HTML.HTML_FOOTER;
    }

    /**
     * Full reader page: reader head, then the body, then the footer.
     */
    public static String getHtml(String htmlBody) {
        return getHtmlHead() + htmlBody + HTML.HTML_FOOTER;
    }
}
