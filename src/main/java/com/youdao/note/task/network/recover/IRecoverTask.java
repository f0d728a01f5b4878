/*
 * Shared contract for the batch-recovery upload tasks: constants that name the fields and headers
 * of recover requests, plus a synchronous run method and accessors for its outcome and failure.
 */
package com.youdao.note.task.network.recover;

public interface IRecoverTask {
    String NAME_PARENTID = "parentId";
    String NAME_FILE_NAME = "name";
    String NAME_CREATE_TIME = "createTime";
    String NAME_FILE_DOMAIN = "domain";
    String NAME_MODIFY_TIME = "modifyTime";
    String NAME_FILE_SIZE = "File-Size";
    String NAME_BODY_STRING_FOR_NOTE = "bodyString";
    String NAME_PARAMS_LEN = "parameters-length";
    String NAME_TAGS = "tags";
    String NAME_TRANSMIT_ID = "transmitId";
    String NAME_TRANSACTION_TIME = "transactionTime";
    String NAME_TRANSACTION_ID = "transactionId";
    String NAME_FILE_ID = "fileId";
    String NAME_VERSION = "version";
    String IS_ENCRYPTED = "encrypted";
    String BACKGROUND_ID = "bgImageId";
    String ENTRY_PROPS = "entryProps";
    String NAME_EDITOR_TYPE = "orgEditorType";

    /**
     * RecoverFileTask and RecoverNoteTask implement this as a direct call to syncExecute;
     * recoveredSuccess and getRecoverException are read back after it returns.
     */
    boolean syncRun();

    boolean recoveredSuccess();

    Exception getRecoverException();
}
