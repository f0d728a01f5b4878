/*
 * Represents a group note as its metadata plus an HTML body, handing nearly every property to the
 * wrapped GroupNoteMeta. Setting the body rewrites image sources that point into an older
 * YoudaoNote folder so they point into the current note cache root. The cache is looked up through
 * the application's data source, so the application must be running whenever a non-null body is
 * set.
 */
package com.youdao.note.data.group;

import com.youdao.note.YNoteApplication;
import com.youdao.note.data.AbstractLocalCacheData;
import com.youdao.note.data.EmptyInstance;
import com.youdao.note.data.INote;
import com.youdao.note.datasource.localcache.AbstractLocalCache;
import com.youdao.note.ui.config.Consts;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GroupNote extends AbstractLocalCacheData implements Consts.HTML, EmptyInstance, INote {
    private static final long serialVersionUID = -3441305378360806369L;

    /**
     * Matches whitespace, then src=, then the shortest run without '<' or whitespace that ends in
     * /YoudaoNote/; the run may include an opening quote.
     */
    private static Pattern sOldPath = Pattern.compile("\\ssrc=[^<\\s]*?/YoudaoNote/");

    private String mHtmlBody = "";

    private GroupNoteMeta mNoteMeta = null;

    public static final String BUNDLE_GROUP_NOTE_META = "BUNDLE_GROUP_NOTE_META";

    /**
     * Leaves the body empty without touching the cache, unlike the other constructor.
     */
    public GroupNote(boolean isDir) {
        mNoteMeta = new GroupNoteMeta(isDir);
        mHtmlBody = "";
    }

    public GroupNote(GroupNoteMeta noteMeta, String htmlBody) {
        mNoteMeta = noteMeta;
        // Goes through setBody so the passed HTML is rewritten and a null body becomes empty.
        setBody(htmlBody);
    }

    @Override
    public String getBody() {
        return mHtmlBody;
    }

    @Override
    public void setBody(String body) {
        if (body == null) {
            mHtmlBody = "";
        } else {
            mHtmlBody = toNewPath(body);
        }
    }

    private String toNewPath(String body) {
        String root = getLocalCache().getYNoteCachePath() + File.separator;
        Matcher m = sOldPath.matcher(body);
        // For example ' src="/sdcard/YoudaoNote/img/a.png"' becomes ' src="' + root +
        // 'img/a.png"', with root ending in the separator; the quote is written back in the
        // replacement because the match consumed it.
        return m.replaceAll(" src=\"" + root);
    }

    @Override
    public String getTitle() {
        return mNoteMeta.getTitle();
    }

    @Override
    public String getNoteId() {
        return mNoteMeta.getNoteId();
    }

    public long getDraftId() {
        return mNoteMeta.getDraftId();
    }

    public String getNoteBook() {
        return mNoteMeta.getNoteBook();
    }

    public String getNoteIdWithVersion() {
        return mNoteMeta.getNoteIdWithVersion();
    }

    public String getEntryPath() {
        return mNoteMeta.getEntryPath();
    }

    @Override
    public byte[] getContentBytes() {
        // Encoded with the platform default charset.
        return getBody().getBytes();
    }

    public boolean isDirty() {
        return mNoteMeta.isDirty();
    }

    public void setDirty(boolean isDirty) {
        mNoteMeta.setDirty(isDirty);
    }

    public GroupNoteMeta getNoteMeta() {
        return mNoteMeta;
    }

    public void setNoteMeta(GroupNoteMeta noteMeta) {
        mNoteMeta = noteMeta;
    }

    public boolean isDraft() {
        return mNoteMeta.isDraft();
    }

    public long getModifyTime() {
        return mNoteMeta.getModifyTime();
    }

    public void setTitle(String title) {
        mNoteMeta.setTitle(title);
    }

    public void setNoteId(long noteId) {
        mNoteMeta.setNoteId(noteId);
    }


    @Override
    public String getRelativePath() {
        return mNoteMeta.genRelativePath();
    }

    @Override
    protected AbstractLocalCache getLocalCache() {
        return YNoteApplication.getInstance().getDataSource().getNoteCache(GroupNoteMeta.DOMAIN_NOTE);
    }

    public int getVersion() {
        return mNoteMeta.getVersion();
    }

    @Override
    public long getGroupId() {
        return mNoteMeta.getGroupId();
    }
}
