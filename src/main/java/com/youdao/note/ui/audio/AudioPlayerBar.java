/*
 * Plays one audio source at a time through MediaPlayer, with play, pause and finish buttons and a
 * seek bar, and passes player events on to an AudioPlayListener. play() stores the Uri, and
 * innerPlay() builds a new player, sizes the seek bar to the duration in milliseconds and starts
 * playback. A Handler message then refreshes the position about once a second while playing.
 * stop() releases the player but keeps the Uri, so the play button or a seek-bar drag can start
 * that source again, and close() also marks the bar closed and reports onClose.
 */
package com.youdao.note.ui.audio;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.utils.UnitUtils;

import java.io.File;
import java.io.IOException;

/**
 * A bar for playing audio.
 */
public class AudioPlayerBar extends LinearLayout implements MediaPlayer.OnErrorListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnSeekCompleteListener, View.OnTouchListener,
        View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    
    /**
     * While the user drags the seek bar, progress refreshes are skipped so the thumb isn't moved
     * under the finger.
     */
    private static final int SEEK_BAR_STATUS_TRACK = 1;
    private static final int SEEK_BAR_STATUS_UNTRACK = 0;
    
    private static final int MESSAGE_UPDATE_PROGRESS = 1;
    
    private MediaPlayer mPlayer;
    private SeekBar mSeekBar;
    
    private AudioPlayListener mListener;
    
    private View mPlayButton;
    private View mPauseButton;
    private TextView mCurPosView;
    private TextView mDurationView;
    
    private int mSeekBarStatus = SEEK_BAR_STATUS_UNTRACK;
    
    private Uri mUri;
    
    private int mNextSeekTo; // 用拖动进度条后要设定的新值
    
    private boolean mIsClosed = true; // 当点击关闭时，置位true。可在关闭回调中调用isClosed来检查是否可以继续播放下一个
    
    /**
     * Posts itself again only while the player is playing, so the one-second loop ends on its own
     * after a pause, stop or completion.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_UPDATE_PROGRESS:
                    if (mPlayer != null) {
                        if (mSeekBarStatus == SEEK_BAR_STATUS_UNTRACK) {
                            mSeekBar.setProgress(mPlayer.getCurrentPosition());
                            mCurPosView.setText(UnitUtils.getDuration(mPlayer.getCurrentPosition()));
                        }
                        if (mPlayer.isPlaying()) {
                            postUpdateSeekBar();
                        }
                    }
                    break;
            }
        }
    };

    public AudioPlayerBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.audio_player_bar, this, true);
        mSeekBar = (SeekBar) findViewById(R.id.audio_seek_bar);
        mSeekBar.setOnSeekBarChangeListener(this);
        mPlayButton = findViewById(R.id.audio_play);
        mPauseButton = findViewById(R.id.audio_pause);
        mCurPosView = (TextView) findViewById(R.id.curPos);
        mDurationView = (TextView) findViewById(R.id.duration);
        findViewById(R.id.audio_finish).setOnClickListener(this);
        mPlayButton.setOnClickListener(this);
        mPauseButton.setOnClickListener(this);
    }

    /**
     * 播放音频
     * 
     * @param path
     *            音频的文件路径
     */
    public void play(String path) throws IllegalStateException, IOException {
        play(new File(path));
    }

    /**
     * 播放音频
     * 
     * @param file
     *            音频文件
     */
    public void play(File file) throws IllegalArgumentException,
            IllegalStateException, IOException {
        mUri = Uri.fromFile(file);
        innerPlay();
    }

    /**
     * 播放音频
     * 
     * @param uri
     *            音频的Uri
     */
    public void play(Uri uri) throws IllegalArgumentException,
            IllegalStateException, IOException {
        mUri = uri;
        innerPlay();
    }

    private void innerPlay() throws IllegalArgumentException, IllegalStateException, IOException {

        // Cleared here and set again only by close(), so isClosed() tells whether the last action
        // was a finish click.
        mIsClosed = false;
        // The previous player is released first so that only one MediaPlayer is held at a time.
        if (mPlayer != null) {
            mPlayer.release();
        }
        // MediaPlayer.create returns a prepared player or null; null is raised as IOException, so
        // every play overload fails the same way.
        mPlayer = MediaPlayer.create(getContext(), mUri);
        if (mPlayer == null) {
            throw new IOException("Cannot open audio: " + mUri);
        }
        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mPlayer.setOnErrorListener(this);
        mPlayer.setOnCompletionListener(this);
        mPlayer.setOnSeekCompleteListener(this);
        // Duration and seek bar progress are both in milliseconds, so progress values go straight
        // to seekTo.
        mSeekBar.setMax(getDuration());
        mDurationView.setText(UnitUtils.getDuration(getDuration()));
        mPlayer.start();
        mPlayButton.setVisibility(View.GONE);
        mPauseButton.setVisibility(View.VISIBLE);
        mHandler.sendEmptyMessage(MESSAGE_UPDATE_PROGRESS);
    }

    private void postUpdateSeekBar() {
        mHandler.sendEmptyMessageDelayed(MESSAGE_UPDATE_PROGRESS, 1000);
    }
    
    /**
     * 暂停播放
     */
    public void pause() {
        if (mPlayer != null) {
            mPlayer.pause();
            // Removing the pending update keeps the handler from overwriting the paused label.
            mHandler.removeMessages(MESSAGE_UPDATE_PROGRESS);
            mCurPosView.setText(R.string.paused);
            mPauseButton.setVisibility(View.GONE);
            mPlayButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 继续播放。尚未开始播放或已调用stop方法后，会抛出IllegalStateException。
     */
    public void resume() {
        if (mPlayer == null) {
            throw new IllegalStateException("You have not start any audio now.");
        }
        mPlayer.start();
        mPlayButton.setVisibility(View.GONE);
        mPauseButton.setVisibility(View.VISIBLE);
        // The first refresh after resuming comes one second later.
        postUpdateSeekBar();
    }

    /**
     * 结束播放。
     */
    public void stop() {
        // The Uri is kept, so a later play click or seek-bar drag restarts the same source from
        // the beginning.
        if (mPlayer != null) {
            mPlayer.release();
        }
        mPlayer = null;
        mSeekBar.setProgress(0);
        mPauseButton.setVisibility(View.GONE);
        mPlayButton.setVisibility(View.VISIBLE);
    }

    /**
     * 播放器[跳转]至指定的位置。具体参考MediaPlayer.seekTo方法
     */
    public void seekTo(int msec) {
        // Needs a current player, that is after play and before stop, close, an error or
        // completion; getDuration has the same need.
        mPlayer.seekTo(msec);
    }
    
    /**
     * 注册一个回调，在播放过程中，当遇到某些事件时，会出现对应的回调事件。
     */
    public void setAudioPlayListener(AudioPlayListener listener) {
        mListener = listener;
    }

    /**
     * 返回当前音频的时长，即{@link MediaPlayer#getDuration()}的值。
     * @return the duration value of the media.
     */
    public int getDuration() {
        return mPlayer.getDuration();
    }
    
    /**
     * An interface that provide all basic listener.
     */
    public interface AudioPlayListener {
        void onPlay(MediaPlayer mp);
        void onCompletion(MediaPlayer mp);
        void onSeekComplete(MediaPlayer mp);
        boolean onError(MediaPlayer mp, int what, int extra);
        void onClose();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // The listener is called before the player is released, so it still gets a usable mp; its
        // return value is not used.
        if (mListener != null) {
            mListener.onError(mp, what, extra);
        }
        this.stop();
        return false;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        if (mListener != null) {
            mListener.onSeekComplete(mp);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mListener != null) {
            mListener.onCompletion(mp);
        }
        this.stop();
        mSeekBar.setProgress(0);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }

    private boolean mIsNewCreate = false;
    public void setNewCreate(boolean isNewCreate) {
        mIsNewCreate = isNewCreate;
    }
    
    @Override
    public void onClick(View v) {
        // An existing player is resumed; after stop or an error a new one is built from the stored
        // Uri, and a failure resets the bar through stop().
        if (v.getId() == R.id.audio_play) {
            if (mIsNewCreate) {
                mIsNewCreate = false;
            }
            if (mPlayer != null) {
                resume();
            } else {
                try {
                    innerPlay();
                } catch (Exception e) {
                    this.stop();
                }
            }
            
        } else if (v.getId() == R.id.audio_pause) {
            pause();
        } else if (v.getId() == R.id.audio_finish) {
            if (mIsNewCreate) {
                mIsNewCreate = false;
            }
            close();
        }
    }
    
    private void close() {
        this.stop();
        mIsClosed = true;
        if (mListener != null) {
            mListener.onClose();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Called both for user drags and for handler updates, so mNextSeekTo and the label always
        // follow the thumb.
        mNextSeekTo = progress;
        mCurPosView.setText(UnitUtils.getDuration(mNextSeekTo));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        mSeekBarStatus = SEEK_BAR_STATUS_TRACK;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // After stop there is no player, so releasing the thumb restarts the stored source and
        // then seeks; with a player present it only seeks. If nothing is playing afterwards the
        // label shows the paused text instead of a time.
        if (mPlayer == null) {
            try {
                innerPlay();
                mPlayer.seekTo(mNextSeekTo);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            mPlayer.seekTo(mNextSeekTo);
        }
        if (mPlayer == null || !mPlayer.isPlaying()) {
            mCurPosView.setText(R.string.paused);
        }
        mSeekBarStatus = SEEK_BAR_STATUS_UNTRACK;
    }
    
    /**
     * 当点击关闭时，会将"isClosed"置为true.
     * @return true if onClose is called.
     */
    public boolean isClosed() {
        return mIsClosed;
    }
}
