package ro.garnerio.android.player.chromecast;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.app.MediaRouteButton;
import android.support.v7.app.MediaRouteControllerDialog;
import android.support.v7.app.MediaRouteControllerDialogFragment;
import android.support.v7.app.MediaRouteDialogFactory;
import android.support.v7.media.MediaControlIntent;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.util.Log;
import android.view.View;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.LaunchOptions;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.MediaTrack;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.cast.TextTrackStyle;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.images.WebImage;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import ro.garnerio.android.player.R;
import ro.garnerio.android.player.StreamingDetails;

/**
 * The manager for Chromecast
 * - keeps in sync with the external player from/to the remote device
 * - keeps in sync the remote device state with the UI (MediaRouteButton visibility, remove dialog visibility).
 */
public class ChromecastManager {

    /**
     * Values for forceChromecastButtonAspect. NOT_FORCED follows the route count, HIDDEN always
     * hides the button, and DISABLED_IF_VISIBLE keeps the button visible when routes exist but
     * disabled.
     */
    public static final int BUTTON_ASPECT_NOT_FORCED = 0;
    public static final int BUTTON_ASPECT_HIDDEN = 1;
    public static final int BUTTON_ASPECT_DISABLED_IF_VISIBLE = 2;

    /** the fallback receiver app ID */
    private static final String APPID_FALLBACK = "CC1AD845";

    private static final String TAG = ChromecastManager.class.getSimpleName();
    /** key for metadata streamID */
    private static final String METADATA_STREAM_ID = "streamID";

    /** the existing instance */
    private static ChromecastManager s_sharedInstance;
    /** authorize the cast button for use depending on the google play services availability */
    private static boolean s_isGooglePlayServicesAvailable = false;
    /** Google client API */
    private static GoogleApiClient s_googleApiClient;
    /** how much each button click should change the size of the subtitle */
    private static float SUB_FONT_SCALE_UNIT = 0.1F;
    /** subtitle track id */
    private static long s_subId = 1L;
    /** active subtitle track ids */
    private static long[] s_subIDs = new long[]{s_subId};
    /** count for the registrations */
    private static int s_connCount = 0;
    /** count for the available routes (devices) */
    private static int s_routeCount = 0;
    /** listener for the player's updates */
    private ChromecastListener m_listener;
    /** the video player wrapper */
    private RemoteMediaPlayer m_remoteMediaPlayer;
    /** local flag indicating whether application was launched successfully */
    private boolean m_applicationStarted;
    /** local flag indicating whether application is waiting for the reconnect on the receiver */
    private boolean m_waitingForReconnect;
    /** the current player app ID from the chrome cast store. */
    private String m_appID = APPID_FALLBACK;
    /** the current media button used for the remote connection */
    private MediaRouteButton m_mediaRouteButton;
    /** the current app context. released when the last registration stops. */
    private Context m_context;
    /** the receiver application's status */
    private String m_applicationStatus = "";
    /** the state of the remote player */
    private int m_playerState = MediaStatus.PLAYER_STATE_UNKNOWN;
    /** the idle reason of the remote player */
    private int m_idleReason = MediaStatus.IDLE_REASON_NONE;
    /** whether the remote player is buffering */
    private boolean m_isBuffering = false;
    /** store a copy of the lastly received media information. do not rebuild it! reuse. */
    MediaInfo m_lastKnownInfo = null;
    /** the controller dialog reference */
    WeakReference<ChromecastDialog> m_dialogRef = null;
    /** the media router */
    private MediaRouter m_mediaRouter;
    /** the callback used by the media router */
    private final RouterCallback m_mediaRouterCallback = new RouterCallback();
    /** Google callback for connection to the chromecast */
    private final ConnectionCallbacks m_googleConnectionCallback = new ConnectionCallbacks();
    /** Google callback for connection failures to the chromecast (google api related) */
    private final GoogleApiClient.OnConnectionFailedListener m_googleConnectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
        @Override
        public void onConnectionFailed(ConnectionResult result) {
            // Any connection failure ends the session and leaves the receiver app.
            teardown(true);
        }
    };
    /** subtitle loading in progress so we're waiting until it changes. */
    private boolean m_subsLoading = false;
    /** the route selector for devices capable of remote playback categories */
    private final MediaRouteSelector m_mediaRouteSelector = new MediaRouteSelector.Builder().addControlCategory(
            MediaControlIntent.CATEGORY_REMOTE_PLAYBACK).build();

    private ChromecastManager() {}

    /**
     * return the existing instance or create one if needed
     *
     * @param context needed context for resources to extract the app ID.
     * @return the single existing instance for this manager
     */
    public static ChromecastManager getInstance(Context context) {
        // There is a single shared instance. Every call replaces its context and router with those
        // of the caller.
        if (s_sharedInstance == null) {
            s_sharedInstance = new ChromecastManager();
        }
        s_sharedInstance.setContext(context);
        s_sharedInstance.m_mediaRouter = MediaRouter.getInstance(context.getApplicationContext());
        return s_sharedInstance;
    }

    /**
     * get the application context needed for the media router instance
     *
     * @param context the current activity's context.
     */
    private void setContext(Context context) {
        m_context = context;
        m_applicationStatus = m_context.getString(R.string.chromecast_no_info);
        m_appID = m_context.getString(R.string.chromecast_receiver_id);
        // An empty receiver id resource falls back to APPID_FALLBACK.
        if (m_appID == null || m_appID.length() == 0) {
            m_appID = APPID_FALLBACK;
        }
    }

    /**
     * ask the receiver for a status update.
     */
    public void requestStatusUpdate() {
        // request status update..
        if (isConnected()) {
            // The result is ignored. The answer arrives through the player's onStatusUpdated
            // listener.
            m_remoteMediaPlayer.requestStatus(s_googleApiClient).setResultCallback(null);
        }
    }

    /**
     * refresh the button's layout
     */
    public void setChromecastButton(MediaRouteButton button) {
        if (button == null) {
            Log.e(TAG, "No MediaRouteButton provided. You shouldn't see this message. Please check the code!");
        } else {

            final Context context = button.getContext();
            m_mediaRouteButton = button;
            // The button stays hidden until routes are found or a session is detected in onStart.
            m_mediaRouteButton.setVisibility(View.GONE);

            // check google play services and apply its results
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
                s_isGooglePlayServicesAvailable = false;
                Log.w(TAG, "the android API level " + Build.VERSION.SDK_INT + " is too low, so the cast button is hidden for good");
            } else {
                final int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
                s_isGooglePlayServicesAvailable = status == ConnectionResult.SUCCESS;
                if (!s_isGooglePlayServicesAvailable) {
                    // The fix-up dialog needs an Activity. Other contexts only get a log entry,
                    // and the button stays hidden.
                    if (GooglePlayServicesUtil.isUserRecoverableError(status) && context instanceof Activity) {
                        Log.i(TAG, "ask the user to fix the google play services issue");
                        GooglePlayServicesUtil.showErrorDialogFragment(status, (Activity) context, 0);
                    } else {
                        Log.w(TAG, " the device doesn't have the googlePlay services installed, so the cast button is hidden for good.");
                    }

                } else {
                    Log.d(TAG, "setting the media route button...");
                    m_mediaRouteButton.setRouteSelector(m_mediaRouteSelector);
                    m_mediaRouteButton.setDialogFactory(new MediaRouteDialogFactory() {
                        @NonNull
                        @Override
                        public MediaRouteControllerDialogFragment onCreateControllerDialogFragment() {
                            return new MediaRouteControllerDialogFragment() {
                                @Override
                                public MediaRouteControllerDialog onCreateControllerDialog(Context context, Bundle savedInstanceState) {
                                    ChromecastDialog dialog = new ChromecastDialog(context, ChromecastManager.this);
                                    // A weak reference lets the dialog be collected when it
                                    // closes. Each use checks get() for null.
                                    m_dialogRef = new WeakReference<ChromecastDialog>(dialog);
                                    return dialog;
                                }
                            };
                        }
                    });
                }
            }
        }
    }

    /**
     * called once when activity started to save an attach callback.
     *
     * @param button   the available or newly added button for this cast device.
     * @param listener the current callback that will be active until new callback replaces it.
     */

    public void onStart(MediaRouteButton button, ChromecastListener listener) {
        if (button == null) {
            Log.e(TAG, "null button, shouldn't see this.");
        } else {
            Log.d(TAG, "set listener to " + (listener == null ? "" : listener.getClass().getSimpleName()) + " " + this);
            m_listener = listener;
            s_connCount++;
            m_mediaRouter = MediaRouter.getInstance(button.getContext().getApplicationContext());

            // The router callback and the reattachment of an existing client happen only on the
            // first registration. onStop removes the callback when the count returns to zero.
            if (s_connCount == 1) {
                // first time do that..
                m_mediaRouter.addCallback(m_mediaRouteSelector, m_mediaRouterCallback, MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
                if (s_googleApiClient != null) {
                    Log.i(TAG, "Google API client not null on start");
                    s_googleApiClient.connect();
                    // The callbacks are registered again on the kept client so that onConnected
                    // and failures reach this instance after a restart.
                    s_googleApiClient.registerConnectionCallbacks(m_googleConnectionCallback);
                    s_googleApiClient.registerConnectionFailedListener(m_googleConnectionFailedListener);
                }
            }
            // check if we have something to continue
            m_mediaRouteButton = button;
            setContext(m_mediaRouteButton.getContext());
            MediaRouter.RouteInfo selectedRoute = m_mediaRouter.getSelectedRoute();
            // A non-default selected route means a cast session survived the previous screen. The
            // button is shown and the receiver app is reconnected instead of waiting for a new
            // selection.
            if (selectedRoute != null && !selectedRoute.isDefault()) {
                Log.d(TAG, "detected a valid selected route, ensure an app is launched..");
                m_mediaRouteButton.setVisibility(View.VISIBLE);
                ensureRemoteApp(selectedRoute);
            } else {
                boolean hasRoutes = s_routeCount > 0;
                m_mediaRouteButton.setVisibility(hasRoutes ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * changes the active listener for the manager
     *
     * @param listener the player's UI or null if ui stopped to notify ui
     */
    public void setActive(ChromecastListener listener) {
        m_listener = listener;
        // A null listener hides the button. Because isConnected needs a visible button, this also
        // blocks all remote commands until a listener is set again.
        forceChromecastButtonAspect(isActive() ? BUTTON_ASPECT_NOT_FORCED : BUTTON_ASPECT_HIDDEN);
    }

    /**
     * @return true if the player has a responsible UI
     */
    public boolean isActive() {
        return m_listener != null;
    }

    /**
     * called once when the activity stopped.. detach listener
     *
     * @param listener an active or inactive listener that should be removed.
     */
    public void onStop(ChromecastListener listener) {
        // Each onStart must be paired with exactly one onStop. At zero the router callback is
        // removed and the context is released, and only then will onDestroy tear the session down.
        s_connCount--;
        if (s_connCount == 0) {
            Log.i(TAG, "onroute REM " + m_mediaRouterCallback);
            m_mediaRouter.removeCallback(m_mediaRouterCallback);
            m_context = null;
        }
        // force no listener..
        if (listener != null) {
            // The listener is cleared only if it is still the current one, so a late stop from a
            // previous screen does not detach the listener of a newer screen.
            if (listener == m_listener) {
                Log.i(TAG, "removing listener... " + listener.getClass().getSimpleName());
                m_listener = null;
            }
        }
    }

    public void onDestroy() {
        // The session is kept while any registration is still active. teardown(false) resets local
        // state and closes the connection without leaving the receiver app.
        if (s_connCount == 0) {
            // remove app if the caller is the last one
            teardown(false);
        }
    }

    /**
     * start the receiver app on the route's device unless already connected or connecting.
     *
     * @param route the current active selected route.
     */
    private void ensureRemoteApp(MediaRouter.RouteInfo route) {
        if (route == null) {
            Log.e(TAG, "route is null. Shouldn't see this message");
        } else if (isConnected() || s_googleApiClient != null && s_googleApiClient.isConnecting()) {
            Log.i(TAG, "already connected or connection in progress");
        } else {
            CastDevice selectedDevice = CastDevice.getFromBundle(route.getExtras());
            if (selectedDevice == null) {
                Log.d(TAG, "the selected device is null, cannot start receiver app");
            } else {
                startRemoteReceiverApp(selectedDevice);
            }
        }
    }

    /**
     * try to get the app status from the receiver if connected and notify the provided listener.
     */
    private void updateAppStatus() {
        // dig into app status and update UI listeners.

        String reasonOfError = "";
        if (s_googleApiClient == null) {
            reasonOfError += "no GoogleApiClient ";
        }
        if (!m_applicationStarted) {
            reasonOfError += " application not started";
        }
        if (m_waitingForReconnect) {
            reasonOfError += " connection suspended (recconecting in process)";
        }
        // The reasons are concatenated so that one log line lists every missing precondition.
        if (reasonOfError.length() > 0) {
            Log.w(TAG, "cannot update the app status, reason: " + reasonOfError);
        } else {
            Log.d(TAG, "requesting app status..");
            String appStatus = "";
            try {
                appStatus = Cast.CastApi.getApplicationStatus(s_googleApiClient);
            } catch (Exception ex) {
                Log.e(TAG, "(maybe you should't see this) Trying to get the app status, but got an error: " + ex.getMessage());
            }
            // The listener and the dialog are notified only when the status text actually changes.
            // A failed read leaves appStatus empty and is compared like any other value.
            if (appStatus != null && appStatus.compareTo(m_applicationStatus) != 0) {
                Log.d(TAG, "onApplicationStatusChanged from " + m_applicationStatus + " to: " + appStatus);

                m_applicationStatus = appStatus;
                if (m_listener != null) {
                    // sse the listener to refresh the current status, changed!
                    m_listener.onRemoteStatusChanged(m_applicationStatus);
                }

                // see if dialog is changed!
                if (m_dialogRef != null) {
                    ChromecastDialog dialog = m_dialogRef.get();
                    if (dialog != null) {
                        dialog.updateAspect();
                    }
                }

            } else {
                Log.d(TAG, "the status remains the same:" + m_applicationStatus + "new appStatus=" + appStatus);
            }
        }
    }

    /**
     * starts the google api and the receiver. called by onStart resume and on select route.
     */
    private void startRemoteReceiverApp(CastDevice currentDevice) {
        Log.d(TAG, "starting remote receiver app..");
        Cast.CastOptions.Builder apiOptionsBuilder = Cast.CastOptions.builder(currentDevice, new Cast.Listener() {
            @Override
            public void onApplicationStatusChanged() {
                updateAppStatus();
            }

            @Override
            public void onApplicationDisconnected(int errorCode) {
                if (errorCode != 0) {
                    Log.e(TAG, "onAppDisconnected withError=" + errorCode);
                    // A non-zero error code also drops the route to the default. This can trigger
                    // onRouteUnselected and another teardown, which then finds no client and only
                    // resets state.
                    m_mediaRouter.selectRoute(m_mediaRouter.getDefaultRoute());
                } else {
                    Log.e(TAG, "onAppDisconnected with error code:" + errorCode);
                }
                teardown(true);
            }

        });

        Cast.CastOptions apiOptions = apiOptionsBuilder.build();

        // Only one client exists at a time. Any previous one is disconnected before it is
        // replaced, and the app is marked not started until the new launch succeeds.
        if (s_googleApiClient != null && (s_googleApiClient.isConnected() || s_googleApiClient.isConnecting())) {
            Log.w(TAG, "disconnect from the previous google client..");
            s_googleApiClient.disconnect();
            s_googleApiClient = null;
            m_applicationStarted = false;

        }
        // m_context must be non-null here. It is set by getInstance or onStart and cleared by
        // onStop when the last registration ends.
        s_googleApiClient = new GoogleApiClient.Builder(m_context.getApplicationContext())
                .addApi(Cast.API, apiOptions)
                .addConnectionCallbacks(m_googleConnectionCallback)
                .addOnConnectionFailedListener(m_googleConnectionFailedListener)
                .build();
        s_googleApiClient.connect();
    }

    /**
     * start the remote player's listeners
     */
    private void startRemotePlayer() {
        Log.d(TAG, "start remote player..");
        m_remoteMediaPlayer = new RemoteMediaPlayer();

        m_remoteMediaPlayer.setOnStatusUpdatedListener(new RemoteMediaPlayer.OnStatusUpdatedListener() {
            @Override
            public void onStatusUpdated() {
                MediaStatus mediaStatus = m_remoteMediaPlayer.getMediaStatus();
                if (mediaStatus != null) {
                    // check media info
                    MediaInfo currentInfo = mediaStatus.getMediaInfo();
                    // Stream changes are detected only when both the previous and the current info
                    // have metadata. The first status after connecting only records the info.
                    if (m_lastKnownInfo != null && m_lastKnownInfo.getMetadata() != null && currentInfo != null && currentInfo.getMetadata() != null) {
                        String previousStreamID = m_lastKnownInfo.getMetadata().getString(METADATA_STREAM_ID);
                        String currentStreamID = currentInfo.getMetadata().getString(METADATA_STREAM_ID);

                        // notify on change of streams with the new ID 
                        if (m_listener != null &&
                                (((previousStreamID != null) ^ (currentStreamID != null)) || ((currentStreamID != null && previousStreamID != null) && (currentStreamID.compareTo(previousStreamID) != 0)))) {
                            m_listener.onStreamChanged(currentStreamID);
                        }
                    }
                    m_lastKnownInfo = currentInfo;

                    // check playback status
                    m_playerState = mediaStatus.getPlayerState();
                    m_idleReason = mediaStatus.getIdleReason();
                    if (m_listener != null) {
                        // notify play state changed !
                        m_listener.onPlayStateChanged(m_playerState == MediaStatus.PLAYER_STATE_PLAYING || m_playerState == MediaStatus.PLAYER_STATE_BUFFERING,
                                m_playerState == MediaStatus.PLAYER_STATE_IDLE ? m_idleReason : MediaStatus.IDLE_REASON_NONE);

                        m_listener.onProgressChanged(mediaStatus.getStreamPosition(), m_lastKnownInfo != null ? m_lastKnownInfo.getStreamDuration() : 0);
                    }
                    // notify the controller dialog
                    if (m_dialogRef != null) {
                        ChromecastDialog dialog = m_dialogRef.get();
                        if (dialog != null) {
                            dialog.updateMediaInfo(m_lastKnownInfo);
                        }
                    }

                    // check buffering
                    if (m_playerState == MediaStatus.PLAYER_STATE_BUFFERING) {
                        // notify buffering switch ON
                        m_isBuffering = true;
                        if (m_listener != null) {
                            m_listener.onWork(true);
                        }
                    } else if (m_isBuffering) {
                        m_isBuffering = false;
                        if (m_listener != null) {
                            m_listener.onWork(false);
                        }
                    }
                }
            }
        });
        try {
            // Routes the player's namespace messages to the RemoteMediaPlayer. Without this,
            // onStatusUpdated never fires and no request gets an answer.
            Cast.CastApi.setMessageReceivedCallbacks(s_googleApiClient, m_remoteMediaPlayer.getNamespace(), m_remoteMediaPlayer);
        } catch (Exception e) {
            Log.e(TAG, "Exception while creating channel", e);
        }

        // request an update
        requestStatusUpdate();
    }

    /**
     * stop the current remote player.
     *
     * @param stopAppOnRemotePlayer if it should leave the application
     */
    private void teardown(boolean stopAppOnRemotePlayer) {
        Log.d(TAG, "teardown: " + stopAppOnRemotePlayer);
        Log.d(TAG, "teardown googleApiClient:" + (s_googleApiClient != null));
        boolean stoppedPlayer = false;
        if (s_googleApiClient != null) {
            Log.d(TAG, "teardown appStarted:" + m_applicationStarted);
            Log.d(TAG, "teardown connected:" + (s_googleApiClient.isConnected() || s_googleApiClient.isConnecting()));
            if (stopAppOnRemotePlayer) {
                if (s_googleApiClient.isConnected() || s_googleApiClient.isConnecting()) {
                    stoppedPlayer = true;
                    try {
                        Cast.CastApi.leaveApplication(s_googleApiClient);
                        if (m_remoteMediaPlayer != null) {
                            Cast.CastApi.removeMessageReceivedCallbacks(s_googleApiClient, m_remoteMediaPlayer.getNamespace());
                            m_remoteMediaPlayer = null;
                        }
                    } catch (IOException e) {
                        Log.e(TAG, "Exception while removing channel", e);
                    } catch (IllegalStateException e) {
                        Log.e(TAG, "Exception while removing channel", e);
                    }
                    if (s_googleApiClient != null) {
                        // The client is captured here because the static field is set to null
                        // right below, before the delayed disconnect runs.
                        final GoogleApiClient ref = s_googleApiClient;
                        // The disconnect is posted 100 ms later so that leaveApplication and the
                        // channel removal above go out before the client closes. The Handler binds
                        // to the calling thread's looper, so teardown must run on a thread that
                        // has one.
                        Handler handler = new Handler();
                        Runnable r = new Runnable() {
                            @Override
                            public void run() {
                                ref.disconnect();
                            }
                        };
                        handler.postDelayed(r, 100);
                    }
                }
            } else {
                // the receiver app keeps playing; only this sender's connection is closed
                s_googleApiClient.disconnect();
            }
            m_applicationStarted = false;
            s_googleApiClient = null;
        }
        m_lastKnownInfo = null;
        m_applicationStatus = "";
        Log.d(TAG, "teardown listener:" + (m_listener != null) + " " + this);
        // connectionCallback(false) is sent only when a live or connecting session was actually
        // stopped. The extra onWork(false) closes the onWork(true) that onConnectionSuspended
        // issued.
        if (m_listener != null && stoppedPlayer) {
            m_listener.connectionCallback(false);
            if (m_waitingForReconnect) {
                m_listener.onWork(false);
            }
        }
        m_waitingForReconnect = false;

        if (m_dialogRef != null) {
            ChromecastDialog dialog = m_dialogRef.get();
            if (dialog != null) {
                dialog.updateAspect();
            }
        }
    }

    private ResultCallback<RemoteMediaPlayer.MediaChannelResult> createResultCallback() {
        // Closes the onWork(true) issued before each command, whether the command succeeded or
        // not.
        return new ResultCallback<RemoteMediaPlayer.MediaChannelResult>() {
            @Override
            public void onResult(RemoteMediaPlayer.MediaChannelResult result) {
                if (m_listener != null) {
                    m_listener.onWork(false);
                }
            }
        };
    }

    /**
     * @return true if youu are connected to the chromecaast, false otherwise
     */
    public boolean isConnected() {
        // Every remote command checks this, so it also requires the route button to be visible.
        // Hiding the button through setActive(null), BUTTON_ASPECT_HIDDEN or the last route
        // disappearing turns play, pause, seek, volume and load into silent no-ops even while the
        // cast session stays up.
        return s_isGooglePlayServicesAvailable &&
                m_applicationStarted &&
                s_googleApiClient != null &&
                s_googleApiClient.isConnected() &&
                m_mediaRouteButton != null &&
                m_mediaRouteButton.getVisibility() == View.VISIBLE;
    }

    /**
     * check if a video is playing or buffering
     *
     * @return true if it's playing or buffering
     */
    public boolean isPlaying() {
        return m_playerState == MediaStatus.PLAYER_STATE_PLAYING || m_playerState == MediaStatus.PLAYER_STATE_BUFFERING;
    }

    /**
     * get the super player status
     *
     * @return the last known status of the chromecast player
     */
    public int getPlaybackState() {
        return m_playerState;
    }

    /**
     * get reason why player is idle
     *
     * @return the current idle reason
     */
    public int getIdleReason() {
        return m_idleReason;
    }

    /**
     * get the player's receiver's status (to identify if it's standby or not)
     *
     * @return the last known player status
     */
    public String getRemoteStatus() {
        return m_applicationStatus;
    }


    public void setVolume(double volume) {
        if (isConnected() && m_remoteMediaPlayer!= null) {
            if (m_listener != null){
                m_listener.onWork(true);
            }
            m_remoteMediaPlayer.setStreamVolume(s_googleApiClient, volume).setResultCallback(createResultCallback());
        }
    }

    /**
     * jump to the specified point
     *
     * @param mSec where to jump
     */
    public void seekTo(final int mSec) {
        if (isConnected() && m_remoteMediaPlayer!= null) {
            if (m_listener != null){
                m_listener.onWork(true);
            }
            m_remoteMediaPlayer.seek(s_googleApiClient, mSec) .setResultCallback(createResultCallback());;
        }

    }

    /**
     * pause the playback
     */
    public void pauseMedia() {
        if (isConnected()) {
            if (m_listener != null) {
                m_listener.onWork(true);
            }
            Log.i(TAG, "pauseMedia..");
            m_remoteMediaPlayer.pause(s_googleApiClient).setResultCallback(createResultCallback());
        }
    }

    /**
     * play the media
     */
    public void playMedia() {
        if (isConnected()) {
            if (m_listener != null) {
                m_listener.onWork(true);
            }
            Log.i(TAG, "playMedia..");
            m_remoteMediaPlayer.play(s_googleApiClient).setResultCallback(createResultCallback());
        }
    }

    /**
     * find the current stream id being played
     *
     * @return the stream ID string or an empty string*
     */
    private String optCurrentPlayingStreamID() {
        String streamID = "";
        // Returns an empty string, never null, when nothing is connected or no stream id is known.
        if (isConnected() && m_lastKnownInfo != null && m_lastKnownInfo.getMetadata() != null) {
            streamID = m_lastKnownInfo.getMetadata().getString(METADATA_STREAM_ID);
            if (streamID == null) {
                streamID = "";
            }
        }
        return streamID;
    }

    private void loadSubtitle() {
        if (isConnected()) {
            m_subsLoading = true;
            // m_subsLoading blocks font size changes until the receiver answers. It is cleared
            // whatever the result status is.
            m_remoteMediaPlayer.setActiveMediaTracks(s_googleApiClient, s_subIDs).setResultCallback(new ResultCallback<RemoteMediaPlayer.MediaChannelResult>() {
                @Override
                public void onResult(RemoteMediaPlayer.MediaChannelResult result) {
                    m_subsLoading = false;
                }
            });
        }
    }

    /**
     * @return true if the currently playing video remote client has an active subtitle.
     */
    public boolean hasSubtitle() {
        boolean hasSubs = false;
        if (isConnected() && m_lastKnownInfo != null) {
            List<MediaTrack> tracks = m_lastKnownInfo.getMediaTracks();
            if (tracks != null && tracks.size() > 0) {
                for (MediaTrack track : tracks) {
                    if (track != null && track.getSubtype() == MediaTrack.SUBTYPE_SUBTITLES) {
                        hasSubs = true;
                        break;
                    }
                }
            }
        }
        return hasSubs;
    }

    public void setSubtitleFontSize(boolean increase) {

        // The size cannot change while the subtitle track is still being activated, nor when the
        // receiver reports no style to scale.
        if (hasSubtitle() && !m_subsLoading && m_lastKnownInfo.getTextTrackStyle() != null) {
            // all set!
            TextTrackStyle subStyles = m_lastKnownInfo.getTextTrackStyle();
            float scale = subStyles.getFontScale();

            // Each call moves the scale by 0.1, for example 1.0 to 1.1 when increasing. The value
            // is clamped at 0, so 0.05 minus 0.1 becomes 0.
            float newScale = scale + (increase ? +1 : -1) * SUB_FONT_SCALE_UNIT;
            if (newScale < 0) {
                newScale = 0f;
            }
            Log.d(TAG, "sub font scaled to:" + newScale);
            // The style object taken from the last known info is changed in place and then sent.
            // No result is awaited.
            subStyles.setFontScale(newScale);
            m_remoteMediaPlayer.setTextTrackStyle(s_googleApiClient, subStyles);
        } else {
            Log.e(TAG, "cannot change the subtitles for the chromecast.");
        }
    }

    /**
     * starts the video title provided
     *
     * @return true if start video did not failed
     */
    public boolean tryStartVideo(String playURL, final StreamingDetails stream, int initialPositionInMillis) {

        Log.d(TAG, "tryStartVideo");
        // test again for errors!
        String errorStart = "";
        // Each later check overwrites the earlier message, so only the last failing reason is
        // logged.
        if (stream == null) {
            errorStart = "empty play param";
        }
        if (!s_isGooglePlayServicesAvailable) {
            errorStart = " the google play services are not installed.";
        }
        if (!isConnected()) {
            errorStart = " no chromecast device connected";
        }
        boolean startedPlaying = false;

        if (errorStart.length() > 0) {
            Log.e(TAG, errorStart);
        } else {
            String startedVideoStreamID = optCurrentPlayingStreamID();

            // If the same stream id is already playing, the load is skipped and only the status is
            // refreshed. This still counts as started.
            if (isPlaying() && startedVideoStreamID != null && startedVideoStreamID.length() > 0
                    && stream.getStreamID().compareTo(startedVideoStreamID) == 0) {
                Log.i(TAG, "already playing the same video");
                updateAppStatus();
                requestStatusUpdate();
                startedPlaying = true;
            } else {

                Log.i(TAG, "loadingVideo: " + stream.chromecastTitle);

                String playFail = "";
                MediaMetadata mediaMetadata = new MediaMetadata(stream.isVOD() ? MediaMetadata.MEDIA_TYPE_MOVIE : MediaMetadata.MEDIA_TYPE_GENERIC);
                mediaMetadata.putString(MediaMetadata.KEY_TITLE, stream.chromecastTitle);

                Uri thumb = null;
                // A thumbnail that fails to parse is ignored, and the media is sent without an
                // image.
                try {
                    thumb = Uri.parse(stream.chromecastThumbnailURL);
                } catch (Exception ex) {
                    // do nothing
                }
                if (thumb != null) {
                    mediaMetadata.addImage(new WebImage(thumb));
                }

                mediaMetadata.putString(MediaMetadata.KEY_SERIES_TITLE, stream.chromecastSeasonTitle);
                mediaMetadata.putInt(MediaMetadata.KEY_SEASON_NUMBER, stream.chromecastSeasonIndex);
                mediaMetadata.putInt(MediaMetadata.KEY_EPISODE_NUMBER, stream.chromecastEpisodeIndex);

                mediaMetadata.putString(METADATA_STREAM_ID, stream.getStreamID());

                int streamType = stream.isVOD() ? MediaInfo.STREAM_TYPE_BUFFERED : MediaInfo.STREAM_TYPE_LIVE;
                Log.d(TAG, "setting chromecast player with url=" + playURL);
                String contentType = "video/mp4";
                // The content type is chosen by a substring of the URL. ".m3u8" selects HLS,
                // ".ism" or "Manifest?" selects Smooth Streaming, and anything else is sent as
                // mp4.
                if (playURL.contains(".m3u8")) {
                    contentType = "application/x-mpegurl";
                } else if (playURL.contains(".ism") || playURL.contains("Manifest?")) {
                    contentType = "application/vnd.ms-sstr+xml";
                }
                MediaInfo.Builder mediaInfoBuilder = new MediaInfo.Builder(playURL);
                String subtitlesURI = stream.getSubtitlesURL(true);
                // A subtitle track is attached only for VOD streams with a non-empty subtitle URL.
                // Its id is s_subId, the same id that loadSubtitle activates.
                if (stream.isVOD() && subtitlesURI.length() > 0) {
                    MediaTrack subtitleTrack =
                            new MediaTrack.Builder(s_subId, MediaTrack.TYPE_TEXT)
                                    .setLanguage("ro")
                                    .setContentId(subtitlesURI)
                                    .setSubtype(MediaTrack.SUBTYPE_SUBTITLES)
                                    .build();
                    List<MediaTrack> tracks = new ArrayList<>();
                    tracks.add(subtitleTrack);

                    TextTrackStyle textTrackStyle = new TextTrackStyle();

                    // #01000000 is black with alpha 1 of 255, which gives an almost transparent
                    // background behind the text.
                    textTrackStyle.setBackgroundColor(Color.parseColor("#01000000"));
                    textTrackStyle.setForegroundColor(Color.WHITE);
                    textTrackStyle.setEdgeColor(Color.BLACK);
                    textTrackStyle.setEdgeType(TextTrackStyle.EDGE_TYPE_OUTLINE);
                    textTrackStyle.setFontGenericFamily(TextTrackStyle.FONT_FAMILY_SANS_SERIF);

                    mediaInfoBuilder.setMediaTracks(tracks).setTextTrackStyle(textTrackStyle);
                }

                MediaInfo mediaInfo = mediaInfoBuilder.setContentType(contentType)
                        .setStreamType(streamType)
                        .setMetadata(mediaMetadata)
                        .build();

                if (m_listener != null) {
                    m_listener.onWork(true);
                }

                try {
                    // Live streams load without a start position. VOD streams start at
                    // initialPositionInMillis, and once the load succeeds they activate the
                    // subtitle track. Activating it earlier would target media that is not loaded
                    // yet.
                    if (streamType == MediaInfo.STREAM_TYPE_LIVE) {
                        m_remoteMediaPlayer.load(s_googleApiClient, mediaInfo, true).setResultCallback(createResultCallback());
                    } else {
                        m_remoteMediaPlayer.load(s_googleApiClient, mediaInfo, true, initialPositionInMillis)
                                .setResultCallback(new ResultCallback<RemoteMediaPlayer.MediaChannelResult>() {
                                    @Override
                                    public void onResult(RemoteMediaPlayer.MediaChannelResult mediaChannelResult) {
                                        Log.d(TAG, "onResult isSuccess=" + mediaChannelResult.getStatus().isSuccess() + " isCanceled=" + mediaChannelResult.getStatus().isCanceled());
                                        if (m_listener != null) {
                                            m_listener.onWork(false);
                                        }
                                        if (mediaChannelResult.getStatus().isSuccess()) {
                                            if (stream.isVOD() && subtitlesURI.length() > 0) {
                                                loadSubtitle();
                                            }
                                        }
                                    }
                                });
                    }
                } catch (IllegalStateException e) {
                    playFail = "Problem occurred with media during loading: " + e;
                } catch (Exception e) {
                    playFail = "Problem opening media during loading: " + e;
                }
                if (playFail.length() > 0) {
                    Log.e(TAG, playFail);
                } else {
                    // true means the load request was sent. The outcome arrives later through the
                    // result callback and status updates.
                    startedPlaying = true;
                }
            }
        }


        return startedPlaying;
    }

    /**
     * make the media route button "hidden".
     *
     * @param buttonAspect one of the BUTTON_ASPECT_* values
     */
    public void forceChromecastButtonAspect(final int buttonAspect) {
        View buttonView = m_mediaRouteButton;
        if (buttonView == null) {
            Log.w(TAG, "cannot forceChromecastButtonVisiblility: button is null.");
        } else {
            // The button is disabled for DISABLED_IF_VISIBLE and during any pending reconnect,
            // whatever aspect is asked for. Unless HIDDEN is requested, the button is visible only
            // while at least one route exists.
            m_mediaRouteButton.setEnabled(buttonAspect != BUTTON_ASPECT_DISABLED_IF_VISIBLE && !m_waitingForReconnect);
            if (buttonAspect == BUTTON_ASPECT_HIDDEN) {
                buttonView.setVisibility(View.GONE);
            } else {
                buttonView.setVisibility(s_routeCount > 0 ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * The chrome cast player listener.
     */
    public interface ChromecastListener {

        /**
         * Called with true once the receiver app has launched, and with false when teardown stops
         * a live session.
         */
        void connectionCallback(boolean didConnect);

        void onConnectionLost();

        /**
         * Called in pairs around remote work. true marks the start and false marks the end.
         */
        void onWork(boolean hasStarted);

        void onRemoteStatusChanged(String status);

        void onStreamChanged(String streamID);

        void onProgressChanged(long milliPosition, long duration);

        void onPlayStateChanged(boolean isPlaying, int idleReason);

    }

    /**
     * the callback for media router selection
     */
    private class RouterCallback extends MediaRouter.Callback {
        @Override
        public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
            if (route.supportsControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK)) {
                Log.i(TAG, "onRouteSelected");
                ensureRemoteApp(route);
            }
        }

        @Override
        public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {
            Log.d(TAG, "onRouteUnselected " + m_waitingForReconnect);
            // While a suspended connection is being re-established, route changes do not end the
            // session.
            if (route.supportsControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK) && !m_waitingForReconnect) {
                teardown(true);
            }
        }

        @Override
        public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
            Log.i(TAG, "onRouteAdded:");
            s_routeCount++;
            // The button is updated only on the transitions from zero to one route and from one to
            // zero.
            if (s_routeCount == 1) {
                forceChromecastButtonAspect(BUTTON_ASPECT_NOT_FORCED);
            }
        }

        @Override
        public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {
            Log.i(TAG, "onRouteRemoved" + route);
            s_routeCount--;
            if (s_routeCount == 0) {
                forceChromecastButtonAspect(BUTTON_ASPECT_HIDDEN);
            }

        }
    }

    private class ConnectionCallbacks implements GoogleApiClient.ConnectionCallbacks {
        @Override
        public void onConnected(Bundle connectionHint) {
            // There are two paths. After a suspension this is a reconnect to the same session, and
            // no new launch is made. Otherwise this is the first connection of a fresh client and
            // the receiver app has to be launched.
            if (m_waitingForReconnect) {
                m_waitingForReconnect = false;

                // Check if the receiver app is still running
                if ((connectionHint != null)
                        && connectionHint.getBoolean(Cast.EXTRA_APP_NO_LONGER_RUNNING)) {
                    Log.d(TAG, "the same app is not running anymore, so disconnect");
                    teardown(true);
                }
                if (m_listener != null) {
                    m_listener.onWork(false);
                }
            } else {
                // teardown may have cleared the client while the connect was pending. In that case
                // nothing is launched.
                if (s_googleApiClient == null) {
                    Log.w(TAG, "Arrived too late, the party's over.");
                    teardown(true);
                } else {
                    try {
                        // If the receiver app is already running on the device, it is joined
                        // instead of restarted.
                        LaunchOptions options = new LaunchOptions.Builder().setRelaunchIfRunning(false).build();
                        Cast.CastApi.launchApplication(s_googleApiClient, m_appID, options).setResultCallback(
                                new ResultCallback<Cast.ApplicationConnectionResult>() {
                                    @Override
                                    public void onResult(Cast.ApplicationConnectionResult result) {
                                        Status status = result.getStatus();
                                        Log.d(TAG, "receiver connected to chromecast..status=" + status);
                                        // Checked again because teardown may have run while the
                                        // launch was pending. m_applicationStarted must be true
                                        // before updateAppStatus and isConnected accept the
                                        // session, and the player is created before the listener
                                        // is told it is connected.
                                        if (status.isSuccess() && s_googleApiClient != null) {
                                            m_applicationStarted = true;
                                            updateAppStatus();
                                            Log.i(TAG, "appStatus on connect=" + m_applicationStatus);
                                            startRemotePlayer();
                                            if (m_listener != null) {
                                                m_listener.connectionCallback(true);
                                            }
                                        } else {
                                            teardown(true);
                                        }
                                    }
                                });
                    } catch (Exception ex) {
                        Log.e(TAG, "Failed to launch application", ex);
                        teardown(true);
                    }
                }
            }
        }

        @Override
        public void onConnectionSuspended(int cause) {
            Log.i(TAG, "onConnectionSuspended cause=" + cause);
            // Sets the waiting flag and onWork(true). They are cleared by onConnected or by
            // teardown. The button stays disabled until forceChromecastButtonAspect runs again.
            m_waitingForReconnect = true;
            if (m_listener != null) {
                m_listener.onWork(true);
                m_listener.onConnectionLost();
            }
            // disable button until playback starts..
            forceChromecastButtonAspect(BUTTON_ASPECT_DISABLED_IF_VISIBLE);
        }
    }
}
