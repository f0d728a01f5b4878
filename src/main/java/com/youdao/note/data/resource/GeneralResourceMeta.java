/*
 * Meta for general resources: both constructors set TYPE_GENERAL, and copy builds a fresh instance
 * from this one.
 */
package com.youdao.note.data.resource;

public class GeneralResourceMeta extends BaseResourceMeta {
    private static final long serialVersionUID = 8536172014465L;

    public GeneralResourceMeta() {
        setType(ResourceConsts.TYPE_GENERAL);
    }

    public GeneralResourceMeta(BaseResourceMeta meta) {
        super(meta);
        // Runs after the superclass copy, so it replaces the source meta's type.
        setType(ResourceConsts.TYPE_GENERAL);
    }

    @Override
    public BaseResourceMeta copy() {
        return new GeneralResourceMeta(this);
    }
}
