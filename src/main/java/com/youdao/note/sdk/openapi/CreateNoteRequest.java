package com.youdao.note.sdk.openapi;

/**
 * Asks YNote to open a new note.
 */
public class CreateNoteRequest extends BaseMessage {
    public CreateNoteRequest() {
        super(TYPE_CREATE_NOTE);
    }
}
