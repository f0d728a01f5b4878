/*
 * Meta of an audio resource. Both constructors set the type to audio, so copying any meta through
 * it or through copy() yields audio type whatever the source type was.
 */
package com.youdao.note.data.resource;

public class AudioResourceMeta extends BaseResourceMeta {
    private static final long serialVersionUID = 9448210809777L;

    public AudioResourceMeta() {
        setType(ResourceConsts.TYPE_AUDIO);
    }

    public AudioResourceMeta(BaseResourceMeta meta) {
        super(meta);
        setType(ResourceConsts.TYPE_AUDIO);
    }

    @Override
    public BaseResourceMeta copy() {
        return new AudioResourceMeta(this);
    }
}
