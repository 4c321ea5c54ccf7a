/*
 * Handles player and surface events for a GarneRioPlayer held weakly, and mostly works by reading
 * and writing that owner's fields. Video size events store the video and landscape screen sizes
 * and compute a fit ratio. They also show or hide the widescreen switch and then lay out the
 * surface. The layout is applied only while both the size-known and surface-ready flags are set.
 * Completion advances to the next trailer or episode or finishes, and errors show a dialog and
 * notify ad callbacks. Surface creation starts the stream or reloads an ad.
 */
package ro.garnerio.android.player;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.FrameLayout;

import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;

import java.lang.ref.WeakReference;

import ro.garnerio.android.commonlibrary.translations.Tr;

public class PlayerListener
        implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnVideoSizeChangedListener,
        MediaPlayer.OnInfoListener,
        MediaPlayer.OnErrorListener,
        SurfaceHolder.Callback,
        MediaPlayer.OnSeekCompleteListener {

    private static final String TAG = "MDPlayerListener";
    private WeakReference<GarneRioPlayer> mdplayer;
    /**
     * Uniform scale that fits the video inside the landscape screen; it stays 1.0 until the first
     * nonzero size event.
     */
    private float mRescaleRatio;

    public PlayerListener(GarneRioPlayer player) {
        mdplayer = new WeakReference<GarneRioPlayer>(player);
        mRescaleRatio = 1.0f;
    }

    void updateRescaledSize() {

        // Widescreen case: wFact reduces to mRescaleRatio*16/9, so the width becomes the 16:9
        // width at the scaled height.
        if(mdplayer.get().m_enableWideScreenSwitch && mdplayer.get().m_isWideScreen &&  mdplayer.get().m_videoWidth > 0 )
        {
            int scaledHeight = (int) (mdplayer.get().m_videoHeight * mRescaleRatio);

            float wFact = mdplayer.get().m_videoWidth * mRescaleRatio * 16.0f / 9.0f / mdplayer.get().m_videoWidth;
            int scaledWidth = (int)(mdplayer.get().m_videoHeight * wFact);
            // Example: for a 640x480 video on a 1200x720 screen the ratio is 1.5, giving 1280x720;
            // the width exceeds 1200, so the size becomes 1200x675.
            if(scaledWidth > mdplayer.get().m_screenWidth )
            {
                scaledHeight = scaledHeight * mdplayer.get().m_screenWidth /scaledWidth;
                scaledWidth = mdplayer.get().m_screenWidth;
            }

            mdplayer.get().m_rescaledWidth  = scaledWidth;
            mdplayer.get().m_rescaledHeight = scaledHeight;
        }
        else
        {
            // Plain scaling: a 640x480 video at ratio 1.5 becomes 960x720.
            mdplayer.get().m_rescaledWidth  = (int) (mdplayer.get().m_videoWidth * mRescaleRatio);
            mdplayer.get().m_rescaledHeight = (int) (mdplayer.get().m_videoHeight * mRescaleRatio);
        }

        // The layout waits until both the video size and the surface are known; before that, only
        // the rescaled sizes are stored.
        if(mdplayer.get().flags.isVideoSizeKnown && mdplayer.get().flags.isSurfaceReady) {

            FrameLayout.LayoutParams fls = new FrameLayout.LayoutParams(mdplayer.get().m_rescaledWidth, mdplayer.get().m_rescaledHeight);
            // Equal margins center the view; for 960x720 on 1280x720 that is 160 on each side and
            // 0 at top and bottom.
            fls.setMargins(
                    (mdplayer.get().m_screenWidth - mdplayer.get().m_rescaledWidth)/2, (mdplayer.get().m_screenHeight - mdplayer.get().m_rescaledHeight)/2,
                    (mdplayer.get().m_screenWidth - mdplayer.get().m_rescaledWidth)/2, (mdplayer.get().m_screenHeight - mdplayer.get().m_rescaledHeight)/2
            );
            fls.gravity = Gravity.CENTER;

            Log.d(TAG, String.format("surface size: " +  mdplayer.get().m_rescaledWidth + "x" + mdplayer.get().m_rescaledHeight  + " | margins: (h) %d - %d (v) %d - %d", fls.leftMargin, fls.rightMargin, fls.topMargin, fls.bottomMargin));
            mdplayer.get().m_surface.setLayoutParams(fls);
            // Makes the surface buffer follow the new layout size.
            mdplayer.get().m_surface.getHolder().setSizeFromLayout();
        }
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {

        Log.d(TAG, "onVideoSizeChanged | " + width + "x" + height);

        GarneRioPlayer p = mdplayer.get();

        // A zero dimension marks the size unknown and leaves earlier sizes and layout as they
        // were.
        if (width == 0 || height == 0) {
            mdplayer.get().flags.isVideoSizeKnown = false;
            return;
        }

        p.flags.isVideoSizeKnown = true;

        p.m_videoWidth = width;
        p.m_videoHeight = height;

        p.m_screenWidth = p.getWindow().getDecorView().getWidth();
        p.m_screenHeight = p.getWindow().getDecorView().getHeight();

        // Swapped so the width is always the longer side; the fit is computed for landscape
        // whatever the view's orientation.
        if(p.m_screenWidth < p.m_screenHeight) {
            int tmp = p.m_screenWidth;
            p.m_screenWidth = p.m_screenHeight;
            p.m_screenHeight = tmp;
        }

        mRescaleRatio = Math.min((float) p.m_screenWidth / p.m_videoWidth, (float) p.m_screenHeight / p.m_videoHeight);

        float ratio = (float) p.m_videoWidth / p.m_videoHeight;
        // True when the aspect ratio lies nearer 16:9 than 4:3, e.g. 1920x1080 (1.78), which hides
        // the switch; 640x480 (1.33) instead falls to the branch that shows it.
        if((16.0f/9.0f - ratio) < (ratio - 4.0f/3.0f) && p.m_enableWideScreenSwitch && p.m_doShowWideScreenSwitch ) {
            p.m_isWideScreen = false;
            p.setWidescreenButtonSelected(false);
            p.m_doShowWideScreenSwitch = false;
            p.m_widescreenButton.setVisibility(View.INVISIBLE);
        } else if (p.m_enableWideScreenSwitch && !p.m_doShowWideScreenSwitch){
            p.m_doShowWideScreenSwitch = true;
            p.m_widescreenButton.setVisibility(View.VISIBLE);
        }

        updateRescaledSize();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {

        // With no owner nothing is notified or finished.
        final GarneRioPlayer player = mdplayer.get();

        if (player == null) {
            Log.e(TAG, "onCompletion called but the player went away.");
            return;
        }

        // An ad's completion only ends the ad through IMA; content completion logic is skipped.
        if (player.IsAdDisplayed()) {
            Log.d("MDPlayerListenerIMA", "onCompletion called for the ad videos");
            for (VideoAdPlayer.VideoAdPlayerCallback callback : player.m_videoPlayerCallbacksIMA) {
                callback.onEnded();
            }
            return;
        }

        if (null != player.m_adIMAContentCompletedListener) {
            player.m_adIMAContentCompletedListener.onContentComplete();
        }

        // Trailer lists try the next trailer and series lists try the next episode; finish runs
        // only when neither one advances.
        if (player.getStationListUIType() == GarneRioPlayer.STATION_LIST_TRAILERS && player.m_controlsListener.getTrailerManager().trySelectNext(false)) {
            Log.w(TAG, "Next trailer was auto selected.");
        } else if (player.getStationListUIType() != GarneRioPlayer.STATION_LIST_SERIES || !player.tryAdvanceEpisode()) {
            Log.i(TAG, "On completion called, finishing..");
            mdplayer.get().finish();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error handled, so the platform does not also call onCompletion;
        // only a gone owner returns false.
        boolean r = true;
        Log.i(TAG, "onError i1:" + what + " i2:" + extra);

        // One specific device model reports this unknown error with extra MIN_VALUE; it is dropped
        // without a dialog.
        if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN && extra == Integer.MIN_VALUE && Build.MANUFACTURER.compareTo("LENOVO") == 0 && Build.MODEL.compareTo("SmartTabII7") == 0) {
            Log.i(TAG, "Ignoring error for this device.");
            return r;
        }

        if(what == -38) {
            // -38 signals an invalid operation in the current state
            Log.d(TAG, "Ignoring error -38(kind of invalid operation)");
            return r;
        }

        // These readable names feed only the debug log.
        String s1, s2;
        switch (what) {
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                s1 = "server died";
                break;
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                s1 = "unknown";
                break;
            default:
                s1 = String.valueOf(what);
                break;
        }

        switch (extra) {
            case MediaPlayer.MEDIA_ERROR_IO:
                s2 = "I/O";
                break;
            case MediaPlayer.MEDIA_ERROR_MALFORMED:
                s2 = "malformed";
                break;
            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                s2 = "unsupported";
                break;
            case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                s2 = "timed out";
                break;
            default:
                s2 = String.valueOf(extra);
                break;
        }

        Log.d(TAG, "Error i1:" + s1 + " i2:" + s2);

        GarneRioPlayer player = mdplayer.get();

        if(player == null) {
            Log.e(TAG, "Error received for gone player, please check the code.");
            return false;
        }

        // Every error that gets this far shows the same cannot-start message, whatever its codes.
        player.m_errorMessage = Tr.ERROR_CANNOT_START_CONTENT.get();
        player.showDialogAsync(GarneRioPlayer.DIALOGTYPE_ERROR_RECEIVED);

        if (player.IsAdDisplayed()) {
            for (VideoAdPlayer.VideoAdPlayerCallback callback : player.m_videoPlayerCallbacksIMA) {
                callback.onError();
            }
        }

        return r;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        Log.d(TAG, "onInfo i1:" + what + " i2:" + extra);
        // Only logged; false reports the event as not handled.
        return false;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        Log.d(TAG, "Seek complete");
        // Playback resumes after each completed seek, including the one onPrepared issues for VOD.
        mdplayer.get().m_player.start();
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        Log.d(TAG, "surfaceCreated");
        GarneRioPlayer player = mdplayer.get();
        // Set before the branches, so later size events can apply the layout even while waiting
        // for focus.
        player.flags.isSurfaceReady = true;

        if(player.m_waitingForFocus) {
            Log.w(TAG, "waiting for windows focus..");
        }
        else if (player.IsAdDisplayed() && player.m_surface.getTag() instanceof Uri) {

            Log.i("MDPlayerListenerIMA", "ad is about to be played, as a result for the chromecast streaming being interrupted.");
            try {
                player.loadPlayerWithURL((Uri) player.m_surface.getTag());
            } catch(Exception e) {
                Log.e("MDPlayerListenerIMA", "got an error: " + e.getMessage() + ", restarting stream...");
                for (VideoAdPlayer.VideoAdPlayerCallback callback : player.m_videoPlayerCallbacksIMA) {
                    callback.onError();
                }
            }
        }
        else {
            mdplayer.get().startStream(null);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        Log.d(TAG, "surface changed | format: " + format + " | size: " + width + "x" + height);
        // Only toggles the restriction overlay from the owner's flag; the size given here is just
        // logged.
        mdplayer.get().m_restrictView.setVisibility(mdplayer.get().flags.isRestricted ? View.VISIBLE : View.GONE);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        Log.d(TAG, "surface destroyed");
        // Cleared so that updateRescaledSize stops applying layout until a new surface exists.
        mdplayer.get().flags.isSurfaceReady = false;
    }
}
