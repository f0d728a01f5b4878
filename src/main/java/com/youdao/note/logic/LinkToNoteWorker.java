/*
 * Watches the system clipboard for copied web links and offers to save the latest one as a note,
 * in one of three modes: save at once, a floating popup that closes itself after five seconds, or
 * a dialog with an editable link. One shared instance holds the state: the pending link, the last
 * offered link (also stored in Configs so it survives restarts) and the one before it, used to
 * roll back after onSavedInstance. Each requestLinkToNote call supplies the activity and listener
 * used by later saves, and onDestory releases them.
 */
package com.youdao.note.logic;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.datasource.Configs;
import com.youdao.note.fragment.dialog.YNoteDialogFragment;
import com.youdao.note.log.LogReporter;
import com.youdao.note.log.LogType;
import com.youdao.note.ui.dialog.YNoteDialog;
import com.youdao.note.utils.UIUtilities;
import com.youdao.note.utils.network.NetworkUtils;
import com.youdao.note.utils.note.NoteSaver;

import java.util.regex.Matcher;

public class LinkToNoteWorker {
    /**
     * Gate for the linkToNote path: when isAllowedLinkToNote returns false, nothing is saved and
     * onExcuteIfNotAllowed runs instead; checkLinkToNote does not consult it.
     */
    public interface LinkToNoteEventListener {
        boolean isAllowedLinkToNote();
        void onExcuteIfNotAllowed();
    }

    public static final int TYPE_NO_VIEW = 0;
    public static final int TYPE_SHOW_POPUPWINDOW = 1;
    public static final int TYPE_SHOW_DIALOG = 2;
    /**
     * Fractions of screen size for the popup's left offset and top; on a 1080x1920 screen x is
     * 183, y is 1478 and the width is 1080 - 2*183 = 714.
     */
    private static final float POP_WINDOWN_X_SCALE = 0.17f;
    private static final float POP_WINDOW_Y_SCALE = 0.77f;
    private static final int MESSAGE_DIMISS_COPY_LINK_TO_NOTE_DIALOG = 3001233;
    /**
     * Milliseconds the popup stays up before the handler dismisses and discards it.
     */
    private static final int MESSAGE_DIMISS_DIALOG_INTERVAL = 5000;

    private YNoteApplication mYNote = YNoteApplication.getInstance();
    private ClipboardManager mClipboardManager;
    private Activity mActivity;
    private LinkToNoteEventListener mLinkToNoteEventListener;
    private LinkToNotePopupWindow mLinkToNotePopupWindow;
    private Configs mConfigs = Configs.getInstance();

    /**
     * Latest detected link not yet saved; set to null by saveLinkToNote.
     */
    private String mNeedSaveLink = null;
    /**
     * Last link shown in the popup or saved; a popup is only shown for a pending link that differs
     * from it.
     */
    private String mPreLink = null;
    /**
     * Set when onSavedInstance tore down a visible popup, so the next popup request rolls the
     * links back first.
     */
    private boolean mSavedInstanceState = false;
    /**
     * Value of mPreLink before the last popup was shown, kept so recoveryFromInstance can restore
     * it.
     */
    private String mPrePreLink = null;
    private int mType = TYPE_NO_VIEW;

    /**
     * Registered once by the single instance, so every clipboard change for the life of the
     * process runs detectLink.
     */
    private ClipboardManager.OnPrimaryClipChangedListener mClipChangeListener = new ClipboardManager.OnPrimaryClipChangedListener() {
        @Override
        public void onPrimaryClipChanged() {
            detectLink();
        }
    };

    /**
     * Built with the no-argument constructor, so it runs on the looper of the thread that first
     * calls getInstance; its only message is the popup timeout.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_DIMISS_COPY_LINK_TO_NOTE_DIALOG:
                    clearPopupWindowIfNeed();
                    break;
            }

        }
    };

    /**
     * Holder idiom: INSTANCE is built when SingletonInstance is first loaded, which the JVM does
     * once and thread-safely.
     */
    public static LinkToNoteWorker getInstance() {
        return SingletonInstance.INSTANCE;
    }

    private static class SingletonInstance{
        private static final LinkToNoteWorker INSTANCE = new LinkToNoteWorker();
    }

    /**
     * Restores the persisted last link (empty when none was stored) and checks the clipboard at
     * once, so a link copied before startup becomes pending.
     */
    private LinkToNoteWorker(){
        mClipboardManager = (ClipboardManager) mYNote.getSystemService(Context.CLIPBOARD_SERVICE);
        mClipboardManager.addPrimaryClipChangedListener(mClipChangeListener);
        mPreLink = mConfigs.getString("link_to_note_pre_link", "");
        detectLink();
    }

    /**
     * Takes the first clip item's trimmed text and keeps it only if the whole string matches
     * Patterns.WEB_URL; a link with spaces around it qualifies, while text with words before a
     * link does not. Non-link clips leave the pending link unchanged.
     */
    private void detectLink(){
        if(mClipboardManager.hasPrimaryClip()){
            ClipData.Item cpItem = mClipboardManager.getPrimaryClip().getItemAt(0);
            if(cpItem != null){
                CharSequence clipChars = cpItem.getText();
                if(clipChars != null){
                    String content = cpItem.getText().toString().trim();
                    Matcher linkMatcher = Patterns.WEB_URL.matcher(content);
                    if(linkMatcher.matches() && !content.equals(mNeedSaveLink)){
                        mNeedSaveLink = linkMatcher.group();
                    }
                }
            }
        }
    }

    /**
     * Null activity or listener makes the call a silent no-op. The stored type later picks which
     * save statistics saveLinkToNote records.
     */
    public void requestLinkToNote(int type, Activity activity, LinkToNoteEventListener linkToNoteEventListener){
        if(activity == null || linkToNoteEventListener == null){
            return;
        }

        mType = type;
        mActivity = activity;
        mLinkToNoteEventListener = linkToNoteEventListener;

        switch (type){
            case TYPE_NO_VIEW:
                linkToNote(mNeedSaveLink);
                break;
            case TYPE_SHOW_POPUPWINDOW:
                // Example of the rollback: with mPreLink A and pending B shown, the history
                // becomes A then B; after onSavedInstance, recovery makes B pending and A the last
                // link again, so B differs and its popup returns.
                if(mSavedInstanceState){
                    recoveryFromInstance();
                }
                if(!TextUtils.isEmpty(mNeedSaveLink) && !mNeedSaveLink.equals(mPreLink)){
                    showPopupWindow(mNeedSaveLink);
                    initPopPosition();
                    mPrePreLink = mPreLink;
                    mPreLink = mNeedSaveLink;
                    // Persisting here means the same copied link triggers the popup only once,
                    // even after a restart.
                    mConfigs.set("link_to_note_pre_link",mPreLink);
                }
                break;
            case TYPE_SHOW_DIALOG:
                // Opens even with no pending link; the dialog then starts empty with the keyboard
                // up.
                showDialog(mNeedSaveLink);
                break;
        }
    }

    /**
     * Acts only while the popup is visible, discarding it and flagging that it should be offered
     * again.
     */
    public void onSavedInstance(){
        if(mLinkToNotePopupWindow != null && mLinkToNotePopupWindow.isShowing()){
            clearPopupWindowIfNeed();
            mSavedInstanceState = true;
        }
    }

    private void recoveryFromInstance(){
        mSavedInstanceState = false;
        mNeedSaveLink = mPreLink;
        mPreLink = mPrePreLink;
    }

    /**
     * Saves the pending link directly, without the listener check or any popup.
     */
    public void checkLinkToNote() {
        if (!TextUtils.isEmpty(mNeedSaveLink)) {
            saveLinkToNote(mNeedSaveLink);
        }
    }

    private void linkToNote(String linkToSave){
        if(mLinkToNoteEventListener.isAllowedLinkToNote()) {
            saveLinkToNote(linkToSave);
        } else {
            mLinkToNoteEventListener.onExcuteIfNotAllowed();
        }
    }

    /**
     * mPreLink takes the pending link, not linkToSave, so an edited link saved from the dialog
     * does not become the last link; clearing the pending link stops it being saved twice.
     * TYPE_NO_VIEW records no statistics.
     */
    private void saveLinkToNote(String linkToSave){
        NoteSaver.smartSaveBasedOnContent(linkToSave, "urlKeep");
        mPreLink = mNeedSaveLink;
        mNeedSaveLink = null;

        if(mType == TYPE_SHOW_POPUPWINDOW){
            mYNote.getLogRecorder().addTime("SavebarlinkTimes");
            LogReporter.getInstance().addLog(LogType.ACTION,"Savebarlink");
        } else if(mType == TYPE_SHOW_DIALOG){
            mYNote.getLogRecorder().addTime("SavetablelinkTimes");
            LogReporter.getInstance().addLog(LogType.ACTION,"Savetablelink");
        }
    }

    private void showDialog(String linkToSave){
        AddLinkToNoteDialogFragment dialogFragment = new AddLinkToNoteDialogFragment(linkToSave);
        dialogFragment.show(mActivity.getFragmentManager(), AddLinkToNoteDialogFragment.class.getSimpleName());
    }

    /**
     * An existing popup is reused: its pending timeout is cancelled and its text replaced. Every
     * call then schedules a fresh five-second dismissal.
     */
    private void showPopupWindow(final String linkToSave){
        if(mLinkToNotePopupWindow != null){
            mHandler.removeMessages(MESSAGE_DIMISS_COPY_LINK_TO_NOTE_DIALOG);
            mLinkToNotePopupWindow.updateLinkText(linkToSave);
            if(!mLinkToNotePopupWindow.isShowing()){
                mLinkToNotePopupWindow.show();
            }
        }else{
            mLinkToNotePopupWindow = new LinkToNotePopupWindow(mActivity, R.style.no_background_custom_dialog, linkToSave);
            // Must be set before the first show, since onCreate's initViews reads
            // mViewOnClickListener once; the click saves the popup's own current link, not
            // mNeedSaveLink.
            mLinkToNotePopupWindow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    linkToNote(mLinkToNotePopupWindow.mLinkToSave);
                    mLinkToNotePopupWindow.dismiss();
                }
            });
            mLinkToNotePopupWindow.show();
        }
        mHandler.sendEmptyMessageDelayed(MESSAGE_DIMISS_COPY_LINK_TO_NOTE_DIALOG,MESSAGE_DIMISS_DIALOG_INTERVAL);
    }

    /**
     * Only the popup mode reacts, and only when a popup exists.
     */
    public void updateViewPosition(int type, int xPosition, int yPosition, int width){
        switch (type){
            case TYPE_NO_VIEW:
                break;
            case TYPE_SHOW_POPUPWINDOW:
                if(mLinkToNotePopupWindow != null){
                    mLinkToNotePopupWindow.updatePositon(xPosition, yPosition, width);
                }
                break;
            case TYPE_SHOW_DIALOG:
                break;
        }
    }

    private void initPopPosition(){
        int xPosition = (int) (mYNote.getScreenWidth() * POP_WINDOWN_X_SCALE);
        int yPosition = (int) (mYNote.getScreenHeight() * POP_WINDOW_Y_SCALE);
        int width = mYNote.getScreenWidth() - xPosition * 2;
        updateViewPosition(TYPE_SHOW_POPUPWINDOW, xPosition, yPosition, width);
    }

    /**
     * The instance itself stays alive with its clipboard listener and pending link; only
     * activity-bound references are dropped.
     */
    public void onDestory(){
        clearPopupWindowIfNeed();
        mLinkToNoteEventListener = null;
        mActivity = null;
    }

    /**
     * Dropping the reference makes the next showPopupWindow build a new popup for the current
     * activity; the handler timeout uses this too.
     */
    private void clearPopupWindowIfNeed(){
        if(mLinkToNotePopupWindow != null){
            if(mLinkToNotePopupWindow.isShowing()){
                mLinkToNotePopupWindow.dismiss();
            }
            mHandler.removeMessages(MESSAGE_DIMISS_COPY_LINK_TO_NOTE_DIALOG);
            mLinkToNotePopupWindow = null;
        }
    }

    /**
     * Non-modal, undimmed dialog used as a floating bar over the activity; tapping anywhere on it
     * saves the link.
     */
    private class LinkToNotePopupWindow extends AlertDialog {
        private Context mContext;
        private View mRootView;
        private TextView mLinkText;
        private String mLinkToSave;
        private View.OnClickListener mViewOnClickListener;


        public LinkToNotePopupWindow(Context context) {
            super(context);
            mContext = context;
        }

        public LinkToNotePopupWindow(Context context, int theme) {
            super(context, theme);
            mContext = context;
        }

        public LinkToNotePopupWindow(Context context, int theme, String linkToSave){
            this(context,theme);
            mLinkToSave = linkToSave;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Window window = getWindow();
            window.setContentView(R.layout.pop_link_to_note);
            // NOT_TOUCH_MODAL passes touches outside the window to the activity behind, and
            // WATCH_OUTSIDE_TOUCH still reports them as ACTION_OUTSIDE for onTouchEvent.
            window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
            window.setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

            initViews();
        }

        /**
         * Dismisses without clearing the worker's reference, so the next showPopupWindow reuses
         * and reshows this popup.
         */
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                dismiss();
            }

            return super.onTouchEvent(event);
        }

        private void initViews(){
            mLinkText = (TextView) findViewById(R.id.txt_link_text);
            mRootView = findViewById(R.id.pop_link_to_note);
            mRootView.setOnClickListener(mViewOnClickListener);

            if(!TextUtils.isEmpty(mLinkToSave)){
                mLinkText.setText(mLinkToSave);
            }
        }

        /**
         * Needs onCreate to have run so mLinkText is set; the worker only calls it on a popup
         * already shown once.
         */
        public void updateLinkText(String linkText){
            mLinkToSave = linkText;
            mLinkText.setText(linkText);
        }

        /**
         * Top-left gravity makes x and y offsets from the screen's top-left corner; a negative
         * coordinate keeps the current value, while the width is always applied.
         */
        public void updatePositon(int xPosition, int yPosition, int width) {
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(getWindow().getAttributes());
            lp.gravity = Gravity.LEFT | Gravity.TOP;
            if (xPosition >= 0) {
                lp.x = xPosition;
            }
            if (yPosition >= 0) {
                lp.y = yPosition;
            }
            lp.width = width;
            getWindow().setAttributes(lp);
        }

        public void setOnClickListener(View.OnClickListener mListener){
            mViewOnClickListener = mListener;
        }
    }

    /**
     * The link travels in the arguments Bundle, so it is still there when the framework recreates
     * the fragment through the no-argument constructor.
     */
    public static class AddLinkToNoteDialogFragment extends YNoteDialogFragment implements View.OnClickListener {
        private String mLink;
        private EditText mInputBox;
        private TextView mErrorView;
        private boolean isFirstEdit = true;

        public AddLinkToNoteDialogFragment() {
        }

        public AddLinkToNoteDialogFragment(String link) {
            Bundle args = new Bundle();
            args.putString("link", link);
            setArguments(args);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            mLink = getArguments().getString("link");
            View rootView =  LayoutInflater.from(getActivity()).inflate(R.layout.dialog_add_link_to_note,null);
            YNoteDialog dialog = new YNoteDialog(getYNoteActivity(), R.style.custom_dialog);
            dialog.setContentView(rootView,new android.view.WindowManager.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Outside taps do not close it; only the two buttons do.
            dialog.setCanceledOnTouchOutside(false);
            initView(rootView);
            return dialog;
        }

        private void initView(View rootView){
            Button confirmRenameBtn = (Button)rootView.findViewById(R.id.btn_ok);
            confirmRenameBtn.setOnClickListener(this);

            Button cancelRenameBtn = (Button)rootView.findViewById(R.id.btn_cancel);
            cancelRenameBtn.setOnClickListener(this);

            mInputBox = (EditText)rootView.findViewById(R.id.input_box);
            mInputBox.setOnClickListener(this);

            if (!TextUtils.isEmpty(mLink)) {
                mInputBox.setText(mLink);
            } else {
                UIUtilities.showSoftKeyboard(getYNoteActivity(), mInputBox);
            }
            mErrorView = (TextView) rootView.findViewById(R.id.error);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.btn_ok:
                    onButtonOkClick();
                    break;
                case R.id.btn_cancel:
                    UIUtilities.hideInputMethod(getYNoteActivity(), mInputBox);
                    dismiss();
                    break;
                case R.id.input_box:
                    // On the first tap only, the original link is restored and all of its text
                    // selected, so typing replaces it.
                    if (isFirstEdit && !TextUtils.isEmpty(mLink)) {
                        mInputBox.setText(mLink);
                        mInputBox.setSelection(mLink.length(), 0);
                        isFirstEdit = false;
                    }
                    break;
            }
        }


        /**
         * Empty or invalid input shows an error and keeps the dialog open; a valid link goes
         * through the shared instance's linkToNote, so the listener gate applies and the save is
         * logged under the type that instance last stored.
         */
        private void onButtonOkClick() {
            String newLinkText = mInputBox.getText().toString().trim();
            if(TextUtils.isEmpty(newLinkText)){
                mErrorView.setText(getYNoteActivity().getString(R.string.dialog_link_text_should_not_be_empty));
                mErrorView.setVisibility(View.VISIBLE);
            } else if(!NetworkUtils.isVaildLink(newLinkText)) {
                mErrorView.setText(getYNoteActivity().getString(R.string.dialog_link_text_should_not_be_invalid));
                mErrorView.setVisibility(View.VISIBLE);
            } else {
                getInstance().linkToNote(newLinkText);
                UIUtilities.hideInputMethod(getYNoteActivity(), mInputBox);
                dismiss();
            }
        }
    }
}
