/*
 * Fetches a BigSnippet's image at a given size using its parsed file ID and version.
 */
package com.youdao.note.task.network;

import com.youdao.note.ui.BigSnippet;

public class GetBigSnippetTask extends GetSnippetTask {

    public GetBigSnippetTask(BigSnippet snippet, int w, int h) {
        super(
                snippet.parseFID(),
                snippet.parseVERSION(),
                w, h);
        mSnippet = snippet;
    }
}
