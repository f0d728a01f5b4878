/*
 * Meta for doodle images: both constructors stamp TYPE_DOODLE, and copy goes through the copy
 * constructor, so a copy keeps the doodle type.
 */
package com.youdao.note.data.resource;

public class DoodleResourceMeta extends AbstractImageResourceMeta {
    private static final long serialVersionUID = 9769953431337L;

    public DoodleResourceMeta() {
        setType(ResourceConsts.TYPE_DOODLE);
    }

    public DoodleResourceMeta(BaseResourceMeta meta) {
        super(meta);
        // Set after the superclass copy, so the doodle type replaces whatever type the source meta
        // carried.
        setType(ResourceConsts.TYPE_DOODLE);
    }

    @Override
    public BaseResourceMeta copy() {
        return new DoodleResourceMeta(this);
    }
}
