/*
 * String keys for a shorthand file's JSON: a note id, a version and a record list, where each
 * record carries an id, text, duration, version and size.
 */
package com.youdao.note.data.resource;

public class ShorthandConsts {
    //==========================================================================
    //== Shorthand file key
    public static final String JSON_KEY_NOTE_ID = "noteID";
    public static final String JSON_KEY_VERSION = "version";
    public static final String JSON_KEY_RECORD_LIST = "recordList";
    public static final String JSON_KEY_RECORD_ID = "recordID";
    public static final String JSON_KEY_RECORD_TEXT_CONTENT = "recordTextContent";
    public static final String JSON_KEY_RECORD_DURATION = "recordDuration";
    public static final String JSON_KEY_RECORD_VERSION = "recordVersion";
    public static final String JSON_KEY_RECORD_SIZE = "recordSize";





    /**
     * Values for the version key. 1.0 is the only one defined.
     */
    public static final class SHORTHAND_FILE_VERSION {
        public static final String SHORTHAND_FILE_VERSION_1_0 = "1.0";
    }
    
       
}
