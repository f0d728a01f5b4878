package com.youdao.note.task;

import android.text.TextUtils;
import com.youdao.note.YNoteApplication;
import com.youdao.note.data.Note;
import com.youdao.note.data.NoteBook;
import com.youdao.note.data.NoteMeta;
import com.youdao.note.data.RemoteErrorData;
import com.youdao.note.data.Tag;
import com.youdao.note.data.UserMeta;
import com.youdao.note.data.YDocEntryMeta;
import com.youdao.note.data.YDocImageFileUtil;
import com.youdao.note.data.resource.BaseResourceMeta;
import com.youdao.note.data.resource.TodoResource;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.task.network.GetFileMetaTask;
import com.youdao.note.task.network.GetNoteTask;
import com.youdao.note.task.network.GetResourceTask;
import com.youdao.note.task.network.GetUserMetaTask;
import com.youdao.note.task.network.ManageNotePasswordTask;
import com.youdao.note.task.network.base.BaseHttpRequest;
import com.youdao.note.ui.config.Consts;
import com.youdao.note.utils.EncryptUtils;
import com.youdao.note.utils.L;
import com.youdao.note.utils.ServerExceptionUtils;
import com.youdao.note.utils.io.FileUtils;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 同步或异步网络任务执行管理类
 */
public class TaskManager implements Consts.DATA_TYPE,
        Consts.APIS, Consts.NOS_CONSTS {
    private DataSource mDataSource = null;
    private YNoteApplication yNote = null;

    /** 更新用户元数据 */
    public void updateUserMeta(boolean async) {
        GetUserMetaTask getUserMetaTask = new GetUserMetaTask() {
            @Override
            public void onSucceed(UserMeta userMeta) {
                if (yNote.isLogin()) {
                    UserMeta localMeta = mDataSource.getUserMeta();
                    if (localMeta != null) {
                        userMeta.setLastSynceTime(localMeta.getLastSynceTime());
                    }
                    mDataSource.insertOrUpdateUserMeta(yNote.getUserId_2(), userMeta);
                    updateResult(115, userMeta, true);
                }
            }

            @Override
            protected void onFailed(Exception exception) {
            }
        };
        executeTask(async, getUserMetaTask);
    }

    /** 验证笔记密码是否已设置 */
    public void hasNotePassword() {
        boolean hasPassword = !TextUtils.isEmpty(mDataSource.getUserMeta().getPassword());
        if (hasPassword || !yNote.isNetworkAvailable()) {
            updateResult(33, null, hasPassword);
        } else {
            final UserMeta userMeta = mDataSource.getUserMeta();
            GetUserMetaTask getUserMetaTask = new GetUserMetaTask() {
                @Override
                public void onSucceed(UserMeta result) {
                    String password = result.getPassword();
                    if (!TextUtils.isEmpty(password)) {
                        userMeta.setPassword(password);
                        mDataSource.insertOrUpdateUserMeta(yNote.getUserId_2(), userMeta);
                        updateResult(33, null, true);
                    } else {
                        updateResult(33, null, false);
                    }
                }

                @Override
                protected void onFailed(Exception exception) {
                    updateResult(33, new RemoteErrorData(exception), false);
                }
            };
            executeTask(true, getUserMetaTask);
        }
    }

    /**
     * 设置笔记密码
     */
    public void setNotePassword(String oldPassword, String newPassword) {
        final String encryptedOldPassword = encryptNotePassword(oldPassword);
        final String encryptedNewPassword = encryptNotePassword(newPassword);
        ManageNotePasswordTask task = new ManageNotePasswordTask(encryptedOldPassword, encryptedNewPassword) {
            @Override
            protected void onSucceed(Boolean result) {
                UserMeta userMeta = mDataSource.getUserMeta();
                userMeta.setPassword(encryptedNewPassword);
                mDataSource.insertOrUpdateUserMeta(yNote.getUserId_2(), userMeta);
                updateResult(30, null, true);
            }

            @Override
            protected void onFailed(Exception exception) {
                updateResult(30, new RemoteErrorData(exception), false);
            }
        };
        executeTask(true, task);
    }

    public void resetNotePassword(final String newPassword) {
        GetUserMetaTask getUserMetaTask = new GetUserMetaTask() {
            @Override
            protected void onSucceed(UserMeta result) {
                final String encryptedNewPassword = encryptNotePassword(newPassword);
                ManageNotePasswordTask task = new ManageNotePasswordTask(result.getPassword(), encryptedNewPassword) {
                    @Override
                    protected void onSucceed(Boolean result) {
                        UserMeta userMeta = mDataSource.getUserMeta();
                        userMeta.setPassword(encryptedNewPassword);
                        mDataSource.insertOrUpdateUserMeta(yNote.getUserId_2(), userMeta);
                        updateResult(30, null, true);
                    }

                    @Override
                    protected void onFailed(Exception exception) {
                        updateResult(30, new RemoteErrorData(exception), false);
                    }
                };
                executeTask(true, task);
            }

            @Override
            protected void onFailed(Exception exception) {
                updateResult(30, new RemoteErrorData(exception), false);
            }

        };
        executeTask(true, getUserMetaTask);
    }

    /**
     * 验证笔记密码
     */
    public void verifyNotePassword(String inputPassword) {
        final UserMeta userMeta = mDataSource.getUserMeta();
        final String encryptedInputPassword = encryptNotePassword(inputPassword);
        boolean isValid = encryptedInputPassword.equals(userMeta.getPassword());
        if (isValid || !yNote.isNetworkAvailable()) {
            updateResult(31, null, isValid);
        } else {
            GetUserMetaTask getUserMetaTask = new GetUserMetaTask() {
                @Override
                protected void onSucceed(UserMeta result) {
                    userMeta.setPassword(result.getPassword());
                    mDataSource.insertOrUpdateUserMeta(yNote.getUserId_2(), userMeta);
                    if (encryptedInputPassword.equals(userMeta.getPassword())) {
                        updateResult(31, null, true);
                    } else {
                        updateResult(31, null, false);
                    }
                }

                @Override
                protected void onFailed(Exception exception) {
                    updateResult(31, null, false);
                }
            };
            executeTask(true, getUserMetaTask);
        }
    }

    /** 用用户ID和密码加盐后计算MD5摘要，空密码返回空串 */
    private String encryptNotePassword(String password) {
        if (TextUtils.isEmpty(password)) {
            return "";
        }
        String userPart = EncryptUtils.md5Digest("#$$#" + yNote.getUserId_2().toLowerCase() + "$##$");
        String passwordPart = "dfcc" + EncryptUtils.md5Digest("Ym13_" + password);
        return EncryptUtils.md5Digest("c" + userPart + passwordPart + "baf");
    }

    private <Params, Progress, Result> void checkTaskResult(boolean async,
                                                            AsyncTaskWithExecuteResult<Params, Progress, Result> task) throws Exception {
        if (!task.isSucceed() && !async) {
            throw task.getException();
        }
    }

    private <T> void checkTaskResult(boolean async,
                                     BaseHttpRequest<T> task) throws Exception {
        if (!task.isSucceed() && !async) {
            throw task.getException();
        }
    }


    public void refreshYDocMeta(final NoteMeta noteMeta, final boolean async) {
        final Note note = mDataSource.getNote(noteMeta);
        if(note == null) {
            //本地文件可能已经被删除，但纪录没有删除
            mDataSource.removeNoteContentVersion(noteMeta.getNoteId());
        }
        if (noteMeta.getVersion() <= 0) {    //版本不合法，不做处理
            return;
        }
        GetFileMetaTask getFileMetaTask = new GetFileMetaTask(noteMeta.getNoteId(), noteMeta.getOwnerId()) {

            @Override
            public void onSucceed(YDocEntryMeta meta) {
                NoteMeta newNoteMeta = meta.toNoteMeta();
                //收藏状态是客户端本地功能，在服务器端没有存储
                newNoteMeta.setIsFavorite(noteMeta.getIsFavorite());

                boolean needUpdateFile = false;
                int newNoteVersion = newNoteMeta.getVersion();

                int localNoteVersion = noteMeta.getVersion();
                String noteId = noteMeta.getNoteId();
                if (newNoteVersion <= localNoteVersion
                        && (noteMeta.isMyData() || newNoteVersion != localNoteVersion || newNoteMeta.getShareStateTime() <= noteMeta.getShareStateTime())) {
                    if (async && !needUpdateFile) {
                        updateResult(5, null, true);
                        return;
                    }
                    newNoteMeta = noteMeta;
                } else {
                    if (noteMeta.isMoved()) {
                        //笔记有移动，使用本地数据
                        newNoteMeta.setNoteBook(noteMeta.getNoteBook());
                    }

                    if (noteMeta.isMetaDirty()) {
                        if (!TextUtils.isEmpty(noteMeta.getTitle())) {
                            newNoteMeta.setTitle(noteMeta.getTitle());
                        }
                        //笔记修改时间，使用服务器端的，除非比本地还小
                        long localModifyTime = noteMeta.getModifyTime();
                        long remoteModifyTime = newNoteMeta.getModifyTime();
                        newNoteMeta.setModifyTime(localModifyTime > remoteModifyTime ? localModifyTime : remoteModifyTime);
                        if (TextUtils.isEmpty(newNoteMeta.getTransactionId())) {
                            newNoteMeta.setTransactionId(noteMeta.getTransactionId());
                        }
                        //防止某些情况下transaction time没有更新
                        if (!TextUtils.isEmpty(newNoteMeta.getTransactionId())) {
                            newNoteMeta.setTransactionTime(newNoteMeta.getModifyTime());
                        }
                        //合并本地与服务器端的tags

                        Tag.TagAccessor ta = mDataSource.getTagAccessor();
                        List<Tag> ts = ta.getTagsByNoteId(noteMeta.getNoteId());
                        if (!ts.isEmpty()) {
                            String[] lts = new String[ts.size()];
                            for (int i = 0; i < ts.size(); i++) {
                                lts[i] = ts.get(i).getId();
                            }
                            String[] sts = newNoteMeta.getTags();
                            if (sts != null && sts.length >= 1) {
                                Set<String> tags = new HashSet<String>();
                                for (String tag : lts)
                                    tags.add(tag);
                                for (String tag : sts)
                                    tags.add(tag);
                                String[] array = new String[tags.size()];
                                tags.toArray(array);
                                newNoteMeta.setTags(array);
                            } else {
                                newNoteMeta.setTags(lts);
                            }
                        }

                        if (noteMeta.getVersion() < newNoteMeta.getVersion()) {
                            newNoteMeta.setEncrypted(noteMeta.isEncrypted() || newNoteMeta.isEncrypted());
                        } else {
                            newNoteMeta.setEncrypted(noteMeta.isEncrypted());
                            newNoteMeta.setBackgroundId(noteMeta.getBackgroundId());
                        }

                        newNoteMeta.setMetaDirty(true);
                    }
                    mDataSource.insertOrUpdateNoteMeta(newNoteMeta);
                    needUpdateFile = !(!needUpdateFile && TextUtils.equals(newNoteMeta.getChecksum(), noteMeta.getChecksum()));

                }
                if (needUpdateFile) {
                    if (FileUtils.isImage(noteMeta.getTitle())) {
                        String snippetAbsolutePath = mDataSource.getNoteCache(noteMeta.getDomain())
                                .getAbsolutePath(YDocImageFileUtil.genSnippetRelativePath(noteMeta));
                        String thumbnailAbsolutePath = mDataSource.getNoteCache(noteMeta.getDomain())
                                .getAbsolutePath(YDocImageFileUtil.genThumbnailRelativePath(noteMeta));
                        FileUtils.deleteFile(snippetAbsolutePath);
                        FileUtils.deleteFile(thumbnailAbsolutePath);
                    }
                    if (note != null) {
                        String path = note.getAbslutePath();
                        FileUtils.deleteFile(path);
                    }
                    mDataSource.removeNoteContentVersion(noteMeta.getNoteId());
                } else {
                    String path = mDataSource.getNoteCache(noteMeta.getDomain())
                            .getAbsolutePath(noteMeta.genRelativePath());
                    if (FileUtils.exist(path)) {
                        mDataSource.updateNoteContentVersion(noteId, newNoteVersion);
                    }
                }
                if (async) {
                    updateResult(5, newNoteMeta, true);
                }
            }

            @Override
            protected void onFailed(Exception exception) {

                if (noteMeta != null
                        && !noteMeta.isMyData()
                        && ServerExceptionUtils
                        .isSharedEntryNotExist(exception)) {
                    mDataSource.deleteNote(noteMeta);
                }
                if (async) {
                    updateResult(5, new RemoteErrorData(exception), false);
                } else {
                    updateResult(18, null, false);
                }
            }
        };
        executeTask(async, getFileMetaTask);
    }

    /**
     * if note version changed, pull from remote and insert or update it in database
     */
    public void pullNoteIfNeed(final NoteMeta noteMeta, final boolean async) {
        final Note note = mDataSource.getNote(noteMeta);
        if(note == null) {
            //本地文件可能已经被删除，但纪录没有删除
            mDataSource.removeNoteContentVersion(noteMeta.getNoteId());
        }
        if (noteMeta.getVersion() <= 0) {    //版本不合法，不做处理
            return;
        }
        GetFileMetaTask getFileMetaTask = new GetFileMetaTask(noteMeta.getNoteId(), noteMeta.getOwnerId()) {

            @Override
            public void onSucceed(YDocEntryMeta meta) {
                NoteMeta newNoteMeta = meta.toNoteMeta();

                //收藏状态是客户端本地功能，在服务器端没有存储
                newNoteMeta.setIsFavorite(noteMeta.getIsFavorite());

                int newNoteVersion = newNoteMeta.getVersion();
                int localNoteVersion = noteMeta.getVersion();
                String noteId = noteMeta.getNoteId();
                boolean needUpdateFile =
                        !(FileUtils.exist(mDataSource.getNoteCache(noteMeta.getDomain())
                                .getAbsolutePath(noteMeta.genRelativePath())) &&
                                       localNoteVersion <= mDataSource.getNoteContentVersion(noteId));

                if (newNoteVersion <= localNoteVersion
                        && (noteMeta.isMyData() || newNoteVersion != localNoteVersion || newNoteMeta.getShareStateTime() <= noteMeta.getShareStateTime())) {
                    if (async && !needUpdateFile) {
                        updateResult(5, null, true);
                        return;
                    }
                    newNoteMeta = noteMeta;
                } else {
                    if (noteMeta.isMoved()) {
                        //笔记有移动，使用本地数据
                        newNoteMeta.setNoteBook(noteMeta.getNoteBook());
                    }
                    newNoteMeta.setPosYPercent(noteMeta.getPosYPercent());
                    if (noteMeta.isMetaDirty()) {
                        if (!TextUtils.isEmpty(noteMeta.getTitle())) {
                            newNoteMeta.setTitle(noteMeta.getTitle());
                        }
                        //笔记修改时间，使用服务器端的，除非比本地还小
                        long localModifyTime = noteMeta.getModifyTime();
                        long remoteModifyTime = newNoteMeta.getModifyTime();
                        newNoteMeta.setModifyTime(localModifyTime > remoteModifyTime ? localModifyTime : remoteModifyTime);
                        if (TextUtils.isEmpty(newNoteMeta.getTransactionId())) {
                            newNoteMeta.setTransactionId(noteMeta.getTransactionId());
                        }
                        //防止某些情况下transaction time没有更新
                        if (!TextUtils.isEmpty(newNoteMeta.getTransactionId())) {
                            newNoteMeta.setTransactionTime(newNoteMeta.getModifyTime());
                        }
                        //合并本地与服务器端的tags

                        Tag.TagAccessor ta = mDataSource.getTagAccessor();
                        List<Tag> ts = ta.getTagsByNoteId(noteId);
                        if (!ts.isEmpty()) {
                            String[] lts = new String[ts.size()];
                            for (int i = 0; i < ts.size(); i++) {
                                lts[i] = ts.get(i).getId();
                            }
                            String[] sts = newNoteMeta.getTags();
                            if (sts != null && sts.length >= 1) {
                                Set<String> tags = new HashSet<String>();
                                for (String tag : lts)
                                    tags.add(tag);
                                for (String tag : sts)
                                    tags.add(tag);
                                String[] array = new String[tags.size()];
                                tags.toArray(array);
                                newNoteMeta.setTags(array);
                            } else {
                                newNoteMeta.setTags(lts);
                            }
                        }

                        if (localNoteVersion < newNoteVersion) {
                            newNoteMeta.setEncrypted(noteMeta.isEncrypted() || newNoteMeta.isEncrypted());
                        } else {
                            newNoteMeta.setEncrypted(noteMeta.isEncrypted());
                            newNoteMeta.setBackgroundId(noteMeta.getBackgroundId());
                        }

                        newNoteMeta.setMetaDirty(true);
                    }
                    mDataSource.insertOrUpdateNoteMeta(newNoteMeta);
                    needUpdateFile = !(!needUpdateFile && TextUtils.equals(newNoteMeta.getChecksum(), noteMeta.getChecksum()));

                }
                if (needUpdateFile) {
                    pullNote(newNoteMeta, async);
                } else {
                    String path = mDataSource.getNoteCache(noteMeta.getDomain())
                            .getAbsolutePath(noteMeta.genRelativePath());
                    if (FileUtils.exist(path)) {
                        mDataSource.updateNoteContentVersion(noteId, newNoteVersion);
                    }
                    updateResult(5, newNoteMeta, true);
                }
            }

            @Override
            protected void onFailed(Exception exception) {
                if (async) {
                    updateResult(5, new RemoteErrorData(exception), false);
                } else {
                    updateResult(18, null, false);
                }
            }
        };
        executeTask(async, getFileMetaTask);
    }

    /**
     * pull note
     */
    public void pullNote(final NoteMeta noteMeta, final boolean async) {
        final GetNoteTask getFileTask = new GetNoteTask(noteMeta) {

            @Override
            public void onSucceed(Note note) {
                if (async) {
                    updateResult(1, note, true);
                }
            }

            @Override
            protected void onFailed(Exception e) {
                if (async) {
                    updateResult(1, new RemoteErrorData(e), false);
                } else {
                    updateResult(18, null, false);
                }
            }
        };

        if (noteMeta.getDomain() == 0 && noteMeta.isMyData()) {
            PullTodoTaskManager tm =  PullTodoTaskManager.getTaskManager(mDataSource);

            IPullListener<List<TodoResource>> ln = new IPullListener<List<TodoResource>> () {

                @Override
                public void onProgress(List<TodoResource> data, int progress) {

                }

                @Override
                public void onSucceed(List<TodoResource> data) {
                    List<BaseResourceMeta> list = mDataSource.getResourceMetasByNoteIdAndType(noteMeta.getNoteId(), 6);
                    for(BaseResourceMeta meta : list) {
                        if(!meta.isDirty()) {//如果是为处理本地数据 不能删除
                            meta.remove(mDataSource);
                        }
                    }
                    for(TodoResource todo : data) {
                        todo.persist(mDataSource);
                    }

                    executeTask(async, getFileTask);
                }

                @Override
                public void onFailed(List<TodoResource> data, Exception exception) {
                    //pull todo失败的话，就不清除服务器端已经删除的todo在本地的痕迹。
                    executeTask(async, getFileTask);
                    L.e(TaskManager.class, "pull todo failed in note : " + noteMeta.getNoteId() + ":" + noteMeta.getTitle(), exception);
                }

            };

            tm.pullInNote(async, noteMeta, ln);
        } else {
            executeTask(async, getFileTask);
        }

    }

    public void pullCompleteNote(final NoteMeta noteMeta) {
        final GetNoteTask getFileTask = new GetNoteTask(noteMeta) {
            @Override
            public void onSucceed(Note note) {
                pullNoteResources(noteMeta);
            }
        };
        getFileTask.syncExecute();
    }

    public void pullNoteResources(NoteMeta noteMeta) {
        List<BaseResourceMeta> resources = mDataSource.getResourceMetasByNoteId(noteMeta.getNoteId());
        for (BaseResourceMeta meta : resources) {
            if (meta.getType() == 6) {
                continue;
            }
            if (!mDataSource.existResource(meta)) {
                String localPath = mDataSource.getResourcePath(meta);
                GetResourceTask task = new GetResourceTask(localPath, meta, 0, 0);
                task.syncExecute();
            }
        }
    }

    public void removeMetasPassword() {
        final NoteBook[] notebookMetas = mDataSource.listEncryptedNoteBooksAsArray();
        final NoteMeta[] noteMetas = mDataSource.listAllEncryptedNotesAsArray();
        mDataSource.beginTransaction();
        try {
            for (NoteBook nbBook : notebookMetas) {
                nbBook.setEncrypted(false);
                mDataSource.insertOrUpdateNoteBookMeta(nbBook);
            }
            for (NoteMeta noteMeta : noteMetas) {
                noteMeta.setEncrypted(false);
                mDataSource.insertOrUpdateNoteMeta(noteMeta);
            }
            mDataSource.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mDataSource.endTransaction();
        }
    }

}
