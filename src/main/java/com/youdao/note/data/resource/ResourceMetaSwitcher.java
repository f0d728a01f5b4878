/*
 * Dispatches on a resource type code to one of nine abstract handlers and returns that handler's
 * result. A subclass implements one method per TYPE_* constant in ResourceConsts and then calls
 * doSwitch. The type is fixed at construction, either passed directly or read from a meta.
 */
package com.youdao.note.data.resource;

import com.youdao.note.utils.L;

public abstract class ResourceMetaSwitcher<T> {
    private int type;

    /**
     * Reads the type once, so later changes to the meta's type do not affect this switcher.
     */
    public ResourceMetaSwitcher(BaseResourceMeta meta) {
        this(meta.getType());
    }

    public ResourceMetaSwitcher(int type) {
        this.type = type;
    }

    public T doSwitch() {
        T result = null;
        switch (type) {
        case ResourceConsts.TYPE_IMAGE:
            result = onImageType();
            break;
        case ResourceConsts.TYPE_GENERAL:
            result = onGeneralType();
            break;
        case ResourceConsts.TYPE_DOODLE:
            result = onDoodleType();
            break;
        case ResourceConsts.TYPE_HANDWRITE:
            result = onHandwriteType();
            break;
        case ResourceConsts.TYPE_AUDIO:
            result = onAudioType();
            break;
        case ResourceConsts.TYPE_VCARD:
            result = onVCardType();
            break;
        case ResourceConsts.TYPE_TODO:
            result = onTodoType();
            break;
        case ResourceConsts.TYPE_SCAN_IMAGE:
            result = onScanType();
            break;
        case ResourceConsts.TYPE_SHORTHAND:
            result = onShorthandType();
            break;
        // A code with no TYPE_* match, such as a SERVER_TYPE_ or LOCAL_TYPE_ value passed by
        // mistake, is logged, and doSwitch returns null.
        default:
            L.e(this, "unknow type", null);
            break;
        }
        return result;
    }

    protected abstract T onImageType();

    protected abstract T onGeneralType();

    protected abstract T onDoodleType();

    protected abstract T onHandwriteType();

    protected abstract T onAudioType();

    protected abstract T onVCardType();

    protected abstract T onTodoType();

    protected abstract T onScanType();

    protected abstract T onShorthandType();

}
