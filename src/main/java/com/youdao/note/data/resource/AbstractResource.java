package com.youdao.note.data.resource;

import com.youdao.note.data.AbstractLocalCacheData;

import org.htmlcleaner.TagNode;

/**
 * A resource: its meta plus the content bytes kept in the local cache at the meta's path.
 */
public abstract class AbstractResource<T extends BaseResourceMeta> extends AbstractLocalCacheData
        implements IResource {
    private static final long serialVersionUID = -2190745146414925870L;

    protected T meta;

    public AbstractResource() {
    }

    public AbstractResource(T meta) {
        this.meta = meta;
    }

    public T getMeta() {
        return meta;
    }

    public void setMeta(T meta) {
        this.meta = meta;
    }

    public String getResourceId() {
        return meta.getResourceId();
    }

    public String getFileName() {
        return meta.getFileName();
    }

    @Override
    public String getRelativePath() {
        return meta.genRelativePath();
    }

    /**
     * Only resources that are written into the note as their own markup override this.
     */
    public TagNode toLTagNode() {
        throw new RuntimeException("need special implements");
    }
}
