package com.youdao.note.data.resource;

/**
 * Base of the metas whose resource is a picture; only these have thumbnails and snippets.
 */
public abstract class AbstractImageResourceMeta extends BaseResourceMeta {
    private static final long serialVersionUID = 2620961420931735203L;

    public AbstractImageResourceMeta() {
    }

    public AbstractImageResourceMeta(BaseResourceMeta meta) {
        super(meta);
    }
}
