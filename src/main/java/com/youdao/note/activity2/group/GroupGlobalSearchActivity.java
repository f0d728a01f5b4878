/*
 * Hosts a group-wide search page that runs as local HTML inside a WebView, and opens native
 * screens for the results the page reports. The action bar either shows a search box or, after the
 * page calls showTitle, a group title with an up button; onCreateOptionsMenu rebuilds it from
 * mShowTitleFlag. Typed text queries a recent-suggestions provider, and the matches fill a
 * dropdown list. A search is run by calling the page's JavaScript search function. Result clicks
 * come back through the "ynote" JavaScript interface and open a file, note, comment or chat
 * message, asking the server first when the local metadata is missing or stale.
 */
package com.youdao.note.activity2.group;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.corp.provider.SearchSuggestProvider;
import com.youdao.note.activity2.LockableActivity;
import com.youdao.note.data.group.Group;
import com.youdao.note.data.group.GroupFileCommentSearchInfo;
import com.youdao.note.data.group.GroupFileMeta;
import com.youdao.note.data.group.GroupNoteMeta;
import com.youdao.note.datasource.database.DBUtils;
import com.youdao.note.log.LogType;
import com.youdao.note.task.YNoteFontManager;
import com.youdao.note.task.group.CheckGroupFileTask;
import com.youdao.note.ui.YDocSearchViewWrapper;
import com.youdao.note.ui.dialog.YNoteProgressDialog;
import com.youdao.note.utils.CursorHelper;
import com.youdao.note.utils.L;
import com.youdao.note.utils.UIUtilities;
import com.youdao.note.utils.io.IOUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Two UI states share this activity: search mode, with the search box and suggestion list, and
 * title mode, where one back press goes to the page's back() function instead of finishing the
 * activity.
 */
public class GroupGlobalSearchActivity extends LockableActivity {

    /**
     * Saves queries to the recent-suggestions store and reads them back as a cursor for the
     * dropdown.
     */
    private class SearchSuggestionBox {    // 自动补全下拉框
        public void saveRecentQuery(String keywords) {
            mSuggestions.saveRecentQuery(keywords, null);
        }
        
        public void clearHistory() {
            mSuggestions.clearHistory();
        }
        
        /**
         * Returns rows with only the "query" column, newest first. The query text goes through
         * DBUtils.escape before it is wrapped in % wildcards, and the clause names '!' as the LIKE
         * escape character. Typing "ab" therefore matches a saved "cab" as well as "abc".
         */
        public Cursor searchSuggest(String query) {
            ContentResolver cr = getContentResolver();
            Uri uri = Uri.parse("content://" + SearchSuggestProvider.AUTHORITY + "/" + "suggestions");
            query = DBUtils.escape(query);
            String order = "date DESC";
            return cr.query(uri, 
                            new String[] {"query"}, 
                            "query like '%" + query + "%' escape '!'", 
                            null, 
                            order);
        }
    }
    
    /**
     * Starts with a null cursor. onQueryChange later swaps cursors in with changeCursor. newView
     * inflates a row and attaches a holder as its tag, and bindView reuses that holder to show the
     * "query" column.
     */
    private static class SuggestionAdapter extends CursorAdapter {
        
        public SuggestionAdapter(Context context, Cursor cursor) {
            super(context, cursor, 0);
        }
        
        public static class SuggestionHoder {
            TextView itemView;
            
            public SuggestionHoder(View view) {
                itemView = (TextView) view.findViewById(R.id.suggestion_text_view);
            }
            
            /**
             * Keeps the shown text so the item click listener can read the chosen suggestion back
             * from the row's tag.
             */
            String query;
            public void setData(String query) {
                this.query = query;
                itemView.setText(query);
            }
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            CursorHelper cursorHelper = new CursorHelper(cursor);
            String query = cursorHelper.getString("query");
            SuggestionHoder viewHolder = (SuggestionHoder) view.getTag();
            viewHolder.setData(query);
        }
        
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.suggestions_list_item, parent, false);
            YNoteFontManager.setTypeface(view);
            SuggestionHoder holder = new SuggestionHoder(view);
            view.setTag(holder);
            return view;
        }
    }
    
    /**
     * Exposed to the page under the name "ynote". Ids arrive as strings and go through
     * Long.parseLong, so a non-numeric id throws NumberFormatException. openFile and openComment
     * do nothing when the group is not in the local data source.
     */
    public class SearchJavascriptInterface {
        private final String mUserAgent = "YnoteAndroid";
        Context mContext;
        
        public SearchJavascriptInterface(Context c) {
            mContext = c;
        }
        
        public String getUserAgent() {
            return mUserAgent;
        }
        
        /**
         * Version -1 with isSpecifiedVersion false means the latest local metadata is used, and
         * any stored version passes the staleness check.
         */
        public void openFile(String groupId,String fileId) {
            Group group = mDataSource.getGroupById(Long.parseLong(groupId));
            if (group != null) {
                openGroupFileOrNote(group, Long.parseLong(fileId), -1, false);
            }
        }
        
        public void openComment(String groupId,String fileId,String commendId) {
            Group group = mDataSource.getGroupById(Long.parseLong(groupId));
            if (group != null) {
                mLogRecorder.addTime("SearchcommentTimes");
                mLogReporter.addLog(LogType.ACTION, "Searchcomment");
                GroupFileCommentSearchInfo searchInfo = new GroupFileCommentSearchInfo();
                searchInfo.fileID = Long.parseLong(fileId);
                searchInfo.ID = Long.parseLong(commendId);
                openFileComment(group, searchInfo);
            }
        }
        
        /**
         * The group from the data source goes into the intent as it is, along with the parsed
         * message id.
         */
        public void openMessage(String groupId,String msgId) {
            mLogRecorder.addTime("SearchdiscussTimes");
            mLogReporter.addLog(LogType.ACTION, "Searchdiscuss");
            Group group = mDataSource.getGroupById(Long.parseLong(groupId));
            Intent intent = new Intent(GroupGlobalSearchActivity.this, GroupChatMsgSearchResultActivity.class);
            intent.putExtra("group", group);
            intent.putExtra("chat_msg_id", Long.parseLong(msgId));
            intent.putExtra("enter_from", 119);
            startActivity(intent);
        }
        
        /**
         * The page calls this off the UI thread, so the state change and menu rebuild are posted
         * with runOnUiThread. This switches to title mode and arms the next back press to go to
         * the page.
         */
        public void showTitle(final String groupName) {
            runOnUiThread(new Runnable() {
                public void run() {
                    shouldCallBackFromWebView = true;
                    mShowTitleFlag = true;
                    mTitle = groupName;
                    invalidateOptionsMenu();
                }
            });
        }
        
        /**
         * Gives the page the recorder's general parameters string.
         */
        public String getLogInfo(){
            return mLogRecorder.getGeneralParameter();
        }
    }
    
    /**
     * Request codes tell asyncCheckGroupFileFromServer which open path to retry after a successful
     * server check.
     */
    private static final int CHECK_GROUP_FILE_REQ_FROM_FILE_CLICK = 1;
    private static final int CHECK_GROUP_FILE_REQ_FROM_COMMENT_CLICK = 2;
    /**
     * Width limit passed to setYNoteTitle when the group title is shown.
     */
    private static final int TITLE_MAX_EMS = 8;
    
    @SuppressLint("InlinedApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity2_group_global_search);
        mActionBar = this.getActionBar();
        // The web view is set up before the suggestion views, and the loading dialog is created
        // last. The dialog cannot be cancelled because it is dismissed only when a server check
        // finishes.
        initSearchWebView();
        initSuggestionViews();
        mIsLoadingPd = new YNoteProgressDialog(this);
        mIsLoadingPd.setMessage(getResources().getString(R.string.is_loading));
        mIsLoadingPd.setCancelable(false);
    }
    
    /**
     * 本地搜索页面在assets中的路径
     */
    private static final String LOCAL_SEARCH_URL = "group_search/index.html";
    /**
     * 本地搜索页面加载时使用的base url
     */
    private static final String SEARCH_URL = "http://notes.example/groupsearch/";
    private WebView mSearchWebVew;
    private SearchJavascriptInterface mJSInterface;
    /**
     * Cookies are set before the page is loaded so its requests carry the session. The interface
     * is registered before loadDataWithBaseURL, so the page can reach "ynote" from the start.
     * Relative URLs in the asset HTML resolve against SEARCH_URL.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void initSearchWebView() {
        initWebCookie();
        mSearchWebVew = (WebView) findViewById(R.id.search_webview);
        mJSInterface = new SearchJavascriptInterface(this);
        mSearchWebVew.addJavascriptInterface(mJSInterface, "ynote");
        mSearchWebVew.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            };
        });
        // Always returns true, so the web view never navigates away from the search page itself.
        // Every link is handed to an external ACTION_VIEW activity, and if no app can handle it
        // the failure is only logged.
        mSearchWebVew.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url != null) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (ActivityNotFoundException e) {
                        L.e(GroupGlobalSearchActivity.this, "no activity to open url");
                    }
                }
                return true;
            }
        });
        // Any touch on the page hides the suggestions and the keyboard. Returning false lets the
        // web view still handle the touch for scrolling and clicks.
        mSearchWebVew.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                setSuggestionListVisibility(false);
                UIUtilities.hideSoftKeyboard(GroupGlobalSearchActivity.this);
                return false;
            }
        });
        // Appends "/YnoteAndroid/Android " and the app version to the default user agent, e.g.
        // "<default>/YnoteAndroid/Android 5.0".
        mSearchWebVew.getSettings().setUserAgentString(mSearchWebVew.getSettings().getUserAgentString() + "/" +
                mJSInterface.getUserAgent()+"/Android"+" " + mYNote.getPackageVersionName());
        mSearchWebVew.loadDataWithBaseURL(SEARCH_URL, getLocalSearchHtml(), "text/html", "UTF-8", null);
    }
    
    private void initSuggestionViews() {
        mSuggestionBox = new SearchSuggestionBox();
        initSuggestionListView();
    }
    
    /**
     * Created as a field initializer, so it exists before onCreate. saveRecentQuery and
     * clearHistory both go through it.
     */
    private SearchRecentSuggestions mSuggestions = new SearchRecentSuggestions(this,
            "com.youdao.corp.provider.GroupSearchRecentSuggestionsProvider",
            1);
    
    private SearchSuggestionBox mSuggestionBox;
    private SuggestionAdapter mSuggestionAdapter;  
    
    private ListView mSuggestionListView;    
    private void initSuggestionListView() {
        mSuggestionListView = (ListView) findViewById(R.id.suggestion_list);
        YNoteFontManager.setTypeface(mSuggestionListView);
        // A "clear search history" row styled as a centered red item. Its own click listener
        // clears the history and hides the list. It is added before setAdapter, which older
        // Android versions require for footers.
        final View footerView = getLayoutInflater().inflate(R.layout.suggestions_list_item, mSuggestionListView, false);
        YNoteFontManager.setTypeface(footerView);
        final TextView view = (TextView) footerView.findViewById(R.id.suggestion_text_view);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.RED);
        view.setText(R.string.menu_clear_search_history);
        footerView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mSuggestionBox.clearHistory();
                setSuggestionListVisibility(false);
            }
        });
        mSuggestionListView.addFooterView(footerView);
        mSuggestionAdapter = new SuggestionAdapter(this, null);
        mSuggestionListView.setAdapter(mSuggestionAdapter);
        mSuggestionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows carry their SuggestionHoder as the tag set in newView. The chosen text
                // fills the search box and starts the search. Unlike onStartSearch, this path does
                // not save the query to history again.
                SuggestionAdapter.SuggestionHoder viewHolder = (SuggestionAdapter.SuggestionHoder) view.getTag();
                mSearchWrapper.setQuery(viewHolder.query);
                setSuggestionListVisibility(false);
                mSearchQuery = viewHolder.query;
                mSearchWrapper.clearFocusForInput();
                startSearch(mSearchQuery);
            }
        });
    }
    
    private void setSuggestionListVisibility(boolean visible) {
        mSuggestionListView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Reads the asset page line by line. readLine drops line terminators, so the lines are joined
     * without newlines. On any exception the error is logged and null is returned, and
     * loadDataWithBaseURL then receives null.
     */
    private String getLocalSearchHtml(){
        String result = null ;
        BufferedReader bufReader = null;
        try{
            StringBuffer buffer = new StringBuffer();
            InputStreamReader inputReader = new InputStreamReader(getResources().getAssets().open(LOCAL_SEARCH_URL));
            bufReader = new BufferedReader(inputReader);
            String line="";
            while((line = bufReader.readLine()) != null)
                buffer.append(line);
            result = buffer.toString() ;
            L.d(this, "index.html:\n" + result);
        }catch(Exception e){
            e.printStackTrace();
            L.e(this, "get local search html failed");
        } finally {
            IOUtils.closeQuietly(bufReader);
        }
        return result ;
    }
    
    /**
     * The title shown in title mode. It is set by showTitle from the page.
     */
    private String mTitle = null;
    private ActionBar mActionBar;
    /**
     * Chooses which action bar onCreateOptionsMenu builds. It is cleared by the up button and by
     * back.
     */
    private boolean mShowTitleFlag = false;
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up is handled like back. The title flag is cleared first, and onBackPressed then decides
        // whether the page or the activity handles it.
        boolean result = true;
        if(item.getItemId() == android.R.id.home){
            mShowTitleFlag = false;
            invalidateOptionsMenu();
            onBackPressed();
        }else{
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }
    
    /**
     * Set by showTitle and cleared after one back press. While it is set, back calls the page's
     * back() instead of closing the activity.
     */
    private boolean shouldCallBackFromWebView = false;
    @Override
    public void onBackPressed() {
        // Runs back() in the page and returns to search mode. The next back press then finishes
        // the activity unless showTitle is called again.
        if(shouldCallBackFromWebView){
            mSearchWebVew.loadUrl("javascript: back()");
            shouldCallBackFromWebView = false;
            mShowTitleFlag = false;
            invalidateOptionsMenu();
        }else{
            super.onBackPressed();
        }
    }
    
    /**
     * Cookies are written only when none exist for the host and the session is non-empty.
     * YNOTE_LOGIN is 1 when logged in and 0 otherwise. The session string is set as a cookie as it
     * is, so it must already be in name=value form.
     */
    private void initWebCookie(){
        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        String isLogin = String.valueOf(mYNote.isLogin() ? 1 : 0);
        String sessionId = mYNote.getYNoteSession();
        String domain = "http://" + mYNote.getHost();

        if (cookieManager.getCookie(domain) == null
                && !TextUtils.isEmpty(sessionId)) {
            L.d(this, "set cookie");
            cookieManager.setCookie(domain, "YNOTE_LOGIN=" + isLogin);
            cookieManager.setCookie(domain,sessionId );
        }
    }
    
    /**
     * Runs from onDestroy and removes every cookie in the shared CookieManager, not just the ones
     * set by initWebCookie.
     */
    private void clearWebCookie() {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
    }
    
    private String mSearchQuery = null;
    private YNoteProgressDialog mIsLoadingPd;
    private YDocSearchViewWrapper mSearchWrapper;
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if(mShowTitleFlag){
            mActionBar.setDisplayShowHomeEnabled(true);
            mActionBar.setDisplayHomeAsUpEnabled(true);
            setYNoteTitle(mTitle, TITLE_MAX_EMS);
        }else{
            mActionBar.setDisplayShowHomeEnabled(false);
            mActionBar.setDisplayHomeAsUpEnabled(false);
            mActionBar.setDisplayShowTitleEnabled(false);

            getMenuInflater().inflate(R.menu.ydoc_search_menu, menu);
            
            MenuItem item = menu.findItem(R.id.menu_search);
            boolean dealWithAutoFocus = mSearchWrapper == null;
            mSearchWrapper = new YDocSearchViewWrapper(item.getActionView());
            if(dealWithAutoFocus){
                mSearchWrapper.requestFocusForInput();
            }
            mSearchWrapper.setSearchHint(getString(R.string.group_search_hint));
            mSearchWrapper.setSearchCallback(new YDocSearchViewWrapper.SearchCallback() {
                @Override
                public void onStartSearch(String query) {
                    mSearchWrapper.clearFocusForInput();
                    mSuggestionBox.saveRecentQuery(query);
                    setSuggestionListVisibility(false);
                    mSearchQuery = query;
                    startSearch(mSearchQuery);
                }
                @Override
                public void onQueryChange(String query, boolean isClickCancelBtn) {
                    Cursor cursor = null;
                    if(!TextUtils.isEmpty(query)){
                        cursor = mSuggestionBox.searchSuggest(query);
                    }
                    mSuggestionAdapter.changeCursor(cursor);
                    setSuggestionListVisibility(cursor != null && cursor.getCount() > 0);
                }
            });
            // After returning from title mode the rebuilt search box gets the last query back,
            // with focus but without the dropdown.
            if (!TextUtils.isEmpty(mSearchQuery)) {
                mSearchWrapper.setQuery(mSearchQuery);
                mSearchWrapper.justRequestFocusForInput();
                setSuggestionListVisibility(false);
            }
        }
        return true;
    }

    /**
     * 搜索逻辑
     */
    private void startSearch(String keyWord){
        mLogRecorder.addTime("SearchTimes");
        mLogReporter.addLog(LogType.ACTION, "Search");
        // 转义后再拼进js字符串字面量
        String escapedKeyWord = keyWord == null ? null : keyWord.replace("\\", "\\\\").replace("'", "\\'");
        mSearchWebVew.loadUrl("javascript: search('" + escapedKeyWord + "')");
    }
    
    /**
     * A version of -1 asks the server for the latest file. The progress dialog is shown and hidden
     * through mSearchWebVew.post so it runs on the UI thread. On success the matching open path is
     * retried; the file path passes isSpecifiedVersion as false, so it looks up by id only. On
     * failure the toast says either that the file does not exist or that there was a network
     * error.
     */
    private void asyncCheckGroupFileFromServer(final Group group, final long fileId, final int version, final boolean isSpecifiedVersion, 
            final int reqCode, final GroupFileCommentSearchInfo groupFileCommentSearchInfo) {
        final int reqVersion = isSpecifiedVersion ? version : -1;
        CheckGroupFileTask checkGroupFileTask = new CheckGroupFileTask(group.getGroupID(), fileId, reqVersion) {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                mSearchWebVew.post(new Runnable() {
                    @Override
                    public void run() {
                        mIsLoadingPd.show();
                    }
                });
            }
            
            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                mSearchWebVew.post(new Runnable() {
                    @Override
                    public void run() {
                        mIsLoadingPd.dismiss();
                    }
                });
                if (result) {
                    switch (reqCode) {
                        case CHECK_GROUP_FILE_REQ_FROM_FILE_CLICK:
                            openGroupFileOrNote(group, fileId, version, false);
                            break;
                        case CHECK_GROUP_FILE_REQ_FROM_COMMENT_CLICK:
                            openFileComment(group, groupFileCommentSearchInfo);
                        default:
                            break;
                    }
                }else {
                    int messageId = isFileNotExist() ? R.string.groupfile_notexist : R.string.access_network_error;
                    UIUtilities.showToast(GroupGlobalSearchActivity.this, messageId);
                }
            }
        };
        checkGroupFileTask.execute();
    }
    
    /**
     * Uses local file metadata when present and not marked removed. With no local metadata and a
     * network connection, it hands off to the server check and returns, and that check calls this
     * method again on success. The comment screen gets the file metadata and the comment id to
     * scroll to.
     */
    private void openFileComment(Group group, GroupFileCommentSearchInfo searchInfo) {
        long fileId = searchInfo.fileID;
        long commentId = searchInfo.ID;
        
        GroupFileMeta groupFileMeta = mDataSource.getGroupFileMetaById(fileId);    
        boolean fileMetaValid = false;
        if (groupFileMeta != null) {
            fileMetaValid = mDataSource.isRemovedGroupFile(groupFileMeta) ? false : true;
        } else {
            if (!mYNote.isNetworkAvailable()) {
                UIUtilities.showToast(GroupGlobalSearchActivity.this, R.string.network_error);
            } else {
                asyncCheckGroupFileFromServer(group, fileId, -1, false, CHECK_GROUP_FILE_REQ_FROM_COMMENT_CLICK, searchInfo);
                return;
            }
        }
        if (fileMetaValid) {
            Intent viewCommentIntent = new Intent(GroupGlobalSearchActivity.this, GroupNoteCommentActivity.class);
            viewCommentIntent.putExtra("BUNDLE_GROUP_FILE_META", groupFileMeta);
            viewCommentIntent.putExtra("specifyId", commentId);
            startActivity(viewCommentIntent);
        } else {
            UIUtilities.showToast(GroupGlobalSearchActivity.this, R.string.groupfile_notexist);
        }
    }
    
    /**
     * Local note metadata counts as current when its version is at least the requested one. For
     * example, stored version 3 with request 5 goes to the server check, while a request of -1
     * always passes. Directories open in the file browser. Otherwise the domain chooses the
     * viewer: files use the image or generic viewer with metadata at the stored version, tables
     * use metadata by id only, and notes get the current query as "keyword".
     */
    private void openGroupFileOrNote(final Group group, final long fileId, final int version, 
            final boolean isSpecifiedVersion) {
        GroupNoteMeta groupNoteMeta = isSpecifiedVersion ? mDataSource
                .getGroupNoteMetaById(fileId, version) : mDataSource
                .getGroupNoteMetaById(fileId);
        boolean fileMetaValid = false;
        if (groupNoteMeta != null && version <= groupNoteMeta.getVersion()) {
            fileMetaValid = mDataSource.isRemovedGroupFile(groupNoteMeta) ? false : true;
        }else{
            if (mYNote.isNetworkAvailable()) {
                asyncCheckGroupFileFromServer(group, fileId, version, isSpecifiedVersion,
                        CHECK_GROUP_FILE_REQ_FROM_FILE_CLICK, null);
                return;
            } else {
                UIUtilities.showToast(this, R.string.network_error);
            }
        }
        if (fileMetaValid) {
            mLogRecorder.umengEventLog(getApplicationContext(),"OpenFileFromChat");
            if (groupNoteMeta.isDir()) {
                Intent goToDir = new Intent(this, GroupFileBrowserActivity.class);
                goToDir.setAction("INTENT_ACTION_GO_TO_DIR");
                goToDir.putExtra("EXTRA_GO_TO_DIR_META", groupNoteMeta);
                goToDir.putExtra("group", group);
                goToDir.putExtra("GO_TO_DIR_FULL_PATH", false);
                goToDir.putExtra("enter_from", 119);
                startActivity(goToDir);
            } else {
                int domain = groupNoteMeta.getDomain();
                if (domain == GroupFileMeta.DOMAIN_FILE) {
                    Class<?> cls = groupNoteMeta.isImage() ? GroupImageFileViewerActivity.class
                            : GroupFileViewerActivity.class;
                    Intent viewFileIntent = new Intent(this, cls);
                    GroupFileMeta groupFileMeta = mDataSource.getGroupFileMetaById(
                                     groupNoteMeta.getFileID(), groupNoteMeta.getVersion());
                    viewFileIntent.putExtra("BUNDLE_GROUP_FILE_META", groupFileMeta);
                    viewFileIntent.putExtra("enter_from", 119);
                    startActivity(viewFileIntent);

                } else if (domain == GroupFileMeta.DOMAIN_TABLE) {
                    Intent viewTableIntent = new Intent(this, GroupTableFileViewerActivity.class);
                    GroupFileMeta gfm = mDataSource.getGroupFileMetaById(groupNoteMeta.getFileID());
                    viewTableIntent.putExtra("BUNDLE_GROUP_FILE_META", gfm);
                    viewTableIntent.putExtra("enter_from", 119);
                    startActivity(viewTableIntent);
                } else if (domain == GroupFileMeta.DOMAIN_NOTE) {
                    Intent viewNoteIntent = new Intent(GroupGlobalSearchActivity.this,
                            GroupNoteViewerActivity.class);
                    viewNoteIntent.putExtra("BUNDLE_GROUP_NOTE_META", groupNoteMeta);
                    viewNoteIntent.putExtra("keyword", mSearchQuery);
                    startActivity(viewNoteIntent);
                }
            }
        } else {
            UIUtilities.showToast(this, R.string.groupfile_notexist);
        }
    }
    
    @Override
    public void onDestroy(){
        // Removes all web cookies, and changeCursor(null) closes the last suggestion cursor before
        // the activity goes away.
        clearWebCookie();
        mSuggestionAdapter.changeCursor(null);
        super.onDestroy();
    }
    
}
