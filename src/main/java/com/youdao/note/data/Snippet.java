/*
 * Locally cached snippet image, built from either an image resource or a note. With a resource
 * meta, the file id and version come straight from it. With only a note meta, both are taken from
 * the note's snippet URL by regex. The cache path joins the file id with snippet.png, and the file
 * lives in the data source's snippet cache.
 */
package com.youdao.note.data;

import com.youdao.note.YNoteApplication;
import com.youdao.note.data.resource.AbstractImageResourceMeta;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.datasource.localcache.AbstractLocalCache;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Snippet extends AbstractLocalCacheData {
    private static final long serialVersionUID = 9137388046039579966L;
    public static final String SNIPPET_FILENAME = "snippet.png";
    private static final Pattern FID_PATTERN = Pattern.compile("fid=([\\w\\d]+)");
    private static final Pattern VERSION_PATTERN = Pattern.compile("v=(\\d+)");

    private NoteMeta noteMeta;
    protected AbstractImageResourceMeta meta;

    public Snippet(NoteMeta noteMeta) {
        this.noteMeta = noteMeta;
    }

    public Snippet(AbstractImageResourceMeta meta) {
        this.meta = meta;
    }

    public AbstractImageResourceMeta getMeta() {
        return meta;
    }

    public NoteMeta getNoteMeta() {
        return noteMeta;
    }

    public String parseFID() {
        String fid = null;
        // The resource meta takes priority; when it is null, noteMeta must be non-null for the URL
        // lookup.
        if (meta != null) {
            fid = meta.getResourceId();
        } else {
            Matcher fidMatcher = FID_PATTERN.matcher(noteMeta.getSnippetUrl());
            // Example: a URL containing fid=ab12&v=3 yields ab12; with no match fid stays null,
            // and the relative path becomes null-snippet.png.
            if (fidMatcher.find()) {
                fid = fidMatcher.group(1);
            }
        }
        return fid;
    }

    public int parseVERSION() {
        int ver = -1;
        if (meta != null) {
            ver = meta.getVersion();
        } else {
            Matcher verMatcher = VERSION_PATTERN.matcher(noteMeta.getSnippetUrl());
            if (verMatcher.find()) {
                // From the same URL v=3 gives 3; with no match the version stays -1.
                ver = Integer.parseInt(verMatcher.group(1));
            }
        }
        return ver;
    }

    @Override
    public String getRelativePath() {
        return parseFID() + "-" + SNIPPET_FILENAME;
    }

    @Override
    protected AbstractLocalCache getLocalCache() {
        DataSource ds = YNoteApplication.getInstance().getDataSource();
        return ds.getSnippetCache();
    }
}
