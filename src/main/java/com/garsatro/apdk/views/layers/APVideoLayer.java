package com.garsatro.apdk.views.layers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.VideoView;

import com.garsatro.apdk.APDK;
import com.garsatro.apdk.R;
import com.garsatro.apdk.activities.FullscreenVideoActivity;
import com.garsatro.apdk.models.LayerDataSource;
import com.garsatro.apdk.views.strategies.LayoutStrategy;

import org.json.JSONObject;

/**
 * A media layer that plays video in a VideoView from the video_player layout. It shows the
 * controls bar on touch and can hand playback to FullscreenVideoActivity.
 */
public class APVideoLayer extends APMediaLayer implements View.OnTouchListener {

    private static final String TAG = "APVideoLayer";

    /**
     * How long the controls bar stays after playback starts or after a touch. It is then hidden
     * only if the video is still playing.
     */
    private static final int MILLISECS_TO_SHOW_CONTROLS = 3000;

    private VideoView videoView;
    /**
     * Set only in onMediaPrepared; until then playerMute and playerUnmute do nothing.
     */
    private MediaPlayer player;
    private String videoPath;

    /**
     * Flag indicates if touch event processing is currently performed, in order not to
     * process simultaneous or fast sequent touches.
     */
    private boolean videoIsBeingTouched = false;

    /**
     * Construct an APVideoLayer.
     *
     * @param context The activity in which the layer is contained
     * @param layerData The data for creating this layer
     * @param analyticsPath The analytics path of this layer
     * @param sourcePageId The id of the page which this layer appears on
     * @param layoutStrategy The approach to layout and scaling
     */
    public APVideoLayer(Context context, LayerDataSource layerData, String analyticsPath, String sourcePageId, LayoutStrategy layoutStrategy) {
        super(context, layerData, analyticsPath, sourcePageId, layoutStrategy);
    }

    @Override
    protected int getLayout() {
        return R.layout.video_player;
    }

    @Override
    protected void onLayoutInflated(View v, JSONObject json) {
        super.onLayoutInflated(v, json);
        // videoView is null until this inflation, which is why every player method checks it.
        videoView = (VideoView) v.findViewById(R.id.videoViewLayer);

        Button enterButton = (Button) v.findViewById(R.id.videoFullscreenEnter);
        enterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFullscreen(v.getContext());
            }
        });
    }

    @Override
    protected void prepareMedia(String url) {
        videoView.setVideoPath(url);
        videoView.setOnTouchListener(this);
        videoView.setOnPreparedListener(this);
        videoView.setOnCompletionListener(this);

        // Kept for the fullscreen activity. While it is null, the fullscreen button does nothing.
        videoPath = url;
    }

    @Override
    protected void playerStart() {
        if (videoView != null) {
            videoView.start();
            videoView.requestFocus();
            videoView.setKeepScreenOn(true);

            // Earlier hide callbacks are not cancelled, so the bar can disappear sooner than 3000
            // ms after the latest start or touch.
            controlsBar.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (playerIsPlaying()) {
                        controlsBar.setVisibility(View.GONE);
                    }
                }
            }, MILLISECS_TO_SHOW_CONTROLS);
        }
    }

    @Override
    protected void playerPause() {
        if (videoView != null) {
            videoView.pause();
            videoView.setKeepScreenOn(false);
        }
    }

    @Override
    protected void playerSeek(int millisecs) {
        if (videoView != null) {
            videoView.seekTo(millisecs);
        }
    }

    @Override
    protected boolean playerIsPlaying() {
        return videoView != null && videoView.isPlaying();
    }

    @Override
    protected int getCurrentPosition() {
        return videoView != null ? videoView.getCurrentPosition() : 0;
    }

    @Override
    protected void playerMute() {
        if (videoView != null && player != null) {
            player.setVolume(0.0F, 0.0F);
        }
    }

    @Override
    protected void playerUnmute() {
        if (videoView != null && player != null) {
            player.setVolume(1.0F, 1.0F);
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // For 100 ms after a handled event, further touch events are ignored, so one tap (down and
        // up) calls videoOnTouch once.
        if (!videoIsBeingTouched) {
            videoIsBeingTouched = true;
            videoOnTouch();

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    videoIsBeingTouched = false;
                }
            }, 100);
        }

        // Every event is consumed, so the VideoView's own touch handling never runs.
        return true;
    }

    /**
     * Acts only once playback is possible and a path is set. With no project activity it logs and
     * returns without pausing.
     */
    private void onFullscreen(Context context) {
        // Ignore the command if the video can't be played yet.
        if (canPlay && videoPath != null) {

            APDK apdk = APDK.getInstance();
            Activity projectActivity = apdk.getProjectActivity();
            if (projectActivity == null) {
                if (Log.isLoggable(TAG, Log.WARN)) {
                    Log.w(TAG, "No activity to start video in fullscreen mode");
                }
                return;
            }


            // Pause video in this activity.
            playerPause();

            // Create intent and start the fullscreen activity.
            Intent intent = new Intent(projectActivity, FullscreenVideoActivity.class);
            // The extras carry the path, controlsBackgroundColor and the current position in
            // milliseconds. Their names must match what the receiving activity reads.
            intent.putExtra("path", videoPath);
            intent.putExtra("bgcolor", controlsBackgroundColor);
            intent.putExtra("time", getCurrentPosition());
            context.startActivity(intent);
        }
    }


    private void videoOnTouch() {

        // If controls is not visible, it'll appear after the click.
        // We need to show controls and wait MILLISECS_TO_SHOW_CONTROLS millisecs before hiding controls.
        if (controlsBar.getVisibility() != View.VISIBLE) {

            controlsBar.setVisibility(View.VISIBLE);

            controlsBar.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (playerIsPlaying()) {
                        controlsBar.setVisibility(View.GONE);
                    }
                }
            }, MILLISECS_TO_SHOW_CONTROLS);
        }
    }

    /*
     * Video event handlers
     */

    @Override
    public void onMediaCompletion() {
        // The bar stays visible after completion because the pending hide callbacks hide it only
        // while the video is playing.
        controlsBar.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onMediaPrepared(MediaPlayer mp) {
        super.onMediaPrepared(mp);
        player = mp;
    }
}
