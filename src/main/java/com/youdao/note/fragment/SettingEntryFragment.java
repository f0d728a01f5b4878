/*
 * Builds the main settings screen: rows that open other settings, web, survey and feedback
 * screens, a cache-clearing flow, an image upload quality picker and a logout button. Views are
 * wired once in initViews from onActivityCreated; every onResume then shows or hides login-only
 * rows, refreshes the survey title and refreshes the font, cache and image quality rows, and
 * registers mConfigListener so later cache_size changes refresh the cache row. Clicks arrive
 * through onClick(View) and are dispatched by view id. The quality picker dialog sends its choice
 * back to this fragment's onClick(DialogInterface, int) by finding it under its simple class name
 * tag. Cache clearing runs on an AsyncTask behind a non-cancelable progress dialog.
 */
package com.youdao.note.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.activity2.FeedbackActivity;
import com.youdao.note.activity2.NpsSurveyActivity;
import com.youdao.note.activity2.PreferenceActivity;
import com.youdao.note.activity2.SettingActivity;
import com.youdao.note.activity2.ShareAccountManageActivity;
import com.youdao.note.activity2.SingleWebViewActivity;
import com.youdao.note.activity2.SurveyActivity;
import com.youdao.note.activity2.delegate.CheckUpdateDelegate;
import com.youdao.note.data.BaseData;
import com.youdao.note.data.SignInData;
import com.youdao.note.data.UserMeta;
import com.youdao.note.datasource.Configs;
import com.youdao.note.fragment.dialog.YNoteDialogFragment;
import com.youdao.note.log.LogReporter;
import com.youdao.note.log.LogType;
import com.youdao.note.task.YNoteFontManager;
import com.youdao.note.ui.YDocSettingUserInfoLayout;
import com.youdao.note.ui.config.Consts;
import com.youdao.note.ui.dialog.YNoteDialogBuilder;
import com.youdao.note.ui.dialog.YNoteProgressDialog;
import com.youdao.note.utils.CacheCleaner;
import com.youdao.note.utils.L;
import com.youdao.note.utils.UIUtilities;
import com.youdao.note.utils.UnitUtils;

import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingEntryFragment extends YNoteFragment implements View.OnClickListener, Consts.VIDEO_CONSTS, DialogInterface.OnClickListener {
    
    /**
     * One mebibyte (1,048,576 bytes), used as the divisor that turns the stored cache size in
     * bytes into megabytes for display.
     */
    private static final long MIN_CACHE_SIZE = 1024 * 1024;
    
    private TextView mUsedFontTips = null;
    private TextView mUploadImageQualityTips = null;
    private YNoteProgressDialog mSignInProgressDialog;
    private YDocSettingUserInfoLayout mUserInfoLayout;
    /**
     * The clickable clear-cache view inside the cache_setting row; it is made unclickable while
     * the stored cache size is 0.
     */
    private View mCacheTextView = null;
    
    private static final String GROUP_CORP_HELP_CENTER_URL = "http://help.corp.example/hc_mobile/android";
    private static final String GROUP_CORP_WEBVIEW_URL = "http://www.corp.example/biz/?keyfrom=offline";
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// The options menu stays off, so this fragment adds no action bar menu items.
    	setHasOptionsMenu(false);
        getActionBar().setDisplayShowHomeEnabled(true);
    };
            
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.setting_entry, container, false);
        return view;
    }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Views are wired here, after the view exists, and before onResume, which reads fields
		// such as mServiceSurveyText and mUsedFontTips that this step assigns.
		initViews();
	}
	@Override
	public void onResume(){
		super.onResume();
		// Runs on every resume so that rows for a logged-in user appear or disappear after a login
		// or logout on another screen.
		showViewsRelyOnLogin();
		updateSurveyInfo();
		updateViews();
		// Registered on each resume so that a cache_size change made while this fragment is
		// showing refreshes the cache row.
		Configs.getInstance().registeSP(mConfigListener);
	}
	
	private View mServiceSurvey;
	private TextView mServiceSurveyText;
	
	/**
	 * Sets the survey row text from the JSON in mYNote.getSurveyInfo(); if that is not valid JSON,
	 * the default survey string set first stays on screen.
	 */
	private void updateSurveyInfo() {
		mServiceSurveyText.setText(R.string.survey);
		mServiceSurvey.setOnClickListener(this);
		try {
	        JSONObject json = new JSONObject(mYNote.getSurveyInfo());
	        // optString gives an empty string when "title" is absent, so the row can end up
	        // showing only the icon or nothing.
	        String title = json.optString("title");
		    // The red-point icon is shown only when there is a new survey and the red point is
		    // allowed on the settings screen; both flags must be true.
		    if (mYNote.getHasNewSurvey() && mYNote.getShowNpsSurvayRedPointOnSetting()) {
		        // the " [new_icon]" placeholder text is replaced by the red-point image
		        SpannableString ss = new SpannableString(title + " [new_icon]");
		        Drawable iconDrawable = getResources().getDrawable(R.drawable.new_info_bg);
		        iconDrawable.setBounds(0, 0, iconDrawable.getIntrinsicWidth(), iconDrawable.getIntrinsicHeight());
		          ImageSpan imageSpan = new ImageSpan(iconDrawable);
		          // " [new_icon]" is 11 characters, so the span covers the 10 characters after the
		          // space. For title "Survey" (length 6) the text is 17 characters long and the
		          // image replaces characters 7 to 16.
		          ss.setSpan(imageSpan, title.length() + 1, title.length() + 11,
		              Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		          mServiceSurveyText.setText(ss);
		    } else {
		        mServiceSurveyText.setText(title);
		    }
        } catch (JSONException e) {
            e.printStackTrace();
        }
		
		
	}
	
	/**
	 * Views shown only while logged in and hidden with GONE otherwise, so they take no space for a
	 * logged-out user.
	 */
	private static final int[] changeableViewsId = new int[] {
		R.id.share_account_setting_gap,
		R.id.share_account_setting,
		R.id.logout,
		R.id.cache_setting
	};
	
	private void showViewsRelyOnLogin() {
		int visibility = View.VISIBLE;
		if (!mYNote.isLogin()) {
			visibility = View.GONE;
		}
		// Each id must exist in the inflated layout, or findViewById returns null and
		// setVisibility throws.
		for (int id : changeableViewsId) {
			findViewById(id).setVisibility(visibility);
		}
	}
	
	private void initViews() {
		initViewsForCommonSetting();
		initViewsForInfoAndFeedback();
		initViewsForButtonArea();
	}

	/**
	 * Each shared row layout has a child with id text for the label; rows that show a current
	 * value also have a tips child, kept in a field and filled by the update methods.
	 */
	private void initViewsForCommonSetting() {
		View privacySafety = findViewById(R.id.privacy_safety);
		((TextView) privacySafety.findViewById(R.id.text)).setText(R.string.privacy_safety_setting);
		privacySafety.setOnClickListener(this);

		View noteSetting = findViewById(R.id.ydoc_setting);
		((TextView) noteSetting.findViewById(R.id.text)).setText(R.string.ydoc_setting);
		noteSetting.setOnClickListener(this);
        
		View groupCorpSetting = findViewById(R.id.group_corp_setting);
		((TextView) groupCorpSetting.findViewById(R.id.text)).setText(R.string.group_corp_setting);
		groupCorpSetting.setOnClickListener(this);
		
		View fontSettingView = findViewById(R.id.font_setting);
		((TextView) fontSettingView.findViewById(R.id.text)).setText(R.string.font_setting);
		mUsedFontTips = (TextView) fontSettingView.findViewById(R.id.tips);
		fontSettingView.setOnClickListener(this);
		View shareAccount = findViewById(R.id.share_account_setting);
		((TextView) shareAccount.findViewById(R.id.text)).setText(R.string.share_account_manage);
		shareAccount.setOnClickListener(this);
		
		View imageQualitySettingViews = findViewById(R.id.image_quality_setting);
		((TextView) imageQualitySettingViews.findViewById(R.id.text)).setText(R.string.upload_photo_size_setting);
		mUploadImageQualityTips = (TextView) imageQualitySettingViews.findViewById(R.id.tips);
		imageQualitySettingViews.setOnClickListener(this);
		
		// The clickable view is a child of the cache_setting row, while visibility is controlled
		// on the whole row through changeableViewsId.
		mCacheTextView = findViewById(R.id.cache_setting).findViewById(R.id.clear_cache);
		mCacheTextView.setOnClickListener(this);
    }
    
    private void initViewsForInfoAndFeedback() {
        View aboutSetting = findViewById(R.id.about_app);
        ((TextView) aboutSetting.findViewById(R.id.text)).setText(R.string.about_setting);
        aboutSetting.setOnClickListener(this);
        
        // 群组帮助中心
        final View groupHelpCenterSetting = findViewById(R.id.group_corp_help_center);
        ((TextView) groupHelpCenterSetting.findViewById(R.id.text)).setText(R.string.group_corp_help_center);
        groupHelpCenterSetting.setOnClickListener(this);
        // The help center row is wired for clicks but left hidden.
        groupHelpCenterSetting.setVisibility(View.GONE);
        
        // 群组介绍视频，默认不显示
        final View groupVideo = findViewById(R.id.group_corp);
        final View dividerVideo = findViewById(R.id.group_video_divider);
        groupVideo.setVisibility(View.VISIBLE);
        dividerVideo.setVisibility(View.VISIBLE);
        ((TextView) groupVideo.findViewById(R.id.text)).setText(R.string.group_corp);
        groupVideo.setOnClickListener(this);
        // The video row and its divider end up hidden, although the row keeps its label and click
        // listener.
        groupVideo.setVisibility(View.GONE);
        dividerVideo.setVisibility(View.GONE);
        
        // 服务调查
        mServiceSurvey = findViewById(R.id.service_survey);
        mServiceSurveyText = (TextView) mServiceSurvey.findViewById(R.id.setting_item_text);
        // The survey row starts hidden; its click listener is attached in updateSurveyInfo, not
        // here.
        mServiceSurvey.setVisibility(View.GONE);
        
        // 消息中心
        View msgCenter = findViewById(R.id.msg_center);
        ((TextView) msgCenter.findViewById(R.id.text)).setText(R.string.notification_center);
        msgCenter.setOnClickListener(this);
        
        View checkUpdate = findViewById(R.id.check_update);
        ((TextView) checkUpdate.findViewById(R.id.check_update_title)).setText(R.string.SettingAboutFragment_CheckUpdate);
        TextView textView = (TextView) checkUpdate.findViewById(R.id.app_version);
        textView.setText(mYNote.getPackageVersionName());
        checkUpdate.setOnClickListener(this);
        // The check-update row appears only when in-app updating is enabled for this build; it
        // always shows the installed version name.
        checkUpdate.setVisibility(mYNote.isAppUpdateEnable() ? View.VISIBLE : View.GONE);
        
        View sugFeedback = findViewById(R.id.suggestion_feedback);
        ((TextView) sugFeedback.findViewById(R.id.text)).setText(R.string.suggestion_setting);
        sugFeedback.setOnClickListener(this);
        
        final View satisfSurvey = findViewById(R.id.satisfaction_survey);
        ((TextView) satisfSurvey.findViewById(R.id.text)).setText(R.string.survey_setting);
        satisfSurvey.setOnClickListener(this);
        // The satisfaction survey row is wired but starts hidden.
        satisfSurvey.setVisibility(View.GONE);
    }
    
    private void initViewsForButtonArea() {
        
        // Created once and kept so the sign-in success and failure handlers can dismiss the same
        // dialog; setCancelable(false) keeps it open until one of them runs.
        mSignInProgressDialog = new YNoteProgressDialog(getActivity());
        mSignInProgressDialog.setMessage(getResources().getString(R.string.is_sign_in_working));
        mSignInProgressDialog.setCancelable(false);
        
        Button logout = (Button) findViewById(R.id.logout);
        logout.setOnClickListener(this);
    }
	
	/**
	 * Refreshes the three rows whose text depends on stored settings; called on each resume after
	 * the views are wired.
	 */
	private void updateViews() {
		updateFontSettingViews();
		updateCacheSettingViews();
		updateImageSettingViews();
	}
	
	@Override
    public void onClick(View v) {
		// Dispatches by the clicked view's id; ids with no case fall through to default and do
		// nothing.
		switch(v.getId()) {
		
		case R.id.group_corp:
			// The video page opens only with a network connection; otherwise a network error toast
			// is shown and nothing opens.
			if (YNoteApplication.getInstance().isNetworkAvailable()) {
			    Intent intent = new Intent(getActivity(), SingleWebViewActivity.class);
                intent.putExtra("key_title", getString(R.string.group_corp));
                intent.putExtra("key_url", GROUP_CORP_WEBVIEW_URL);
				startActivity(intent);
			} else {
				UIUtilities.showToast(getActivity(), R.string.network_error);
			}
			break;
			
		case R.id.group_corp_help_center:
			if (mYNote.checkNetworkAvailable()) {
			    Intent intent = new Intent(getActivity(), SingleWebViewActivity.class);
                intent.putExtra("key_title", getString(R.string.group_corp_help_center));
                intent.putExtra("key_url", GROUP_CORP_HELP_CENTER_URL);
				startActivity(intent);
			}
            // The help center click is counted and logged whether or not the page opened.
            mLogRecorder.addTime("ClickGroupHelpTimes");
            LogReporter.getInstance().addLog(LogType.ACTION, "ClickGroupHelp");
			break;
			
		case R.id.font_setting:
			onFontSettingClick();
			break;
        case R.id.clear_cache:
            clearLocalCache();
            break;

		case R.id.msg_center:
		    // This intent is declared in the switch's shared scope, so the cases below assign to
		    // it without declaring it again; the earlier cases declare their own inside if blocks.
		    Intent intent = new Intent(getActivity(), SettingActivity.class);
		    intent.setAction("com.youdao.note.setting.message_center");
		    startActivity(intent);
		    break;
			
		case R.id.logout:
			mYNote.logOut(getActivity());
			break;
		case R.id.privacy_safety:
		    mLogRecorder.addClickPrivacyOptionsTimes();
		    mLogReporter.addLog(LogType.ACTION, "ClickPrivacyOptions");
		    // Each settings sub-screen is the same SettingActivity, told which page to show by the
		    // intent action string.
		    intent = new Intent(getActivity(), SettingActivity.class);
		    intent.setAction("com.youdao.note.setting.privacy_protect");
		    startActivity(intent);
		    break;
		case R.id.ydoc_setting:
		{
		    mLogRecorder.addClickNoteOptionsTimes();
		    mLogReporter.addLog(LogType.ACTION, "ClickNoteOptions");
		    intent = new Intent(getActivity(), SettingActivity.class);
		    intent.setAction("com.youdao.note.setting.note_setting");
            startActivity(intent);
		}
		    break;
			
		case R.id.group_corp_setting:
            intent = new Intent(getActivity(), SettingActivity.class);
            intent.setAction("com.youdao.note.setting.group_corp_setting");
            startActivity(intent);
            break;
			
		case R.id.share_account_setting:
			onShareAccountSettingClick();
			break;
		case R.id.image_quality_setting:
			onImageQualitySettingClick();
			break;
		case R.id.about_app:
            mLogRecorder.addClickAboutYNoteTimes();
            mLogReporter.addLog(LogType.ACTION, "ClickAboutYNote");
            intent = new Intent(getActivity(), SettingActivity.class);
            intent.setAction("com.youdao.note.setting.about");
            startActivity(intent);
			break;
			
		case R.id.service_survey:
			// Without a network the survey does not open, but the new-survey flag below is still
			// cleared.
			if (YNoteApplication.getInstance().isNetworkAvailable()) {
			    startActivity(new Intent(getYNoteActivity(), SurveyActivity.class));
			} else {
			    UIUtilities.showToast(getActivity(), R.string.network_error);
			}
			mYNote.setHasNewSurvey(false); 
			// Re-running updateSurveyInfo after clearing the flag removes the red-point icon from
			// the row at once.
			updateSurveyInfo();
			break;
		
		case R.id.suggestion_feedback:
            startActivity(new Intent(getYNoteActivity(), FeedbackActivity.class));
			break;
			
		case R.id.check_update:
            // Update checking is handed to the CheckUpdateDelegate registered on this fragment.
            getDelegate(CheckUpdateDelegate.class).checkUpdate();
            break;
            
		case R.id.satisfaction_survey:
            if (mYNote.isNetworkAvailable()) {
                startActivity(new Intent(getYNoteActivity(), NpsSurveyActivity.class));
            } else {
                UIUtilities.showToast(getActivity(), R.string.network_error);
            }
            break;
            
		default:
			break;
		}
    }
    
	/**
	 * Handles a sign-in reply and expects integer keys success and space and long keys time and
	 * total; a missing key throws JSONException before anything is stored and shows a network
	 * error toast.
	 */
	private void onSignSucceed(JSONObject result) {
		// The progress dialog is dismissed first, so it closes even when parsing fails.
		mSignInProgressDialog.dismiss();
		
        mLogRecorder.addTime("SignTimes");        
        mLogReporter.addLog(LogType.ACTION, "Sign");
	    
		try {
	        int success = result.getInt("success");
	        int space = result.getInt("space");
	        long time = result.getLong("time");
	        long total = result.getLong("total");
			if (success == 1) {
			    String text = getResources().getString(R.string.sign_in_format_str);
			    // space is converted with UnitUtils.getSizeInMegaByte and truncated to int for the
			    // message, so any fraction of a megabyte is dropped.
			    text = String.format(text, (int) UnitUtils.getSizeInMegaByte(space));
				UIUtilities.showToast(getActivity(), text);
			} else {
				UIUtilities.showToast(getActivity(), R.string.today_sign_in_already);
			}
		
	        SignInData signInData = new SignInData();
	        signInData.setSpace(space);
	        signInData.setTime(time);
	        signInData.setTotal(total);
	        // The sign-in record is stored whether or not success is 1, so a repeat sign-in on the
	        // same day still updates time and total.
	        mDataSource.insertOrUpdateSignInData(signInData);
			
	        if (success == 1) {
	            UserMeta meta = mDataSource.getUserMeta();
	            
	            // Only a successful sign-in adds space to the stored quota; the value added is the
	            // raw space from the reply, not the megabyte figure shown in the toast.
	            meta.setQuotaSpace(meta.getQuotaSpace() + space);
	            mDataSource.insertOrUpdateUserMeta(YNoteApplication.getInstance().getUserId_2(), meta); 
	        }
	        
			mUserInfoLayout.updateInfo();
		} catch (JSONException e) {
			UIUtilities.showToast(getActivity(), R.string.network_error);
		}
	}
	
	private void onSignFailed() {
		mSignInProgressDialog.dismiss();
		UIUtilities.showToast(getActivity(), R.string.network_error);
	}
	
	private void onFontSettingClick() {
	    // Clears the never-used flag for font settings before opening the font page.
	    mYNote.setIsFontSettingNeverUse(false);
	    
	    Intent intent = new Intent(getYNoteActivity(), PreferenceActivity.class);
	    intent.setAction("com.youdao.note.setting.font_setting");
	    // entry_from tells PreferenceActivity which screen opened the font page.
	    intent.putExtra("entry_from", "setting_fragment");
	    startActivity(intent);
	}
	
	private void onShareAccountSettingClick() {
	    startActivity(new Intent(getYNoteActivity(), ShareAccountManageActivity.class));
	}
	
	private void onImageQualitySettingClick() {
	    // Opens the quality picker; the choice comes back through onClick(DialogInterface, int).
	    showDialog(ImageUploadQualitySelect.class);
	}
	
	private void updateFontSettingViews() {
		if (mUsedFontTips != null) {
			mUsedFontTips.setText(mYNote.getUsedFontName());
		}
	}
	
	/**
	 * 事件监听，目前只使用到cache_size
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener mConfigListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        // Reacts only to the cache_size key; changes to any other preference are ignored.
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
            if ("cache_size".equals(key)) {
                updateCacheSettingViews();
            }
        }
	};
	
	/**
	 * 图片上传质量设置
	 */
	private void updateImageSettingViews() {
		if (mUploadImageQualityTips != null) {
			// The stored quality runs the opposite way to the string suffixes: 1 shows
			// image_upload_quality_3 and 4 shows image_upload_quality_0. Any other value also
			// shows image_upload_quality_0.
			switch (mYNote.getImageQuality()) {
			case 1:
				mUploadImageQualityTips.setText(R.string.image_upload_quality_3);
				break;
				
			case 2:
				mUploadImageQualityTips.setText(R.string.image_upload_quality_2);
				break;
				
			case 3:
				mUploadImageQualityTips.setText(R.string.image_upload_quality_1);
				break;
				
			case 4:
				mUploadImageQualityTips.setText(R.string.image_upload_quality_0);
				break;
			
			default:
				mUploadImageQualityTips.setText(R.string.image_upload_quality_0);
				break;
			}
		}
	}
	
	/**
	 * Shows the stored cache size in megabytes with one decimal. For 5,767,168 bytes, 5,767,168 /
	 * 1,048,576 = 5.5, giving "5.5" in the local_cache_size string. Nothing is updated while
	 * logged out.
	 */
	private void updateCacheSettingViews() {
	    try {
	        if (mYNote.isLogin() && Configs.getInstance() != null) {
                long size = Configs.getInstance().getLong("cache_size", 0L);
                double sizeShow = size * 1.0 / MIN_CACHE_SIZE;
                DecimalFormat df = new DecimalFormat("0.0");
                String sizeStr = getResources().getString(R.string.local_cache_size);
                sizeStr = String.format(sizeStr, df.format(sizeShow));
                TextView clearView = (TextView) findViewById(R.id.cache_text);
                TextView sizeView = (TextView) findViewById(R.id.cache_size);
                
                // A size of 0 greys out both labels and makes the clear view unclickable, so the
                // confirm dialog cannot be opened when there is nothing to clear.
                if (size == 0L) {
                    mCacheTextView.setClickable(false);
                    int color = getResources().getColor(R.color.grey);
                    clearView.setTextColor(color);
                    sizeView.setTextColor(color);
                    sizeView.setText(sizeStr);
                } else {
                    mCacheTextView.setClickable(true);
                    int color = getResources().getColor(R.color.text_dark_grey);
                    clearView.setTextColor(color);
                    sizeView.setTextColor(color);
                    sizeView.setText(sizeStr);
                }
            }
        } catch (Exception e) {
            // Any failure while building the row, such as a missing view, is only logged; the row
            // keeps whatever it showed before.
            L.d(e, "updateLocalCacheView failed");
        }
	}
	
	public static final String[] actions = {"com.youdao.note.action.CREATE_TEXT", 
		"com.youdao.note.action.CREATE_HANDWRITE", 
		"com.youdao.note.action.CREATE_GALLARY", 
		"com.youdao.note.action.CREATE_SNAPSHOT", 
		"com.youdao.note.action.CREATE_RECORD", 
		"com.youdao.note.action.CREATE_TODO"};
	
	public static String SEND_TO_MARKET_HEADER = "market://details?id=";
	
	/**
	 * Asks for confirmation first; only the positive button starts the clearing. The never-used
	 * flag is cleared as soon as the row is tapped, even if the user cancels.
	 */
	private void clearLocalCache() {
	    mYNote.setIsClearCacheNeverUse(false);
		YNoteDialogBuilder builder = new YNoteDialogBuilder(getActivity());
		builder.setMessage(getResources().getString(R.string.ensure_clear_all_cache_file));
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
		    
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		        dialog.dismiss();
		    }
		});
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		    
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		        dialog.dismiss();
		        doClearLoaclCache();
		    }
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	private void doClearLoaclCache() {
	    // Non-cancelable, so it stays up until onPostExecute dismisses it on the main thread.
	    final YNoteProgressDialog dialog = new YNoteProgressDialog(getActivity());
	    dialog.setMessage(getResources().getString(R.string.is_clearing_cache_file));
	    dialog.setCancelable(false);
	    dialog.show();
	    
	    AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
            
            @Override
            protected Boolean doInBackground(Void... params) {
                // Any exception from logging, cleaning or resetting the size gives a false result
                // and a failure toast instead of crashing the background thread.
                try {
                    mLogRecorder.addTime("ClearCacheTimes");        
                    mLogReporter.addLog(LogType.ACTION, "ClearCache");
                    CacheCleaner.cleanCacheForSpace(mYNote, mYNote.getUserId_2(), mYNote.getUserName());
                    // Resetting cache_size to 0 is what lets the cache row update; onPostExecute
                    // does not refresh the row itself and relies on this change reaching
                    // mConfigListener.
                    Configs.getInstance().set("cache_size", 0L);
                    return true;
                } catch (Exception e) {
                    return false;
                }
            }
            
            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                dialog.dismiss();
                if (result) {
                    UIUtilities.showToast(getActivity(), R.string.clear_cache_succeed);
                } else {
                    UIUtilities.showToast(getActivity(), R.string.clear_cache_failed);
                }
            }
        };
        task.execute();
	}
	
	@Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }
	
	@Override
    public void onUpdate(int actionType, BaseData data, boolean succeed) {
        // Only survey updates are handled, by rebuilding the survey row text; all other action
        // types are ignored.
        switch (actionType) {
        case Consts.DATA_TYPE.SURVEY_UPDATE:
            updateSurveyInfo();
            break;
        default:
            break;
        }
    }

	/**
	 * Single-choice dialog for image upload quality. List positions map to quality values through
	 * sQualitys, {4, 3, 2, 1}, and the checked position is sQualitys.length minus the current
	 * quality, so quality 2 checks position 2 and quality 4 checks position 0.
	 */
	public static class ImageUploadQualitySelect extends YNoteDialogFragment implements DialogInterface.OnClickListener {
	    public static final int CANCEL_ITEM = 4;
		public static final int[] sQualitys = new int[] {CANCEL_ITEM, 3, 2, 1};

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
		    String[] array = getResources().getStringArray(R.array.image_quality_entries);
			Dialog dialog = new YNoteDialogBuilder(getActivity())
			.setSingleChoiceItems(YNoteFontManager.getSpannableStringArray(array), sQualitys.length - mYNote.getImageQuality(), this)
			.setNegativeButton(YNoteFontManager.getSpannableString(getString(R.string.cancel)), null)
			.setTitle(YNoteFontManager.getSpannableString(getResources().getString(R.string.note_image_upload_quality))).create();
			return dialog;
		}
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Looks up the settings fragment under its simple class name tag and forwards the
            // click to it; if no fragment is found under that tag, the choice is dropped.
            DialogInterface.OnClickListener mOnClickListener = (DialogInterface.OnClickListener) getFragmentManager().findFragmentByTag(SettingEntryFragment.class.getSimpleName());
            if (mOnClickListener != null) {
                mOnClickListener.onClick(dialog, which);
            }
        }
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// which is the list position. For example, position 1 stores quality sQualitys[1] = 3,
		// then the tips row is refreshed and the picker is closed.
		if (which != ImageUploadQualitySelect.CANCEL_ITEM) {
			mYNote.setImageQuality(ImageUploadQualitySelect.sQualitys[which]);
			updateImageSettingViews();
			dismissDialog(ImageUploadQualitySelect.class);
		}
	}
}
