/*
 * Shows a group note version next to the version before it and highlights the changes in a bundled
 * web page. onCreate resolves the current meta from the intent and derives the previous version's
 * meta, then loads the diff page. Once the page finishes loading, a background task reads both
 * notes, locally or over the network. diffNote turns any XML bodies into HTML through
 * NoteReaderHelper, and diffHtmlByWebView hands one or two HTML strings to the page. The page then
 * calls JSCallBack.diffFinished, which closes the waiting dialog.
 */
package com.youdao.note.activity2.group;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.view.ViewStub;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.activity2.LockableActivity;
import com.youdao.note.data.group.GroupNote;
import com.youdao.note.data.group.GroupNoteMeta;
import com.youdao.note.task.network.GetGroupNoteWithVersionTask;
import com.youdao.note.ui.YNoteClearWebView;
import com.youdao.note.ui.dialog.YNoteProgressDialog;
import com.youdao.note.ui.richeditor.NoteReaderHelper;
import com.youdao.note.utils.EncryptUtils;
import com.youdao.note.utils.L;
import com.youdao.note.utils.UIUtilities;
import com.youdao.note.utils.YDocDialogUtils;
import com.youdao.note.utils.editor.EditorUtils;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class GroupNoteDiffActivity extends LockableActivity {
	/**
	 * Script templates that receive a JSON array of note HTML: the diff call compares two bodies
	 * and the set call only displays one.
	 */
	private static final String JS_RUN_DIFF = "javascript:setHTMLDiff('%s')";
	private static final String JS_SET_HTML = "javascript:setHTML('%s')";
	private static final String NOTE_DIFF_INDEX = "notediff/index.html";
	private YNoteClearWebView mWebView;
	/**
	 * Meta of the version being viewed; it is replaced by the stored row when the intent's copy
	 * has a version below 1.
	 */
	private GroupNoteMeta mCurNoteMeta;
	/**
	 * Both notes are assigned on the background thread in pullNoteAndShowDifference, from the data
	 * source or from a network fetch.
	 */
	private GroupNote mCurNote;
	/**
	 * Meta for the current version minus one; it stays null when the current version is below 2,
	 * and then only the current note is shown.
	 */
	private GroupNoteMeta mPreNoteMeta;
	private GroupNote mPreNote;
	private YNoteProgressDialog mWaitingDialog;
	private NoteReaderHelper mNoteReaderHelper;

    /**
     * Receives converted HTML in the order diffNote queued the XML bodies: previous first, then
     * current. Two results mean both sides were XML. One result with a previous note means only
     * one side was XML, so the other side is used raw. Example: the previous body is HTML and the
     * current is XML, so xmlList holds only the converted current note and the diff is (previous
     * raw, converted current).
     */
    private NoteReaderHelper.XMLConvertorCallback mXMLConvertorCallback = new NoteReaderHelper.XMLConvertorCallback() {
		@Override
		public void onReceive(List<String> xmlList) {
			if (mPreNote != null) {
				int convertedSize = xmlList.size();
				if (convertedSize > 1) {
					diffHtmlByWebView(xmlList.get(0), xmlList.get(1));
				} else {
					String oriPreNoteBody = mPreNote.getBody();
					if (EditorUtils.isXMLNote(oriPreNoteBody)) {
						diffHtmlByWebView(xmlList.get(0), mCurNote.getBody());
					} else {
						diffHtmlByWebView(oriPreNoteBody, xmlList.get(0));
					}
				}
			} else {
				// With no previous version, the single converted body is only displayed.
				diffHtmlByWebView(xmlList.get(0));
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity2_note_diff);
		mWebView = (YNoteClearWebView) findViewById(R.id.webview);
		initCurNoteMeta();
		// initCurNoteMeta calls finish when the intent has no meta, but this method keeps running
		// after finish, so it must return here itself.
		if (mCurNoteMeta == null) {
			return;
		}
		initPreNoteMeta();
		initUI();
		initWebview();
		mLogRecorder.umengEventLog(this, "ViewDiff");
	}

	/**
	 * Reads the meta from the intent extra. When its version is below 1, the first row listed for
	 * its file ID replaces it; if there is no row, the activity finishes.
	 */
	private void initCurNoteMeta() {
		mCurNoteMeta = (GroupNoteMeta) getIntent().getSerializableExtra(
				"BUNDLE_GROUP_NOTE_META");
		if (mCurNoteMeta == null) {
			finish();
		} else if (mCurNoteMeta.getVersion() < 1) {
			Cursor cursor = mDataSource
					.listGroupPublishedFileMetasDSCById(mCurNoteMeta
							.getFileID());
			// The cursor is closed on both branches, including when fromCursor throws.
			if (cursor != null && cursor.moveToFirst()) {
				try {
					mCurNoteMeta = GroupNoteMeta.fromCursor(cursor);
				} finally {
					cursor.close();
				}
			} else {
				if (cursor != null) {
					cursor.close();
				}
				finish();
			}
		}
	}

	/**
	 * Example: version 5 gives a copied meta with version 4, while version 1 gives no previous
	 * meta.
	 */
	private void initPreNoteMeta() {
		int currentVersion = mCurNoteMeta.getVersion();
		if (currentVersion >= 2) {
			mPreNoteMeta = new GroupNoteMeta(mCurNoteMeta);
			mPreNoteMeta.setVersion(currentVersion - 1);
		}
	}

	private void initUI() {
		mWaitingDialog = YDocDialogUtils.createWaitingDialog(this,
				getString(R.string.is_comparing));
		getActionBar().hide();
		TextView menuTitle = (TextView) findViewById(R.id.menu_title);
		menuTitle.setText(getString(R.string.n_note_version, mCurNoteMeta
				.getVersion()));
		View menuClose = findViewById(R.id.menu_close);
		menuClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		View menuHint = findViewById(R.id.menu_hint);
		menuHint.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDiffTips();
			}
		});
		View menuView = findViewById(R.id.version_board);
		menuView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                YDocDialogUtils.pullAndShowGroupNoteHistory(GroupNoteDiffActivity.this, mCurNoteMeta);
			}
		});
	}

	private void initWebview() {
		mWebView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				mYNote.sendUrl(GroupNoteDiffActivity.this, url);
				return true;
			}

			// The page's script defines setHTML and setHTMLDiff, so notes are fetched only after
			// the page has loaded and can receive them.
			@Override
			public void onPageFinished(WebView view, String url) {
				pullNoteAndShowDifference();
				// The tips dialog appears on its own only once, because the flag is cleared right
				// after it is shown.
				if (mYNote.needShowDiffNoteTips()) {
					showDiffTips();
					mYNote.noNeedShowDiffNoteTips();
				}
			}
		});
		// Exposes diffFinished to the page's script under the name JSCallBack.
		mWebView.addJavascriptInterface(new JSCallBack(), "JSCallBack");
		mWebView.loadUrl("file:///android_asset/" + NOTE_DIFF_INDEX);
	}

	/**
	 * Colours the background of the first occurrence of the green and red colour words in the tips
	 * text. Both words must appear in note_diff_tips, since otherwise indexOf gives -1 and setSpan
	 * throws. The work is posted through the web view so it runs on the UI thread, and nothing is
	 * shown once the activity is finishing.
	 */
	private void showDiffTips() {
		mWebView.post(new Runnable() {

			@Override
			public void run() {
				String tips = getString(R.string.note_diff_tips);
				String green = getString(R.string.color_green);
				String red = getString(R.string.color_red);
				int spanStart = tips.indexOf(green);
				SpannableString ss = new SpannableString(tips);
				ss.setSpan(
						new BackgroundColorSpan(getResources().getColor(
								R.color.note_diff_green)),
						spanStart,
						spanStart + green.length(),
						Spannable.SPAN_INCLUSIVE_EXCLUSIVE
				);
				spanStart = tips.indexOf(red);
				ss.setSpan(
						new BackgroundColorSpan(getResources().getColor(
								R.color.note_diff_red)),
						spanStart,
						spanStart + red.length(),
						Spannable.SPAN_INCLUSIVE_EXCLUSIVE
				);
				if (!isFinishing()) {
					YDocDialogUtils.showDialogHint(GroupNoteDiffActivity.this, ss,
							R.string.i_know);
				}
			}
		});
	}

	/**
	 * Each note is read from the data source first. It is fetched with a blocking syncExecute only
	 * when it is missing and the network is up, and onSucceed stores the result in the field
	 * checked afterwards.
	 */
	private void pullNoteAndShowDifference() {
		AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {
				mCurNote = mDataSource.getGroupNote(mCurNoteMeta);
				if (mCurNote == null && mYNote.isNetworkAvailable()) {
					GetGroupNoteWithVersionTask task = new GetGroupNoteWithVersionTask(
							mCurNoteMeta,
							EditorUtils.getEditorFormatType(mCurNoteMeta
									.getEditorType()),
							true) {

						@Override
						protected void onSucceed(GroupNote result) {
							mCurNote = result;
						}
					};
					task.syncExecute();
				}
				if (mPreNoteMeta != null) {
					mPreNote = mDataSource.getGroupNote(mPreNoteMeta);
					if (mPreNote == null && mYNote.isNetworkAvailable()) {
						GetGroupNoteWithVersionTask task = new GetGroupNoteWithVersionTask(
								mPreNoteMeta,
								EditorUtils.getEditorFormatType(mPreNoteMeta
										.getEditorType()),
								true) {

							@Override
							protected void onSucceed(GroupNote result) {
								mPreNote = result;
							}
						};
						task.syncExecute();
					}
				}
				if (mCurNote != null) {
					try {
						// UI work must run on the UI thread, so the dialog and diffNote are posted
						// through the web view.
						mWebView.post(new Runnable() {

							@Override
							public void run() {
								mWaitingDialog.show();
								diffNote();
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (mPreNote != null) {
					}
				} else if (!mYNote.isNetworkAvailable()) {
					UIUtilities.showToast(GroupNoteDiffActivity.this,
							R.string.network_error);
					finish();
				} else {
					UIUtilities.showToast(GroupNoteDiffActivity.this,
							R.string.load_failed);
					finish();
				}
				return true;
			}
		};
		task.execute();
	}

	/**
	 * Queues XML bodies previous first, so the converter callback can tell its results apart;
	 * bodies that are not XML are used as they are. If neither body is XML, both go straight to
	 * the page, and a null previous body is dropped later, so a first version ends up in setHTML.
	 */
	private void diffNote() {
        List<String> xmlList = new ArrayList<String>();
        String oriPreNoteBody = null;
        if (mPreNote != null) {
            oriPreNoteBody = mPreNote.getBody();
            if (EditorUtils.isXMLNote(oriPreNoteBody)) {
                xmlList.add(oriPreNoteBody);
            }
        }

        String oriCurNoteBody = mCurNote.getBody();
        if (EditorUtils.isXMLNote(oriCurNoteBody)) {
            xmlList.add(oriCurNoteBody);
        }
        if (xmlList.size() > 0) {
			// Conversion is asynchronous, and its result arrives in mXMLConvertorCallback.
			initNoteReaderHelper();
            mNoteReaderHelper.xml2html(xmlList, mXMLConvertorCallback);
        } else {
            diffHtmlByWebView(oriPreNoteBody, oriCurNoteBody);
        }
    }

	/**
	 * Takes one or two bodies, drops nulls, and wraps the rest in a JSON array. Two remaining
	 * bodies call setHTMLDiff with [previous, current], and fewer call setHTML. Example: (null,
	 * "<p>a</p>") leaves one entry, which is only displayed. The template and array text pass
	 * through EncryptUtils.formatAndEncodeWithBase64 and are loaded as a javascript: URL.
	 */
	private void diffHtmlByWebView(String ... noteHtmls) {
		if (noteHtmls == null || noteHtmls.length > 2) {
			throw new InvalidParameterException("1 or 2 params required.");
		}
		JSONArray jsonArray = new JSONArray();
		for (String noteHtml : noteHtmls) {
			if (noteHtml != null) {
				jsonArray.put(noteHtml);
			}
		}
		if (jsonArray.length() > 1) {
			mWebView.loadUrl(EncryptUtils.formatAndEncodeWithBase64(
					JS_RUN_DIFF, jsonArray.toString()));
		} else {
			mWebView.loadUrl(EncryptUtils.formatAndEncodeWithBase64(
					JS_SET_HTML, jsonArray.toString()));
		}
	}

	/**
	 * Called by the page's script when the diff has been rendered. Bridge calls arrive off the UI
	 * thread, so closing the dialog is posted to it.
	 */
	private class JSCallBack {
		public void diffFinished() {
			mWebView.post(new Runnable() {

				@Override
				public void run() {
					L.e(this,
							"cctime:" + System.currentTimeMillis());
					mWaitingDialog.dismiss();
				}
			});
		}
	}

	/**
	 * Inflates the helper web view from its ViewStub the first time only; a ViewStub can be
	 * inflated just once, hence the null check.
	 */
	private void initNoteReaderHelper() {
		if (mNoteReaderHelper == null) {
			mNoteReaderHelper = new NoteReaderHelper(
					(WebView) ((ViewStub) findViewById(R.id.webview_note_reader_helper_stub)).inflate()
			);
			mNoteReaderHelper.installConvertor();
		}
	}

	/**
	 * Uninstalls the converter and drops the helper and callback references; it runs from
	 * onDestroy.
	 */
	private void destroyNoteReaderHelper() {
		if (mNoteReaderHelper != null) {
			mNoteReaderHelper.uninstallConvertor();
			mNoteReaderHelper = null;
			mXMLConvertorCallback = null;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		destroyNoteReaderHelper();
	}
}
