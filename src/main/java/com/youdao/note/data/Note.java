/*
 * Wraps a NoteMeta and an HTML body, and passes most getters and setters straight through to the
 * meta. setBody turns a null body into "" and rewrites old image src paths ending in
 * "/YoudaoNote/" so they point into the current local cache directory. That directory comes from
 * the note cache for the meta's domain, so the meta must be in place before any non-null body is
 * set.
 */
package com.youdao.note.data;

import com.youdao.note.YNoteApplication;
import com.youdao.note.datasource.localcache.AbstractLocalCache;
import com.youdao.note.ui.config.Consts;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Note extends AbstractLocalCacheData
        implements Consts.HTML, EmptyInstance, INote {

    private static final long serialVersionUID = -3441305378360806369L;
    /**
     * Matches whitespace, "src=", then the shortest run of characters that are neither '<' nor
     * whitespace up to "/YoudaoNote/".
     */
    private static Pattern sOldPath = Pattern.compile("\\ssrc=[^<\\s]*?/YoudaoNote/");

    private NoteMeta mNoteMeta;
    private String mHtmlBody;

    /**
     * The meta is assigned before setBody because toNewPath reaches the cache through
     * mNoteMeta.getDomain().
     */
    public Note(NoteMeta meta, String htmlBody) {
        mHtmlBody = "";
        mNoteMeta = null;
        mNoteMeta = meta;
        setBody(htmlBody);
    }

    public Note(String path, String body) {
        mHtmlBody = "";
        mNoteMeta = null;
        mNoteMeta = new NoteMeta(path);
        setBody(body);
    }

    /**
     * Skips setBody, so no cache lookup happens and the body stays empty.
     */
    public Note(boolean isDir) {
        mHtmlBody = "";
        mNoteMeta = null;
        mNoteMeta = new NoteMeta(isDir);
        mHtmlBody = "";
    }

    public Note(String path) {
        this(path, null);
    }

    public String getBody() {
        return mHtmlBody;
    }

    public void setBody(String body) {
        if (body == null)
            mHtmlBody = "";
        else
            mHtmlBody = toNewPath(body);
    }

    /**
     * With cache path C, ` src="/x/YoudaoNote/a.png"` becomes ` src="C/a.png"`: the whole old
     * prefix, including its quote, is replaced by a fresh quote plus C and a separator.
     */
    private String toNewPath(String body) {
        String dir = getLocalCache().getYNoteCachePath() + File.separator;
        Matcher m = sOldPath.matcher(body);
        return m.replaceAll(" src=\"" + dir);
    }

    public String getNoteBook() {
        return mNoteMeta.getNoteBook();
    }

    public String getTitle() {
        return mNoteMeta.getTitle();
    }

    public String getNoteId() {
        return mNoteMeta.getNoteId();
    }

    public String getSource() {
        return mNoteMeta.getSourceUrl();
    }

    public String getAuthor() {
        return mNoteMeta.getAuthor();
    }

    /**
     * Encodes with the platform default charset, so getLength depends on that charset for note
     * bodies.
     */
    public byte[] getContentBytes() {
        return getBody().getBytes();
    }

    public boolean isNote() {
        return mNoteMeta != null && mNoteMeta.getDomain() == NoteMeta.DOMAIN_NOTE;
    }

    public boolean isScan() {
        return mNoteMeta != null && mNoteMeta.getEntryType() == NoteMeta.EntryType.NOTE_SCAN;
    }

    /**
     * Note-domain entries report the byte size of the body; other domains report the length stored
     * in the meta, and 0 when there is no meta.
     */
    public long getLength() {
        if (isNote())
            return getContentBytes().length;
        else if (mNoteMeta != null)
            return mNoteMeta.getLength();
        else
            return 0L;
    }

    public boolean isDirty() {
        return mNoteMeta.isDirty();
    }

    public void setDirty(boolean dirty) {
        mNoteMeta.setDirty(dirty);
    }

    public NoteMeta getNoteMeta() {
        return mNoteMeta;
    }

    public void setNoteMeta(NoteMeta meta) {
        mNoteMeta = meta;
    }

    public long getModifyTime() {
        return mNoteMeta.getModifyTime();
    }

    public void setTitle(String title) {
        mNoteMeta.setTitle(title);
    }

    public void setNoteBookId(String id) {
        mNoteMeta.setNoteBook(id);
    }

    public void setServerNoteBook(String id) {
        mNoteMeta.setServerNoteBook(id);
    }

    public void setNoteId(String id) {
        mNoteMeta.setNoteId(id);
    }

    public String getRelativePath() {
        return mNoteMeta.genRelativePath();
    }

    /**
     * Picks the cache by the meta's domain, so changing the domain changes the directory toNewPath
     * writes.
     */
    @Override
    protected AbstractLocalCache getLocalCache() {
        return YNoteApplication.getInstance().getDataSource().getNoteCache(mNoteMeta.getDomain());
    }

    public int getVersion() {
        return mNoteMeta.getVersion();
    }

    public int getDomain() {
        return mNoteMeta.getDomain();
    }

    /**
     * Always -1 for this type.
     */
    @Override
    public long getGroupId() {
        return -1L;
    }
}
