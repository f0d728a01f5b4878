package com.youdao.note.sdk.openapi;

import android.content.Intent;

import java.util.List;

/**
 * The entry point of YNote open API.
 */
public interface IYNoteAPI {

    /**
     * check if YNote is installed on user's device.
     * @return true if ynote installed , otherwise false
     */
    public abstract boolean isYNoteAppInstalled();

    /**
     * open YNote app by intent
     * @return true if launch succeed, otherwise false
     */
    public abstract boolean openYNoteApp();

    /**
     * register user's app so that YNote can start user's app
     */
    public abstract void registerApp();

    /**
     * Unregister user's app
     */
    public abstract void unregisterApp();

    /**
     * check the user package is registered to YNote app
     */
    public abstract boolean isRegistered();

    /**
     * get option API version info supported by YNote app
     * @return version number
     */
    public abstract int getSupportAPIVersion();

    /**
     * check if YNote supports this API.
     * @return true if current YNote app supports open API,
     * otherwise false
     */
    public abstract boolean isYNoteAppSupportAPI();

    /**
     * Send user's request to YNote.
     * @return true if send succeed, otherwise false
     */
    public abstract boolean sendRequest(BaseMessage request);

    /**
     * Send response to YNote
     * @return true
     */
    public abstract boolean sendResponse(BaseMessage response);

    /**
     * open YNoteOpenService, the listener is notified when it is bound
     */
    public abstract boolean bindYNoteOpenService(IYNoteOpenServiceBoundListener listener);

    /**
     * close YNoteOpenService
     */
    public abstract void unBindYNoteOpenService();

    /**
     * load the snippet of a note, response by GetSnippetListener
     * @param  noteId  id of the note
     */
    public abstract void loadSnippet(String noteId, IGetSnippetListener listener);

    /**
     * The user name arrives later through the listener, not as a return value.
     */
    public abstract void getYNoteLoginUserName(IGetYNoteLoginUserInfoListener listener);

    /**
     * handle Intent from YNote
     * @return true
     */
    public abstract boolean handleIntent(Intent intent, IYNoteEventHandler eventHandler);

    /**
     * Returns note metadata rows; an empty list, not null, when there are none.
     */
    public abstract List<NoteMeta> getNoteMetaList();

    /**
     * The login state is reported through the listener.
     */
    public abstract void isYNoteLogin(IYNoteLoginStateCheckListener listener);

    /**
     * packageName is passed on to YNote; the answer arrives through the listener.
     */
    public abstract void isAllNoteBooksEncrypt(String packageName, INotebooksEncryptCheckListener listener);

    /**
     * The listener is told both when sync starts and when it finishes.
     */
    public abstract void syncYNote(IYNoteSyncListener listener);

    /**
     * Fire-and-forget: no success result is returned.
     */
    public abstract void createNewNote();

    public abstract void login();

    /**
     * noteId is passed through as given; no success result is returned.
     */
    public abstract void openNote(String noteId);
}
