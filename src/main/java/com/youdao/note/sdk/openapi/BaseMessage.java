package com.youdao.note.sdk.openapi;

import android.os.Bundle;

/**
 * A message between YNote and the user's app. Its type travels under the key that
 * YNoteAPIV1.handleIntent reads: 2 is a response, 3 and 4 are requests to the user's app.
 */
public abstract class BaseMessage {
    static final String KEY_MESSAGE_TYPE = "com.yodao.note.openapi.message.type";

    static final int TYPE_CREATE_NOTE = 1;
    static final int TYPE_RESPONSE = 2;
    static final int TYPE_EDIT_NOTE = 3;
    static final int TYPE_OPEN_NOTE = 4;
    static final int TYPE_LOGIN = 5;

    private final int mType;

    BaseMessage(int type) {
        mType = type;
    }

    public void toBundle(Bundle bundle) {
        bundle.putInt(KEY_MESSAGE_TYPE, mType);
    }
}
