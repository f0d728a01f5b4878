/*
 * Sends logs to a single InstantLogReporter created for the ACTION type and forwards dump and
 * clear to it unchanged. addMultLogs drops null or empty lists and every type other than ACTION,
 * so FEATURE and RESERVED logs go nowhere.
 */
package com.youdao.note.log;

import android.content.Context;

import java.util.List;

class YDocLogReporter extends LogReporter {
    private InstantLogReporter mActionReport;

    public YDocLogReporter(Context context) {
        mActionReport = new InstantLogReporter(context, LogType.ACTION.toString());
    }

    @Override
    public void dump() {
        mActionReport.dump();
    }

    @Override
    public void clear() {
        mActionReport.clear();
    }

    @Override
    public void addMultLogs(LogType type, List<String[]> list) {
        if (list == null || list.isEmpty()) {
            return;
        }
        switch (type) {
        case ACTION:
            mActionReport.addMultLogs(type, list);
            break;
        default:
            // only action logs are reported
            break;
        }
    }

}
