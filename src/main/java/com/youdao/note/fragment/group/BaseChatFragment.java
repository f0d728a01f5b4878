/*
 * An abstract chat screen that shows one conversation's messages and sends text, voice and image
 * messages. Messages arrive in pages: a ChatMsgLoader calls back into loadMsg, which goes to
 * listMsg. listMsg reads the local cache through queryMsg and pulls missing ranges from the
 * server. Each page is put in front of mMsgList, the oldest-first list that ChatMsgViewAdapter
 * renders. A message being sent is added as a placeholder, and its index is recorded in mTodoMap
 * under its local id. When onUpdate delivers the sent or received result, the placeholder is
 * swapped in place. Subclasses supply storage queries, message formats, file paths and the
 * IChatService.
 */
package com.youdao.note.fragment.group;

import android.app.LoaderManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.activity2.ActivityConsts;
import com.youdao.note.activity2.AlbumListActivity;
import com.youdao.note.activity2.YDocAccountInfoActivity;
import com.youdao.note.activity2.group.GroupImageGalleryActivity;
import com.youdao.note.activity2.group.GroupMemberActivity;
import com.youdao.note.data.BaseData;
import com.youdao.note.data.group.IChatMsg;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.fragment.YNoteFragment;
import com.youdao.note.loader.group.ChatMsgLoader;
import com.youdao.note.service.IChatService;
import com.youdao.note.task.YNoteFontManager;
import com.youdao.note.ui.audio.SoundMeter;
import com.youdao.note.ui.config.Consts;
import com.youdao.note.ui.dialog.YNoteProgressDialog;
import com.youdao.note.ui.group.ChattingMoreBtnBar;
import com.youdao.note.ui.group.ImageMsgView;
import com.youdao.note.ui.group.OnListViewLayoutListener;
import com.youdao.note.ui.group.OnListViewTopListener;
import com.youdao.note.ui.group.OnRefreshAdapterDataListener;
import com.youdao.note.ui.group.UserPhotoImageView;
import com.youdao.note.ui.group.YoudaoPulldownView;
import com.youdao.note.utils.L;
import com.youdao.note.utils.StringUtils;
import com.youdao.note.utils.ThreadUtils;
import com.youdao.note.utils.UIUtilities;
import com.youdao.note.utils.UnitUtils;
import com.youdao.note.utils.image.ImageUtils;
import com.youdao.note.utils.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.entity.mime.MultipartUploadListener;

/**
 * PARAM is read from the hosting intent under KEY_PARAM, KEY is produced by genKey and identifies
 * the conversation for storage and the chat service, and MSG is the message type. The fragment is
 * its own loader callback, recorder info listener, upload progress listener and message source for
 * ChatMsgLoader.
 */
public abstract class BaseChatFragment<PARAM, KEY, MSG extends IChatMsg> extends YNoteFragment implements
        View.OnClickListener, ChattingMoreBtnBar.OnButtonClickListener,
        LoaderManager.LoaderCallbacks<List<MSG>>, MediaRecorder.OnInfoListener,
        IChatService.MultiProgressListener, ChatMsgLoader.IMsgLoader<MSG> {
    /**
     * Page size used both for each loader page and for the newest page that NewMsgCheckTask
     * reloads after a sync.
     */
    protected static final int NUM_PER_TIME = 20;
    /**
     * Bundle key that keeps the camera output Uri across recreation of the fragment while the
     * camera activity is in front.
     */
    private static final String BUNDLE_CAPTURE_URI = "BUNDLE_CAPTURE_URI";

    /**
     * Milliseconds between amplitude samples while a voice message is recording; mPollTask
     * reschedules itself with this delay.
     */
    private final static int POLL_INTERVAL = 300;
    /**
     * Set just before the camera is launched and read back in onActivityResult, then set to null
     * by the thread that sends the photo.
     */
    private Uri mUri4camera;
    /**
     * Handler codes: one only refreshes the adapter to redraw upload percentages, the other drives
     * the repeating read notification.
     */
    private static final int MSG_IMAGE_UPLOAD_PROGRESS = 10000;
    private static final int MSG_NOTIFY_READ = 10001;
    public static final String KEY_PARAM = "param";
    /**
     * Update types that onUpdate matches; both stay -1 unless a subclass assigns them, and while
     * equal neither branch can be told apart from the other, so the send branch is reached only
     * when the two differ.
     */
    protected int DATA_UPDATE_MSG_SEND = -1;
    protected int DATA_UPDATE_MSG = -1;
    /**
     * Loader id shared by initLoader in initData, restartLoader in loadMoreData and destroyLoader
     * in updateParam.
     */
    private static final int MSG_LOADER = 1000;
    /**
     * Bundle key for the upper bound of message ids in the next page; Long.MAX_VALUE asks for the
     * newest page.
     */
    private static final String KEY_LAST_ID = "lastId";

    /**
     * Assigned by genKey at the start of initData; the loader, listMsg, voice file naming and the
     * upload finish check all depend on it being set first.
     */
    protected KEY key;
    protected PARAM mParam;
    private IChatService<MSG, KEY> mChatService;
    /**
     * Oldest message first; the adapter reads this list directly, and onLoadFinished and
     * NewMsgCheckTask swap in a new list object rather than editing this one.
     */
    protected List<MSG> mMsgList;
    /**
     * Server message ids already applied through onUpdate, so a repeated update for the same
     * message is dropped instead of being added twice.
     */
    private Set<Long> mSentMsgIds;
    private ListView mListView;
    private TextView mBtnSend;
    private TextView mHintVoiceRecordTextHint;
    private TextView mBtnVoiceRecord;
    private ChattingMoreBtnBar mChattingMoreBtnBar;
    private ImageView mBtnMore;
    protected ImageView mBtnChattingMode;
    private LinearLayout mBottom;
    protected ImageView mImageVolume;
    private View mViewChatPopup;
    private View mHintVoiceRecording;
    private View mHintVoiceRecordTooShort;
    private View mHintVoiceRecordLoading;
    /**
     * True only during the half second the too-short hint is shown, so the delayed switch from the
     * loading hint to the recording hint does not override it.
     */
    private boolean mIsTooShort = false;
    /**
     * Guards startVoiceRecord against a second start and tells onDestroy whether a recording has
     * to be discarded.
     */
    private boolean mIsRecording = false;
    /**
     * True while the blocking progress dialog is shown because nothing is cached; onLoadFinished
     * then leaves the empty page toggle to NewMsgCheckTask.
     */
    private boolean mShowingForNoCaches = false;
    /**
     * One player serves every voice message; playMusic resets it for each clip and onDestroy
     * releases it.
     */
    private MediaPlayer mMediaPlayer = new MediaPlayer();
    /**
     * Message id whose voice icon is drawn as animating; 0 means nothing is playing, and
     * stopMusic, completion and playback errors set it back to 0.
     */
    private long mPlayingVoiceMsgId = 0;
    protected EditText mEditTextContent;
    protected BaseChatFragment<PARAM, KEY, MSG>.ChatMsgViewAdapter mAdapter;
    /**
     * Local message id to upload wrapper for messages not yet confirmed. It is written from the
     * loader's worker thread in listMsg as well as from the main thread, hence the synchronized
     * wrapper set up in onCreate.
     */
    protected Map<String, UploadedMsgWrapper<MSG>> mTodoMap;
    protected YNoteProgressDialog mIsLoadingPd;
    private YoudaoPulldownView mYoudaoPulldownView;
    private View mLoadingView;
    private View mEmptyPage;
    private SoundMeter mSensor;

    /**
     * Runs on the main thread. Progress messages only redraw the list. MSG_NOTIFY_READ calls
     * notifyMsgRead and posts itself again after the application's cancel-push interval, so the
     * loop started in onResume keeps running until onPause removes it.
     */
    protected Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_IMAGE_UPLOAD_PROGRESS:
                    mAdapter.notifyDataSetChanged();
                    break;
                case MSG_NOTIFY_READ:
                    notifyMsgRead();
                    sendEmptyMessageDelayed(MSG_NOTIFY_READ, mYNote.getCancelPushInterval());
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Pull-down refresh handler: shows the loading header and asks for the page older than the
     * first loaded message.
     */
    private OnRefreshAdapterDataListener mOnRefreshAdapterDataListener = new OnRefreshAdapterDataListener() {

        @Override
        public void refreshData() {
            mYoudaoPulldownView.setIsLoading(true);
            mLoadingView.setVisibility(View.VISIBLE);
            // The adapter's id for row 0 is the server id of the oldest message in mMsgList, used
            // as the upper bound of the older page.
            long lastId = mAdapter.getItemId(0);
            loadMoreData(lastId);
        }
    };

    /**
     * Lets the pull-down view start a refresh only when the list is at its top. It looks up the
     * child at the first visible position and checks that its top edge is at 0; a null child
     * counts as not at the top.
     */
    private OnListViewTopListener mOnListViewTopListener = new OnListViewTopListener() {
        @Override
        public boolean getIsListViewToTop() {
            View topListView = mListView.getChildAt(mListView
                    .getFirstVisiblePosition());
            if (topListView != null && topListView.getTop() == 0) {
                return true;
            }
            return false;
        }
    };

    /**
     * After each layout of the pull-down view, it scrolls to the last row so the newest message
     * stays in view. Posting the scroll defers it until the current layout pass is done, and a
     * detached fragment or missing list skips it.
     */
    private OnListViewLayoutListener mOnListViewLayoutListener = new OnListViewLayoutListener() {

        @Override
        public void onLayout(int l, int t, int r, int b) {
            if (!isAdded() || mListView == null){
                return;
            }
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    mListView.setSelection(mListView.getCount() - 1);
                }
            });
        }
    };

    /**
     * restartLoader is used instead of initLoader, so the existing loader is replaced by one with
     * the new bound and its result reaches onLoadFinished, which puts it in front of the current
     * list.
     */
    private void loadMoreData(long lastId) {
        Bundle bundle = new Bundle();
        bundle.putLong(KEY_LAST_ID, lastId);
        getLoaderManager().restartLoader(MSG_LOADER, bundle, this);
    }

    /**
     * Samples the recorder amplitude, updates the volume icon and posts itself again every
     * POLL_INTERVAL ms. It stops only when endVoiceRecord or a slide above the button removes its
     * callbacks.
     */
    private Runnable mPollTask = new Runnable() {
        public void run() {
            double amp = mSensor.getAmplitude();
            updateDisplay(amp);
            mHandler.postDelayed(mPollTask, POLL_INTERVAL);

        }
    };

    /**
     * Without a PARAM extra the hosting activity is finished and nothing else is set up. It also
     * cancels the group push notification, fetches the chat service and restores a pending camera
     * Uri.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mParam = (PARAM) getIntent().getSerializableExtra(KEY_PARAM);
        if (mParam == null) {
            finish();
            return;
        }
        // Synchronized because listMsg fills it on the loader's worker thread while the UI thread
        // reads and edits it.
        mTodoMap = Collections.synchronizedMap(new HashMap<String, UploadedMsgWrapper<MSG>>());
        mSentMsgIds = new HashSet<Long>();
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(Consts.GROUP_PUSH_SERVICE_NOTIFICATION_ID);

        mChatService = getChatService();
        if (savedInstanceState != null && savedInstanceState.containsKey(BUNDLE_CAPTURE_URI)) {
            mUri4camera = savedInstanceState.getParcelable(BUNDLE_CAPTURE_URI);
        }
    }
    
    /**
     * Switches the same fragment to another conversation. It rebuilds the list and adapter,
     * rebinds views without adding a second loading header, and destroys the old loader. Without
     * destroyLoader, initLoader in initData would reuse the loader built for the previous key and
     * return its old result.
     */
    public void updateParam(PARAM param) {
        mParam = param;
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        mMsgList = new ArrayList<MSG>();
        mAdapter = getAdapter();
        initView(true);
        getLoaderManager().destroyLoader(MSG_LOADER);
        initData();
    }

    /**
     * Clears unread marks, lets the subclass refresh its views and starts the repeating read
     * notification at once.
     */
    @Override
    public void onResume() {
        super.onResume();
        clearUnRead();
        updateViewIfNeed();
        mHandler.sendEmptyMessage(MSG_NOTIFY_READ);
    }
    
    /**
     * Pairs with onStart: stops voice playback and stops receiving upload progress while not
     * visible.
     */
    @Override
    public void onStop() {
        super.onStop();
        stopMusic();
        if (mChatService != null){
            mChatService.unregisterProgressListener(BaseChatFragment.this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.chat, container, false);
    }

    /**
     * mMsgList must exist before getAdapter, because the adapter's getCount reads it. initView
     * must bind the list before initData sets the adapter and starts the loader.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        mMsgList = new ArrayList<MSG>();
        mAdapter = getAdapter();
        initView(false);
        initData();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        L.d(this, "OnActivityResult called.");
        switch (requestCode) {
            // Request code SNAPSHOT is the camera from onMoreButtonPhotoClick, and PICKPHOTO is
            // the album from onMoreButtonImageClick.
            case ActivityConsts.REQUEST_CODE.SNAPSHOT:
                L.d(this, "On activity result called.");
                // A missing Uri or a missing output file both count as no image selected, for
                // example when the camera was closed without taking a picture.
                if (mUri4camera == null) {
                    UIUtilities.showToast(mYNote, R.string.no_image_selected);
                    break;
                }
                if (!FileUtils.exist(mUri4camera)) {
                    UIUtilities.showToast(mYNote, R.string.no_image_selected);
                    break;
                }
                // Decoding, rescaling and copying the photo happen off the main thread. Camera
                // photos are sent with keepOriginal true, so they are copied unchanged.
                new Thread() {
                    @Override
                    public void run() {
                        String path = FileUtils.getFilePahtFromUri(mUri4camera);
                        mUri4camera = null;
                        sendImage(path, true);
                    }
                }.start();
                break;
            case ActivityConsts.REQUEST_CODE.PICKPHOTO:
                // The album picker returns a serializable list of file paths; no data, a missing
                // list or an empty list all show the no-image toast.
                if (data == null
                        || data.getSerializableExtra("com.youdao.note.key.ImageList") == null) {
                    UIUtilities.showToast(getActivity(), R.string.no_image_selected);
                    break;
                }
                final List<String> paths = (List<String>) data.getSerializableExtra("com.youdao.note.key.ImageList");
                if (paths.isEmpty()) {
                    UIUtilities.showToast(getActivity(), R.string.no_image_selected);
                    break;
                }
                // Whether the user chose to keep originals; when false each picture is scaled down
                // to at most 1200 by 1200 before sending.
                final boolean keepOriginal = data.getBooleanExtra(
                        "keepOriginal", false);
                // One background thread sends the picked images one after another in list order.
                new Thread() {
                    @Override
                    public void run() {
                        for (String path : paths) {
                            sendImage(path, keepOriginal);
                        }
                    }
                }.start();
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Prepares the local copy of an image message at getImageMsgSavedPath. Unless keepOriginal is
     * set, it first tries a scaled version: on success the message body gets the new file's name
     * and size and it returns true. A null bitmap, a save error or a missing output all fall back
     * to copying the source unchanged, and the body keeps the values from genImageMsg. It returns
     * false when the source file does not exist or the copy fails.
     */
    private boolean composeSentImage(MSG msg, String imageURI, boolean keepOriginal) {
        boolean result = false;
        File file = new File(imageURI);
        if (file.exists()) {
            String imageUri4View = getImageMsgSavedPath(msg);
            if (!keepOriginal) {
                try {
                    Bitmap bitmap = ImageUtils.getBitmapFromUri(
                            imageURI, 1200, 1200, true, false);
                    if (bitmap != null) {
                        ImageUtils.saveBitmap(imageUri4View, bitmap);
                        File tmpFile = new File(imageUri4View);
                        if (tmpFile.exists()) {
                            composeImageMsgBody(msg, tmpFile.getName(), tmpFile.length());
                            return true;
                        }
                    }
                } catch (IOException e) {
                    L.e(this, e.toString());
                }
            }
            try {
                FileUtils.copyFile(imageURI, imageUri4View);
                result = true;
            } catch (IOException e) {
                L.e(this, e.toString());
            }
        }
        return result;
    }

    /**
     * A recording still running is ended as given up, so its file is deleted rather than sent.
     * After this method mSentMsgIds and mTodoMap are null.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mIsRecording) {
            endVoiceRecord(0, true);
        }
        mMediaPlayer.release();
        mSentMsgIds.clear();
        mSentMsgIds = null;
        mTodoMap.clear();
        mTodoMap = null;
        // Dismissing the dialog can throw once the window is gone, so any exception is only
        // logged.
        try {
            if (mIsLoadingPd != null) {
                mIsLoadingPd.dismiss();
            }
        } catch (Exception e) {
            L.e(this, e);
        }
    }

    /**
     * Binds every view and listener. callOnNewIntent is true when called from updateParam, where
     * the list already holds the loading header from the first call.
     */
    private void initView(boolean callOnNewIntent) {
        mIsLoadingPd = new YNoteProgressDialog(getActivity());
        mIsLoadingPd.setMessage(getResources().getString(R.string.is_loading));
        mIsLoadingPd.setCancelable(false);
        mEmptyPage = findViewById(R.id.empty_page);
        mListView = (ListView) findViewById(R.id.listview);
        mLoadingView = getLayoutInflaterFromActivity().inflate(R.layout.loading_view, null);
        if (!callOnNewIntent) {
            mListView.addHeaderView(mLoadingView, null, false);
        }
        UIUtilities.setNeverOverScroll(mListView);
        mBtnSend = (TextView) findViewById(R.id.btn_send);
        mBtnVoiceRecord = (TextView) findViewById(R.id.btn_rcd);
        mHintVoiceRecordTextHint = (TextView) findViewById(R.id.hint);
        // Press to talk. Pressing starts a recording, releasing ends it after a short delay,
        // dragging above the button marks it for cancel, and ACTION_CANCEL discards it. Every
        // event is consumed.
        mBtnVoiceRecord.setOnTouchListener(new View.OnTouchListener() {

            // Per-gesture state: giveUp is set by an upward slide and read on release; the times
            // measure the recording length.
            private boolean giveUp = false;
            private long startTime = 0;
            private long endTime = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int[] location = new int[2];
                v.getLocationOnScreen(location);

                // Without external storage it only shows a toast for every event and records
                // nothing.
                if (!Environment.getExternalStorageDirectory().exists()) {
                    Toast.makeText(getApplicationContext(), "No SDCard",
                            Toast.LENGTH_LONG).show();
                } else {
                    int action = event.getAction();
                    if (action == MotionEvent.ACTION_DOWN) {
                        stopMusic();
                        mImageVolume.setImageResource(R.drawable.amp1);
                        mBtnVoiceRecord.setText(R.string.btn_voice_release);
                        startTime = 0;
                        endTime = 0;

                        if (!Environment.getExternalStorageDirectory().exists()) {
                            Toast.makeText(getApplicationContext(), "No SDCard",
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        mHintVoiceRecordTextHint.setText(R.string.flingup_cancel_record);
                        mBtnVoiceRecord
                                .setBackgroundResource(R.drawable.voice_rcd_btn_pressed);
                        mViewChatPopup.setVisibility(View.VISIBLE);
                        mHintVoiceRecordLoading.setVisibility(View.VISIBLE);
                        mHintVoiceRecording
                                .setBackgroundResource(R.drawable.voice_rcd_hint_bg);
                        mHintVoiceRecording.setVisibility(View.GONE);
                        mHintVoiceRecordTooShort.setVisibility(View.GONE);
                        startTime = System.currentTimeMillis();
                        // The id for the voice message is the start time followed by "m4a". The
                        // file name adds ".m4a" again through genVoiceMsgFileName. The message
                        // JSON is kept in the button's tag, and endVoiceRecord reads it back to
                        // find the file and build the message.
                        String gUid = startTime + "m4a";
                        String voiceFileName =
                                genVoiceMsgFileName(key, startTime, gUid + ".m4a");
                        String json = genVoiceMsg(gUid, voiceFileName);
                        startVoiceRecord(genVoiceMsgPath(voiceFileName));
                        mBtnVoiceRecord.setTag(json);
                        giveUp = false;
                        // After 100 ms it swaps the loading hint for the recording hint, unless
                        // the too-short hint is on screen.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!mIsTooShort) {
                                    mHintVoiceRecordLoading.setVisibility(View.GONE);
                                    mHintVoiceRecording.setVisibility(View.VISIBLE);
                                }
                            }
                        }, 100);

                    } else if (action == MotionEvent.ACTION_UP) {
                        mBtnVoiceRecord.setText(R.string.btn_voice);
                        // A release after sliding up discards the recording at once and deletes
                        // its file.
                        if (giveUp) {
                            endVoiceRecord(0, giveUp);
                            return true;
                        }
                        // Ending waits 300 ms, and the length is taken after that delay. Example:
                        // a 800 ms press gives about 1100 ms, which passes the 1000 ms minimum in
                        // endVoiceRecord.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                endTime = System.currentTimeMillis();
                                endVoiceRecord(endTime - startTime, false);
                            }
                        }, 300);
                    } else if (action == MotionEvent.ACTION_CANCEL){
                        mBtnVoiceRecord.setText(R.string.btn_voice);
                        endVoiceRecord(0, true);
                    }
                    if (action == MotionEvent.ACTION_MOVE) {
                        // getRawY is the finger's screen y and location[1] is the button's top on
                        // screen, so this is true once the finger is above the button. Volume
                        // polling stops here, and giveUp stays set until the next press.
                        if (event.getRawY() < location[1]) {
                            // 上滑取消
                            mHandler.removeCallbacks(mPollTask);
                            mHintVoiceRecordTextHint.setText(R.string.up_cancel_record);
                            mImageVolume.setImageResource(R.drawable.voice_return);
                            mHintVoiceRecording
                                    .setBackgroundResource(R.drawable.voice_rcd_hint_bg_cancel);
                            giveUp = true;
                        }
                    }
                }
                return true;
            }
        });

        mBtnSend.setOnClickListener(this);
        mBottom = (LinearLayout) findViewById(R.id.btn_bottom);
        mBtnChattingMode = (ImageView) findViewById(R.id.ivVoicePopUp);
        mImageVolume = (ImageView) findViewById(R.id.volume);
        mViewChatPopup = findViewById(R.id.rcChat_popup);
        // The recording popup swallows every touch so the list beneath it does not scroll or react
        // while a recording is shown.
        mViewChatPopup.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
        mHintVoiceRecording = findViewById(R.id.voice_rcd_hint_rcding);
        mHintVoiceRecordLoading = findViewById(R.id.voice_rcd_hint_loading);
        mHintVoiceRecordTooShort = findViewById(R.id.voice_rcd_hint_tooshort);
        mSensor = new SoundMeter(this);
        mEditTextContent = (EditText) findViewById(R.id.et_sendmessage);
        // Touching the input closes the more-button bar; returning false lets the EditText still
        // take focus and place the cursor.
        mEditTextContent.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mChattingMoreBtnBar.setVisibility(View.GONE);
                return false;
            }
        });
        mEditTextContent.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start,
                    int before, int count) {
                onInputTextChanged(mEditTextContent.getEditableText(), s, start, before, count);
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            // The send button is shown only while there is text, and the more button takes its
            // place when the input is empty. The subclass hook runs after the buttons are updated.
            public void afterTextChanged(Editable s) {
                TextView view = ((TextView) findViewById(R.id.btn_send));
                if (mEditTextContent.getText() == null
                        || mEditTextContent.getText().length() == 0) {
                    view.setTextColor(Color.GRAY);
                    view.setVisibility(View.GONE);
                    mBtnMore.setVisibility(View.VISIBLE);
                } else {
                    view.setTextColor(getResources().getColor(
                            R.color.group_chat_bar_btn_send_blue));
                    view.setVisibility(View.VISIBLE);
                    mBtnMore.setVisibility(View.GONE);
                }
                afterInputTextChanged(s);
            }
        });
        mBtnChattingMode.setOnClickListener(this);

        mYoudaoPulldownView = (YoudaoPulldownView) findViewById(R.id.chatting_pull_down_view);
        mYoudaoPulldownView
                .setOnRefreshAdapterDataListener(mOnRefreshAdapterDataListener);
        mYoudaoPulldownView.setOnListViewTopListener(mOnListViewTopListener);
        mYoudaoPulldownView.setOnListViewLayoutListener(mOnListViewLayoutListener);
        // A touch on the list closes the more-button bar if it is open, otherwise it hides the
        // keyboard.
        mYoudaoPulldownView.registerView(mListView, new YoudaoPulldownView.RegistedViewTouchListener() {

            @Override
            public void onTouch() {
                 if (mChattingMoreBtnBar.getVisibility() == View.VISIBLE) {
                     showOrHideMoreBtnBar();
                 } else {
                     hideKeyboard(mEditTextContent.getWindowToken());
                 }
            }
        });

        mChattingMoreBtnBar = (ChattingMoreBtnBar) findViewById(R.id.chatting_more_btn_bar);
        mChattingMoreBtnBar.setButtonOnClickListener(this);

        mBtnMore = (ImageView) findViewById(R.id.ivMore);
        mBtnMore.setOnClickListener(this);
        // Subclass views are bound last, when every base view field is already set.
        initSelfView();
    }

    /**
     * Order matters. genKey comes first because loadMsg and listMsg use key. The adapter must be
     * set before the first load finishes. The first page is requested with Long.MAX_VALUE, meaning
     * the newest messages. checkNewMsg then syncs with the server in parallel.
     */
    protected void initData() {
        genKey();
        mListView.setAdapter(mAdapter);
        clearUnRead();
        preLoadData();
        Bundle bundle = new Bundle();
        bundle.putLong(KEY_LAST_ID, Long.MAX_VALUE);
        getLoaderManager().initLoader(MSG_LOADER, bundle, this);
        checkNewMsg();
    }

    /**
     * Shows the empty page when there is no adapter or no message, otherwise the pull-down list.
     * It is posted to the main thread because callers such as onUpdate may run elsewhere.
     */
    private void checkWhetherHasMsg() {
        ThreadUtils.executeInMainThread(new Runnable() {
            @Override
            public void run() {
                if (mAdapter == null || mAdapter.isEmpty()) {
                    mEmptyPage.setVisibility(View.VISIBLE);
                    mYoudaoPulldownView.setVisibility(View.GONE);
                } else {
                    mEmptyPage.setVisibility(View.GONE);
                    mYoudaoPulldownView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * The subclass can veto every click through blockClickEvent before any button is handled.
     */
    @Override
    public void onClick(View v) {
        if (blockClickEvent()) {
            return;
        }
        switch (v.getId()) {
            case R.id.ivVoicePopUp:
                shiftChatMode();
                break;
            case R.id.btn_send:
                Editable text = mEditTextContent.getText();
                // Empty input sends nothing. Spans are cleared before the text is reset, so
                // nothing from the old content stays on the Editable.
                if (!TextUtils.isEmpty(text)) {
                    sendText(text);
                    text.clearSpans();
                    mEditTextContent.setText("");
                }
                break;
            case R.id.ivMore:
                showOrHideMoreBtnBar();
                break;
            default:
                break;
        }
    }

    /**
     * Shows the text row and keyboard. The more button is hidden when the input has text, because
     * the send button is showing in its place.
     */
    protected void forceToTextInputMode() {
        mBtnVoiceRecord.setVisibility(View.GONE);
        mBottom.setVisibility(View.VISIBLE);

        mBtnMore.setVisibility(mEditTextContent.length() > 0 ? View.GONE : View.VISIBLE);
        mBtnChattingMode.setImageResource(R.drawable.chatting_setmode_msg_btn);
        mEditTextContent.requestFocus();
        showKeyboard();
    }

    /**
     * Toggles between voice and text input based on whether the record button is visible, and
     * closes the more-button bar either way.
     */
    private void shiftChatMode() {
        if (mBtnVoiceRecord.getVisibility() == View.VISIBLE) {
            forceToTextInputMode();
        } else {
            hideKeyboard(mEditTextContent.getWindowToken());
            mBtnVoiceRecord.setVisibility(View.VISIBLE);
            mBtnMore.setVisibility(View.VISIBLE);
            mBottom.setVisibility(View.GONE);
            mBtnChattingMode.setImageResource(R.drawable.chatting_setmode_voice_btn);
        }
        mChattingMoreBtnBar.setVisibility(View.GONE);
    }

    /**
     * Toggles the more-button bar and hides the keyboard in both cases, so the two never show
     * together.
     */
    private void showOrHideMoreBtnBar() {
        if (mChattingMoreBtnBar.getVisibility() == View.GONE) {
            mChattingMoreBtnBar.setVisibility(View.VISIBLE);
        } else {
            mChattingMoreBtnBar.setVisibility(View.GONE);
        }
        hideKeyboard(mEditTextContent.getWindowToken());
    }

    /**
     * Adds the outgoing text as a placeholder at the end of mMsgList and records its index in
     * mTodoMap. When onUpdate gets the send result, it replaces the placeholder at that index
     * instead of appending a second row. The redraw and scroll are posted, and sending is left to
     * the subclass.
     */
    private void sendText(Editable msg) {
        final MSG chatMsg = composeMessageToSend(msg.toString());
        chatMsg.setType(IChatMsg.TYPE_TEXT);
        mMsgList.add(chatMsg);
        UploadedMsgWrapper<MSG> wrapper = new UploadedMsgWrapper<MSG>();
        wrapper.msg = chatMsg;
        wrapper.uploadSize = 0;
        wrapper.position = mMsgList.size() - 1;
        mTodoMap.put(chatMsg.getLocalMsgID(), wrapper);
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                mAdapter.notifyDataSetChanged();
                mListView.setSelection(mListView.getCount() - 1);
            }
        });
        sendMsg(msg, chatMsg, null);
    }

    /**
     * Unlike text and images, a voice message is not placed in mMsgList or mTodoMap here. It
     * appears only when onUpdate delivers it and is appended at the end. The upload listener
     * ignores progress.
     */
    private void sendVoice(String msgJson) {
        MSG msg = composeMessageToSend(msgJson);
        msg.setType(IChatMsg.TYPE_VOICE);
        sendMsg(null , msg, new MultipartUploadListener() {
            @Override
            public void onUploaded(long uploaded) {
            }
        });
    }

    private void sendImage(final String imageUri4Msg, final boolean keepOriginal) {
        File file = new File(imageUri4Msg);
        if (!file.exists()) {
            L.e(this, "image not exist: " + imageUri4Msg);
        } else {
            String fileName = genImageMsgFileName(file.getName());
            final String msgJson = genImageMsg(fileName, file.length());

            final MSG msg = composeMessageToSend(msgJson);
            msg.setType(IChatMsg.TYPE_IMAGE);
            if (!composeSentImage(msg, imageUri4Msg, keepOriginal)) {
                L.e(this, "compress failed: " + imageUri4Msg);
            } else {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mMsgList.add(msg);
                        UploadedMsgWrapper<MSG> wrapper = new UploadedMsgWrapper<MSG>();
                        wrapper.msg = msg;
                        wrapper.uploadSize = 0;
                        wrapper.position = mMsgList.size() - 1;
                        mTodoMap.put(msg.getLocalMsgID(), wrapper);
                        mAdapter.notifyDataSetChanged();
                        mListView.setSelection(mListView.getCount() - 1);
                        if (mChatService != null) {
                            mChatService.sendMsg(msg, true);
                        }
                    }
                });
            }
        }
    }

    /**
     * Synchronized with endVoiceRecord so that starting and stopping cannot interleave. A second
     * start while recording is ignored. Amplitude polling begins one interval after the start.
     */
    private synchronized void startVoiceRecord(String voiceMsgPath) {
        if (!mIsRecording) {
            mSensor.start(voiceMsgPath);
            mIsRecording = true;
            mHandler.postDelayed(mPollTask, POLL_INTERVAL);
        }
    }

    /**
     * Stops polling and the recorder and resets the hint views on every call. The tag is read once
     * and cleared, so a later call finds null and only hides the popup. Three outcomes: no tag or
     * a given-up recording deletes any file and returns; under 1000 ms shows the too-short hint
     * for 500 ms and returns without sending; otherwise duration and file size go into the JSON
     * and the voice message is sent.
     */
    private synchronized void endVoiceRecord(long length, boolean isLongClicked) {
        mHandler.removeCallbacks(mPollTask);
		mImageVolume.setImageResource(R.drawable.amp1);
		mBtnVoiceRecord.setBackgroundResource(R.drawable.voice_rcd_btn_nor);
		mHintVoiceRecording.setVisibility(View.GONE);
		mSensor.stop();
		mIsRecording = false;
		String tag = (String) mBtnVoiceRecord.getTag();
		mBtnVoiceRecord.setTag(null);
		if (tag == null || isLongClicked) {
			mViewChatPopup.setVisibility(View.GONE);
			if (tag != null) {
				File file = getVoiceMsgFile(tag);
				if (file.exists()) {
					file.delete();
				}
			}
			return;
		} else if (length < 1000) {
			mIsTooShort = true;
			mHintVoiceRecordLoading.setVisibility(View.GONE);
			mHintVoiceRecordTooShort.setVisibility(View.VISIBLE);
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mHintVoiceRecordTooShort.setVisibility(View.GONE);
					mViewChatPopup.setVisibility(View.GONE);
					mIsTooShort = false;
				}
			}, 500);
			return;
		} else {
			mViewChatPopup.setVisibility(View.GONE);
		}
		if (!TextUtils.isEmpty(tag)) {
			tag = updateVoiceMsg(tag, length, getVoiceMsgFile(tag).length());
			sendVoice(tag);
		}
    }

    /**
     * The amplitude is truncated to an int and every two steps choose the next icon. Example: 4.7
     * becomes 4, which shows amp3; 10 or more shows amp6.
     */
    private void updateDisplay(double signalEMA) {
        switch ((int) signalEMA) {
            case 0:
            case 1:
                mImageVolume.setImageResource(R.drawable.amp1);
                break;
            case 2:
            case 3:
                mImageVolume.setImageResource(R.drawable.amp2);
                break;
            case 4:
            case 5:
                mImageVolume.setImageResource(R.drawable.amp3);
                break;
            case 6:
            case 7:
                mImageVolume.setImageResource(R.drawable.amp4);
                break;
            case 8:
            case 9:
                mImageVolume.setImageResource(R.drawable.amp5);
                break;
            default:
                mImageVolume.setImageResource(R.drawable.amp6);
                break;
        }
    }

    /**
     * Registers for upload progress while visible; onStop unregisters.
     */
    @Override
    public void onStart() {
        super.onStart();
        setHasOptionsMenu(true);
        if (mChatService != null){
            mChatService.registerProgressListener(BaseChatFragment.this);
        }
    }

    /**
     * Stops the repeating read notification and sends one last one before the fragment leaves the
     * foreground.
     */
    @Override
    public void onPause() {
        clearUnRead();
        mHandler.removeMessages(MSG_NOTIFY_READ);
        notifyMsgRead();
        super.onPause();
    }

    /**
     * Applies a message update from the data layer. Updates are ignored when the fragment is
     * detached, the list is missing or the subclass's needHandle rejects the message. Incoming
     * messages from the user are deduplicated by server id, and messages from others may raise a
     * notification. Send results are persisted on success and marked dirty on failure. Both kinds
     * then get a date header check and either replace their placeholder or are appended.
     */
    @Override
    public void onUpdate(int type, BaseData data, boolean succeeded) {
        if (!isAdded()) return;
        if (data == null || mMsgList == null) return;
        if (type == DATA_UPDATE_MSG) {
            @SuppressWarnings("unchecked")
            MSG msgData = (MSG) data;
            if (!needHandle(msgData)) return;
            if (msgData.isMyMsg()) {
                    if (mSentMsgIds.contains(msgData.getMsgID())) {
                    return;
                }
                mSentMsgIds.add(msgData.getMsgID());
            } else {
                checkWhetherNotification(msgData);
            }
            msgData = checkMsgShowTime(msgData);
            if (mTodoMap.containsKey(msgData.getLocalMsgID())) {
                // add at pos pushes the placeholder to pos + 1, and that slot is then removed.
                // Example: a placeholder at 5 ends as the new message at 5, with the list size
                // unchanged.
                int pos = mTodoMap.remove(msgData.getLocalMsgID()).position;
                mMsgList.add(pos, msgData);
                mMsgList.remove(pos + 1);
            } else {
                mMsgList.add(msgData);
            }
            checkWhetherHasMsg();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mAdapter.notifyDataSetChanged();
                    // The loading header makes getCount one more than the message count, so count
                    // - 2 is the row before the new last one. The list therefore follows new
                    // messages only when the user was already at the bottom.
                    if (isAdded() && mListView.getLastVisiblePosition() == mListView.getCount() - 2) {
                        mListView.setSelection(mListView.getCount() - 1);
                    }
                }
            });
        } else if (type == DATA_UPDATE_MSG_SEND) {
            @SuppressWarnings("unchecked")
            MSG msg = (MSG) data;
            if (!needHandle(msg)) return;
            if (succeeded) {
                if (mSentMsgIds.contains(msg.getMsgID())) {
                    return;
                }
                mSentMsgIds.add(msg.getMsgID());
                // Only a successful send is written to the DataSource; a failed one is kept in
                // memory with its dirty flag so its row shows the failure icon.
                msg.persist(mDataSource);
            } else {
                msg.setDrity(true);
            }
            msg = checkMsgShowTime(msg);
            if (mTodoMap.containsKey(msg.getLocalMsgID())) {
                int pos = mTodoMap.remove(msg.getLocalMsgID()).position;
                mMsgList.add(pos, msg);
                mMsgList.remove(pos + 1);
            } else {
                mMsgList.add(msg);
            }
            checkWhetherHasMsg();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mAdapter.notifyDataSetChanged();
                    // After the user's own send the list always jumps to the bottom, unlike
                    // incoming messages.
                    mListView.setSelection(mListView.getCount() - 1);
                }
            });
        }
    }
    /**
     * Marks a message to show a date header when it is newer than the current last message and
     * falls on another day. With an empty list the reference time is 0. Example: last message at
     * 23:50 and a new one at 00:10 the next day, so the header is shown.
     */
    protected MSG checkMsgShowTime(MSG msg) {
        int size =  mMsgList.size();
        long lastTime;
        if (size > 0){
            lastTime = mMsgList.get(size - 1).getMsgTime();
        } else {
            lastTime = 0;
        }
        if (msg.getMsgTime() > lastTime && !isSameDay(lastTime, msg.getMsgTime())) {
            msg.setShowTime(true);
        }
        return msg;
    }

    /**
     * Reads the upper id bound from the bundle, defaulting to Long.MAX_VALUE, and creates a loader
     * for at most NUM_PER_TIME messages.
     */
    @Override
    public Loader<List<MSG>> onCreateLoader(int id, Bundle bundle) {
        long lastId = Long.MAX_VALUE;
        if (bundle != null) {
            lastId = bundle.getLong(KEY_LAST_ID, Long.MAX_VALUE);
        }
        return new ChatMsgLoader<MSG> (getApplicationContext(), lastId, NUM_PER_TIME, this);
    }

    /**
     * Puts a page of older messages in front of the current list, then recomputes date headers.
     * start is the index of the first previously loaded message when one exists, so its header can
     * change now that it has a predecessor. Otherwise start is the last index. Each message from
     * start down to 1 shows a header when its day differs from the one before it. A null or empty
     * page only hides the loading indicator.
     */
    @Override
    public void onLoadFinished(Loader<List<MSG>> listLoader, List<MSG> msgList) {
        mLoadingView.setVisibility(View.GONE);
        mYoudaoPulldownView.setIsLoading(false);
        if (msgList == null) return;
        int size = msgList.size();
        if (size > 0) {
            msgList.addAll(mMsgList);
            mMsgList = msgList;
            int start;
            if (mMsgList.size() > size){
                start = size;
            } else {
                start = size - 1;
            }
            if (mMsgList.size() == 1) {
                mMsgList.get(0).setShowTime(true);
            } else {
                for (int i = start; i > 0; i--) {
                    if (!isSameDay(mMsgList.get(i).getMsgTime(), mMsgList.get(i - 1).getMsgTime())) {
                        mMsgList.get(i).setShowTime(true);
                    }
                }
                // The first old message may already show a header from being first. When its new
                // predecessor also shows one and both fall on the same day, the later header is
                // dropped.
                if (start > 0 && (mMsgList.get(start).isShowTime() && mMsgList.get(start - 1).isShowTime())
                        && isSameDay(mMsgList.get(start).getMsgTime(), mMsgList.get(start - 1).getMsgTime())) {
                    mMsgList.get(start).setShowTime(false);
                }
            }
            // A message flagged as the conversation's first always shows a header.
            if (mMsgList.get(0).isFirstMsg()){
                mMsgList.get(0).setShowTime(true);
            }
            if (!mShowingForNoCaches){
                checkWhetherHasMsg();
            }
            mAdapter.notifyDataSetChanged();
            // With the loading header at list position 0, position size is the last message of the
            // newly loaded page. That row goes to the top, and the rows the user was reading stay
            // just below it.
            mListView.setSelectionFromTop(size, 0);
        }
    }

    @Override
    public void onLoaderReset(Loader<List<MSG>> listLoader) {
    }

    /**
     * The more-button bar reports the drawable id of the tapped button; ids other than image and
     * photo are ignored.
     */
    @Override
    public void onButtonClick(int resId) {
        switch (resId) {
            case R.drawable.chat_more_image:
                onMoreButtonImageClick();
                break;
            case R.drawable.chat_more_photo:
                onMoreButtonPhotoClick();
                break;
            default:
                break;
        }
    }

    /**
     * Opens the album picker in chat selection mode; its result comes back as PICKPHOTO in
     * onActivityResult.
     */
    private void onMoreButtonImageClick() {
        Intent i = new Intent(getActivity(), AlbumListActivity.class);
        i.setAction("chat_select");
        startActivityForResult(i, ActivityConsts.REQUEST_CODE.PICKPHOTO);
    }

    /**
     * Needs a rear or front camera. The photo is written to a temp cache file named after the
     * current time in milliseconds, passed as EXTRA_OUTPUT. Its Uri is kept so onActivityResult
     * can find the photo.
     */
    private void onMoreButtonPhotoClick() {
        PackageManager packageManager = getPackageManager();
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)
                && !packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
            UIUtilities.showToast(getActivity(), R.string.camera_not_found);
        } else {
            Intent newIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            String timeStamp = String.valueOf(System.currentTimeMillis());
            String fileName = timeStamp + ".jpg";
            File tmpCameraFile = new File(mDataSource.getTempFileCache().getAbsolutePath(fileName));
            mUri4camera = Uri.fromFile(tmpCameraFile);
            newIntent.putExtra(MediaStore.EXTRA_OUTPUT, mUri4camera);
            startActivityForResult(newIntent, ActivityConsts.REQUEST_CODE.SNAPSHOT);
        }
    }

    /**
     * Both keyboard helpers do nothing while the fragment is detached, since getSystemService
     * needs the host.
     */
    private void hideKeyboard(IBinder token) {
        if (isAdded()){
            InputMethodManager inputManager = (InputMethodManager) getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(token, 0);
        }
    }

    private void showKeyboard() {
        if (isAdded()) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            // Flag 1 is InputMethodManager.SHOW_IMPLICIT.
            inputManager.showSoftInput(mEditTextContent, 1);
        }
    }

    /**
     * Back first closes an open more-button bar and consumes the press. Otherwise it finishes the
     * hosting activity and returns the base class result.
     */
    @Override
    public boolean onBackPressed() {
        boolean ret = false;
        if (mChattingMoreBtnBar.getVisibility() == View.VISIBLE) {
            showOrHideMoreBtnBar();
            ret = true;
        } else {
            finish();
            ret = super.onBackPressed();
        }
        return ret;
    }

    @Override
    public void onInfo(MediaRecorder mr, int what, int extra) {
        switch (what) {
            // The recording is ended and sent with a length of 60000 ms.
            case MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED:
                if (isAdded()) {
                    UIUtilities.showToast(getActivity(),
                            R.string.group_voice_msg_reach_max_duration);
                }
                // Other info codes from the recorder are ignored.
                endVoiceRecord(60000L, false);
                break;
        }
    }

    /**
     * Runs only with a network. When nothing is cached, a blocking dialog is shown and
     * mShowingForNoCaches is set. On success, the task's newest page replaces mMsgList entirely
     * instead of being merged. Headers are recomputed over that whole list, and the dialog is
     * dismissed only if it is still showing.
     */
    private void checkNewMsg() {
        if (mYNote.isNetworkAvailable()){
            if (!hasCachedMsg()) {
                mIsLoadingPd.show();
                mShowingForNoCaches = true;
            }
            NewMsgCheckTask task = new NewMsgCheckTask() {
                @Override
                protected void onPostExecute(List<MSG> msgList) {
                    super.onPostExecute(msgList);
                    if (msgList != null && msgList.size() > 0) {
                        mMsgList = msgList;
                        // start is the last index, so the header loop covers every adjacent pair
                        // in the list.
                        int start = mMsgList.size() - 1;
                        if (mMsgList.size() == 1) {
                            mMsgList.get(0).setShowTime(true);
                        } else {
                            for (int i = start; i > 0; i--) {
                                if (!isSameDay(mMsgList.get(i).getMsgTime(), mMsgList.get(i - 1).getMsgTime())) {
                                    mMsgList.get(i).setShowTime(true);
                                }
                            }
                            if (start > 0 && (mMsgList.get(start).isShowTime() && mMsgList.get(start - 1).isShowTime())
                                    && isSameDay(mMsgList.get(start).getMsgTime(), mMsgList.get(start - 1).getMsgTime())) {
                                mMsgList.get(start).setShowTime(false);
                            }
                        }
                        if (mMsgList.get(0).isFirstMsg()) {
                            mMsgList.get(0).setShowTime(true);
                        }
                        mAdapter.notifyDataSetChanged();
                        // With the loading header at position 0, position msgList.size() is the
                        // newest message.
                        mListView.setSelectionFromTop(msgList.size(), 0);
                    }
                    if (mIsLoadingPd != null && mIsLoadingPd.isShowing()) {
                        checkWhetherHasMsg();
                        mIsLoadingPd.dismiss();
                        mShowingForNoCaches = false;
                    }
                }
            };
            task.execute();
        }
    }

    /**
     * Two times count as the same day when StringUtils gives the same date string for both with
     * the hour removed.
     */
    private static boolean isSameDay(long timeA, long timeB) {
        return StringUtils.getDateWithoutHour(timeA).equals(StringUtils.getDateWithoutHour(timeB));
    }

    /**
     * Adds the reported bytes to the wrapper's running total; ids not in mTodoMap are ignored. The
     * redraw goes through the handler because progress can arrive off the main thread.
     */
    @Override
    public void onProgressUpdate(String localId, long bytes) {
        if (mTodoMap.containsKey(localId)) {
            mTodoMap.get(localId).uploadSize += bytes;
            mHandler.sendEmptyMessage(MSG_IMAGE_UPLOAD_PROGRESS);
        }
    }

    /**
     * Saves the camera output Uri so a photo taken while the fragment was destroyed can still be
     * found in onActivityResult.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mUri4camera != null) {
            outState.putParcelable(BUNDLE_CAPTURE_URI, mUri4camera);
        }
    }

    private void playMusic(String filePath) {
        try {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
            // reset returns the player to the Idle state, the only state that allows
            // setDataSource, so one player serves every clip. Errors are printed and clear the
            // playing id.
            mMediaPlayer.reset();
            mMediaPlayer.setDataSource(filePath);
            mMediaPlayer.prepare();
            mMediaPlayer.start();
            // The adapter redraw starts the icon animation for mPlayingVoiceMsgId, which the row's
            // click listener set before calling here.
            mAdapter.notifyDataSetChanged();
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mPlayingVoiceMsgId = 0;
                    mAdapter.notifyDataSetChanged();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            mPlayingVoiceMsgId = 0;
            mAdapter.notifyDataSetChanged();
        }
    }
    
    /**
     * Clears the playing id before stopping, so the redraw returns every voice icon to its still
     * state; errors from stop are only printed.
     */
    private void stopMusic(){
        mPlayingVoiceMsgId = 0;
        try {
            if (mMediaPlayer.isPlaying()){
                mMediaPlayer.stop();
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        mAdapter.notifyDataSetChanged();
    }
    

    /**
     * View type ids for the adapter. Each FROM value is even and its TO value is one higher, so
     * getItemViewType can add 1 for the user's own messages. COUNT is reported as
     * getViewTypeCount, so every id must stay below 28. This adapter inflates only the first six.
     */
    public interface TYPE {
        public static final int COUNT = 28;
        public static final int TEXT_FROM = 0;
        public static final int TEXT_TO = 1;
        public static final int IMAGE_FROM = 2;
        public static final int IMAGE_TO = 3;
        public static final int VOICE_FROM = 4;
        public static final int VOICE_TO = 5;
        public static final int FILE_FROM = 6;
        public static final int FILE_TO = 7;
        public static final int GROUPNOTE_FROM = 8;
        public static final int GROUPNOTE_TO = 9;
        public static final int COMMENT_FROM = 10;
        public static final int COMMENT_TO = 11;
        public static final int MEMBER = 12;
        public static final int GROUP = 13;
        public static final int BATCH_FILE_FROM = 14;
        public static final int BATCH_FILE_TO = 15;
        public static final int HACK_FROM = 16;
        public static final int HACK_TO = 17;
        public static final int TASK_FROM = 18;
        public static final int TASK_TO = 19;
        public static final int TASK_COMMENT_FROM = 20;
        public static final int TASK_COMMENT_TO = 21;
        public static final int BATCH_REMOVE_FROM = 22;
        public static final int BATCH_REMOVE_TO = 23;
        public static final int BATCH_IMPORT_FROM = 24;
        public static final int BATCH_IMPORT_TO = 25;
        public static final int BATCH_COPY_FROM = 26;
        public static final int BATCH_COPY_TO = 27;
    }

    /**
     * Renders mMsgList of the enclosing fragment, one holder per row kept in the view's tag.
     * Subclasses supply image and voice file paths, image size and voice duration.
     */
    public abstract class ChatMsgViewAdapter extends BaseAdapter {
        class BaseViewHolder {
            public TextView tvSendTime;
            public TextView tvExactTime;
            public TextView tvUserName;
            public UserPhotoImageView imageHead;
        }

        class TextViewHolder extends BaseViewHolder {
            public ImageView dirtyView;
            public TextView tvContent;
        }

        class ImageViewHolder extends BaseViewHolder {
            public ImageMsgView tvContent;
            public ImageView dirtyView;
            public TextView progressView;
        }

        class VoiceViewHolder extends BaseViewHolder {
            public TextView tvContent;
            public TextView tvTime;
            public ImageView dirtyView;
        }

        protected Context mContext;
        protected LayoutInflater mInflater;
        /**
         * Screen width in pixels minus 280, used to cap text bubbles and to scale voice bubble
         * width.
         */
        protected int maxWidth;  //聊天框的最大宽度

        public ChatMsgViewAdapter(Context context) {
            this.mContext = context;
            mInflater = LayoutInflater.from(context);
            maxWidth = context.getResources().getDisplayMetrics().widthPixels - 280;
        }

        public int getCount() {
            return mMsgList.size();
        }

        public Object getItem(int position) {
            return mMsgList.get(position);
        }

        /**
         * Also covers a null list, which checkWhetherHasMsg relies on when deciding to show the
         * empty page.
         */
        public boolean isEmpty() {
            return mMsgList == null || mMsgList.size() == 0;
        }

        /**
         * The row id is the message's server id; the pull-down refresh reads it for row 0 as the
         * bound for older messages.
         */
        @Override
        public long getItemId(int position) {
            Object item = getItem(position);
            return item != null ? ((MSG) item).getMsgID() : -1;
        }

        /**
         * A recycled view is assumed to match the row's type, which holds because getItemViewType
         * and getViewTypeCount tell the ListView to recycle by type. The typeface is applied on
         * every bind.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            MSG msg = mMsgList.get(position);
            int viewType = getItemViewType(position);
            if (convertView == null) {
                convertView = inflateView(viewType);
            }
            fillView(viewType, convertView, msg);
            YNoteFontManager.setTypeface(convertView);
            return convertView;
        }

        /**
         * Only text, image and voice types are built here; any other type returns null.
         */
        protected View inflateView(int viewType) {
            View item = null;
            switch (viewType) {
                case TYPE.TEXT_FROM:
                    item = inflateTextFrom();
                    break;

                case TYPE.TEXT_TO:
                    item = inflateTextTo();
                    break;

                case TYPE.IMAGE_FROM:
                    item = inflateImageFrom();
                    break;

                case TYPE.IMAGE_TO:
                    item = inflateImageTo();
                    break;

                case TYPE.VOICE_FROM:
                    item = inflateVoiceFrom();
                    break;

                case TYPE.VOICE_TO:
                    item = inflateVoiceTo();
                    break;
                    
                default:
                    break;

            }
            return item;
        }

        /**
         * Incoming text rows have no dirty view, which is why fillTextFrom never touches dirtyView
         * and only the TO variant does.
         */
        protected View inflateTextFrom() {
            View item = mInflater.inflate(R.layout.chatting_item_msg_text_from, null);
            TextViewHolder holder = new TextViewHolder();
            holder.tvSendTime = (TextView) item.findViewById(R.id.tv_sendtime);
            holder.tvExactTime = (TextView) item.findViewById(R.id.tv_exacttime);
            holder.tvUserName = (TextView) item.findViewById(R.id.tv_username);
            holder.tvContent = (TextView) item.findViewById(R.id.tv_chatcontent);
            holder.tvContent.setLongClickable(true);
            holder.tvContent.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES|Linkify.PHONE_NUMBERS | Linkify.MAP_ADDRESSES);
            
            holder.tvContent.setMaxWidth(maxWidth);
            holder.imageHead = (UserPhotoImageView) item.findViewById(R.id.iv_userhead);
            item.setTag(holder);
            return item;
        }

        /**
         * Same as the incoming layout plus the dirty icon for failed sends.
         */
        protected View inflateTextTo() {
            View item = mInflater.inflate(R.layout.chatting_item_msg_text_to, null);
            TextViewHolder holder = new TextViewHolder();
            holder.tvSendTime = (TextView) item.findViewById(R.id.tv_sendtime);
            holder.tvExactTime = (TextView) item.findViewById(R.id.tv_exacttime);
            holder.tvUserName = (TextView) item.findViewById(R.id.tv_username);
            holder.tvContent = (TextView) item.findViewById(R.id.tv_chatcontent);
            holder.tvContent.setLongClickable(true);
            holder.tvContent.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES|Linkify.PHONE_NUMBERS | Linkify.MAP_ADDRESSES);
  
            holder.tvContent.setMaxWidth(maxWidth);
            holder.imageHead = (UserPhotoImageView) item.findViewById(R.id.iv_userhead);
            holder.dirtyView = (ImageView) item.findViewById(R.id.dirty_msg);
            item.setTag(holder);
            return item;
        }

        private View inflateImageFrom() {
            View item = mInflater.inflate(R.layout.chatting_item_msg_image_from, null);
            ImageViewHolder holder = new ImageViewHolder();
            holder.tvSendTime = (TextView) item.findViewById(R.id.tv_sendtime);
            holder.tvExactTime = (TextView) item.findViewById(R.id.tv_exacttime);
            holder.tvUserName = (TextView) item.findViewById(R.id.tv_username);
            holder.tvContent = (ImageMsgView) item.findViewById(R.id.tv_chatcontent);
            holder.imageHead = (UserPhotoImageView) item.findViewById(R.id.iv_userhead);
            item.setTag(holder);
            return item;
        }

        /**
         * Outgoing images also get the dirty icon and the upload percentage view.
         */
        private View inflateImageTo() {
            View item = mInflater.inflate(R.layout.chatting_item_msg_image_to, null);
            ImageViewHolder holder = new ImageViewHolder();
            holder.tvSendTime = (TextView) item.findViewById(R.id.tv_sendtime);
            holder.tvExactTime = (TextView) item.findViewById(R.id.tv_exacttime);
            holder.tvUserName = (TextView) item.findViewById(R.id.tv_username);
            holder.tvContent = (ImageMsgView) item.findViewById(R.id.tv_chatcontent);
            holder.imageHead = (UserPhotoImageView) item.findViewById(R.id.iv_userhead);
            holder.dirtyView = (ImageView) item.findViewById(R.id.dirty_msg);
            holder.progressView = (TextView) item.findViewById(R.id.progressView);
            item.setTag(holder);
            return item;
        }

        private View inflateVoiceFrom() {
            View item = mInflater.inflate(R.layout.chatting_item_msg_voice_from, null);
            VoiceViewHolder holder = new VoiceViewHolder();
            holder.tvSendTime = (TextView) item.findViewById(R.id.tv_sendtime);
            holder.tvExactTime = (TextView) item.findViewById(R.id.tv_exacttime);
            holder.tvUserName = (TextView) item.findViewById(R.id.tv_username);
            holder.tvContent = (TextView) item.findViewById(R.id.tv_chatcontent);
            holder.imageHead = (UserPhotoImageView) item.findViewById(R.id.iv_userhead);
            holder.tvTime = (TextView) item.findViewById(R.id.tv_time);
            item.setTag(holder);
            return item;
        }

        private View inflateVoiceTo() {
            View item = mInflater.inflate(R.layout.chatting_item_msg_voice_to, null);
            VoiceViewHolder holder = new VoiceViewHolder();
            holder.tvSendTime = (TextView) item.findViewById(R.id.tv_sendtime);
            holder.tvExactTime = (TextView) item.findViewById(R.id.tv_exacttime);
            holder.tvUserName = (TextView) item.findViewById(R.id.tv_username);
            holder.tvContent = (TextView) item.findViewById(R.id.tv_chatcontent);
            holder.imageHead = (UserPhotoImageView) item.findViewById(R.id.iv_userhead);
            holder.tvTime = (TextView) item.findViewById(R.id.tv_time);
            holder.dirtyView = (ImageView) item.findViewById(R.id.dirty_msg);
            item.setTag(holder);
            return item;
        }
        
        /**
         * The shared fields are filled first, then the part for the row's type; unknown types get
         * only the shared fields.
         */
        void fillView(int viewType, View view, MSG msg) {
            fillBase(view, msg);
            switch (viewType) {
                case TYPE.TEXT_FROM:
                    fillTextFrom(view, msg);
                    break;

                case TYPE.TEXT_TO:
                    fillTextTo(view, msg);
                    break;

                case TYPE.IMAGE_FROM:
                    fillImageFrom(view, msg);
                    break;

                case TYPE.IMAGE_TO:
                    fillImageTo(view, msg);
                    break;

                case TYPE.VOICE_FROM:
                    fillVoiceFrom(view, msg);
                    break;

                case TYPE.VOICE_TO:
                    fillVoiceTo(view, msg);
                    break;
                    
                default:
                    break;
            }
        }

        /**
         * The exact hour and minute are always shown, and the date line only when showTime is set.
         * The user's own name is a fixed string resource; for others the group alias is preferred,
         * with the user's name as a fallback when the alias is empty. A new click listener is
         * bound on every call because rows are reused.
         */
        void fillBase(View view, final MSG msg) {
            BaseViewHolder holder = (BaseViewHolder) view.getTag();
            holder.tvExactTime.setText(StringUtils.getHourAndMin(msg.getMsgTime()));
            if (msg.isShowTime()) {
                holder.tvSendTime.setVisibility(View.VISIBLE);
                holder.tvSendTime.setText(getMsgTimeStr(msg));
            } else {
                holder.tvSendTime.setVisibility(View.GONE);
            }
            holder.imageHead.setDefaultPhotoType(UserPhotoImageView.DEFAULT_PHOTO_TYPE_SQUARE);
            holder.imageHead.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleUserHeadClick(msg);
                }
            });

            holder.imageHead.load(msg.getUser());
            if (msg.isMyMsg()) {
                holder.tvUserName.setText(R.string.wo);
            } else {
                DataSource dataSource = YNoteApplication.getInstance().getDataSource();
                String name = dataSource.getGroupUserAliasName(msg.getUser().getUserID());
                if (TextUtils.isEmpty(name)){
                    name = msg.getUser().getName();
                }
                holder.tvUserName.setText(name);
            }
        }

        void fillTextFrom(View view, MSG msg) {
            TextViewHolder holder = (TextViewHolder) view.getTag();
            holder.tvContent.setText(msg.getMsg());
            holder.tvContent.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }

        void fillTextTo(View view, MSG msg) {
            fillTextFrom(view, msg);
            TextViewHolder holder = (TextViewHolder) view.getTag();
            holder.dirtyView.setVisibility(msg.isDirty() ? View.VISIBLE : View.GONE);
        }

        /**
         * Loads the image into the row and opens the gallery on tap.
         */
        void fillImageFrom(View view, final MSG msg) {
            ImageViewHolder holder = (ImageViewHolder) view.getTag();
            holder.tvContent.load(msg);
            holder.tvContent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleImageClick(msg);
                }
            });
        }

        /**
         * While a message is in mTodoMap its row shows upload progress and ignores taps. The
         * wrapper's isDirty starts true, so the first bind asks the service once whether the
         * upload finished and drops the entry if so. Percent is uploadSize * 100 / size. Example:
         * 150000 of 600000 bytes shows 25%. A size of 0 shows 100%, and values above 100 leave the
         * old text.
         */
        void fillImageTo(View view, final MSG msg) {
            fillImageFrom(view, msg);
            ImageViewHolder holder = (ImageViewHolder) view.getTag();
            holder.dirtyView.setVisibility(msg.isDirty() ? View.VISIBLE : View.GONE);
            if (mTodoMap.containsKey(msg.getLocalMsgID())
                    && mTodoMap.get(msg.getLocalMsgID()).isDirty) {
                if (mChatService != null
                        && mChatService.isMsgFinish(key, msg.getLocalMsgID())) {
                    mTodoMap.get(msg.getLocalMsgID()).isDirty = false;
                    mTodoMap.remove(msg.getLocalMsgID());
                } else {
                    mTodoMap.get(msg.getLocalMsgID()).isDirty = false;
                }
            }
            if (mTodoMap.containsKey(msg.getLocalMsgID())) {
                holder.tvContent.setOnClickListener(null);
                holder.progressView.setVisibility(View.VISIBLE);
                long size = getImageMsgSize(msg);
                long percent = size > 0 ? (mTodoMap.get(msg.getLocalMsgID()).uploadSize
                        * 100 / size) : 100;
                if (percent <= 100) {
                    // The percentage text is updated only up to 100.
                    holder.progressView.setText(percent + "%");
                }
            } else {
                holder.progressView.setVisibility(View.GONE);
                holder.tvContent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handleImageClick(msg);
                    }
                });
            }
        }

        void fillVoiceFrom(View view, MSG msg) {
            fillVoice(view, msg, true);
        }

        /**
         * Outgoing voice rows add the dirty icon for failed sends to the shared voice binding.
         */
        void fillVoiceTo(View view, MSG obj) {
            fillVoice(view, obj, false);
            VoiceViewHolder holder = (VoiceViewHolder) view.getTag();
            holder.dirtyView.setVisibility(obj.isDirty() ? View.VISIBLE : View.GONE);
        }
        
        /**
         * Draws a voice row. A still icon sits on the left for incoming rows and on the right for
         * own rows, unless the row's message id matches mPlayingVoiceMsgId; then the animated icon
         * is set and started. Two click listeners are set, and the later one replaces the earlier,
         * so a tap records the message id as playing before playback begins.
         */
        void fillVoice(View view, final MSG msg, boolean isFrom) {
            VoiceViewHolder holder = (VoiceViewHolder) view.getTag();
            holder.tvContent.setText("");
            holder.tvContent.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                    R.drawable.chatto_voice_playing, 0);
            holder.tvTime.setText(UnitUtils.getDuration(getVoiceMsgDuration(msg)));
            holder.tvContent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleVoiceClick(msg);
                }
            });

            if (msg.getMsgID() == mPlayingVoiceMsgId){
                AnimationDrawable animationDrawable;
                if (isFrom) {
                    holder.tvContent.setCompoundDrawablesWithIntrinsicBounds(
                            R.anim.voice_from_icon_anim, 0, 0, 0);
                    // getCompoundDrawables returns left, top, right, bottom, so index 0 is the
                    // incoming icon and index 2 the outgoing one.
                    animationDrawable = (AnimationDrawable) holder.tvContent
                            .getCompoundDrawables()[0];
                } else {
                    holder.tvContent.setCompoundDrawablesWithIntrinsicBounds(0,
                            0, R.anim.voice_to_icon_anim, 0);
                    animationDrawable = (AnimationDrawable) holder.tvContent
                            .getCompoundDrawables()[2];
                }
                animationDrawable.start();
            } else {
                if (!isFrom) {
                    holder.tvContent.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.chatto_voice_playing, 0);
                } else {
                    holder.tvContent.setCompoundDrawablesWithIntrinsicBounds(R.drawable.chatfrom_voice_playing, 0, 0, 0);
                }
            }

            long voiceMillis = getVoiceMsgDuration(msg);
            holder.tvContent.setWidth(computeVoiceMsgViewWidth(voiceMillis));
            holder.tvTime.setText(UnitUtils.getDuration(voiceMillis));
            holder.tvContent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View paramView) {
                    mPlayingVoiceMsgId = msg.getMsgID();
                    handleVoiceClick(msg);
                }
            });
        }

        /**
         * Maps the message type to a FROM id and adds 1 for the user's own messages. Example: an
         * own image becomes IMAGE_FROM 2 + 1, which is IMAGE_TO 3.
         */
        @Override
        public int getItemViewType(int position) {
            int type = -1;
            MSG obj = mMsgList.get(position);
            switch (obj.getType()) {
                case IChatMsg.TYPE_TEXT:
                    type = TYPE.TEXT_FROM;
                    break;
                case IChatMsg.TYPE_IMAGE:
                    type = TYPE.IMAGE_FROM;
                    break;
                case IChatMsg.TYPE_VOICE:
                    type = TYPE.VOICE_FROM;
                    break;
                default:
                    break;
            }
            if (obj.isMyMsg()) {
                type++;
            }
            return type;
        }

        @Override
        public int getViewTypeCount() {
            return TYPE.COUNT;
        }

        /**
         * Width grows linearly with duration, reaching maxWidth at 120 s, plus a 100 px base.
         * Example: maxWidth 800 and 30000 ms give 800 * 30000 / 120000 + 100 = 300 px.
         */
        private int computeVoiceMsgViewWidth(long voiceMillis) {
            return (int) (maxWidth * voiceMillis / 120000L) + 100;
        }

        /**
         * The user's own avatar opens the account page; any other avatar opens the member page
         * with that user passed under "group_user_meta".
         */
        private void handleUserHeadClick(MSG msg) {
            if (msg.isMyMsg()) {
                Intent intent = new Intent(mContext, YDocAccountInfoActivity.class);
                mContext.startActivity(intent);
            } else {
                Intent intent = new Intent(mContext, GroupMemberActivity.class);
                intent.putExtra("group_user_meta", msg.getUser());
                mContext.startActivity(intent);
            }
        }

        /**
         * Opens the gallery with a single path only when the image file exists locally; otherwise
         * the tap does nothing.
         */
        private void handleImageClick(MSG msg) {
            String path = getImageMsgPath(msg);
            if (FileUtils.exist(path)) {
                Intent intent = new Intent(getActivity(), GroupImageGalleryActivity.class);
                ArrayList<String> paths = new ArrayList<String>();
                paths.add(path);
                intent.putExtra("path", paths);
                startActivity(intent);
            }
        }

        private void handleVoiceClick(MSG msg) {
            playMusic(getVoiceMsgPath(msg));
        }

        /**
         * Date line text for rows with showTime set.
         */
        protected String getMsgTimeStr(MSG msg) {
            return StringUtils.formatChatDate(mYNote, msg.getMsgTime());
        }

        protected abstract String getImageMsgPath(MSG msg);

        protected abstract long getImageMsgSize(MSG msg);

        protected abstract String getVoiceMsgPath(MSG msg);

        protected abstract long getVoiceMsgDuration(MSG msg);
    }
    
    /**
     * Full path for a voice file name; startVoiceRecord records into it.
     */
    protected abstract String genVoiceMsgPath(String fileName);
    
    /*
     * @param lastMsgId 返回结果中, 每一条记录的msgID, 都不应该大于lastMsgID, 除非lastMsgId = Long.MAX_VALUE.
     * @param numPerTime 最多返回的记录数
     */
    protected abstract Cursor queryMsg(KEY key, long lastMsgId, int numPerTime);

    /**
     * Called by ChatMsgLoader to fetch a page. It uses this fragment's key and registers uploading
     * messages in the shared mTodoMap.
     */
    @Override
    public List<MSG> loadMsg(long lastId, int limit, boolean needPull) {
        return listMsg(key, lastId, limit, needPull, mTodoMap);
    }

    /*
     * Reads cached messages, pulls the missing ones from the server when online,
     * and appends messages that are still uploading on the first page.
     */
    protected List<MSG> listMsg(KEY key, long lastMsgId, int numPerTime, boolean needPull,
            Map<String, UploadedMsgWrapper<MSG>> todoMap) {
        YNoteApplication app = YNoteApplication.getInstance();
        // The cursor yields rows newest first; addFirst reverses them so the returned list is
        // oldest first, like mMsgList.
        Cursor cursor = queryMsg(key, lastMsgId, numPerTime);
        LinkedList<MSG> list = new LinkedList<MSG>();
        long lastId = lastMsgId;
        if (cursor.moveToFirst()) {
            if (app.isNetworkAvailable()) {
                // stop at the first gap in msg ids, the rest is pulled below
                do {
                    MSG msg = parseMsgFromCursor(cursor);
                    // Example: a bound of 100 and cached ids 99, 98, 96 keep 99 and 98 and stop at
                    // 96, leaving lastId 98. For the newest page the first row is taken whatever
                    // its id.
                    if (lastId != Long.MAX_VALUE && lastId - msg.getMsgID() != 1) {
                        break;
                    }
                    lastId = msg.getMsgID();
                    list.addFirst(msg);
                } while (cursor.moveToNext());
            } else {
                // Offline, every cached row is kept even across gaps, because nothing could be
                // pulled to fill them.
                do {
                    MSG msg = parseMsgFromCursor(cursor);
                    lastId = msg.getMsgID();
                    list.addFirst(msg);
                } while (cursor.moveToNext());
            }
        }
        cursor.close();
        // When the page is short, the remaining count is pulled from the server below lastId
        // (online and needPull only). The cache is then queried again with lastId as the bound,
        // and the results go in front. In the example above 18 more are requested.
        if (list.size() < numPerTime) {
            int length = numPerTime - list.size();
            if (app.isNetworkAvailable() && length > 0 && needPull) {
                pullMsg(lastId - 1, length);
            }
            Cursor addCursor = queryMsg(key, lastId, length);
            if (addCursor.moveToFirst()) {
                do {
                    MSG addMsg = parseMsgFromCursor(addCursor);
                    list.addFirst(addMsg);
                } while (addCursor.moveToNext());
            }
            addCursor.close();
        }
        if (mChatService != null && lastMsgId == Long.MAX_VALUE) {
            LinkedHashMap<String, MSG> uploadingMsg = mChatService.requestUploadingQueue(key);
            if (uploadingMsg != null) {
                for (String queueKey : uploadingMsg.keySet()) {
                    MSG msg = uploadingMsg.get(queueKey);
                    UploadedMsgWrapper<MSG> wrapper = new UploadedMsgWrapper<MSG>();
                    wrapper.msg = msg;
                    wrapper.uploadSize = msg.getCurrentSize();
                    wrapper.position = list.size();
                    todoMap.put(msg.getLocalMsgID(), wrapper);
                    list.add(msg);
                }
            }
        }
        return list;
    }

    /**
     * checkNewMsg shows the blocking dialog when this returns false.
     */
    protected abstract boolean hasCachedMsg();

    /*
     * return : it has new msg if True, otherwise False.
     */
    protected abstract boolean syncMsg();
    
    /**
     * Null is tolerated; every use of the service in this class is null-checked.
     */
    protected abstract IChatService<MSG, KEY> getChatService();
    
    protected abstract void preLoadData();

    protected abstract void initSelfView();
    
    /**
     * Must assign key; initData calls it before anything reads key.
     */
    protected abstract void genKey();
    
    /**
     * Called on every onResume after unread marks are cleared.
     */
    protected abstract void updateViewIfNeed();

    protected abstract BaseChatFragment<PARAM, KEY, MSG>.ChatMsgViewAdapter getAdapter();
    
    protected abstract String genVoiceMsg(String durationStr, String msgPath);
    
    protected abstract String genVoiceMsgFileName(KEY key, long startTime, String gUid);

    /**
     * Returning true makes onClick ignore every tap on the send, mode and more buttons.
     */
    protected abstract boolean blockClickEvent();

    protected abstract void checkWhetherNotification(MSG chatMsg);
    
    protected abstract String genImageMsg(String fileName, long length);
    
    protected abstract String genImageMsgFileName(String name);
    
    protected abstract void afterInputTextChanged(Editable s);

    protected abstract void onInputTextChanged(Editable editTableContent, CharSequence s, int start, int before, int count);

    protected abstract MSG composeMessageToSend(String msgJson);
    
    protected abstract MSG composeImageMsgBody(MSG msg, String fileName, long length);

    /**
     * Receives the JSON stored on the record button, the duration in ms and the file size, and
     * returns the JSON to send.
     */
    protected abstract String updateVoiceMsg(String json, long duration, long voiceMsgLength);

    protected abstract File getVoiceMsgFile(String msgJson);

    /**
     * onUpdate ignores any message for which this returns false.
     */
    protected abstract boolean needHandle(MSG msg);

    /**
     * Reads the row the cursor is on; listMsg moves the cursor itself.
     */
    protected abstract MSG parseMsgFromCursor(Cursor cursor);

    /**
     * Called by the handler loop on each interval and once more in onPause.
     */
    protected abstract void notifyMsgRead();

    protected abstract void clearUnRead();

    protected abstract String getImageMsgSavedPath(MSG msg);

    /**
     * text is the input's Editable for text messages and null for voice; the listener is null for
     * text.
     */
    protected abstract void sendMsg(Editable text, MSG msg, MultipartUploadListener multipartUploadListener);

    protected abstract void pullMsg(long lastMsgId, int numPerTime);
    
    /**
     * Syncs with the server in the background and, only when syncMsg reports new messages, returns
     * the newest page through listMsg; otherwise null, so onPostExecute only closes the dialog.
     */
    public class NewMsgCheckTask extends AsyncTask<Void, Void, List<MSG>> {
        @Override
        protected List<MSG> doInBackground(Void... params) {
            if (syncMsg()) {
                return listMsg(key, Long.MAX_VALUE, NUM_PER_TIME, true, mTodoMap);
            }
            return null;
        }
    }

    /**
     * Tracks one unconfirmed message: uploadSize is the byte count reported so far, isDirty stays
     * true until fillImageTo has asked the service once whether the upload finished, and position
     * is the message's index in mMsgList for the in-place swap.
     */
    public static class UploadedMsgWrapper<MSG> {
        MSG msg;
        long uploadSize;
        boolean isDirty = true;
        int position;
    }
}
