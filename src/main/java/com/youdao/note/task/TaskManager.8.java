package com.youdao.note.task;

import android.app.Activity;
import android.os.AsyncTask;
import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.data.BaseData;
import com.youdao.note.data.EditorUpdateData;
import com.youdao.note.data.FileComment;
import com.youdao.note.data.MetaDataWithException;
import com.youdao.note.data.NeteaseExchangeAppInfo;
import com.youdao.note.data.NoteBackground;
import com.youdao.note.data.NoteMeta;
import com.youdao.note.data.RemoteErrorData;
import com.youdao.note.data.SyncData;
import com.youdao.note.data.SyncFileCommentData;
import com.youdao.note.data.WeiboAtNoteAccountMeta;
import com.youdao.note.data.WeiboFavoritesAccountMeta;
import com.youdao.note.data.group.GroupFileMeta;
import com.youdao.note.data.ocr.OcrResult;
import com.youdao.note.data.resource.ScanImageResourceMeta;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.exceptions.ServerException;
import com.youdao.note.exceptions.TaskCancelException;
import com.youdao.note.task.editor.CheckEditorUpdateTask;
import com.youdao.note.task.editor.DownloadEditorTask;
import com.youdao.note.task.network.CreateGroupFileMetaTask;
import com.youdao.note.task.network.DeleteGroupFileTask;
import com.youdao.note.task.network.GetNeteaseExchangeAppInfosTask;
import com.youdao.note.task.network.GetWeiboAtNoteBindInfoTask;
import com.youdao.note.task.network.GetWeiboAtNoteTokenInfoTask;
import com.youdao.note.task.network.GetWeiboFavoritesBindInfoTask;
import com.youdao.note.task.network.NeteaseExchangeReportTask;
import com.youdao.note.task.network.UpdateGroupFileMetaTask;
import com.youdao.note.task.network.WeiboAtNoteUnbindTask;
import com.youdao.note.task.network.WeiboFavoritesStartBackupTask;
import com.youdao.note.task.network.WeiboFavoritesUnbindTask;
import com.youdao.note.task.network.ocr.OcrTask;
import com.youdao.note.task.network.shared.AddFileCommentTask;
import com.youdao.note.task.network.shared.PullFileCommentTask;
import com.youdao.note.ui.config.Consts;
import com.youdao.note.ui.dialog.YNoteProgressDialog;
import com.youdao.note.utils.L;
import com.youdao.note.utils.NeteaseExchangeUtils;
import com.youdao.note.utils.YDocDialogUtils;
import com.youdao.note.utils.io.FileUtils;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Runs group-file, comment, background, Weibo, editor and OCR tasks, and reports outcomes through
 * updateResult with a data-type code: 63 create directory, 68 rename, 67 delete, 108 add comment,
 * 110 pull comments, 111 background metas, 112 one background.
 */
public class TaskManager implements Consts.DATA_TYPE, Consts.APIS, Consts.NOS_CONSTS {

	private DataSource mDataSource = null;

	private YNoteApplication yNote = null;

	/**
	 * On failure, data may be null, a RemoteErrorData or the meta itself, depending on the
	 * operation.
	 */
	public static interface DataUpdateListener {
		public void onUpdate(int dataType, final BaseData data, boolean succeed);
	}

	public static interface PushResourceListener {
		public void onPushResourceSucceed(String resId);
		public void onPushResourceProgressUpdate(String resId, int transferedLen);
		public void onPushResourceFailed(String resId);
	}
	
	public static interface ListAllMetasVistor {
		
		public void visitNoteBookCollection(SyncData syncData) throws TaskCancelException;
		
		public void visitNoteCollection(SyncData syncData) throws TaskCancelException;
		
		public void visitFinished();
	}
	
	private class ResoucePageVisitor {
		
		boolean isFinished = false;
		boolean isSucceed = false;
		int lastPageVersion = -1;
		int baseVersion = 0;
		int totalSize = 0;
		int finishedSize = 0;
		
	}

	public void createGroupDirectory(final GroupFileMeta meta, final boolean sendMsg, final boolean async) {
		CreateGroupFileMetaTask createDirectoryTask = new CreateGroupFileMetaTask(meta, false, sendMsg) {

			@Override
			protected void onSucceed(GroupFileMeta result) {
				// The created meta is stored locally before listeners are told, so they can read
				// it back from the data source.
				mDataSource.insertOrUpdateGroupFileMeta(result);
				updateResult(63, result, true);
			}

			@Override
			protected void onFailed(Exception e) {
				super.onFailed(e);

				// Only a ServerException yields error data. For any other failure the listener
				// receives null.
				RemoteErrorData error = null;
				if (e instanceof ServerException) {
					ServerException serverException = (ServerException) e;
					error = new RemoteErrorData(serverException);
					error.setErrorType(serverException.getErrorCode());
				}
				updateResult(63, error, false);
			}

		};
		executeTask(async, createDirectoryTask);
	}

    public void updateGroupFileName(final GroupFileMeta meta, final String newName, final boolean sendMsg, boolean async) {
        final String oldName = meta.getFileName();

        // The name is changed locally and reported with code 68, with no server request.
        if (meta.getFileID() < 0 && !meta.isDraft()) { //修改没同步到服务器上的文件或目录名字，只要修改本地数据库就好
            boolean succeed = true;
            String srcPath = null;
            String destPath = null;
            // Only non-directory files with a nonzero domain have a cached file to carry over.
            // srcPath must be read before the rename because the path follows the name.
            if (meta.getDomain() != 0 && !meta.isDir()) {
                try {
                    srcPath = mDataSource.getGroupFileCache().getAbsolutePath(meta.genRelativePath());
                    meta.setFileName(newName);
                    destPath = mDataSource.getGroupFileCache().getAbsolutePath(meta.genRelativePath());
                    FileUtils.copyFile(srcPath, destPath);
                } catch (IOException e) {
                    succeed = false;
                    L.e(this, e.toString());
                }
            } else {
                meta.setFileName(newName);
            }
            if (succeed) {
                succeed = mDataSource.insertOrUpdateGroupFileMeta(meta);
            }
            updateResult(68, meta, succeed);
        } else {
            // Each cache path comes from the file name, so the path for the new name is found by
            // setting the name for a moment and then putting the old name back. The update task
            // must get the meta with the old name plus newName as its own argument.
            final String srcPath = mDataSource.getGroupFileCache().getAbsolutePath(meta.genRelativePath());
            meta.setFileName(newName);
            final String destPath = mDataSource.getGroupFileCache().getAbsolutePath(meta.genRelativePath());
            meta.setFileName(oldName);
            UpdateGroupFileMetaTask updateTask = new UpdateGroupFileMetaTask(meta, newName, false, sendMsg) {
                @Override
                protected void onSucceed(GroupFileMeta result) {
                    // A dirty local meta keeps its dirty flag and its local length on the server
                    // result, so saving that result doesn't discard local changes that are still
                    // pending.
                    if (meta.isDirty()) {
                        result.setDirty(true);
                        result.setLength(meta.getLength());
                    }
                    if (meta.getDomain() != 0 && !meta.isDir()) {
                        try {
                            // A failed copy is only logged. The meta is still saved and the
                            // outcome reported from that save alone.
                            FileUtils.copyFile(srcPath, destPath);
                        } catch (IOException e) {
                            L.e(this, e.toString());
                        }
                    }
                    boolean succeed = mDataSource.insertOrUpdateGroupFileMeta(result);
                    updateResult(68, result, succeed);
                }

                @Override
                protected void onFailed(Exception e) {
                    super.onFailed(e);

                    RemoteErrorData error = null;
                    if (e instanceof ServerException) {
                        ServerException serverException = (ServerException) e;
                        error = new RemoteErrorData(serverException);
                        error.setErrorType(serverException.getErrorCode());
                    }
                    updateResult(68, error, false);
                }

            };
            executeTask(async, updateTask);
        }
    }

	public void deleteGroupFile(final GroupFileMeta meta) {
		DeleteGroupFileTask deleteTask = new DeleteGroupFileTask(meta) {
			private GroupFileMeta toDelData = meta;

			@Override
			protected void onSucceed(Boolean result) {
				if (toDelData.isDir()) {
					final long groupId = toDelData.getGroupID();
					final long dirId = toDelData.getFileID();
					// Rows inside the directory are removed on a background task that is not
					// awaited, so the result below is reported before they are gone.
					new AsyncTask<Void, Long, Boolean>() {

						@Override
						protected Boolean doInBackground(Void... params) {
							mDataSource.deleteGroupFilesInDir(groupId, dirId);
							return true;
						}

					}.execute();
				}
				mDataSource.deleteGroupFile(toDelData);
				updateResult(67, toDelData, true);
			}

			@Override
			protected void onFailed(Exception e) {
				super.onFailed(e);
				if (e instanceof ServerException) {
					ServerException exception = (ServerException) e;
					int errCode = exception.getErrorCode();
					// Server error 20101 is handled exactly like a successful delete: local rows
					// are removed and success is reported.
					if (errCode == 20101) {
						if (toDelData.isDir()) {
							final long groupId = toDelData.getGroupID();
							final long dirId = toDelData.getFileID();
							new AsyncTask<Void, Long, Boolean>() {

								@Override
								protected Boolean doInBackground(Void... params) {
									mDataSource.deleteGroupFilesInDir(groupId, dirId);
									return true;
								}

							}.execute();
						}
						mDataSource.deleteGroupFile(toDelData);
						updateResult(67, toDelData, true);
						return;
					} else if (errCode == 20113) {
					    MetaDataWithException<GroupFileMeta> me = new MetaDataWithException<GroupFileMeta>();
					    me.meta = toDelData;
					    me.se = exception;
					    updateResult(67, me, false);
					    return;
					}
				}
				updateResult(67, toDelData, false);
			}

		};
		// Deletion always runs asynchronously, whatever the caller's context.
		executeTask(true, deleteTask);
	}
	
	/**
	 * Nothing happens if the file has no local meta.
	 */
	public void updateGroupFileCommentsNum(long fileId, int commentsNum) {
	    GroupFileMeta fileMeta = mDataSource.getGroupFileMetaById(fileId);
	    if (fileMeta != null) {
	        fileMeta.setCommentNum(commentsNum);
	        mDataSource.insertOrUpdateGroupFileMeta(fileMeta);
	    }
	}

	// add file comment
    public void addFileComment(Activity activity, FileComment comment, 
    		String ownerId, String targets, boolean isMyShare) {
    	
    	final WeakReference<Activity> actRef = new WeakReference<Activity>(activity);
    	
    	final YNoteProgressDialog dialog = YDocDialogUtils.createWaitingDialog(
    			activity, yNote.getString(R.string.publishing));
    	dialog.show();
    	
		AddFileCommentTask task = new AddFileCommentTask(comment, ownerId, 
				targets, isMyShare) {
			
			@Override
			protected void onPostExecute(FileComment result) {
				super.onPostExecute(result);
				// The activity is held only weakly so a running task doesn't keep it alive. The
				// dialog is dismissed only while the activity is still referenced and the dialog
				// is showing.
				if (actRef.get() != null && dialog.isShowing()) {
    				dialog.dismiss();
    			}
			}

			@Override
			protected void onSucceed(FileComment result) {
				mDataSource.insertOrUpdateFileComment(result);
				updateResult(108, result, true);
				// After a comment is added, the note meta of the commented file is pulled again.
				if (result != null) {
					pullNoteMeta(mDataSource.getNoteMetaById(result.getFileId()));
				}
			}

			@Override
			protected void onFailed(Exception e) {
				// Unlike the group-file handlers, any exception is wrapped here, so the listener
				// always gets error data.
				updateResult(108, new RemoteErrorData(e), false);
			}
		};
		executeTask(true, task);
    }
    
    public void pullFileComment(final NoteMeta noteMeta, boolean async) {
    	LocalTask<Void, Boolean> localTask = 
    			new LocalTask<Void, Boolean>() {
    		
    		@Override
    		protected Boolean onExecute() throws Exception {
    			String fileId = noteMeta.getNoteId();
    			long lastModifyTime = mDataSource.getLastSyncTimeForFileComment(fileId);
    			boolean result = true;
    			// At most 500 comments are asked for per request. The loop repeats while the
    			// server reports more.
    			int limit = 500;
    			boolean hasMore = false;
    			do {
    				PullFileCommentTask pullFileCommentTask = new PullFileCommentTask(fileId, 
    						noteMeta.getSDKKey(), !noteMeta.isMyData(), lastModifyTime, limit);
    				SyncFileCommentData syncData = pullFileCommentTask.syncExecute();
    				// A failed request, a null result and an empty page all end the loop and make
    				// the task return false.
    				if (pullFileCommentTask.isSucceed() && syncData != null && syncData.getComments().size() > 0) {
    					List<FileComment> fileCommetns = syncData.getComments();
    					mDataSource.beginTransaction();
    					try {
    						for (FileComment comment : fileCommetns) {
    							mDataSource.insertOrUpdateFileComment(comment);
    						}
    						hasMore = syncData.hasMore();
    						// The cursor moves to the modify time of the first comment in this
    						// page. It is stored in the same transaction as the comments, so both
    						// are kept or neither is.
    						lastModifyTime = fileCommetns.get(0).getModidyTime();
    						mDataSource.insertOrUpdateLastSyncTimeForFileComment(fileId, lastModifyTime);
    						mDataSource.setTransactionSuccessful();
    					} finally {
    						mDataSource.endTransaction();
    					}
    				} else {
    					hasMore = false;
						try {
							// Any exception from the result check is swallowed, so the task
							// returns normally and onSucceed runs with false rather than onFailed.
							checkTaskResult(false, pullFileCommentTask);
						} catch (Exception e) {
							e.printStackTrace();
						}
    					result = false;
    				}
    			} while(hasMore);
    			return result;
    		}

    		@Override
    		protected void onSucceed(Boolean result) {
    			// The reported flag is the loop's result, which can be false even though the task
    			// itself completed.
    			updateResult(110, noteMeta, result);
    		}

    		@Override
    		protected void onFailed(Exception e) {
    			// Reached only if the task itself throws. The note meta is not passed on.
    			updateResult(110, null, false);
    		}
    		
    	};
    	executeTask(async, localTask);
    	
    }
    
    public void tryToPullNoteBackgroundMetas() {
       LocalTask<Void, Boolean> pullAllBGTask = new LocalTask<Void, Boolean>() {

            @Override
            protected void onSucceed(Boolean result) {
                updateResult(111, null, result);  
            }

            @Override
            protected void onFailed(Exception e) {
                updateResult(111, null, false);
            }
            
            @Override
            protected Boolean onExecute() throws Exception {
                // Only backgrounds changed since the newest locally known modify time are
                // requested.
                long timeStamp = mDataSource.getLastNoteBackgroundModifyTime();
                PullAllNoteBackgroundMetasTask task = new PullAllNoteBackgroundMetasTask(timeStamp);
                List<NoteBackground> resultlist = task.syncExecute();
                if (task.isSucceed()) {
                    if (resultlist != null && resultlist.size() > 0 ) {
                        for (NoteBackground background: resultlist) {
                            NoteBackground oldBackground = mDataSource.getNoteBackgroundById(background.getId());
                            // A new or newer background has its downloaded directory removed and
                            // is marked not downloaded, so its files will be fetched again.
                            if (oldBackground == null || background.getModifyTime() > oldBackground.getModifyTime()) {
                                FileUtils.deleteDirectory(mDataSource.getNoteBackGroundPath(background));
                                background.setIsDownload(false);
                                mDataSource.insertOrUpdateNoteBackground(background);
                            }
                        }
                    }
                    // A successful request with no changes still counts as success.
                    return true;
                }
                return false;
            }  
       };
        executeTask(true, pullAllBGTask);
    }
    
    public void pullNoteBackground(final NoteBackground background) {
        PullNoteBackgroundTask task = new PullNoteBackgroundTask(background) {
            
            @Override
            protected void onSucceed(Boolean result) {
                updateResult(112, background, result);
            }
            
            @Override
            protected void onFailed(Exception e) {
                updateResult(112, null, false);
            }
        };
        executeTask(true, task);
    }

	public void pullNeteaseExchangeAppInfos(final GetNeteaseExchangeAppInfosTask.GetAppInfosCallback callback) {
        GetNeteaseExchangeAppInfosTask task = new GetNeteaseExchangeAppInfosTask() {
            @Override
            protected void onSucceed(List<NeteaseExchangeAppInfo> result) {
                if (callback != null) {
                    callback.onSucceed(result);
                }
            }
            // Failure is ignored: the callback is only called on success.
            @Override
            protected void onFailed(Exception e) {
            }
        };
        executeTask(true, task);
	}

	public void neteaseExchangeDownloadReport(final NeteaseExchangeAppInfo appInfo) {
		NeteaseExchangeReportTask task = NeteaseExchangeReportTask.newInstanceForDownload(NeteaseExchangeUtils.getDownloadMsg(appInfo));
		executeTask(true, task);
	}

	public void neteaseExchangeInstallReport(final NeteaseExchangeAppInfo appInfo) {
		NeteaseExchangeReportTask task = NeteaseExchangeReportTask.newInstanceForInstall(NeteaseExchangeUtils.getInstallMsg(appInfo));
		executeTask(true, task);
	}

	public void neteaseExchangeActiveReport(final String appId) {
		NeteaseExchangeReportTask task = NeteaseExchangeReportTask.newInstanceForActive(NeteaseExchangeUtils.getActiveMsg(appId));
		executeTask(true, task);
	}

	public void getWeiboAtNoteBindInfo(boolean async, final GetWeiboAtNoteBindInfoTask.AtNoteBindInfoCallBack callBack) {
		GetWeiboAtNoteBindInfoTask task = new GetWeiboAtNoteBindInfoTask() {
			@Override
			protected void onSucceed(List<WeiboAtNoteAccountMeta> result) {
				if (callBack != null) {
					callBack.onSucceed(result);
				}
			}

			@Override
			protected void onFailed(Exception e) {
				if (callBack != null) {
					callBack.onFailed(new RemoteErrorData(e));
				}
			}
		};
		executeTask(async, task);
	}
	
	public void getWeiboFavoritesBindInfo(boolean async, boolean needNickName, 
			boolean needWeiboNum, final GetWeiboFavoritesBindInfoTask.FavoritesBindInfoCallBack callBack) {
		GetWeiboFavoritesBindInfoTask task = new GetWeiboFavoritesBindInfoTask(
				needNickName, needWeiboNum) {

			@Override
			protected void onSucceed(List<WeiboFavoritesAccountMeta> result) {
				if (callBack != null) {
					callBack.onSucceed(result);
				}
			}

			@Override
			protected void onFailed(Exception e) {
				if (callBack != null) {
					callBack.onFailed(new RemoteErrorData(e));
				}
			}
		};
		executeTask(async, task);
	}

	public void unBindWeiboAtNote(boolean async, String weiboUserId, final WeiboAtNoteUnbindTask.AtNoteUnBindCallback callback) {
		WeiboAtNoteUnbindTask task = new WeiboAtNoteUnbindTask(weiboUserId) {
			@Override
			protected void onSucceed(Boolean result) {
				if (callback != null) {
					callback.onSucceed(result);
				}
			}

			@Override
			protected void onFailed(Exception e) {
				if (callback != null) {
					callback.onFailed(new RemoteErrorData(e));
				}
			}
		};
		executeTask(async, task);
	}
	
	public void unBindWeiboFavorites(boolean async, String weiboUserId, final WeiboFavoritesUnbindTask.FavoritesUnBindCallback callback) {
		WeiboFavoritesUnbindTask task = new WeiboFavoritesUnbindTask(weiboUserId) {
			@Override
			protected void onSucceed(Boolean result) {
				if (callback != null) {
					callback.onSucceed(result);
				}
			}

			@Override
			protected void onFailed(Exception e) {
				if (callback != null) {
					callback.onFailed(new RemoteErrorData(e));
				}
			}
		};
		executeTask(async, task);
	}
	
	public void startWeiboFavoritesBackup(boolean async, String weiboUserId,
			final WeiboFavoritesStartBackupTask.FavoritesBackupCallback callback) {
		WeiboFavoritesStartBackupTask task = new WeiboFavoritesStartBackupTask(
				weiboUserId) {
			@Override
			protected void onSucceed(WeiboFavoritesAccountMeta result) {
				if (callback != null) {
					callback.onSucceed(result);
				}
			}

			@Override
			protected void onFailed(Exception e) {
				if (callback != null) {
					callback.onFailed(new RemoteErrorData(e));
				}
			}
		};
		executeTask(async, task);
	}

	public void getWeiboTokenInfo(boolean async, final GetWeiboAtNoteTokenInfoTask.AtNoteTokenInfoCallBack callBack) {
		GetWeiboAtNoteTokenInfoTask task = new GetWeiboAtNoteTokenInfoTask() {
			@Override
			protected void onSucceed(List<WeiboAtNoteAccountMeta> result) {
				if (callBack != null) {
					callBack.onSucceed(result);
				}
			}

			@Override
			protected void onFailed(Exception e) {
				if (callBack != null) {
					callBack.onFailed(new RemoteErrorData(e));
				}
			}
		};
		executeTask(async, task);
	}

	public void checkEditorUpdate() {
		// This task and the download it starts run through their own execute(), not executeTask.
		CheckEditorUpdateTask checkEditorUpdateTask = new CheckEditorUpdateTask("ANDROID", yNote.getPackageVersionName(), yNote.getEditorVersion(), yNote.getVendor()) {
			@Override
			protected void onFailed(Exception e) {
				super.onFailed(e);
				L.d(this, "CheckEditorUpdateTask failed.");
			}

			@Override
			protected void onSucceed(EditorUpdateData result) {
				super.onSucceed(result);
				L.d(this, "CheckEditorUpdateTask succeed.");
				if (result != null) {
					// Read before the update data is stored, so the download task gets the editor
					// version that was current when the check ran.
					String formerEditorVer = yNote.getEditorVersion();
					yNote.setEditorUpdateData(result);
					DownloadEditorTask downloadEditorTask = new DownloadEditorTask(result, formerEditorVer);
					downloadEditorTask.execute();
				}
			}
		};
		checkEditorUpdateTask.execute();
	}
	
	public void ocrForScanImageResourceMetas(List<ScanImageResourceMeta> metas, OcrTask.OcrCallBack callBack) {
		// Callbacks may be null, and then the OCR outcome is dropped.
		OcrTask task = new OcrTask(metas) {
			@Override
			protected void onSucceed(OcrResult result) {
				if (callBack != null) {
					callBack.onSuccess(result);
				}
			}

			@Override
			protected void onFailed(Exception e) {
				if (callBack != null) {
					callBack.onFail(e);
				}
			}
		};
		executeTask(true, task);
	}

	public void ocrForPdf(String fileId, OcrTask.OcrCallBack callBack) {
		// true marks fileId as a PDF file. ocrForImg passes false for an image resource id.
		OcrTask task = new OcrTask(fileId, true) {
			@Override
			protected void onSucceed(OcrResult result) {
				if (callBack != null) {
					callBack.onSuccess(result);
				}
			}

			@Override
			protected void onFailed(Exception e) {
				if (callBack != null) {
					callBack.onFail(e);
				}
			}
		};
		executeTask(true, task);
	}

	public void ocrForImg (String resId, OcrTask.OcrCallBack callBack) {
		OcrTask task = new OcrTask(resId, false) {
			@Override
			protected void onSucceed(OcrResult result) {
				if (callBack != null) {
					callBack.onSuccess(result);
				}
			}

			@Override
			protected void onFailed(Exception e) {
				if (callBack != null) {
					callBack.onFail(e);
				}
			}
		};
		executeTask(true, task);
	}
}
