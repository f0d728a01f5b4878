/*
 * Shows a web page full screen in a WebView, usually a video: the "video_url" extra, or a fixed
 * intro page when that extra is null or empty. When the page asks for a full-screen view,
 * xWebChromeClient hides the WebView and puts the supplied view into the videoview FrameLayout;
 * hiding it reverses these steps. xCustomView is the shared marker of that full-screen state, and
 * both inCustomView and the back key read it.
 */
package com.youdao.note.activity2;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.youdao.corp.R;
import com.youdao.note.ui.config.Consts;
import com.youdao.note.utils.io.FileUtils;

import java.io.File;

public class VideoPlayerActivity extends Activity implements Consts.VIDEO_CONSTS{

	/**
	 * Kept so hideCustomView can call onHideCustomView directly.
	 */
	private xWebChromeClient xwebchromeclient;
	/**
	 * Holds the full-screen view; it is made visible only while such a view is shown.
	 */
	private FrameLayout videoview;
	/**
	 * Non-null exactly while a full-screen view is shown.
	 */
	private View xCustomView;
	/**
	 * Callback from onShowCustomView; it is told when the view is hidden again.
	 */
	private WebChromeClient.CustomViewCallback xCustomViewCallback;
	private WebView videowebview;
	private ProgressBar pgBar;
	private String url;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requested before setContentView, which Android requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_webview);
		initwidget();
		url = getIntent().getStringExtra("video_url");
		if(url == null || url.equals("")){
			url = "http://note.youdao.com/mobile-video-intro";
		}
		videowebview.loadUrl(url);
	}
	
	private void initwidget(){
		videoview = (FrameLayout) findViewById(R.id.video_view);
		videowebview = (WebView) findViewById(R.id.video_webview);
		pgBar = (ProgressBar) findViewById(R.id.video_progress);
		WebSettings ws = videowebview.getSettings();
		ws.setBuiltInZoomControls(true);
		ws.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		ws.setUseWideViewPort(true);
		ws.setLoadWithOverviewMode(true);
		ws.setSaveFormData(true);
		ws.setJavaScriptEnabled(true);
		ws.setDomStorageEnabled(true);
		ws.setAppCacheEnabled(true);
		// 设置 缓存路径
		String pathStr = FileUtils.getCacheStorage()+"WebCache/";
		File path = new File(pathStr);
		// The cache directory is created when it is missing, before its path goes to
		// setAppCachePath.
		if(!path.isDirectory()){
			path.mkdirs();
		}
		ws.setAppCachePath(pathStr);
		xwebchromeclient = new xWebChromeClient();
		videowebview.setWebChromeClient(xwebchromeclient);
		videowebview.setWebViewClient(new xWebViewClientent());
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		videowebview.loadUrl("about:blank");
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// The WebView is paused and resumed together with the activity.
		videowebview.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		videowebview.onResume();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first leaves full screen and consumes the key; otherwise it finishes the activity.
		// super.onKeyDown is never called, so every other key returns false without default
		// handling here.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (inCustomView()) {
				hideCustomView();
				return true;
			}else{ 
				VideoPlayerActivity.this.finish();
			}
		}
		return false;
	}
	
	public boolean inCustomView() {
		return (xCustomView != null);
	}

	public void hideCustomView() {
		xwebchromeclient.onHideCustomView(); 
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	   super.onConfigurationChanged(newConfig);
	}
	
	public class xWebViewClientent extends WebViewClient{

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning false lets the WebView load each navigation itself.
			return false;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// The progress bar is hidden after the first page finishes, and nothing here shows it
			// again.
			pgBar.setVisibility(View.GONE);
		}
		
	}
	
	public class xWebChromeClient extends WebChromeClient {
		private View xprogressvideo;
		@Override
		public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
			videowebview.setVisibility(View.GONE);
			// A second request while a view is already shown is refused by telling its callback at
			// once that the view is hidden.
			if (xCustomView != null) {
				callback.onCustomViewHidden();
				return;
			}
			videoview.addView(view);
			xCustomView = view;
			xCustomViewCallback = callback;
			videoview.setVisibility(View.VISIBLE);
		}

		@Override
		public void onHideCustomView() {
			// Nothing is shown, so there is nothing to undo.
			if (xCustomView == null)
				return;
			xCustomView.setVisibility(View.GONE);
			videoview.removeView(xCustomView);
			xCustomView = null;
			videoview.setVisibility(View.GONE);
			// The callback is told only after the view has been removed, and the WebView becomes
			// visible again last.
			xCustomViewCallback.onCustomViewHidden();
			videowebview.setVisibility(View.VISIBLE);
		}
		
		@Override
		public View getVideoLoadingProgressView() {
			// The loading view is inflated once and reused for later requests.
			if (xprogressvideo == null) {
				LayoutInflater inflater = LayoutInflater.from(VideoPlayerActivity.this);
				xprogressvideo = inflater.inflate(R.layout.video_loading_progress, null);
			}
			return xprogressvideo;
		}
		
		@Override
		public void onReceivedTitle(WebView view, String title) {
			// The page title becomes the activity title.
			VideoPlayerActivity.this.setTitle(title);
		}
	}
}
