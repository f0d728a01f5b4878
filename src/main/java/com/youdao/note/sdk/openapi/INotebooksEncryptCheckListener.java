/*
 * Callback reporting, as one boolean, whether every notebook is encrypted.
 */
package com.youdao.note.sdk.openapi;

public interface INotebooksEncryptCheckListener {
    void onCheck(boolean isAllNoteBooksEncrypt);
}
