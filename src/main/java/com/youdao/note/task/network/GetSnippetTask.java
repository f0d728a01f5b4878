/*
 * Fetches a snippet's bytes over a form POST and streams them straight into the file at the
 * snippet's absolute path, returning true once the copy completes. The snippet-only constructor
 * builds the resource request from the id and version parsed out of the snippet, with zero width
 * and height. The URL constructor uses a caller-supplied address. With no snippet the response is
 * not written and the result is false.
 */
package com.youdao.note.task.network;

import com.youdao.note.data.Snippet;
import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.io.IOUtils;
import com.youdao.note.utils.network.NetworkUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class GetSnippetTask extends FormPostHttpRequest<Boolean> {

    protected Snippet mSnippet;
    
    public GetSnippetTask(Snippet snippet) {
        // mSnippet can only be assigned after the delegated constructor returns, since that call
        // must come first.
        this(snippet.parseFID(), snippet.parseVERSION(), 0, 0);
        mSnippet = snippet;
    }

    public GetSnippetTask(Snippet snippet, String url) {
        
        super(url, true);
        mSnippet = snippet;
    }

    protected GetSnippetTask(String snippetId, int version, int width, int height) {
        super(NetworkUtils.getYNoteAPI("personal/resource/" + snippetId, "getResource",
                null), new Object[] { "fid", snippetId, "v", version, "w", width, "h",
                height });
    }
    
    public Snippet getSnippet() {
        return mSnippet;
    }
    

    @Override
    protected Boolean handleResponse(InputStream is) throws Exception {
        if (mSnippet != null) {
            FileOutputStream outputStream = null;
            try {
                // Opening the stream creates the target file or truncates an existing one.
                outputStream = new FileOutputStream(mSnippet.getAbslutePath());
                IOUtils.copy(is, outputStream);
                return true;
            } finally {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        // ignore
                    }
                }
            }
        }
        return false;
    }
}
