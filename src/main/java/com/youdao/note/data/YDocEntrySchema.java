/*
 * Shared constants for entries: domain codes, entry type codes, note kinds that each carry an
 * action string, and fixed directory ids that begin with "dummy_".
 */
package com.youdao.note.data;

public interface YDocEntrySchema {
    /**
     * These codes are the values held in YDocEntryMeta's domain field.
     */
    public interface EntryDomain {
        public static final int DOMAIN_NOTE = 0;
        public static final int DOMAIN_FILE = 1;
        public static final int DOMAIN_TABLE = 2;
    }

    /**
     * getAction returns the string given to each constant, and that string is null for MORE.
     */
    public enum YDocNoteType {
        TEXT("com.youdao.note.action.CREATE_TEXT"),
        SNAPSHOT("com.youdao.note.action.CREATE_SNAPSHOT"),
        HANDWRITE("com.youdao.note.action.CREATE_HANDWRITE"),
        GALLARY("com.youdao.note.action.CREATE_GALLARY"),
        RECORD("com.youdao.note.action.CREATE_RECORD"),
        SCAN_TEXT("com.youdao.note.action.CREATE_SCAN_TEXT"),
        THIRD_PARTY("com.youdao.note.action.CREATE_THIRD_PARTY"),
        MULTI_IMAGE("com.youdao.note.action.CREATE_MULTI_IMAGE"),
        MARKDOWN_FILE("com.youdao.note.action.CREATE_MARKDOWN_FILE"),
        SHORTHAND_FILE("com.youdao.note.action.CREATE_SHORTHAND_FILE"),
        MORE(null);

        private String mAction;

        private YDocNoteType(String action){
            this.mAction = action;
        }

        public String getAction() {
            return mAction;
        }
    }

    public interface EntryType {
        /**
         * YDocEntryMeta.fromJsonObject uses -1 as the default when the server JSON has no
         * entryType.
         */
        public static final int UNDEFINED = -1;
        public static final int NOTE = 0;
        public static final int PHOTO = 1;
        public static final int NOTE163 = 2;
        //只读笔记
        public static final int READ_ONLY = 3;
    }

    /**
     * Every id below starts with PREFIX, so a startsWith(PREFIX) test also matches the tag and
     * search ids.
     */
    public interface DummyDirId {
        public static final String PREFIX = "dummy_";
        public static final String TAG_PREFIX = "dummy_tag_";
        public static final String SEARCH_PREFIX = "dummy_search_";
        public static final String DIR_All_ID = "dummy_all_id";
        public static final String DIR_FAVORITE_ID = "dummy_favorite_id";
        public static final String DIR_COLLECTION_ID = "dummy_collection_id";
        public static final String DIR_MY_SHARED_ID = "dummy_my_shared_id";
        public static final String DIR_HEADLINE_ID = "dummy_headline_id";
    }
}
