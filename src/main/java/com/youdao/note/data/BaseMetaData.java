/*
 * Common metadata for synced items: version, deleted and dirty flags, length, transmit and
 * transaction ids, transaction time, domain, public sharing and name path, each behind a getter
 * and setter. getFormatSize turns the length into display text through UnitUtils and a one-decimal
 * format. remove does nothing here, and toSHtml throws unless a subclass overrides it.
 */
package com.youdao.note.data;

import com.youdao.note.datasource.DataSource;
import com.youdao.note.utils.UnitUtils;

import java.text.DecimalFormat;

public class BaseMetaData extends BaseData implements IMeta {
    private static final long serialVersionUID = 2728337280687691440L;
    
    private int version;
    
    private boolean isDeleted;

    private boolean isDirty;

    /**
     * Byte length that getFormatSize formats; it starts at 0.
     */
    private long mLength;
    
    private String mTransmitId;
    
    private String mTransactionId;
    
    private long mTransactionTime;
    
    /**
     * Meant to hold one of DOMAIN_NOTE, DOMAIN_FILE_DIR or DOMAIN_TABLE; setDomain does not check
     * the value, and an unset domain is 0, which equals DOMAIN_NOTE.
     */
    private int mDomain;
    
    private boolean mPublicShared;
    
    private String mNamePath;
    
    public static final int DOMAIN_NOTE = 0;
    
    public static final int DOMAIN_FILE_DIR = 1;
    
    public static final int DOMAIN_TABLE = 2;
    
    /**
     * Static and shared by every instance; the pattern "##0.0" always prints one decimal digit, so
     * 3.14159 gives "3.1" and 0.5 gives "0.5".
     */
    private static DecimalFormat mDecFormat = new DecimalFormat("##0.0");

    public BaseMetaData() {
        this.version = 0;
        this.isDeleted = false;
        this.isDirty = false;
        this.mLength = 0;
        this.mTransmitId = null;
        this.mTransactionId = null;
        this.mPublicShared = false;
    }
    
    /**
     * Copies only the deleted and dirty flags, the version and the length; the ids, transaction
     * time, domain, sharing flag and name path keep Java defaults (null, 0, false).
     */
    public BaseMetaData(BaseMetaData data) {
        isDeleted = data.isDeleted;
        isDirty = data.isDirty;
        version = data.version;
        mLength = data.mLength;
    }
    
    @Override
    public int getVersion()
    {
        return version;
    }

    @Override
    public void setVersion(int version)
    {
        this.version = version;
    }

    @Override
    public boolean isDeleted()
    {
        return isDeleted;
    }

    @Override
    public void setDeleted(boolean isDeleted)
    {
        this.isDeleted = isDeleted;
    }
    
    @Override
    public void setDirty(boolean isDirty)
    {
        this.isDirty = isDirty;
    }

    @Override
    public boolean isDirty()
    {
        return isDirty;
    }
    
    @Override
    public long getLength() {
        return mLength;
    }
    @Override
    public void setLength(long mLength) {
        this.mLength = mLength;
    }
    public String getFormatSize() {
        return UnitUtils.getSize(getLength(), mDecFormat);
    }
    
    /**
     * Does nothing here, so calling it on a type that doesn't override it has no effect.
     */
    public void remove(DataSource dataSource) {
        
    }
    
    /**
     * Throws RuntimeException for any type that lacks its own override.
     */
    public String toSHtml() {
        throw new RuntimeException("need special implements");
    }

    public String getTransmitId() {
        return mTransmitId;
    }

    public void setTransmitId(String transmitId) {
        this.mTransmitId = transmitId;
    }

    public String getTransactionId() {
        return mTransactionId;
    }

    public void setTransactionId(String transactionId) {
        this.mTransactionId = transactionId;
    }

    public long getTransactionTime()
    {
        return mTransactionTime;
    }

    public void setTransactionTime(long transactionTime)
    {
        this.mTransactionTime = transactionTime;
    }

    public void setDomain(int domain) {
        this.mDomain = domain;
    }

    public int getDomain() {
        return mDomain;
    }
    
    public void setPublicShared(boolean shared) {
        mPublicShared = shared;
    }
    
    public boolean isPublicShared() {
        return mPublicShared;
    }

    public void setNamePath(String namePath) {
        mNamePath = namePath;
    }
    
    public String getNamePath() {
        return mNamePath;
    }
    
}
