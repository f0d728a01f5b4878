package com.youdao.note.sdk.openapi;

public interface IGetSnippetListener {
    /**
     * @param snippetPath local path of the note's snippet image
     */
    void onSnippetFetched(String snippetPath);
}
