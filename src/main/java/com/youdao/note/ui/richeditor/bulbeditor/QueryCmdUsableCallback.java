package com.youdao.note.ui.richeditor.bulbeditor;

/**
 * Callback for JavaScript cmd.
 * 
 */
public interface QueryCmdUsableCallback {
    /**
     * callback carries the boolean result of the JavaScript command query.
     */
    public void onQueryCallback(boolean callback);
}
