/*
 * Represents one log record as a LogType plus a range of string parameters, and converts between
 * that form and one text key in which the type name and each parameter are joined by !.
 * asUnit(type, params) wraps an array as given, while asUnit(info) splits a key back apart, taking
 * the first field as the type and the rest as parameters. toString rejoins them through toKey.
 * Iterating a unit pairs the type's key names with the parameters in order.
 */
package com.youdao.note.log;

import android.text.TextUtils;

import java.util.AbstractMap;
import java.util.Iterator;
import java.util.Map;

class LogMessageUnit implements Iterable<Map.Entry<String, String>> {
    /**
     * Separates the type name and each parameter. A parameter that contains this character comes
     * back from asUnit(String) as extra fields, which shifts every field after it.
     */
    private static String PARAM_DELIMITER = "!";
    private final LogType mType;
    private final String[] mParam;
    private final int mParamStart;
    private final int mParamLength;

    /**
     * Keeps a reference to the caller's array from index 0 rather than copying it, so later writes
     * to params show through. A null params throws NullPointerException when params.length is
     * read.
     */
    public static LogMessageUnit asUnit(LogType type, String[] params) {
        return new LogMessageUnit(type, params, 0, params.length);
    }

    /**
     * Example: ACTION!Open!x splits into three fields, ACTION becomes the type, and the unit
     * covers Open and x from index 1. LogType.valueOf throws IllegalArgumentException if the first
     * field names no LogType.
     */
    public static LogMessageUnit asUnit(String info) {
        String[] params = TextUtils.split(info, PARAM_DELIMITER);
        LogType type = LogType.valueOf(params[0]);
        return new LogMessageUnit(type, params, 1, params.length - 1);
    }

    /**
     * Example: ACTION with params {a, b}, start 0 and length 2 gives ACTION!a!b. A null element is
     * appended as the text null.
     */
    public static String toKey(LogType type, String[] params, int paramStart, int paramLength) {
        StringBuilder builder = new StringBuilder(type.toString());
        for (int i = paramStart, n = i + paramLength; i < n; ++i) {
            builder.append(PARAM_DELIMITER).append(params[i]);
        }
        return builder.toString();
    }

    /**
     * Joins in the same way as toKey but under the RESERVED type, giving RESERVED!x for one
     * argument and just RESERVED for none.
     */
    public static String toReservedKey(String... params) {
        StringBuilder builder = new StringBuilder(LogType.RESERVED.toString());
        for (String str : params) {
            builder.append(PARAM_DELIMITER).append(str);
        }
        return builder.toString();
    }

    /**
     * A plain prefix test, so any key whose text starts with RESERVED counts, even one that
     * continues without the delimiter.
     */
    public static boolean isReservedKey(String key) {
        return key.startsWith(LogType.RESERVED.toString());
    }

    private LogMessageUnit(LogType type, String[] params, int start, int length) {
        mType = type;
        mParam = params;
        mParamStart = start;
        mParamLength = length;
    }

    @Override
    public String toString() {
        return toKey(mType, mParam, mParamStart, mParamLength);
    }

    @Override
    public Iterator<Map.Entry<String, String>> iterator() {
        return new UnitIterator();
    }

    // Pairs the type's keys with this unit's params.
    private class UnitIterator implements Iterator<Map.Entry<String, String>> {
        private int mPos = 0;
        private final String[] mKeys = mType.getKeys();
        /**
         * Stops at whichever is shorter, the params or the type's key names, so extra params are
         * skipped. For RESERVED, getKeys returns null, and mKeys.length throws
         * NullPointerException when the iterator is created.
         */
        private final int mLen = Math.min(mParamLength, mKeys.length);

        @Override
        public boolean hasNext() {
            return mPos < mLen;
        }

        @Override
        public AbstractMap.SimpleImmutableEntry<String, String> next() {
            // Reads, then advances mPos in one expression. For ACTION the first entry pairs
            // LogAction with the first param, and the second pairs LogType with the next.
            return new AbstractMap.SimpleImmutableEntry<String, String>(mKeys[mPos],
                    mParam[mParamStart + mPos++]);
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

}
