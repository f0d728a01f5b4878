/*
 * Receives share and custom-action intents from other apps and turns them into text notes, web
 * clips or uploaded files, showing only a transparent layout. initActivityAfterCheck routes by
 * action: mail data goes to a server save, the file and album pickers return through
 * onActivityResult, web saves go through saveWeb, and the rest is parsed by getData and dispatched
 * by handleIntent and deliverIntent. File uploads share mFileUris and mParentId with a loader that
 * reads them in onCreateLoader, so both must be set before initLoader. A user who has logged in
 * before but is logged out now is sent to LoginActivity first, except on the mail action, and a
 * successful login sets mNeedHandleIntent so onResume repeats parsing and dispatch.
 */
package com.youdao.note.activity2;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;

import com.youdao.corp.R;
import com.youdao.note.data.BaseData;
import com.youdao.note.data.CreateYDocLoaderResult;
import com.youdao.note.data.MailMasterData;
import com.youdao.note.data.WebClippingData;
import com.youdao.note.fragment.TextNoteFragment;
import com.youdao.note.loader.CreateYDocFileLoader;
import com.youdao.note.log.LogType;
import com.youdao.note.ui.config.Consts;
import com.youdao.note.ui.dialog.ThirdPartyReturnDialogActivity;
import com.youdao.note.utils.L;
import com.youdao.note.utils.LaunchUtils;
import com.youdao.note.utils.StringUtils;
import com.youdao.note.utils.UIUtilities;
import com.youdao.note.utils.io.FileUtils;
import com.youdao.note.utils.note.NoteSaver;
import com.youdao.note.utils.note.YdocUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ActionSendActivity extends YNoteActivity implements LoaderManager.LoaderCallbacks<CreateYDocLoaderResult> {

	/**
	 * Upper bound on the length of a title that getData derives from the shared text.
	 */
	private static final int MAX_TITLE_LEN = 100;

	/**
	 * Loader id shared by every initLoader and destroyLoader call in this class.
	 */
	private static final int LOADER_STORE_AS_FILE = 1000;

	private static final String DEFAULE_THIRD_PARTY_FROM = "ThirdPartyFromUnknown";

	/**
	 * Same key as Intent.EXTRA_STREAM; deliverIntent routes to file storage whenever this extra is
	 * present.
	 */
	private static final String FILE_EXTRA = "android.intent.extra.STREAM";

	/**
	 * Suffixes that addThirdPartyParameter joins to the source name with a dash, such as
	 * "X-saveNote".
	 */
	private static final String NAME_PARAMETER_ACTION_OPEN_YNOTE = "openYnote";
	private static final String NAME_PARAMETER_ACTION_SAVE_NOTE = "saveNote";
	private static final String NAME_PARAMETER_ACTION_SAVE_FILE = "saveFile";

	/**
	 * Extra naming the calling app; getData falls back to the default constant when it is absent
	 * or empty.
	 */
	private static final String KEY_THIRD_PARTY_FROM = "from";

	/**
	 * Used as the log key in addThirdPartyParameter; the value "MailMaster" also selects the
	 * upload folder, the post-upload launch and the too-big message.
	 */
	private String mThirdPartyFrom;

	String mTitle = null;

	String mContent = null;

	/**
	 * Set only by a successful login result and consumed once by onResume.
	 */
	boolean mNeedHandleIntent = false;

	/**
	 * URIs handed to the file loader; set before each initLoader and cleared after loading and in
	 * onDestroy.
	 */
	private Uri[] mFileUris;

	/**
	 * Parent folder for uploads, first read from the "noteBook" extra; storeAsFile may replace it
	 * with the MailMaster folder.
	 */
	private String mParentId = null;

	private void sendLogin() {
		Intent intent = new Intent(this, LoginActivity.class);
		startActivityForResult(intent, ActivityConsts.REQUEST_CODE.LOGIN);
	}

	/**
	 * Keeps a running minimum: idx wins only if it was found (not -1) and is strictly smaller than
	 * cur. For example checkIdx(-1, 5) and checkIdx(5, 5) both give 5, while checkIdx(3, 5) gives
	 * 3.
	 */
	private int checkIdx(int idx, int cur) {
		return (idx >= cur) || (idx == -1) ? cur : idx;
	}

	/**
	 * On a non-null intent, leaves mTitle, mContent and mThirdPartyFrom non-null; a null intent
	 * keeps their earlier values. The title is taken from EXTRA_TITLE, then EXTRA_SUBJECT, and
	 * derived from the text only when both are empty.
	 */
	private void getData(Intent intent) {
		if (intent == null) {
			return;
		}

		mTitle = intent.getStringExtra(Intent.EXTRA_TITLE);
		if (TextUtils.isEmpty(mTitle)) {
			mTitle = intent.getStringExtra(Intent.EXTRA_SUBJECT);
		}
		if (mTitle == null) {
			mTitle = "";
		}
		mContent = intent.getStringExtra(Intent.EXTRA_TEXT);
		if (mContent == null) {
			mContent = "";
		}

		if (TextUtils.isEmpty(mTitle) && !TextUtils.isEmpty(mContent)) {
			// The derived title ends at the earliest of: the 100-char cap, the end of the text, or
			// the first line break, ideographic full stop, space, or ASCII or full-width '!' or
			// '?'. For "Hello world!" the space at 5 beats 12, giving the title "Hello".
			int minIdx = MAX_TITLE_LEN;
			minIdx = checkIdx(mContent.length(), minIdx);
			minIdx = checkIdx(mContent.indexOf('\n'), minIdx);
			minIdx = checkIdx(mContent.indexOf('\u3002'), minIdx);
			minIdx = checkIdx(mContent.indexOf(' '), minIdx);
			minIdx = checkIdx(mContent.indexOf('\uff01'), minIdx);
			minIdx = checkIdx(mContent.indexOf('!'), minIdx);
			minIdx = checkIdx(mContent.indexOf('?'), minIdx);
			minIdx = checkIdx(mContent.indexOf('\uff1f'), minIdx);
			mTitle = mContent.substring(0, minIdx);
		}
		mThirdPartyFrom = intent.getStringExtra(KEY_THIRD_PARTY_FROM);
		if (TextUtils.isEmpty(mThirdPartyFrom)) {
			mThirdPartyFrom = DEFAULE_THIRD_PARTY_FROM;
		}
	}

	private void handleIntent(Intent intent) {
		// When the user is logged in and the text is browse content, it is clipped on the server
		// and the reply arrives in onUpdate; otherwise the current intent is dispatched locally.
		boolean isWebClippingData = NoteSaver.isBrowseIntent(mContent);
		if (mYNote.isLogin() && isWebClippingData) {
			showDialog(TextNoteFragment.LoadingDialog.class);
			mTaskManager.webClippig(mTitle.trim(), mContent.trim());
		} else {
			deliverIntent(getIntent(), isWebClippingData);
		}
	}

	private void deliverIntent(Intent intent, boolean isBrowseIntent) {
		String action = intent.getAction();
		// A stream extra sends the intent to file storage whatever its action. Unmatched actions,
		// including a plain send without a stream, open the text note editor.
		if (intent.hasExtra(FILE_EXTRA) || action.equals("com.youdao.note.action.SAVE_FILE_AS_NOTE")) {
			storeAsFile(intent);
		} else if (action.equals("com.youdao.note.action.OPEN_NOTE_APP")) {
			openApplication();
		} else if (action.equals("com.youdao.note.action.CREATE_PLAIN_NOTE")) {
			storeAsNoteDirectly();
		} else {
			storeAsNote(intent, isBrowseIntent);
		}
	}

	private void openApplication() {
		addThirdPartyParameter(NAME_PARAMETER_ACTION_OPEN_YNOTE);
		mYNote.sendMainActivity(ActionSendActivity.this, null);
	}

	/**
	 * Saves the parsed title and text locally; the activity logs and finishes only from onSuccess.
	 */
	private void storeAsNoteDirectly() {
		NoteSaver.NoteSaverCallback callback = new NoteSaver.NoteSaverCallback() {
			@Override
			public void onSuccess() {
				addThirdPartyParameter(NAME_PARAMETER_ACTION_SAVE_NOTE);
				finish();
			}

			@Override
			public void onFailed() {
			}
		};
		NoteSaver.localSave(mTitle, mContent, null, true, callback);
	}

	private void storeAsFile(Intent intent) {
		String action = intent.getAction();
		if (Intent.ACTION_SEND.equals(action) || "com.youdao.note.action.SAVE_FILE_AS_NOTE".equals(action)) {
			Uri mFileUri = (Uri) intent.getExtras().getParcelable("android.intent.extra.STREAM");
			// A single send without a stream falls back to the text note editor instead of the
			// loader.
			if (mFileUri == null) {
				storeAsNote(intent, NoteSaver.isBrowseIntent(mContent));
				return;
			} else if (isPrivateFileUri(mFileUri)) {
				finish();
				return;
			} else {
				L.d(this, "uri is " + mFileUri);
				mFileUris = new Uri[]{mFileUri};
			}
		} else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
			ArrayList<Parcelable> list = intent.getExtras().getParcelableArrayList(Intent.EXTRA_STREAM);
			ArrayList<Uri> uris = new ArrayList<Uri>();
			// Private file URIs are dropped from a multiple send and the rest are kept; if all are
			// dropped, the loader gets an empty array.
			for (Parcelable item : list) {
				Uri uri = (Uri) item;
				if (!isPrivateFileUri(uri)) {
					uris.add(uri);
				}
			}
			mFileUris = uris.toArray(new Uri[0]);
		}

		// MailMaster uploads go to the folder keyed "MailMaster", overriding the "noteBook" extra.
		if (!TextUtils.isEmpty(mThirdPartyFrom) && mThirdPartyFrom.equals("MailMaster")){
			mParentId = FileUtils.getFolderIdByFolderKey("MailMaster");
		}

		// LoaderManager reuses a live loader with the same id, so mFileUris is read only when a
		// new loader is created.
		getLoaderManager().initLoader(LOADER_STORE_AS_FILE, null, this);
	}

	/**
	 * True only for file-scheme URIs whose canonical path is the app data directory or lies below
	 * it; canonical paths resolve ".." and links. The appended separator keeps a sibling like
	 * "/data/data/app2/x" from matching "/data/data/app". A path that cannot be resolved counts as
	 * private.
	 */
	private boolean isPrivateFileUri(Uri uri) {
		if (uri == null || !"file".equalsIgnoreCase(uri.getScheme()) || uri.getPath() == null) {
			return false;
		}
		try {
			String path = new File(uri.getPath()).getCanonicalPath();
			String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
			return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
		} catch (IOException e) {
			return true;
		}
	}

	/**
	 * Copies the action, extras and data into an intent for TextNoteActivity, adds the browse
	 * flag, and finishes this activity.
	 */
	private void storeAsNote(Intent intent, boolean isBrowseIntent) {
		Intent newIntent = new Intent();
		newIntent.setClass(this, TextNoteActivity.class);
		if (null != intent.getAction()) {
			newIntent.setAction(intent.getAction());
		}
		if (null != intent.getExtras()) {
			newIntent.putExtras(intent.getExtras());
		}

		if (null != intent.getData()) {
			newIntent.setData(intent.getData());
		}
		newIntent.putExtra("IS_BROWSE_INTENT", isBrowseIntent);

		startActivity(newIntent);
		finish();
	}

	private void saveWeb() {
		NoteSaver.NoteSaverCallback callback = new NoteSaver.NoteSaverCallback() {

			@Override
			public void onSuccess() {
				onSaveWebSucceed();
			}

			@Override
			public void onFailed() {
			}
		};
		// The title is trimmed but the content is passed as is; logged-in users get the
		// content-based save, others a local save.
		if (mYNote.isLogin()) {
			NoteSaver.smartSaveBasedOnContent(mTitle.trim(), mContent, callback);
		} else {
			NoteSaver.localSave(mTitle.trim(), mContent, null, true, callback);
		}
	}

	private void onSaveWebSucceed() {
		addThirdPartyParameter(null);
		finish();
	}

	private void addThirdPartyParameter(String action) {
		// A blank action logs the source alone, otherwise "source-action"; for source "X" and
		// action "saveFile" the key is "X-saveFile".
		if (StringUtils.isBlank(action)) {
			mLogRecorder.addThirdPartyFromTimes(mThirdPartyFrom);
			mLogReporter.addLog(LogType.ACTION, mThirdPartyFrom);
		} else {
			mLogRecorder.addThirdPartyFromTimes(mThirdPartyFrom + "-" + action);
			mLogReporter.addLog(LogType.ACTION, mThirdPartyFrom + "-" + action);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_transparent);
		getActionBar().hide();
	}

	@Override
	protected void initActivityAfterCheck() {
		super.initActivityAfterCheck();
		mYNote.handleUnSavedNotes();
		Intent intent = getIntent();
		if (intent != null) {
			String action = intent.getAction();
			mParentId = intent.getStringExtra("noteBook");
			// The mail action is checked before the login state, so it runs even when logged out
			// and then reports through a toast.
			if ("com.youdao.note.action.SAVE_MAIL_MASTER_AS_NOTE".equals(action)){
				saveNoteFromMailMaster(intent);
			}else if(mYNote.isEverLogin() && !mYNote.isLogin()){
				sendLogin();
			} else if ("com.youdao.note.action.CREATE_THIRD_PARTY".equals(action)){
				Intent intentChooseFile = new Intent(Intent.ACTION_GET_CONTENT);
				intentChooseFile.setType("*/*");
				// Request codes LOGIN, PICKPHOTO (album) and REQ_UPLOAD_FROM_THIRD_PARTY (file
				// chooser) are matched in onActivityResult.
				startActivityForResult(intentChooseFile,ActivityConsts.REQUEST_CODE.REQ_UPLOAD_FROM_THIRD_PARTY);
			}else if("com.youdao.note.action.CREATE_MULTI_IMAGE".equals(action)){
				Intent intentChooseImage = new Intent(ActionSendActivity.this,AlbumListActivity.class);
				startActivityForResult(intentChooseImage,ActivityConsts.REQUEST_CODE.PICKPHOTO);
			}else if ("com.youdao.note.action.SAVE_WEB".equals(action)) {
				getData(intent);
				saveWeb();
			} else {
				getData(intent);
				handleIntent(intent);
			}
		}
	}

	/**
	 * Builds the mail record from the intent extras. A server save needs both login and network,
	 * and onFailed finishes the activity when either is missing. The app launch starts right after
	 * serverSave, without waiting for its callback.
	 */
	private void saveNoteFromMailMaster(Intent intent){
		if (intent != null){
			String mailSubject = intent.getStringExtra(Intent.EXTRA_TITLE);
			String mailURL = intent.getStringExtra(Intent.EXTRA_TEXT);
			String mailFrom = intent.getStringExtra("mail_from");
			String mailTo = intent.getStringExtra("mail_to");
			String mailCarbonCopy = intent.getStringExtra("mail_cc");
			String mailBlindCarbonCopy = intent.getStringExtra("mail_bcc");

			// Set here because getData does not run on this path, so logs and later checks still
			// see the mail source.
			mThirdPartyFrom = "MailMaster";

			MailMasterData mailMasterData = new MailMasterData();
			mailMasterData.setMailSubject(mailSubject);
			mailMasterData.setMailFrom(mailFrom);
			mailMasterData.setMailTo(mailTo);
			mailMasterData.setMailCarbonCopy(mailCarbonCopy);
			mailMasterData.setMailBlindCarbonCopy(mailBlindCarbonCopy);
			mailMasterData.setMailURL(mailURL);

			NoteSaver.NoteSaverCallback callback = new NoteSaver.NoteSaverCallback() {
				@Override
				public void onSuccess() {
					addThirdPartyParameter(NAME_PARAMETER_ACTION_SAVE_NOTE);
					finish();
				}

				@Override
				public void onFailed() {
					finish();
				}
			};
			if (mYNote.isLogin()) {
				if (mYNote.checkNetworkAvailable()){
					NoteSaver.serverSave(mailMasterData,true, callback);
					launchYoudaoNoteByMailMaster(mYNote,true);
				} else {
					callback.onFailed();
				}
			} else {
				UIUtilities.showToast(this, R.string.ynote_not_login_now);
				if (callback != null) {
					callback.onFailed();
				}
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mNeedHandleIntent) {
			// Cleared before handling so a later resume does not process the intent again.
			mNeedHandleIntent = false;
			getData(getIntent());
			handleIntent(getIntent());
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so later getIntent calls, including those in onLoadFinished
		// and onUpdate, see the new one.
		setIntent(intent);
		if (mYNote.isEverLogin() && !mYNote.isLogin()) {
			sendLogin();
		} else {
			getData(getIntent());
			handleIntent(getIntent());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case ActivityConsts.REQUEST_CODE.LOGIN:
				// Only flags the result; onResume, which runs after onActivityResult, does the
				// handling.
				if (resultCode == RESULT_OK) {
					mNeedHandleIntent = true;
				}
				break;
			case ActivityConsts.REQUEST_CODE.PICKPHOTO:
				// The album result is read without checking resultCode. Each path becomes a file
				// URI, and a missing or empty list shows a toast and finishes.
				if (data != null && data.getSerializableExtra("com.youdao.note.key.ImageList") != null) {
					List<String> pathList = (List<String>) data.getSerializableExtra("com.youdao.note.key.ImageList");
					if (!pathList.isEmpty()) {
						mFileUris = new Uri[pathList.size()];
						for (int i = 0; i < pathList.size(); i++) {
							mFileUris[i] = Uri.fromFile(new File(pathList.get(i)));
						}
						getLoaderManager().initLoader(LOADER_STORE_AS_FILE, null, this);
					} else {
						UIUtilities.showToast(this, R.string.no_image_selected);
						finish();
					}
				} else {
					UIUtilities.showToast(this, R.string.no_image_selected);
					finish();
				}
				break;
			case ActivityConsts.REQUEST_CODE.REQ_UPLOAD_FROM_THIRD_PARTY:
				// The chooser returns one content URI in getData; a cancel or an empty result
				// finishes the activity.
				if (resultCode == RESULT_OK && data != null) {
					Uri mFileUri = data.getData();
					if (mFileUri != null) {
						mFileUris = new Uri[]{mFileUri};
						getLoaderManager().initLoader(LOADER_STORE_AS_FILE, null, this);
					} else {
						finish();
					}
				} else {
					UIUtilities.showToast(this,R.string.not_upload_file);
					finish();
				}
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
		}
	}


	@Override
	public void onUpdate(int action, BaseData result, boolean succeed) {
		switch (action) {
			case Consts.DATA_TYPE.WEB_CLIPPING:
				// Success needs both the succeed flag and a result type of "true". On failure, the
				// intent is dispatched locally with the browse flag set.
				if (succeed && ((WebClippingData) result).getType().equals("true")) {
					L.d(this, "Webclipping in server succeed.");
					dismissDialog(TextNoteFragment.LoadingDialog.class);
					UIUtilities.showToast(this, R.string.webclipping_save_succeed);
					mLogRecorder.addTime("SendNoteToAddTimes");
					mLogRecorder.addTime("SendToAddTimes");
					mLogRecorder.addWebClipNoteTimes();

					List<String[]> actionList = new ArrayList<String[]>();
					actionList.add(new String[]{"SendNoteToAdd"});
					actionList.add(new String[]{"SendToAdd"});
					actionList.add(new String[]{"WebClipNote"});
					mLogReporter.addMultLogs(LogType.ACTION, actionList);

					finish();
				} else {
					L.d(this, "Webclipping in server failed.");
					deliverIntent(getIntent(), true);
					dismissDialog(TextNoteFragment.LoadingDialog.class);
				}
				break;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mFileUris = null;
	}

	@Override
	public Loader<CreateYDocLoaderResult> onCreateLoader(int id, Bundle args) {
		return new CreateYDocFileLoader(this, mFileUris,mParentId);
	}

	@Override
	public void onLoadFinished(Loader<CreateYDocLoaderResult> loader, CreateYDocLoaderResult result) {
		String action = getIntent().getAction();
		if (result.hasUploadFiles){
			if (TextUtils.isEmpty(result.error)){
				UIUtilities.showToast(this,R.string.save_succeed);
				if (!TextUtils.isEmpty(mThirdPartyFrom) && mThirdPartyFrom.equals("MailMaster")){
					launchYoudaoNoteByMailMaster(mYNote,true);
				}
			}

			List<String[]> actionLogList = new ArrayList<String[]>();
			// 记录统计信息
			if ("com.youdao.note.action.SAVE_FILE_AS_NOTE".equals(action)) {
				addThirdPartyParameter(NAME_PARAMETER_ACTION_SAVE_FILE);
			} else if ("com.youdao.note.action.CREATE_THIRD_PARTY".equals(action)){
				mLogRecorder.addTime("AddUploadFileTimes");
				actionLogList.add(new String[]{"AddUploadFile"});
			} else if ("com.youdao.note.action.CREATE_MULTI_IMAGE".equals(action)){
				mLogRecorder.addTime("UploadPhotoTimes");
				actionLogList.add(new String[]{"UploadPhoto"});
			} else {
				mLogRecorder.addTime("SendFileToAddTimes");
				mLogRecorder.addTime("SendToAddTimes");

				actionLogList.add(new String[]{"SendFileToAdd"});
				actionLogList.add(new String[]{"SendToAdd"});
			}
			// 广播新条目已保存
			YdocUtils.sendYDocEntryOperateBroadcastIntent("com.youdao.note.action.NEW_ENTRY_SAVED");
			mLogRecorder.addTime("AddFileTimes");
			actionLogList.add(new String[]{"AddFile"});
			mLogReporter.addMultLogs(LogType.ACTION,actionLogList);
		}

		if (!TextUtils.isEmpty(result.error)){
			if ("err_too_big_error".equals(result.error)){
				if ("com.youdao.note.action.CREATE_THIRD_PARTY".equals(action)){
					UIUtilities.showToast(this,mYNote.isSeniorAccount()?R.string.too_big_file_senior_warning:R.string.too_big_file_warning);
				} else if ("com.youdao.note.action.CREATE_MULTI_IMAGE".equals(action)){
					UIUtilities.showToast(this,mYNote.isSeniorAccount()?R.string.too_big_image_senior_warning:R.string.too_big_image_warning);
				} else if ("com.youdao.note.action.SAVE_FILE_AS_NOTE".equals(action)){
					if (!TextUtils.isEmpty(mThirdPartyFrom) && mThirdPartyFrom.equals("MailMaster")){
						UIUtilities.showToast(this,mYNote.isSeniorAccount()?R.string.mail_master_share_file_too_big_file_senior_warning:R.string.mail_master_share_file_too_big_file_warning);
					}
				}
			} else if ("err_invaid_type".equals(result.error)){
				UIUtilities.showToast(this,R.string.add_third_party_not_invalid_type);
			}
		}
		// Destroying the loader lets a later initLoader with the same id build a new one from
		// fresh URIs.
		getLoaderManager().destroyLoader(LOADER_STORE_AS_FILE);
		mFileUris = null;
		finish();
	}

	@Override
	public void onLoaderReset(Loader<CreateYDocLoaderResult> loader) {

	}

	/**
	 * Logs the open action, then asks LaunchUtils to start this app's package. Depending on the
	 * callback, the mail-save action goes to ThirdPartyReturnDialogActivity or MainActivity.
	 * FLAG_ACTIVITY_NEW_TASK is set because the given context is not necessarily an activity.
	 */
	private void launchYoudaoNoteByMailMaster(final Context context,boolean startAnyWay){
		addThirdPartyParameter(NAME_PARAMETER_ACTION_OPEN_YNOTE);
		LaunchUtils.launchAppByPkgName(context, mYNote.getPackageName(),startAnyWay,new LaunchUtils.LaunchAppCallback() {
			@Override
			public void wakeUpAppSuccess() {
				Intent intent = new Intent(context, ThirdPartyReturnDialogActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setAction("com.youdao.note.action.SAVE_MAIL_MASTER_AS_NOTE");
				context.startActivity(intent);
			}

			@Override
			public void bootUpApp() {
				Intent intent = new Intent(context, MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setAction("com.youdao.note.action.SAVE_MAIL_MASTER_AS_NOTE");
				context.startActivity(intent);
			}
		});
	}
}
