/*
 * Connects the IMA ads SDK to a GarneRioPlayer so that ads play over its content. The constructor
 * creates an ads loader, listens to it, and registers itself with the player to hear when content
 * finishes. requestAds builds a display container from the player's ad player and ad UI view, then
 * sends the request. When the loader delivers a manager, the manager is initialized, and its
 * events start the ads, pause and resume content, and switch the play/pause toggle between ad
 * control and content control. Errors fall back to content, and m_isAdPlaying is shared between
 * the event handler and the toggle's touch listener.
 */
package ro.garnerio.android.player;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.google.ads.interactivemedia.v3.api.AdDisplayContainer;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;
import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;

public class AdManagerIMA implements AdErrorEvent.AdErrorListener, AdsLoader.AdsLoadedListener, AdEvent.AdEventListener,
        GarneRioPlayer.OnContentCompleteListener {
    private static final String TAG = AdManagerIMA.class.getSimpleName();
    /**
     * Set to null by releaseFromDelegate, so requestAds, onAdEvent and onAdError check it before
     * use.
     */
    private GarneRioPlayer m_videoPlayerWithAdPlayback;
    /**
     * Decides whether a touch on the toggle pauses or resumes the ad.
     */
    private boolean m_isAdPlaying;
    private View m_playPauseToggle;

    private ImaSdkFactory m_sdkFactory;
    private AdsLoader m_adsLoader;
    /**
     * Holds the manager from the latest load; it is null before the first load and after
     * ALL_ADS_COMPLETED.
     */
    private AdsManager m_adsManager;
    private AdDisplayContainer m_adDisplayContainer;

    public AdManagerIMA(Context context, GarneRioPlayer videoPlayerWithAdPlayback, View playPauseToggle) {
        m_playPauseToggle = playPauseToggle;
        m_videoPlayerWithAdPlayback = videoPlayerWithAdPlayback;
        m_videoPlayerWithAdPlayback.setOnContentCompletedListener(this);
        m_isAdPlaying = false;
        m_sdkFactory = ImaSdkFactory.getInstance();
        m_adsLoader = m_sdkFactory.createAdsLoader(context);
        m_adsLoader.addAdErrorListener(this);
        m_adsLoader.addAdsLoadedListener(this);
    }

    /**
     * Disconnect this object from the delegate
     */
    void releaseFromDelegate() {
        // Only the player reference is cleared; the loader and manager listeners stay registered,
        // so callbacks that arrive later must check for the missing player.
        m_videoPlayerWithAdPlayback = null;
    }

    public void requestAds(String adTagUrl) {
        // A null or empty URL, a missing loader or a released player returns without sending any
        // request.
        if (adTagUrl == null || adTagUrl.length() == 0 || m_adsLoader == null || m_videoPlayerWithAdPlayback == null) {
            Log.v(TAG, "cannot request ad from empty URL or null player.");
            return;
        }

        Log.i(TAG, "requestAds from url=" + adTagUrl);
        // Each request gets a new container that ties the SDK to the player's ad playback and ad
        // UI view.
        m_adDisplayContainer = m_sdkFactory.createAdDisplayContainer();
        m_adDisplayContainer.setPlayer(m_videoPlayerWithAdPlayback.getVideoAdPlayer());
        m_adDisplayContainer.setAdContainer(m_videoPlayerWithAdPlayback.getAdUiContainer());

        AdsRequest request = m_sdkFactory.createAdsRequest();
        request.setAdTagUrl(adTagUrl);
        request.setAdDisplayContainer(m_adDisplayContainer);
        // The progress provider lets the SDK follow the content's position while it plays.
        request.setContentProgressProvider(m_videoPlayerWithAdPlayback.getContentProgressProvider());
        // The ad UI is shown before the request is sent; onAdError hides it again.
        m_videoPlayerWithAdPlayback.getAdUiContainer().setVisibility(View.VISIBLE);
        m_adsLoader.requestAds(request);
    }

    // AdsLoader notifies this when a manager has loaded
    @Override
    public void onAdsManagerLoaded(AdsManagerLoadedEvent adsManagerLoadedEvent) {
        // Ad(s) has been loaded, so get the ads manager for playing the ads. A manager from an
        // earlier request that has not completed is destroyed first.
        if (m_adsManager != null) {
            m_adsManager.destroy();
        }
        m_adsManager = adsManagerLoadedEvent.getAdsManager();
        // Add a listener to handle ad load / play events.
        m_adsManager.addAdErrorListener(this);
        m_adsManager.addAdEventListener(this);
        // init() does not start playback; ads start when the LOADED event reaches onAdEvent.
        m_adsManager.init();
    }

    @Override
    public void onAdEvent(AdEvent adEvent) {
        if (m_videoPlayerWithAdPlayback == null) {
            Log.e(TAG, "ad event arrived too late, the player is gone.");
            return;
        }

        Log.d(TAG, "Event: " + adEvent.getType());
        switch (adEvent.getType()) {
            case LOADED:
                m_adsManager.start();
                break;
            case CONTENT_PAUSE_REQUESTED:
                // Fired before an ad plays; pause the content now.
                m_videoPlayerWithAdPlayback.pauseContentForAdPlayback();
                m_isAdPlaying = true;
                // From here on, touches on the toggle control the ad instead of the content.
                setPlayPauseOnAdTouch();
                break;
            case CONTENT_RESUME_REQUESTED:
                // AdEventType.CONTENT_RESUME_REQUESTED is fired when the SDK wants to
                // resume your video.
                m_videoPlayerWithAdPlayback.resumeContentAfterAdPlayback();
                m_isAdPlaying = false;
                removePlayPauseOnAdTouch();
                break;
            // RESUMED and PAUSED keep the flag in step with the ad, so the next touch on the
            // toggle acts the right way.
            case RESUMED:
                m_isAdPlaying = true;
                break;
            case PAUSED:
                m_isAdPlaying = false;
                break;
            case ALL_ADS_COMPLETED:
                if (m_adsManager != null) {
                    // Clearing the field after destroying it lets the next onAdsManagerLoaded skip
                    // a second destroy.
                    m_adsManager.destroy();
                    m_adsManager = null;
                }
                break;
            default:
                break;
        }
    }

    private void setPlayPauseOnAdTouch() {
        m_playPauseToggle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean result = false;
                // Only ACTION_DOWN is consumed. For example, a tap during an ad calls pause(), the
                // PAUSED event then clears the flag, and the next tap calls resume().
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (m_isAdPlaying) {
                        m_adsManager.pause();
                    } else {
                        m_adsManager.resume();
                    }
                    result = true;
                }
                return result;
            }
        });
    }

    private void removePlayPauseOnAdTouch() {
        // Removing the listener returns touches to the toggle's own content handling.
        m_playPauseToggle.setOnTouchListener(null);
    }

    @Override
    public void onAdError(AdErrorEvent adErrorEvent) {
        Log.e(TAG, "Ad Error: " + adErrorEvent.getError().getMessage());
        // Any ad error falls back to content playback with the ad UI hidden, and the toggle
        // controls the content again.
        m_isAdPlaying = false;
        removePlayPauseOnAdTouch();
        if (m_videoPlayerWithAdPlayback != null) {
            m_videoPlayerWithAdPlayback.resumeContentAfterAdPlayback();
            m_videoPlayerWithAdPlayback.getAdUiContainer().setVisibility(View.GONE);
        }
    }

    /**
     * Tells the ads loader that the content has completed.
     */
    @Override
    public void onContentComplete() {
        Log.i(TAG, "onContentComplete");
        if (m_adsLoader != null) {
            // This lets the SDK play any ads scheduled after the content ends.
            m_adsLoader.contentComplete();
        }
    }
}
