/*
 * Pairs a result of type T with a ServerException; both public fields start null.
 */
package com.youdao.note.data;

import com.youdao.note.exceptions.ServerException;

public class MetaDataWithException<T> extends BaseData {
    private static final long serialVersionUID = 7156853480543535151L;

    public ServerException se;
    public T meta;
}
