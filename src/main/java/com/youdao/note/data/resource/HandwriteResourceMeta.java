/*
 * Metadata for a handwrite resource. Both constructors force the type to TYPE_HANDWRITE,
 * overriding any type carried by the copied meta, and copy goes through the copy constructor.
 */
package com.youdao.note.data.resource;

public class HandwriteResourceMeta extends AbstractImageResourceMeta {
    private static final long serialVersionUID = 6589437101165493029L;

    public HandwriteResourceMeta() {
        setType(ResourceConsts.TYPE_HANDWRITE);
    }
    
    public HandwriteResourceMeta(BaseResourceMeta meta) {
        super(meta);
        setType(ResourceConsts.TYPE_HANDWRITE);
    }
    
    @Override
    public BaseResourceMeta copy() {
        return new HandwriteResourceMeta(this);
    }
}
