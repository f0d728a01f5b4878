/*
 * Screen for composing and sending a microblog post, with text and an optional image, to either
 * Sina or WQQ, depending on mAuthType. initUI must run before initData: it finds the views and
 * attaches the remaining-character watcher that initData's prefilled text triggers. Tapping send
 * shows a non-cancelable progress dialog. It then starts an image or text task according to
 * whether mBigImgFilePath is set. Every task callback funnels into weiboSendFinish, which
 * dismisses the dialog, shows a toast, logs success by source, and finishes the screen. Subclasses
 * can override onBigImageClick and onMenuSendClick and reuse the final helpers.
 */
package com.youdao.note.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.activity2.ShareImageViewActivity;
import com.youdao.note.data.AuthMeta;
import com.youdao.note.log.LogType;
import com.youdao.note.task.network.ShareImageToSinaTask;
import com.youdao.note.task.network.ShareImageToWqqTask;
import com.youdao.note.task.network.ShareTextToSinaTask;
import com.youdao.note.task.network.ShareTextToWqqTask;
import com.youdao.note.ui.dialog.YNoteDialogBuilder;
import com.youdao.note.ui.dialog.YNoteProgressDialog;
import com.youdao.note.utils.UIUtilities;
import com.youdao.note.utils.image.ImageUtils;

/**
 * 微博分享PAGE
 */
public class CommonShareToWeiboFragment extends YNoteFragment {

    /** 微博文本最大字数 */
    private static int TEXT_MAX_LEN = 140;

    /**
     * Protected so subclasses can read the text when they override sending.
     */
    protected EditText mContentEditText; // 填写文本内容
    private TextView mNumTextView; // 微博文本还能输入的字符数
    private ImageView mSnapShotImageView; // 小图
    private Button mClearTextButton; // 清除文本按钮

    protected YNoteProgressDialog mSendingDialog; // 信息发送dialog

    /**
     * Null means the post has no image: viewing the big image shows a toast, and sending uses the
     * text-only task.
     */
    protected String mBigImgFilePath; // 大图路径
    /**
     * Compared with AuthMeta.TYPE_SINA and TYPE_WQQ to pick a task, and used as the key for
     * loading the stored access token.
     */
    protected String mAuthType;
	/**
	 * Read from "bundle_from" and defaults to 0; values 4 to 7 each add a source-specific success
	 * log in weiboSendFinish.
	 */
	private int mShareFrom;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called and the send item would not appear.
        setHasOptionsMenu(true);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity2_share_to_sina, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The order matters: initData calls setText on views that initUI looks up, and that
        // setText fires the watcher, which needs mNumTextView.
        initUI();
        initData();
        showSoftKeyboard(mContentEditText);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The sending dialog is dismissed only here or in weiboSendFinish, so destroying the
        // fragment mid-send does not leave it showing.
        dismissSendingDialog();
    }

    @Override
    public boolean onHomePressed() {
        hideSoftKeyboard(mContentEditText);
        return super.onHomePressed();
    }

    // 初始化界面
    private void initUI() {
        mContentEditText = (EditText) findViewById(R.id.content);
        mSnapShotImageView = (ImageView) findViewById(R.id.image);
        mNumTextView = (TextView) findViewById(R.id.left_text_num);
        mClearTextButton = (Button) findViewById(R.id.clear_text);

        // 设置输入最大值是140
        mContentEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(TEXT_MAX_LEN) });
        // 更新正文中的剩余字数
        mContentEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every edit, including the prefill in initData and the clear button, so
                // the counter always matches the text.
                updateTextNum();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // 点击小图查看大图
        mSnapShotImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mLogRecorder.addViewWeiboPicTimes();
                hideSoftKeyboard(mContentEditText);
                onBigImageClick();
            }
        });

        // 点击删除按钮弹出对话框确认
        mClearTextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                new YNoteDialogBuilder(getActivity())
                        .setMessage(R.string.clear_text)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Emptying the text fires the watcher, which resets the counter to
                                // 140.
                                mContentEditText.setText("");
                            }
                        }).setNegativeButton(R.string.cancel, null).show();
                
                // Counted on every tap of the clear button, whether or not the user confirms.
                mLogRecorder.addShareClearTimes();
            }
        });

    }

    private void initData() {
        // The bundle is used without a null check, so the fragment must be created with arguments.
        Bundle bundle = getArguments();
        mBigImgFilePath = bundle.getString("bundle_bigimg_file");
        mAuthType = bundle.getString("bundle_authtype");
        mShareFrom = bundle.getInt("bundle_from", 0);
        
        String contentText = bundle.getString("bundle_text");
        if (contentText != null) {
            mContentEditText.setText(contentText);
            // The length filter cuts longer text to 140 characters, so the cursor is clamped; for
            // example, 150 characters of text puts the cursor at 140.
            mContentEditText.setSelection(Math.min(contentText.length(), TEXT_MAX_LEN));
        }
        byte[] thumbData = bundle.getByteArray("bundle_thumbnail");
        Bitmap bitmap = ImageUtils.createBitmap(thumbData);
        // If no bitmap comes back, the image view keeps whatever the layout gave it.
        if (bitmap != null) {
            mSnapShotImageView.setImageBitmap(bitmap);
        }
    }

    /**
     * 点击大图
     */
    protected void onBigImageClick() {
        // Default behaviour is to open the big image by file path; subclasses can override this to
        // show it another way.
        showBigImageWithPath();
    }
    /**
     * 以大图路径查看大图
     */
    protected final void showBigImageWithPath() {
        if (mBigImgFilePath != null) {
            Intent intent = new Intent(getActivity(), ShareImageViewActivity.class);
            intent.putExtra("resource", mBigImgFilePath);
            startActivity(intent);
        } else {
            UIUtilities.showToast(getActivity(), R.string.unable_view_big_image);
        }
    }

    /**
     * 显示键盘
     * 
     * @param view
     */
    private void showSoftKeyboard(View view) {
        Handler handler = new Handler();
        // Showing the keyboard is deferred by 200 ms, so it runs after onActivityCreated returns;
        // it always targets mContentEditText.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(mContentEditText, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 200);
    }

    /**
     * 隐藏键盘
     * 
     * @param view
     */
    private void hideSoftKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // HIDE_IMPLICIT_ONLY matches the SHOW_IMPLICIT used when showing, so the keyboard is
        // hidden only if it was shown implicitly.
        imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    /**
     * 更新文本框的值
     */
    private void updateTextNum() {
        // For example, 30 characters of text leaves 110.
        int textNum = TEXT_MAX_LEN - mContentEditText.getText().toString().length();
        // 设置剩余字数
        mNumTextView.setText("" + textNum);
        // 根据不同剩余字数设置不同颜色
        int textColor;
        // A negative count switches the counter to the unusable color.
        if (textNum < 0) {
            // 超过字数限制
            textColor = getResources().getColor(R.color.weibo_unuseable_color);
        } else {
            // 未超过字数限制
            textColor = getResources().getColor(R.color.weibo_useable_color);
        }
        mNumTextView.setTextColor(textColor);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.weibo_share_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        // The send item is consumed here; any other item goes to the superclass.
        if (R.id.menu_send == item.getItemId()) {
            result = true;
            hideSoftKeyboard(mContentEditText);
            doMenuSendClick();
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }
    
    /**
     * 触发发送操作
     */
    private void doMenuSendClick() {
        // A fresh dialog is created on each send; because it cannot be cancelled, the user waits
        // until weiboSendFinish or onDestroy dismisses it.
        mSendingDialog = new YNoteProgressDialog(getActivity());
        mSendingDialog.setMessage(getResources().getString(R.string.is_sending_weibo));
        mSendingDialog.setCancelable(false);
        mSendingDialog.show();
        onMenuSendClick();
    }

    /**
     * 发送按钮点击
     */
    protected void onMenuSendClick() {
        // Whether an image path is present decides between the image task and the text-only task.
        if (mBigImgFilePath != null) {
            sendWeiboWithImage();
        } else {
            sendWeiboWithoutImage();
        }
    } 

    /**
     * 微博发送完成
     * 
     * @param success
     */
    protected void weiboSendFinish(boolean success) {
        // Reached from every task callback; an onSucceed result of false also takes the failure
        // branch.
        dismissSendingDialog();
        if (success) {
            UIUtilities.showToast(mYNote, R.string.sina_share_succeed);
            //mark weibo share success
            if (AuthMeta.TYPE_SINA.equals(mAuthType)) {
				mLogRecorder.addWeiboShareSuccessTimes();
				mLogReporter.addLog(LogType.ACTION, 
						"WeiboShareSuccess");
			}
            // mShareFrom codes 4 to 7 each record their own counter and action name; any other
            // value adds no source log.
            if (mShareFrom == 4) {
            	mLogRecorder.addTime("ShareFolderTimes");
            	mLogReporter.addLog(LogType.ACTION, "ShareFolder");
            } else if (mShareFrom == 5) {
            	mLogRecorder.addTime("BannerShareTimes");
            	mLogReporter.addLog(LogType.ACTION, "BannerShare");
            } else if (mShareFrom == 6) {
            	mLogRecorder.addTime("ScreenAdShareTimes");
            	mLogReporter.addLog(LogType.ACTION, "ScreenAdShare");
            } else if (mShareFrom == 7) {
            	mLogRecorder.addTime("co_banner_ShareTimes");
            	mLogReporter.addLog(LogType.ACTION, "CoBannerShare");
            }
        } else {
        	UIUtilities.showToast(mYNote, R.string.sina_share_failed);
            // On failure, the app is told to refresh its token.
            mYNote.setNeedRefreshToken(true);
        }
        // The screen closes on both success and failure.
        finish();
    }

    /**
     * 取消等待对话框
     */
    protected final void dismissSendingDialog() {
        if (mSendingDialog != null) {
            mSendingDialog.dismiss();
            // Clearing the field makes later calls, such as the one from onDestroy, a no-op.
            mSendingDialog = null;
        }
    }

    /**
     * 发送图片微博
     */
    protected final void sendWeiboWithImage() {
        // The stored AuthMeta for this type is used without a null check, so an account of that
        // type must already be bound.
        AuthMeta meta = mDataSource.getAuthMetaByType(mAuthType);
        String accessToken = meta.getAccessToken();
        String openId = meta.getOpenId();
        String text = mContentEditText.getText().toString();

        // WQQ tasks also need openId; Sina ones use only the access token.
        if (AuthMeta.TYPE_SINA.equals(mAuthType)) {
            ShareImageToSinaTask task = new ShareImageToSinaTask(accessToken, text, mBigImgFilePath) {

                @Override
                protected void onSucceed(Boolean result) {
                    weiboSendFinish(result);
                }

                @Override
                protected void onFailed(Exception e) {
                    weiboSendFinish(false);
                }
            };
            task.execute();
        }else if (AuthMeta.TYPE_WQQ.equals(mAuthType)) {
            ShareImageToWqqTask task = new ShareImageToWqqTask(accessToken, openId, text, mBigImgFilePath) {

                @Override
                protected void onSucceed(Boolean result) {
                    weiboSendFinish(result);
                }

                @Override
                protected void onFailed(Exception e) {
                    weiboSendFinish(false);
                }
            };
            task.execute();
        }
    }

    /**
     * 发送文本微博
     */
    protected final void sendWeiboWithoutImage(){
        // Mirrors sendWeiboWithImage but without the image path, reading the same token, openId
        // and text.
        AuthMeta meta = mDataSource.getAuthMetaByType(mAuthType);
        String accessToken = meta.getAccessToken();
        String openId = meta.getOpenId();
        String text = mContentEditText.getText().toString();

        if (AuthMeta.TYPE_SINA.equals(mAuthType)) {
            ShareTextToSinaTask task = new ShareTextToSinaTask(accessToken, text) {

                @Override
                protected void onSucceed(Boolean result) {
                    weiboSendFinish(result);
                }

                @Override
                protected void onFailed(Exception e) {
                    weiboSendFinish(false);
                }
            };
            task.execute();
        } else if (AuthMeta.TYPE_WQQ.equals(mAuthType)) {
            ShareTextToWqqTask task = new ShareTextToWqqTask(accessToken, openId, text) {

                @Override
                protected void onSucceed(Boolean result) {
                    weiboSendFinish(result);
                }

                @Override
                protected void onFailed(Exception e) {
                    weiboSendFinish(false);
                }
            };
            task.execute();
        }
    }
}
