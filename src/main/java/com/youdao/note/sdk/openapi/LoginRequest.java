package com.youdao.note.sdk.openapi;

/**
 * Asks YNote to show its login.
 */
public class LoginRequest extends BaseMessage {
    public LoginRequest() {
        super(TYPE_LOGIN);
    }
}
