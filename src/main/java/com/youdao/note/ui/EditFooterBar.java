/*
 * Footer of a note editor that switches between four panels inflated from edit_footer_bar: action
 * buttons, handwriting controls, audio recorder and audio player. The show methods hide the other
 * panels before showing their own. Clicks from the panels and from the popup menu all arrive at
 * onClick, which maps each view id to a call on the host's EditActionListener or HandWriteListener
 * and skips the call when none is set. Recording runs through startRecord and the recorder bar's
 * callbacks to onRecordFinished, which reports the audio meta and then plays it, records again or
 * returns to the action buttons. toggle collapses or expands the whole bar with a horizontal scale
 * animation whose end callback sets the final visibility.
 */
package com.youdao.note.ui;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.data.resource.AudioResource;
import com.youdao.note.data.resource.AudioResourceMeta;
import com.youdao.note.ui.audio.AudioPlayerBar;
import com.youdao.note.ui.audio.AudioRecordBar;
import com.youdao.note.ui.config.Consts;
import com.youdao.note.utils.L;
import com.youdao.note.utils.ScreenUtils;
import com.youdao.note.utils.UIUtilities;
import com.youdao.note.utils.note.ResourceUtils;

import java.io.File;
import java.io.IOException;

public class EditFooterBar extends FrameLayout implements View.OnClickListener, AudioRecordBar.AudioRecordListener,
        AudioPlayerBar.AudioPlayListener, Animation.AnimationListener {
    
    /**
     * Default panel of buttons, restored by onClose and stopHandwrite.
     */
    private View mActionBar;
    private LinearLayout mHandWriteBar;
    private Context mContext;
    /**
     * Application singleton consulted for SD card presence, recording state, OCR support and the
     * data source.
     */
    private YNoteApplication mYNote = YNoteApplication.getInstance();
    
    private AudioRecordBar mRecorderBar;
    private AudioPlayerBar mPlayerBar;
    
    private EditActionListener mActionListener;
    private HandWriteListener mHandWriteListener;
    private ImageView mToggleButton;
    /**
     * While true, onClose leaves the action bar hidden, and setHandwritePadLandScape hides the
     * whole footer unless an audio panel is showing.
     */
    private boolean mPadHandwriteLandScape = false;
    /**
     * Expanded state used by toggle; play and startHandwrite reset it to true so the next toggle
     * collapses.
     */
    private boolean isExpanded = true;

    private MoreMenuPopUpWindow mPopMenu;
    
    private class MoreMenuPopUpWindow extends PopUpWindow<View> {
        private static final int XOFFSET = 5;
        private static final int YOFFSET = 1;

        public MoreMenuPopUpWindow(View popMenuView, View parent, View offsetContext, int gravity) {
            super(popMenuView, parent, offsetContext, gravity);
        }

        @Override
        protected void initListener(View contentView) {
            contentView.findViewById(R.id.record).setOnClickListener(EditFooterBar.this);
            
            View todo = contentView.findViewById(R.id.todo);
            todo.setOnClickListener(EditFooterBar.this);
            
            View doodle = contentView.findViewById(R.id.doodle);
            doodle.setOnClickListener(EditFooterBar.this);
            
            View vedio = contentView.findViewById(R.id.vedio);
            vedio.setOnClickListener(EditFooterBar.this);
            
            View attachment = contentView.findViewById(R.id.attachment);
            attachment.setOnClickListener(EditFooterBar.this);
        }

        @Override
        protected int xOffset(View offsetContext) {
            return ScreenUtils.dip2px(EditFooterBar.this.getContext(), XOFFSET);
        }

        @Override
        protected int yOffset(View offsetContext) {
            // Places the menu just past the anchor; e.g. an anchor 48px high at density 2 gives 48
            // + 2 = 50px.
            return offsetContext.getHeight() + ScreenUtils.dip2px(EditFooterBar.this.getContext(), YOFFSET);
        }
    }
    
    public EditFooterBar(Context context) {
        this(context, null);
    }

    public EditFooterBar(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        mContext = context;
        
        LayoutInflater.from(context).inflate(R.layout.edit_footer_bar, this, true);
        mActionBar = findViewById(R.id.actions);
        mRecorderBar = (AudioRecordBar)findViewById(R.id.audio_recorder);
        mPlayerBar = (AudioPlayerBar)findViewById(R.id.audio_player);
        mHandWriteBar = (LinearLayout)findViewById(R.id.handwrite_footer);
        
        // Both audio panels start hidden; the action and handwriting panels keep the visibility
        // set in the layout.
        mPlayerBar.setVisibility(View.GONE);
        mRecorderBar.setVisibility(View.GONE);
        
        init();
    }
    
    private void init() {
        mActionBar.findViewById(R.id.camera).setOnClickListener(this);
        mActionBar.findViewById(R.id.gallery).setOnClickListener(this);
        mActionBar.findViewById(R.id.handwriting).setOnClickListener(this);
        mActionBar.findViewById(R.id.scan_text).setOnClickListener(this);
        mActionBar.findViewById(R.id.record).setOnClickListener(this);        
        
        mHandWriteBar.findViewById(R.id.handwrite_exit).setOnClickListener(this);
        mHandWriteBar.findViewById(R.id.handwrite_blank).setOnClickListener(this);
        mHandWriteBar.findViewById(R.id.handwrite_delete).setOnClickListener(this);
        mHandWriteBar.findViewById(R.id.handwrite_return).setOnClickListener(this);
        mHandWriteBar.findViewById(R.id.handwrite_paint).setOnClickListener(this);
        mHandWriteBar.findViewById(R.id.handwrite_switch).setOnClickListener(this);
        
        mRecorderBar.setAudioRecordListener(this);
        mPlayerBar.setAudioPlayListener(this);
        
        // The scan-text button is hidden when the application reports no OCR support.
        if (!mYNote.isSupportScanOcr()) {
            mActionBar.findViewById(R.id.scan_text).setVisibility(View.GONE);
        }
    }
    
    public void showTodo() {
        mActionBar.findViewById(R.id.todo).setVisibility(View.VISIBLE);
        mActionBar.findViewById(R.id.todo).setOnClickListener(this);
    }
    
    public void hideHandWrite() {
        mActionBar.findViewById(R.id.handwriting).setVisibility(View.GONE);
    }
    
    public void hideRerord() {
        mActionBar.findViewById(R.id.record).setVisibility(View.GONE);
    }
    
    public void hideScanText() {
        mActionBar.findViewById(R.id.scan_text).setVisibility(View.GONE);
    }

    public void showHandWrite() {
        mActionBar.findViewById(R.id.handwriting).setVisibility(View.VISIBLE);
    }

    public void setActionListener(EditActionListener l) {
        this.mActionListener = l;
    }
    
    public void setHandWriteListener(HandWriteListener handWriteListener) {
        this.mHandWriteListener = handWriteListener;
    }
    
    public void setToggleButton(ImageView toggle) {
        mToggleButton = toggle;
    }
    
    public void play(String path) throws IllegalStateException, IOException {
        // Any exception from stop or play propagates before the panels change, so a failed play
        // leaves the current panel showing.
        mPlayerBar.stop();
        mPlayerBar.play(path);
        
        // The player becomes the only visible panel and the whole footer is forced visible, even
        // if it was collapsed.
        mActionBar.setVisibility(View.GONE);
        setVisibility(View.VISIBLE);
        isExpanded = true;
        mHandWriteBar.setVisibility(View.GONE);
        mRecorderBar.setVisibility(View.GONE);
        UIUtilities.makeViewVisiable(mPlayerBar);
    }
    
    public void recoverPos() {
    }
    
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.camera) {
            if (mActionListener != null) {
                mActionListener.onTakePhoto();
            }
        } else if (v.getId() == R.id.scan_text) {
            if (mActionListener != null) {
                mActionListener.onScanImage();
            }
        } else if (v.getId() == R.id.gallery) {
            if (mActionListener != null) {
                mActionListener.onPickPhoto();
            }
        } else if (v.getId() == R.id.doodle) {
            if (mActionListener != null) {
                mActionListener.onDoodle();
            }
            // Popup entries dismiss the menu after dispatching; toolbar buttons such as camera and
            // gallery do not.
            dismissPopMenu();
        } else if (v.getId() == R.id.todo) {
            if (mActionListener != null) {
                mActionListener.onTodo();
            }
            dismissPopMenu();
        } else if (v.getId() == R.id.handwriting) {
            if (mActionListener != null) {
                // onHandwrite is called before onHandwritePreCheck, in that fixed order.
                mActionListener.onHandwrite();
                mActionListener.onHandwritePreCheck();
            }
        } else if (v.getId() == R.id.vedio) {
            if (mActionListener != null) {
                mActionListener.onPickVideo();
            }
            dismissPopMenu();
        } else if (v.getId() == R.id.attachment) {
            if (mActionListener != null) {
                mActionListener.onAttachment();
            }
            dismissPopMenu();
        }  else if (v.getId() == R.id.record) {
            // Record can come from the toolbar or the popup; dismissPopMenu does nothing when no
            // menu is set.
            startRecord();
            dismissPopMenu();
        } else if (v.getId() == R.id.handwrite_exit) {
            if(mHandWriteListener != null){
                mHandWriteListener.onHandWriteExit();
            }
        } else if (v.getId() == R.id.handwrite_blank) {
            if(mHandWriteListener != null){
                mHandWriteListener.addHandWriteBlank();
            }
        } else if (v.getId() == R.id.handwrite_delete) {
            if(mHandWriteListener != null){
                mHandWriteListener.deleteHandWriteCharacter();
            }
        } else if (v.getId() == R.id.handwrite_return) {
            if(mHandWriteListener != null){
                mHandWriteListener.addHandWriteReturn();
            }
        } else if (v.getId() == R.id.handwrite_paint) {
            if(mHandWriteListener != null){
                mHandWriteListener.changeHandWritePaint();
            }
        } else if(v.getId() == R.id.handwrite_switch) {
            if(mHandWriteListener != null){
                mHandWriteListener.onHandWriteSwitch();
            }
        }
    }

    private void dismissPopMenu(){
        if(mPopMenu != null){
            mPopMenu.dismiss();
        }
    }

    /**
     * Meta of the recording in progress, created lazily by startRecord and cleared only after
     * onRecordFinished gets an existing file, so a recording that yields no file reuses the same
     * resource id next time.
     */
    private AudioResourceMeta audioMeta;
    public void startRecord() {
        // Checks run in order: SD card present, record library loaded, no recording already
        // running; each failure shows a message and records nothing.
        if (!mYNote.hasSdCard()) {
            UIUtilities.showToast(mYNote, R.string.please_check_sdcard, true);
            return;
        }
        if (mYNote.isLoadRecortLibSuccess()) {
            if (mYNote.isRecording()) {
                UIUtilities.showToast(getContext(), R.string.record_busy);
            }else {
                // 37: record task type
                mYNote.getTaskManager().updateResult(Consts.DATA_TYPE.START_RECORD,
                                                     null, true);
                // All four panels are hidden first so that the recorder ends up as the only one
                // shown.
                mRecorderBar.setVisibility(View.GONE);
                mActionBar.setVisibility(View.GONE);
                mHandWriteBar.setVisibility(View.GONE);
                mPlayerBar.setVisibility(View.GONE);
                
                setVisibility(View.VISIBLE);
                UIUtilities.makeViewVisiable(mRecorderBar);
                try {
                    if (audioMeta == null) {
                        String resId = null;
                        if (mActionListener != null) {
                            resId = mActionListener.getOwnerId();
                        }
                        // The host's owner id, or null without a listener, becomes the owner of
                        // the new empty audio resource.
                        AudioResource ar = ResourceUtils.genEmptyAudioResource(resId);
                        audioMeta = ar.getMeta();
                    }
                    // The record id is set before the recorder is given the resource's path from
                    // the data source.
                    mYNote.setCurrentRecordId(audioMeta.getResourceId());
                    String path = mYNote.getDataSource().getResourcePath(audioMeta);
                    mRecorderBar.init(path);
                } catch (IOException e) {
                    // An IOException is reported as ERROR_RECORD_INIT (-1), and the recorder panel
                    // stays visible.
                    nofityError(EditActionListener.ERROR_RECORD_INIT);
                }
            }
        } else {
            Toast.makeText(mContext, R.string.load_record_lib_failed, Toast.LENGTH_SHORT).show();
        }
    }
    
    public void pauseRecord() {
        mRecorderBar.pauseRecord();
    }
    
    public void stopRecord() {
        // Stops only when the application reports recording, unlike destroy, which checks the
        // recorder panel's visibility.
        if(mYNote.isRecording()) {
            mRecorderBar.stopRecord(true, true, 3);
        }
    }
    
    private void nofityError(int errorCode) {
        if (mActionListener != null) {
            mActionListener.onError(errorCode);
        }
    }
    
    @Override
    public void onRecordFinished(File f, int ia) {
        // f may be null or missing; the meta is reported only for an existing file, with its
        // length set to the file size in bytes.
        mRecorderBar.setVisibility(View.GONE);
        if (f != null && f.exists()) {
            if (mActionListener != null) {
                if (audioMeta != null) {
                    audioMeta.setLength(f.length());
                }
                mActionListener.onRecordFinished(audioMeta);
            }
            // Cleared whenever the file exists, even with no listener, so the next startRecord
            // makes a new resource.
            audioMeta = null;
        }
        // 1: play the recorded file next
        if (AudioRecordBar.AudioRecordListener.ACTION_PLAY == ia) {
            try {
                // Loads the new file paused, marked as newly created, and returns early so the
                // panel is not closed.
                mPlayerBar.play(f);
                mPlayerBar.pause();
                mPlayerBar.setNewCreate(true);
                UIUtilities.makeViewVisiable(mPlayerBar);
                return;
            } catch (Exception e) {
                L.e(this, "Failed to play audio.", e);
                // After a playback error, control falls through to the check below; assuming the
                // action constants differ, it reaches onClose.
                nofityError(EditActionListener.ERROR_AUDIO_PLAY);
            }
        }
        // 2: start another recording
        if (AudioRecordBar.AudioRecordListener.ACTION_RECORD == ia) {
            startRecord();
        } else {
            onClose();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        return false;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        
    }

    @Override
    public void onClose() {
        // Hides every panel except the action bar, which is shown again only outside landscape
        // handwriting mode.
        mRecorderBar.setVisibility(View.GONE);
        mPlayerBar.setVisibility(View.GONE);
        mHandWriteBar.setVisibility(View.GONE);
        if(!mPadHandwriteLandScape){
            UIUtilities.makeViewVisiable(mActionBar);
        }
    }

    public void pause() {
        mPlayerBar.pause();
    }
    
    public void destroy() {
        mPlayerBar.stop();
        // isRecording here means the recorder panel is visible, not that the application is
        // recording.
        if (isRecording()) {
            mRecorderBar.stopRecord(false, 3);
        }
    }

    public boolean isRecording() {
        return mRecorderBar.getVisibility() == View.VISIBLE;
    }
    
    public boolean inAudioState(){
        // True while either audio panel is visible.
        return mRecorderBar.getVisibility() == View.VISIBLE || mPlayerBar.getVisibility() == View.VISIBLE;
    }
    
    @Override
    public void onPlay(MediaPlayer mp) {
        
    }
    
    public void startHandwrite() {
        // Shows only the handwriting bar and forces the footer visible and expanded.
        mHandWriteBar.setVisibility(View.VISIBLE);
        mActionBar.setVisibility(View.GONE);
        mPlayerBar.setVisibility(View.GONE);
        mRecorderBar.setVisibility(View.GONE);
        
        setVisibility(View.VISIBLE);
        isExpanded = true;
    }
    
    public void updateHandwriteSwitchIcon(boolean isSingleLine) {
        ImageView switchImage = (ImageView)mHandWriteBar.findViewById(R.id.handwrite_switch);
        if (isSingleLine) {
            switchImage.setImageResource(R.drawable.single_handwrite_icon);
        } else {
            switchImage.setImageResource(R.drawable.double_handwrite_icon);
        }
    }
    
    public void setHandwritePadLandScape(boolean isPadLandScape) {
        mPadHandwriteLandScape = isPadLandScape;
        if(mPadHandwriteLandScape){
            // In landscape pad mode the whole footer is hidden unless an audio panel is visible;
            // leaving that mode always shows it.
            if((mPlayerBar.getVisibility() != View.VISIBLE) && (mRecorderBar.getVisibility() != View.VISIBLE)){
                setVisibility(View.GONE);
            }
        }else{
            setVisibility(View.VISIBLE);
        }
    }
    
    public void stopHandwrite() {
        // Leaves landscape mode and restores the action bar, then reopens an audio panel that was
        // not closed, preferring the player.
        mPadHandwriteLandScape = false;
        mHandWriteBar.setVisibility(View.GONE);
        mActionBar.setVisibility(View.VISIBLE);
        if (!mPlayerBar.isClosed()) {
            mPlayerBar.setVisibility(View.VISIBLE);
        } else if (!mRecorderBar.isClosed()) {
            mRecorderBar.setVisibility(View.VISIBLE);
        } 
        setVisibility(View.VISIBLE);
    }
    
    public void toggle(ImageView toggle) {
        Animation ani = null;
        if (isExpanded) {
            // Absolute pivot at the right edge and vertical middle, e.g. (400, 40) for a 400x80
            // bar, so collapsing shrinks horizontally toward the right.
            ani = new ScaleAnimation(1, 0, 1, 1, getWidth(), getHeight() / 2);
        } else {
            ani = new ScaleAnimation(0, 1, 1, 1, getWidth(), getHeight() / 2);
            // Made visible before expanding so the grow animation can be seen.
            setVisibility(View.VISIBLE);
        }
        // Cancels a running animation so quick repeated taps start over from the new state.
        clearAnimation();
        ani.setDuration(500);
        ani.setAnimationListener(this);
        startAnimation(ani);
        // Flipped immediately, so onAnimationEnd reads the target state, not the starting one.
        isExpanded = !isExpanded;
    }

    @Override
    public void onAnimationStart(Animation animation) {
        
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Sets the final visibility from the flipped flag: GONE after a collapse, VISIBLE after an
        // expand.
        if (isExpanded) {
            setVisibility(View.VISIBLE);
        } else {
            setVisibility(View.GONE);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    /**
     * Callbacks for the handwriting bar, one for each of its six buttons, called from onClick.
     */
    public static interface HandWriteListener {
        void addHandWriteBlank();
        void onHandWriteExit();
        void onHandWriteSwitch();
        void addHandWriteReturn();
        void deleteHandWriteCharacter();
        void changeHandWritePaint();
    }
    
    /**
     * Host callbacks for the editor footer; error codes passed to onError are negative.
     */
    public static interface EditActionListener {
        
        static int ERROR_RECORD_INIT = -1;
        static int ERROR_AUDIO_PLAY = -2;
        
        void onError(int code);
        
        void onAttachment();
        void onPickVideo();
        void onPickPhoto();
        void onTakePhoto();
        void onMore();
        void onRecordFinished(AudioResourceMeta meta);
        void onTodo();
        void onDoodle();
        void onHandwrite();
        void onHandwritePreCheck();
        void onScanImage();
        /**
         * Supplies the owner id for a new empty audio resource when recording starts.
         */
        String getOwnerId();
    }

}
