/*
 * Callback that receives the name of the user logged in to YNote.
 */
package com.youdao.note.sdk.openapi;

public interface IGetYNoteLoginUserInfoListener {
    void onLoginUserNameFetched(String userName);
}
