/*
 * Runs the app's network requests and local background jobs, either on the calling thread or
 * asynchronously, merges what they return into the shared DataSource, and reports most outcomes to
 * registered DataUpdateListener objects through updateResult with a data-type constant and a
 * success flag. Login is a chain: a plain HTTPS attempt first, then on failure an RSA key request
 * followed by an encrypted retry whose body uses that key. Sync methods for notes, shares, tags,
 * resources, group files and comments loop over pages, commit each page in a DataSource
 * transaction and defer deletions until paging ends. Asynchronous work goes through executeTask,
 * which registers it with a RequestManager so stopAll and stopTask can reach it, while upload
 * progress is posted through a Handler to PushResourceListener objects. The constructor publishes
 * the instance that getInstance returns, so it must run before any static lookup.
 */
package com.youdao.note.task;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import com.netease.cloud.nos.android.core.CallRet;
import com.youdao.corp.R;
import com.youdao.note.LogRecorder;
import com.youdao.note.YNoteApplication;
import com.youdao.note.activity2.delegate.SyncbarDelegate;
import com.youdao.note.data.AccountServerLoginResult;
import com.youdao.note.data.AccountServerRpResult;
import com.youdao.note.data.BaseData;
import com.youdao.note.data.EditorUpdateData;
import com.youdao.note.data.FileComment;
import com.youdao.note.data.GroupExt;
import com.youdao.note.data.GroupFileSyncData;
import com.youdao.note.data.ISharedInfo;
import com.youdao.note.data.LocalErrorData;
import com.youdao.note.data.LoginResult;
import com.youdao.note.data.MetaDataWithException;
import com.youdao.note.data.NeteaseExchangeAppInfo;
import com.youdao.note.data.NosUploadMeta;
import com.youdao.note.data.Note;
import com.youdao.note.data.NoteBackground;
import com.youdao.note.data.NoteBook;
import com.youdao.note.data.NoteMeta;
import com.youdao.note.data.PublishShareResult;
import com.youdao.note.data.RemoteErrorData;
import com.youdao.note.data.ShareData;
import com.youdao.note.data.SyncData;
import com.youdao.note.data.SyncFileCommentData;
import com.youdao.note.data.Tag;
import com.youdao.note.data.UpdateCheckResult;
import com.youdao.note.data.UserMeta;
import com.youdao.note.data.WebClippingData;
import com.youdao.note.data.WeiboAtNoteAccountMeta;
import com.youdao.note.data.WeiboFavoritesAccountMeta;
import com.youdao.note.data.YDocEntryMeta;
import com.youdao.note.data.YDocImageFileUtil;
import com.youdao.note.data.group.Group;
import com.youdao.note.data.group.GroupChatMsg;
import com.youdao.note.data.group.GroupFileComment;
import com.youdao.note.data.group.GroupFileMeta;
import com.youdao.note.data.group.GroupMember;
import com.youdao.note.data.group.GroupMemberViewData;
import com.youdao.note.data.group.GroupNotification;
import com.youdao.note.data.group.GroupOrgDeptInfo;
import com.youdao.note.data.group.GroupPersonalNotification;
import com.youdao.note.data.group.GroupTaskNotification;
import com.youdao.note.data.group.GroupUserMeta;
import com.youdao.note.data.group.P2PChatMsg;
import com.youdao.note.data.group.P2PSessionEntryItem;
import com.youdao.note.data.group.taskmgmt.GtaskComment;
import com.youdao.note.data.group.taskmgmt.GtaskMeta;
import com.youdao.note.data.group.taskmgmt.GtasklistMeta;
import com.youdao.note.data.ocr.OcrResult;
import com.youdao.note.data.organization.Organization;
import com.youdao.note.data.resource.AbstractResource;
import com.youdao.note.data.resource.BaseResourceMeta;
import com.youdao.note.data.resource.IResourceMeta;
import com.youdao.note.data.resource.ResourceConsts;
import com.youdao.note.data.resource.ScanImageResourceMeta;
import com.youdao.note.data.resource.TodoResource;
import com.youdao.note.data.resource.TodoResourceMeta;
import com.youdao.note.data.watchlist.WatchListActionData;
import com.youdao.note.datasource.Configs;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.exceptions.ServerException;
import com.youdao.note.exceptions.TaskCancelException;
import com.youdao.note.push.PushMsgParserService;
import com.youdao.note.service.TodoService;
import com.youdao.note.share.SharePermissionState;
import com.youdao.note.share.ShareSchema;
import com.youdao.note.task.editor.CheckEditorUpdateTask;
import com.youdao.note.task.editor.DownloadEditorTask;
import com.youdao.note.task.group.DownloadGroupFileTaskManager;
import com.youdao.note.task.group.SyncRecentP2PMessageTask;
import com.youdao.note.task.group.UploadGroupFileTaskManager;
import com.youdao.note.task.network.AccountServerLoginTask;
import com.youdao.note.task.network.AccountServerRpTask;
import com.youdao.note.task.network.AddGroupFileCommentTask;
import com.youdao.note.task.network.CheckMyInfoTask;
import com.youdao.note.task.network.CheckMyStateInGroupTask;
import com.youdao.note.task.network.CheckOtherUserInfoTask;
import com.youdao.note.task.network.CheckUpdateTask;
import com.youdao.note.task.network.CreateGroupFileMetaTask;
import com.youdao.note.task.network.DeleteGroupFileTask;
import com.youdao.note.task.network.DeleteGroupUserAliasTask;
import com.youdao.note.task.network.ExitGroupTask;
import com.youdao.note.task.network.GetFileMetaTask;
import com.youdao.note.task.network.GetGroupLastMessageTask;
import com.youdao.note.task.network.GetGroupNotificationByIdTask;
import com.youdao.note.task.network.GetGroupTask;
import com.youdao.note.task.network.GetNeteaseExchangeAppInfosTask;
import com.youdao.note.task.network.GetNoteTask;
import com.youdao.note.task.network.GetOrgDeptInfoTask;
import com.youdao.note.task.network.GetResourceTask;
import com.youdao.note.task.network.GetSinaShortUrlTask;
import com.youdao.note.task.network.GetTagTask;
import com.youdao.note.task.network.GetUserMetaTask;
import com.youdao.note.task.network.GetVoiceGroupMessageTask;
import com.youdao.note.task.network.GetWeiboAtNoteBindInfoTask;
import com.youdao.note.task.network.GetWeiboAtNoteTokenInfoTask;
import com.youdao.note.task.network.GetWeiboFavoritesBindInfoTask;
import com.youdao.note.task.network.GetWqqShortUrlTask;
import com.youdao.note.task.network.GroupPublishShareTask;
import com.youdao.note.task.network.ListGroupFileRevisionTask;
import com.youdao.note.task.network.ListGroupMemberAndUserTask;
import com.youdao.note.task.network.ListGroupNotificationTask;
import com.youdao.note.task.network.ListGroupPersonalNotificationTask;
import com.youdao.note.task.network.ListGroupTask;
import com.youdao.note.task.network.ListInviteGroupMemberAndUserTask;
import com.youdao.note.task.network.ListRecentGroupChatMessageTask;
import com.youdao.note.task.network.ListRecentGroupFileCommentTask;
import com.youdao.note.task.network.ListRecentGroupFileTask;
import com.youdao.note.task.network.ListRecentP2PChatMessageTask;
import com.youdao.note.task.network.MailSendTask;
import com.youdao.note.task.network.MailShareTask;
import com.youdao.note.task.network.ManageNotePasswordTask;
import com.youdao.note.task.network.NeteaseExchangeReportTask;
import com.youdao.note.task.network.PublishShareTask;
import com.youdao.note.task.network.PushTodoTask;
import com.youdao.note.task.network.PutHandwriteTask;
import com.youdao.note.task.network.RemoveGroupFileCommentTask;
import com.youdao.note.task.network.RemoveGroupMemberTask;
import com.youdao.note.task.network.RemoveGroupTask;
import com.youdao.note.task.network.SaveMyShareFileMetaTask;
import com.youdao.note.task.network.SendGroupChatGroupNoteMessageTask;
import com.youdao.note.task.network.SendGroupChatImageMessageTask;
import com.youdao.note.task.network.SendGroupChatTextMessageTask;
import com.youdao.note.task.network.SendGroupChatVoiceMessageTask;
import com.youdao.note.task.network.SendP2PChatImageMessageTask;
import com.youdao.note.task.network.SendP2PChatTextMessageTask;
import com.youdao.note.task.network.SetTagTask;
import com.youdao.note.task.network.UpdateGroupFileMetaTask;
import com.youdao.note.task.network.UpdateGroupTask;
import com.youdao.note.task.network.UpdateGroupUserAliasTask;
import com.youdao.note.task.network.UpdateMyInfoTask;
import com.youdao.note.task.network.UpdateMyRealInfoTask;
import com.youdao.note.task.network.UpdateMyStateInGroupTask;
import com.youdao.note.task.network.WebClippingTask;
import com.youdao.note.task.network.WeiboAtNoteUnbindTask;
import com.youdao.note.task.network.WeiboFavoritesStartBackupTask;
import com.youdao.note.task.network.WeiboFavoritesUnbindTask;
import com.youdao.note.task.network.base.BaseHttpRequest;
import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.task.network.group.taskmgmt.CreateGtaskTask;
import com.youdao.note.task.network.group.taskmgmt.CreateGtasklistTask;
import com.youdao.note.task.network.group.taskmgmt.DeleteGtaskCommentTask;
import com.youdao.note.task.network.group.taskmgmt.DeleteGtaskTask;
import com.youdao.note.task.network.group.taskmgmt.DeleteGtasklistTask;
import com.youdao.note.task.network.group.taskmgmt.ListGtasklistTask;
import com.youdao.note.task.network.group.taskmgmt.ListGtasksTask;
import com.youdao.note.task.network.group.taskmgmt.ListMyGtasksTask;
import com.youdao.note.task.network.group.taskmgmt.ListRecentGroupTaskNotificationTask;
import com.youdao.note.task.network.group.taskmgmt.MoveGtaskTask;
import com.youdao.note.task.network.group.taskmgmt.PullGtaskTask;
import com.youdao.note.task.network.group.taskmgmt.PullGtasklistTask;
import com.youdao.note.task.network.group.taskmgmt.PullRecentGtaskCommentsTask;
import com.youdao.note.task.network.group.taskmgmt.SendGtaskCommentTask;
import com.youdao.note.task.network.group.taskmgmt.UpdateGtaskTask;
import com.youdao.note.task.network.group.taskmgmt.UpdateGtasklistTask;
import com.youdao.note.task.network.largeresource.NosUploadFileTask;
import com.youdao.note.task.network.ocr.OcrTask;
import com.youdao.note.task.network.org.ListOrgTask;
import com.youdao.note.task.network.shared.AddFileCommentTask;
import com.youdao.note.task.network.shared.PullFileCommentTask;
import com.youdao.note.task.network.shared.PullMyShareTask;
import com.youdao.note.task.network.ydoc.GetYDocUploadRangeTask;
import com.youdao.note.task.network.ydoc.GetYDocUploadTransmitTask;
import com.youdao.note.task.network.ydoc.PullYDocTask;
import com.youdao.note.task.network.ydoc.UpdateResourceMetaTask;
import com.youdao.note.task.network.ydoc.YDocUploadDataTask;
import com.youdao.note.ui.config.Consts;
import com.youdao.note.ui.dialog.YNoteProgressDialog;
import com.youdao.note.utils.EncryptUtils;
import com.youdao.note.utils.L;
import com.youdao.note.utils.NeteaseExchangeUtils;
import com.youdao.note.utils.ServerExceptionUtils;
import com.youdao.note.utils.ThreadUtils;
import com.youdao.note.utils.YDocDialogUtils;
import com.youdao.note.utils.io.FileUtils;
import com.youdao.note.utils.network.NetworkUtils;
import com.youdao.note.utils.note.ResourceUtils;
import com.youdao.note.utils.social.SinaSsoUtils;
import com.youdao.note.utils.watchlist.WatchListUtils;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.http.entity.mime.MultipartUploadListener;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 同步或异步网络任务执行管理类
 *
 * Starts the network tasks and writes their results into the local data source. Each operation
 * reports success and failure through updateResult under one shared numeric code.
 *
 * Entry point for group task, task list, group file and comment operations; each method runs one
 * or more network tasks, writes the outcome to mDataSource and reports it through updateResult
 * under a fixed numeric code.
 *
 * Runs group-file, comment, background, Weibo, editor and OCR tasks, and reports outcomes through
 * updateResult with a data-type code: 63 create directory, 68 rename, 67 delete, 108 add comment,
 * 110 pull comments, 111 background metas, 112 one background.
 */
public class TaskManager implements Consts.DATA_TYPE, Consts.APIS, Consts.NOS_CONSTS {
	
	/**
	 * Message codes for mHandler. Each onPushResource method posts one of them, so
	 * PushResourceListener callbacks run on the thread that owns mHandler rather than on the
	 * uploading thread.
	 */
	private static final int MESSAGE_RESOURCE_PROGRESS = 1;
	private static final int MESSAGE_RESOURCE_SUCCEED = 2;
	private static final int MESSAGE_RESOURCE_FAILED = 3;
	/**
	 * Bundle keys written by the posting methods and read back in handleMessage; both sides must
	 * use the same constant, or the handler reads null for the id and 0 for the progress.
	 */
	private static final String sResourceId = "sResourceId";
	private static final String sProgress = "sProgress";
	/**
	 * Assigned by the constructor, so getInstance returns null until the first TaskManager is
	 * built and afterwards returns the most recently built one.
	 */
	private static TaskManager mInstance = null;
    /**
     * Version-gap threshold that updateResouces uses to choose between one request and paging.
     * Example: root version 1250 and list version 1000 give a gap of 250, below 300, so
     * pullResourcesByVersion runs; a gap of 300 or more pages instead.
     */
    private static int LIMIT_NOTE_RESOURCE_NUM = 300;
	/**
	 * Registry for updateResult broadcasts. Adding, removing and iterating all lock this list, so
	 * a listener must not register or unregister from inside onUpdate: the same thread already
	 * holds the lock, and the LinkedList iterator would throw ConcurrentModificationException.
	 */
	private List<DataUpdateListener> listeners = new LinkedList<DataUpdateListener>();
	/**
	 * Shared store that every task callback reads and writes; it is set once in the constructor.
	 */
	private DataSource mDataSource = null;
	private YNoteApplication yNote = null;
	/**
	 * Tracks tasks started asynchronously through executeTask and the large-file upload task, so
	 * stopAll and stopTask can reach them.
	 */
	private RequestManager mManager = null;
	private LogRecorder mLogRecorder = null;
	private List<PushResourceListener> mPushResourceListeners = new LinkedList<PushResourceListener>();
	/**
	 * Returns the instance last assigned by the constructor; null before any TaskManager exists.
	 */
	public static TaskManager getInstance(){
		return mInstance;
	}
	
	/**
	 * The application singleton must already exist, because its LogRecorder is fetched here and
	 * the login methods read parameters from it; each construction also replaces the static
	 * instance.
	 */
	public TaskManager(DataSource dataSource) {
		mDataSource = dataSource;
		yNote = YNoteApplication.getInstance();
		mLogRecorder = yNote.getLogRecorder();
		mManager = new RequestManager();
		mInstance = this;
	}
	
	/**
	 * Delegates to the RequestManager, which only knows tasks passed to manageTask; requests run
	 * synchronously are never handed to it.
	 */
	public void stopAll() {
		mManager.stopAll();
	}
	
	/**
	 * Called from the upload side with a resource id and a progress value; the pair is packed into
	 * a Bundle and posted, so listeners run on mHandler's thread.
	 */
	public void onPushResourceProgressUpdate(String resourceId,int progress){
		Message msg = mHandler.obtainMessage(MESSAGE_RESOURCE_PROGRESS);
		Bundle bundle = new Bundle();
		bundle.putString(sResourceId, resourceId);
		bundle.putInt(sProgress, progress);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}

	/**
	 * Built with the no-argument constructor during field initialisation, so it binds to the
	 * looper of the thread that constructs the TaskManager, and that thread must have one. Each
	 * message is fanned out to every registered PushResourceListener.
	 */
	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_RESOURCE_PROGRESS:{
				Bundle bundle = msg.getData();
				String resourceId = bundle.getString(sResourceId);
				int progress = bundle.getInt(sProgress);
				for(PushResourceListener prl : getPushResourceListeners()) {
					prl.onPushResourceProgressUpdate(resourceId, progress);
				}
			}break;
			// Success and failure messages carry only the resource id; the progress key is not set
			// for them.
			case MESSAGE_RESOURCE_SUCCEED:{
				Bundle bundle = msg.getData();
				String resourceIdS = bundle.getString(sResourceId);
				for(PushResourceListener prl : getPushResourceListeners()) {
					prl.onPushResourceSucceed(resourceIdS);
				}
			}break;
			case MESSAGE_RESOURCE_FAILED:{
				Bundle bundle = msg.getData();
				String resourceIdF = bundle.getString(sResourceId);
				for(PushResourceListener prl : getPushResourceListeners()) {
					prl.onPushResourceFailed(resourceIdF);
				}
			}break;
			default:
				break;
			}
		}
		
	};
	
	/**
	 * Posted by the large-file upload's success callback after the new transmission id has been
	 * stored.
	 */
	public void onPushResourceSucceed(String resourceId) {
		Message msg = mHandler.obtainMessage(MESSAGE_RESOURCE_SUCCEED);
		Bundle bundle = new Bundle();
		bundle.putString(sResourceId, resourceId);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
		
	}
	/**
	 * Posted by the large-file upload's failure callback; the resumable upload path does not post
	 * it.
	 */
	public void onPushResourceFailed(String resourceId) {
		Message msg = mHandler.obtainMessage(MESSAGE_RESOURCE_FAILED);
		Bundle bundle = new Bundle();
		bundle.putString(sResourceId, resourceId);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}

	/**
	 * Upload callbacks keyed by resource id, invoked in registration order on mHandler's thread.
	 */
	public static interface PushResourceListener {
		public void onPushResourceSucceed(String resourceId);
		public void onPushResourceProgressUpdate(String resourceId,int progress);
		public void onPushResourceFailed(String resourceId);
	}
	
	/**
	 * Duplicates are not checked, so a listener registered twice gets every callback twice.
	 */
	public void registerPushResourceListener(PushResourceListener prl) {
		mPushResourceListeners.add(prl);
	}
	
	/**
	 * Removes only the first matching registration.
	 */
	public void unRegistPushResourceListener(PushResourceListener prl) {
		mPushResourceListeners.remove(prl);
	}
	
	private List<PushResourceListener> getPushResourceListeners() {
		return mPushResourceListeners;
	}
	
	/**
	 * Re-runs the password login for the stored user name with justVerify true, so results arrive
	 * as VERIFY_USER_PASSWORD, no token or cookie is requested, and the device parameters are not
	 * appended.
	 */
	public void verifyURSUserPassword(String pwd) {
		loginWithHttps(yNote.getUserName(), pwd, null, true, false);
	}
	
	/**
	 * First stage of the password login chain. A plain HTTPS login is tried; a server rejection
	 * during a real login is final, while any other failure, and every failure while only
	 * verifying, moves on to prepareForLoginWithHttpHead, which fetches an RSA key and retries
	 * with an encrypted body.
	 */
	public void loginWithHttps(final String ursUserName, final String ursPassword, String vCodeBody, 
			final boolean justVerify, final boolean isModifyLoginStatus) {
		// The verification code becomes an extra query pair only when it is non-empty.
		Object[] vCodeArgs = null;
		if (!TextUtils.isEmpty(vCodeBody)) {
			vCodeArgs = new Object[] {"vcode", vCodeBody};
		}
		String ursCommonUrl = justVerify ? NetworkUtils.constructRequestUrl("login/acc/login?app=android&product=YNOTE&tp=urstoken&cf=1&show=true", vCodeArgs, true) : NetworkUtils.constructRequestUrl("login/acc/urs/verify/check?app=android&product=YNOTE&tp=urstoken&cf=7&show=true", vCodeArgs, true);
		// Tokens and cookies are requested only for a real login; a pure password check asks for
		// neither.
		boolean isRequestToken = (justVerify) ? false : true;
		boolean isRequestCookie = (justVerify) ? false : true;
		
		final LoginResult loginResult = new LoginResult();
		loginResult.setLoginMode(LoginResult.MODE_URS);
		// Login tracking parameters are always sent; device parameters are appended only when the
		// login status is to be changed.
		String ursParamString = mLogRecorder.getLoginUrsParameter();
		if (isModifyLoginStatus) {
			ursParamString += mLogRecorder.getLoginDeviceParameter();
		}
		AccountServerLoginTask loginHttps = new AccountServerLoginTask(ursCommonUrl, ursUserName, ursPassword, true, null, ursParamString, isRequestToken, isRequestCookie) {
			
			@Override
			protected void onSucceed(AccountServerLoginResult result) {
				L.d(this, "loginWithHttps succeed");
				// A real login copies user id, name and both cookies from the server's answer into
				// the result before broadcasting LOGIN_RESULT; verification reports success with
				// no payload.
				if (!justVerify) {
					loginResult.setUserId(result.getUserId());
					loginResult.setUserName(result.getUserName());
					loginResult.setYNotePC(result.getPersistCookie());
					loginResult.setYNoteSession(result.getSessionCookie());
					updateResult(LOGIN_RESULT, loginResult, true);
				} else {
					updateResult(VERIFY_USER_PASSWORD, null, true);
				}
			}
			
			@Override
			protected void onFailed(Exception ex) {
				L.d(this, "loginWithHttps failed");
				// Only a ServerException during a real login ends the chain at this point.
				if (!justVerify && (ex instanceof ServerException)) {
					updateResult(LOGIN_RESULT, new RemoteErrorData(ex), false);
				} else {
					prepareForLoginWithHttpHead(ursUserName, ursPassword, vCodeBody, justVerify, isModifyLoginStatus);
				}
			}
		};
		// Started with execute directly, so unlike tasks passed to executeTask it is not
		// registered with the RequestManager and stopAll does not reach it.
		loginHttps.execute();
	}
	
	/**
	 * Second stage: requests an RSA key and a session value, parks them in the LoginResult's
	 * persist and session cookie slots, and continues with loginWithHttpHead. A failure here ends
	 * the chain and is reported under LOGIN_RESULT or VERIFY_USER_PASSWORD depending on
	 * justVerify.
	 */
	private void prepareForLoginWithHttpHead(final String ursUserName, final String ursPassword, final String vCodeBody, 
			final boolean justVerify, final boolean isModifyLoginStatus) {
		final LoginResult loginResult = new LoginResult();
		loginResult.setLoginMode(LoginResult.MODE_URS);
		// The token type fills the single %s left in the URL after constructRequestUrl builds it.
		String RPParams = String.format(NetworkUtils.constructRequestUrl("login/acc/rp?app=android&product=YNOTE&tp=%s&al=rsa", false), "urstoken");
		AccountServerRpTask rpTask = new AccountServerRpTask(RPParams) {
			
			@Override
			protected void onSucceed(AccountServerRpResult result) {
				L.d(this, "prepareForLoginWithHttpHead onSucceed");
				// These two slots act as carriers: loginWithHttpHead reads the key from the
				// persist slot and the session value from the session slot.
				loginResult.setPersistCookie(result.getPc());
				loginResult.setSessionCookie(result.getPci());
				loginWithHttpHead(ursUserName, ursPassword, vCodeBody, loginResult, justVerify, isModifyLoginStatus);
			}
			
			@Override
			protected void onFailed(Exception ex) {
				L.d(this, "prepareForLoginWithHttpHead onFailed");
				if (!justVerify)  {
					updateResult(LOGIN_RESULT, new RemoteErrorData(ex), false);
				} else {
					updateResult(VERIFY_USER_PASSWORD, new RemoteErrorData(ex), false);
				}
			}
		}; 
		// Run through executeTask, so this request is registered with the RequestManager.
		executeTask(true, rpTask);
	}
	
	/**
	 * Last stage of the password chain: the credentials are sent as an RSA-encrypted, hex-encoded
	 * body, and the URL-encoded session value fills the pci slot of the URL. Results are reported
	 * as in loginWithHttps, with no further fallback.
	 */
	private void loginWithHttpHead(final String ursUserName, final String ursPassword, final String vCodeBody, 
			LoginResult loginResult, final boolean justVerify, final boolean isModifyLoginStatus) {
		// pci and pc come from the slots filled by prepareForLoginWithHttpHead, not from a
		// completed login.
		String pci = loginResult.getSessionCookie();
		String pc = loginResult.getPersistCookie();
		String ursSpecialUrl = null;
		String body = null;
		Object[] vCodeArgs = null;
		if (!TextUtils.isEmpty(vCodeBody)) {
			vCodeArgs = new Object[] {"vcode", vCodeBody};
		}
		String urlTemplate = justVerify ? NetworkUtils.constructRequestUrl("login/acc/login?app=android&product=YNOTE&tp=urstoken&cf=1&show=true&pci=%s", vCodeArgs, false) : NetworkUtils.constructRequestUrl("login/acc/urs/verify/check?app=android&product=YNOTE&tp=urstoken&cf=7&show=true&pci=%s&vpc=true", vCodeArgs, false);
		boolean isRequestToken = (justVerify) ? false : true;
		boolean isReqeustCookie = (justVerify) ? false : true;
		try {
			// The credentials form one query-style string before encryption.
			body = String.format("username=%s&password=%s", ursUserName, ursPassword);
			// The key arrives hex-encoded and is decoded to bytes first; the cipher bytes are
			// hex-encoded again so the body is plain text.
			body = new String(EncryptUtils.hexEncode(EncryptUtils.rsaEncrypt(body.getBytes("UTF-8"), EncryptUtils.hexDecode(pc.getBytes("UTF-8")))),"UTF-8");
			// The session value is URL-encoded because it becomes a query value.
			ursSpecialUrl = String.format(urlTemplate, URLEncoder.encode(pci, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String ursParamString = mLogRecorder.getLoginUrsParameter();
		if (isModifyLoginStatus) {
			ursParamString += mLogRecorder.getLoginDeviceParameter();
		}
		AccountServerLoginTask loginHead = new AccountServerLoginTask(ursSpecialUrl, true, body, ursParamString, isRequestToken, isReqeustCookie) {
			
			@Override
			protected void onSucceed(AccountServerLoginResult result) {
				L.d(this, "loginWithHttpHead onSucceed");
				// Same result handling as loginWithHttps, but a failure below is final for both
				// modes.
				if (!justVerify) {
					loginResult.setUserId(result.getUserId());
					loginResult.setUserName(result.getUserName());
					loginResult.setYNotePC(result.getPersistCookie());
					loginResult.setYNoteSession(result.getSessionCookie());
					updateResult(LOGIN_RESULT, loginResult, true);
				} else {
					updateResult(VERIFY_USER_PASSWORD, null, true);
				}
			}
			
			@Override
			protected void onFailed(Exception ex) {
				L.d(this, "loginWithHttpHead onFailed");
				if (!justVerify)  {
					updateResult(LOGIN_RESULT, new RemoteErrorData(ex), false);
				} else {
					updateResult(VERIFY_USER_PASSWORD, new RemoteErrorData(ex), false);
				}
			}
		};
		loginHead.execute();
	}
	
	/**
	 * Logs in with a third-party access token over HTTPS; on failure falls back to
	 * the RSA-encrypted login through {@link #ssoPrepareForLoginWithHttpHead}.
	 */
	public void ssoLoginWithHttps(final String accessToken, final String refreshToken, final String expiresIn, final String openId,
			final int loginMode, final boolean justVerify, final boolean isModifyLoginStatus) {
		// Verification and real login differ only in the cf parameter; both URLs leave two %s
		// slots for the account type and the access token.
		String ssoLoginUrls = null;
		if (justVerify) {
			ssoLoginUrls = NetworkUtils.constructRequestUrl("login/acc/login?app=android&product=YNOTE&tp=tpac&cf=1&f=1&show=true&acc=%s&access_token=%s", true);
		} else {
			ssoLoginUrls = NetworkUtils.constructRequestUrl("login/acc/login?app=android&product=YNOTE&tp=tpac&cf=7&f=1&show=true&acc=%s&access_token=%s", true);
		}
		boolean isRequestToken = (justVerify) ? false : true;
		boolean isRequestCookie = (justVerify) ? false : true;
		// Maps the login mode to an account type string; an unlisted mode leaves it null, which
		// String.format writes into the URL as the text null.
		String loginModeString = null;
		if (loginMode == LoginResult.MODE_SINA) {
			loginModeString = "tsina";
		} else if (loginMode == LoginResult.MODE_QQ_CQQ) {
			loginModeString = "cqq-group";
		} else if (loginMode==LoginResult.MODE_QQ_WEIBO) {
			loginModeString = "wqq";
		} else if (loginMode == LoginResult.MODE_WX) {
			loginModeString = "weixin";
		}
		final LoginResult loginResult = new LoginResult();
		loginResult.setLoginMode(loginMode);
		String requestUrl = String.format(ssoLoginUrls, loginModeString, accessToken);
		// These three modes also send the open id, URL-encoded.
		if (loginMode == LoginResult.MODE_QQ_CQQ || loginMode == LoginResult.MODE_QQ_WEIBO || loginMode == LoginResult.MODE_WX) {
			try {
				requestUrl += "&opid="+URLEncoder.encode(openId, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		// For this mode a refresh token, when given, is appended together with an app id
		// parameter.
		if (loginMode == LoginResult.MODE_WX && refreshToken != null) {
			requestUrl += "&refresh_token="+refreshToken;
			requestUrl += "&appid=YOUR_WEIXIN_APP_ID";
		}
		// Tracking parameters are handled as in the password login.
		String ursParamString = mLogRecorder.getLoginUrsParameter();
		if (isModifyLoginStatus) {
			ursParamString += mLogRecorder.getLoginDeviceParameter();
		}
		AccountServerLoginTask loginHttps = new AccountServerLoginTask(requestUrl, false, null, ursParamString, isRequestToken, isRequestCookie) {
			
			@Override
			protected void onSucceed(AccountServerLoginResult result) {
				L.d(this, "ssologinWithHttps succeed");
				// Besides the server's user id, name and cookies, the caller's access token,
				// expiry, mode and open id are stored in the result.
				loginResult.setUserId(result.getUserId());
				loginResult.setUserName(result.getUserName());
				loginResult.setYNotePC(result.getPersistCookie());
				loginResult.setYNoteSession(result.getSessionCookie());
				loginResult.setAccessToken(accessToken);
				loginResult.setExpiresIn(expiresIn);
				loginResult.setLoginMode(loginMode);
				loginResult.setOpenId(openId);
				updateResult(SSO_LOGIN_RESULT, loginResult, true);
			}
			
			@Override
			protected void onFailed(Exception ex) {
				// Every failure falls back to the encrypted path; only that path reports SSO
				// failures.
				L.d(this, "ssologinWithHttps failed");
				ssoPrepareForLoginWithHttpHead(accessToken, refreshToken, expiresIn, openId, loginMode, justVerify, isModifyLoginStatus);
			}
		};
		loginHttps.execute();
	}
	
	/**
	 * Fetches the RSA key and session value for the third-party login, stores them in the
	 * LoginResult's cookie slots and continues with ssoLoginWithHttpHead; a failure is reported
	 * under SSO_LOGIN_RESULT whatever justVerify is.
	 */
	public void ssoPrepareForLoginWithHttpHead (final String accessToken, final String refreshToken, final String expiresIn, final String openId,final int loginMode, final boolean justVerify, final boolean isModifyLoginStatus) {
		final LoginResult loginResult = new LoginResult();
		loginResult.setLoginMode(loginMode);
		String RPParams = String.format(NetworkUtils.constructRequestUrl("login/acc/rp?app=android&product=YNOTE&tp=tpac&al=rsa", false), "urstoken");
		AccountServerRpTask rpTask = new AccountServerRpTask(RPParams) {
			
			@Override
			protected void onSucceed(AccountServerRpResult result) {
				L.d(this, "onSucceed");
				loginResult.setPersistCookie(result.getPc());
				loginResult.setSessionCookie(result.getPci());
				ssoLoginWithHttpHead(accessToken, refreshToken, expiresIn, openId, loginMode, loginResult, justVerify, isModifyLoginStatus);
			}
			
			@Override
			protected void onFailed(Exception ex) {
				L.d(this, "onFailed");
				updateResult(SSO_LOGIN_RESULT, new RemoteErrorData(ex), false);
			}
		}; 
		executeTask(true, rpTask);
	}
	
	/**
	 * Encrypted variant of ssoLoginWithHttps: the access token, plus the open id for three modes
	 * and the refresh token and app id for one, goes into an RSA-encrypted hex body, while the
	 * account type and the URL-encoded session value fill the URL's two %s slots.
	 */
	public void ssoLoginWithHttpHead(final String accessToken, final String refreshToken, final String expiresIn, final String openId,final int loginMode, final LoginResult loginResult, final boolean justVerify, final boolean isModifyLoginStatus) {
		String ssoLoginUrls = null;
		if (justVerify) {
			ssoLoginUrls = NetworkUtils.constructRequestUrl("login/acc/login?app=android&product=YNOTE&tp=tpac&cf=1&f=1&show=true&acc=%s&pci=%s", false);
		} else {
			ssoLoginUrls = NetworkUtils.constructRequestUrl("login/acc/login?app=android&product=YNOTE&tp=tpac&cf=7&f=1&show=true&acc=%s&pci=%s", false);
		}
		boolean isRequestToken = (justVerify) ? false :true;
		boolean isRequestCookie = (justVerify) ? false : true;
		String loginModeString = null;
		if (loginMode == LoginResult.MODE_SINA) {
			loginModeString = "tsina";
		} else if (loginMode == LoginResult.MODE_QQ_CQQ) {
			loginModeString = "cqq-group";
		} else if (loginMode==LoginResult.MODE_QQ_WEIBO) {
			loginModeString = "wqq";
		} else if (loginMode == LoginResult.MODE_WX){
			loginModeString = "weixin";
		}
		String pci = loginResult.getSessionCookie();
		String pc = loginResult.getPersistCookie();
		String requestUrl = null;
		// Stays null for an unlisted login mode; the request then goes out without a body.
		String mbody = null;
		try {
			if (loginMode == LoginResult.MODE_SINA) {
				mbody = String.format("access_token=%s", accessToken);
			} else if (loginMode == LoginResult.MODE_QQ_CQQ) {
				mbody = String.format("access_token=%s&opid=%s", accessToken, openId);
			} else if (loginMode == LoginResult.MODE_QQ_WEIBO) {
				mbody = String.format("access_token=%s&opid=%s", accessToken, openId);
			} else if (loginMode == LoginResult.MODE_WX) {
				mbody = String.format("access_token=%s&opid=%s&refresh_token=%s&appid=%s", accessToken, openId, refreshToken, "YOUR_WEIXIN_APP_ID");
			}
			//加密。
			if (mbody != null) {
				// Same key handling as loginWithHttpHead: hex-decode the key, encrypt, hex-encode
				// the result.
				mbody = new String(EncryptUtils.hexEncode(EncryptUtils.rsaEncrypt(mbody.getBytes("UTF-8"), EncryptUtils.hexDecode(pc.getBytes("UTF-8")))),"UTF-8");
			}
			requestUrl = String.format(ssoLoginUrls, loginModeString, URLEncoder.encode(pci, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String ursParamString = mLogRecorder.getLoginUrsParameter();
		if (isModifyLoginStatus) {
			ursParamString += mLogRecorder.getLoginDeviceParameter();
		}
		AccountServerLoginTask loginHead = new AccountServerLoginTask(requestUrl, true, mbody, ursParamString, isRequestToken, isRequestCookie) {
			
			@Override
			protected void onSucceed(AccountServerLoginResult result) {
				L.d(this, "ssoLoginWithHttpHead onSucceed");
				loginResult.setLoginMode(loginMode);
				loginResult.setUserId(result.getUserId());
				loginResult.setUserName(result.getUserName());
				loginResult.setYNotePC(result.getPersistCookie());
				loginResult.setYNoteSession(result.getSessionCookie());
				loginResult.setAccessToken(accessToken);
				loginResult.setExpiresIn(expiresIn);
				loginResult.setOpenId(openId);
				updateResult(SSO_LOGIN_RESULT, loginResult, true);
			}
			
			@Override
			protected void onFailed(Exception ex) {
				L.d(this, "ssoLoginWithHttpHead onFailed");
				// A failure here ends the third-party login chain.
				updateResult(SSO_LOGIN_RESULT, new RemoteErrorData(ex),false);
			}
		};
		
		loginHead.execute();
	}
	
	/**
	 * Asks the server for a newer app version and broadcasts CHECK_VERSION_UPDATE. Building the
	 * task can throw NameNotFoundException, which is reported as a failed check before any request
	 * is made.
	 */
	public void checkUpdate() {
		try {
			CheckUpdateTask checkUpdateTask = new CheckUpdateTask() {

				@Override
				public void onSucceed(UpdateCheckResult result) {
					updateResult(CHECK_VERSION_UPDATE, result, true);
				}

				@Override
				protected void onFailed(Exception ex) {
					updateResult(CHECK_VERSION_UPDATE, new RemoteErrorData(ex), false);
				}
			};
			executeTask(true, checkUpdateTask);
		} catch (PackageManager.NameNotFoundException e) {
			L.e(this, "Faild to check version update.", e);
			updateResult(CHECK_VERSION_UPDATE, new RemoteErrorData(e), false);
		}
	}
	
	/**
	 * Fetches the user meta and only broadcasts it under USERMETA_RESULT; unlike updateUserMeta,
	 * nothing is saved.
	 */
	public void pullUserMeta(boolean async) {
		GetUserMetaTask getUserMetaTask = new GetUserMetaTask() {
			
			@Override
			public void onSucceed(UserMeta userMeta) {
				updateResult(USERMETA_RESULT, userMeta, true);
			}

			@Override
			protected void onFailed(Exception ex) {
				updateResult(USERMETA_RESULT, new RemoteErrorData(ex), false);
			}
		};
		
		executeTask(async, getUserMetaTask);
	}

    /**
     * Receives every updateResult broadcast: a data-type constant, a payload that is often null or
     * a RemoteErrorData on failure, and the success flag.
     */
    public interface DataUpdateListener {
        public void onUpdate(int type, BaseData entry, boolean succeed);
    }

    /** 更新用户元数据 */
    public void updateUserMeta(boolean async) {
        // The server meta replaces the local one but keeps the local last-sync time; nothing is
        // saved or broadcast if the user is no longer logged in, and failures are dropped without
        // a broadcast.
        GetUserMetaTask getUserMetaTask = new GetUserMetaTask() {
            @Override
            public void onSucceed(UserMeta userMeta) {
                if (yNote.isLogin()) {
                    UserMeta localMeta = mDataSource.getUserMeta();
                    if (localMeta != null) {
                        userMeta.setLastSynceTime(localMeta.getLastSynceTime());
                    }
                    mDataSource.insertOrUpdateUserMeta(yNote.getUserId_2(), userMeta);
                    updateResult(UPDATE_USER_META, userMeta, true);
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
        // A non-empty cached password answers at once; offline the cached answer is used too, so a
        // device without network reports false even when a password exists on the server.
        boolean hasPassword = !TextUtils.isEmpty(mDataSource.getUserMeta().getPassword());
        if (hasPassword || !yNote.isNetworkAvailable()) {
            updateResult(CHECK_HAS_NOTE_PASSWORD, null, hasPassword);
        } else {
            // Online with no cached password, the server decides; a password found there is cached
            // so later checks can answer locally.
            final UserMeta userMeta = mDataSource.getUserMeta();
            GetUserMetaTask getUserMetaTask = new GetUserMetaTask() {
                @Override
                public void onSucceed(UserMeta result) {
                    String password = result.getPassword();
                    if (!TextUtils.isEmpty(password)) {
                        userMeta.setPassword(password);
                        mDataSource.insertOrUpdateUserMeta(yNote.getUserId_2(), userMeta);
                        updateResult(CHECK_HAS_NOTE_PASSWORD, null, true);
                    } else {
                        updateResult(CHECK_HAS_NOTE_PASSWORD, null, false);
                    }
                }

                @Override
                protected void onFailed(Exception exception) {
                    updateResult(CHECK_HAS_NOTE_PASSWORD, new RemoteErrorData(exception), false);
                }
            };
            executeTask(true, getUserMetaTask);
        }
    }

    /**
     * 设置笔记密码
     */
    public void setNotePassword(String oldPassword, String newPassword) {
        // Both passwords are hashed before sending, and an empty one becomes an empty string.
        final String encryptedOldPassword = encryptNotePassword(oldPassword);
        final String encryptedNewPassword = encryptNotePassword(newPassword);
        ManageNotePasswordTask task = new ManageNotePasswordTask(encryptedOldPassword, encryptedNewPassword) {
            @Override
            protected void onSucceed(Boolean result) {
                // The cached hash changes only after the server accepted the new password, so
                // local and server stay in step.
                UserMeta userMeta = mDataSource.getUserMeta();
                userMeta.setPassword(encryptedNewPassword);
                mDataSource.insertOrUpdateUserMeta(yNote.getUserId_2(), userMeta);
                updateResult(SET_NOTE_PASSWORD, null, true);
            }

            @Override
            protected void onFailed(Exception exception) {
                updateResult(SET_NOTE_PASSWORD, new RemoteErrorData(exception), false);
            }
        };
        executeTask(true, task);
    }

    /**
     * Reset without the old password: the server's current hash is fetched first and sent as the
     * old value. A failure of either request reports SET_NOTE_PASSWORD as failed.
     */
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
                        updateResult(SET_NOTE_PASSWORD, null, true);
                    }

                    @Override
                    protected void onFailed(Exception exception) {
                        updateResult(SET_NOTE_PASSWORD, new RemoteErrorData(exception), false);
                    }
                };
                executeTask(true, task);
            }

            @Override
            protected void onFailed(Exception exception) {
                updateResult(SET_NOTE_PASSWORD, new RemoteErrorData(exception), false);
            }

        };
        executeTask(true, getUserMetaTask);
    }

    /**
     * 验证笔记密码
     */
    public void verifyNotePassword(String inputPassword) {
        // Compares hashes, never plain text. A local match, or no network, answers at once;
        // otherwise the server hash replaces the cached one and decides, so a password changed
        // elsewhere is still accepted. A server failure reports false with no error payload.
        final UserMeta userMeta = mDataSource.getUserMeta();
        final String encryptedInputPassword = encryptNotePassword(inputPassword);
        boolean isValid = encryptedInputPassword.equals(userMeta.getPassword());
        if (isValid || !yNote.isNetworkAvailable()) {
            updateResult(VERIFY_NOTE_PASSWORD, null, isValid);
        } else {
            GetUserMetaTask getUserMetaTask = new GetUserMetaTask() {
                @Override
                protected void onSucceed(UserMeta result) {
                    userMeta.setPassword(result.getPassword());
                    mDataSource.insertOrUpdateUserMeta(yNote.getUserId_2(), userMeta);
                    if (encryptedInputPassword.equals(userMeta.getPassword())) {
                        updateResult(VERIFY_NOTE_PASSWORD, null, true);
                    } else {
                        updateResult(VERIFY_NOTE_PASSWORD, null, false);
                    }
                }

                @Override
                protected void onFailed(Exception exception) {
                    updateResult(VERIFY_NOTE_PASSWORD, null, false);
                }
            };
            executeTask(true, getUserMetaTask);
        }
    }

    /** 用用户ID和密码加盐后计算MD5摘要，空密码返回空串 */
    private String encryptNotePassword(String password) {
        // An empty or null password maps to the empty string, so setNotePassword sends an empty
        // value when no old password is given.
        if (TextUtils.isEmpty(password)) {
            return "";
        }
        // The user id is lowercased before hashing, so the digest does not depend on the id's
        // letter case; the same user and password always give the same digest, which lets the
        // verify methods compare digests.
        String userPart = EncryptUtils.md5Digest("#$$#" + yNote.getUserId_2().toLowerCase() + "$##$");
        String passwordPart = "dfcc" + EncryptUtils.md5Digest("Ym13_" + password);
        return EncryptUtils.md5Digest("c" + userPart + passwordPart + "baf");
    }

    /**
     * Rethrows the stored exception only for a synchronous call that failed; an asynchronous call
     * never throws here, since its outcome arrives later through callbacks.
     */
    private <Params, Progress, Result> void checkTaskResult(boolean async,
                                                            AsyncTaskWithExecuteResult<Params, Progress, Result> task) throws Exception {
        if (!task.isSucceed() && !async) {
            throw task.getException();
        }
    }

    /**
     * Same rule for HTTP requests; callers use it right after executeTask(false, ...) to turn a
     * failed request into an exception.
     */
    private <T> void checkTaskResult(boolean async,
                                     BaseHttpRequest<T> task) throws Exception {
        if (!task.isSucceed() && !async) {
            throw task.getException();
        }
    }


    /**
     * Re-fetches a note's server meta and merges it with the local one without downloading
     * content. If the server copy is not newer, an async call ends with an empty NOTE_META
     * success; otherwise the merged meta is saved, and a changed checksum deletes the cached file
     * and image previews and drops the content version.
     */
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
                // The server copy counts as not newer when its version is not above the local one
                // and, for a note shared with the user at equal version, its share-state time has
                // not advanced. Example: local 5, server 5, shared note, later server share time:
                // the merge branch runs.
                if (newNoteVersion <= localNoteVersion
                        && (noteMeta.isMyData() || newNoteVersion != localNoteVersion || newNoteMeta.getShareStateTime() <= noteMeta.getShareStateTime())) {
                    // needUpdateFile is still false here, so every async call stops at this point;
                    // a sync call goes on with the local meta as its result.
                    if (async && !needUpdateFile) {
                        updateResult(NOTE_META, null, true);
                        return;
                    }
                    newNoteMeta = noteMeta;
                } else {
                    if (noteMeta.isMoved()) {
                        //笔记有移动，使用本地数据
                        newNoteMeta.setNoteBook(noteMeta.getNoteBook());
                    }

                    // For a dirty local meta the merge keeps the local title if set, the later
                    // modification time, a transaction id, the union of tags and the encryption
                    // state, and marks the result dirty again.
                    if (noteMeta.isMetaDirty()) {
                        if (!TextUtils.isEmpty(noteMeta.getTitle())) {
                            newNoteMeta.setTitle(noteMeta.getTitle());
                        }
                        //笔记修改时间，使用服务器端的，除非比本地还小
                        long localModifyTime = noteMeta.getModifyTime();
                        long remoteModifyTime = newNoteMeta.getModifyTime();
                        // Example: local 1700 and server 1650 keep 1700.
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
                        // No local tags leaves the server tags; local tags with no server tags use
                        // the local ids; with both, a set removes duplicates, so {a, b} and {b, c}
                        // give {a, b, c} in unspecified order.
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

                        // When the server version is higher, the note stays encrypted if either
                        // side is; otherwise the local encryption flag and background win.
                        if (noteMeta.getVersion() < newNoteMeta.getVersion()) {
                            newNoteMeta.setEncrypted(noteMeta.isEncrypted() || newNoteMeta.isEncrypted());
                        } else {
                            newNoteMeta.setEncrypted(noteMeta.isEncrypted());
                            newNoteMeta.setBackgroundId(noteMeta.getBackgroundId());
                        }

                        newNoteMeta.setMetaDirty(true);
                    }
                    mDataSource.insertOrUpdateNoteMeta(newNoteMeta);
                    // needUpdateFile is false before this line, so it becomes true exactly when
                    // the checksums differ.
                    needUpdateFile = !(!needUpdateFile && TextUtils.equals(newNoteMeta.getChecksum(), noteMeta.getChecksum()));

                }
                if (needUpdateFile) {
                    // Image notes also have a cached snippet and thumbnail derived from the meta;
                    // both are deleted together with the note file.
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
                    // Unchanged content with the file present raises the content version to the
                    // server version, so the cache counts as current for it.
                    String path = mDataSource.getNoteCache(noteMeta.getDomain())
                            .getAbsolutePath(noteMeta.genRelativePath());
                    if (FileUtils.exist(path)) {
                        mDataSource.updateNoteContentVersion(noteId, newNoteVersion);
                    }
                }
                // Only async calls broadcast success; a sync call leaves its result in the
                // DataSource.
                if (async) {
                    updateResult(NOTE_META, newNoteMeta, true);
                }
            }

            @Override
            protected void onFailed(Exception exception) {

                // A shared note that the server reports as no longer existing is deleted locally;
                // the user's own notes are never deleted here.
                if (noteMeta != null
                        && !noteMeta.isMyData()
                        && ServerExceptionUtils
                        .isSharedEntryNotExist(exception)) {
                    mDataSource.deleteNote(noteMeta);
                }
                if (async) {
                    updateResult(NOTE_META, new RemoteErrorData(exception), false);
                } else {
                    updateResult(TASK_FAIL_RESULT, null, false);
                }
            }
        };
        executeTask(async, getFileMetaTask);
    }

    /**
     * if note version changed, pull from remote and insert or update it in database
     */
    public void pullNoteIfNeed(final NoteMeta noteMeta, final boolean async) {
        // Same meta merge as refreshYDocMeta, but a needed download runs through pullNote instead
        // of only clearing the cache.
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
                // A download is needed unless the cached file exists and its content version has
                // reached the local meta version. Example: file present, local version 7, content
                // version 6 gives true.
                boolean needUpdateFile =
                        !(FileUtils.exist(mDataSource.getNoteCache(noteMeta.getDomain())
                                .getAbsolutePath(noteMeta.genRelativePath())) &&
                                       localNoteVersion <= mDataSource.getNoteContentVersion(noteId));

                if (newNoteVersion <= localNoteVersion
                        && (noteMeta.isMyData() || newNoteVersion != localNoteVersion || newNoteMeta.getShareStateTime() <= noteMeta.getShareStateTime())) {
                    // Here the async shortcut applies only when the cache is current; otherwise
                    // the local meta is kept and the download below still runs.
                    if (async && !needUpdateFile) {
                        updateResult(NOTE_META, null, true);
                        return;
                    }
                    newNoteMeta = noteMeta;
                } else {
                    if (noteMeta.isMoved()) {
                        //笔记有移动，使用本地数据
                        newNoteMeta.setNoteBook(noteMeta.getNoteBook());
                    }
                    // The local PosYPercent is carried into the merged meta; refreshYDocMeta does
                    // not carry it.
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
                    // A download already required by the cache check stays required; otherwise a
                    // checksum change requires one.
                    needUpdateFile = !(!needUpdateFile && TextUtils.equals(newNoteMeta.getChecksum(), noteMeta.getChecksum()));

                }
                if (needUpdateFile) {
                    // pullNote broadcasts its own result, so NOTE_META is not sent on this path.
                    pullNote(newNoteMeta, async);
                } else {
                    String path = mDataSource.getNoteCache(noteMeta.getDomain())
                            .getAbsolutePath(noteMeta.genRelativePath());
                    if (FileUtils.exist(path)) {
                        mDataSource.updateNoteContentVersion(noteId, newNoteVersion);
                    }
                    // Unlike refreshYDocMeta, this broadcast also happens for sync calls.
                    updateResult(NOTE_META, newNoteMeta, true);
                }
            }

            @Override
            protected void onFailed(Exception exception) {
                if (async) {
                    updateResult(NOTE_META, new RemoteErrorData(exception), false);
                } else {
                    updateResult(TASK_FAIL_RESULT, null, false);
                }
            }
        };
        executeTask(async, getFileMetaTask);
    }

    /**
     * pull note
     */
    public void pullNote(final NoteMeta noteMeta, final boolean async) {
        // Built first but started later: for the user's own notes in the note domain, only after
        // the note's to-dos have been pulled, whether that pull succeeds or fails.
        final GetNoteTask getFileTask = new GetNoteTask(noteMeta) {

            @Override
            public void onSucceed(Note note) {
                if (async) {
                    updateResult(DATA_TYPE_NOTE, note, true);
                }
            }

            @Override
            protected void onFailed(Exception e) {
                if (async) {
                    updateResult(DATA_TYPE_NOTE, new RemoteErrorData(e), false);
                } else {
                    updateResult(TASK_FAIL_RESULT, null, false);
                }
            }
        };

        // Only the user's own notes pull to-dos first; shared notes and other domains download at
        // once.
        if (noteMeta.getDomain() == NoteMeta.DOMAIN_NOTE && noteMeta.isMyData()) {
            PullTodoTaskManager tm =  PullTodoTaskManager.getTaskManager(mDataSource);

            IPullListener<List<TodoResource>> ln = new IPullListener<List<TodoResource>> () {

                @Override
                public void onProgress(List<TodoResource> data, int progress) {

                }

                @Override
                public void onSucceed(List<TodoResource> data) {
                    // Clean to-do metas of the note are removed and the pulled ones persisted, so
                    // to-dos deleted on the server disappear locally.
                    List<BaseResourceMeta> list = mDataSource.getResourceMetasByNoteIdAndType(noteMeta.getNoteId(), ResourceConsts.TYPE_TODO);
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

    /**
     * Blocks the caller: downloads the note and, from its success callback, every missing
     * non-to-do resource one after another; nothing is broadcast, and a failed note download
     * fetches no resources.
     */
    public void pullCompleteNote(final NoteMeta noteMeta) {
        final GetNoteTask getFileTask = new GetNoteTask(noteMeta) {
            @Override
            public void onSucceed(Note note) {
                pullNoteResources(noteMeta);
            }
        };
        getFileTask.syncExecute();
    }

    /**
     * To-do resources are skipped here; every other resource whose file is missing is downloaded
     * synchronously into its DataSource path, and a failed download is not reported.
     */
    public void pullNoteResources(NoteMeta noteMeta) {
        List<BaseResourceMeta> resources = mDataSource.getResourceMetasByNoteId(noteMeta.getNoteId());
        for (BaseResourceMeta meta : resources) {
            if (meta.getType() == ResourceConsts.TYPE_TODO) {
                continue;
            }
            if (!mDataSource.existResource(meta)) {
                String localPath = mDataSource.getResourcePath(meta);
                GetResourceTask task = new GetResourceTask(localPath, meta, 0, 0);
                task.syncExecute();
            }
        }
    }

    /**
     * Clears the encrypted flag on every encrypted notebook and note in one transaction. The lists
     * are read before it starts, and an exception skips setTransactionSuccessful, so no partial
     * change is marked successful.
     */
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

    /**
     * Recovers when the server says the upload transmission id is unknown: the stale id is cleared
     * and saved, then a new one is requested for the file size and saved on success. Returns true
     * only when a new id was stored; other errors, or a failed re-request, return false and leave
     * the id empty.
     */
    private boolean checkAndhandleIfTransmissionNotExist(BaseResourceMeta meta, long fileSize, Exception e) {
        boolean handled = true;
        if (e != null && e instanceof ServerException) {
            ServerException se = (ServerException)e;
            if (se.getErrorCode() == ServerException.ERROR_CODE.TRANSMISSION_NOT_EXIST) { // transmissionId不存在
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
        // Resumable upload in synchronous steps: get a transmission id or, when one is stored, ask
        // how much has arrived; send the remaining bytes; then register the meta. Failures of the
        // id, range and data steps return false rather than throw; only the meta step throws.
        String transmitId = meta.getTransmitId();
        YDocUploadDataTask uploadDataTask = null;
        String localFilePath = null;
        long fileSize = 0l;
        // A missing resource leaves the path null and the size 0; a missing file leaves the size
        // 0; the upload is still attempted with them.
        if (null != resource) {
            localFilePath = resource.getAbslutePath();
            File file = new File(localFilePath);
            if (file.exists()) {
                fileSize = file.length();
            } else {
                fileSize = 0l;
            }
        }
        if (TextUtils.isEmpty(transmitId)) { // 没有transmitId, 先获取transmitId
            GetYDocUploadTransmitTask getTransimitTask = new GetYDocUploadTransmitTask(fileSize, shareKey, entryId);
            transmitId = getTransimitTask.syncExecute();
            if (getTransimitTask.isSucceed() && !TextUtils.isEmpty(transmitId)) {
                // The new id is saved before any data is sent, so a later call can resume with it.
                meta.setTransmitId(transmitId);
                mDataSource.insertOrUpdateResourceMeta(meta);
                uploadDataTask = new YDocUploadDataTask(localFilePath, transmitId, shareKey, entryId, null);
            }
        } else { // 已经有transmitId，先获取上传的断点
            GetYDocUploadRangeTask getRangeTask = new GetYDocUploadRangeTask(transmitId, shareKey, entryId);
            getRangeTask.syncExecute();
            if (getRangeTask.isSucceed()) { // 获取成功，则执行上传任务
                long startPoint = getRangeTask.getRange();
                // A range of fileSize minus 1 is treated as complete, so only the meta is
                // registered. Example: a 1000-byte file with range 999 skips the data upload.
                if (startPoint == fileSize - 1) {
                	listener.onUploaded(fileSize);
                    return uploadResourceMeta(meta, transmitId, sessionId, shareKey, entryId);
                } else {
                	// Any other range resumes from startPoint, which is first reported to the
                	// listener as already uploaded.
                	listener.onUploaded(startPoint);
                    uploadDataTask = new YDocUploadDataTask(localFilePath, transmitId, startPoint, null);
                }
            } else { // 获取失败，则分析原因
                // An unknown transmission id is replaced and the whole file is sent again; other
                // range failures end with false.
                if (checkAndhandleIfTransmissionNotExist(meta, fileSize, getRangeTask.getException())) {
                    transmitId = meta.getTransmitId();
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
        return false;
    }
    
    /**
     * Uploads through the large-file task with a target id built from the resource and note ids;
     * the task is registered with the RequestManager so it can be stopped. The listener must not
     * be null, since progress is reported through it.
     */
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
                        // The transmission id is stored in the meta here, and uploadResourceMeta
                        // below reads it back, so that call must come after syncExecute.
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
        // The result is that of the meta registration, sent without share key or entry id; a
        // failed file upload returns false.
        return nosUploadResourceFileTask.isSucceed() ? uploadResourceMeta(meta, meta.getTransmitId(), sessionId, null, null) : false;
    }
    
    /**
     * Registers an uploaded file's meta: own files send the local root version and session id,
     * shared files the share key and entry id. It runs synchronously and throws on failure, so
     * whenever it returns, the value is true.
     */
    private boolean uploadResourceMeta(BaseResourceMeta meta, String transmitId, String sessionId, 
            String shareKey, String entryId) throws Exception {
        AbstractResource<? extends IResourceMeta> resource = mDataSource.getResource(meta);
        UpdateResourceMetaTask uploadResourceMetaTask;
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
        // Loads the full to-do from the database and pushes it synchronously; a failed push
        // throws.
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
        // Resources larger than MIN_SIZE use the large-file upload when it is enabled. When that
        // path is skipped or returns false, the resumable upload runs, so a failed large-file
        // upload is retried that way.
        if (yNote.isNOSEnabled()) {
            AbstractResource<? extends IResourceMeta> resource = mDataSource.getResource(meta);
            if (resource != null && resource.getLength() > MIN_SIZE) {
                result = nosUploadResource(meta, sessionId, listener);
            }
        }
        return result ? result : uploadResource(meta, sessionId, null, null, listener);
    }
    
    /**
     * Shared files use only the resumable path, with share key and entry id and no session id.
     */
    public boolean pushMySharedResource(BaseResourceMeta meta, String shareKey, String entryId,
            MultipartUploadListener listener) throws Exception{
        return uploadResource(meta, null, shareKey, entryId, listener);
    }
    
    public boolean pushHandwriteResource(BaseResourceMeta meta, String packageName, MultipartUploadListener listener)
            throws Exception {

        // Synchronous handwriting upload for the given package name; failure throws through
        // checkTaskResult.
        PutHandwriteTask putResourceTask = new PutHandwriteTask(meta, packageName, listener);
        executeTask(false, putResourceTask);
        checkTaskResult(false, putResourceTask);
        return putResourceTask.isSucceed();
    }

    public void mailShare(final NoteMeta noteMeta, String receivers, String subject, String message) {
        // Failures are wrapped in LocalErrorData and then passed on to the task's own failure
        // handling; success carries no payload.
        MailShareTask task = new MailShareTask(noteMeta, receivers, subject, message) {
            @Override
            protected void onFailed(Exception e) {
                updateResult(MAIL_SHARE, new LocalErrorData(e), false);
                L.e(this, "", e);
                super.onFailed(e);
            }

            @Override
            protected void onSucceed(Boolean result) {
                updateResult(MAIL_SHARE, null, true);
            }
        };
        executeTask(true, task);
    }

    public BaseHttpRequest<?> publishShare(NoteMeta noteMeta, final int requestCode,
            final PublishShareTask.PublishShareRequestCallback callback, ShareSchema.TO_VALUE toValue,
            SharePermissionState permParams) {
        // A missing or deleted entry returns null, and the callback is never called.
        YDocEntryMeta entryMeta = mDataSource.getYDocEntryById(noteMeta.getNoteId());
        if (entryMeta != null && !entryMeta.isDeleted()) {
            return publishShare(entryMeta, requestCode, callback, toValue, permParams);
        }
        return null;
    }

    public BaseHttpRequest<?> publishShare(final YDocEntryMeta entryMeta, final int requestCode,
            final PublishShareTask.PublishShareRequestCallback callback, ShareSchema.TO_VALUE toValue,
            SharePermissionState permParams) {
        // Publishes sharing; when the server returns an entry it is saved: a directory as a
        // notebook, a file merged with the local meta by the rules of refreshYDocMeta and
        // broadcast as SHARE_PERMISSION_UPDATE. The callback gets null on failure and the server
        // result on success, even without an entry, and the running task is returned.
        PublishShareTask task = new PublishShareTask(entryMeta, requestCode, toValue, permParams) {
            @Override
            protected void onFailed(Exception e) {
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
	                	// The local side of the merge is rebuilt from the entry passed in, not
	                	// read from the note table.
	                	NoteMeta noteMeta = entryMeta.toNoteMeta();
	                	NoteMeta newNoteMeta = result.getEntryMeta().toNoteMeta();
	                	newNoteMeta.setIsFavorite(noteMeta.getIsFavorite());
	                	int newNoteVersion = newNoteMeta.getVersion();
	                	String noteId = noteMeta.getNoteId();
	                	boolean needUpdateFile = false;
	                	// Same newer-copy test as refreshYDocMeta, written positively: a higher
	                	// version, or a shared note whose share-state time moved forward at equal
	                	// version.
	                	if ((newNoteVersion > noteMeta.getVersion()) ||
	                			(!noteMeta.isMyData() && newNoteVersion == noteMeta.getVersion() && newNoteMeta.getShareStateTime() > noteMeta.getShareStateTime())) {
	                		if (noteMeta.isMoved()) {
	                			newNoteMeta.setNoteBook(noteMeta.getNoteBook());
	                		}
	                		if (noteMeta.isMetaDirty()) {
	                			if (!TextUtils.isEmpty(noteMeta.getTitle())) {
	                				newNoteMeta.setTitle(noteMeta.getTitle());
	                			}
	                			long localModifyTime = noteMeta.getModifyTime();
	                			long remoteModifyTime = newNoteMeta.getModifyTime();
	                			localModifyTime = localModifyTime > remoteModifyTime ? localModifyTime : remoteModifyTime;
	                			newNoteMeta.setModifyTime(localModifyTime);
	                			if (TextUtils.isEmpty(newNoteMeta.getTransactionId())) {
	                				newNoteMeta.setTransactionId(noteMeta.getTransactionId());
	                			}
	                			if (!TextUtils.isEmpty(newNoteMeta.getTransactionId())) {
	                				newNoteMeta.setTransactionTime(newNoteMeta.getModifyTime());
	                			}
	                			// 标签
	                			Tag.TagAccessor ta = mDataSource.getTagAccessor();
	                			List<Tag> ts = ta.getTagsByNoteId(noteMeta.getNoteId());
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
	                			if (noteMeta.getVersion() < newNoteMeta.getVersion()) {
	                				newNoteMeta.setEncrypted(noteMeta.isEncrypted() || newNoteMeta.isEncrypted());
	                			} else {
	                				newNoteMeta.setEncrypted(noteMeta.isEncrypted());
	                				// 更换自己的皮肤
									newNoteMeta.setBackgroundId(noteMeta.getBackgroundId());
	                			}
	                			newNoteMeta.setMetaDirty(true);
	                		}
	                		mDataSource.insertOrUpdateNoteMeta(newNoteMeta);
	                		// needUpdateFile is still false here, so it ends up true exactly when
	                		// the checksums differ.
	                		if (!needUpdateFile && TextUtils.equals(newNoteMeta.getChecksum(), noteMeta.getChecksum())) {
	                			needUpdateFile = false;
	                		} else {
	                			needUpdateFile = true;
	                		}
	                	}
	                	// Unchanged content keeps the cache and raises its content version when
	                	// the file exists; changed content deletes the file, previews and content
	                	// version.
	                	if (!needUpdateFile) {
	                		if (FileUtils.exist(mDataSource.getNoteCache(noteMeta.getDomain()).getAbsolutePath(
									noteMeta.genRelativePath()))) {
	                			mDataSource.updateNoteContentVersion(noteId, newNoteVersion);
	                		}
	                		
	                	} else {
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
	                		mDataSource.removeNoteContentVersion(noteMeta.getNoteId());
	                	}
	                	// Sent even when the server copy was not newer, carrying the freshly
	                	// converted server meta.
	                	updateResult(SHARE_PERMISSION_UPDATE, newNoteMeta, true);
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
        // Group files only hand the server result to the callback; nothing is stored.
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
        // The request carries the app key, token and URL-encoded long URL; if encoding fails, null
        // is returned and the callback is never called.
        String requestUrl;
        try {
            requestUrl = String.format("https://api.weibo.com/2/short_url/shorten.json?source=%s"
                    + "&access_token=%s&url_long=%s", SinaSsoUtils.APP_KEY, accessToken, URLEncoder.encode(
                    longUrl, "UTF-8"));
            // the request url carries the access token, so only the long url is logged
            Log.d("getSinaShortUrl", longUrl);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
        
        GetSinaShortUrlTask shortUrlTask = new GetSinaShortUrlTask(requestUrl) {
            @Override
            protected void onSucceed(String result) {
                callback.onGetSinaShortUrlFinished(result);
            }

            @Override
            protected void onFailed(Exception e) {
                // Failure reaches the callback as a null short URL.
                callback.onGetSinaShortUrlFinished(null);
                L.e(this, "get sina short url failed..", e);
            }
        };

        executeTask(true, shortUrlTask);
        return shortUrlTask;
    }

    public BaseHttpRequest<?> getWqqShortUrl(String appkey, String accessToken, String openId, String longUrl,
            final GetWqqShortUrlTask.GetWqqShortUrlRequestCallback callback) {
        // Same pattern for the second short-URL service, which also needs an app key and the open
        // id.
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
                // Failure reaches the callback as a null short URL.
                callback.onWqqShortUrlFinished(null);
                L.e(this, "get wqq short url failed..", e);
            }
        };
        
        executeTask(true, shortUrlTask);
        return shortUrlTask;
    }

    public void mailSend(String receivers) {
        // Same reporting as mailShare, under MAIL_SEND.
        MailSendTask task = new MailSendTask(receivers) {
            @Override
            protected void onFailed(Exception e) {
                updateResult(MAIL_SEND, new LocalErrorData(e), false);
                L.e(this, "", e);
                super.onFailed(e);
            }
            
            @Override
            protected void onSucceed(Boolean result) {
                updateResult(MAIL_SEND, null, true);
            }
        };
        executeTask(true, task);
    }

    public void webClippig(String title, String text) {
        // Broadcasts the returned clipping data under WEB_CLIPPING; failures are wrapped in
        // LocalErrorData.
        WebClippingTask task = new WebClippingTask(title, text) {
            @Override
            protected void onFailed(Exception e) {
                updateResult(WEB_CLIPPING, new LocalErrorData(e), false);
                L.e(this, "", e);
                super.onFailed(e);
            }

            @Override
            protected void onSucceed(WebClippingData result) {
                updateResult(WEB_CLIPPING, result, true);
            }
        };
        executeTask(true, task);
    }
    
    public void pullNoteMeta(NoteMeta noteMeta) {
    	// Clears a stale content version when the local file is gone, then fetches the server meta
    	// only for positive versions; the result is broadcast without merging or saving.
    	Note note = mDataSource.getNote(noteMeta);
    	if (note == null) {
    		mDataSource.removeNoteContentVersion(noteMeta.getNoteId());
    	}
    	if (noteMeta.getVersion() > 0) {
    		pullNoteMeta(noteMeta.getNoteId(), noteMeta.getOwnerId());
    	}
    }
    
    public void saveMyShareNoteMeta(String shareKey, String fileId) {
        // Broadcasts the server entry under SAVE_MY_SHARE_NOTE_META; nothing is stored here.
        SaveMyShareFileMetaTask task = new SaveMyShareFileMetaTask(shareKey, fileId) {
            @Override
            public void onSucceed(YDocEntryMeta result) {
                updateResult(SAVE_MY_SHARE_NOTE_META, result, true);
            }
            @Override
            protected void onFailed(Exception e) {
                updateResult(SAVE_MY_SHARE_NOTE_META, new RemoteErrorData(e), false);
            }
        };
        executeTask(true, task);
    }
    
    public void pullNoteMeta(String noteId, String ownerId) {
        // Fetch by id and owner; the converted meta is broadcast as NOTE_META and not stored.
        GetFileMetaTask getFileMetaTask = new GetFileMetaTask(noteId, ownerId) {
            @Override
            public void onSucceed(YDocEntryMeta result) {
                NoteMeta newNoteMeta = result.toNoteMeta();
                updateResult(NOTE_META, newNoteMeta, true);
            }
            @Override
            protected void onFailed(Exception e) {
                updateResult(NOTE_META, new RemoteErrorData(e), false);
            }
        };
        executeTask(true, getFileMetaTask);
    }

    public void registDataListener(DataUpdateListener listener) {
        // No duplicate check: a listener registered twice receives each broadcast twice.
        synchronized (listeners) {
            listeners.add(listener);
        }
    }
	
	/**
	 * Receives pullYDocs pages: every notebook page first, then every note page, then
	 * visitFinished once. The visit methods may throw TaskCancelException, which pullYDocs lets
	 * propagate, skipping visitFinished.
	 */
	public static interface ListAllMetasVistor {
		
		public void visitNoteBookCollection(SyncData syncData) throws TaskCancelException;
		
		public void visitNoteCollection(SyncData syncData) throws TaskCancelException;
		
		public void visitFinished();
	}

    public void unregistDataListener(DataUpdateListener listener) {
        // Removes only the first matching registration.
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public void updateResult(final int dataType, final BaseData data,
                             boolean succeed, boolean async) {
        // async true means the caller is off the listeners' thread, so delivery is posted to the
        // main looper; false delivers inline on the current thread.
        if (!async) {
            updateResult(dataType, data, succeed);
        } else {
            updateResultFromThread(dataType, data, succeed);
        }
    }

    public void updateResult(int dataType, BaseData data, boolean succeed) {
        // Delivers on the calling thread while holding the listener lock, in registration order.
        synchronized (listeners) {
            for(DataUpdateListener listener : listeners) {
                // data type 2 is only delivered to the sync bar
                if (SYNC_PROGRESS == dataType) {
                    if (listener instanceof SyncbarDelegate) {
                        listener.onUpdate(dataType, data, succeed);
                    }
                } else {
                    listener.onUpdate(dataType, data, succeed);
                }
            }
        }
    }

    public void updateResultFromThread(final int dataType,
                                       final BaseData data,
                                       final boolean succeed) {
        // A new Handler on the application's main looper is created for each call, so this method
        // can be called from any thread.
        Handler handler = new Handler(YNoteApplication.getInstance().getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                updateResult(dataType, data, succeed);
            }
        });
    }

    public <T> boolean executeTask(boolean async, BaseHttpRequest<T> httpRequest) {
        // Sync mode runs the request on the calling thread and returns its success. Async mode
        // starts it, hands it to the RequestManager for stopAll and stopTask, and returns true at
        // once, before any result exists.
        boolean succeed = true;
        if (!async) {
            httpRequest.syncExecute();
            succeed = httpRequest.isSucceed();
        } else {
            httpRequest.execute();
            mManager.manageTask(httpRequest);
        }

        return succeed;
    }

    public <T> boolean executeTask(boolean async, LocalTask<?, T> task) {
        // Same contract for local background tasks.
        boolean succeed = true;
        if (!async) {
            task.syncExecute();
            succeed = task.isSucceed();
        } else {
            task.execute();
            mManager.manageTask(task);
        }

        return succeed;
    }

    public <T extends IManageableTask> void stopTask(Class<T> clazz) {
        // Delegates to the RequestManager, which only knows tasks passed to manageTask.
        mManager.stopTask(clazz);
    }

    public void checkSurveyUpdate() {
        // 86400000 ms is 24 hours, so the survey task starts only when the stored update time is
        // more than a day old; the task is neither managed nor broadcast here.
        if (yNote.getSurveyUpdateTime() < System.currentTimeMillis() - 86400000L) {
            GetSurveyUrlTask task = new GetSurveyUrlTask();
            task.execute();
        }
    }

    /**
     * Synchronous tag sync that throws on any failed request. Unless forced, it syncs only when
     * the server tag version exceeds the local_tag_version setting, which defaults to -1 so a
     * device that never synced always does. Server tags are merged into the local table, all local
     * tags uploaded, and the version returned by the upload stored with dirty_tag cleared. Returns
     * true whenever it does not throw.
     */
    public boolean syncTagSet(DataSource dataSource, boolean force) throws Exception {
        updateNoteTagIfNeed(null);

        boolean needSync = force;
        if (!force) {
            GetUserMetaTask getUserMetaTask = new GetUserMetaTask();
            UserMeta userMeta = getUserMetaTask.syncExecute();
            if (getUserMetaTask.isSucceed()) {
                needSync |= (userMeta.getTagVersion() > Configs.getInstance().getInt("local_tag_version", -1));
            } else {
                throw getUserMetaTask.getException();
            }
        }

        if (needSync) {
            GetTagTask task = new GetTagTask();
            List<Tag> serverTags = task.syncExecute();

            if (task.isSucceed()) {
                Tag.TagAccessor ta = mDataSource.getTagAccessor();

                Tag.TagResolver tr = new Tag.TagResolver(ta);
                tr.resolve(serverTags);

                List<Tag> localTags = ta.getTags();
                // With no local tags after the merge nothing is uploaded and the stored version
                // stays unchanged, so the next unforced call syncs again while the server is
                // ahead.
                if (localTags.size() > 0) {
                    SetTagTask setTask = new SetTagTask(localTags);
                    int version = setTask.syncExecute();

                    if (setTask.isSucceed()) {
                        ta.updateAllTagsSynced();
                        // write the local pref
                        Configs.getInstance()
                                .set("local_tag_version", version)
                                .set("dirty_tag", false);
                    } else {
                        throw setTask.getException();
                    }
                }
            } else {
                throw task.getException();
            }
        }
        return true;
    }

    /**
     * Writes the tags of every non-deleted note in a sync page in one transaction; null input does
     * nothing.
     */
    private void updateNoteTagIfNeed(SyncData syncData) throws Exception {
        if (syncData != null) {
            Tag.TagAccessor ta = mDataSource.getTagAccessor();
            mDataSource.beginTransaction();
            try {
                for (NoteMeta meta : syncData.getUpdatedDocs()) {
                    if (!meta.isDeleted()) {
                        ta.updateNoteTags(meta.getNoteId(), meta.getTags());
                    }
                }
                mDataSource.setTransactionSuccessful();
            } finally {
                mDataSource.endTransaction();
            }
        }
    }

    public void updateResouces(final NoteResolver.ProgressListener listener){
        // A missing root counts as version -1; equal root and list versions mean nothing changed,
        // and no request is made.
        NoteBook localRoot = mDataSource.getRootMeta();
        final int noteVersion = (localRoot == null) ? -1 : localRoot.getVersion();
        final int baseVersion = yNote.getListResourceVersion();
        if (noteVersion != baseVersion) {
            // Seven resource types are sent as one comma-separated value.
            String type = String.format("%s,%s,%s,%s,%s,%s,%s", "attachment", "todo", "other",
                    "image", "record", "handwrite", "scan");
            // small version gaps are pulled at once, large ones page by page
            if (noteVersion - baseVersion < LIMIT_NOTE_RESOURCE_NUM) {
                pullResourcesByVersion(type, baseVersion, noteVersion, listener);
            } else {
                pullResourceByPage(type, baseVersion, noteVersion, listener);
            }
        }
    }

    /**
     * Pages downward: the first request uses Integer.MAX_VALUE as cursor, later ones the last note
     * version seen. A failed request ends without saving; an empty page, a page that reaches
     * baseVersion, or a cursor of 0 saves noteVersion as the new list version.
     */
    private void pullResourceByPage(String type, final int baseVersion, int noteVersion, final NoteResolver.ProgressListener listener) {
        final ResoucePageVisitor rpv = new ResoucePageVisitor();
        rpv.baseVersion = baseVersion;
        rpv.totalSize = noteVersion - baseVersion;
        do {
            Object[] extraArgs;
            if (rpv.lastPageVersion >= 0){
                extraArgs = new Object[]{"type", type, "lastPageVersion", rpv.lastPageVersion};
            } else {
                extraArgs = new Object[]{"type", type, "lastPageVersion", Integer.MAX_VALUE};
            }
            FormPostHttpRequest<Boolean> pullMetasTask = new FormPostHttpRequest<Boolean>(NetworkUtils.getYNoteMAPI("resource", "listrawresbypages", null), extraArgs) {
                @Override
                protected Boolean handleResponse(String response) throws Exception {
                    return handleResourceJson(response, listener, rpv);
                }
                @Override
                protected void onFailed(Exception e) {
                    super.onFailed(e);
                    rpv.isFinished = true;
                    rpv.isSucceed = false;
                }

                @Override
                protected void onCancelled() {
                    super.onCancelled();
                    rpv.isFinished = true;
                    rpv.isSucceed = false;
                }
            };
            // Runs synchronously, so the response handler has updated rpv before the checks below
            // read it.
            executeTask(false, pullMetasTask);
            if (!pullMetasTask.isSucceed()) {
                return;
            }
            if (rpv.isSucceed || rpv.lastPageVersion == 0){
                yNote.setListResourceVersion(noteVersion);
                return;
            }
        } while (!rpv.isFinished);
    }

    private void pullResourcesByVersion(String type, int baseVersion, final int noteVersion, final NoteResolver.ProgressListener listener) {
        // Single request from the base version; the list version is saved inside the response
        // handler, and only when parsing succeeded.
        FormPostHttpRequest<Boolean> pullMetasTask = new FormPostHttpRequest<Boolean>(NetworkUtils.getYNoteMAPI("resource", "listrawres", null), new Object[]{"type", type, "bv", baseVersion}) {
            @Override
            protected Boolean handleResponse(String response) throws Exception {
                boolean result = handleResourceJson(response, listener, null);
                if (result) {
                    yNote.setListResourceVersion(noteVersion);
                }
                return result;
            }
        };
        executeTask(false, pullMetasTask);
    }

    /**
     * Parses a flat array where each note entry is followed by its resource entries. For a note
     * that is clean and not newer locally, its stored resource metas are collected; each listed
     * resource is updated and struck from the collection, and what remains is deleted when the
     * next note starts. Resources of skipped notes are ignored, and changed to-dos are pulled
     * after the commit.
     */
    private boolean handleResourceJson(String response, final NoteResolver.ProgressListener listener, ResoucePageVisitor rpv) throws Exception {
        JSONArray ja = new JSONArray(response);
        final int joCount = ja.length();
        // An empty page ends paging as success; without a visitor an empty array passes through
        // the normal path and returns true.
        if (joCount == 0 && rpv != null) {
            rpv.isFinished = true;
            rpv.isSucceed = true;
        } else {
            boolean needUpdate = false;
            String noteId = null;
            Map<String, BaseResourceMeta> resourceMap = new HashMap<String, BaseResourceMeta>();
            List<BaseResourceMeta> needPulledTodos = new ArrayList<BaseResourceMeta>();
            try {
                listener.extendFixTotalSize();
                mDataSource.beginTransaction();
                try {
                    for (int i = 0; i < joCount; ++i) {
                        listener.updateProgress(i + 1, joCount);
                        JSONObject jo = ja.getJSONObject(i);
                        try {
                            boolean isNote = jo.getBoolean("isnote");
                            if (isNote) {
                                // The note id is the last segment of the entry's path.
                                noteId = extractNoteId(jo.getString("p"));
                                int nv = jo.getInt("nv");
                                // A note at or below baseVersion ends paging as complete, and the
                                // rest of the page is skipped.
                                if (rpv != null && nv <= rpv.baseVersion) {
                                    rpv.isFinished = true;
                                    rpv.isSucceed = true;
                                    break;
                                } else {
                                    if (rpv != null) {
                                        // The cursor advances with each note seen, so the next
                                        // page continues below it.
                                        rpv.lastPageVersion = nv;
                                    }
                                    // A new note closes the previous one: its stored resources
                                    // that the server did not list are removed.
                                    if (resourceMap.size() > 0) {
                                        Collection<BaseResourceMeta> resources = resourceMap.values();
                                        for (BaseResourceMeta meta : resources) {
                                            meta.remove(mDataSource);
                                        }
                                        resourceMap.clear();
                                    }
                                    NoteMeta noteMeta = mDataSource.getNoteMetaById(noteId);
                                    // Dirty notes, notes unknown locally, and notes newer locally
                                    // are skipped along with their resources. Example: clean local
                                    // version 8 with entry version 9 updates; entry version 7 does
                                    // not.
                                    if (noteMeta != null && !noteMeta.isDirty() && nv >= noteMeta.getVersion()) {
                                        needUpdate = true;
                                    } else {
                                        needUpdate = false;
                                    }
                                    if (needUpdate) {
                                        ArrayList<BaseResourceMeta> existMetas = mDataSource.getResourceMetasByNoteId(noteId);
                                        for (BaseResourceMeta meta : existMetas) {
                                            resourceMap.put(meta.getResourceId(), meta);
                                        }
                                    }
                                }
                            } else {
                                if (needUpdate) {
                                    BaseResourceMeta resMeta = mDataSource.getResourceMeta(jo.getString("rid"), noteId);
                                    // The server's resource type code is mapped to the local type
                                    // before use.
                                    int resType = ResourceConsts.sTypeConverterMap.get(jo.getInt("rt"));
                                    if (resMeta == null) {
                                        // A resource not stored yet gets a fresh meta of the
                                        // mapped type.
                                        resMeta = ResourceUtils.newResourceMeta(resType);
                                    }
                                    resMeta.setDirty(false);
                                    resMeta.setNoteId(noteId);
                                    int version = jo.getInt("v");
                                    // Only a higher server version marks the file for download
                                    // again and, for to-dos, queues a content pull; the other
                                    // fields are refreshed every time.
                                    if (version > resMeta.getVersion()) {
                                        resMeta.setVersion(version);
                                        resMeta.setDownloaded(false);
                                        if (resType == ResourceConsts.TYPE_TODO) {
                                            needPulledTodos.add(resMeta);
                                        }
                                    }
                                    resMeta.setFileName(jo.getString("rn"));
                                    resMeta.setLength(jo.getInt("sz"));
                                    resMeta.setResourceId(jo.getString("rid"));
                                    // The mt value is multiplied by 1000 before storing.
                                    resMeta.setModifyTime(jo.getLong("mt") * 1000);
                                    // Image, scan image and doodle types keep the URL as their
                                    // source; every other type keeps it as the download URL.
                                    if (resType != ResourceConsts.TYPE_IMAGE && resType != ResourceConsts.TYPE_SCAN_IMAGE && resType != ResourceConsts.TYPE_DOODLE) {
                                        resMeta.setUrl(jo.getString("url"));
                                    } else {
                                        resMeta.setSrc(jo.getString("url"));
                                    }
                                    // Striking the id from the collection keeps this resource out
                                    // of the cleanup.
                                    resourceMap.remove(resMeta.getResourceId());
                                    mDataSource.insertOrUpdateResourceMeta(resMeta);
                                }
                            }
                        } catch (JSONException ex) {
                            // A malformed entry is skipped, and the rest of the page still
                            // commits.
                            L.e(this, "failed convert json to meta : ", ex);
                        }
                    }
                    // For the page's last note, leftovers are removed only above 8 KB (8 * 1024 =
                    // 8192 bytes); smaller unlisted resources stay.
                    if (resourceMap.size() > 0) {
                        Collection<BaseResourceMeta> resources = resourceMap.values();
                        for (BaseResourceMeta meta : resources) {
                            if (meta.getLength() > 8 * 1024) {
                                meta.remove(mDataSource);
                            }
                        }
                    }
                    mDataSource.setTransactionSuccessful();
                } finally {
                    mDataSource.endTransaction();
                }
                resourceMap.clear();
                // To-dos are pulled only after the commit, when their metas are stored.
                pullTodo(needPulledTodos);
                return true;
            } catch (Exception e) {
                // Any other error stops paging as failed and returns false; if it came from the
                // loop, setTransactionSuccessful was not reached.
                if (rpv != null) {
                    rpv.isFinished = true;
                    rpv.isSucceed = false;
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the text after the last slash; a path without a slash, an empty path or null gives
     * an empty string. Example: "/a/b/xyz" gives "xyz", while "xyz" gives "".
     */
    private String extractNoteId(String path){
        if (!TextUtils.isEmpty(path)){
            int i = path.lastIndexOf("/");
            if (i >= 0) {
                return path.substring(i + 1);
            }
        }
        return "";
    }

    private void pullTodo(final List<BaseResourceMeta> todos) {
        // Passes the queued to-do metas to PullTodoTaskManager with false as the second argument;
        // pulled contents are saved in one transaction, and the to-do alarms are re-initialised
        // after success and after failure.
        IPullListener<List<TodoResource>> listener = new IPullListener<List<TodoResource>>() {

            @Override
            public void onSucceed(List<TodoResource> data) {
                mDataSource.beginTransaction();
                try {
                    for(TodoResource todo : data) {
                        todo.persist(mDataSource);
                    }
                    mDataSource.setTransactionSuccessful();
                } finally {
                    mDataSource.endTransaction();
                }
                TodoService.initAlarms(yNote);
            }

            @Override
            public void onProgress(List<TodoResource> data, int progress) {
            }

            @Override
            public void onFailed(List<TodoResource> data, Exception e) {
                TodoService.initAlarms(yNote); //刷新
            }
        };
        PullTodoTaskManager.getTaskManager(mDataSource).pull(todos, false, listener);
    }

    /**
     * Synchronous two-phase pull: all directory pages, then, if any page carried a root notebook,
     * all file pages, each handed to the visitor; a page's last doc id starts the next request
     * until it is empty. A failed page throws through checkTaskResult, and visitFinished runs only
     * when both phases complete.
     */
    public void pullYDocs(int curVersion, ListAllMetasVistor visitor) throws Exception {
        PullYDocTask pullTask;
        String lastDocId = null;
        NoteBook root = null;
        do {
            pullTask = new PullYDocTask(lastDocId, curVersion, PullYDocTask.LIMIT_NUM, PullYDocTask.FILTER_DIR);
            SyncData dirData = pullTask.syncExecute();
            if (pullTask.isSucceed() && dirData != null) {
                visitor.visitNoteBookCollection(dirData);
                lastDocId = dirData.getLastDocIdIfHasNext();

                if (dirData.getRoot() != null) {
                    root = dirData.getRoot();
                }
            } else {
                lastDocId = null;
                checkTaskResult(false, pullTask);
            }
        } while (!TextUtils.isEmpty(lastDocId));

        // Without a root from any directory page no file pages are requested, but visitFinished
        // still runs.
        if (root != null) {
            lastDocId = null;
            do {
                pullTask = new PullYDocTask(lastDocId, curVersion, PullYDocTask.LIMIT_NUM, PullYDocTask.FILTER_FILES);
                SyncData syncData = pullTask.syncExecute();
                if (pullTask.isSucceed() && syncData != null) {
                    visitor.visitNoteCollection(syncData);
                    lastDocId = syncData.getLastDocIdIfHasNext();
                } else {
                    lastDocId = null;
                    checkTaskResult(false, pullTask);
                }
            } while (!TextUtils.isEmpty(lastDocId));
        }

        visitor.visitFinished();
    }

    /**
     * Pulls the user's shared-note changes page by page, saving each page and the advanced sync
     * time in one transaction; deleted notes are saved too and removed only after all pages are
     * read. A failed page throws.
     */
    public void pullShareDocs(String userId, long lastSyncShareTime) throws Exception {
        PullMyShareTask pullTask;
        boolean hasNext;
        List<NoteMeta> toDeleteMetaList = new ArrayList<NoteMeta>();
        do {
            pullTask = new PullMyShareTask(lastSyncShareTime, PullMyShareTask.LIMIT_NUM);
            ShareData shareData = pullTask.syncExecute();

            if (pullTask.isSucceed() && shareData != null) {
                List<NoteMeta> notesList = shareData.getUpdatedDocs();
                List<NoteMeta> partlyToDeleteMetaList = new ArrayList<NoteMeta>();
                mDataSource.beginTransaction();
                try {
                    for (NoteMeta meta : notesList) {
                        long metaLastUpdateTime = meta.getModifyTime();
                        // The sync time advances to the newest modification time seen, and the
                        // next page starts from it. Example: modification times 100 and 250 move
                        // it to 250.
                        if (lastSyncShareTime < metaLastUpdateTime) {
                            lastSyncShareTime = metaLastUpdateTime;
                        }

                        NoteMeta localMeta = mDataSource.getNoteMetaById(meta.getNoteId());
                        // Only valid shares are checked for local edits; any other state
                        // overwrites the local row.
                        switch (meta.getSharedState()) {
                            case ISharedInfo.SHARE_STATE_VALID: {
                                if (localMeta != null && localMeta.isDirty() && meta.isCollabEnabled() && !meta.isDeleted()) {
                                    continue;//不覆盖本地有修改的笔记
                                }
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        if (localMeta != null) {
                            // The local favorite flag is carried onto the server copy before it
                            // replaces the row.
                            meta.setIsFavorite(localMeta.getIsFavorite());
                        }
                        mDataSource.insertOrUpdateNoteMeta(meta);
                        if (meta.isDeleted()) {
                            partlyToDeleteMetaList.add(meta);
                        }
                    }
                    hasNext = shareData.hasNext();
                    mDataSource.updateSharedDocLastSyncTime(userId, lastSyncShareTime);
                    mDataSource.setTransactionSuccessful();
                    if (partlyToDeleteMetaList.size() > 0) {
                        toDeleteMetaList.addAll(partlyToDeleteMetaList);
                    }
                } finally {
                    mDataSource.endTransaction();
                }
            } else {
                hasNext = false;
                checkTaskResult(false, pullTask);
            }
        } while (hasNext);
        // Deletion waits until every page has committed.
        if (toDeleteMetaList.size() > 0) {
            for(NoteMeta meta : toDeleteMetaList) {
                mDataSource.deleteNote(meta);
            }
        }
    }

    /**
     * Saves a chat message, broadcasts it when asked, and moves the group's update time forward;
     * an unknown group is fetched synchronously on the calling thread.
     */
    public void persistGroupChatMsg(final GroupChatMsg msg, boolean notify) {
        mDataSource.insertOrUpdateGroupChatMsg(msg);
        if (notify) {
            updateResult(GROUP_CHAT_MSG, msg, true);
        }
        changeGroupUpdateTime(msg);
    }

    public void persistP2PChatMsg(P2PChatMsg msg, boolean notify) {
        mDataSource.insertOrUpdateP2PChatMsg(msg, notify);
        if (notify) {
            updateResult(P2P_CHAT_MSG, msg, true);
        }
    }

    public void changeGroupUpdateTime(final GroupChatMsg msg) {
        // The update time only moves forward to the message time. Example: group 500 and message
        // 700 give 700; message 400 keeps 500. A failed fetch of an unknown group stores nothing.
        long groupId = msg.getGroupID();
        final Group lg = mDataSource.getGroupById(groupId);
        if (lg != null) {
            if (msg.getMsgTime() > lg.getUpdateTime()) {
                lg.setUpdateTime(msg.getMsgTime());
            }
            mDataSource.insertOrUpdateGroup(lg);
        } else {
            GetGroupTask task = new GetGroupTask(groupId) {
                @Override
                protected void onSucceed(Group result) {
                    // The local row is read again in case it was stored after the first check; a
                    // stored row wins over the fetched copy.
                    Group lg = mDataSource.getGroupById(result.getGroupID());
                    if (lg != null) {
                        if (msg.getMsgTime() > lg.getUpdateTime()) {
                            lg.setUpdateTime(msg.getMsgTime());
                        }
                        mDataSource.insertOrUpdateGroup(lg);
                    } else {
                        if (msg.getMsgTime() > result.getUpdateTime()) {
                            result.setUpdateTime(msg.getMsgTime());
                        }
                        mDataSource.insertOrUpdateGroup(result);
                    }
                }
            };
            executeTask(false, task);
        }
    }

    /**
     * Synchronized on this manager, so concurrent calls cannot interleave the read and increment
     * of the unread counter, and the synchronous group fetch below runs while the lock is held. An
     * unread message increments the stored counter; an unknown group is fetched and saved with a
     * count of 1 when unread. Stored groups move their update time forward to the message time
     * before GROUP_UNREAD_MSG is broadcast.
     */
    public synchronized void updateGroupUnReadMsg(final GroupChatMsg msg, final boolean async) {
        long groupID = msg.getGroupID();
        final boolean isUnRead = mDataSource.isUnReadMsgInGroup(msg);
        final Group group;
        if (isUnRead) {
            group = mDataSource.increaseUnReadMsg(groupID);
        } else {
            group = mDataSource.getGroupById(groupID);
        }
        if (group == null) {
            GetGroupTask task = new GetGroupTask(groupID) {
                @Override
                protected void onSucceed(Group result) {
                    Group lg = mDataSource.getGroupById(result.getGroupID());
                    // A fetched group keeps the later of its own and any stored update time.
                    if (lg != null && lg.getUpdateTime() > result.getUpdateTime()) {
                        result.setUpdateTime(lg.getUpdateTime());
                    }
                    if (isUnRead) {
                        result.setUnReadMsg(1L);
                    }
                    if (lg != null) {
                        // The organisation-expired flag is taken from the stored row rather than
                        // from the server copy.
                        result.setOrgExpired(lg.isOrgExpired());
                    }
                    mDataSource.insertOrUpdateGroup(result);
                    // Delivery follows the caller's async flag: posted to the main looper or
                    // delivered inline.
                    updateResult(GROUP_UNREAD_MSG, result, true, async);
                }
            };
            executeTask(false, task);
        } else {
            if (msg.getMsgTime() > group.getUpdateTime()) {
                group.setUpdateTime(msg.getMsgTime());
            }
            mDataSource.insertOrUpdateGroup(group);
            updateResult(GROUP_UNREAD_MSG, group, true, async);
        }
    }

    /**
     * Mutable state shared by pullResourceByPage and handleResourceJson across pages: isFinished
     * ends the loop, isSucceed says it ended cleanly, lastPageVersion is the cursor (-1 until a
     * note entry is seen), and baseVersion is where paging stops.
     */
    private class ResoucePageVisitor {
        boolean isFinished = false;
        boolean isSucceed = false;
        int lastPageVersion = -1;
        int baseVersion = 0;
        int totalSize = 0;
        int finishedSize = 0;

    }

    /**
     * Like updateGroupUnReadMsg for the user's own messages: no unread count, and a fetched group
     * also takes the message time when it is later. Synchronized on this manager, with the fetch
     * inside the lock.
     */
    public synchronized void updateGroupMyMsg(final GroupChatMsg msg, final boolean async) {
        long groupId = msg.getGroupID();
        Group group = mDataSource.getGroupById(groupId);
        if (group == null) {
            GetGroupTask task = new GetGroupTask(groupId) {
                @Override
                protected void onSucceed(Group result) {
                    Group lg = mDataSource.getGroupById(result.getGroupID());
                    if (lg != null && lg.getUpdateTime() > result.getUpdateTime()) {
                        result.setUpdateTime(lg.getUpdateTime());
                    }

                    if (msg.getMsgTime() > result.getUpdateTime()) {
                        result.setUpdateTime(msg.getMsgTime());
                    }

                    if (lg != null) {
                        result.setOrgExpired(lg.isOrgExpired());
                    }
                    mDataSource.insertOrUpdateGroup(result);
                    updateResult(GROUP_MY_MSG, result, true, async);
                }
            };
            executeTask(false, task);

        } else {
            if (msg.getMsgTime() > group.getUpdateTime()) {
                group.setUpdateTime(msg.getMsgTime());
            }
            mDataSource.insertOrUpdateGroup(group);
            updateResult(GROUP_MY_MSG, group, true, async);
        }
    }

    public void clearGroupUnReadMsg(long groupId, boolean async) {
        // Broadcasts whatever group the DataSource returns after clearing, using the caller's
        // async flag.
        Group group = mDataSource.clearUnReadMsg(groupId);
        updateResult(GROUP_UNREAD_MSG, group, true, async);
    }

    public synchronized void updateP2PSessionEntry(P2PChatMsg msg) {
        // Only re-broadcasts the stored session for the message's key; nothing is written, and an
        // unknown session produces no broadcast.
        P2PSessionEntryItem session = mDataSource.getP2PSessionEntryItem(msg.getSessionKey());
        if (session != null) {
            updateResult(P2P_CHAT_SESSION_UPDATE, session, true);
        }
    }

    public void clearP2PSessionUnReadMsg(String sessionKey) {
        // Clears the session's unread count in storage and broadcasts the returned session.
        P2PSessionEntryItem session = mDataSource.clearUnReadP2PMsg(sessionKey);
        updateResult(P2P_CHAT_SESSION_UPDATE, session, true);
    }

    public void pullGroupChatMsg(long groupId, long msgId, int length, final boolean isForPush) {
        // Fetches up to length messages from msgId and stores them in
        // handleResultBeforePostIfNeed. Voice messages are stored only after their audio downloads
        // synchronously; a failed download stores the message marked not full, so it can later be
        // found among not-full messages. Broadcasts happen only for push-triggered pulls, which
        // also run async.
        ListRecentGroupChatMessageTask task = new ListRecentGroupChatMessageTask(groupId, msgId, length) {
            @Override
            protected void handleResultBeforePostIfNeed(List<GroupChatMsg> msgList) {
                if (msgList != null) {
                    for (final GroupChatMsg msg : msgList) {
                        if (msg.getType() == GroupChatMsg.TYPE_VOICE) {
                            final GroupChatMsg voiceMsg = msg;
                            GetVoiceGroupMessageTask getVoiceTask = new GetVoiceGroupMessageTask(msg) {
                                @Override
                                protected void onSucceed(File result) {
                                    mDataSource.insertOrUpdateGroupChatMsg(voiceMsg);
                                    if (isForPush) {
                                        updateResult(GROUP_CHAT_MSG, voiceMsg, true);
                                    }
                                }

                                @Override
                                protected void onFailed(Exception e) {
                                    voiceMsg.setFull(false);
                                    mDataSource.insertOrUpdateGroupChatMsg(voiceMsg);
                                }
                            };
                            executeTask(false, getVoiceTask);

                        } else {
                            mDataSource.insertOrUpdateGroupChatMsg(msg);
                            if (isForPush) {
                                updateResultFromThread(GROUP_CHAT_MSG, msg, true);
                            }
                        }

                    }
                }
            }
        };
        executeTask(isForPush, task);
    }


    public void pullP2PChatMsg(String otherUserId, long msgId, int length, final boolean isForPush) {

        // Non-voice messages are stored with the DataSource notify flag off; voice messages are
        // skipped.
        ListRecentP2PChatMessageTask task = new ListRecentP2PChatMessageTask(otherUserId, msgId, length) {
            @Override
            protected void handleResultBeforePostIfNeed(List<P2PChatMsg> msgList) {
                if (msgList != null) {
                    for (P2PChatMsg msg : msgList) {
                        if (msg.getType() != P2PChatMsg.TYPE_VOICE) {
                            mDataSource.insertOrUpdateP2PChatMsg(msg, false);
                            if (isForPush) {
                                updateResultFromThread(P2P_CHAT_MSG, msg, true);
                            }
                        }
                    }
                }
            }

        };
        executeTask(isForPush, task);
    }

    public boolean syncDownloadVoiceMsg(GroupChatMsg msg) {
        // Downloads voice audio on the calling thread and returns whether it worked; the exception
        // from checkTaskResult is caught and becomes false.
        GetVoiceGroupMessageTask getVoiceTask = new GetVoiceGroupMessageTask(msg);
        executeTask(false, getVoiceTask);
        boolean isSucceed = true;
        try {
            checkTaskResult(false, getVoiceTask);
        } catch (Exception e) {
            isSucceed = false;
        }
        isSucceed = isSucceed && getVoiceTask.isSucceed();
        return isSucceed;
    }

    public void pullNotFullGroupChatMsgs(long groupId, final boolean async) {
        // Re-fetches each not-full message of a group with a request of length 1 from its id and
        // handles it like pullGroupChatMsg. Each message is read from the cursor before its
        // request is created, and the cursor is closed in finally even if a request throws.
        Cursor cursor = mDataSource.getNotFullGroupChatMsgsCursorByGroupId(groupId);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        GroupChatMsg msg = GroupChatMsg.fromCursor(cursor);
                        ListRecentGroupChatMessageTask task = new ListRecentGroupChatMessageTask(groupId, msg.getMsgID(), 1) {
                            @Override
                            protected void handleResultBeforePostIfNeed(List<GroupChatMsg> msgList) {
                                if (msgList != null) {
                                    for (final GroupChatMsg msg : msgList) {
                                        if (msg.getType() == GroupChatMsg.TYPE_VOICE) {
                                            final GroupChatMsg voiceMsg = msg;
                                            GetVoiceGroupMessageTask getVoiceTask = new GetVoiceGroupMessageTask(msg) {
                                                @Override
                                                protected void onSucceed(File result) {
                                                    mDataSource.insertOrUpdateGroupChatMsg(voiceMsg);
                                                    if (async) {
                                                        updateResult(GROUP_CHAT_MSG, voiceMsg, true);
                                                    }
                                                }
                                            };
                                            executeTask(false, getVoiceTask);

                                        } else {
                                            mDataSource.insertOrUpdateGroupChatMsg(msg);
                                            if (async) {
                                                updateResultFromThread(GROUP_CHAT_MSG, msg, true);
                                            }
                                        }

                                    }
                                }
                            }
                        };
                        executeTask(async, task);
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }
    }

    public void updateGroupNotificationById(long time, String id, final boolean async) {
        // Stores the fetched notification and broadcasts only in async mode; failures are only
        // logged.
        GetGroupNotificationByIdTask task = new GetGroupNotificationByIdTask(time, id) {
            @Override
            protected void onSucceed(GroupNotification groupNotification) {
                mDataSource.insertOrUpdateGroupNotification(groupNotification);
                if (async) {
                    updateResult(GROUP_NOTIFICATION, groupNotification, true);
                }

            }

            @Override
            protected void onFailed(Exception e) {
                L.e(this, "updateNotificationById GetGroupNotificationByIdTask", e);
            }
        };
        executeTask(async, task);
    }

    public void persistGroupNotification(GroupNotification notification, boolean notify) {
        // Saves first, then broadcasts only when notify is set; the two methods below follow the
        // same pattern.
        mDataSource.insertOrUpdateGroupNotification(notification);
        if (notify) {
            updateResult(GROUP_NOTIFICATION, notification, true);
        }
    }

    public void persistGroupPersonalNotification(GroupPersonalNotification notification, boolean notify) {
        mDataSource.insertOrUpdateGroupPersonalNotification(notification);
        if (notify) {
            updateResult(GROUP_PERSONAL_NOTIFICATION, notification, true);
        }
    }

    public void persistGroupTaskNotification(GroupTaskNotification notification, boolean notify) {
        mDataSource.insertOrUpdateGroupTaskNotification(notification);
        if (notify) {
            updateResult(GROUP_TASK_NOTIFICATION, notification, true);
        }
    }

    public void sendGroupMsg(final GroupChatMsg msg, final boolean async, String targets, MultipartUploadListener listener) {

        // Dispatches on message type: success broadcasts the server's message and failure the
        // original one, both under GROUP_CHAT_MSG_SEND. An unlisted type sends and reports
        // nothing. Text carries the target list; voice and image carry the upload listener.
        switch (msg.getType()) {
            case GroupChatMsg.TYPE_TEXT:
                SendGroupChatTextMessageTask textTask = new SendGroupChatTextMessageTask(msg, targets) {
                    @Override
                    protected void onSucceed(GroupChatMsg result) {
                        // Text, voice and image sends record a log event with their own label;
                        // group-note sends do not.
                        mLogRecorder.umengEventLog(yNote, "TextMsg");
                        updateResult(GROUP_CHAT_MSG_SEND, result, true);
                    }

                    @Override
                    protected void onFailed(Exception e) {
                        super.onFailed(e);
                        updateResult(GROUP_CHAT_MSG_SEND, msg, false);
                    }
                };
                executeTask(async, textTask);
                break;
            case GroupChatMsg.TYPE_VOICE:
                SendGroupChatVoiceMessageTask voiceTask = new SendGroupChatVoiceMessageTask(msg, listener) {
                    @Override
                    protected void onSucceed(GroupChatMsg result) {
                        mLogRecorder.umengEventLog(yNote, "VoiceMsg");
                        updateResult(GROUP_CHAT_MSG_SEND, result, true);
                    }

                    @Override
                    protected void onFailed(Exception e) {
                        super.onFailed(e);
                        updateResult(GROUP_CHAT_MSG_SEND, msg, false);
                    }
                };
                executeTask(async, voiceTask);
                break;
            case GroupChatMsg.TYPE_IMAGE:
                SendGroupChatImageMessageTask imageTask = new SendGroupChatImageMessageTask(msg, listener) {
                    @Override
                    protected void onSucceed(GroupChatMsg result) {
                        mLogRecorder.umengEventLog(yNote, "PicMsg");
                        updateResult(GROUP_CHAT_MSG_SEND, result, true);
                    }

                    @Override
                    protected void onFailed(Exception e) {
                        super.onFailed(e);
                        updateResult(GROUP_CHAT_MSG_SEND, msg, false);
                    }
                };
                executeTask(async, imageTask);
                break;
            case GroupChatMsg.TYPE_GROUPNOTE:
                SendGroupChatGroupNoteMessageTask groupNoteTask = new SendGroupChatGroupNoteMessageTask(msg) {
                    @Override
                    protected void onSucceed(GroupChatMsg result) {
                        updateResult(GROUP_CHAT_MSG_SEND, result, true);
                    }

                    @Override
                    protected void onFailed(Exception e) {
                        super.onFailed(e);
                        updateResult(GROUP_CHAT_MSG_SEND, msg, false);
                    }
                };
                executeTask(async, groupNoteTask);
                break;
        }
    }

    public void sendP2PMsg(final P2PChatMsg msg, final boolean async, MultipartUploadListener listener) {

        // Only text and image are sent; other types do nothing. On success the outgoing message's
        // local id is copied onto the server result before P2P_CHAT_MSG_SEND is broadcast.
        switch (msg.getType()) {
            case P2PChatMsg.TYPE_TEXT:
                SendP2PChatTextMessageTask textTask = new SendP2PChatTextMessageTask(msg) {
                    @Override
                    protected void onSucceed(P2PChatMsg result) {
                        mLogRecorder.umengEventLog(yNote, "TextMsg");
                        // 更新id
                        result.setLocalMsgID(msg.getLocalMsgID());
                        updateResult(P2P_CHAT_MSG_SEND, result, true);

                    }

                    @Override
                    protected void onFailed(Exception e) {
                        super.onFailed(e);
                        updateResult(P2P_CHAT_MSG_SEND, msg, false);
                    }
                };
                executeTask(async, textTask);
                break;
            case P2PChatMsg.TYPE_IMAGE:
                SendP2PChatImageMessageTask imageTask = new SendP2PChatImageMessageTask(msg, listener) {
                    @Override
                    protected void onSucceed(P2PChatMsg result) {
                        mLogRecorder.umengEventLog(yNote, "PicMsg");
                        result.setLocalMsgID(msg.getLocalMsgID());
                        updateResult(P2P_CHAT_MSG_SEND, result, true);
                    }

                    @Override
                    protected void onFailed(Exception e) {
                        super.onFailed(e);
                        updateResult(P2P_CHAT_MSG_SEND, msg, false);
                    }
                };
                executeTask(async, imageTask);
                break;
        }
    }

    public void refreshGroup(final Group group, boolean async) {
        // A null group does nothing. The fetched group is stored on a worker thread after taking
        // the stored unread count, draft sync time, organisation-expired flag and any later stored
        // update time.
        if (group != null) {
            GetGroupTask task = new GetGroupTask(group.getGroupID()) {
                @Override
                protected void onSucceed(final Group result) {
                    super.onSucceed(result);
                    ThreadUtils.exceuteInThread(new Runnable() {
                        @Override
                        public void run() {
                            Group lg = mDataSource.getGroupById(group.getGroupID());
                            if (lg != null) {
                                result.setUnReadMsg(lg.getUnReadMsg());
                                result.setLatestSyncDraftTime(lg.getLatestSyncDraftTime());
                                result.setOrgExpired(lg.isOrgExpired());

                                if (lg.getUpdateTime() > result.getUpdateTime()) {
                                    result.setUpdateTime(lg.getUpdateTime());
                                }
                                result.setOrgExpired(lg.isOrgExpired());
                            }
                            mDataSource.insertOrUpdateGroup(result);
                            updateResultFromThread(GROUP_REFRESH, result, true);
                        }
                    });
                }

                @Override
                protected void onFailed(Exception e) {
                    super.onFailed(e);
                    updateResult(GROUP_REFRESH, new RemoteErrorData(e), false);
                }
            };
            executeTask(async, task);
        }
    }

    public void updateGroup(final Group group, int mask, boolean async) {
        if (group != null) {
            // Sends the fields selected by mask, then merges the result with the stored row as
            // refreshGroup does before saving and broadcasting GROUP_UPDATE.
            UpdateGroupTask task = new UpdateGroupTask(group, mask, null) {
                @Override
                protected void onSucceed(final Group result) {
                    super.onSucceed(result);
                    ThreadUtils.exceuteInThread(new Runnable() {
                        @Override
                        public void run() {
                            Group lg = mDataSource.getGroupById(group.getGroupID());
                            if (lg != null) {
                                result.setUnReadMsg(lg.getUnReadMsg());
                                result.setLatestSyncDraftTime(lg.getLatestSyncDraftTime());
                                result.setOrgExpired(lg.isOrgExpired());

                                if (lg.getUpdateTime() > result.getUpdateTime()) {
                                    result.setUpdateTime(lg.getUpdateTime());
                                }
                            }
                            mDataSource.insertOrUpdateGroup(result);
                            updateResultFromThread(GROUP_UPDATE, result, true);
                        }
                    });


                }

                @Override
                protected void onFailed(Exception e) {
                    super.onFailed(e);
                    updateResult(GROUP_UPDATE, new RemoteErrorData(e), false);
                }
            };
            executeTask(async, task);
        }
    }

    public void removeGroup(final Group group, boolean async) {
        // After the server removes the group, a GROUP_DELETE watch-list action is sent, the local
        // group deleted and the removal broadcast without payload, all on a worker thread.
        RemoveGroupTask task = new RemoveGroupTask(group) {
            @Override
            protected void onFailed(Exception e) {
                super.onFailed(e);
                updateResult(GROUP_REMOVED, new RemoteErrorData(e), false);
            }

            @Override
            protected void onSucceed(Boolean result) {
                super.onSucceed(result);
                ThreadUtils.exceuteInThread(new Runnable() {
                    @Override
                    public void run() {
                        WatchListActionData actionData = new WatchListActionData();
                        actionData.setActionType("GROUP_DELETE");
                        actionData.setGroupId(group.getGroupID());
                        actionData.setOpTime(System.currentTimeMillis());
                        actionData.setSubjUserId(yNote.getUserId_2());
                        WatchListUtils.sendWatchListActionDataToServer(actionData);

                        mDataSource.deleteGroup(group);
                        updateResultFromThread(GROUP_REMOVED, null, true);
                    }
                });

            }
        };
        executeTask(async, task);
    }

    public void exitGroup(final Group group, GroupMember member, boolean async) {
        // Leaves the group and, after success, deletes it locally on a worker thread.
        ExitGroupTask task = new ExitGroupTask(group) {
            @Override
            protected void onFailed(Exception e) {
                super.onFailed(e);
                updateResult(GROUP_EXIT, new RemoteErrorData(e), false);
            }

            @Override
            protected void onSucceed(Boolean result) {
                super.onSucceed(result);
                ThreadUtils.exceuteInThread(new Runnable() {
                    @Override
                    public void run() {
                        mDataSource.deleteGroup(group);
                        updateResultFromThread(GROUP_EXIT, null, true);
                    }
                });
            }
        };
        executeTask(async, task);
    }

    /**
     * When a local member row exists, only the message setting, notification mode and role are
     * taken from the server, and every other local field is kept. Without a local row, the server
     * object is stored as an accepted member, which the user's own record is.
     */
    public void refreshMyStateInGroup(final long groupId, final Object writeLock, boolean async) {
        CheckMyStateInGroupTask selfGroupTask = new CheckMyStateInGroupTask(groupId) {

            private GroupMember getLocalMember() {
                return mDataSource.getGroupMemberMetaById(YNoteApplication.getInstance().getUserId_2(), groupId);
            }

            @Override
            protected void onFailed(Exception e) {
                super.onFailed(e);
                updateResult(GROUP_MY_STATE_REFRESH, new RemoteErrorData(e), false);
            }

            @Override
            protected void onSucceed(final GroupMember result) {
                super.onSucceed(result);
                ThreadUtils.exceuteInThread(new Runnable() {
                    @Override
                    public void run() {
                        GroupMember lm = getLocalMember();
                        if (lm == null) {
                            lm = result;
                            lm.setAccepted(true);
                        } else {
                            lm.setMessageSetting(result.getMessageSetting());
                            lm.setMessageNotifiactionMode(result.getMessageNotificationMode());
                            lm.setRole(result.getRole());
                        }
                        // A caller's lock serialises this write with other member writes that use
                        // the same object; null skips locking.
                        if (writeLock != null) {
                            synchronized (writeLock) {
                                mDataSource.insertOrUpdateGroupMemberMeta(lm);
                            }
                        } else {
                            mDataSource.insertOrUpdateGroupMemberMeta(lm);
                        }
                        updateResultFromThread(GROUP_MY_STATE_REFRESH, lm, true);
                    }
                });

            }
        };
        executeTask(async, selfGroupTask);
    }

    public void pullMyStateInAllGroups(boolean async) {
        // Starts one state refresh per stored group, without a write lock.
        List<Group> groups = mDataSource.getAllGroups();
        for (Group group : groups) {
            refreshMyStateInGroup(group.getGroupID(), null, async);
        }
    }

    public void updateMyStateInGroup(GroupMember groupMember, boolean async) {
        // Sends the member's settings and only reports success or failure; the stored row is not
        // changed here.
        UpdateMyStateInGroupTask updateTask = new UpdateMyStateInGroupTask(groupMember) {

            @Override
            protected void onSucceed(Boolean result) {
                super.onSucceed(result);
                updateResult(GROUP_MY_STATE_UPDATE, null, true);
            }

            @Override
            protected void onFailed(Exception e) {
                super.onFailed(e);
                updateResult(GROUP_MY_STATE_UPDATE, new RemoteErrorData(e), false);
            }

        };
        executeTask(async, updateTask);
    }

    public boolean refreshAcceptedGroupMemberAndUser(final Group group, final Object writeLock, boolean async) {
        // Replaces the stored accepted members with the server list and refreshes their user metas
        // on a worker thread. A member-does-not-exist error clears the error and runs onSucceed
        // with an empty list, which deletes every stored accepted member. Returns the task's
        // success in sync mode and true in async mode.
        ListGroupMemberAndUserTask membersTask = new ListGroupMemberAndUserTask(group.getGroupID()) {

            @Override
            protected void onFailed(Exception e) {
                if (ServerExceptionUtils.isGroupMemberNotExist(e)) {
                    clearError();
                    onSucceed(new ArrayList());
                } else {
                    updateResult(GROUP_MEMBER_ACCEPTED_REFRESH, new RemoteErrorData(e), false);
                }
            }

            @Override
            protected void onSucceed(final List<GroupMemberViewData> result) {
                ThreadUtils.exceuteInThread(new Runnable() {
                    @Override
                    public void run() {
                        List<GroupMember> members = new ArrayList<GroupMember>();
                        List<GroupUserMeta> users = new ArrayList<GroupUserMeta>();
                        for (GroupMemberViewData data : result) {
                            members.add(data.member);
                            users.add(data.user);
                        }
                        if (writeLock != null) {
                            synchronized (writeLock) {
                                saveGroupMembers(group, members, true);
                            }
                        } else {
                            saveGroupMembers(group, members, true);
                        }
                        saveGroupUsers(users);
                        updateResultFromThread(GROUP_MEMBER_ACCEPTED_REFRESH, null, true);
                    }
                });
            }
        };
        return executeTask(async, membersTask);
    }

    public void refreshInvitedGroupMember(final Group group, final Object writeLock, boolean asyn) {
        // Same flow for invited members, saved with accepted false; a member-does-not-exist error
        // also becomes an empty list.
        ListInviteGroupMemberAndUserTask task = new ListInviteGroupMemberAndUserTask(group.getGroupID()) {

            @Override
            protected void onFailed(Exception e) {
                if (ServerExceptionUtils.isGroupMemberNotExist(e)) {
                    onSucceed(new ArrayList<GroupMemberViewData>());
                } else {
                    updateResult(GROUP_MEMBER_INVITE_REFRESH, new RemoteErrorData(e), false);
                }
            }

            @Override
            protected void onSucceed(final List<GroupMemberViewData> result) {
                ThreadUtils.exceuteInThread(new Runnable() {
                    @Override
                    public void run() {
                        List<GroupMember> members = new ArrayList<GroupMember>();
                        List<GroupUserMeta> users = new ArrayList<GroupUserMeta>();

                        for (GroupMemberViewData data : result) {
                            members.add(data.member);
                            users.add(data.user);
                        }

                        if (writeLock != null) {
                            synchronized (writeLock) {
                                saveGroupMembers(group, members, false);
                            }
                        } else {
                            saveGroupMembers(group, members, false);
                        }
                        saveGroupUsers(users);
                        updateResultFromThread(GROUP_MEMBER_INVITE_REFRESH, null, true);
                    }
                });


            }
        };
        executeTask(asyn, task);
    }

    private void saveGroupMembers(Group group, List<GroupMember> members, boolean isAccepted) {
        // Replaces the stored members of one acceptance state. For the current user the stored
        // message setting and notification mode are copied onto the server copy; then every stored
        // row of that state is deleted and the server list inserted in one transaction with the
        // accepted flag set. Errors are logged and swallowed.
        try {
            //将成员转换为map
            List<GroupMember> localMembers = mDataSource.getAllGroupMemberByGroupId(group.getGroupID(), isAccepted);
            if (localMembers != null && localMembers.size() > 0) {
                HashMap<String, GroupMember> map = new HashMap<String, GroupMember>();
                for (GroupMember member : localMembers) {
                    map.put(member.getUserID(), member);
                }
                //比较本地和服务器的成员信息：
                for (GroupMember member : members) {
                    if (map.containsKey(member.getUserID())) {
                        GroupMember lm = map.get(member.getUserID());

                        if (member.getUserID().equals(yNote.getUserId_2())) {
                            //如果是自己，保留本地的消息设置
                            member.setMessageSetting(lm.getMessageSetting());
                            member.setMessageNotifiactionMode(lm.getMessageNotificationMode());
                        }
                    }
                }

                mDataSource.deleteAllGroupMemberMetaByGroupId(group.getGroupID(), isAccepted);
            }

            // An empty server list inserts nothing, leaving that state empty after the delete
            // above.
            if (members != null && members.size() > 0) {
                mDataSource.beginTransaction();
                try {
                    for (GroupMember member : members) {
                        member.setAccepted(isAccepted);
                        mDataSource.insertOrUpdateGroupMemberMeta(member);
                    }

                    mDataSource.setTransactionSuccessful();
                } finally {
                    mDataSource.endTransaction();
                }
            }
        } catch (Exception e) {
            L.e(this, e);
        }
    }

    private void saveGroupUsers(List<GroupUserMeta> users) {
        // Refreshes each user meta inside one transaction; an exception is logged and the
        // transaction ends without success.
        mDataSource.beginTransaction();
        try {
            for (int i = 0;i < users.size();i++) {
                GroupUserMeta user = users.get(i);
                GroupUserMeta.refreshGroupUserMeta(user);
            }

            mDataSource.setTransactionSuccessful();
        } catch (Exception e) {
            L.e(this, e);
        } finally {
            mDataSource.endTransaction();
        }
    }

    public void removeGroupMember(final GroupMember member, boolean asyn) {
        // On success the member row is deleted and the stored member count lowered by one on a
        // worker thread; an error there is logged and nothing is broadcast.
        RemoveGroupMemberTask task = new RemoveGroupMemberTask(member.getGroupID(), member.getUserID()) {
            @Override
            protected void onFailed(Exception e) {
                super.onFailed(e);
                updateResult(GROUP_MEMBER_REMOVED, new RemoteErrorData(e), false);
            }

            @Override
            protected void onSucceed(Boolean result) {
                super.onSucceed(result);
                ThreadUtils.exceuteInThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mDataSource.deleteGroupMemberMeta(member);
                            Group group = mDataSource.getGroupById(member.getGroupID());
                            if (group != null) {
                                group.setMemberCount(group.getMemberCount() - 1);
                                mDataSource.insertOrUpdateGroup(group);
                            }
                            updateResultFromThread(GROUP_MEMBER_REMOVED, member, true);
                        } catch (Exception e) {
                            e.printStackTrace();
                            L.e(e, "delete group member meta failed");
                        }
                    }
                });

            }


        };
        executeTask(asyn, task);
    }

    public void refreshGroupUserMeta(GroupUserMeta userMeta, boolean asyn) {
        String userId = userMeta.getUserID();
        // The current user goes through the own-info request, others through the other-user
        // request; both save with GroupUserMeta.refreshGroupUserMeta on a worker thread and
        // broadcast GROUP_USER_REFRESH.
        if (userId.equals(YNoteApplication.getInstance().getUserId_2())) {
            CheckMyInfoTask checkMyInfoTask = new CheckMyInfoTask(true) {
                @Override
                protected void onSucceed(final GroupUserMeta result) {
                    super.onSucceed(result);
                    ThreadUtils.exceuteInThread(new Runnable() {
                        @Override
                        public void run() {
                            GroupUserMeta.refreshGroupUserMeta(result);
                            updateResultFromThread(GROUP_USER_REFRESH, result, true);
                        }
                    });

                }

                @Override
                protected void onFailed(Exception e) {
                    super.onFailed(e);
                    updateResult(GROUP_USER_REFRESH, new RemoteErrorData(e), false);
                }
            };
            executeTask(asyn, checkMyInfoTask);
        } else {
            CheckOtherUserInfoTask checkOtherUserTask = new CheckOtherUserInfoTask(userId) {
                @Override
                protected void onSucceed(final GroupUserMeta result) {
                    ThreadUtils.exceuteInThread(new Runnable() {
                        @Override
                        public void run() {
                            GroupUserMeta.refreshGroupUserMeta(result);
                            updateResultFromThread(GROUP_USER_REFRESH, result, true);
                        }
                    });
                }

                @Override
                protected void onFailed(Exception e) {
                    updateResult(GROUP_USER_REFRESH, new RemoteErrorData(e), false);
                }
            };
            executeTask(asyn, checkOtherUserTask);
        }
    }

    /**
     * 刷新部门/组织信息
     *
     * @param mGroupOrgDeptInfo
     * @param asyn
     */
    public void refreshGroupOrgDeptInfo(final GroupOrgDeptInfo mGroupOrgDeptInfo, boolean asyn) {
        String userId = mGroupOrgDeptInfo.getUserId();
        // The stored getLut value is sent with the user id; a null result stores and broadcasts
        // nothing.
        long lut = mGroupOrgDeptInfo.getLut();
        GetOrgDeptInfoTask getOrgDeptInfoTask = new GetOrgDeptInfoTask(userId, lut) {

            @Override
            protected void onSucceed(final GroupOrgDeptInfo result) {
                super.onSucceed(result);
                ThreadUtils.exceuteInThread(new Runnable() {
                    @Override
                    public void run() {
                        if (result != null) {
                            GroupOrgDeptInfo.refreshOrgDeptInfo(result);
                            GroupOrgDeptInfo newResult = GroupOrgDeptInfo.getGroupOrgDeptInfo(result);
                            updateResultFromThread(GROUP_ORG_DEPT_REFRESH, newResult, true);
                        }
                    }
                });

            }

            @Override
            protected void onFailed(Exception e) {
                super.onFailed(e);
                updateResult(GROUP_ORG_DEPT_REFRESH, new RemoteErrorData(e), false);
            }
        };
        executeTask(asyn, getOrgDeptInfoTask);
    }

    public void updateUserAliasName(final GroupUserMeta userMeta, boolean asyn) {
        // An empty alias deletes it on the server and any other value sets it; both store the
        // returned user meta and broadcast GROUP_USER_UPDATE, but only the update path reports
        // failure.
        if (TextUtils.isEmpty(userMeta.getAliasName())) {

            DeleteGroupUserAliasTask deleteTask = new DeleteGroupUserAliasTask(userMeta) {
                @Override
                protected void onSucceed(final GroupUserMeta result) {
                    ThreadUtils.exceuteInThread(new Runnable() {
                        @Override
                        public void run() {
                            mDataSource.insertOrUpdateGroupUserMeta(result);
                            updateResultFromThread(GROUP_USER_UPDATE, result, true);
                        }
                    });
                }
            };
            executeTask(asyn, deleteTask);
        } else {
            UpdateGroupUserAliasTask updateTask = new UpdateGroupUserAliasTask(userMeta) {
                @Override
                protected void onSucceed(final GroupUserMeta result) {
                    ThreadUtils.exceuteInThread(new Runnable() {
                        @Override
                        public void run() {
                            mDataSource.insertOrUpdateGroupUserMeta(result);
                            updateResultFromThread(GROUP_USER_UPDATE, result, true);
                        }
                    });
                }

                @Override
                protected void onFailed(Exception e) {
                    updateResult(GROUP_USER_UPDATE, new RemoteErrorData(e), false);
                }
            };
            executeTask(asyn, updateTask);
        }
    }

    public void updateMyInfo(final GroupUserMeta userMeta, int dataMask, boolean asyn) {
        // Sends the fields chosen by dataMask and stores the server's user meta on a worker
        // thread.
        UpdateMyInfoTask task = new UpdateMyInfoTask(userMeta, dataMask, null) {
            @Override
            protected void onFailed(Exception e) {
                super.onFailed(e);
                updateResult(GROUP_USER_UPDATE, new RemoteErrorData(e), false);
            }

            @Override
            protected void onSucceed(final GroupUserMeta result) {
                super.onSucceed(result);
                ThreadUtils.exceuteInThread(new Runnable() {
                    @Override
                    public void run() {
                        mDataSource.insertOrUpdateGroupUserMeta(result);
                        updateResultFromThread(GROUP_USER_UPDATE, result, true);
                    }
                });

            }
        };
        executeTask(asyn, task);
    }

    public void updateMyRealInfo(final GroupUserMeta userMeta, int dataMask, boolean asyn) {
        // Same flow as updateMyInfo, broadcast under GROUP_USER_REAL_INFO_UPDATE.
        UpdateMyRealInfoTask task = new UpdateMyRealInfoTask(userMeta, dataMask) {
            @Override
            protected void onFailed(Exception e) {
                super.onFailed(e);
                updateResult(GROUP_USER_REAL_INFO_UPDATE, new RemoteErrorData(e), false);
            }

            @Override
            protected void onSucceed(final GroupUserMeta result) {
                super.onSucceed(result);
                ThreadUtils.exceuteInThread(new Runnable() {
                    @Override
                    public void run() {
                        mDataSource.insertOrUpdateGroupUserMeta(result);
                        updateResultFromThread(GROUP_USER_REAL_INFO_UPDATE, result, true);
                    }
                });

            }
        };
        executeTask(asyn, task);
    }

    public void refreshP2PChatSessions(boolean asyn) {
        // Run directly, not through executeTask, so the async task is not registered with the
        // RequestManager; listeners get only the outcome flag.
        SyncRecentP2PMessageTask syncTask = new SyncRecentP2PMessageTask() {

            @Override
            protected void onSucceed(Boolean result) {
                updateResult(P2P_CHAT_SESSION_UPDATE, null, true);
            }

            @Override
            protected void onFailed(Exception e) {
                updateResult(P2P_CHAT_SESSION_UPDATE, null, false);
            }
        };
        if (asyn) {
            syncTask.execute();
        } else {
            syncTask.syncExecute();
        }
    }

    public void asyncCheckGroupNotifications() {
        // Three independent requests for group, personal and task notifications; each result goes
        // to the matching notify method of PushMsgParserService, and failures are silent.
        ListGroupNotificationTask groupNotificationTask = new ListGroupNotificationTask(-1, null, 1) {
            @Override
            protected void onSucceed(List<GroupNotification> result) {
                for (GroupNotification notification : result) {
                    PushMsgParserService.notifyNewGroupNotification(yNote, notification);
                }
            }
        };
        executeTask(true, groupNotificationTask);

        ListGroupPersonalNotificationTask personalNotificationTask = new ListGroupPersonalNotificationTask(-1, null, 1) {
            @Override
            protected void onSucceed(List<GroupPersonalNotification> result) {
                for (GroupPersonalNotification notification : result) {
                    PushMsgParserService.notifyNewGroupPersonalNotification(yNote, notification);
                }
            }
        };
        executeTask(true, personalNotificationTask);

        ListRecentGroupTaskNotificationTask taskNotificationTask = new ListRecentGroupTaskNotificationTask(-1, 1) {
            @Override
            protected void onSucceed(List<GroupTaskNotification> result) {
                for (GroupTaskNotification notification : result) {
                    PushMsgParserService.notifyNewGroupTaskNotification(yNote, notification);
                }
            }
        };
        executeTask(true, taskNotificationTask);
    }

    public void refreshAllOrgGroupInfo(final boolean asyn) {
        // Background refresh of organisations and groups: replace the stored organisations,
        // re-list groups while keeping stored unread counts, draft times and newer update times,
        // set each group's expired flag, pull task data for organisation groups, store new last
        // messages with notifications, replace the stored groups, then refresh the user's state in
        // each group.
        LocalTask<Void, Boolean> task = new LocalTask<Void, Boolean>() {
            @Override
            protected Boolean onExecute() throws Exception {
                if (!YNoteApplication.getInstance().isNetworkAvailable()) {
                    // Offline, nothing is fetched and null is returned.
                    return null;
                }
                List<Organization> orgList = new ListOrgTask().syncExecute();
                HashSet<Long> idSet = new HashSet<Long>();
                // Organisations are written in one transaction; an error there is printed and the
                // transaction ends without success.
                if (orgList != null) {
                    mDataSource.beginTransaction();
                    try {
                        for (Organization org : orgList) {
                            mDataSource.insertOrUpdateOrganization(org);
                            idSet.add(org.getId());
                        }
                        mDataSource.setTransactionSuccessful();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        mDataSource.endTransaction();
                    }
                }
                //删除单个组织
                List<Organization> orgs = mDataSource.getAllOrgs();
                // Stored organisations missing from the server list are deleted; a null list
                // deletes them all.
                if (orgList != null) {
                    for (Organization org : orgs) {
                        if (!idSet.contains(org.getId())) {
                            mDataSource.deleteOrganization(org);
                        }
                    }
                } else {
                    for (Organization org : orgs) {
                        mDataSource.deleteOrganization(org);
                    }
                }
                List<Group> groups = new ListGroupTask().syncExecute();
                if (groups != null) {
                    for (Group group : groups) {
                        Group localGroup = mDataSource.getGroupById(group.getGroupID());
                        if (localGroup != null) {
                            group.setUnReadMsg(localGroup.getUnReadMsg());
                            group.setLatestSyncDraftTime(localGroup.getLatestSyncDraftTime());
                            // A newer stored update time is kept, together with the stored photo
                            // when there is one.
                            if (localGroup.getUpdateTime() > group.getUpdateTime()) {
                                group.setUpdateTime(localGroup.getUpdateTime());
                                if (!TextUtils.isEmpty(localGroup.getPhoto())) {
                                    group.setPhoto(localGroup.getPhoto());
                                }
                            }
                        }
                        // Each group takes its expired flag from its organisation in the fresh
                        // list.
                        if (orgList != null) {
                            for (Organization org : orgList) {
                                if (org.getId() == group.getOrgId()) {
                                    group.setOrgExpired(org.isExpired());
                                    break;
                                }
                            }
                        }

                        // Organisation groups also pull their task lists and tasks in the
                        // background.
                        if (group.isOrgGroup()) {
                            pullGtasklistAndGtask(group.getGroupID());
                        }
                    }
                    List<GroupChatMsg> lastMsgs = new GetGroupLastMessageTask().syncExecute();
                    if (lastMsgs != null) {
                        mDataSource.beginTransaction();
                        try {
                            for (GroupChatMsg msg : lastMsgs) {
                                // A message is notified only when it was not stored before and the
                                // insert succeeded.
                                if (!mDataSource.hasGroupChatMsg(msg.getGroupID(), msg.getMsgID()) &&
                                        mDataSource.insertOrUpdateGroupChatMsg(msg)) {
                                    //自己发的消息不用提醒
                                    if (!yNote.getUserId_2().equals(msg.getUser().getUserID()))
                                        PushMsgParserService.notifyGroupChatMsg(yNote, msg);
                                }
                            }
                            mDataSource.setTransactionSuccessful();
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            mDataSource.endTransaction();
                        }
                    }
                    mDataSource.beginTransaction();
                    try {
                        // Stored groups are cleared with deleteAllGroup(false) and the server list
                        // inserted in the same transaction, so groups missing from the server list
                        // are dropped.
                        mDataSource.deleteAllGroup(false);
                        for (Group group : groups) {
                            mDataSource.insertOrUpdateGroup(group);
                        }
                        mDataSource.setTransactionSuccessful();
                    } finally {
                        mDataSource.endTransaction();
                    }
                }
                // Uses the groups now stored and the caller's async flag.
                pullMyStateInAllGroups(asyn);
                return true;
            }

            @Override
            protected void onFailed(Exception e) {
                updateResult(GROUP_ALL_REFRESH, null, false);
            }

            @Override
            protected void onSucceed(Boolean result) {
                updateResult(GROUP_ALL_REFRESH, null, true);
            }
        };
        executeTask(asyn, task);
    }

    public void pullGtasklistAndGtask(final long groupId) {
        // Replaces a group's task lists and tasks in two separate transactions; each table is
        // cleared only when its list came back non-null, and the result is true if either was
        // stored.
        LocalTask<Void, Boolean> innerTask = new LocalTask<Void, Boolean>() {

            @Override
            protected void onSucceed(Boolean result) {
                updateResult(GTASKLIST_AND_LIST_UPDATE, null, result);
            }

            @Override
            protected void onFailed(Exception e) {
                updateResult(GTASKLIST_AND_LIST_UPDATE, null, false);
            }

            @Override
            protected Boolean onExecute() throws Exception {
                List<GtasklistMeta> gtlList = new ListGtasklistTask(groupId).syncExecute();
                List<GtaskMeta> gtList = ListGtasksTask.newListInGtasklistTask(groupId, -1).syncExecute();
                boolean result = false;
                DataSource datasource = YNoteApplication.getInstance().getDataSource();
                if (gtlList != null) {
                    datasource.beginTransaction();
                    try {
                        datasource.clearGtasklistMetaInGroup(groupId);
                        for (GtasklistMeta meta : gtlList) {
                            datasource.insertOrUpdateGtasklistMeta(meta);
                        }
                        datasource.setTransactionSuccessful();
                        result = true;
                    } finally {
                        datasource.endTransaction();
                    }
                }
                if (gtList != null) {
                    datasource.beginTransaction();
                    try {
                        datasource.clearGtaskMetaInGroup(groupId);
                        for (GtaskMeta meta : gtList) {
                            datasource.insertOrUpdateGtaskMeta(meta);
                        }
                        datasource.setTransactionSuccessful();
                        result = true;
                    } finally {
                        datasource.endTransaction();
                    }
                }
                return result;
            }
        };
        executeTask(true, innerTask);
    }

    public void pullMyGtasks() {
        // Replaces the tasks stored for the current user with the server list after a successful
        // request; a null list still deletes them.
        LocalTask<Void, Boolean> innerTask = new LocalTask<Void, Boolean>() {

            @Override
            protected void onSucceed(Boolean result) {
                updateResult(MY_GTASK_UPDATE, null, result);
            }

            @Override
            protected void onFailed(Exception e) {
                updateResult(MY_GTASK_UPDATE, null, false);
            }

            @Override
            protected Boolean onExecute() throws Exception {
                ListMyGtasksTask task = new ListMyGtasksTask();
                List<GtaskMeta> list = task.syncExecute();
                boolean result = false;
                if (task.isSucceed()) {
                    YNoteApplication ynote = YNoteApplication.getInstance();
                    DataSource datasource = ynote.getDataSource();
                    datasource.beginTransaction();
                    try {
                        datasource.deleteGtaskByUser(ynote.getUserId_2());
                        if (list != null) {
                            for (GtaskMeta meta : list) {
                                datasource.insertOrUpdateGtaskMeta(meta);
                            }
                        }
                        datasource.setTransactionSuccessful();
                        result = true;
                    } finally {
                        datasource.endTransaction();
                    }
                }
                return result;
            }
        };
        executeTask(true, innerTask);
    }

    public void pullGtask(final long groupId, final long gtaskId) {
        // Async wrapper around pullGtaskSync; GTASK_UPDATE carries the meta, which is null when
        // the task was removed.
        LocalTask<Void, GtaskMeta> innerTask = new LocalTask<Void, GtaskMeta>() {

            @Override
            protected GtaskMeta onExecute() throws Exception {
                return pullGtaskSync(groupId, gtaskId);
            }

            @Override
            protected void onFailed(Exception e) {
                updateResult(GTASK_UPDATE, null, false);
            }

            @Override
            protected void onSucceed(GtaskMeta result) {
                updateResult(GTASK_UPDATE, result, true);
            }
        };
        executeTask(true, innerTask);
    }

    public GtaskMeta pullGtaskSync(long groupId, long gtaskId) {
        // After a successful request a non-null meta is stored and a null one deletes the local
        // task; a failed request changes nothing. The meta is returned either way.
        PullGtaskTask task = PullGtaskTask.newPullGtaskTask(groupId, gtaskId);
        GtaskMeta meta = task.syncExecute();
        if (task.isSucceed()) {
            DataSource datasource = YNoteApplication.getInstance().getDataSource();
            if (meta != null) {
                datasource.insertOrUpdateGtaskMeta(meta);
            } else {
                datasource.deleteGtaskMeta(groupId, gtaskId);
            }
        }
        return meta;
    }

    private void pullGtasklist(final long groupId, final long gtasklistId) {
        // Refreshes one task list after a task was created, deleted or moved, broadcasting
        // GTASK_LIST_UPDATE without payload.
        LocalTask<Void, GtasklistMeta> innerTask = new LocalTask<Void, GtasklistMeta>() {

            @Override
            protected GtasklistMeta onExecute() throws Exception {
                PullGtasklistTask task = PullGtasklistTask.newPullGtasklistTask(groupId, gtasklistId);
                GtasklistMeta meta = task.syncExecute();
                mDataSource.insertOrUpdateGtasklistMeta(meta);
                return meta;
            }

            @Override
            protected void onFailed(Exception e) {
                updateResult(GTASK_LIST_UPDATE, null, false);
            }

            @Override
            protected void onSucceed(GtasklistMeta result) {
                updateResult(GTASK_LIST_UPDATE, null, true);
            }
        };
        executeTask(true, innerTask);
    }

    public void pullGtasklistWithGtask(final long groupId, final long gtasklistId) {
        // Async wrapper around pullGtasklistSync; the broadcast flag does not depend on the value
        // it returns.
        LocalTask<Void, Boolean> innerTask = new LocalTask<Void, Boolean>() {

            @Override
            protected Boolean onExecute() throws Exception {
                return pullGtasklistSync(groupId, gtasklistId);
            }

            @Override
            protected void onFailed(Exception e) {
                updateResult(GTASK_LIST_SYNC, null, false);
            }

            @Override
            protected void onSucceed(Boolean result) {
                updateResult(GTASK_LIST_SYNC, null, true);
            }
        };
        executeTask(true, innerTask);
    }

    public boolean pullGtasklistSync(long groupId, long gtasklistId) {
        // On success with a list, the list and its tasks are saved in one transaction and true is
        // returned; a null list deletes the list and its tasks and returns false; a failed request
        // returns false with no change.
        PullGtasklistTask task = PullGtasklistTask.newPullGtasklistTask(groupId, gtasklistId);
        GtasklistMeta meta = task.syncExecute();
        boolean result = false;
        if (task.isSucceed()) {
            if (meta != null) {
                List<GtaskMeta> list = ListGtasksTask.newListInGtasklistTask(groupId, gtasklistId).syncExecute();
                mDataSource.beginTransaction();
                try {
                    mDataSource.insertOrUpdateGtasklistMeta(meta);
                    if (list != null) {
                        for (GtaskMeta gtaskMeta : list) {
                            mDataSource.insertOrUpdateGtaskMeta(gtaskMeta);
                        }
                    }
                    result = true;
                    mDataSource.setTransactionSuccessful();
                } finally {
                    mDataSource.endTransaction();
                }
            } else {
                mDataSource.deleteGtasklistMeta(groupId, gtasklistId);
                mDataSource.deleteGtaskMetaByList(groupId, gtasklistId);
                result = false;
            }
        }
        return result;
    }

    public void pullAllGtaskComments(final long groupId, final long taskId) {
        // Pages comments 20 at a time with the stored latest comment id as cursor, stopping on
        // failure, an empty page, or a page whose first id equals the cursor; then the task's
        // stored comments are replaced with all collected ones.
        LocalTask<Void, Boolean> innerTask = new LocalTask<Void, Boolean>() {

            @Override
            protected void onSucceed(Boolean result) {
                updateResult(GTASK_COMMENT_UPDATE, null, result);
            }

            @Override
            protected void onFailed(Exception e) {
                updateResult(GTASK_COMMENT_UPDATE, null, false);
            }

            @Override
            protected Boolean onExecute() throws Exception {
                long lastId = 0;
                List<GtaskComment> allCommentList = new ArrayList<GtaskComment>();
                while (true){
                    PullRecentGtaskCommentsTask task = new PullRecentGtaskCommentsTask(groupId, taskId, lastId, 20);
                    List<GtaskComment> list = task.syncExecute();
                    if (!task.isSucceed() || list == null || list.size() <= 0 || list.get(0).getId() == lastId) {
                        break;
                    }
                    for (GtaskComment comment : list) {
                        allCommentList.add(comment);
                    }
                    // The cursor is read back from storage after recording the page's first
                    // comment, so it depends on what the DataSource keeps as latest.
                    mDataSource.updateOrInsertLatestCommentIdForSync(list.get(0));

                    lastId = mDataSource.getLatestCommentIdForSync(groupId ,taskId);

                }
                //更新数据库
                mDataSource.beginTransaction();
                mDataSource.deleteGtaskCommentByTaskId(groupId, taskId);
                for (GtaskComment comment : allCommentList) {
                    mDataSource.insertOrUpdateGtaskComment(comment);
                }

                mDataSource.setTransactionSuccessful();
                mDataSource.endTransaction();
                return true;
            }
        };
        executeTask(true, innerTask);
    }

    public void pushGtaskFinishStatusUpdate(final long groupId, final long taskId, final boolean isFinished) {
        // Builds a finish-status update and runs it through pushGtaskUpdate.
        UpdateGtaskTask task = UpdateGtaskTask.newUpdateFinishStatusTask(groupId, taskId, isFinished);
        pushGtaskUpdate(task);
    }

    public void pushGtaskExpectFinishTimeUpdate(final long groupId, final long taskId, final long date) {
        // Builds an expected-finish-time update and runs it through pushGtaskUpdate.
        UpdateGtaskTask task = UpdateGtaskTask.newUpdateTime(groupId, taskId, date);
        pushGtaskUpdate(task);
    }

    private void pushGtaskUpdate(final UpdateGtaskTask task) {
        // Runs the prepared update in the background, stores a non-null result, and broadcasts
        // GTASK_UPDATE with success meaning a meta came back.
        LocalTask<Void, GtaskMeta> innerTask = new LocalTask<Void, GtaskMeta>() {

            @Override
            protected void onSucceed(GtaskMeta meta) {
                updateResult(GTASK_UPDATE, meta, meta != null);
            }

            @Override
            protected void onFailed(Exception e) {
                updateResult(GTASK_UPDATE, null, false);
            }

            @Override
            protected GtaskMeta onExecute() throws Exception {
                GtaskMeta meta = task.syncExecute();
                if (meta != null) {
                    DataSource data = YNoteApplication.getInstance().getDataSource();
                    data.insertOrUpdateGtaskMeta(meta);
                }
                return meta;
            }
        };
        executeTask(true, innerTask);
    }

    public void pushGtasklistRenameUpdate(final long groupId, final long gtasklistId, final String newTitle) {
        // Builds a rename request and runs it through pushGtasklistUpdate.
        UpdateGtasklistTask task = UpdateGtasklistTask.newRenameGtasklistTask(groupId, gtasklistId, newTitle);
        pushGtasklistUpdate(task);
    }

    private void pushGtasklistUpdate(final UpdateGtasklistTask task) {
        // Background run of a list update; a non-null result is stored, and success means a meta
        // came back.
        LocalTask<Void, GtasklistMeta> innerTask = new LocalTask<Void, GtasklistMeta>() {

            @Override
            protected void onSucceed(GtasklistMeta meta) {
                updateResult(GTASK_LIST_UPDATE_MAUNUL, meta, meta != null);
            }

            @Override
            protected void onFailed(Exception e) {
                updateResult(GTASK_LIST_UPDATE_MAUNUL, null, false);
            }

            @Override
            protected GtasklistMeta onExecute() throws Exception {
                GtasklistMeta meta = task.syncExecute();
                if (meta != null) {
                    mDataSource.insertOrUpdateGtasklistMeta(meta);
                }
                return meta;
            }
        };
        executeTask(true, innerTask);
    }

    public void pushGtaskComment(final GtaskComment comment, final String at) {
        // Sends the comment with the mention list and stores the server copy; a failed request
        // returns null instead of throwing.
        LocalTask<Void, GtaskComment> innerTask = new LocalTask<Void, GtaskComment>() {

            @Override
            protected void onSucceed(GtaskComment result) {
                updateResult(GTASK_COMMENT_SEND, result, true);
            }

            @Override
            protected void onFailed(Exception e) {
                updateResult(GTASK_COMMENT_SEND, null, false);
            }

            @Override
            protected GtaskComment onExecute() throws Exception {
                SendGtaskCommentTask task = new SendGtaskCommentTask(comment, at);
                GtaskComment comment = task.syncExecute();
                if (task.isSucceed() && comment != null) {
                    DataSource dataSource = YNoteApplication.getInstance().getDataSource();
                    dataSource.insertOrUpdateGtaskComment(comment);
                } else {
                    comment = null;
                }
                return comment;
            }
        };
        executeTask(true, innerTask);
    }

    public void createGtask(final GtaskMeta.GtaskBuilder builder) {
        // On success the containing list is re-pulled; on a server error the broadcast carries the
        // error code and the builder's list id as extra data; other failures carry a null payload.
        CreateGtaskTask task = new CreateGtaskTask(builder) {

            @Override
            protected void onSucceed(GtaskMeta result) {
                pullGtasklist(result.getGroupId(), result.getTasklistId());
                updateResult(GTASK_CREATE, result, true);
            }

            @Override
            protected void onFailed(Exception e) {
                RemoteErrorData error = null;
                if (e instanceof ServerException) {
                    ServerException serverException = (ServerException)e;
                    error = new RemoteErrorData(serverException);
                    error.setErrorType(serverException.getErrorCode());
                    error.setExtraData(builder.getGtasklistId());
                }
                updateResult(GTASK_CREATE, error, false);
            }

        };
        executeTask(true, task);
    }

    public void createGtasklist(final long groupId, final String title) {
        // Public overload without a description.
        createGtasklist(groupId, title, null);
    }

    private void createGtasklist(final long groupId, final String title, final String desc) {
        // Server errors carry their code; other failures carry a null payload.
        CreateGtasklistTask task = new CreateGtasklistTask(groupId, title, desc) {

            @Override
            protected void onSucceed(GtasklistMeta result) {
                updateResult(GTASK_LIST_CREATE, result, true);
            }

            @Override
            protected void onFailed(Exception e) {
                RemoteErrorData error = null;
                if (e instanceof ServerException) {
                    ServerException serverException = (ServerException)e;
                    error = new RemoteErrorData(serverException);
                    error.setErrorType(serverException.getErrorCode());
                }
                updateResult(GTASK_LIST_CREATE, error, false);
            }

        };
        executeTask(true, task);
    }

    public void deleteGtaskComment(final GtaskComment comment) {
        // Broadcasts the server's copy of the removed comment; nothing is written locally here.
        DeleteGtaskCommentTask task = new DeleteGtaskCommentTask(comment) {

            @Override
            protected void onSucceed(GtaskComment result) {
                updateResult(GTASK_COMMENT_DELETE, result, true);
            }

            @Override
            protected void onFailed(Exception e) {
                RemoteErrorData error = null;
                if (e instanceof ServerException) {
                    ServerException serverException = (ServerException)e;
                    error = new RemoteErrorData(serverException);
                    error.setErrorType(serverException.getErrorCode());
                }
                updateResult(GTASK_COMMENT_DELETE, error, false);
            }

        };
        executeTask(true, task);
    }

    public void deleteGtask(final long groupId, final long gtaskId) {
        // On success the list that held the task is re-pulled.
        DeleteGtaskTask task = new DeleteGtaskTask(groupId, gtaskId) {

            @Override
            protected void onSucceed(GtaskMeta result) {
                pullGtasklist(result.getGroupId(), result.getTasklistId());
                updateResult(GTASK_DELETE, result, true);
            }

            @Override
            protected void onFailed(Exception e) {
                RemoteErrorData error = null;
                if (e instanceof ServerException) {
                    ServerException serverException = (ServerException)e;
                    error = new RemoteErrorData(serverException);
                    error.setErrorType(serverException.getErrorCode());
                }
                updateResult(GTASK_DELETE, error, false);
            }

        };
        executeTask(true, task);
    }

    public void moveGtask(final long groupId, final long gtaskId, final long targetGtasklistId) {
        // Both lists are re-pulled after a move: the one named in the result and the target.
        MoveGtaskTask task = new MoveGtaskTask(groupId, gtaskId, targetGtasklistId) {

            @Override
            protected void onSucceed(GtaskMeta result) {
                pullGtasklist(result.getGroupId(), result.getTasklistId());
                pullGtasklist(result.getGroupId(), targetGtasklistId);
                updateResult(GTASK_MOVE, result, true);
            }

            @Override
            protected void onFailed(Exception e) {
                RemoteErrorData error = null;
                if (e instanceof ServerException) {
                    ServerException serverException = (ServerException)e;
                    error = new RemoteErrorData(serverException);
                    error.setErrorType(serverException.getErrorCode());
                }
                updateResult(GTASK_MOVE, error, false);
            }

        };
        executeTask(true, task);
    }

    public void deleteGtasklist(final long groupId, final long gtasklistId) {
        // Only broadcasts; the stored list and its tasks are not touched here.
        DeleteGtasklistTask task = new DeleteGtasklistTask(groupId, gtasklistId) {

            @Override
            protected void onSucceed(GtasklistMeta result) {
                updateResult(GTASK_LIST_DELETE, result, true);
            }

            @Override
            protected void onFailed(Exception e) {
                RemoteErrorData error = null;
                if (e instanceof ServerException) {
                    ServerException serverException = (ServerException)e;
                    error = new RemoteErrorData(serverException);
                    error.setErrorType(serverException.getErrorCode());
                }
                updateResult(GTASK_LIST_DELETE, error, false);
            }

        };
        executeTask(true, task);
    }

    /**
     * 组笔记增量同步
     */
    public void syncPullGroupFile(long groupId){
        // The cursor is read from storage at the start of each page, so the page written below
        // moves the next request forward. Failures are logged and end the loop.
        boolean hasNext;
        List<GroupFileMeta> toDeleteMetaList = new ArrayList<GroupFileMeta>();
        do {
            GroupExt groupExt = mDataSource.getGroupNotesLastUpdateInfo(groupId);
            ListRecentGroupFileTask recentGroupFileTask =
                    new ListRecentGroupFileTask(groupId, groupExt.getNotesLastUpdateTime(),
                            groupExt.getNotesLastUpdateId(), ListRecentGroupFileTask.LIMIT_NUM);
            GroupFileSyncData syncData = recentGroupFileTask.syncExecute();
            hasNext = false;
            if (recentGroupFileTask.isSucceed() && syncData != null && syncData.size() > 0) {
                List<GroupFileMeta> groupFileMetaList = syncData.getUpdatedDocs();
                List<GroupFileMeta> partlyToDeleteMetaList = new ArrayList<GroupFileMeta>();
                mDataSource.beginTransaction();
                try {
                    for (GroupFileMeta meta : groupFileMetaList) {
                        mDataSource.insertOrUpdateGroupFileMeta(meta);
                        if (meta.isDeleted()) {
                            partlyToDeleteMetaList.add(meta);
                        }
                    }
                    // The cursor is saved in the same transaction as the page's files.
                    mDataSource.updateGroupNotesLastUpdateInfo(groupId, syncData.getLastUpdateTime(),
                            syncData.getLastEntryIdIfHasNext());
                    mDataSource.setTransactionSuccessful();
                    if (partlyToDeleteMetaList.size() > 0) {
                        toDeleteMetaList.addAll(partlyToDeleteMetaList);
                    }
                } finally {
                    mDataSource.endTransaction();
                }
                hasNext = syncData.hasNext();
            } else {
                Exception e = recentGroupFileTask.getException();
                if (e != null) {
                    L.e(this, e.toString());
                }
            }
        } while (hasNext);
        if (toDeleteMetaList.size() > 0) {
            for (GroupFileMeta meta : toDeleteMetaList) {
                // A deleted directory with an upload or download in progress is written back
                // instead of deleted.
                if (meta.isDir() && (UploadGroupFileTaskManager.getInstance().isUploading(meta)
                        || DownloadGroupFileTaskManager.getInstance().isDownloading(meta))) {
                    mDataSource.insertOrUpdateGroupFileMeta(meta);
                    continue;
                }
                mDataSource.deleteGroupFile(meta);
                // Deleted notes also drop their published copy.
                if (meta.getDomain() == GroupFileMeta.DOMAIN_NOTE) {
                    mDataSource.deletePublishedGroupNoteById(meta.getFileID());
                }
            }
        }
    }

    /**
     * 更新组数据并通知接受监听者
     */
    public void persistAndNotifyGroupFileUpdated(GroupFileMeta meta) {
        mDataSource.insertOrUpdateGroupFileMeta(meta);
        // Posts to the main looper, so callers may be on any thread.
        updateResultFromThread(GROUP_FILE_UPDATED, meta, true);
    }

    /**
     * 拉取组笔记评论
     * @param async 是否是异步
     */
    public void pullGroupFileComment(final long groupId, final long fileId, boolean async) {
        // Requests only comments after the newest stored creation time; failures are not
        // broadcast.
        long lastCreateTime = mDataSource.getLatestCreateTimeForGroupFileComments(fileId);
        ListRecentGroupFileCommentTask listRecentGroupFileCommentTask = new ListRecentGroupFileCommentTask(groupId, fileId, lastCreateTime) {
            @Override
            protected void onSucceed(List<GroupFileComment> list) {
                for (GroupFileComment comment : list) {
                    mDataSource.insertOrUpdateGroupFileComment(comment);
                }
                updateResult(GROUP_FILE_COMMENT_PULLED, null, true);
            }

            @Override
            protected void onFailed(Exception e) {
                super.onFailed(e);
            }
        };
        executeTask(async, listRecentGroupFileCommentTask);
    }


    /**
     * 删除组笔记评论
     */
    public void deleteGroupFileComment(Activity activity, final GroupFileComment comment) {
        // The waiting dialog is dismissed in onPostExecute only while the activity is still
        // referenced and the dialog is showing; the weak reference keeps the task from holding the
        // activity.
        final WeakReference<Activity> actRef = new WeakReference<Activity>(activity);
        final YNoteProgressDialog dialog = YDocDialogUtils.createWaitingDialog(activity, yNote.getString(R.string.is_deleting));
        dialog.show();

        RemoveGroupFileCommentTask removeGroupFileCommentTask = new RemoveGroupFileCommentTask(comment) {

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                if(actRef.get() != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }

            @Override
            protected void onSucceed(Boolean result) {
                // A deleted comment is kept as a row marked deleted rather than removed.
                comment.setDeleted(true);
                mDataSource.insertOrUpdateGroupFileComment(comment);
                updateResult(GROUP_FILE_COMMENT_DELETE, comment, true);
            }

            @Override
            protected void onFailed(Exception e) {
                super.onFailed(e);
                updateResult(GROUP_FILE_COMMENT_DELETE, comment, false);
            }
        };
        executeTask(true,removeGroupFileCommentTask);
    }

    /**
     * 增加组笔记评论
     * @param at  @的人
     */
    public void addGroupFileComment(Activity activity, final GroupFileComment comment, String at) {
        // Same dialog handling as deleteGroupFileComment; success stores the server's comment, and
        // failure reports a null payload.
        final WeakReference<Activity> actRef = new WeakReference<Activity>(activity);
        final YNoteProgressDialog dialog = YDocDialogUtils.createWaitingDialog(activity, yNote.getString(R.string.publishing));
        dialog.show();

        AddGroupFileCommentTask addGroupFileCommentTask = new AddGroupFileCommentTask(comment, at) {

            @Override
            protected void onPostExecute(GroupFileComment result) {
                super.onPostExecute(result);
                if (actRef.get() != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }

            @Override
            protected void onSucceed(GroupFileComment result) {
                mDataSource.insertOrUpdateGroupFileComment(result);
                updateResult(GROUP_FILE_COMMENT_ADD, result, true);
            }

            @Override
            protected void onFailed(Exception e) {
                super.onFailed(e);
                updateResult(GROUP_FILE_COMMENT_ADD, null, false);
            }
        };
        executeTask(true, addGroupFileCommentTask);
    }

    /**
     * 拉取组笔记版本历史
     * @param async 是否是异步调用
     */
    public void pullGroupFileRevision(long groupID, long fileID, boolean async) {
        // Deleted revisions are removed; others keep the transmission id and dirty flag of a
        // stored row with the same id and version. Nothing is broadcast.
        ListGroupFileRevisionTask listGroupFileRevisionTask = new ListGroupFileRevisionTask(groupID, fileID) {

            @Override
            protected void onSucceed(List<GroupFileMeta> list) {
                for (GroupFileMeta meta : list) {
                    if (meta.isDeleted()) {
                        mDataSource.deleteGroupFile(meta);
                        continue;
                    }
                    GroupFileMeta existMeta = mDataSource.getGroupFileMetaById(meta.getFileID(), meta.getVersion());
                    if (existMeta != null) {
                        meta.setTransmitId(existMeta.getTransmitId());
                        meta.setDirty(existMeta.isDirty());
                    }
                    mDataSource.insertOrUpdateGroupFileMeta(meta);
                }
            }

            @Override
            protected void onFailed(Exception e) {
                super.onFailed(e);
            }
        };
        executeTask(async, listGroupFileRevisionTask);
    }

	public void createGroupDirectory(final GroupFileMeta meta, final boolean sendMsg, final boolean async) {
		// Stores the created directory and broadcasts GROUP_MKDIR; server errors carry their code.
		CreateGroupFileMetaTask createDirectoryTask = new CreateGroupFileMetaTask(meta, false, sendMsg) {

			@Override
			protected void onSucceed(GroupFileMeta result) {
				mDataSource.insertOrUpdateGroupFileMeta(result);
				updateResult(GROUP_MKDIR, result, true);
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
				updateResult(GROUP_MKDIR, error, false);
			}

		};
		executeTask(async, createDirectoryTask);
	}

    public void updateGroupFileName(final GroupFileMeta meta, final String newName, final boolean sendMsg, boolean async) {
        // Files not yet on the server (negative id, not a draft) are renamed locally only. Synced
        // files are renamed on the server first, and the cache file is copied to its new path
        // after success.
        final String oldName = meta.getFileName();

        if (meta.getFileID() < 0 && !meta.isDraft()) { //修改没同步到服务器上的文件或目录名字，只要修改本地数据库就好
            boolean succeed = true;
            String srcPath = null;
            String destPath = null;
            // Non-note files have a cache file whose path follows the meta; it is copied to the
            // new path, and a copy failure skips saving the meta.
            if (meta.getDomain() != GroupFileMeta.DOMAIN_NOTE && !meta.isDir()) {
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
            updateResult(GROUP_UPDATEDIR, meta, succeed);
        } else {
            // Both cache paths are computed up front by setting the new name briefly; the old name
            // is restored right after, so the request and the failure path still see it.
            final String srcPath = mDataSource.getGroupFileCache().getAbsolutePath(meta.genRelativePath());
            meta.setFileName(newName);
            final String destPath = mDataSource.getGroupFileCache().getAbsolutePath(meta.genRelativePath());
            meta.setFileName(oldName);
            UpdateGroupFileMetaTask updateTask = new UpdateGroupFileMetaTask(meta, newName, false, sendMsg) {
                @Override
                protected void onSucceed(GroupFileMeta result) {
                    // A dirty local meta passes its dirty flag and length on to the server result.
                    if (meta.isDirty()) {
                        result.setDirty(true);
                        result.setLength(meta.getLength());
                    }
                    if (meta.getDomain() != GroupFileMeta.DOMAIN_NOTE && !meta.isDir()) {
                        try {
                            // The old file is copied, not moved, so it stays under the old name; a
                            // copy error is logged and the meta is still saved.
                            FileUtils.copyFile(srcPath, destPath);
                        } catch (IOException e) {
                            L.e(this, e.toString());
                        }
                    }
                    boolean succeed = mDataSource.insertOrUpdateGroupFileMeta(result);
                    updateResult(GROUP_UPDATEDIR, result, succeed);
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
                    updateResult(GROUP_UPDATEDIR, error, false);
                }

            };
            executeTask(async, updateTask);
        }
    }

	public void deleteGroupFile(final GroupFileMeta meta) {
		// On success, or when the server says the entry no longer exists, the row is deleted, and
		// a directory's children are deleted on a background AsyncTask. An entry updated on the
		// server is reported with meta and exception; other failures report the meta with false.
		DeleteGroupFileTask deleteTask = new DeleteGroupFileTask(meta) {
			private GroupFileMeta toDelData = meta;

			@Override
			protected void onSucceed(Boolean result) {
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
				updateResult(GROUP_FILE_DELETED, toDelData, true);
			}

			@Override
			protected void onFailed(Exception e) {
				super.onFailed(e);
				if (e instanceof ServerException) {
					ServerException exception = (ServerException) e;
					int errCode = exception.getErrorCode();
					if (errCode == ServerException.ERROR_CODE.FILE_ENTRY_NOT_EXIST) {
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
						updateResult(GROUP_FILE_DELETED, toDelData, true);
						return;
					} else if (errCode == ServerException.ERROR_CODE.TO_DEL_ENTRTY_ALREADY_UPDATE) {
					    MetaDataWithException<GroupFileMeta> me = new MetaDataWithException<GroupFileMeta>();
					    me.meta = toDelData;
					    me.se = exception;
					    updateResult(GROUP_FILE_DELETED, me, false);
					    return;
					}
				}
				updateResult(GROUP_FILE_DELETED, toDelData, false);
			}

		};
		executeTask(true, deleteTask);
	}
	
	public void updateGroupFileCommentsNum(long fileId, int commentsNum) {
	    // Sets the stored comment count; unknown ids are ignored.
	    GroupFileMeta fileMeta = mDataSource.getGroupFileMetaById(fileId);
	    if (fileMeta != null) {
	        fileMeta.setCommentNum(commentsNum);
	        mDataSource.insertOrUpdateGroupFileMeta(fileMeta);
	    }
	}

	// add file comment
    public void addFileComment(Activity activity, FileComment comment, 
    		String ownerId, String targets, boolean isMyShare) {
    	
    	// Same dialog handling as addGroupFileComment. After success the comment is stored and
    	// broadcast, then the note meta is fetched again through pullNoteMeta, which broadcasts
    	// NOTE_META.
    	final WeakReference<Activity> actRef = new WeakReference<Activity>(activity);
    	
    	final YNoteProgressDialog dialog = YDocDialogUtils.createWaitingDialog(
    			activity, yNote.getString(R.string.publishing));
    	dialog.show();
    	
		AddFileCommentTask task = new AddFileCommentTask(comment, ownerId, 
				targets, isMyShare) {
			
			@Override
			protected void onPostExecute(FileComment result) {
				super.onPostExecute(result);
				if (actRef.get() != null && dialog.isShowing()) {
    				dialog.dismiss();
    			}
			}

			@Override
			protected void onSucceed(FileComment result) {
				mDataSource.insertOrUpdateFileComment(result);
				updateResult(FILE_COMMENT_ADD, result, true);
				if (result != null) {
					pullNoteMeta(mDataSource.getNoteMetaById(result.getFileId()));
				}
			}

			@Override
			protected void onFailed(Exception e) {
				updateResult(FILE_COMMENT_ADD, new RemoteErrorData(e), false);
			}
		};
		executeTask(true, task);
    }
    
    public void pullFileComment(final NoteMeta noteMeta, boolean async) {
    	// Pages comments from the last stored sync time; each page is saved with the new sync time
    	// taken from its first comment. A failed or empty page ends the loop with false, including
    	// a first page with no new comments.
    	LocalTask<Void, Boolean> localTask = 
    			new LocalTask<Void, Boolean>() {
    		
    		@Override
    		protected Boolean onExecute() throws Exception {
    			String fileId = noteMeta.getNoteId();
    			long lastModifyTime = mDataSource.getLastSyncTimeForFileComment(fileId);
    			boolean result = true;
    			int limit = PullFileCommentTask.LIMIT_NUM;
    			boolean hasMore = false;
    			do {
    				PullFileCommentTask pullFileCommentTask = new PullFileCommentTask(fileId, 
    						noteMeta.getSDKKey(), !noteMeta.isMyData(), lastModifyTime, limit);
    				SyncFileCommentData syncData = pullFileCommentTask.syncExecute();
    				if (pullFileCommentTask.isSucceed() && syncData != null && syncData.getComments().size() > 0) {
    					List<FileComment> fileCommetns = syncData.getComments();
    					mDataSource.beginTransaction();
    					try {
    						for (FileComment comment : fileCommetns) {
    							mDataSource.insertOrUpdateFileComment(comment);
    						}
    						hasMore = syncData.hasMore();
    						lastModifyTime = fileCommetns.get(0).getModidyTime();
    						mDataSource.insertOrUpdateLastSyncTimeForFileComment(fileId, lastModifyTime);
    						mDataSource.setTransactionSuccessful();
    					} finally {
    						mDataSource.endTransaction();
    					}
    				} else {
    					hasMore = false;
						try {
							// A failed request's exception is rethrown by checkTaskResult and only
							// printed.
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
    			updateResult(FILE_COMMENT_PULLED, noteMeta, result);
    		}

    		@Override
    		protected void onFailed(Exception e) {
    			updateResult(FILE_COMMENT_PULLED, null, false);
    		}
    		
    	};
    	executeTask(async, localTask);
    	
    }
    
    public void tryToPullNoteBackgroundMetas() {
       // Fetches backgrounds changed since the newest stored modification time; each new or newer
       // one has its files deleted and is marked not downloaded.
       LocalTask<Void, Boolean> pullAllBGTask = new LocalTask<Void, Boolean>() {

            @Override
            protected void onSucceed(Boolean result) {
                updateResult(NOTE_BG_UPDATE, null, result);  
            }

            @Override
            protected void onFailed(Exception e) {
                updateResult(NOTE_BG_UPDATE, null, false);
            }
            
            @Override
            protected Boolean onExecute() throws Exception {
                long timeStamp = mDataSource.getLastNoteBackgroundModifyTime();
                PullAllNoteBackgroundMetasTask task = new PullAllNoteBackgroundMetasTask(timeStamp);
                List<NoteBackground> resultlist = task.syncExecute();
                if (task.isSucceed()) {
                    if (resultlist != null && resultlist.size() > 0 ) {
                        for (NoteBackground background: resultlist) {
                            NoteBackground oldBackground = mDataSource.getNoteBackgroundById(background.getId());
                            if (oldBackground == null || background.getModifyTime() > oldBackground.getModifyTime()) {
                                FileUtils.deleteDirectory(mDataSource.getNoteBackGroundPath(background));
                                background.setIsDownload(false);
                                mDataSource.insertOrUpdateNoteBackground(background);
                            }
                        }
                    }
                    return true;
                }
                return false;
            }  
       };
        executeTask(true, pullAllBGTask);
    }
    
    public void pullNoteBackground(final NoteBackground background) {
        // Downloads one background and broadcasts NOTE_BG_PULLED with the background and the
        // task's result flag; failure carries no payload.
        PullNoteBackgroundTask task = new PullNoteBackgroundTask(background) {
            
            @Override
            protected void onSucceed(Boolean result) {
                updateResult(NOTE_BG_PULLED, background, result);
            }
            
            @Override
            protected void onFailed(Exception e) {
                updateResult(NOTE_BG_PULLED, null, false);
            }
        };
        executeTask(true, task);
    }

	public void pullNeteaseExchangeAppInfos(final GetNeteaseExchangeAppInfosTask.GetAppInfosCallback callback) {
        // Passes the app list to the callback when one is given; failures are ignored.
        GetNeteaseExchangeAppInfosTask task = new GetNeteaseExchangeAppInfosTask() {
            @Override
            protected void onSucceed(List<NeteaseExchangeAppInfo> result) {
                if (callback != null) {
                    callback.onSucceed(result);
                }
            }
            @Override
            protected void onFailed(Exception e) {
            }
        };
        executeTask(true, task);
	}

	public void neteaseExchangeDownloadReport(final NeteaseExchangeAppInfo appInfo) {
		// Fire-and-forget report through executeTask; the outcome is not observed. The two reports
		// below work the same way.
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
		// Forwards the result, or a RemoteErrorData on failure, to the callback when it is not
		// null; nothing is stored or broadcast. The bind, unbind, backup and token methods below
		// follow this pattern.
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
		// Sends platform, app version, editor version and vendor; a non-null answer is recorded
		// and a download started, passing the editor version read before the update data was
		// stored.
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
		// Runs recognition for the scan images and forwards the outcome to the callback when it is
		// not null.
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
		// Same as above, with the task built from a file id and true.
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
		// Same as above, with the task built from a resource id and false.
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
