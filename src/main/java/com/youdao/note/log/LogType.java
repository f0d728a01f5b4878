/*
 * Lists the log record types, each carrying the key names that LogMessageUnit pairs with a
 * record's parameters; RESERVED carries none.
 */
package com.youdao.note.log;

public enum LogType {
    RESERVED(null),
    ACTION(new String[] {
            "LogAction", "LogType"
    }),
    FEATURE(new String[] {
            "LogFeature", "LogType"
    });

    private final String[] mKeyList;

    LogType(String[] keyList) {
        mKeyList = keyList;
    }

    String[] getKeys() {
        return mKeyList;
    }

}
