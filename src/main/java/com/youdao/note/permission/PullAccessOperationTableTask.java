/*
 * Downloads the role and user access matrix from the YNote accessmatrix/get API and stores each
 * entry in the local DataSource.
 */
package com.youdao.note.permission;

import com.youdao.note.YNoteApplication;
import com.youdao.note.data.group.GroupRoleAccess;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.network.NetworkUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 拉取role和user的访问权限表
 * 
 */
public class PullAccessOperationTableTask extends
        FormPostHttpRequest<Boolean> {

    public PullAccessOperationTableTask() {
        super(NetworkUtils.getYNoteAPI("accessmatrix", "get", null), null);
    }

    @Override
    protected Boolean handleResponse(String responseStr) throws Exception {
        // The response must be a JSON array; a parse error throws out of handleResponse. An empty
        // array stores nothing and still returns true.
        JSONArray array = new JSONArray(responseStr);
        int length = array.length();
        DataSource dataSource = YNoteApplication.getInstance().getDataSource();
        for (int i = 0; i < length; i++) {
            JSONObject object = array.getJSONObject(i);
            GroupRoleAccess roleAccess = GroupRoleAccess
                    .fromJsonObject(object);
            // Each entry is upserted as it is parsed, so entries before a failing element stay
            // saved.
            dataSource.insertOrUpdateRoleAccess(roleAccess);
        }
        return true;
    }

}
