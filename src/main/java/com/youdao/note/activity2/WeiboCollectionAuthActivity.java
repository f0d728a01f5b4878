/*
 * Runs the Weibo sign-in and authorization flow, or shows a feature-introduction page, inside a
 * WebView. The intent action selects the start URL and, for the two auth actions, a success URL
 * prefix. Before loading, the note session is written into the WebView cookie store. When a loaded
 * page's URL starts with the success prefix, its user id, nickname and avatar query parameters are
 * copied into an OK result and the activity closes. The introduction action sets no success URL,
 * so that page never ends the activity by itself.
 */
package com.youdao.note.activity2;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.youdao.corp.R;
import com.youdao.note.ui.YNoteWebView;
import com.youdao.note.ui.dialog.YNoteProgressDialog;
import com.youdao.note.utils.network.NetworkUtils;

/**
 * 微博登陆授权界面相关的逻辑
 */
public class WeiboCollectionAuthActivity extends LockableActivity{
	
	private String mTitle;
	
	private String mURL;
	
	/**
	 * This is a prefix, not an exact URL; for the introduction action it stays null.
	 */
	private String mAuthSuccessURL;
	
	private YNoteWebView mWebView;
	
	private YNoteProgressDialog mLoadDialog;
	
	/**
	 * These are the query-parameter names read from the success URL.
	 */
	private static final String USER_ID = "randStr";
	
	private static final String NICK_NAME = "weibo_nick_name";
	
	private static final String PHOTO_URL = "profile_image_url";
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.single_webview);
		initViewAndData();

	}
	
	private void initViewAndData(){
		Intent intent = getIntent();
		String action = intent.getAction();
		if(action==null){
			finish();
		}
		// The dialog is created before initWebView because the page callbacks use it.
		mLoadDialog = new YNoteProgressDialog(this);
		mLoadDialog.setMessage(getString(R.string.is_loading));
		if("com.youdao.note.action.WEIBO_AT_NOTE_ACCOUNT_AUTH_ACTION".equals(action)){  //微博记录账号授权
			mTitle = getString(R.string.weibo_account_login);
			mURL = NetworkUtils.getYNoteYWSAPI("weibo/authorize/sina_authorize", null, null);
			mAuthSuccessURL = NetworkUtils.getYNoteYWSAPI("weibo/authorize/finish_authorize", null, null);
		}else if("com.youdao.note.action.WEIBO_FAVORITES_ACCOUNT_AUTH_ACTION".equals(action)){
			mTitle = getString(R.string.weibo_account_login);
			mURL = NetworkUtils.getYNoteMAPI("sina_favorite/sinaAuth",null,null);
			mAuthSuccessURL = NetworkUtils.getYNoteMAPI("sina_favorite/sinaAuthCallback",null,null);
		}else if("com.youdao.note.action.WEIBO_FUNCTION_INTRODUCTION_ACTION".equals(action)){ //微博记录功能介绍界面
			// For the introduction action, the page address comes from the caller through an extra
			// rather than from an API helper.
			mURL = intent.getStringExtra("weibo_function_introduction");
			if(TextUtils.isEmpty(mURL)){
				finish();
			}
			mTitle = getString(R.string.weibo_collection_config_tips);
		}
		// An unrecognised action leaves mURL null, so it also reaches this finish call.
		if(TextUtils.isEmpty(mURL)){
			finish();
		}
		setYNoteTitle(mTitle);
		initWebView(mURL,mAuthSuccessURL);
	}
	
	//初始化WebView页面
	@SuppressLint("SetJavaScriptEnabled") 
	private void initWebView(String authURL,final String authSuccessURL){
		// Cookies are set before loadUrl so that the first request already carries the session.
		initWebCookie();
		mWebView = (YNoteWebView) findViewById(R.id.content_webview);
		mWebView.setVisibility(View.VISIBLE);
		mWebView.getSettings().setDefaultTextEncodingName("UTF-8"); // 设置默认字符编码
		mWebView.getSettings().setJavaScriptEnabled(true);//开启JavaScript
		mWebView.setWebViewClient(new WebViewClient(){
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// The isShowing check stops the dialog from being shown again when redirects start
				// new pages.
				if(!mLoadDialog.isShowing()){
					mLoadDialog.show();
				}
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				if(mLoadDialog.isShowing()){
					mLoadDialog.dismiss();
				}
				// The success check runs only once a page has finished loading. For example, the
				// finish_authorize URL followed by a query string matches through startsWith.
				if(!(TextUtils.isEmpty(url) || TextUtils.isEmpty(authSuccessURL))){
					if(url.startsWith(authSuccessURL)){
						String praraseURL = url;
						Intent intent = new Intent();
						Uri uri = Uri.parse(praraseURL);
						String userId = uri.getQueryParameter(USER_ID);
						// A missing or empty parameter is left out of the result extras rather
						// than put in as empty.
						if(!TextUtils.isEmpty(userId)){
							intent.putExtra("weibo_ueser_id", userId);
						}
						String nickName = uri.getQueryParameter(NICK_NAME);
						if(!TextUtils.isEmpty(nickName)){
							intent.putExtra("weibo_user_nick_name", nickName);
						}
						String photoURL = uri.getQueryParameter(PHOTO_URL);
						if(!TextUtils.isEmpty(photoURL)){
							intent.putExtra("weibo_profile_image_url", photoURL);
						}
						setResult(RESULT_OK,intent);
						finish();
					}
				}
			}
		});
		mWebView.loadUrl(authURL);
	}
	
	private void initWebCookie() {
		// CookieSyncManager must be created before CookieManager is used on older Android
		// versions.
		CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // YNOTE_LOGIN is set to "1" when logged in and "0" otherwise.
        String isLogin = String.valueOf(mYNote.isLogin() ? 1 : 0);
        String sessionCookie = mYNote.getYNoteSession();
        // Without a session cookie, no cookie is written and the page loads without login state.
        // The cookies are set for the plain http form of the host.
        if (!TextUtils.isEmpty(sessionCookie)) {
        	String host = "http://" +mYNote.getHost();
        	cookieManager.setCookie(host, "YNOTE_LOGIN=" + isLogin);
        	cookieManager.setCookie(host, sessionCookie);
        }
	}
	
	

}
