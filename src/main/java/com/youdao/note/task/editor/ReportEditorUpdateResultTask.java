/*
 * Posts the outcome of an editor update to the personal/editor result API. It sends the fixed
 * client value ANDROID, the client version, the former editor version as curver, the new editor
 * version as nextver, and the result string, which DownloadEditorTask sets to "succ" or "fail".
 */
package com.youdao.note.task.editor;

import com.youdao.note.data.EditorUpdateData;
import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.network.NetworkUtils;

public class ReportEditorUpdateResultTask extends FormPostHttpRequest<Boolean> {
    private static final String NAME_CLIENT = "client";
    private static final String NAME_CLIENT_VERSION = "clientVer";
    private static final String NAME_FORMER_VERSION = "curver";
    private static final String NAME_NEXT_VERSION = "nextver";
    private static final String NAME_RESULT = "result";

    public ReportEditorUpdateResultTask(EditorUpdateData data, String formerEditorVer, String result) {
        super(NetworkUtils.getYNoteAPI("personal/editor", "result",
                NAME_CLIENT, "ANDROID",
                NAME_CLIENT_VERSION, data.getClientVer(),
                NAME_FORMER_VERSION, formerEditorVer,
                NAME_NEXT_VERSION, data.getEditorVer(),
                NAME_RESULT,  result
                ));
    }
}
