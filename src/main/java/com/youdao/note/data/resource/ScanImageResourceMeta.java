/*
 * Metadata for a scanned image. Both constructors set the type to TYPE_SCAN_IMAGE, and copy uses
 * the copy constructor so the copy carries that type.
 */
package com.youdao.note.data.resource;

public class ScanImageResourceMeta extends AbstractImageResourceMeta {

    private static final long serialVersionUID = 1391711422762045701L;

    public ScanImageResourceMeta() {
        setType(ResourceConsts.TYPE_SCAN_IMAGE);
    }

    public ScanImageResourceMeta(BaseResourceMeta meta) {
        super(meta);
        setType(ResourceConsts.TYPE_SCAN_IMAGE);
    }

    @Override
    public BaseResourceMeta copy() {
        return new ScanImageResourceMeta(this);
    }
}
