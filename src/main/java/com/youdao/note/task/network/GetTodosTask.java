package com.youdao.note.task.network;

import com.youdao.note.data.resource.BaseResourceMeta;
import com.youdao.note.data.resource.ResourceConsts;
import com.youdao.note.data.resource.TodoResource;
import com.youdao.note.data.resource.TodoResourceMeta;
import com.youdao.note.task.IPullListener;
import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.L;
import com.youdao.note.utils.network.NetworkUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetTodosTask extends FormPostHttpRequest<List<TodoResource>> {

    private IPullListener<List<TodoResource>> listener;
    /**
     * Maps resource id to the caller's meta; filled once in the constructor and read by convert.
     */
    private Map<String, BaseResourceMeta> requestTodos;

    private static final String sTodoPath = "todo";

    public interface ITodoField {
        final static String sId = "id";
        final static String sRid = "rid";
        final static String sType = "type";
        final static String sChecked = "checked";
        final static String sSubject = "subject";
        final static String sContent = "content";
        final static String sStart = "start";
        final static String sPos = "pos";
        final static String sRemind = "remind";
        final static String sCreateTime = "createtime";
        final static String sModifyTime = "modifytime";
        final static String sNofifiers = "notifiers";
        final static String sEnd = "end";
        final static String sGroupId = "gid";
        final static String sInterval = "interval";
    }

    public GetTodosTask(List<BaseResourceMeta> todos, IPullListener<List<TodoResource>> ln) {
        super(NetworkUtils.getYNoteMAPI(sTodoPath, "get", null), extractArgs(todos));
        listener = ln;
        requestTodos = new HashMap<String, BaseResourceMeta>();
        // If two metas share a resource id, the later one wins.
        for (BaseResourceMeta meta : todos) {
            requestTodos.put(meta.getResourceId(), meta);
        }
    }

    @Override
    protected List<TodoResource> handleResponse(String response) throws Exception {
        JSONArray ja = new JSONArray(response);
        List<TodoResource> list = new ArrayList<TodoResource>();
        for (int i = 0; i < ja.length(); ++i) {
            JSONObject jo = ja.getJSONObject(i);
            try {
                // An element that fails to convert is logged and dropped, so the returned list may
                // be shorter than the request.
                TodoResource todo = convert(jo);
                list.add(todo);
            } catch (JSONException e) {
                L.e(this, "Construct todo faild form " + jo, e);
            }
        }
        return list;
    }

    private TodoResource convert(JSONObject jo)
            throws JSONException {
        String id = jo.getString(ITodoField.sRid);
        TodoResourceMeta meta = (TodoResourceMeta) requestTodos.get(id);

        TodoResource todo = TodoResource.fromJson(meta, jo);
        //update todo dirty flag to false
        todo.getMeta().setDirty(false);
        return todo;
    }

    private static Object[] extractArgs(List<BaseResourceMeta> metas) {
        Object[] args = new Object[2];
        args[0] = "todos";
        StringBuilder sb = new StringBuilder();
        for (BaseResourceMeta meta : metas) {
            // 6 is the todo resource type
            if (meta.getType() != ResourceConsts.TYPE_TODO) {
                // This runs while building the super call's arguments, so a wrong type aborts the
                // constructor.
                throw new IllegalArgumentException("Get todos by todo metas");
            }
            // Metas a (version 3) and b (version 5) give "a:3;b:5;", each entry ending in a
            // semicolon; an empty list gives "".
            sb.append(meta.getResourceId()).append(":").append(meta.getVersion()).append(";");
        }
        args[1] = sb.toString();
        return args;
    }

    @Override
    protected void onFailed(Exception e) {
        if (listener != null) {
            // The listener gets null as its first argument along with the exception.
            listener.onFailed(null, e);
        }
    }

    @Override
    protected void onSucceed(List<TodoResource> result) {
        // Both callbacks do nothing when no listener was given.
        if (listener != null) {
            listener.onSucceed(result);
        }
    }

}
