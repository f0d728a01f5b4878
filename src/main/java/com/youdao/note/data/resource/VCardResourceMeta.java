/*
 * Metadata for a vCard resource. Both constructors set the vCard type, and copy builds a new meta
 * of this class from the current one.
 */
package com.youdao.note.data.resource;

public class VCardResourceMeta extends BaseResourceMeta {

    private static final long serialVersionUID = -8532787494147501484L;

    public VCardResourceMeta() {
        setType(ResourceConsts.TYPE_VCARD);
    }

    public VCardResourceMeta(BaseResourceMeta meta) {
        super(meta);
        setType(ResourceConsts.TYPE_VCARD);
    }

    @Override
    public BaseResourceMeta copy() {
        return new VCardResourceMeta(this);
    }

}
