/*
 * Metadata for a shorthand resource, typed as TYPE_SHORTHAND, that adds a duration in
 * milliseconds.
 */
package com.youdao.note.data.resource;

public class ShorthandResourceMeta extends BaseResourceMeta {
    private static final long serialVersionUID = 7544038027693557302L;
    
    private long durationTimeMs;
    
    public long getDurationTimeMs() {
        return durationTimeMs;
    }

    public void setDurationTimeMs(long durationTimeMs) {
        this.durationTimeMs = durationTimeMs;
    }
    
    public ShorthandResourceMeta() {
        setType(ResourceConsts.TYPE_SHORTHAND);
    }
    
    /**
     * Leaves durationTimeMs at 0, because a BaseResourceMeta source has no such field to copy.
     */
    public ShorthandResourceMeta(BaseResourceMeta meta) {

        super(meta);
        setType(ResourceConsts.TYPE_SHORTHAND);
    }
    
    @Override
    public BaseResourceMeta copy() {
        // The duration is set explicitly after construction so the copy keeps it.
        ShorthandResourceMeta meta = new ShorthandResourceMeta(this);
        meta.setDurationTimeMs(durationTimeMs);
        return meta;
    }
}
