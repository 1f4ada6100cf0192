/*
 * Plays the video file named by the path extra full screen, with its own controls for play and
 * pause, mute, a seek bar and an elapsed-time label. onCreate wires the views and listeners, then
 * setVideoPath leads to onPrepared, which applies the mute state, sizes the seek bar to the
 * duration, seeks to the saved position and starts playback. While the video plays,
 * mUpdateProgress reposts itself every second on the shared handler to move the seek bar and time
 * label. mHideControls hides the controls three seconds after the last touch or play. mPosition
 * carries the position through onPause into the next onPrepared, and onCompletion resets it to
 * zero.
 */
package com.garsatro.apdk.activities;

import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.garsatro.apdk.R;

import java.util.Locale;

/**
 * Plays a local video file full screen. Extras: {@code path} (String, the file), {@code time}
 * (int, the position to start from in ms) and {@code bgcolor} (int ARGB, the background of the controls).
 * The fullscreen button of the controls closes it.
 */
public class FullscreenVideoActivity extends AppCompatActivity
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
    private static final String TAG = "FullscreenVideoActivity";
    private static final int MILLISECS_UPDATE_TIME_SEEK = 1000;
    private static final int MILLISECS_TO_SHOW_CONTROLS = 3000;

    /**
     * One main-thread handler queues both runnables, so onDestroy can drop every pending post in
     * one call.
     */
    private final Handler mHandler = new Handler();
    private VideoView mVideoView;
    /**
     * Set only in onPrepared and null before that, so setMuted records the flag and onPrepared
     * applies it later.
     */
    private MediaPlayer mPlayer;
    private View mControls;
    private Button mPlayButton;
    private Button mPauseButton;
    private Button mMuteButton;
    private Button mUnmuteButton;
    private TextView mTime;
    private SeekBar mSeekBar;
    /**
     * Milliseconds to seek to on prepare: taken from the time extra, saved in onPause, reset to 0
     * on completion.
     */
    private int mPosition;
    private boolean mMuted;

    private final Runnable mUpdateProgress = new Runnable() {
        @Override
        public void run() {
            int position = mVideoView.getCurrentPosition();
            mSeekBar.setProgress(position);
            updateTime(position);
            // The loop stops rescheduling once paused or finished, and play starts it again.
            if (mVideoView.isPlaying()) {
                mHandler.postDelayed(this, MILLISECS_UPDATE_TIME_SEEK);
            }
        }
    };

    private final Runnable mHideControls = new Runnable() {
        @Override
        public void run() {
            // While paused, the controls stay on screen, so pause and completion leave them
            // visible even if this runs.
            if (mVideoView.isPlaying()) {
                mControls.setVisibility(View.GONE);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_player);

        String path = getIntent().getStringExtra("path");
        // With no path the activity finishes before any view field is set, which is why onPause
        // checks mVideoView for null.
        if (path == null) {
            if (Log.isLoggable(TAG, Log.WARN)) {
                Log.w(TAG, "No video to play");
            }
            finish();
            return;
        }
        mPosition = getIntent().getIntExtra("time", 0);

        mVideoView = (VideoView) findViewById(R.id.videoViewLayer);
        mControls = findViewById(R.id.mediaViewControls);
        mPlayButton = (Button) findViewById(R.id.mediaViewPlayButton);
        mPauseButton = (Button) findViewById(R.id.mediaViewPauseButton);
        mMuteButton = (Button) findViewById(R.id.mediaViewMute);
        mUnmuteButton = (Button) findViewById(R.id.mediaViewUnmute);
        mTime = (TextView) findViewById(R.id.mediaViewTime);
        mSeekBar = (SeekBar) findViewById(R.id.mediaViewSeekBar);
        mControls.setBackgroundColor(getIntent().getIntExtra("bgcolor", Color.TRANSPARENT));

        mPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                play();
            }
        });
        mPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pause();
            }
        });
        mMuteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setMuted(true);
            }
        });
        mUnmuteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setMuted(false);
            }
        });
        findViewById(R.id.videoFullscreenEnter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // setProgress from the update loop also fires this listener with fromUser false;
                // only a user drag may seek, or every tick would seek.
                if (fromUser) {
                    mVideoView.seekTo(progress);
                    updateTime(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    showControls();
                }
                // Returning true consumes every touch on the video.
                return true;
            }
        });

        // Shows the start position before the video is prepared.
        updateTime(mPosition);
        mVideoView.setOnPreparedListener(this);
        mVideoView.setOnCompletionListener(this);
        mVideoView.setVideoPath(path);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Called again when the video is reopened after the activity was paused
        mPlayer = mp;
        // Applies a mute chosen before preparing to the player that now exists.
        setMuted(mMuted);
        mSeekBar.setMax(mp.getDuration());
        // Seeking before play resumes at mPosition; a time extra of 65000 starts at 1:05.
        mVideoView.seekTo(mPosition);
        play();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        mPosition = 0;
        mSeekBar.setProgress(0);
        updateTime(0);
        mPlayButton.setVisibility(View.VISIBLE);
        mPauseButton.setVisibility(View.GONE);
        mControls.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onPause() {
        if (mVideoView != null) {
            // The position is read before pausing so the next onPrepared can resume from it.
            mPosition = mVideoView.getCurrentPosition();
            pause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void play() {
        mVideoView.start();
        mPlayButton.setVisibility(View.GONE);
        mPauseButton.setVisibility(View.VISIBLE);
        // Removing first keeps repeated play calls from running two self-rescheduling loops at
        // once.
        mHandler.removeCallbacks(mUpdateProgress);
        mHandler.post(mUpdateProgress);
        showControls();
    }

    private void pause() {
        mVideoView.pause();
        mHandler.removeCallbacks(mUpdateProgress);
        mPlayButton.setVisibility(View.VISIBLE);
        mPauseButton.setVisibility(View.GONE);
        mControls.setVisibility(View.VISIBLE);
    }

    private void setMuted(boolean muted) {
        mMuted = muted;
        if (mPlayer != null) {
            float volume = muted ? 0.0F : 1.0F;
            mPlayer.setVolume(volume, volume);
        }
        mMuteButton.setVisibility(muted ? View.GONE : View.VISIBLE);
        mUnmuteButton.setVisibility(muted ? View.VISIBLE : View.GONE);
    }

    private void showControls() {
        mControls.setVisibility(View.VISIBLE);
        // Removing the older post restarts the three-second countdown on each touch, so the
        // controls do not hide early.
        mHandler.removeCallbacks(mHideControls);
        mHandler.postDelayed(mHideControls, MILLISECS_TO_SHOW_CONTROLS);
    }

    private void updateTime(int milliseconds) {
        // Negative values clamp to zero. 3725000 ms gives 3725 s, which is 1 h, 125 % 60... 2 min
        // and 5 s, shown as 1:02:05; 65000 ms shows 1:05.
        int totalSecs = Math.max(milliseconds, 0) / 1000;
        int hours = totalSecs / 3600;
        int mins = (totalSecs % 3600) / 60;
        int secs = totalSecs % 60;
        // Locale.ENGLISH keeps ASCII digits whatever the device locale.
        mTime.setText(hours == 0
                ? String.format(Locale.ENGLISH, "%d:%02d", mins, secs)
                : String.format(Locale.ENGLISH, "%d:%02d:%02d", hours, mins, secs));
    }
}
