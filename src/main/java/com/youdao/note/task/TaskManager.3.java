package com.youdao.note.task;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.netease.cloud.nos.android.core.CallRet;
import com.youdao.note.YNoteApplication;
import com.youdao.note.data.BaseData;
import com.youdao.note.data.LocalErrorData;
import com.youdao.note.data.NosUploadMeta;
import com.youdao.note.data.Note;
import com.youdao.note.data.NoteMeta;
import com.youdao.note.data.PublishShareResult;
import com.youdao.note.data.RemoteErrorData;
import com.youdao.note.data.Tag;
import com.youdao.note.data.WebClippingData;
import com.youdao.note.data.YDocEntryMeta;
import com.youdao.note.data.YDocImageFileUtil;
import com.youdao.note.data.group.GroupFileMeta;
import com.youdao.note.data.resource.AbstractResource;
import com.youdao.note.data.resource.BaseResourceMeta;
import com.youdao.note.data.resource.IResourceMeta;
import com.youdao.note.data.resource.TodoResource;
import com.youdao.note.data.resource.TodoResourceMeta;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.exceptions.ServerException;
import com.youdao.note.share.SharePermissionState;
import com.youdao.note.share.ShareSchema;
import com.youdao.note.task.network.GetFileMetaTask;
import com.youdao.note.task.network.GetSinaShortUrlTask;
import com.youdao.note.task.network.GetWqqShortUrlTask;
import com.youdao.note.task.network.GroupPublishShareTask;
import com.youdao.note.task.network.MailSendTask;
import com.youdao.note.task.network.MailShareTask;
import com.youdao.note.task.network.PublishShareTask;
import com.youdao.note.task.network.PushTodoTask;
import com.youdao.note.task.network.PutHandwriteTask;
import com.youdao.note.task.network.SaveMyShareFileMetaTask;
import com.youdao.note.task.network.WebClippingTask;
import com.youdao.note.task.network.base.BaseHttpRequest;
import com.youdao.note.task.network.largeresource.NosUploadFileTask;
import com.youdao.note.task.network.ydoc.GetYDocUploadRangeTask;
import com.youdao.note.task.network.ydoc.GetYDocUploadTransmitTask;
import com.youdao.note.task.network.ydoc.UpdateResourceMetaTask;
import com.youdao.note.task.network.ydoc.YDocUploadDataTask;
import com.youdao.note.ui.config.Consts;
import com.youdao.note.utils.L;
import com.youdao.note.utils.io.FileUtils;
import com.youdao.note.utils.social.SinaSsoUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.http.entity.mime.MultipartUploadListener;

public class TaskManager implements Consts.DATA_TYPE, Consts.APIS, Consts.NOS_CONSTS {
    
    private List<DataUpdateListener> listeners = new LinkedList<DataUpdateListener>();
    private DataSource mDataSource = null;
    private YNoteApplication yNote = null;
    private RequestManager mManager = null;

    /**
     * type is the event code (5, 7, 8, 9, 116 or 117 in this class). entry is the payload, null,
     * or error data, and succeed tells them apart.
     */
    public interface DataUpdateListener {
        public void onUpdate(int type, BaseData entry, boolean succeed);
    }

    /**
     * Returns true only when the error is a ServerException with code 244 and a new non-empty
     * transmit id was fetched and stored on meta. A null exception, any other error, or a failed
     * fetch returns false.
     */
    private boolean checkAndhandleIfTransmissionNotExist(BaseResourceMeta meta, long fileSize, Exception e) {
        boolean handled = true;
        if (e != null && e instanceof ServerException) {
            ServerException se = (ServerException)e;
            if (se.getErrorCode() == 244) { // transmissionId不存在
                // The stale id is cleared and persisted before asking for a new one. If that
                // request fails, the stored meta has an empty id, so the next upload takes the
                // fresh-id path instead of reusing the dead one.
                meta.setTransmitId("");
                mDataSource.insertOrUpdateResourceMeta(meta);
                // 重新获取一个transmissionId
                GetYDocUploadTransmitTask getTransimitTask = new GetYDocUploadTransmitTask(fileSize);
                String transmitId = getTransimitTask.syncExecute();
                if (getTransimitTask.isSucceed() && !TextUtils.isEmpty(transmitId)) {
                    meta.setTransmitId(transmitId);
                    mDataSource.insertOrUpdateResourceMeta(meta);
                    return handled;
                }
            }
        }
        handled = false;
        return handled;
    }

    /**
     * 上传资源文件
     */
    private boolean uploadResource(BaseResourceMeta meta, String sessionId, String shareKey, String entryId,
            MultipartUploadListener listener) throws Exception {
        // 1. 获取上传断点
        // 如果获取到断点，则直接执行上传文件
        // 如果没获取到，那么则重新获取transmitId
        AbstractResource<? extends IResourceMeta> resource = mDataSource.getResource(meta);
        // The flow is: no id, so get one and upload from the start; an id, so ask the server how
        // far it got and resume. A missing resource leaves the path null and the size 0, and a
        // missing file leaves the size 0.
        String transmitId = meta.getTransmitId();
        YDocUploadDataTask uploadDataTask = null;
        String localFilePath = null;
        long fileSize = 0l;
        if (null != resource) {
            localFilePath = resource.getAbslutePath();
            File file = new File(localFilePath);
            if (file.exists()) {
                fileSize = file.length();
            } else {
                fileSize = 0l;
            }
        }
        // A fresh id is persisted before any data is sent. A later attempt for the same meta then
        // takes the range branch and can resume.
        if (TextUtils.isEmpty(transmitId)) { // 没有transmitId, 先获取transmitId
            GetYDocUploadTransmitTask getTransimitTask = new GetYDocUploadTransmitTask(fileSize, shareKey, entryId);
            transmitId = getTransimitTask.syncExecute();
            if (getTransimitTask.isSucceed() && !TextUtils.isEmpty(transmitId)) {
                meta.setTransmitId(transmitId);
                mDataSource.insertOrUpdateResourceMeta(meta);
                uploadDataTask = new YDocUploadDataTask(localFilePath, transmitId, shareKey, entryId, null);
            }
        } else { // 已经有transmitId，先获取上传的断点
            GetYDocUploadRangeTask getRangeTask = new GetYDocUploadRangeTask(transmitId, shareKey, entryId);
            getRangeTask.syncExecute();
            if (getRangeTask.isSucceed()) { // 获取成功，则执行上传任务
                long startPoint = getRangeTask.getRange();
                // A range equal to the last byte index counts as a finished upload: progress jumps
                // to the full size and only the meta is sent. For example, a 5000-byte file with
                // range 4999 skips the data step. Any other range resumes from startPoint and
                // reports it as progress already made.
                if (startPoint == fileSize - 1) {
                	listener.onUploaded(fileSize);
                    return uploadResourceMeta(meta, transmitId, sessionId, shareKey, entryId);
                } else {
                	listener.onUploaded(startPoint);
                    uploadDataTask = new YDocUploadDataTask(localFilePath, transmitId, startPoint, null);
                }
            } else { // 获取失败，则分析原因
                // The server reports the transmission as gone, so the upload restarts from the
                // beginning under a new id. It does not resume.
                if (checkAndhandleIfTransmissionNotExist(meta, fileSize, getRangeTask.getException())) {
                    uploadDataTask = new YDocUploadDataTask(localFilePath, transmitId, shareKey, entryId, null);
                }
            }
        }
        if (null != uploadDataTask) {
            uploadDataTask.syncExecute();
            if (uploadDataTask.isSucceed()) {
                return uploadResourceMeta(meta, transmitId, sessionId, shareKey, entryId);
            }
        }
        // Reached when no id could be obtained, the range lookup failed for a reason other than a
        // missing transmission, or the data upload failed.
        return false;
    }
    
    private boolean nosUploadResource(final BaseResourceMeta meta, String sessionId, final MultipartUploadListener listener) throws Exception {
        final String resourceId = meta.getResourceId();
        String filePath = mDataSource.getResourcePath(meta);
        Context context = YNoteApplication.getInstance().getApplicationContext();
        NosUploadFileTask nosUploadResourceFileTask = new NosUploadFileTask(context, 
                NosUploadMeta.generateTargetId(resourceId, meta.getNoteId()),  meta.getVersion(), 
                meta.getFileName(), filePath, "NOTE",
                new NosUploadFileTask.NosUploadListener() {
                    
                    @Override
                    public void onUploadContextCreate(Object fileParam, String oldUploadContext,
                            String newUploadContext) {
                    }
                    
                    @Override
                    public void onSuccess(String transmitId) {
                        // The id is written to meta and persisted here because the meta upload
                        // after syncExecute reads it back from meta.
                        meta.setTransmitId(transmitId);
                        mDataSource.insertOrUpdateResourceMeta(meta);
                        onPushResourceSucceed(resourceId);
                    }
                    
                    @Override
                    public void onProcess(Object fileParam, long block, long total) {
                        listener.onUploaded(block);
                    }
                    
                    @Override
                    public void onFailure(CallRet ret) {
                        onPushResourceFailed(resourceId);
                    }
                });
        mManager.manageTask(nosUploadResourceFileTask);
        nosUploadResourceFileTask.syncExecute();
        // The resource meta is sent only after a successful NOS upload. It carries no share key or
        // entry id, so it takes the local-root-version branch.
        return nosUploadResourceFileTask.isSucceed() ? uploadResourceMeta(meta, meta.getTransmitId(), sessionId, null, null) : false;
    }
    
    private boolean uploadResourceMeta(BaseResourceMeta meta, String transmitId, String sessionId, 
            String shareKey, String entryId) throws Exception {
        AbstractResource<? extends IResourceMeta> resource = mDataSource.getResource(meta);
        UpdateResourceMetaTask uploadResourceMetaTask;
        // Without a share key, the meta update is tied to the local root version and session. With
        // one, it targets the shared entry instead.
        if (TextUtils.isEmpty(shareKey)) {
            int localRootVersion = mDataSource.getLocalRootVersion();
            uploadResourceMetaTask = new UpdateResourceMetaTask(resource, transmitId, localRootVersion, sessionId, null);
        } else {
            uploadResourceMetaTask = new UpdateResourceMetaTask(resource, transmitId, shareKey, entryId, null);
        }
        executeTask(false, uploadResourceMetaTask);
        checkTaskResult(false, uploadResourceMetaTask);
        return uploadResourceMetaTask.isSucceed();
    }
    
    /**
     * 上传待办
     *
     * @param meta
     *            上传的数据
     */
    public boolean pushTodo(BaseResourceMeta meta, String sessionId, MultipartUploadListener listener)
            throws Exception {
        TodoResource todo = TodoResource.fromDb((TodoResourceMeta) meta, mDataSource);
        mDataSource.getLocalRootVersion();
        PushTodoTask task = new PushTodoTask(todo, listener);
        executeTask(false, task);
        checkTaskResult(false, task);
        return task.isSucceed();
    }
    
    /**
     * 上传资源文件
     *
     * @param meta
     *            上传的数据
     */
    public boolean pushResource(BaseResourceMeta meta, String sessionId, MultipartUploadListener listener)
            throws Exception {
        boolean result = false;
        if (yNote.isNOSEnabled()) {
            AbstractResource<? extends IResourceMeta> resource = mDataSource.getResource(meta);
            // NOS is used only when it is enabled and the resource is larger than 102400 bytes
            // (100 KiB).
            if (resource != null && resource.getLength() > 1024 * 100) {
                result = nosUploadResource(meta, sessionId, listener);
            }
        }
        // A false result from NOS, or a skipped NOS upload, falls back to the transmit-id upload.
        // A large file can therefore be sent twice by different routes.
        return result ? result : uploadResource(meta, sessionId, null, null, listener);
    }
    
    public boolean pushMySharedResource(BaseResourceMeta meta, String shareKey, String entryId,
            MultipartUploadListener listener) throws Exception{
        return uploadResource(meta, null, shareKey, entryId, listener);
    }
    
    public boolean pushHandwriteResource(BaseResourceMeta meta, String packageName, MultipartUploadListener listener)
            throws Exception {

        // Handwriting goes through its own task and has no transmit-id or resume handling.
        PutHandwriteTask putResourceTask = new PutHandwriteTask(meta, packageName, listener);
        executeTask(false, putResourceTask);
        checkTaskResult(false, putResourceTask);
        return putResourceTask.isSucceed();
    }

    public void mailShare(final NoteMeta noteMeta, String receivers, String subject, String message) {
        MailShareTask task = new MailShareTask(noteMeta, receivers, subject, message) {
            @Override
            protected void onFailed(Exception e) {
                // Type 7 carries LocalErrorData on failure and null on success.
                updateResult(7, new LocalErrorData(e), false);
                L.e(this, "", e);
                super.onFailed(e);
            }

            @Override
            protected void onSucceed(Boolean result) {
                updateResult(7, null, true);
            }
        };
        executeTask(true, task);
    }

    public BaseHttpRequest<?> publishShare(NoteMeta noteMeta, final int requestCode,
            final PublishShareTask.PublishShareRequestCallback callback, ShareSchema.TO_VALUE toValue,
            SharePermissionState permParams) {
        YDocEntryMeta entryMeta = mDataSource.getYDocEntryById(noteMeta.getNoteId());
        // A missing or deleted entry returns null, and no task is started.
        if (entryMeta != null && !entryMeta.isDeleted()) {
            return publishShare(entryMeta, requestCode, callback, toValue, permParams);
        }
        return null;
    }

    public BaseHttpRequest<?> publishShare(final YDocEntryMeta entryMeta, final int requestCode,
            final PublishShareTask.PublishShareRequestCallback callback, ShareSchema.TO_VALUE toValue,
            SharePermissionState permParams) {
        PublishShareTask task = new PublishShareTask(entryMeta, requestCode, toValue, permParams) {
            @Override
            protected void onFailed(Exception e) {
                // Failure is reported to the callback as a null result.
                callback.onPublishShareFinished(null);
                L.e(this, "publish share failed..", e);
                super.onFailed(e);
            }

            @Override
            protected void onSucceed(PublishShareResult result) {
                if (result != null && result.getEntryMeta() != null) {
                	if (entryMeta.isDirectory()) {
                		mDataSource.insertOrUpdateNoteBookMeta(result.getEntryMeta().toNoteBook());
                	} else {
	                	NoteMeta noteMeta = entryMeta.toNoteMeta();
	                	NoteMeta newNoteMeta = result.getEntryMeta().toNoteMeta();
	                	newNoteMeta.setIsFavorite(noteMeta.getIsFavorite());
	                	int newNoteVersion = newNoteMeta.getVersion();
	                	String noteId = noteMeta.getNoteId();
	                	boolean needUpdateFile = false;
	                	// Server data is merged only when its version is newer, or, for notes not
	                	// owned here, when the version is equal and the share state time is later.
	                	// Otherwise nothing is written and only the content version is touched
	                	// below.
	                	if ((newNoteVersion > noteMeta.getVersion()) ||
	                			(!noteMeta.isMyData() && newNoteVersion == noteMeta.getVersion() && newNoteMeta.getShareStateTime() > noteMeta.getShareStateTime())) {
	                		// A local move wins over the server's notebook.
	                		if (noteMeta.isMoved()) {
	                			newNoteMeta.setNoteBook(noteMeta.getNoteBook());
	                		}
	                		// When the local meta has unsaved edits, the local values win field by
	                		// field.
	                		if (noteMeta.isMetaDirty()) {
	                			if (!TextUtils.isEmpty(noteMeta.getTitle())) {
	                				newNoteMeta.setTitle(noteMeta.getTitle());
	                			}
	                			long localModifyTime = noteMeta.getModifyTime();
	                			long remoteModifyTime = newNoteMeta.getModifyTime();
	                			// The later of the two modify times is kept. For example, local
	                			// 2000 and remote 1500 give 2000.
	                			localModifyTime = localModifyTime > remoteModifyTime ? localModifyTime : remoteModifyTime;
	                			newNoteMeta.setModifyTime(localModifyTime);
	                			// The local transaction id is kept only when the server sent none.
	                			// Its time then follows the merged modify time.
	                			if (TextUtils.isEmpty(newNoteMeta.getTransactionId())) {
	                				newNoteMeta.setTransactionId(noteMeta.getTransactionId());
	                			}
	                			if (!TextUtils.isEmpty(newNoteMeta.getTransactionId())) {
	                				newNoteMeta.setTransactionTime(newNoteMeta.getModifyTime());
	                			}
	                			// 标签
	                			Tag.TagAccessor ta = mDataSource.getTagAccessor();
	                			List<Tag> ts = ta.getTagsByNoteId(noteMeta.getNoteId());
	                			// When local tags exist, they are used as they are if the server
	                			// has none. Otherwise the two sets are unioned through a HashSet,
	                			// which drops duplicates and does not keep order.
	                			if (!ts.isEmpty()) {
	                				String[] lts = new String[ts.size()];
	                				for (int i = 0; i < ts.size(); ++i) {
	                					lts[i] = ts.get(i).getId();
	                				}
	                				
	                				String[] sts = newNoteMeta.getTags();
	                				if (sts == null || sts.length < 1) {
	                					newNoteMeta.setTags(lts);
	                				} else {
	                					Set<String> tags = new HashSet<String>();
	                					for (String it : lts) {
	                						tags.add(it);
	                					}
	                					for (String it : sts) {
	                						tags.add(it);
	                					}
	                					String[] array = new String[tags.size()];
	                					tags.toArray(array);
	                					newNoteMeta.setTags(array);
	                				}
	    							
	    						}
	                			// If the server version is newer, the note is encrypted if either
	                			// side is. Otherwise the local encryption flag and background are
	                			// kept.
	                			if (noteMeta.getVersion() < newNoteMeta.getVersion()) {
	                				newNoteMeta.setEncrypted(noteMeta.isEncrypted() || newNoteMeta.isEncrypted());
	                			} else {
	                				newNoteMeta.setEncrypted(noteMeta.isEncrypted());
	                				// 更换自己的皮肤
									newNoteMeta.setBackgroundId(noteMeta.getBackgroundId());
	                			}
	                			// The merged meta stays marked dirty so the local edits are not
	                			// lost as synced.
	                			newNoteMeta.setMetaDirty(true);
	                		}
	                		mDataSource.insertOrUpdateNoteMeta(newNoteMeta);
	                		// Content counts as changed unless the server checksum equals the
	                		// local one.
	                		if (!needUpdateFile && TextUtils.equals(newNoteMeta.getChecksum(), noteMeta.getChecksum())) {
	                			needUpdateFile = false;
	                		} else {
	                			needUpdateFile = true;
	                		}
	                	}
	                	// With unchanged content, the content version is advanced only when the
	                	// cached note file actually exists.
	                	if (!needUpdateFile) {
	                		if (FileUtils.exist(mDataSource.getNoteCache(noteMeta.getDomain()).getAbsolutePath(
									noteMeta.genRelativePath()))) {
	                			mDataSource.updateNoteContentVersion(noteId, newNoteVersion);
	                		}
	                		
	                	} else {
	                		// For image notes, the cached snippet and thumbnail are dropped with
	                		// the note file. This stops them from showing the old content.
	                		if (FileUtils.isImage(noteMeta.getTitle())){
	                			String snippetPath = mDataSource.getNoteCache(noteMeta.getDomain()).
	                					getAbsolutePath(YDocImageFileUtil.genSnippetRelativePath(noteMeta));
	                			String thumbPath = mDataSource.getNoteCache(noteMeta.getDomain()).
	                					getAbsolutePath(YDocImageFileUtil.genThumbnailRelativePath(noteMeta));
	                			FileUtils.deleteFile(snippetPath);
	                			FileUtils.deleteFile(thumbPath);
	                		}
	                		Note note = mDataSource.getNote(noteMeta);
	                		if (note != null) {
	                			String path = note.getAbslutePath();
	                			FileUtils.deleteFile(path);
	                		}
	                		// Removing the content version marks the local copy as absent.
	                		mDataSource.removeNoteContentVersion(noteMeta.getNoteId());
	                	}
	                	// Listeners hear type 116 only for non-directory entries. The callback
	                	// below runs on every success, even when result or its entry meta is null.
	                	updateResult(116, newNoteMeta, true);
                	}
                }
                callback.onPublishShareFinished(result);
            }
        };
        
        executeTask(true, task);
        return task;
    }
    
    public BaseHttpRequest<?> groupPublishShare(GroupFileMeta meta, final int requestCode,
            final GroupPublishShareTask.GroupPublishShareRequestCallback callback) {
        GroupPublishShareTask task = new GroupPublishShareTask(meta, requestCode) {
            @Override
            protected void onFailed(Exception e) {
                callback.onPublishShareFinished(null);
                L.e(this, "publish share failed..", e);
                super.onFailed(e);
            }

            @Override
            protected void onSucceed(PublishShareResult result) {
                callback.onPublishShareFinished(result);
            }
        };
        
        executeTask(true, task);
        return task;
    }

    public BaseHttpRequest<?> getSinaShortUrl(String accessToken, String longUrl,
            final GetSinaShortUrlTask.GetSinaShortUrlRequestCallback callback) {
        String requestUrl;
        try {
            // The long url is URL-encoded because it is passed as a query parameter.
            requestUrl = String.format("https://api.weibo.com/2/short_url/shorten.json?source=%s"
                    + "&access_token=%s&url_long=%s", SinaSsoUtils.APP_KEY, accessToken, URLEncoder.encode(
                    longUrl, "UTF-8"));
            // the request url carries the access token, so only the long url is logged
            Log.d("getSinaShortUrl", longUrl);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // Returns null without starting a task or calling the callback.
            return null;
        }
        
        GetSinaShortUrlTask shortUrlTask = new GetSinaShortUrlTask(requestUrl) {
            @Override
            protected void onSucceed(String result) {
                callback.onGetSinaShortUrlFinished(result);
            }

            @Override
            protected void onFailed(Exception e) {
                callback.onGetSinaShortUrlFinished(null);
                L.e(this, "get sina short url failed..", e);
            }
        };

        executeTask(true, shortUrlTask);
        return shortUrlTask;
    }

    public BaseHttpRequest<?> getWqqShortUrl(String appkey, String accessToken, String openId, String longUrl,
            final GetWqqShortUrlTask.GetWqqShortUrlRequestCallback callback) {
        String requestUrl;
        try {
            requestUrl = String.format("https://open.t.qq.com/api/short_url/shorten?oauth_consumer_key=%s&access_token=%s"
                    + "&openid=%s&oauth_version=2.a&scope=all&format=json&long_url=%s", appkey, accessToken, openId, URLEncoder.encode(
                    longUrl, "UTF-8"));
            // the request url carries the access token, so only the long url is logged
            Log.d("getWqqShortUrl", longUrl);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
        
        GetWqqShortUrlTask shortUrlTask = new GetWqqShortUrlTask(requestUrl) {
            @Override
            protected void onSucceed(String result) {
                callback.onWqqShortUrlFinished(result);
            }

            @Override
            protected void onFailed(Exception e) {
                callback.onWqqShortUrlFinished(null);
                L.e(this, "get wqq short url failed..", e);
            }
        };
        
        executeTask(true, shortUrlTask);
        return shortUrlTask;
    }

    public void mailSend(String receivers) {
        MailSendTask task = new MailSendTask(receivers) {
            @Override
            protected void onFailed(Exception e) {
                // Type 8 carries LocalErrorData on failure and null on success.
                updateResult(8, new LocalErrorData(e), false);
                L.e(this, "", e);
                super.onFailed(e);
            }
            
            @Override
            protected void onSucceed(Boolean result) {
                updateResult(8, null, true);
            }
        };
        executeTask(true, task);
    }

    public void webClippig(String title, String text) {
        WebClippingTask task = new WebClippingTask(title, text) {
            @Override
            protected void onFailed(Exception e) {
                // Type 9 carries the clipping result on success and LocalErrorData on failure.
                updateResult(9, new LocalErrorData(e), false);
                L.e(this, "", e);
                super.onFailed(e);
            }

            @Override
            protected void onSucceed(WebClippingData result) {
                updateResult(9, result, true);
            }
        };
        executeTask(true, task);
    }
    
    public void pullNoteMeta(NoteMeta noteMeta) {
    	Note note = mDataSource.getNote(noteMeta);
    	// A note with no local content file has its content version cleared. This happens whether
    	// or not the meta is fetched.
    	if (note == null) {
    		mDataSource.removeNoteContentVersion(noteMeta.getNoteId());
    	}
    	// Only notes with a positive version are fetched from the server. A version of 0 or below
    	// exists only locally.
    	if (noteMeta.getVersion() > 0) {
    		pullNoteMeta(noteMeta.getNoteId(), noteMeta.getOwnerId());
    	}
    }
    
    public void saveMyShareNoteMeta(String shareKey, String fileId) {
        SaveMyShareFileMetaTask task = new SaveMyShareFileMetaTask(shareKey, fileId) {
            @Override
            public void onSucceed(YDocEntryMeta result) {
                // Type 117 carries the saved entry meta on success and RemoteErrorData on failure.
                updateResult(117, result, true);
            }
            @Override
            protected void onFailed(Exception e) {
                updateResult(117, new RemoteErrorData(e), false);
            }
        };
        executeTask(true, task);
    }
    
    public void pullNoteMeta(String noteId, String ownerId) {
        GetFileMetaTask getFileMetaTask = new GetFileMetaTask(noteId, ownerId) {
            @Override
            public void onSucceed(YDocEntryMeta result) {
                NoteMeta newNoteMeta = result.toNoteMeta();
                // Listeners get type 5 with the result converted to a NoteMeta. On failure they
                // get RemoteErrorData.
                updateResult(5, newNoteMeta, true);
            }
            @Override
            protected void onFailed(Exception e) {
                updateResult(5, new RemoteErrorData(e), false);
            }
        };
        executeTask(true, getFileMetaTask);
    }

    public void registDataListener(DataUpdateListener listener) {
        // The list is guarded by its own monitor, and any code that iterates it must lock the same
        // object. The same listener can be added twice.
        synchronized (listeners) {
            listeners.add(listener);
        }
    }
}
