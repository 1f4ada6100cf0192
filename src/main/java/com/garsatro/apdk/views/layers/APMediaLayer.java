/*
 * Base class for audio and video layers that gives its subclasses a shared controls panel and
 * playback state. The constructor reads the layer's JSON and, when a source path is present,
 * resolves the media asynchronously and passes the result to the subclass's prepareMedia; at the
 * same time it inflates the subclass layout and wires the play, pause, mute, unmute and seek
 * controls. The actual player sits behind the abstract player* methods, and the MediaPlayer
 * callbacks onPrepared and onCompletion drive the shared state. canPlay blocks playback until the
 * media is prepared, and stopPosition keeps the resume point across pauses. While media plays, a
 * ProgressThread refreshes the time label and seek bar once per interval.
 */
package com.garsatro.apdk.views.layers;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garsatro.apdk.R;
import com.garsatro.apdk.models.LayerDataSource;
import com.garsatro.apdk.util.MediaUtils;
import com.garsatro.apdk.views.strategies.LayoutStrategy;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base layer for audio/video media, with play/pause, mute/unmute, time label and seek bar controls.
 */
public abstract class APMediaLayer extends APLayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {

    /*************************************************************************
     * Private constants definitions
     *************************************************************************/
    private static final String TAG = "APMediaLayer";
    /**
     * Delay in milliseconds between progress refreshes, so the label and seek bar update about
     * once per second.
     */
    private static final int MILLISECS_UPDATE_TIME_SEEK = 1000;


    // ---------------------------------------------------------------------------------------------
    // Controls panel
    // ---------------------------------------------------------------------------------------------
    private Button playButton;
    private Button pauseButton;
    private TextView time;
    private SeekBar seekBar;
    private Button muteButton;
    private Button unmuteButton;
    /**
     * Refresh loop of the current playback: play() replaces it, and pause and completion abort it.
     * It is null before the first play.
     */
    private ProgressThread progressThread;

    /**
     * Container of all the controls; its background comes from the optional "bgcolor" key.
     */
    protected View controlsBar;
    protected int controlsBackgroundColor;

    /*******************************************************************************************************************
     * Class properties
     ******************************************************************************************************************/
    protected boolean canPlay = false;
    /**
     * Taken from the JSON "autoplay" key and read only in didEnterPage.
     */
    private boolean autoplay = false;
    /**
     * True between entering and leaving the page when autoplay is on, so that onPrepared can start
     * playback if preparation ends after the page was entered.
     */
    private boolean shouldAutoPlay;

    /**
     * Milliseconds: set when pausing and reset to 0 on completion; play() seeks here before
     * starting.
     */
    private int stopPosition = 0; // Current play pointer... does not move while playing...


    /**********************************************************************************************
     * Class constructors
     *********************************************************************************************/
    /**
     * @param ctx           Context for this layer.
     * @param source        Source to pick data for this layer.
     * @param analyticsPath Analytics path for this layer.
     */
    public APMediaLayer(Context ctx, LayerDataSource source, String analyticsPath, String sourcePageId, LayoutStrategy
            layoutStrategy) {
        super(ctx, source, analyticsPath, sourcePageId, layoutStrategy);

        // The source text is expected to be a JSON object with "source", optional "autoplay" and
        // optional "bgcolor".
        String jsonData = source.getText();
        try {

            JSONObject jsonObject = new JSONObject(jsonData);
            String path = jsonObject.optString("source");

            autoplay = jsonObject.optBoolean("autoplay", false);

            // With no path, initLayer never runs, so no view or controls are created and the
            // control fields stay null; pause() checks for this.
            if (TextUtils.isEmpty(path)) {

                if (Log.isLoggable(TAG, Log.WARN)) {
                    Log.w(TAG, "No source file for this media layer");
                }

            } else {
                // ---------------------------------------------------------------------------------
                // Correctly format the path
                // ---------------------------------------------------------------------------------
                if (path.startsWith("asset://")) {
                    path = path.substring("asset://".length());
                }

                if (path.startsWith("/")) {
                    path = path.substring(1);
                }

                initLayer(ctx, path, jsonObject);
            }

        } catch (JSONException e) {

            // Invalid JSON leaves the layer in the same state as a missing source: no controls and
            // no player.
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "Not valid json data for this layer");
            }

        }

    }

    /**
     * The media lookup is started before the view is inflated, and its callback may arrive at any
     * later time; a null result skips prepareMedia, so canPlay stays false and play() does
     * nothing.
     */
    private void initLayer(final Context ctx, String path, JSONObject data) {

        // -----------------------------------------------------------------------------------------
        // Handle media by path async
        // -----------------------------------------------------------------------------------------
        MediaUtils.getMediaAsync(ctx, path, new MediaUtils.MediaUtilsCallback() {
            @Override
            public void onComplete(String path) {
                if (path != null) {
                    prepareMedia(path);
                }
            }
        });

        // -----------------------------------------------------------------------------------------
        // Initialize the view
        // -----------------------------------------------------------------------------------------
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The inflated layout must contain every control id used below, because each lookup result
        // is dereferenced right away.
        final View v = inflater.inflate(getLayout(), null);

        controlsBar = v.findViewById(R.id.mediaViewControls);
        playButton = (Button)v.findViewById(R.id.mediaViewPlayButton);
        pauseButton = (Button)v.findViewById(R.id.mediaViewPauseButton);
        time = (TextView) v.findViewById(R.id.mediaViewTime);
        seekBar = (SeekBar) v.findViewById(R.id.mediaViewSeekBar);
        muteButton = (Button) v.findViewById(R.id.mediaViewMute);
        unmuteButton = (Button) v.findViewById(R.id.mediaViewUnmute);

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                play();
            }
        });

        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pause();
            }
        });

        muteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mute();
            }
        });

        unmuteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unmute();
            }
        });

        // Only user drags seek the player; the programmatic setProgress in updateSeekbar reports
        // fromUser false, so refreshes never cause seeks. Progress is in milliseconds, matching
        // the max set in onPrepared.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(fromUser) {
                    seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        // And the time...
        updateTime(0);

        // The color must be computed before the next line applies it to the controls bar.
        initControlsBackground(data);

        controlsBar.setBackgroundColor(controlsBackgroundColor);

        setViewWithoutListeners(v);

        // Subclass hook called after all controls are wired; it receives the full JSON so
        // subclasses can read their own keys.
        onLayoutInflated(v, data);

    }

    /**
     * A missing "bgcolor" key gives null from optString, which falls back to a transparent
     * background.
     */
    private void initControlsBackground(JSONObject data) {

        String backgroundColor = data.optString("bgcolor", null);

        if(backgroundColor != null) {
            controlsBackgroundColor = parseColor(backgroundColor);
        } else {
            controlsBackgroundColor = Color.TRANSPARENT;
        }

    }

    /**
     * Accepts "#RRGGBB" or "#AARRGGBB" only; any other form or a non-hex digit returns
     * transparent. Example: "#80FF0000" splits into 80, FF, 00, 00, giving alpha 128 and red 255,
     * which is half-transparent red.
     */
    private int parseColor(String color) {

        if(!color.startsWith("#")) {

            if (Log.isLoggable(TAG, Log.WARN)) {
                Log.w(TAG, "No valid color");
            }

            // Skip the rest...
            return Color.TRANSPARENT;
        }

        if(color.length() != 7 && color.length() != 9) {

            if (Log.isLoggable(TAG, Log.WARN)) {
                Log.w(TAG, "No valid color");
            }

            // Skip the rest
            return Color.TRANSPARENT;
        }

        String colorParts[] = new String[] {
            color.substring(1, 3),
            color.substring(3, 5),
            color.substring(5, 7),
        };

        // For nine characters a fourth part is appended, and the parts are then read as alpha,
        // red, green, blue instead of red, green, blue.
        if(color.length() > 7) {
            colorParts = new String[] {
                colorParts[0],
                colorParts[1],
                colorParts[2],
                color.substring(7, 9)
            };
        }

        int colorPartsParsed[] = new int[colorParts.length];

        try {

            for(int i = 0; i < colorParts.length; i++) {
                colorPartsParsed[i] = Integer.parseInt(colorParts[i], 16);
            }

        } catch(NumberFormatException nfe) {

            if (Log.isLoggable(TAG, Log.WARN)) {
                Log.w(TAG, "No valid color", nfe);
            }

            return Color.TRANSPARENT;

        }

        int alpha = 255, red, green, blue;

        if(colorParts.length == 4) {
            alpha = colorPartsParsed[0];
            red = colorPartsParsed[1];
            green = colorPartsParsed[2];
            blue = colorPartsParsed[3];
        } else {
            red = colorPartsParsed[0];
            green = colorPartsParsed[1];
            blue = colorPartsParsed[2];
        }

        return Color.argb(alpha, red, green, blue);

    }

    protected void onLayoutInflated(View v, JSONObject data) { }

    /*******************************************************************************************************************
     * Class helper methods
     ******************************************************************************************************************/
    @Override
    public void onPrepared(MediaPlayer mp) {
        // canPlay must be set before the autoplay check, otherwise play() would reject the call.
        canPlay = true;

        // The seek bar range is the duration in milliseconds, the same unit getCurrentPosition
        // uses for progress.
        seekBar.setMax(mp.getDuration());

        // Covers the case where didEnterPage ran before preparation finished and its play() call
        // was ignored.
        if(shouldAutoPlay) {
            play();
        }

        onMediaPrepared(mp);
    }

    protected void onMediaPrepared(MediaPlayer mp) {}

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Completion rewinds everything to zero (seek bar, player, resume point and label), so the
        // next play starts from the beginning.
        seekBar.setProgress(0);
        playerSeek(0);
        stopPosition = 0;
        updateTime(0);

        playButton.setVisibility(View.VISIBLE);
        pauseButton.setVisibility(View.GONE);

        if (progressThread != null) {
            progressThread.abort();
        }

        onMediaCompletion();
    }

    protected void onMediaCompletion() {}

    /*******************************************************************************************************************
     * Playback controls
     ******************************************************************************************************************/

    private void play() {
        // Does nothing if the media is already playing or not yet prepared.
        if (!playerIsPlaying() && canPlay) {

            // The player is sought back to the saved resume point on every start, which is 0 on
            // the first play and after completion.
            seekTo(stopPosition);
            updateTime(stopPosition);

            playerStart();

            playButton.setVisibility(View.GONE);
            pauseButton.setVisibility(View.VISIBLE);

            // Any older loop is aborted before it is replaced, so only one loop posts updates.
            if (progressThread != null) {
                progressThread.abort();
            }
            progressThread = new ProgressThread();
            progressThread.start();
        }
    }

    private void pause() {
        if (playButton == null) {
            // No source: the layer has no player nor controls
            return;
        }
        if (playerIsPlaying()) {

            // The position is captured before pausing so that play() can seek back to it.
            stopPosition = getCurrentPosition();

            playerPause();

            if(progressThread != null) {
                progressThread.abort();
            }

        } else {
            if(Log.isLoggable(TAG, Log.WARN)) {
                Log.w(TAG, "Player is not playing");
            }
        }

        // The buttons are reset even when nothing was playing, so the panel always shows the play
        // state after a pause request.
        playButton.setVisibility(View.VISIBLE);
        pauseButton.setVisibility(View.GONE);
    }

    private void seekTo(int position) {
        playerSeek(position);
    }

    private void mute() {
        // Mute and unmute act only while playing; pressed while paused, they change neither the
        // player nor the buttons.
        if(playerIsPlaying()) {
            playerMute();

            unmuteButton.setVisibility(View.VISIBLE);
            muteButton.setVisibility(View.GONE);
        }
    }

    private void unmute() {
        if(playerIsPlaying()) {
            playerUnmute();

            unmuteButton.setVisibility(View.GONE);
            muteButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows m:ss below one hour and h:mm:ss from then on, clamping negatives to 0 and dropping
     * leftover milliseconds. Example: 65000 gives "1:05"; 3725000 gives 3725 s, which is
     * "1:02:05".
     */
    private void updateTime(int milisecons) {
        if(time != null) {

            if(milisecons < 0) {
                milisecons = 0;
            }

            int totalSecs = milisecons / 1000;

            int hours = totalSecs / 3600;
            int mins = ((totalSecs % 3600) / 60);

            int secs = ((totalSecs % 3600) % 60);

            String strTime;

            if(totalSecs < 3600) {
                strTime = String.format(Locale.ENGLISH, "%d:%02d", mins, secs);
            } else {
                strTime = String.format(Locale.ENGLISH, "%d:%02d:%02d", hours, mins, secs);
            }
            time.setText(strTime);
        }
    }

    private void updateSeekbar(int miliseconds) {
        seekBar.setProgress(miliseconds);
    }

    /*******************************************************************************************************************
     * APLayer methods
     ******************************************************************************************************************/

    @Override
    public void didEnterPage() {
        // If the media is not prepared yet, play() is a no-op and onPrepared starts it later
        // because shouldAutoPlay is set.
        if(autoplay) {
            shouldAutoPlay = true;
            play(); // when already prepared (else onPrepared plays)
        }
    }

    @Override
    public void willLeavePage() {
        // The flag is cleared after pausing so that a preparation finishing after leaving the page
        // does not start playback.
        pause();
        shouldAutoPlay = false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        // Pauses when the host activity broadcasts that it was paused.
        if(intent.getAction().equals("com.garsatro.apdk.APLAYER_ACTIVITY_PAUSED")) {
            pause();
        }
    }

    /*******************************************************************************************************************
     * Inner classes
     ******************************************************************************************************************/
    private class ProgressThread extends Thread {
        /**
         * Volatile because abort() is called from the UI thread while run() reads the flag on this
         * thread.
         */
        private volatile boolean abort = false;

        @Override
        public void run() {
            // While playing
            while(!abort) {

                if(seekBar != null) {

                    // Posted to the view's thread because the views must be updated there; the
                    // position is read when the runnable runs, not when it is posted.
                    seekBar.post(new Runnable() {
                        @Override
                        public void run() {
                            // Notify...
                            int millis = getCurrentPosition();
                            updateTime(millis);
                            updateSeekbar(millis);
                        }
                    });

                }

                try {
                    // An interrupt ends the loop just as abort() does.
                    Thread.sleep(MILLISECS_UPDATE_TIME_SEEK);
                } catch (InterruptedException e) {
                    abort = true;
                }

            }
        }

        public void abort() {
            abort = true;
        }
    }

    /*******************************************************************************************************************
     * Abstract methods to implement
     ******************************************************************************************************************/
    protected abstract int getLayout();
    /**
     * Receives the path resolved by MediaUtils; onPrepared should follow once the player is ready.
     */
    protected abstract void prepareMedia(String path);
    protected abstract boolean playerIsPlaying();
    protected abstract void playerStart();
    protected abstract void playerPause();
    /**
     * Positions are in milliseconds, the same unit as the seek bar and stopPosition.
     */
    protected abstract void playerSeek(int miliseconds);
    protected abstract void playerMute();
    protected abstract void playerUnmute();
    protected abstract int getCurrentPosition();

}
