/*
 * Pulls a note's to-do resources from the server, skipping those with newer local edits.
 * pullInNote first lists every resource of the note, keeps only the to-do entries and hands them
 * to pull. pull filters them against the local DataSource and then fetches the remaining to-dos.
 * Results and failures go to the given listener, or to the manager itself when none is given. Each
 * step runs as a background task or synchronously on the calling thread, following the async flag,
 * while the inherited single-item pull and createTask throw.
 */
package com.youdao.note.task;

import com.youdao.note.data.NoteMeta;
import com.youdao.note.data.resource.BaseResourceMeta;
import com.youdao.note.data.resource.ResourceConsts;
import com.youdao.note.data.resource.TodoResource;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.task.network.GetNoteResourcesTask;
import com.youdao.note.task.network.GetTodosTask;
import com.youdao.note.task.network.base.BaseHttpRequest;
import com.youdao.note.utils.L;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class PullTodoTaskManager extends AnoTaskManager<List<TodoResource>, BaseHttpRequest<?>> {
    private static PullTodoTaskManager sManager;
    private DataSource dataSource;

    /**
     * Double-checked lazy singleton; the DataSource of the first call is kept and later arguments
     * are ignored.
     */
    public static PullTodoTaskManager getTaskManager(DataSource dataSource) {
        if (sManager == null) {
            synchronized (PullTodoTaskManager.class) {
                if (sManager == null) {
                    sManager = new PullTodoTaskManager(dataSource);
                }
            }
        }
        return sManager;
    }

    private PullTodoTaskManager(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * Returns true in every case, including a null meta, where nothing is fetched and the listener
     * is not called.
     */
    public boolean pullInNote(final boolean async, final NoteMeta meta, IPullListener<List<TodoResource>> ln) {
        if (meta == null) {
            return true;
        }
        meta.getEntryPath();
        final IPullListener<List<TodoResource>> listener = ln == null ? this : ln;
        GetNoteResourcesTask task = new GetNoteResourcesTask(meta.getNoteId()) {
            @Override
            protected void onSucceed(List<BaseResourceMeta> result) {
                List<BaseResourceMeta> todos = new LinkedList<BaseResourceMeta>();
                for (BaseResourceMeta meta : result) {
                    // 6: todo 资源类型
                    if (meta.getType() == ResourceConsts.TYPE_TODO) {
                        todos.add(meta);
                    }
                }
                // The same async flag is passed on, so a synchronous call also fetches the to-do
                // contents synchronously.
                PullTodoTaskManager.this.pull(todos, async, listener);
            }

            @Override
            protected void onFailed(Exception e) {
                // A failed resource listing is reported with a null result.
                listener.onFailed(null, e);
            }
        };
        if (async) {
            task.execute();
        } else {
            task.syncExecute();
        }
        return true;
    }

    public boolean pull(List<BaseResourceMeta> list, boolean async, IPullListener<List<TodoResource>> ln) {
        // The list is filtered in place before it is handed to the request, so the caller's list
        // also loses the skipped entries.
        select(list);   // 检查待拉取的todo，如果本地无变更，则拉取
        IPullListener<List<TodoResource>> listener = ln == null ? this : ln;
        GetTodosTask task = new GetTodosTask(list, listener);
        if (async) {
            task.execute();
        } else {
            task.syncExecute();
        }

        return true;
    }

    private void select(List<BaseResourceMeta> list) {
        Iterator<BaseResourceMeta> iterator = list.iterator();
        while (iterator.hasNext()) {
            BaseResourceMeta meta = iterator.next();
            BaseResourceMeta local = dataSource.getResourceMeta(meta.getResourceId(), meta.getNoteId());
            // Remote entries with no local copy, or with an unchanged local copy, are always
            // pulled.
            if (local == null || !local.isDirty()) continue;
            // A dirty local copy at least as new wins: local version 5 against remote 4 drops the
            // entry, while local 3 against remote 4 is logged as a conflict and still pulled.
            if (local.getVersion() >= meta.getVersion()) {
                iterator.remove();
            } else {
                L.e(this, "CONFLICT TODO !!!");
            }
        }
    }

    @Override
    protected BaseHttpRequest<?> createTask(BaseResourceMeta meta, IPullListener<List<TodoResource>> listener, String id) {
        throw new RuntimeException("this method is abandoned here");
    }

    @Override
    public void pull(BaseResourceMeta meta, IPullListener<List<TodoResource>> listener, String id, int group) {
        throw new RuntimeException("this method is abandoned here");
    }
}
