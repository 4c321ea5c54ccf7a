/*
 * Wraps the platform MediaPlayer so that every prepare, play, pause, stop, reset, release and seek
 * also updates the owning GarneRioPlayer's flags. The constructor hands most player events to a
 * PlayerListener and keeps the prepared event for itself. prepare and prepareAsync raise a
 * preparing flag here and on the owner; onPrepared clears both and then quits, hands over to
 * content, or starts and seeks. The owner's flag blocks stop, reset and release while it is set.
 * sendPlayerStatusCallback routes each start, pause and stop either to the global content callback
 * or to the IMA ad callbacks, and it tracks the last ad state.
 */
package ro.garnerio.android.player;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;

import java.io.IOException;
import java.lang.ref.WeakReference;

import ro.garnerio.android.player.GarneRioPlayer.PlayerStatusCallback;

/**
 * MediaPlayer subclass that keeps the owning GarneRioPlayer's flags and play button in step
 * with play, pause and stop. It reports each status change either to the content callback or to
 * the IMA ad callbacks. The owner is held weakly, so this player does not keep it alive.
 */
public class MediaPlayerHarness extends MediaPlayer implements MediaPlayer.OnPreparedListener {

    private static final String TAG = "MPHarness";
    /**
     * Read afresh with get() in each method, so a player whose owner has been collected skips most
     * of its owner-related work.
     */
    public WeakReference<GarneRioPlayer> mdplayer;
    /**
     * Last status sent down the ad path; it decides whether an ad start becomes onResume or
     * onPlay, and the content path resets it to stopped.
     */
    int m_lastAdState = PlayerStatusCallback.PLAYER_STOPPED;
    /**
     * Set when a prepare starts and cleared in onPrepared, or when the prepare throws (the
     * exception then goes on to the caller). A second prepare or prepareAsync while it is set is
     * ignored.
     */
    boolean m_isPreparing = false;
    static final int ABERRANT_DURATION_MILLIS = 360000000; /* 100 hours */

    /**
     * Completion, size, info, error and seek events go to the listener, while this object takes
     * onPrepared so that it can clear the preparing flags itself.
     */
    public MediaPlayerHarness(GarneRioPlayer player, PlayerListener listener) {

        this.mdplayer = new WeakReference<GarneRioPlayer>(player);

        setOnCompletionListener(listener);
        setOnVideoSizeChangedListener(listener);
        setOnInfoListener(listener);
        setOnErrorListener(listener);
        setOnSeekCompleteListener(listener);
        setOnPreparedListener(this);
        setAudioStreamType(AudioManager.STREAM_MUSIC);
    }

    boolean isPreparing() { return m_isPreparing; }

    /**
     * Synchronous prepare; after success both preparing flags stay set until onPrepared clears
     * them.
     */
    public void prepare() throws IOException {
        if(m_isPreparing) {
            Log.i(TAG, "cannot call prepareAsync when it's preparing..");
            return;
        }
        m_isPreparing = true;
        Log.i(TAG, "[prepare]");
        GarneRioPlayer player = mdplayer.get();

        try {
            // The owner flag is raised before preparing, so stop, reset and release become no-ops
            // until onPrepared (or a failed prepare) clears it.
            player.flags.isPreparing = true;
            super.prepare();
        } catch (Exception e) {
            Log.i(TAG, "[prepare] exception: " + e);
            e.printStackTrace();
            // Both flags are cleared before rethrowing, so a later prepare is accepted and stop,
            // reset and release act again.
            m_isPreparing = false;
            if(player != null){
                player.flags.isPreparing = false;
            }
            throw e;
        }
        Log.i(TAG, "[prepare] done");
    }

    /**
     * Same guard and flag handling as prepare, but this returns at once and the result arrives
     * through onPrepared.
     */
    public void prepareAsync() {
        if(m_isPreparing) {
            Log.i(TAG, "cannot call prepareAsync when it's preparing..");
            return;
        }
        m_isPreparing = true;
        Log.i(TAG, "[prepareAsync]");
        GarneRioPlayer player = mdplayer.get();

        try {
            player.flags.isPreparing = true;
            super.prepareAsync();
        } catch (Exception e) {
            Log.i(TAG, "[prepareAsync] exception: " + e);
            e.printStackTrace();
            m_isPreparing = false;
            if(player != null){
                player.flags.isPreparing = false;
            }
            throw e;
        }
        Log.i(TAG, "[prepareAsync] done");
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        m_isPreparing = false;
        GarneRioPlayer player = mdplayer.get();
        if (player != null) {
            Log.i(TAG, "On prepared called. | quitting: " + player.m_isQuitting);

            // Cleared before the branches below because stop and release return without acting
            // while this flag is set; otherwise the quitting branch could not release.
            player.flags.isPreparing = false;
            player.flags.isPrepared = true;

            if (player.m_isQuitting || (player.isAudioOnly())) {
                stop();
                release();
            } else if (player.flags.adErrorEncountedWhilePreparing) {
                player.resumeContentAfterAdPlayback();
            } else {
                // Goes through the start override, which plays only when the owner's flags report
                // ready to play.
                mp.start();
                if (player.getStream().isVOD() && !player.IsAdDisplayed()) {

                    // Consumes the one-shot skip flag; nothing else depends on it here.
                    if (player.m_skipNextRedirect) {
                        player.m_skipNextRedirect = false;
                    }

                    // Resumes VOD content at the owner's clock position; seekTo clamps it to the
                    // duration.
                    seekTo(player.m_currentClockMillis);
                }

                // After 3000 ms the owner's onWork(false) runs on the loading bar's UI thread.
                player.m_loadingBar.postDelayed(new Runnable() {
                    public void run() {
                        player.onWork(false);
                    }
                }, 3000L);
            }
        }
    }

    @Override
    public void start() {
        GarneRioPlayer player = mdplayer.get();

        // Without an owner, or before the owner is ready, start does nothing and reports nothing.
        if (player != null && player.flags.isReadyToPlay()) {
            try {
                player.flags.isPlaying = true;
                player.setPlayButtonAspect(false);
                super.start();
                // Reached only when super.start did not throw, so a failed start sends no status.
                sendPlayerStatusCallback(PlayerStatusCallback.PLAYER_START_PLAYING);
            } catch (Exception e) {
                Log.i(TAG, "[start] exception: " + e);
                e.printStackTrace();
            }

            Log.i(TAG, "[start] done");
        }
    }

    @Override
    public void pause() {
        GarneRioPlayer player = mdplayer.get();
        // Flag and button are updated before the platform pause, and the pause status is sent only
        // if it succeeds.
        try {
            player.flags.isPlaying = false;
            player.setPlayButtonAspect(true);
            super.pause();
            sendPlayerStatusCallback(PlayerStatusCallback.PLAYER_START_PAUSE);
        } catch (Exception e) {
            Log.i(TAG, "[pause] exception: " + e);
            e.printStackTrace();
        }

        Log.i(TAG, "[pause] done");
    }

    @Override
    public void stop(){
        Log.i(TAG, "[stop] isPreparing: " + mdplayer.get().flags.isPreparing);
        // Skipped while the owner is preparing, so nothing is stopped or reported then.
        if(mdplayer.get() !=null && !mdplayer.get().flags.isPreparing) {
            try {
                mdplayer.get().flags.isPlaying = false;
                mdplayer.get().setPlayButtonAspect(true);
                super.stop();
                sendPlayerStatusCallback(PlayerStatusCallback.PLAYER_STOPPED);
            } catch (Exception e) {
                Log.i(TAG, "[stop] exception: " + e);
                e.printStackTrace();
            }
        }
    }

    @Override
    public void reset(){
        if(mdplayer.get() !=null && !mdplayer.get().flags.isPreparing) {
            Log.d(TAG, "[reset]");

            try {
                mdplayer.get().flags.isPlaying = false;
                mdplayer.get().setPlayButtonAspect(true);
                super.reset();
                // After a successful platform reset, the shared s_wvUtil's stopWV is also called.
                GarneRioPlayer.s_wvUtil.stopWV();
            } catch (Exception e) {
                Log.e(TAG, "[reset] exception: " + e);
                e.printStackTrace();
            }
            Log.d(TAG, "[reset] done");

        }  else {
            Log.w(TAG, "reset() ignored because isPreparing.");
        }
    }

    @Override
    public void release(){
        // Also skipped while preparing; release leaves the owner's flags untouched.
        if(mdplayer.get() !=null && !mdplayer.get().flags.isPreparing) {
            try {
                super.release();
            } catch (Exception e) {
                Log.e(TAG, "[release] exception: " + e);
                e.printStackTrace();
            }
            Log.i(TAG, "[release] done");
        }
    }

    @Override
    public void seekTo(int msec) {
        if(mdplayer.get() != null) {
            // Cleared on every call that has an owner, even when the seek itself is skipped.
            mdplayer.get().keepSeekPosition = false;
            // While connected, the seek goes unclamped to the owner's m_chromecastManager instead
            // of this player.
            if (mdplayer.get().m_chromecastManager.isConnected()) {
                mdplayer.get().m_chromecastManager.seekTo(msec);
            } else if (!mdplayer.get().flags.isPrepared) {
                Log.i(TAG, "avoid seekTo because the player is not prepared.");
            } else {
                int dur = getDuration();

                if (msec < 0)
                    msec = 0;

                // Clamping example: with a duration of 60000, -500 becomes 0 and 90000 becomes
                // 60000; a duration of 0 leaves only the lower bound.
                if (dur > 0 & msec > dur)
                    msec = dur;

                Log.w(TAG, "[seekTo] msec: " + msec + " duration=" + dur);

                try {
                    super.seekTo(msec);
                } catch (Exception e) {
                    Log.e(TAG, "[seekTo] exception: " + e);
                    e.printStackTrace();
                }

                Log.i(TAG, "[seekTo] done");
            }
        }
    }

    @Override
    public int getCurrentPosition() {
        int r = 0;

        try {
            // Returns 0 whenever the platform call throws, such as in a state where position is
            // not available.
            r = super.getCurrentPosition();
        } catch (Exception e) {
            Log.i(TAG, "[getCurrentPosition] exception: " + e);
            e.printStackTrace();
        }

        return r;
    }

    @Override
    public int getDuration() {
        int r = 0;

        try {
            r = super.getDuration();
        } catch (Exception e) {
            Log.i(TAG, "[getDuration] exception: " + e);
            e.printStackTrace();
        }

        return r;
    }

    @Override
    public boolean isPlaying() {
        boolean r = false;

        try {
            GarneRioPlayer player = mdplayer.get();
            // True if either the platform reports playing or the owner's flag is set, so it can be
            // true before the platform has started.
            r = super.isPlaying() || (player != null && player.flags.isPlaying);
        } catch (Exception e) {
            Log.i(TAG, "[isPlaying] exception: " + e);
            e.printStackTrace();
        }

        return r;
    }

    // playerStatus: 0 = playing, 1 = paused, 2 = stopped
    private void sendPlayerStatusCallback(int playerStatus){
        // Let's check to see if we are still displaying an ad
        final GarneRioPlayer player = mdplayer.get();
        // Content path when no ad is shown or there are no IMA callbacks to notify.
        if (!player.IsAdDisplayed() || player.m_videoPlayerCallbacksIMA == null)
        {
            // Resetting to stopped makes the next ad start call onPlay, not onResume.
            m_lastAdState = PlayerStatusCallback.PLAYER_STOPPED;
            // Lets send a status update for the content instead
            if (GarneRioPlayer.g_playEventsCallback != null){
                String channelName = player.getStream().getStreamName();
                GarneRioPlayer.g_playEventsCallback.playerStatusChanged(player,playerStatus,
                        channelName, player.getStream().isVOD());
            }
        } else {
            // If the player status has changed lets notify the listeners.
            if (playerStatus == PlayerStatusCallback.PLAYER_START_PLAYING) {
                // Only a start that follows a pause on the ad path counts as a resume.
                if (m_lastAdState == PlayerStatusCallback.PLAYER_START_PAUSE)
                {
                    // Call resume
                    for (VideoAdPlayer.VideoAdPlayerCallback callback : player.m_videoPlayerCallbacksIMA)
                    {
                        callback.onResume();
                    }
                } else {
                    //Call play
                    for (VideoAdPlayer.VideoAdPlayerCallback callback : player.m_videoPlayerCallbacksIMA)
                    {
                        callback.onPlay();
                    }
                }
            } else if (playerStatus == PlayerStatusCallback.PLAYER_START_PAUSE) {
                // Call pause
                for (VideoAdPlayer.VideoAdPlayerCallback callback : player.m_videoPlayerCallbacksIMA)
                {
                    callback.onPause();
                }
            } else if (player.IsAdDisplayed() && player.m_isQuitting) {
                for (VideoAdPlayer.VideoAdPlayerCallback callback : player.m_videoPlayerCallbacksIMA) {
                    callback.onEnded();
                }
            }
            // Recorded for every status on the ad path, including stops that sent no callback.
            m_lastAdState = playerStatus;
        }
    }
}
