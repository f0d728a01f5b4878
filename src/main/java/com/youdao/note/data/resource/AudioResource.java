/*
 * An audio resource described by an AudioResourceMeta, whose content lives in the audio cache that
 * getLocalCache fetches from the application's data source on each call.
 */
package com.youdao.note.data.resource;

import com.youdao.note.YNoteApplication;
import com.youdao.note.datasource.localcache.AbstractLocalCache;

public class AudioResource extends AbstractResource<AudioResourceMeta> {
    private static final long serialVersionUID = 71771024410196L;

    public AudioResource() {
    }

    public AudioResource(AudioResourceMeta meta) {
        super(meta);
    }

    @Override
    protected AbstractLocalCache getLocalCache() {
        return YNoteApplication.getInstance().getDataSource().getAudioCache();
    }
}
