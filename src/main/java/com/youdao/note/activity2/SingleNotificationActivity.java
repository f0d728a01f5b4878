/*
 * Shows one notification-center item, either as plain text or as a web page, and lets the user
 * save its content as a note. initData reads the title, text, URL and id from the launch intent,
 * then initView picks a mode. If text is present it is shown and becomes mContent at once.
 * Otherwise the web view loads the URL behind a loading dialog while a background task downloads
 * the same URL's body into mContent. Back and up step through web history before returning to
 * MainActivity.
 */
package com.youdao.note.activity2;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.ui.YNoteWebView;
import com.youdao.note.ui.dialog.YNoteProgressDialog;
import com.youdao.note.utils.L;
import com.youdao.note.utils.UIUtilities;
import com.youdao.note.utils.note.NoteSaver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class SingleNotificationActivity extends
		LockableActivity implements ActivityConsts.INTENT_EXTRA {

	private static final String TAG = "SingleNotificationActivity";

	private String title;
	private String contentText;
	private String contentUrl;
	/**
	 * The id is -1 when the extra is missing, which skips the notification-open log.
	 */
	private long id;

	/**
	 * This is the text handed to NoteSaver on save. It comes from contentText or from the
	 * background download, and stays null if the download failed.
	 */
	private String mContent;

	private TextView textView;
	private YNoteWebView webView;
	private YNoteProgressDialog loadDialog;

	private void initData() {
		Intent intent = getIntent();
		this.title = intent.getStringExtra("notification_title");
		this.contentText = intent.getStringExtra("notification_text");
		this.contentUrl = intent.getStringExtra("notification_url");
		this.id = intent.getLongExtra("notification_id", -1);
		if (id != -1) {
			mLogRecorder.addNotificationCenterOpen(String.valueOf(this.id));
		}
	}

	private void initDialog() {
		loadDialog = new YNoteProgressDialog(this);
		loadDialog.setMessage(getResources().getString(R.string.is_loading));
	}

	/**
	 * In text mode this is installed immediately; in URL mode it is installed only from
	 * onPostExecute, so the save button does nothing before the download ends. A null mContent at
	 * click time shows the network-failure toast instead of saving.
	 */
	private void addClickListener() {

		findViewById(R.id.save_button).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (mContent == null) {
							UIUtilities
									.showToastInService(
											YNoteApplication.getInstance(),
											R.string.save_note_to_default_notebook_network_failed);
						} else {
							NoteSaver.smartSaveBasedOnContent(mContent);
						}
					}
				});
	}

	private void initView() {
		setTitle(title);
		textView = (TextView) findViewById(R.id.content_textview);
		webView = (YNoteWebView) findViewById(R.id.content_webview);
		Log.d(TAG, "contentText=" + contentText);
		// An empty or missing text extra selects web mode, which loads contentUrl.
		if (!TextUtils.isEmpty(contentText)) {
			textView.setVisibility(View.VISIBLE);
			webView.setVisibility(View.GONE);
			textView.setText(contentText);
			Log.d(TAG, "load data = " + contentText);
			mContent = contentText;
			addClickListener();
		} else {
			textView.setVisibility(View.GONE);
			webView.setVisibility(View.VISIBLE);
			webView.getSettings().setDefaultTextEncodingName("UTF-8");
			webView.getSettings().setJavaScriptEnabled(true);
			// The loading dialog is shown right after loadUrl, and this client dismisses it when
			// the page finishes.
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
					if (loadDialog != null && loadDialog.isShowing()) {
						loadDialog.dismiss();
					}
				}
			});
			// Download links are not fetched in the web view; they are passed to another app with
			// ACTION_VIEW. A toast is shown when no app can handle the link.
			webView.setDownloadListener(new DownloadListener() {
				@Override
				public void onDownloadStart(String url, String userAgent,
						String contentDisposition, String mimetype,
						long contentLength) {
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW,
								Uri.parse(url));
						startActivity(intent);
					} catch (ActivityNotFoundException anf) {
						UIUtilities.showToast(SingleNotificationActivity.this,
								R.string.no_app_support_link);
					} catch (Exception e) {
						L.e(this, e.toString());
					}
				}
			});
			webView.loadUrl(contentUrl);
			loadDialog.show();
			Log.d(TAG, "load url = " + contentUrl);

			// The URL is fetched here separately from the web view load, so the page is requested
			// twice. On any exception mContent stays null, but onPostExecute still installs the
			// save listener.
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					BufferedReader br = null;
					try {
						URL url = new URL(SingleNotificationActivity.this.contentUrl);
						HttpURLConnection conn = (HttpURLConnection) (url
								.openConnection());
						conn.connect();
						br = new BufferedReader(new InputStreamReader(conn
								.getInputStream()));
						StringBuilder sb = new StringBuilder();
						// Lines are read into a local buffer and mContent is set to the joined text
						// only after the loop ends. Lines are joined without separators, so line
						// breaks are lost.
						String line = br.readLine();
						while (line != null) {
							sb.append(line);
							line = br.readLine();
						}
						mContent = sb.toString();
						br.close();
						conn.disconnect();
					} catch (MalformedURLException e) {
						Log.e(TAG, "initView.handler", e);
					} catch (IOException e) {
						Log.e(TAG, "initView.handler", e);
					} catch (Exception e) {
						Log.e(TAG, "initView.handler", e);
					} finally {
						// The close here covers the paths where an exception skipped the close
						// inside the try.
						if (br != null) {
							try {
								br.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					addClickListener();
				}

			}.execute();

		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.single_notification);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		initData();
		initDialog();
		initView();

		// Opening an item clears the application's new-notification flag.
		mYNote.setHasNewNotification(false);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		int id = item.getItemId();
		// The up button behaves like back: it goes back in web history first, and only then clears
		// back to MainActivity.
		if (id == android.R.id.home) {
			if (webView.canGoBack()) {
				webView.goBack();
			} else {
				Intent intent = new Intent(this, MainActivity.class);
				// CLEAR_TOP brings an existing MainActivity forward and removes the activities
				// stacked above it.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
			}
		} else {
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}

	@Override
	public void onBackPressed() {
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			Intent intent = new Intent(this, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
			super.onBackPressed();
		}
	}
}
