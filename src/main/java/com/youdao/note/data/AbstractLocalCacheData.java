/*
 * Holds the content of one local-cache entry, read lazily into a byte array from the subclass's
 * cache at its relative path. getContentBytes fills the array on the first call and returns the
 * same array afterwards; releaseData drops it, so the next call reads from the cache again.
 */
package com.youdao.note.data;

import com.youdao.note.datasource.localcache.AbstractLocalCache;
import com.youdao.note.utils.L;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;

public abstract class AbstractLocalCacheData extends BaseData implements ICacheable, Serializable
{

    private static final long serialVersionUID = 2719674629615963136L;
    
    protected byte[] datas;
    
    @Override
    public byte[] getContentBytes()
    {
        if (datas == null) {
            try {
                // On IOException the error is logged and null is returned; datas stays null, so
                // the next call tries the read again.
                datas = getLocalCache().getCacheItemAsBytes(getRelativePath());
            } catch (IOException e) {
                L.e(this, "getContentBytes failed!", e);
            }
        }
        return datas;
    }
    
    @Override
    public boolean isDataEmpty()
    {
        // Reports only whether bytes are held in memory, not whether the cached file exists; exist
        // answers that.
        return (datas == null);
    }
    
    @Override
    public String getAbslutePath()
    {
        return getLocalCache().getAbsolutePath(getRelativePath());
    }

    public void setContentBytes(byte[] datas)
    {
        this.datas = datas;
    }
    
    public boolean exist()
    {
        return getLocalCache().exist(getRelativePath());
    }
    


    public void releaseData()
    {
        datas = null;
    }
    
    public long getLength()
    {
        // Uses the in-memory length once the bytes are loaded, otherwise the size of the file on
        // disk, which File.length reports as 0 for a missing file.
        return datas != null ? datas.length : new File(getAbslutePath()).length();
    }
    
    protected abstract AbstractLocalCache getLocalCache();
}
