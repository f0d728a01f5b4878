package com.youdao.note.ui.richeditor;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;

import com.youdao.note.YNoteApplication;
import com.youdao.note.data.TodoGroup;
import com.youdao.note.data.resource.BaseResourceMeta;
import com.youdao.note.data.resource.HandwriteCharacter;
import com.youdao.note.task.YNoteCharacterManager;
import com.youdao.note.ui.skitch.SkitchConsts;
import com.youdao.note.utils.L;
import com.youdao.note.utils.editor.HTMLUtils;
import com.youdao.note.utils.image.ImageUtils;
import com.youdao.note.utils.io.FileUtils;

import org.ccil.cowan.tagsoup.Parser;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * 把笔记的html转成编辑器用的Spanned：
 * 文字照常显示；标签以TagSpan记下原始的开始、结束标签；图片、附件、待办、手写等对象以其html原文为文字，
 * 加上NotEscapedSpan和显示用的图片span、点击span，保存时由Html.toHtml原样还原。
 */
class HtmlToSpannedConverter implements ContentHandler {

    /**
     * The class value of an img holding one handwritten character; handleImg passes its src to
     * addCharacter as the resource id.
     */
    private static final String CLASS_CHAR_SPAN = "ynotecharspan";

    /**
     * The class value of an img that adds no content and only carries a '#'-separated list of
     * handwrite ids for the data source's dirty set.
     */
    private static final String CLASS_DIRTY_HANDWRITE = "ynotedirtyhandwrite";

    private static final String ATTR_MEDIA_TYPE = "data-media-type";

    /**
     * Names the character pack that addHandwrite splits into characters.
     */
    private static final String ATTR_RES_HANDWRITE = "data-res-handwrite";

    private static final String MEDIA_TYPE_TODO = "todo";

    /**
     * The text kept for a horizontal rule; it is stored unescaped, like every appendObject text.
     */
    private static final String HR_TAG = "<hr/>";

    /** 块级标签：前后各占一行 */
    private static final Set<String> BLOCK_TAGS = new HashSet<String>(Arrays.asList("div", "p", "li", "ul", "ol",
            "h1", "h2", "h3", "h4", "h5", "h6", "tr", "table", "blockquote", "pre"));

    /** 这些标签里的内容不是正文 */
    private static final Set<String> SKIPPED_TAGS = new HashSet<String>(Arrays.asList("head", "title", "style",
            "script"));

    /** 只是外壳，不记TagSpan */
    private static final Set<String> NO_SPAN_TAGS = new HashSet<String>(Arrays.asList("html", "body"));

    /**
     * These tags have no end tag of their own. In normal mode they push no Frame, and br, img and
     * hr are the only ones that add anything. Inside a captured table they are written
     * self-closing and get no end tag.
     */
    private static final Set<String> VOID_TAGS = new HashSet<String>(Arrays.asList("br", "img", "hr", "meta", "link",
            "input", "col", "area", "base", "param", "wbr"));

    private final String mSource;
    private final XMLReader mReader;
    private final SpannableStringBuilder mBuilder = new SpannableStringBuilder();
    private final YNoteRichEditor.EditorDataSource mDataSource;
    private final TodoGroupClickSpan.OnTodoGroupClickListener mOnTodoGroupClickListener;
    private final ImageClickSpan.OnImageClickListener mOnImageClickListener;
    private final Resources mResources = YNoteApplication.getInstance().getResources();

    /**
     * Frames are pushed and popped at the head, so the head is always the innermost open element.
     */
    private final LinkedList<Frame> mStack = new LinkedList<Frame>();
    /**
     * The number of open elements inside a skipped tag. Every start inside it adds one and every
     * end takes one away, so nested tags balance out.
     */
    private int mSkipDepth = 0;

    /** 附件表格：整段html原样收集 */
    private StringBuilder mRaw;
    /**
     * The number of elements open inside the captured table, counting the table itself; the
     * capture ends when it reaches zero.
     */
    private int mRawDepth;
    /**
     * The id of the first img in the table, used to find the attachment's meta.
     */
    private String mRawResourceId;

    /**
     * One open element: its name, its rebuilt start tag (null for html and body), and the builder
     * length when it opened.
     */
    private static class Frame {
        final String tag;
        final String startTag;
        final int start;

        Frame(String tag, String startTag, int start) {
            this.tag = tag;
            this.startTag = startTag;
            this.start = start;
        }
    }

    /**
     * parser is used as the XMLReader; convert sets this object as its content handler.
     */
    public HtmlToSpannedConverter(String source, Parser parser, YNoteRichEditor.EditorDataSource eDataSource,
            TodoGroupClickSpan.OnTodoGroupClickListener onTodoGroupClickListener,
            ImageClickSpan.OnImageClickListener onImageClickListener) {
        mSource = source;
        mReader = parser;
        mDataSource = eDataSource;
        mOnTodoGroupClickListener = onTodoGroupClickListener;
        mOnImageClickListener = onImageClickListener;
    }

    public Spanned convert() {
        mReader.setContentHandler(this);
        try {
            // tagsoup的默认属性（如 shape="rect"）不是笔记原有的，不要带进标签
            mReader.setFeature(Parser.defaultAttributesFeature, false);
        } catch (SAXException e) {
            L.e(this, "set tagsoup feature failed", e);
        }
        try {
            mReader.parse(new InputSource(new StringReader(mSource)));
        } catch (IOException e) {
            // We are reading from a string. There should not be IO problems.
            throw new RuntimeException(e);
        } catch (SAXException e) {
            // TagSoup doesn't throw parse exceptions.
            throw new RuntimeException(e);
        }
        // Each non-breaking space is replaced by one space, so the length and all span offsets
        // stay the same. This runs after parsing, so these spaces are not merged by characters.
        for (int i = 0; i < mBuilder.length(); i++) {
            if (mBuilder.charAt(i) == '\u00A0') {
                mBuilder.replace(i, i + 1, " ");
            }
        }
        return mBuilder;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        // Lower-cased so the tag set lookups match whatever case the source uses.
        String tag = localName.toLowerCase(Locale.US);
        // Inside a captured table, every element is copied as text, including nested tables, and
        // no spans are made until the table closes.
        if (mRaw != null) {
            mRawDepth++;
            mRaw.append(startTag(tag, attributes, VOID_TAGS.contains(tag)));
            // Only the first img in the table supplies the resource id.
            if (mRawResourceId == null && "img".equals(tag)) {
                mRawResourceId = attributes.getValue(HTMLUtils.NoteTagAttrSet.id);
            }
            return;
        }
        // Inside a skipped tag, every nested element raises the depth, whatever its name.
        if (mSkipDepth > 0 || SKIPPED_TAGS.contains(tag)) {
            mSkipDepth++;
            return;
        }
        if ("br".equals(tag)) {
            mBuilder.append('\n');
        } else if ("img".equals(tag)) {
            handleImg(attributes);
        } else if ("hr".equals(tag)) {
            handleHr();
        } else if ("table".equals(tag)
                && HTMLUtils.ANDROID_RESOURCE_ATT.equals(attributes.getValue(HTMLUtils.NoteTagAttrSet.clazz))) {
            // The attachment starts on its own line.
            ensureNewLine();
            // The table's own start tag begins the captured html, with depth 1.
            mRaw = new StringBuilder(startTag(tag, attributes, false));
            mRawDepth = 1;
            mRawResourceId = null;
        } else if (!VOID_TAGS.contains(tag)) {
            // Other void tags, such as meta or input, leave nothing. Every non-void tag gets a
            // Frame, and block tags begin on a new line.
            if (BLOCK_TAGS.contains(tag)) {
                ensureNewLine();
            }
            // html and body still get a Frame so their end tag pops the stack, but the null start
            // tag keeps a TagSpan off them.
            mStack.push(new Frame(tag, NO_SPAN_TAGS.contains(tag) ? null : startTag(tag, attributes, false),
                    mBuilder.length()));
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        String tag = localName.toLowerCase(Locale.US);
        if (mRaw != null) {
            if (!VOID_TAGS.contains(tag)) {
                mRaw.append("</").append(tag).append('>');
            }
            // The table's own end tag brings the depth to zero, and the collected html becomes a
            // single object.
            if (--mRawDepth == 0) {
                finishAttachment();
            }
            return;
        }
        if (mSkipDepth > 0) {
            mSkipDepth--;
            return;
        }
        // An end tag is ignored when the stack is empty.
        if (VOID_TAGS.contains(tag) || mStack.isEmpty()) {
            return;
        }
        // TagSoup reports balanced elements, so the popped Frame belongs to this end tag.
        Frame frame = mStack.pop();
        int end = mBuilder.length();
        // An element that produced no text gets no spans, so its tags are not kept in the result.
        if (frame.startTag != null && end > frame.start) {
            mBuilder.setSpan(new TagSpan(frame.startTag, "</" + frame.tag + ">"), frame.start, end,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // b or strong, i or em, u, and s, strike or del also get a visible style over the same
            // range.
            Object style = getStyleSpan(frame.tag);
            if (style != null) {
                mBuilder.setSpan(style, frame.start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        // The text after a block element starts on a new line.
        if (BLOCK_TAGS.contains(frame.tag)) {
            ensureNewLine();
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        if (mRaw != null) {
            // SAX delivers the text already unescaped, so it is escaped again to stay valid html
            // inside the captured table.
            mRaw.append(escape(new String(ch, start, length)));
            return;
        }
        if (mSkipDepth > 0) {
            return;
        }
        // 连续空白合并为一个空格，行首的空白去掉
        StringBuilder sb = new StringBuilder();
        // A whitespace character becomes one space only when the character before it is neither a
        // space nor a newline. For example, "  a \n b" after "x" gives " a b". After a newline, or
        // at the very start, the leading whitespace is dropped.
        for (int i = start; i < start + length; i++) {
            char c = ch[i];
            if (c == ' ' || c == '\n' || c == '\t' || c == '\r') {
                char pred;
                if (sb.length() > 0) {
                    pred = sb.charAt(sb.length() - 1);
                } else if (mBuilder.length() > 0) {
                    pred = mBuilder.charAt(mBuilder.length() - 1);
                } else {
                    // An empty builder counts as the start of a line.
                    pred = '\n';
                }
                if (pred != ' ' && pred != '\n') {
                    sb.append(' ');
                }
            } else {
                sb.append(c);
            }
        }
        mBuilder.append(sb);
    }

    private void handleImg(Attributes attrs) {
        String clazz = attrs.getValue(HTMLUtils.NoteTagAttrSet.clazz);
        String id = attrs.getValue(HTMLUtils.NoteTagAttrSet.id);
        String src = attrs.getValue(HTMLUtils.NoteTagAttrSet.src);
        // A dirty-handwrite image only records its ids and adds nothing to the text.
        if (CLASS_DIRTY_HANDWRITE.equals(clazz)) {
            if (id != null) {
                for (String dirtyId : TextUtils.split(id, "#")) {
                    if (!TextUtils.isEmpty(dirtyId)) {
                        mDataSource.mDirtyHandwriteIdSet.add(dirtyId);
                    }
                }
            }
            return;
        }
        if (CLASS_CHAR_SPAN.equals(clazz)) {
            // A missing id becomes "", which addCharacter treats as a line break. A blank
            // attribute of "t" marks a blank character.
            addCharacter(src, id == null ? "" : id, "t".equals(attrs.getValue("blank")), null);
            return;
        }
        String tagText = startTag("img", attrs, true);
        // When the group or its bitmap is missing, handling falls through to the branches below.
        if (MEDIA_TYPE_TODO.equals(attrs.getValue(ATTR_MEDIA_TYPE)) && addTodoGroup(tagText, attrs.getValue("data-id"))) {
            return;
        }
        // A handwrite image that can't be split, because of missing ids, a missing pack file or a
        // load error, is shown below as a resource image.
        if (HTMLUtils.ANDROID_RESOURCE_HANDWRITE.equals(clazz) && addHandwrite(id, attrs.getValue(ATTR_RES_HANDWRITE))) {
            return;
        }
        if (HTMLUtils.ANDROID_RESOURCE_IMG.equals(clazz) || HTMLUtils.ANDROID_RESOURCE_HANDWRITE.equals(clazz)) {
            addResourceImage(tagText, id, src);
        } else if (!TextUtils.isEmpty(src)) {
            appendObject(tagText, new BoundImageSpan(Html.getDrawable(src), src));
        }
    }

    /**
     * 图片资源先放一个缩略图大小的空白占位，真正的图片由ImageBufferSpan按需加载
     */
    private void addResourceImage(String tagText, String resourceId, String thumbPath) {
        // Only the thumbnail's size is read and no pixels are decoded; the Math.max below keeps
        // the placeholder at least 1x1 when no size is found.
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(thumbPath, opt);
        int dpi = mResources.getDisplayMetrics().densityDpi;
        // The thumbnail's pixel sizes are scaled from the default density to the screen's density.
        int w = Html.scaleFromDensity(opt.outWidth, DisplayMetrics.DENSITY_DEFAULT, dpi);
        int h = Html.scaleFromDensity(opt.outHeight, DisplayMetrics.DENSITY_DEFAULT, dpi);
        // Keeps the aspect ratio under the width cap: if w is twice the cap, h is halved and w
        // becomes the cap.
        if (w > YNoteApplication.DEFAULT_SCREEN_WIDTH) {
            h = (int) (h * ((float) YNoteApplication.DEFAULT_SCREEN_WIDTH / w));
            w = YNoteApplication.DEFAULT_SCREEN_WIDTH;
        }
        // An empty bitmap only reserves the space.
        Drawable d = new BitmapDrawable(mResources, ImageUtils.EMPTY_BITMAP);
        d.setBounds(0, 0, Math.max(w, 1), Math.max(h, 1));
        // Without a resource id or a known meta, the image is shown but is not clickable.
        BaseResourceMeta meta = TextUtils.isEmpty(resourceId) ? null : mDataSource.getResourceMeta(resourceId);
        if (meta != null) {
            appendObject(tagText, new BoundImageSpan(d), new ImageBufferSpan(thumbPath), newImageClickSpan(meta));
        } else {
            appendObject(tagText, new BoundImageSpan(d), new ImageBufferSpan(thumbPath));
        }
    }

    private boolean addTodoGroup(String tagText, String groupId) {
        // Returns false when groupId is empty, the group is unknown or it has no bitmap.
        TodoGroup todoGroup = TextUtils.isEmpty(groupId) ? null : mDataSource.getTodoGroup(groupId);
        Bitmap bitmap = todoGroup == null ? null : todoGroup.getTodoGroupBitmap();
        if (bitmap == null) {
            return false;
        }
        Drawable d = new BitmapDrawable(mResources, bitmap);
        // The drawable's intrinsic size follows the bitmap's density and the resources' density.
        int w = d.getIntrinsicWidth();
        int h = d.getIntrinsicHeight();
        if (w > YNoteApplication.DEFAULT_SCREEN_WIDTH) {
            h = (int) (h * ((float) YNoteApplication.DEFAULT_SCREEN_WIDTH / w));
            w = YNoteApplication.DEFAULT_SCREEN_WIDTH;
        }
        d.setBounds(0, 0, w, h);
        TodoGroupClickSpan span = new TodoGroupClickSpan(todoGroup);
        span.setOnTodoGroupClickListener(mOnTodoGroupClickListener);
        appendObject(tagText, new BoundImageSpan(d), span);
        return true;
    }

    /**
     * 手写资源按字拆开，每个字一个CharacterClickSpan，记着所属的资源id，编辑后保存时再合成
     */
    private boolean addHandwrite(String resourceId, String packageId) {
        // Returning false sends handleImg to the resource image path.
        if (TextUtils.isEmpty(resourceId) || TextUtils.isEmpty(packageId)) {
            return false;
        }
        String pack = mDataSource.getYNoteDataSource().getCharacterPackPath(packageId);
        if (!FileUtils.exist(pack)) {
            return false;
        }
        List<HandwriteCharacter> characters;
        try {
            characters = HandwriteCharacter.load(pack);
        } catch (IOException e) {
            L.e(this, "load handwrite characters failed: " + pack, e);
            return false;
        }
        // Ordinary characters take ids built from their index in the pack, while returns and
        // blanks use fixed ids.
        for (int i = 0; i < characters.size(); i++) {
            HandwriteCharacter ch = characters.get(i);
            switch (ch.getCharacterType()) {
            case HandwriteCharacter.TYPE_RETURN:
                // The id "\n" has one character, so addCharacter appends a newline.
                addCharacter(resourceId, "\n", false, ch);
                break;
            case HandwriteCharacter.TYPE_BLANK:
                addCharacter(resourceId, YNoteCharacterManager.getBlankId(), true, ch);
                break;
            default:
                addCharacter(resourceId, YNoteCharacterManager.getCharacterId(resourceId, String.valueOf(i)), false, ch);
                break;
            }
        }
        return true;
    }

    /**
     * 一个手写字：换行字（id不超过两个字符）是一个"\n"，其他字是HANDWRITE_PATCH上的字图
     */
    private void addCharacter(String resourceId, String characterId, boolean blank, HandwriteCharacter ch) {
        CharacterClickSpan span = new CharacterClickSpan();
        span.setResourceId(resourceId);
        // An empty id also counts as a line break. The break is a real newline, so the text wraps
        // where the handwriting did.
        if (characterId.length() <= 2) {
            span.setCharacterId("\n");
            int start = mBuilder.length();
            mBuilder.append('\n');
            mBuilder.setSpan(span, start, start + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            return;
        }
        if (ch == null) {
            // Without a preloaded character, the character is read from the character directory by
            // its id.
            ch = YNoteCharacterManager.readHandwriteCharacter(mDataSource.getCharacterDir(), characterId);
        }
        Bitmap bitmap = ch.getBitmap();
        if (bitmap == null) {
            // A missing bitmap is replaced by the blank-character picture for blanks and by the
            // empty bitmap otherwise, so the span still has a size.
            bitmap = blank ? SkitchConsts.HandWrite.BLANK_CHARACTER : ImageUtils.EMPTY_BITMAP;
        }
        int dpi = mResources.getDisplayMetrics().densityDpi;
        Drawable d = new BitmapDrawable(mResources, bitmap);
        // Sizes are scaled from the handwriting default density to the screen's density.
        d.setBounds(0, 0, Html.scaleFromDensity(bitmap.getWidth(), SkitchConsts.HandWrite.DEFAULT_DENSITY, dpi),
                Html.scaleFromDensity(bitmap.getHeight(), SkitchConsts.HandWrite.DEFAULT_DENSITY, dpi));
        span.setBlank(blank);
        span.setCharacter(ch);
        span.setCharacterId(characterId);
        // Each character takes the HANDWRITE_PATCH text, not html of its own.
        appendObject(YNoteEditTextEditor.HANDWRITE_PATCH, new BoundImageSpan(d), span);
    }

    private void handleHr() {
        // A line break is ensured before and after, so the rule sits on a line of its own.
        ensureNewLine();
        // 30像素高的一条细线，宽度同YNoteEditTextEditor.checkHrSpan
        Drawable d = new InsetDrawable(new ColorDrawable(Color.LTGRAY), 0, 14, 0, 14);
        // The width is the screen width less a tenth of the dpi, so 1080 px at 480 dpi gives 1080
        // - 48 = 1032. The insets of 14 at top and bottom leave a 2 px line in the 30 px height.
        d.setBounds(0, 0, mResources.getDisplayMetrics().widthPixels - mResources.getDisplayMetrics().densityDpi / 10,
                30);
        appendObject(HR_TAG, new HrSpan(d));
        ensureNewLine();
    }

    private void finishAttachment() {
        // mRaw is cleared before anything is appended, so later events go back to normal handling.
        String html = mRaw.toString();
        String resourceId = mRawResourceId;
        mRaw = null;
        // A table with no img has no id and so no meta.
        BaseResourceMeta meta = resourceId == null ? null : mDataSource.getResourceMeta(resourceId);
        Drawable d = meta == null ? null : ImageUtils.generateAttachmentDrawable(meta);
        if (d == null) {
            // 显示不了的附件：保留html但不占位置
            d = new ColorDrawable(Color.TRANSPARENT);
            d.setBounds(0, 0, 1, 1);
            appendObject(html, new BoundImageSpan(d));
        } else {
            // With a meta, the attachment picture can be clicked.
            appendObject(html, new BoundImageSpan(d), newImageClickSpan(meta));
        }
        ensureNewLine();
    }

    private ImageClickSpan newImageClickSpan(BaseResourceMeta meta) {
        ImageClickSpan span = new ImageClickSpan(meta);
        span.setOnImageClickListener(mOnImageClickListener);
        return span;
    }

    /**
     * text的每个字都不转义地保存，spans覆盖整个text
     */
    private void appendObject(String text, Object... spans) {
        // Each span in spans, and the NotEscapedSpan, covers exactly the text appended here.
        int start = mBuilder.length();
        mBuilder.append(text);
        int end = mBuilder.length();
        for (Object span : spans) {
            mBuilder.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        mBuilder.setSpan(new NotEscapedSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    private void ensureNewLine() {
        int len = mBuilder.length();
        // Adds nothing on an empty builder or after a newline, so a block end followed by a block
        // start gives a single break.
        if (len > 0 && mBuilder.charAt(len - 1) != '\n') {
            mBuilder.append('\n');
        }
    }

    private static Object getStyleSpan(String tag) {
        if ("b".equals(tag) || "strong".equals(tag)) {
            return new StyleSpan(Typeface.BOLD);
        } else if ("i".equals(tag) || "em".equals(tag)) {
            return new StyleSpan(Typeface.ITALIC);
        } else if ("u".equals(tag)) {
            return new UnderlineSpan();
        } else if ("s".equals(tag) || "strike".equals(tag) || "del".equals(tag)) {
            return new StrikethroughSpan();
        }
        return null;
    }

    /**
     * Attributes are written as name="value" in order, with values escaped, and the local name is
     * used when the qName is empty. For example, an img with src a&b becomes <img src="a&amp;b"
     * />.
     */
    private static String startTag(String tag, Attributes attrs, boolean selfClosing) {
        StringBuilder sb = new StringBuilder("<").append(tag);
        for (int i = 0; i < attrs.getLength(); i++) {
            String name = attrs.getQName(i);
            if (TextUtils.isEmpty(name)) {
                name = attrs.getLocalName(i);
            }
            sb.append(' ').append(name).append("=\"").append(escape(attrs.getValue(i))).append('"');
        }
        return sb.append(selfClosing ? " />" : ">").toString();
    }

    /**
     * Escapes &, <, > and the double quote; single quotes are left as they are.
     */
    private static String escape(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
            case '&':
                sb.append("&amp;");
                break;
            case '<':
                sb.append("&lt;");
                break;
            case '>':
                sb.append("&gt;");
                break;
            case '"':
                sb.append("&quot;");
                break;
            default:
                sb.append(c);
                break;
            }
        }
        return sb.toString();
    }

    /**
     * The other ContentHandler callbacks do nothing, so ignorable whitespace, processing
     * instructions and skipped entities leave no text.
     */
    @Override
    public void setDocumentLocator(Locator locator) {
    }

    @Override
    public void startDocument() throws SAXException {
    }

    @Override
    public void endDocument() throws SAXException {
    }

    @Override
    public void startPrefixMapping(String prefix, String uri) throws SAXException {
    }

    @Override
    public void endPrefixMapping(String prefix) throws SAXException {
    }

    @Override
    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
    }

    @Override
    public void processingInstruction(String target, String data) throws SAXException {
    }

    @Override
    public void skippedEntity(String name) throws SAXException {
    }
}
