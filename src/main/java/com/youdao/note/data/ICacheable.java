package com.youdao.note.data;

/**
 * Interface of a cacheable data
 * Data instance must implement this interface in order to be cached
 */
public interface ICacheable {

    /**
     * Get content bytes which are to be written into data store
     * @return content bytes
     */
    byte[] getContentBytes();

    /**
     * Get absolute path of local file
     * @return path
     */
    String getAbslutePath();

    /**
     * Check the data passed is empty
     * @return bool
     */
    boolean isDataEmpty();

    /**
     * Get relative path of local file
     * @return path
     */
    String getRelativePath();
}
