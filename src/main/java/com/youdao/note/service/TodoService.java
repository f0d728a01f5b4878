package com.youdao.note.service;

import android.content.Context;
import android.content.Intent;

import com.youdao.note.data.resource.BaseResourceMeta;
import com.youdao.note.data.resource.ResourceConsts;
import com.youdao.note.data.resource.TodoResource;
import com.youdao.note.data.resource.TodoResourceMeta;
import com.youdao.note.utils.L;

import java.util.ArrayList;
import java.util.List;

public class TodoService extends YNoteIntentService {

    private static final String ACTION_INIT_TODO_ALARM = "com.youdao.note.action.INIT_TODO_ALARM";

    /**
     * The only place in this file that sets the action onHandleIntent acts on.
     */
    public static void initAlarms(Context ctx) {
        Intent i = new Intent(ctx, TodoService.class);
        i.setAction(ACTION_INIT_TODO_ALARM);
        ctx.startService(i);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        setDebug(false);
        // With redelivery on, an interrupted alarm setup is delivered again after the process
        // restarts.
        setIntentRedelivery(true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (ACTION_INIT_TODO_ALARM.equals(action)) {
            initTodoAlarm();
        }
    }

    private void initTodoAlarm() {
        List<TodoResource> todos = getAllTodos();
        // getAllTodos always returns a list, possibly empty, so the loop runs zero times when no
        // to-do exists.
        if (todos != null) {
            for (TodoResource todo : todos) {
                Li("Try set alarm : ", todo.getResourceId());
                todo.setAlarm();
            }
        }
    }

    private List<TodoResource> getAllTodos() {
        List<TodoResource> todos = new ArrayList<TodoResource>();
        // resource type 6: todo resources
        ArrayList<BaseResourceMeta> todoResMetas = mDataSource.getResourceMetasByType(ResourceConsts.TYPE_TODO);
        for (BaseResourceMeta meta : todoResMetas) {
            TodoResource todo = TodoResource.fromDb((TodoResourceMeta) meta, mDataSource);
            // A missing resource is logged and skipped, so the others still get their alarms.
            if (todo == null) {
                L.e(this, "todo resource lost : " + meta.getResourceId());
                continue;
            }
            todos.add(todo);
        }
        return todos;
    }
}
