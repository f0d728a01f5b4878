/*
 * Shows what changed between two neighbouring revisions of a note inside a WebView diff page
 * loaded from the app assets. onCreate reads the NoteMeta from the intent and loads the page. When
 * the page finishes loading, prepareHistoryList fetches the revision list and selects entries 0
 * and 1. asyncPullNoteAndShowDifference then loads both bodies off the UI thread into
 * mFirstNoteBody and mSecondNoteBody. diffNote converts any XML bodies to HTML through
 * NoteReaderHelper, and diffHtmlByWebView hands one or two HTML strings to the page's JavaScript.
 * JSCallBack.diffFinished dismisses the shared waiting dialog, and picking a row in the history
 * dialog repeats the pull with that row and the row after it.
 */
package com.youdao.note.activity2;

import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.data.Note;
import com.youdao.note.data.NoteHistoryInfo;
import com.youdao.note.data.NoteMeta;
import com.youdao.note.data.adapter.NoteHistoryAdapter;
import com.youdao.note.task.network.GetNoteTask;
import com.youdao.note.task.network.ListNoteRevisionTask;
import com.youdao.note.ui.YNoteClearWebView;
import com.youdao.note.ui.dialog.GroupCenterListDialogBuilder;
import com.youdao.note.ui.dialog.YNoteProgressDialog;
import com.youdao.note.ui.richeditor.NoteReaderHelper;
import com.youdao.note.utils.EncryptUtils;
import com.youdao.note.utils.L;
import com.youdao.note.utils.UIUtilities;
import com.youdao.note.utils.YDocDialogUtils;
import com.youdao.note.utils.editor.EditorUtils;
import com.youdao.note.utils.note.YdocUtils;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class NoteDiffActivity extends LockableActivity {
    public static final String BUNDLE_META = "bundle_meta";
    private static final String NOTE_DIFF_INDEX = "notediff/index.html";
    /**
     * Returned by syncDownloadNote when a download fails or yields an empty body, so the page
     * always receives some markup.
     */
    private static final String DEFAULT_EMPTY_NOTE_BODY = "<div></div>";
    /**
     * The %s is filled through EncryptUtils.formatAndEncodeWithBase64 with a JSON array holding
     * one body; used when there is nothing to compare against.
     */
    private static final String JS_SET_HTML = "javascript:setHTML('%s')";
    /**
     * Same scheme as JS_SET_HTML, but used when the JSON array holds two bodies, second body
     * first.
     */
    private static final String JS_RUN_DIFF = "javascript:setHTMLDiff('%s')";

    /**
     * For senior accounts the history footer appears only once the list has at least this many
     * entries; the number is also inserted into that footer's text.
     */
    private static final int MAX_HISTORY_AVAILABLE_COUNT = 50;
    /**
     * 记录历史版本列表
     */
    private List<NoteHistoryInfo> mHistoryList;

    private YNoteClearWebView mWebView;
    private YNoteProgressDialog mWaitingDialog;

    /**
     * The revision currently selected in the history list; mSecondInfo is the entry right after
     * it, or null when it is the last entry.
     */
    private NoteHistoryInfo mFirstInfo;
    /**
     * Both bodies are reset in onPreExecute, filled in doInBackground, and read on the UI thread
     * in onPostExecute and in the converter callback.
     */
    private String mFirstNoteBody;

    private NoteHistoryInfo mSecondInfo;
    private String mSecondNoteBody;

    private TextView mVersionTitle = null;

    private NoteMeta mNoteMeta;

    private NoteReaderHelper mNoteReaderHelper;
    private NoteReaderHelper.XMLConvertorCallback mXMLConvertorCallback = new NoteReaderHelper.XMLConvertorCallback() {

        @Override
        public void onReceive(List<String> convertedXMLs) {
            // convertedXMLs keeps the order diffNote used (second body, then first), holding only
            // the bodies that were XML. Size 2 means both were converted. With size 1, a converted
            // second body is paired with the raw first body, otherwise the raw second body is
            // paired with the converted first. Either way the call gets (second, first), and a
            // null second body leaves the first alone.
            if (mSecondNoteBody != null) {
                int convertedSize = convertedXMLs.size();
                if (convertedSize > 1) {
                    diffHtmlByWebView(convertedXMLs.get(0), convertedXMLs.get(1));
                } else if (EditorUtils.isXMLNote(mSecondNoteBody)) {
                    diffHtmlByWebView(convertedXMLs.get(0), mFirstNoteBody);
                } else {
                    diffHtmlByWebView(mSecondNoteBody, convertedXMLs.get(0));
                }
            } else {
                diffHtmlByWebView(convertedXMLs.get(0));
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a meta the activity finishes before setContentView, so none of the UI or WebView
        // setup runs.
        if (!initMetaInfo()) {
            finish();
        } else {
            setContentView(R.layout.activity2_note_diff);
            mWebView = (YNoteClearWebView) findViewById(R.id.webview);
            initUI();
            // initWebview loads the page, and the history fetch waits for onPageFinished, so no
            // JavaScript call is sent before the page exists.
            initWebview();
            mLogRecorder.umengEventLog(this, "ViewDiff");
        }
    }

    private boolean initMetaInfo() {
        mNoteMeta = (NoteMeta) getIntent().getSerializableExtra(BUNDLE_META);
        return mNoteMeta != null;
    }

    private void prepareHistoryList() {
        // Offline, only a toast is shown; mHistoryList stays null, so tapping the version board
        // does nothing.
        if (!YNoteApplication.getInstance().isNetworkAvailable()) {
            UIUtilities.showToast(this, R.string.network_error);
        } else {
            final YNoteProgressDialog dialog =
                YDocDialogUtils.createWaitingDialog(this, getResources().getString(R.string.note_history_fetching));
            dialog.show();
            ListNoteRevisionTask task = new ListNoteRevisionTask(mNoteMeta.getNoteId(), !mNoteMeta.isMyData()) {

                @Override
                protected void onSucceed(List<NoteHistoryInfo> result) {
                    dialog.dismiss();
                    // A null result does nothing. An empty list leaves mFirstInfo null, so the
                    // pull that follows ends with a failure toast and finish().
                    if (result != null) {
                        int historyCount = result.size();
                        if (historyCount > 0) {
                            mHistoryList = result;
                            mFirstInfo = mHistoryList.get(0);
                        }
                        // With a single revision mSecondInfo stays null, and only that one body is
                        // rendered through setHTML.
                        if (historyCount > 1) {
                            mSecondInfo = mHistoryList.get(1);
                        }
                        asyncPullNoteAndShowDifference();
                    }
                }

                @Override
                protected void onFailed(Exception e) {
                    dialog.dismiss();
                    UIUtilities.showToast(NoteDiffActivity.this, R.string.note_history_fetch_failed);
                }
            };
            task.execute();
        }
    }

    /**
     * Registered under the name "JSCallBack"; the page calls diffFinished when rendering ends. The
     * call arrives off the UI thread, so the dialog dismissal is posted to the WebView.
     */
    private class JSCallBack {
        @JavascriptInterface
        public void diffFinished() {
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    L.e(this, "cctime:" + System.currentTimeMillis());
                    mWaitingDialog.dismiss();
                }
            });
        }
    }

    private void showNoteHistory() {
        String title = YdocUtils.getShowingNoteTitleInViewOrEditPage(mNoteMeta.getTitle());
        int currentVersion = mNoteMeta.getVersion();
        // Defaults to the note's own version and is replaced by the selected revision's version;
        // the adapter uses it to mark the selected row.
        int currentSelectedVersion = currentVersion;
        if (mFirstInfo != null) {
            currentSelectedVersion = mFirstInfo.getVersion();
        }

        final NoteHistoryAdapter adapter = new NoteHistoryAdapter(mHistoryList, mNoteMeta, currentSelectedVersion);

        int historyCount = mHistoryList.size();
        FrameLayout footerView = null;
        boolean isSeniorAccount = mYNote.isSeniorAccount();
        // The footer is always added for non-senior accounts and for senior accounts only at 50 or
        // more entries; for example, a senior account with 12 entries gets no footer, and null is
        // passed to the dialog.
        if (!isSeniorAccount || historyCount >= MAX_HISTORY_AVAILABLE_COUNT) {
            footerView = new FrameLayout(NoteDiffActivity.this);
            AbsListView.LayoutParams parentParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            footerView.setLayoutParams(parentParams);

            TextView footerHintView = new TextView(this);
            FrameLayout.LayoutParams footerHintViewLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            footerHintViewLp.gravity = Gravity.CENTER;
            Resources res = getResources();
            footerHintView.setPadding(0, res.getInteger(R.integer.note_history_hint_top_padding), 0, 0);
            footerHintView.setLayoutParams(footerHintViewLp);
            footerHintView.setGravity(Gravity.CENTER);
            footerView.addView(footerHintView);

            footerHintView.setCompoundDrawablePadding(res.getInteger(R.integer.note_history_hint_icon_padding));
            String textHint;
            // Senior accounts get the limit notice with the count; other accounts get the guide
            // hint.
            if (isSeniorAccount) {
                footerHintView.setTextColor(res.getColor(R.color.note_history_limit_count_color));
                footerHintView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        res.getDimension(R.dimen.note_history_limit_count_size));
                footerHintView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.note_history_limit_count, 0, 0, 0);
                textHint = getString(R.string.note_historylist_footerview_hint_senior_user,
                        MAX_HISTORY_AVAILABLE_COUNT);
            } else {
                footerHintView.setTextColor(res.getColor(R.color.note_history_vip_guide_color));
                footerHintView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        res.getDimension(R.dimen.note_history_vip_guide_size));
                footerHintView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.note_history_vip_guide, 0, 0, 0);
                textHint = getString(R.string.note_historylist_footerview_hint_normal_user);
                footerHintView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    }
                });
            }
            footerHintView.setText(textHint);
        }

        // Captured when the dialog opens, so tapping the row that is already selected does not
        // reload the diff.
        final int selectedVersionAtOpen = currentSelectedVersion;
        AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The footer, if present, sits at position historyCount, so this check ignores
                // taps on it; with 5 entries, a tap at position 5 is dropped.
                if (position < historyCount) {
                    mFirstInfo = mHistoryList.get(position);
                    // The last entry has no following neighbour, so mSecondInfo becomes null and
                    // the diff shows that body alone.
                    if (position < historyCount - 1) {
                        mSecondInfo = mHistoryList.get(position + 1);
                    } else {
                        mSecondInfo = null;
                    }
                    final int newSelectedVersion = mFirstInfo.getVersion();
                    if (newSelectedVersion != selectedVersionAtOpen) {
                        String titleText;
                        if (newSelectedVersion == currentVersion) {
                            titleText = getString(R.string.current_version);
                        } else {
                            // The number counts down from the list size; with 5 entries, position
                            // 1 is titled version 4.
                            titleText = getString(R.string.n_note_version, historyCount - position);
                        }
                        mVersionTitle.setText(titleText);
                        asyncPullNoteAndShowDifference();
                    }
                }
            }
        };

        GroupCenterListDialogBuilder dialog = new GroupCenterListDialogBuilder(this, title, adapter, listener,
                footerView);
        dialog.show();
    }

    private void initUI() {
        // Created once and reused by every pull. onPreExecute shows it; diffFinished dismisses it,
        // or onPostExecute does when no diff was started.
        mWaitingDialog = YDocDialogUtils.createWaitingDialog(this, getString(R.string.is_comparing));
        getActionBar().hide();
        mVersionTitle = (TextView) findViewById(R.id.menu_title);
        mVersionTitle.setText(R.string.current_version);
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
                // Stays null until a non-empty revision list arrives, so the dialog is never built
                // without data.
                if (mHistoryList != null) {
                    showNoteHistory();
                }
            }
        });

    }

    private void initWebview() {
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // 点击链接打开浏览器
                mYNote.sendUrl(NoteDiffActivity.this, url);
                // Returning true keeps link navigation out of the WebView so the diff page stays
                // loaded; the URL goes to mYNote.sendUrl instead.
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (url.equals("file:///android_asset/" + NOTE_DIFF_INDEX)) {
                    // The tips dialog shows on the first visit only, because the flag is cleared
                    // right after.
                    if (mYNote.needShowDiffNoteTips()) {
                        showDiffTips();
                        mYNote.noNeedShowDiffNoteTips();
                    }
                    prepareHistoryList();
                }
            }

        });
        // Registered before loadUrl so the bridge is available when the page runs its scripts.
        mWebView.addJavascriptInterface(new JSCallBack(), "JSCallBack");
        mWebView.loadUrl("file:///android_asset/" + NOTE_DIFF_INDEX);
    }

    private void showDiffTips() {
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                String tips = getString(R.string.note_diff_tips);
                String green = getString(R.string.color_green);
                String red = getString(R.string.color_red);
                // Finds the substrings matching color_green and color_red inside the tips text and
                // gives them the diff background colours, so the legend matches the page.
                int spanStart = tips.indexOf(green);
                SpannableString ss = new SpannableString(tips);
                ss.setSpan(new BackgroundColorSpan(getResources().getColor(R.color.note_diff_green)), spanStart,
                        spanStart + green.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                spanStart = tips.indexOf(red);
                ss.setSpan(new BackgroundColorSpan(getResources().getColor(R.color.note_diff_red)), spanStart,
                        spanStart + red.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                // The posted runnable may run after the activity has started finishing, so no
                // dialog is attached in that case.
                if (!isFinishing()) {
                    YDocDialogUtils.showDialogHint(NoteDiffActivity.this, ss, R.string.i_know);
                }
            }
        });
    }

    private String syncDownloadNote(final int version) {
        int versionToDownload;
        boolean needStoreToLocalCache = false;
        // The note's current version is requested as -1 and stored in the local cache; older
        // versions are fetched by number and not cached.
        if (version == mNoteMeta.getVersion()) {
            versionToDownload = -1;
            needStoreToLocalCache = true;
        } else {
            versionToDownload = version;
        }
        GetNoteTask downloadNoteTask = new GetNoteTask(mNoteMeta, versionToDownload, needStoreToLocalCache);
        // Blocks the calling thread; only doInBackground calls this.
        Note note = downloadNoteTask.syncExecute();
        String body;
        if (downloadNoteTask.isSucceed() && note != null) {
            body = note.getBody();
            if (TextUtils.isEmpty(body)) {
                body = DEFAULT_EMPTY_NOTE_BODY;
            }
        } else {
            body = DEFAULT_EMPTY_NOTE_BODY;
        }
        return body;
    }

    private void asyncPullNoteAndShowDifference() {
        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected void onPreExecute() {
                // Cleared first so a revision that is not loaded this time is never compared with
                // a stale body from an earlier selection.
                mFirstNoteBody = null;
                mSecondNoteBody = null;
                mWaitingDialog.show();
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                int currentVersion = mNoteMeta.getVersion();
                if (mFirstInfo != null) {
                    // 确保相邻版本的note body都设置上
                    int firstInfoVersion = mFirstInfo.getVersion();
                    // For the current version the local copy from mDataSource is used, and a
                    // download happens only when no local note exists.
                    if (firstInfoVersion == currentVersion) {
                        Note firstNote = mDataSource.getNote(mNoteMeta);
                        if (firstNote != null) {
                            mFirstNoteBody = firstNote.getBody();
                        } else {
                            mFirstNoteBody = syncDownloadNote(currentVersion);
                        }
                    } else {
                        mFirstNoteBody = syncDownloadNote(firstInfoVersion);
                    }
                }

                if (mSecondInfo != null) {
                    // syncDownloadNote never returns null, so once mSecondInfo is set this body is
                    // at least DEFAULT_EMPTY_NOTE_BODY.
                    mSecondNoteBody = syncDownloadNote(mSecondInfo.getVersion());
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // handled becomes true only when diffNote returns normally; the dialog is then
                // left for diffFinished, and in every other case it is dismissed below.
                boolean handled = false;
                if (result) {
                    // mFirstNoteBody stays null when mFirstInfo was null, and the activity then
                    // closes with a network or load-failure toast.
                    if (mFirstNoteBody != null) {
                        try {
                            diffNote();
                            handled = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (!mYNote.isNetworkAvailable()) {
                        UIUtilities.showToast(NoteDiffActivity.this, R.string.network_error);
                        finish();
                    } else {
                        UIUtilities.showToast(NoteDiffActivity.this, R.string.load_failed);
                        finish();
                    }
                }
                if (!handled) {
                    mWaitingDialog.dismiss();
                }
            }
        };
        task.execute();
    }

    private void diffNote() {
        List<String> xmlList = new ArrayList<String>();
        // The second body is added before the first so the converter callback can tell them apart
        // by position.
        if (mSecondNoteBody != null && EditorUtils.isXMLNote(mSecondNoteBody)) {
            xmlList.add(mSecondNoteBody);
        }
        if (EditorUtils.isXMLNote(mFirstNoteBody)) {
            xmlList.add(mFirstNoteBody);
        }
        if (xmlList.size() > 0) {
            initNoteReaderHelper();
            mNoteReaderHelper.xml2html(xmlList, mXMLConvertorCallback);
        } else {
            // Neither body is XML, so the raw bodies are compared; a null second body is dropped
            // later and the first is shown alone.
            diffHtmlByWebView(mSecondNoteBody, mFirstNoteBody);
        }
    }

    private void diffHtmlByWebView(String... htmls) {
        // Null entries are skipped below. For example, (null, "<p>a</p>") leaves a one-item array
        // and runs setHTML, while two non-null bodies run setHTMLDiff.
        if (htmls == null || htmls.length > 2) {
            throw new InvalidParameterException("1 or 2 params required.");
        }
        JSONArray jsonArray = new JSONArray();
        for (String html : htmls) {
            if (html != null) {
                jsonArray.put(html);
            }
        }

        if (jsonArray.length() > 1) {
            mWebView.loadUrl(EncryptUtils.formatAndEncodeWithBase64(JS_RUN_DIFF, jsonArray.toString()));
        } else {
            mWebView.loadUrl(EncryptUtils.formatAndEncodeWithBase64(JS_SET_HTML, jsonArray.toString()));
        }

    }

    private void initNoteReaderHelper() {
        if (mNoteReaderHelper == null) {
            ViewStub stubs = (ViewStub) findViewById(R.id.webview_note_reader_helper_stub);
            // A ViewStub can be inflated only once, so the null check above makes sure inflation
            // happens on the first XML note only.
            mNoteReaderHelper = new NoteReaderHelper((WebView) stubs.inflate());
            mNoteReaderHelper.installConvertor();
        }
    }

    private void destroyNoteReaderHelper() {
        // Does nothing if no XML note was ever converted.
        if (mNoteReaderHelper != null) {
            mNoteReaderHelper.uninstallConvertor();
            mNoteReaderHelper = null;
            mXMLConvertorCallback = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs after super.onDestroy, releasing the converter that diffNote may have installed.
        destroyNoteReaderHelper();
    }
}
