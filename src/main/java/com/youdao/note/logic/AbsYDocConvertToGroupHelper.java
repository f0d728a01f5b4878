/*
 * Moves notes into a group and reports one outcome code to the subclass's onConvertCompleted. Size
 * limits are checked locally first. A single note goes through one import request. Several notes
 * start a server task that is polled every three seconds through the Handler until the response
 * says it has finished. Successful imports also send a FILE_IMPORT watch-list action built from
 * the response.
 */
package com.youdao.note.logic;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.youdao.corp.R;
import com.youdao.note.LogRecorder;
import com.youdao.note.YNoteApplication;
import com.youdao.note.activity2.YNoteActivity;
import com.youdao.note.data.NoteMeta;
import com.youdao.note.data.group.Group;
import com.youdao.note.data.watchlist.WatchListActionData;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.exceptions.ServerException;
import com.youdao.note.fragment.YNoteFragment;
import com.youdao.note.log.LogReporter;
import com.youdao.note.logic.group.MultiYDocConvertIntoGroupHelper;
import com.youdao.note.task.network.CheckImportNoteProgressTask;
import com.youdao.note.task.network.ConvertMultiNoteToGroupTask;
import com.youdao.note.task.network.ImportSingleNoteToGroupTask;
import com.youdao.note.utils.UIUtilities;
import com.youdao.note.utils.watchlist.WatchListUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbsYDocConvertToGroupHelper extends AbsLogicModule {

	/**
	 * 异步任务消息ID
	 */
	private static int MSSAGE_CHECK_TASK = 1;
	
	/**
	 * 异步任务消息check时间
	 */
	private static int CHECK_INTERVAL = 3000; 	

	protected YNoteApplication mYNote = YNoteApplication.getInstance();
	
	protected DataSource mDataSource;
	
	protected LogRecorder mLogRecorder;
	
	protected LogReporter mLogReporter;
	
	protected List<NoteMeta> mAllNoteToConvert;
	
	protected Group mGroup;
	
	protected String mConvertNoteTaskId;
	
	/**
	 * A Handler built with no arguments binds to the looper of the constructing thread, so the
	 * helper must be created on a thread that has one, and each poll runs there.
	 */
	protected Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {

			if (msg.what == MSSAGE_CHECK_TASK) {
				checkTaskProgress();
			}
		};
	};
	
	public AbsYDocConvertToGroupHelper(YNoteActivity yNoteActivity, Group group) {
		super(yNoteActivity);
		mDataSource = mYNote.getDataSource();
		mLogRecorder = mYNote.getLogRecorder();
		mLogReporter = LogReporter.getInstance();
		mGroup = group;
	}
	
	public AbsYDocConvertToGroupHelper(YNoteFragment yNoteFragmnet, Group group) {
		super(yNoteFragmnet);
		mDataSource = mYNote.getDataSource();
		mLogRecorder = mYNote.getLogRecorder();
		mLogReporter = LogReporter.getInstance();
		mGroup = group;
	}
	
	/**
	 * An empty list passes every check and takes the multi-note branch with an empty ID string.
	 */
	protected void convertNotesToGroup(List<NoteMeta> notes) {

		YNoteActivity activity = getYNoteActivity();

		StringBuilder idBuilder = new StringBuilder();
		boolean hasToDoFlag = false;
		int noteCount = notes.size();
		long allNoteLength = 0;
		for (int i = 0; i < noteCount; i++) {
			allNoteLength += notes.get(i).getLength();
			// The running total is checked before the per-note limit. Example: with 100 remaining
			// and lengths 40 and 70, the total reaches 110 on the second note, so the result is
			// OVER_QUATO_LIMIT and nothing is sent.
			if (allNoteLength > mGroup.getRemainSpace()) {
				onConvertCompleted(CONVERT_ERROR_CODE.OVER_QUATO_LIMIT, 0);
				return;
			}
			if (notes.get(i).getLength() > mGroup.getSingleFileLimit()) {
				onConvertCompleted(CONVERT_ERROR_CODE.TOO_BIG_FILE, 0);
				return;
			}
			// This builds the IDs joined by commas, such as "a,b,c", with no trailing comma.
			idBuilder.append(notes.get(i).getNoteId());
			if (i != noteCount - 1) {
				idBuilder.append(",");
			}
			// Once one note with a to-do resource is found, the remaining database lookups are
			// skipped.
			if(hasToDoFlag == false) {
				// 资源类型6为待办
				if(mDataSource.getResourceMetasByNoteIdAndType(notes.get(i).getNoteId(), 6).size() > 0) {
					hasToDoFlag = true;
				}
			}
		}
		if(hasToDoFlag) {
			UIUtilities.showToast(activity, R.string.group_hint_import_without_todo);
		}
		// The progress dialog is shown only after every check has passed; the early returns above
		// never open it.
		activity.showDialog(MultiYDocConvertIntoGroupHelper.ImportingNoteDialog.class);
		if(notes.size() == 1) {

			ImportSingleNoteToGroupTask task = new ImportSingleNoteToGroupTask(mGroup.getGroupID(), mGroup.getCurDirID(),idBuilder.toString()) {
				
				@Override
				protected void onFailed(Exception e) {
					if(e instanceof ServerException && 
							ServerException.ERROR_CODE.RESOURCE_OVER_LIMIT == ((ServerException)e).getErrorCode()) {
						// 服务器返回错误码401，该笔记资源过大
						onConvertCompleted(CONVERT_ERROR_CODE.TOO_BIG_RESOURCE, 0);
					} else {
						onConvertCompleted(CONVERT_ERROR_CODE.OTHER, 0);
					}
				}
				
				@Override
				protected void onSucceed(JSONObject result) {
					// Success is reported before the response is parsed, so a missing fileId or
					// groupId only skips the watch-list report.
					onConvertCompleted(CONVERT_ERROR_CODE.SUCCEED, 1);
					try{
						long srcFileId = result.getLong("fileId");
						long dstGroupId = result.getLong("groupId");
						if(srcFileId != -1 && dstGroupId != -1){
							WatchListActionData actionData = new WatchListActionData();
							actionData.setActionType("FILE_IMPORT");
							actionData.addFileId(srcFileId);
							actionData.setGroupId(dstGroupId);
							actionData.setOpTime(System.currentTimeMillis());
							actionData.setSubjUserId(mYNote.getUserId_2());
							WatchListUtils.sendWatchListActionDataToServer(actionData);
						}
					}catch(JSONException e){
						e.printStackTrace();
					}
				}
			};
			task.execute();
		} else {

			// The server may finish at once or return a taskId to poll; both cases are handled by
			// onTaskSucceed.
			ConvertMultiNoteToGroupTask task = new ConvertMultiNoteToGroupTask(mGroup.getGroupID(), mGroup.getCurDirID(),idBuilder.toString()) {
				
				@Override
				protected void onFailed(Exception e) {
					mConvertNoteTaskId = null;
					onConvertCompleted(CONVERT_ERROR_CODE.OTHER, 0);
				}
				
				@Override
				protected void onSucceed(JSONObject result) {
					onTaskSucceed(result);
				}
			};
			task.execute();
		}
	}

	/**
	 * This is shared by the first conversion response and every progress check, which is what
	 * forms the polling loop.
	 */
	private void onTaskSucceed(JSONObject result) {
		boolean finish = result.optBoolean("finished");
		if (finish) {
			onConvertNoteSucceed(result);
			try {
				String taskId = result.getString("taskId");
				// The text between the first and last ':' holds "<prefix>_<groupId>:<opTime>". For
				// example, "x:a_12:345:y" gives groupId 12 and opTime 345. Only JSONException is
				// caught, so a taskId of another shape makes substring or parseLong throw out of
				// this method.
				String idAndTimeStr = taskId.substring(taskId.indexOf(":") + 1, taskId.lastIndexOf(":"));
				int firstColonIndex = idAndTimeStr.indexOf(":");
				long groupId = Long.parseLong(idAndTimeStr.substring(idAndTimeStr.indexOf("_") + 1, firstColonIndex));
				long opTime = Long.parseLong(idAndTimeStr.substring(firstColonIndex + 1));
				JSONArray dstFileIds = result.getJSONArray("dstFileIds");
				int len = dstFileIds.length();
				List<Long> fileIds = new ArrayList<Long>();
				for(int i=0; i<len; i++){
					fileIds.add(Long.parseLong(dstFileIds.getString(i)));
				}
				if(fileIds.size() > 0){
					WatchListActionData actionData = new WatchListActionData();
					actionData.setActionType("FILE_IMPORT");
					actionData.setFileIds(fileIds);
					actionData.setGroupId(groupId);
					actionData.setOpTime(opTime);
					actionData.setSubjUserId(mYNote.getUserId_2());
					WatchListUtils.sendWatchListActionDataToServer(actionData);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			// A missing taskId yields an empty string, which the next check treats as failure.
			mConvertNoteTaskId = result.optString("taskId");
			// 检查taskId字段是否为空，为空把转移笔记任务id置为null
			if (!TextUtils.isEmpty(mConvertNoteTaskId)) {
				// This schedules the next checkTaskProgress call on the Handler three seconds
				// later.
				mHandler.sendEmptyMessageDelayed(MSSAGE_CHECK_TASK, CHECK_INTERVAL);
			} else {
				mConvertNoteTaskId = null;
				onConvertCompleted(CONVERT_ERROR_CODE.OTHER, 0);
			}
		}
	}

	/**
	 * The update broadcast goes out before the outcome is chosen, even when no note was finished.
	 */
	private void onConvertNoteSucceed(JSONObject result) {
		getYNoteActivity().sendLocalBroadcast("com.youdao.note.action.GROUP_NOTE_UPDATED");
		int finishedCount = result.optInt("finishedCount");
		JSONObject failReasons = result.optJSONObject("result");
		boolean tooBigFile = false;
		if (failReasons != null) {
			String isTooBigResource = String.valueOf(ServerException.ERROR_CODE.RESOURCE_OVER_LIMIT);
			Iterator<String> failReasonsIt = failReasons.keys();
			while (failReasonsIt.hasNext()) {
				String key = failReasonsIt.next();
				String value = failReasons.optString(key);
				// Each failure value is compared as text with the resource-over-limit code, and
				// the loop stops at the first match.
				tooBigFile = isTooBigResource.equals(value);
				if(tooBigFile){
					break;
				}
			}
		}
		// A resource-size failure outranks a zero count, so a partial result still reports
		// finishedCount.
		if (tooBigFile) {
			onConvertCompleted(CONVERT_ERROR_CODE.TOO_BIG_RESOURCES_FOR_SOME_NOTES, finishedCount);
		} else if (finishedCount == 0) {
			onConvertCompleted(CONVERT_ERROR_CODE.OTHER, finishedCount);
		} else {
			onConvertCompleted(CONVERT_ERROR_CODE.SUCCEED, finishedCount);
		}
	}
	
	private void checkTaskProgress() {

		// The group and the task ID stored by the last response are sent to fetch progress.
		CheckImportNoteProgressTask task = new CheckImportNoteProgressTask(mGroup.getGroupID(),mConvertNoteTaskId) {
			@Override
			protected void onFailed(Exception e) {
				mConvertNoteTaskId = null;
				onConvertCompleted(CONVERT_ERROR_CODE.OTHER, 0);
			}

			@Override
			protected void onSucceed(JSONObject result) {
				onTaskSucceed(result);
			}
		};
		task.execute();
	}

	protected abstract void onConvertCompleted(CONVERT_ERROR_CODE errorCode, int finishedCount);

	/**
	 * Subclasses fill this list between prepareBeforeConvert and cleanAfterConvert; the conversion
	 * methods here take their notes as a parameter instead.
	 */
	protected void prepareBeforeConvert() {
		mAllNoteToConvert = new ArrayList<NoteMeta>();
	}
	
	protected void cleanAfterConvert() {
		mAllNoteToConvert = null;		
	}

	public enum CONVERT_ERROR_CODE {

		SUCCEED,
		// 由于某一个笔记资源过大，上传失败
		TOO_BIG_RESOURCE,
		// 由于某几个笔记资源过大，部分笔记上传失败
		TOO_BIG_RESOURCES_FOR_SOME_NOTES,
		// 超出云笔记库大小
		OVER_QUATO_LIMIT,
		// 单个文件超过用户笔记上传大小限制
		TOO_BIG_FILE, 
		// 其它问题
		OTHER 
	}
}
