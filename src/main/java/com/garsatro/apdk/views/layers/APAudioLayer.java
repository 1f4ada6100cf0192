package com.garsatro.apdk.views.layers;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

import com.garsatro.apdk.R;
import com.garsatro.apdk.models.LayerDataSource;
import com.garsatro.apdk.views.strategies.LayoutStrategy;

import java.io.IOException;

/**
 * A layer playing a project audio asset with a {@link MediaPlayer}, shown as the media controls.
 */
public class APAudioLayer extends APMediaLayer {

    private static final String TAG = "APAudioLayer";

    private MediaPlayer mPlayer;

    /**
     * Construct an APAudioLayer.
     *
     * @param context The activity in which the layer is contained
     * @param layerData The data for creating this layer
     * @param analyticsPath The analytics path of this layer
     * @param sourcePageId The id of the page which this layer appears on
     * @param layoutStrategy The approach to layout and scaling
     */
    public APAudioLayer(Context context, LayerDataSource layerData, String analyticsPath, String sourcePageId, LayoutStrategy layoutStrategy) {
        super(context, layerData, analyticsPath, sourcePageId, layoutStrategy);
    }

    @Override
    protected int getLayout() {
        return R.layout.audio_player;
    }

    @Override
    protected void prepareMedia(String path) {
        if (mView == null) {
            // The layer was released before its media arrived
            return;
        }
        // The player is kept in mPlayer only after prepareAsync has been called. If setDataSource
        // fails, this local instance is released and mPlayer keeps its earlier value.
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(path);
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.prepareAsync();
            mPlayer = player;
        } catch (IOException e) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "Cannot open audio " + path, e);
            }
            player.release();
        }
    }

    @Override
    protected boolean playerIsPlaying() {
        // Start, pause, seek and position also wait for canPlay, because MediaPlayer throws
        // IllegalStateException when called before it is prepared. Mute and unmute need only a
        // player, since setVolume is allowed earlier.
        return canPlay && mPlayer != null && mPlayer.isPlaying();
    }

    @Override
    protected void playerStart() {
        if (canPlay && mPlayer != null) {
            mPlayer.start();
        }
    }

    @Override
    protected void playerPause() {
        if (canPlay && mPlayer != null) {
            mPlayer.pause();
        }
    }

    @Override
    protected void playerSeek(int miliseconds) {
        if (canPlay && mPlayer != null) {
            mPlayer.seekTo(miliseconds);
        }
    }

    @Override
    protected void playerMute() {
        if (mPlayer != null) {
            mPlayer.setVolume(0.0F, 0.0F);
        }
    }

    @Override
    protected void playerUnmute() {
        if (mPlayer != null) {
            mPlayer.setVolume(1.0F, 1.0F);
        }
    }

    @Override
    protected int getCurrentPosition() {
        // Reports 0 when there is no player yet, or it cannot play.
        return (canPlay && mPlayer != null) ? mPlayer.getCurrentPosition() : 0;
    }

    @Override
    protected void onReleaseMemory() {
        if (mPlayer != null) {
            // canPlay is cleared before release, so the guarded calls stop reaching the released
            // player.
            canPlay = false;
            mPlayer.release();
            mPlayer = null;
        }
    }
}
