package com.youdao.note.data.resource;

import com.youdao.note.data.NoteMeta;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.utils.IdUtils;

public class TodoResourceMeta extends BaseResourceMeta {

    private static final long serialVersionUID = -5490524642111320709L;

    public static final String sSuffix = ".todo";

    /**
     * Takes only the note id from the given note; the rest comes from the no-argument constructor.
     */
    public static TodoResourceMeta newInstance(NoteMeta meta) {
        TodoResourceMeta metaTodoResource = new TodoResourceMeta();
        metaTodoResource.setNoteId(meta.getNoteId());
        return metaTodoResource;
    }

    @Override
    public String genRelativePath() {
        return getResourceId() + sSuffix;
    }

    public TodoResourceMeta() {
        setResourceId(IdUtils.genResourceId(sSuffix));
        setType(ResourceConsts.TYPE_TODO);
        setVersion(-1);
        setDirty(true);
        setFileName(getResourceId() + sSuffix);
    }

    public TodoResourceMeta(TodoResourceMeta meta) {
        super(meta);
    }

    public TodoResourceMeta(BaseResourceMeta meta) {
        // Forces the to-do type, since the source may be a meta of another kind.
        super(meta);
        setType(ResourceConsts.TYPE_TODO);
    }

    @Override
    public int getType() {
        return ResourceConsts.TYPE_TODO;
    }

    @Override
    public void remove(DataSource dataSource) {
        TodoResource todo = TodoResource.fromDb(this, dataSource);
        todo.remove(dataSource);
    }

    private static final String HTML_TODO = "<img src=\"DEFAULTIMAGE"
            + "\" data-media-type=\"todo\" data-res-todo=\"%s\" />";

    @Override
    public String toSHtml() {
        return String.format(HTML_TODO, getUrl());
    }

    @Override
    public BaseResourceMeta copy() {
        return new TodoResourceMeta(this);
    }
}
