/*
 * Adds pixel width and height to a resource meta. The copying constructor copies all base fields
 * through super and takes the size only when the source is itself an image meta.
 */
package com.youdao.note.data.resource;

/**
 * Base of the metas whose resource is a picture; only these have thumbnails and snippets.
 */
public abstract class AbstractImageResourceMeta extends BaseResourceMeta {
    private static final long serialVersionUID = 2620961420931735203L;

    private int width;
    private int height;

    public AbstractImageResourceMeta() {
    }

    public AbstractImageResourceMeta(BaseResourceMeta meta) {
        super(meta);
        // From any other meta, e.g. an AudioResourceMeta, width and height stay 0, as with the
        // no-argument constructor.
        if (meta instanceof AbstractImageResourceMeta) {
            width = ((AbstractImageResourceMeta) meta).width;
            height = ((AbstractImageResourceMeta) meta).height;
        }
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
