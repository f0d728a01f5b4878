/*
 * A control bar that plays a list of audio paths one after another with MediaPlayer. Its buttons
 * forward clicks to a ShorthandPlayListener instead of acting on playback directly. play with a
 * position, a point and paths copies the list and starts at that index, where a non-zero point is
 * a fraction of the track to seek to. Each completed track advances the index until the list runs
 * out. mPlayer is the shared state: null means nothing is loaded, and every play or stop path
 * creates or releases it and swaps the play and pause buttons to match. The listener must be set
 * before a button is clicked or a track completes.
 */
package com.youdao.note.ui.audio;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.youdao.corp.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ShorthandPlayerBar extends LinearLayout implements View.OnClickListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {

    private View mPlayButton;

    private View mPauseButton;

    private View mUndoButton;

    private View mRedoButton;

    private View mHideKeyboardButton;

    private MediaPlayer mPlayer;

    private List<String> mPaths;

    /**
     * Index into mPaths of the track now playing; onCompletion increments it.
     */
    private int mItemPosition;

    /**
     * Fraction of the track's duration to start from, where 0 means the beginning; onTouchSeekTo
     * multiplies it by the duration in milliseconds.
     */
    private float mCurrentPoint;

    public ShorthandPlayerBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.shorthand_player_bar, this, true);
        mContext = context;
        initView();
    }

    /**
     * Undo and redo start disabled until onUndoRedoEnable changes them.
     */
    public void initView() {
        mPlayButton = findViewById(R.id.shorthand_play);
        mPlayButton.setOnClickListener(this);
        mPauseButton = findViewById(R.id.shorthand_pause);
        mPauseButton.setOnClickListener(this);
        mUndoButton = findViewById(R.id.shorthand_undo);
        mUndoButton.setOnClickListener(this);
        mRedoButton = findViewById(R.id.shorthand_redo);
        mRedoButton.setOnClickListener(this);
        mHideKeyboardButton = findViewById(R.id.shorthand_hide_keyboard);
        mHideKeyboardButton.setOnClickListener(this);
        mPaths = new ArrayList<String>();
        onUndoRedoEnable(false, false);
    }

    /**
     * The paths are copied, so later changes to the caller's list don't alter playback order;
     * playback starts only if the index is inside the list and its entry is non-null, so position
     * 3 with 3 paths plays nothing.
     */
    public void play(int itemPostion, float currentPoint, List<String> paths) {
        this.mItemPosition = itemPostion;
        mCurrentPoint = currentPoint;
        mPaths.clear();
        for (String path : paths) {
            mPaths.add(path);
        }
        if (mPaths.size() > mItemPosition && mPaths.get(mItemPosition) != null) {
            play(paths.get(mItemPosition), mCurrentPoint);
        }
    }

    /** 当前播放的音频文件路径 */
    private Uri mUri;
    /** 当前执行播放操作的父 Activity */
    private Context mContext;

    /**
     * An existing player is resumed whatever the path and point; a point of 0 builds a new player
     * from the path; any other point builds one in onTouchSeekTo from mUri and seeks there.
     */
    public void play(String path, float currentPoint) {
        mUri = Uri.fromFile(new File(path));
        if (mPlayer != null) {
            resume();
        } else if (currentPoint == 0f) {
            try {
                play(path);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                stop();
            } catch (IOException e) {
                stop();
                e.printStackTrace();
            }
        } else {
            onTouchSeekTo(currentPoint);
        }
    }

    /**
     * 播放音频
     * 
     * @param path 音频文件路径
     * @throws IllegalStateException
     * @throws IOException
     */
    public void play(String path) throws IllegalStateException, IOException {
        play(new File(path));
    }

    /**
     * 播放音频
     * 
     * @param file 音频文件
     * @throws IllegalArgumentException
     * @throws IllegalStateException
     * @throws IOException
     */
    public void play(File file) throws IllegalArgumentException, IllegalStateException,
            IOException {
        mUri = Uri.fromFile(file);
        innerPlay();
    }

    /**
     * 播放音频
     * 
     * @param uri 音频文件 uri
     * @throws IllegalArgumentException
     * @throws IllegalStateException
     * @throws IOException
     */
    public void play(Uri uri) throws IllegalArgumentException, IllegalStateException,
            IOException {
        mUri = uri;
        innerPlay();
    }

    private void innerPlay() throws IllegalArgumentException, IllegalStateException,
            IOException {
        // MediaPlayer.create returns an already prepared player or null, and null is turned into
        // an IOException for the callers.
        mPlayer = MediaPlayer.create(getContext(), mUri);
        if (mPlayer == null) {
            throw new IOException("Cannot create player for " + mUri);
        }
        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // The completion listener is what chains the next path in onCompletion.
        mPlayer.setOnErrorListener(this);
        mPlayer.setOnCompletionListener(this);
        mPlayer.start();
        mPlayButton.setVisibility(View.GONE);
        mPauseButton.setVisibility(View.VISIBLE);
    }

    /**
     * 暂停播放
     */
    public void pause() {
        // Does nothing when no player exists.
        if (mPlayer != null) {
            mPlayer.pause();
            mPauseButton.setVisibility(View.GONE);
            mPlayButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 彻底停止播放
     */
    public void stop() {
        // Releasing and nulling the player makes the next play create a fresh one instead of
        // resuming.
        if (mPlayer != null) {
            mPlayer.release();
        }
        mPlayer = null;
        mPauseButton.setVisibility(View.GONE);
        mPlayButton.setVisibility(View.VISIBLE);
    }

    /**
     * 恢复播放
     */
    public void resume() {
        // play with a path and point checks for a player before calling this.
        if (mPlayer == null) {
            throw new IllegalStateException("You have not start any audio now.");
        }
        mPlayer.start();
        mPlayButton.setVisibility(View.GONE);
        mPauseButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        // Each button only notifies the listener, which decides what playback or editing action to
        // take.
        switch (v.getId()) {
            case R.id.shorthand_play:
                mListener.onAudioPlay();
                break;
            case R.id.shorthand_pause:
                mListener.onAudioPause();
                break;
            case R.id.shorthand_undo:
                mListener.onUndoOperation();
                break;
            case R.id.shorthand_redo:
                mListener.onRedoOperation();
                break;
            case R.id.shorthand_hide_keyboard:
                mListener.onHideKeyboard();
                break;
            default:
                break;
        }

    }

    /**
     * Returns 0 both when paused and when nothing is loaded; otherwise it returns the track length
     * in milliseconds.
     */
    public int getDuration() {
        int duration = 0;
        if (mPlayer != null && mPlayer.isPlaying()) {
            duration = mPlayer.getDuration();
        }
        return duration;
    }

    /**
     * With no player, one is created from mUri and started, then seeks by fraction: 0.25 of a
     * 200000 ms track seeks to 50000 ms. A creation failure is printed and can leave mPlayer null.
     */
    public void onTouchSeekTo(float currentPoint) {
        if (mPlayer == null) {
            try {
                innerPlay();
                mPlayer.seekTo((int) (mPlayer.getDuration() * currentPoint));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            mPlayer.seekTo((int) (mPlayer.getDuration() * currentPoint));
        }
        if (mPlayer != null && !mPlayer.isPlaying()) {

        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // With 3 paths, finishing index 2 makes it 3 and stops; otherwise the finished player is
        // released before the next one is created.
        mItemPosition++;
        mListener.onPlayNextAudio();
        if (mItemPosition >= mPaths.size()) {
            stop();
        } else {
            if (mPlayer != null) {
                mPlayer.release();
            }
            mPlayer = null;
            try {
                // play with a path goes through innerPlay, which points mUri at the next file.
                play(mPaths.get(mItemPosition));
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning false makes MediaPlayer call onCompletion after the error, so playback moves
        // on to the next path.
        return false;
    }

    /**
     * 播放录音监听器
     */
    public interface ShorthandPlayListener {
        public void onAudioPlay();

        public void onAudioPause();

        public void onPlayNextAudio();

        public void onUndoOperation();

        public void onRedoOperation();

        public void onHideKeyboard();
    }

    /**
     * 播放录音监听器
     */
    private ShorthandPlayListener mListener;

    public void setShorthandPlayListener(ShorthandPlayListener listener) {
        this.mListener = listener;
    }

    public void onUndoRedoEnable(boolean isUndoEnable, boolean isRedoEnable) {
        mUndoButton.setEnabled(isUndoEnable);
        mRedoButton.setEnabled(isRedoEnable);
    }

    /**
     * A paused player reports false here, the same as no player.
     */
    public boolean isPlaying() {
        return mPlayer != null && mPlayer.isPlaying();
    }

}
