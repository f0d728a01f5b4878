/*
 * Callback reporting the login state as an int rather than a boolean.
 */
package com.youdao.note.sdk.openapi;

public interface IYNoteLoginStateCheckListener {
    void onCheck(int isLogin);
}
