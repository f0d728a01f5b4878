/*
 * Base for group task requests: every subclass form-posts to group/<groupId>/tasks/ plus its
 * resource address, with an optional action and params. For example, group 5 and list/9 give
 * group/5/tasks/list/9.
 */
package com.youdao.note.task.network.group.taskmgmt;

import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.network.NetworkUtils;

public abstract class GroupTasksApiRequestTask<T> extends FormPostHttpRequest<T> {
    public GroupTasksApiRequestTask(long groupId, String resaddr, String action, Object[] params) {
        super(NetworkUtils.getYNoteAPI(String.format("group/%s/tasks/", groupId) + resaddr, action, null),
                params);
    }
}
