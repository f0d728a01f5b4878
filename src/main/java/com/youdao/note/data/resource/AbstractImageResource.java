/*
 * Base for resources whose meta is an image meta; it forwards that meta unchanged to
 * AbstractResource.
 */
package com.youdao.note.data.resource;

public abstract class AbstractImageResource<T extends AbstractImageResourceMeta> extends AbstractResource<T> {
    private static final long serialVersionUID = -6381254207318935614L;

    public AbstractImageResource() {
    }

    public AbstractImageResource(T meta) {
        super(meta);
    }
}
