package com.youdao.note.sdk.openapi;

public interface IYNoteOpenServiceBoundListener {
    /**
     * Called once YNoteOpenService is connected.
     */
    void onBind();
}
