/*
 * Serializable metadata contract: dirty and deleted flags, an integer version and a long length,
 * each with a getter and a setter.
 */
package com.youdao.note.data;

import java.io.Serializable;

public interface IMeta extends Serializable {

    public boolean isDirty();
    public void setDirty(boolean dirty);

    public boolean isDeleted();
    public void setDeleted(boolean deleted);
    
    public int getVersion();
    public void setVersion(int version);    
    
    public long getLength(); 
    public void setLength(long length);
}
