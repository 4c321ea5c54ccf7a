package ro.garnerio.android.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.MediaRouteButton;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.ads.interactivemedia.v3.api.player.ContentProgressProvider;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;
import com.google.android.gms.cast.MediaStatus;
import com.garnerio.android.ads.AdControlPlayer;
import com.garnerio.android.ads.AdmobUsage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ro.garnerio.android.commonlibrary.AnalyticsTracker;
import ro.garnerio.android.commonlibrary.HorizontalListView;
import ro.garnerio.android.commonlibrary.JsonEX;
import ro.garnerio.android.commonlibrary.common.Common;
import ro.garnerio.android.commonlibrary.images.ImageLoader;
import ro.garnerio.android.commonlibrary.translations.Tr;
import ro.garnerio.android.player.chromecast.ChromecastManager;
import ro.garnerio.android.player.controls.BaseSelector;
import ro.garnerio.android.player.controls.ChannelSelector;
import ro.garnerio.android.player.controls.FadeAnimationController;
import ro.garnerio.android.player.controls.QualityManager;
import ro.garnerio.android.player.controls.SeriesSelector;
import ro.garnerio.android.player.proxy.PassMiddleMan;
import ro.garnerio.android.player.proxy.TSMiddleMan;

public class GarneRioPlayer extends FragmentActivity 
	implements ImageLoader.ImageLoaderDelegate, // tooltip manager
			   View.OnClickListener, // play/close/next/prev button
			   HorizontalListView.ArrowNavigationListener,
			   ChromecastManager.ChromecastListener, // player controls in Chromecast
			   HeadphonesOffDetector.OnHeadphonesOffListener, QualityManager.Listener,
			   AdControlPlayer
{	   	
	/**
	 * Dialog ids passed to showDialog and showDialogAsync and switched on in onCreateDialog. The
	 * values are not contiguous, so new ids must not collide with the existing 0, 1, 4, 5, 6 and
	 * 7.
	 */
	public static final int DIALOGTYPE_CANNOT_START = 0;
	public static final int DIALOGTYPE_ERROR_RECEIVED = 1;
	public static final int DIALOGTYPE_ERROR_RECEIVED_AUDIO_LIVE = 7;
	public static final int DIALOGTYPE_GEOPROTECTION = 4;
	public static final int DIALOGTYPE_RESUMEDENIED = 5;
	public static final int DIALOGTYPE_WARNING_3G = 6;
	
	/**
	 * Station list modes read from EXTRA_USE_STATION_LIST. initStationUiFromBundle falls back to
	 * STATION_LIST_NONE when the initial entry cannot be found in the lists, so later code sees
	 * NONE even if the caller asked for a list.
	 */
	public static final int STATION_LIST_NONE = 0;
	public static final int STATION_LIST_CHANNELS = 1;
	public static final int STATION_LIST_SERIES = 2;
	public static final int STATION_LIST_TRAILERS = 3;
	
	/**
	 * Intent extra keys. onCreate reads the running application, wide-screen switch, trailer flag
	 * and the two station-list keys directly, and passes the bundle to
	 * StreamingDetails.initFromBundle for the rest. EXTRA_PLAY_URL and EXTRA_PLAY_URL_CHROMECAST
	 * are also used as JSON keys inside list entries.
	 */
	public static final String EXTRA_PUBLISHER ="publisher";
	public static final String EXTRA_ESN_KEY = "esnKey";
	public static final String EXTRA_APP_INST= "appInst";
	public static final String EXTRA_STREAM_HIGH= "streamHigh";
	public static final String EXTRA_STREAM_LOW= "streamLow";
	public static final String EXTRA_REQUIRES_PIN= "requiresPIN";
	public static final String EXTRA_GEO_PROTECTION= "geoProtection";
	public static final String EXTRA_PLAY_URL= "playURL";
	public static final String EXTRA_PLAY_URL_CHROMECAST= "chromecastPlayURL";
	public static final String EXTRA_NEEDS_AUTH= "needsAuth";
	public static final String EXTRA_USE_TS_PROXY= "useTSProxy";
	public static final String EXTRA_IS_VOD= "isVOD";
	public static final String EXTRA_REFERRER="referrer";
	public static final String EXTRA_IS_TRAILER = "isTrailer";
	public static final String EXTRA_WARNING_3G= "warning3g";
	public static final String EXTRA_OTHER_PARAMS= "otherParams";
	public static final String EXTRA_STATION_LISTS = "stationLists";
	public static final String EXTRA_USE_STATION_LIST = "useStationList";
	
	public static final String EXTRA_ENABLE_WIDE_SCREEN_SWITCH = "enableWideScreenSwitch";
	public static final String EXTRA_APP_NAME = "appName";
	public static final String EXTRA_DEVICE_ID ="deviceID";
	public static final String EXTRA_DEVICE_SIGNATURE ="deviceSignature";
	
	public static final String EXTRA_SHOULD_RESUME_URL= "shouldResumeURL";
	public static final String EXTRA_REDIRECT_RESTRICTION_URL= "redirectRestrictionURL";
	public static final String EXTRA_WILL_START_PLAYING_URL= "willStartPlayingURL";
	
	public static final String EXTRA_PRIVATE_KEY_HEX= "privateKeyHex";
	public static final String EXTRA_SUBTITLES_URL= "subtitlesURL";
	
	public static final String EXTRA_DIRECT_URL_HIGH= "directURLHigh";
	public static final String EXTRA_DELAY_HIGH= "delayHigh";
	public static final String EXTRA_TOKEN_HIGH= "tokenHigh";
	public static final String EXTRA_PBX_HIGH_1= "pbxHigh1";
	public static final String EXTRA_PBX_HIGH_2= "pbxHigh2";
	
	public static final String EXTRA_DELAY_LOW= "delayLow";
	public static final String EXTRA_PBX_LOW_1= "pbxLow1";
	public static final String EXTRA_PBX_LOW_2= "pbxLow2";
	public static final String EXTRA_TOKEN_LOW= "tokenLow";
	public static final String EXTRA_PBX_FAIL_URL= "pbxFailURL";
	public static final String EXTRA_RESTRICTION_URL= "restrictionURL";
	
	public static final String EXTRA_STREAM_TITLE= "streamTitle";	
	public static final String EXTRA_SERVER_OVERRIDE_NAME= "serverOverrideName";
	public static final String EXTRA_SERVER_PORT= "serverPort";

	public static final String EXTRA_INDEX_SERVER_NAME= "indexServerName";
	public static final String EXTRA_INDEX_SERVER_PORT= "indexServerPort";
	public static final String EXTRA_STREAM_THUMBNAIL = "streamThumbnail";
	public static final String EXTRA_AD_ROOT = "adRoot";
	public static final String EXTRA_STREAM_TYPE = "streamType";
	public static final String EXTRA_RUNNING_APPLICATION= "runningApplication";
	
	/**
	 * Compared with m_stream.connectionType. Only CONNECTIONTYPE_PBX is tested in this class:
	 * startStream then reuses m_lastPBXClipURL when m_playCalledOnPBXDelayEnd is set.
	 */
	public static final int CONNECTIONTYPE_BALANCER = 0;
	public static final int CONNECTIONTYPE_DIRECTURL = 1;
	public static final int CONNECTIONTYPE_PBX = 2;
	public static final int CONNECTIONTYPE_MP4AUTH = 3;	
	
	/**
	 * Activity result codes. checkTimeLimit sets RESULT_TIME_LIMIT_EXCEEDED just before finish().
	 */
	public static final int RESULT_TIME_LIMIT_EXCEEDED = 2;
	public static final int RESULT_TRAILER_SELECTED = 3;

    /**
     * Values returned by getPlayerType. An enabled live audio player takes priority over a
     * connected Chromecast, which takes priority over local video.
     */
    public static final int PLAYER_TYPE_VIDEO = 1;
    public static final int PLAYER_TYPE_CHROMECAST = 2;
    public static final int PLAYER_TYPE_AUDIO = 3;

    // image loader indexes of the images shown directly in ImageViews
    public static final int IC_INDEX_STATION = 1;
    public static final int IC_INDEX_TRAILER = 3;
    public static final int IC_INDEX_RESTRICTION_BG = 4;
    public static final int IC_INDEX_SEASON = 5;

    /**
     * Views whose tag is an Integer at or above this offset are treated as channel items by
     * onClick. For example, a tag of 8003 plays station 3 of the current set.
     */
    private static final int CHANNEL_ITEM_TAG_OFFSET = 8000;

    private static final String TAG = "MDPlayer";

	/**
	 * Shared-preferences key, inside the MD_PLAYER_PREFERENCES file, for a JSON object that maps
	 * each low-quality stream name to a ClockEntry's JSON. saveSeekbarPosition writes it, and
	 * askTheLocalPositionCache reads it once per activity.
	 */
	private static final String PREF_CLOCKS_JSON = "clocksJSON";
	static final String PREF_VIDEO_QUALITY_TITLE = "videoQualityTitle";
	static final String PREF_IS_HD = "isHD";
    static final String MD_PLAYER_PREFERENCES = "MDPlayerPreferences";
    /**
     * When true, onKeyDown handles remote-control keys itself instead of deferring to the base
     * activity.
     */
    public static boolean IS_STB_BUILD = false;

    /**
     * Static hooks installed by embedding code. g_lifecycleCallback is invoked from onStart,
     * onStop and onRestart only when it is non-null.
     */
    public static PlayerStatusCallback g_playEventsCallback;
    public static ActivityLifecycleCallback g_lifecycleCallback;

    /**
     * localPlayAfterTests passes every local play URL through this before loading it. NopWvUtil
     * returns the URI unchanged, and ActiveWvUtil delegates to WvUtil.
     */
    static CompatWvUtil s_wvUtil = new ActiveWvUtil();

    /**
     * Set by resetStreamingDetails to the resolved entry JSON only while this activity was started
     * for a result (getCallingActivity non-null); otherwise it is reset to null.
     */
    public static JSONObject g_playedJson;
    public static JSONObject g_trailerJson;

    private final boolean m_isPassMiddleManEnabled = false;
    private final boolean m_isTSMiddleManEnabled = false;

	/**
	 * Handler message codes. Each handled message re-posts itself after ASK_FOR_ADS_MILIS, so once
	 * started the polling continues every second until handler.removeCallbacksAndMessages(null)
	 * runs in onPause, startFixedTimeAdCheck or the ad reset in startStream.
	 */
	private static final int SHOW_INTERSTITIAL_VOD = 100;
	private static final int SHOW_INTERSTITIAL_LIVE = 101;
	
	/**
	 * Copied from "isVOD" of the JSON read by getAdsType. It selects VOD or live polling in
	 * startFixedTimeAdCheck and decides whether interstitial timestamps are stored as given or as
	 * differences.
	 */
	private boolean vodInterstitials = false;

    private static final int ASK_FOR_ADS_MILIS = 1000;


    /**
     * Playback position in milliseconds. startStream and whereToPlay use it as the start or seek
     * point for the next play, saveSeekbarPosition reports and caches it, and the Chromecast start
     * receives it as well.
     */
    int m_currentClockMillis;
	/**
	 * Set in onPauseInternal and cleared in onResumeInternal. Being volatile, a write on one
	 * thread is visible to reads on another.
	 */
	volatile boolean m_isQuitting;
	boolean m_isWideScreen;
	/**
	 * Scale factors against an 800x480 reference. On a 1280x720 screen they are 1.6 and 1.5, so
	 * the Chromecast placeholder icon in whereToPlay becomes 480x333 pixels.
	 */
	double m_widthMultiplier;
	double m_heightMultiplier;
	int m_videoWidth,m_videoHeight;
	/**
	 * m_screenWidth holds the larger display dimension and m_screenHeight the smaller one,
	 * whatever the orientation at onCreate.
	 */
	int m_screenWidth,m_screenHeight;
	int m_rescaledWidth, m_rescaledHeight;
    /**
     * Play icon chosen with the theme in onCreate. It is shown whenever the play button is in the
     * paused state; the pause icon is shared by all themes.
     */
    private int m_playButtonResource;
	
	boolean m_doShowWideScreenSwitch;
	boolean m_enableWideScreenSwitch;
	/**
	 * When set and the connection type is PBX, startStream plays m_lastPBXClipURL instead of
	 * computing a new clip URL, and clears this flag.
	 */
	boolean m_playCalledOnPBXDelayEnd;
	/**
	 * Set by restartStreamOnQualityChange before it restarts the stream.
	 */
	boolean m_skipNextRedirect;
	/**
	 * When non-null, this text replaces the default message of the cannot-start and error-received
	 * dialogs. onPlayStateChanged fills it on a remote playback error.
	 */
	String m_errorMessage;
	/**
	 * Indexes into m_stationLists; -1 means nothing is selected yet. Both are changed together by
	 * playChannel and changeOverlaySelection, and m_currentStationIndex is also reset to 0 when
	 * the audio list is built from a lone audio item.
	 */
	private int m_currentStationSetIndex = -1;
	private int m_currentStationIndex = -1;
	TextView m_clockText;
	
	ImageButton m_playButton;
	private ImageButton m_closeButton, m_prevButton, m_nextButton;
	TextView m_widescreenButton;
	TextView m_liveAudioButton;
	
	private QualityManager mQualityManager;
	CustomSeekbar m_seekbar;
	private View m_controlsHolder;
    private RelativeLayout m_controllerTop;
    private RelativeLayout m_controllerBottom;
	SurfaceView m_surface;
	boolean m_isShowingControls;

    View m_liveAudioShield;
    MediaPlayerHarness m_player;
	Flags flags;
	private StreamingDetails m_stream;
	private int m_stationUIType = STATION_LIST_NONE;
	/**
	 * Array of station sets, each an object whose "items" array holds the entries. The set index
	 * picks the object and the station index picks the item (season and episode for series).
	 */
	private JSONArray m_stationLists;
	private RestrictionHandler m_restrictioner;
	/**
	 * Episodes that actually started playing. stopLocalPlayer adds m_validatedEpisode here the
	 * first time an episode stops; the set is created lazily on that first add.
	 */
	private Set<EpisodeIndex> m_watchedEpisodes;
	/**
	 * Promoted from m_pendingEpisode by lastTweakBeforePlay, so only selections that reached the
	 * play step become validated.
	 */
	private EpisodeIndex m_validatedEpisode;
	/**
	 * Set by changeOverlaySelection to the newly selected indexes, and cleared when
	 * lastTweakBeforePlay promotes it.
	 */
	private EpisodeIndex m_pendingEpisode;
	/**
	 * The selection before the latest change (null after the initial selection).
	 * toggleLiveAudioMode compares it with the audio player's current item to decide whether video
	 * must restart on another channel.
	 */
	EpisodeIndex m_lastStationItem;
	ProgressBar m_loadingBar;
	TextView m_playerPlaceholderLabel;
    private JSONObject m_initialJson;
	private BaseSelector m_selector;
    RelativeLayout m_restrictView;
    ImageView m_restrictImage;
	TextView m_restrictLabel;

    /**
     * The entry object last passed to startStream. It is compared by reference to decide whether
     * IMA ads are requested, whether the audio item is refreshed, and which entry is replayed
     * after a Chromecast connect or disconnect.
     */
    JSONObject m_lastPlayedEntry = null;
	
	private SubtitlesHelper m_subtitlesHelper;
	
	/**
	 * Position cache keyed by low-quality stream name. It stays null until
	 * askTheLocalPositionCache loads it, and saveSeekbarPosition writes only when it is non-null.
	 */
	private HashMap<String, ClockEntry> m_clocks;
	PlayerListener m_playerListener;
	ControlsListener m_controlsListener;
	
	AudioPlayer m_liveAudioPlayer;
	private AudioPlayer.AudioPlayerDelegate m_liveAudioDelegate; // the audio player holds it only weakly
	ChromecastManager m_chromecastManager;
    private PassMiddleMan m_passMiddleMan;
    private TSMiddleMan m_tsMiddleMan;    
    /**
     * Content position saved when content is paused for an ad, or -1 when the player was not
     * prepared. The resume methods then restart at 0 instead of seeking.
     */
    private int mSavedContentVideoPosition;
    private AdmobUsage admobUsage;
    /**
     * Created during field initialisation with the no-argument Handler constructor, so it is bound
     * to the looper of the thread that constructs the activity. Both message kinds drive
     * interstitial polling.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOW_INTERSTITIAL_VOD:
				// An interstitial is asked for only when the player is resumed, the surface is
				// ready and the content is prepared. The current position is stored so that
				// content resumes there after the ad.
				if (m_player != null && flags.isReadyToPlay()) {
					int curPos = m_player.getCurrentPosition();
					// Positions go to the ad code in seconds. For example, 125400 ms becomes
					// 125.4, and the duration is converted the same way.
					double dCurPos = curPos / 1000.0;
					if (admobUsage != null) {
						mSavedContentVideoPosition = curPos; // se foloseste la resumeContent * AfterAdmobPlayback()
						m_currentClockMillis = curPos; // se foloseste aici in startstream() si checkTimeLimit()
						keepSeekPosition = true;
						admobUsage.showVODInterstitialNow(dCurPos, m_player.getDuration() / 1000.0);
					}
				}
				// Re-posted whether or not an ad was requested, so polling keeps running while the
				// player is not ready.
				sendEmptyMessageDelayed(SHOW_INTERSTITIAL_VOD, ASK_FOR_ADS_MILIS);
				break;

				
			case SHOW_INTERSTITIAL_LIVE:
				if (m_player != null && flags.isReadyToPlay()) {
					// The live variant passes only the current position, with no duration.
					double dCurPos = m_player.getCurrentPosition() / 1000.0;
					int curPos = m_player.getCurrentPosition();
					if (admobUsage != null) {
						mSavedContentVideoPosition = curPos; // se foloseste la resumeContent * AfterAdmobPlayback()
						m_currentClockMillis = curPos; // se foloseste aici in startstream() si checkTimeLimit()
						keepSeekPosition = true;
						admobUsage.showLiveInterstitialNow(dCurPos);
					}
				}
				sendEmptyMessageDelayed(SHOW_INTERSTITIAL_LIVE, ASK_FOR_ADS_MILIS);
				break;

			default:
				break;
			}
		}
	};
    private Uri m_lastPBXClipURL;
	
	public GarneRioPlayer() {
		super();
    }
	
	StreamingDetails getStream() {
		return m_stream;
	}
	
	void setPlayURL(Uri value) {
		m_playURL = value;
	}
	Uri getPlayURL() {
		return m_playURL;
	}
	RestrictionHandler getRestrictioner() {
		return m_restrictioner;
	}
	void setLastPBXClipURL(Uri value) {
		m_lastPBXClipURL = value;
	}
	
	public int getCurrentStationSetIndex() {
		return m_currentStationSetIndex;
	}
	
	public int getCurrentStationIndex() {
		return m_currentStationIndex;
	}

	public Set<EpisodeIndex> getWatchedEpisodes() {
		return m_watchedEpisodes;
	}
	
	/**
	 * True only for VOD content not routed through the TS proxy and not during an ad. It controls
	 * the clock and seekbar visibility, the bottom controller height, and whether positions are
	 * reported to the server or cached.
	 */
	private boolean shouldShowSeekBar() {
		return m_stream.isVOD() && ! m_stream.useTSProxy && ! m_isAdDisplayed;
	}

    private String lastStreamPlayed;
	
	private int playerStartSec;

	/**
	 * Builds the player and its UI from the intent. The order matters: the theme must be set
	 * before setContentView, m_controlsListener must exist before initStationUiFromBundle (the
	 * trailer branch uses it), and m_stream.initFromBundle must run before it because the station
	 * lookup uses m_initialJson. The first playback is not started here; it starts from onResume
	 * or a later window-focus change.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = null;
		// A missing extras bundle is replaced by an empty one, so every later getString, getInt or
		// getBoolean returns its default.
		if (getIntent().getExtras() == null) {
			extras = new Bundle();
		} else {
			extras = getIntent().getExtras();	
		}

		String runningApplication = Common.safeString(extras.getString(EXTRA_RUNNING_APPLICATION));
        boolean mustVerifyRemainingTime = false;

        // The running-application extra selects the theme and play icon. One value also makes
        // StreamingDetails verify the remaining time.
        if (runningApplication.equals("seenow")) {
            m_playButtonResource = R.drawable.play_seenow;
            setTheme(R.style.PlayerTheme_Seenow);
            mustVerifyRemainingTime = true;
        } else if (runningApplication.equals("tvrPlus")) {
            m_playButtonResource = R.drawable.play;
            setTheme(R.style.PlayerTheme_TVR);
        } else {
            m_playButtonResource = R.drawable.play;
            setTheme(R.style.PlayerTheme);
        }

		// The title feature must be requested before setContentView, or the window rejects it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);		
		setContentView(R.layout.player);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

				m_clocks = null;			
					
				flags = new Flags();
				m_playerListener = new PlayerListener(this);
				m_player = new MediaPlayerHarness(this, m_playerListener);
				m_isShowingControls = true;

		       	m_gaKey = new AnalyticsTracker.TrackerObjKey(this);        	
		       
		    	m_loadingBar = (ProgressBar)findViewById(R.id.loading_bar);
		    	
		     	int screen_width = getWindow().getWindowManager().getDefaultDisplay().getWidth();
				int screen_height = getWindow().getWindowManager().getDefaultDisplay().getHeight();
				// Sorting the two display sizes makes the layout math landscape-based even if the
				// device reports portrait.
				m_screenWidth = Math.max(screen_width, screen_height);
				m_screenHeight = Math.min(screen_width, screen_height);
				m_widthMultiplier = (double)m_screenWidth / 800.0;
				m_heightMultiplier = (double)m_screenHeight / 480.0;	  
				
		    	// active controls
				m_controlsListener = new ControlsListener(GarneRioPlayer.this, (ImageView)findViewById(R.id.seekbar_tooltip));

				m_controlsHolder = (RelativeLayout)findViewById(R.id.controls_holder);
				m_controllerTop = (RelativeLayout)findViewById(R.id.controls_holder_top);
				m_controllerBottom = (RelativeLayout)findViewById(R.id.controls_holder_bottom);

                m_playButton = (ImageButton)findViewById(R.id.button_play);
                m_prevButton =  (ImageButton)findViewById(R.id.button_prev);
                m_nextButton = (ImageButton)findViewById(R.id.button_next);
                m_closeButton = (ImageButton)findViewById(R.id.button_close);

                m_widescreenButton = (TextView)findViewById(R.id.togglebutton_widescreen);

                // The HD toggle starts invisible. QualityManager later shows or disables it
                // through updateButtonState, called when the controls are shown.
                ToggleButton highdefButton = (ToggleButton) findViewById(R.id.togglebutton_highdef);
                highdefButton.setVisibility(View.INVISIBLE);
                ListView qualityMenu = (ListView) findViewById(R.id.video_quality_list_view);
                mQualityManager = new QualityManager(this, highdefButton, qualityMenu);
                mQualityManager.setListener(this);


                m_clockText =   (TextView)findViewById(R.id.textview_clock);
                m_restrictView = (RelativeLayout)findViewById(R.id.restriction_view);
                m_restrictImage = (ImageView)findViewById(R.id.restriction_image);
                m_restrictLabel = (TextView)findViewById(R.id.restriction_label);

                m_liveAudioButton = (TextView)findViewById(R.id.live_audio_text_view);
                m_liveAudioButton.setText(Tr.CAR_MODE_PREFIX.get() + " " + Tr.OFF.get());
                m_liveAudioShield = findViewById(R.id.live_audio_shield);

				m_playButton.setOnClickListener(this);			

				m_closeButton.setOnClickListener(this);			

				m_prevButton.setOnClickListener(this);

				m_nextButton.setOnClickListener(this);

                m_liveAudioButton.setOnClickListener(this);

				m_seekbar = (CustomSeekbar)findViewById(R.id.seekbar_clock);	
				// The seekbar range is in milliseconds (saveSeekbarPosition compares its max with
				// millisecond positions), so each key step moves 10 seconds.
				m_seekbar.setKeyProgressIncrement(10000);
				m_seekbar.setCustomKeyListener(m_controlsListener);
				m_seekbar.setOnSeekBarChangeListener(m_controlsListener);
				
				SurfaceView oldSurface = m_surface;
				m_surface =  (SurfaceView)findViewById(R.id.surface);
				Log.w(TAG, "newSurface=" + m_surface + "oldSurface=" + oldSurface);
				// The player listener receives surface callbacks. startStream and whereToPlay wait
				// for flags.isSurfaceReady before any local playback.
				m_surface.getHolder().addCallback(m_playerListener);	
				m_surface.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
				
				flags.isRestricted = false;
				m_restrictioner = new RestrictionHandler(GarneRioPlayer.this);
				m_stream = new StreamingDetails(GarneRioPlayer.this, mustVerifyRemainingTime);
				// The returned JSON is the initial entry. The first startStream substitutes it for
				// its argument and then sets it to null, so only that one call uses it.
				m_initialJson = m_stream.initFromBundle(extras, false);
				
				m_restrictioner.SetStartTS();
				
				// Must follow initFromBundle, since the initial entry is looked up in the station
				// lists by its play URL and high-quality stream name.
				initStationUiFromBundle(extras);				
				
				m_enableWideScreenSwitch = extras.getBoolean(EXTRA_ENABLE_WIDE_SCREEN_SWITCH);
				m_doShowWideScreenSwitch = m_enableWideScreenSwitch;
				setWidescreenButtonSelected(m_isWideScreen);
				m_widescreenButton.setVisibility(m_enableWideScreenSwitch ? View.VISIBLE : View.INVISIBLE);
				if (m_enableWideScreenSwitch) {
					m_widescreenButton.setOnClickListener(this);
				}
				// Trailers start at position 0 unless a position is being kept, and they are
				// excluded from position reporting and caching.
				m_isTrailer = extras.getBoolean(EXTRA_IS_TRAILER) || ( m_stationUIType == STATION_LIST_TRAILERS );

		       

				m_chromecastManager = ChromecastManager.getInstance(GarneRioPlayer.this);
		    	
		    	m_chromecastManager.setChromecastButton((MediaRouteButton)findViewById(R.id.chromecast_button));
		    	m_playerPlaceholderLabel = (TextView)findViewById(R.id.chromecast_label);
		    	
		    	m_stream.CheckGeoProtection();
		    	
		    	m_subtitlesHelper = new SubtitlesHelper(GarneRioPlayer.this);
		    	
		    	m_clockText.setVisibility(shouldShowSeekBar() ? View.VISIBLE : View.INVISIBLE);
		    	m_seekbar.setVisibility(shouldShowSeekBar() ? View.VISIBLE : View.INVISIBLE);

               m_adIMAManager = new AdManagerIMA(this, this, m_playButton);
		    	m_currentClockMillis = 0;
				m_isQuitting = false;
		
		 vodInterstitials = false;
		 
		 // Ads are configured from the JSON that Common.jsonDictWithContentsOfURL returns for the
		 // initial play URL. The same call also sets vodInterstitials, playerStartSec and
		 // lastStreamPlayed.
		 initializeAds(m_initialJson.optString(EXTRA_PLAY_URL));
    }
	
	/**
	 * Starts a fresh ad setup. The pre-roll guard is re-armed, a new AdmobUsage replaces any
	 * earlier one, and only ads type 1 (timestamped interstitials) creates the interstitial
	 * schedule.
	 */
	private void initializeAds(String url_name) {
		isFirstInterstitialShow = true;
		admobUsage = new AdmobUsage(this);
		admobUsage.initializeAds();
		adsType = getAdsType(url_name);	
		if (adsType == 1)
			admobUsage.onCreateInterstitialAds(adsIds, adsTimestamps, this);
	}
	
	/**
	 * Same setup as the String overload, but from JSON that is already loaded. startStream uses it
	 * when the stream changes.
	 */
	private void initializeAds(JSONObject jsonObj) {
		isFirstInterstitialShow = true;
		admobUsage = new AdmobUsage(this);
		admobUsage.initializeAds();
		adsType = getAdsType(jsonObj);	
		if (adsType == 1)
			admobUsage.onCreateInterstitialAds(adsIds, adsTimestamps, this);
	}
	
    /**
     * Re-armed by each initializeAds and cleared when the pre-roll interstitial is shown, so the
     * pre-roll appears at most once per ad setup.
     */
    private boolean isFirstInterstitialShow;
    private int adsType;
    private ArrayList<String> adsIds;
    private ArrayList<String> adsTimestamps;
    
    // 1 - interstitials with timestamps || 0 - ad ids without timestamps || -1 - no ads
  	private int getAdsType(String url_name) {
  		// vodInterstitials, playerStartSec and lastStreamPlayed are read even when there is no ad
  		// section. The method returns -1 when the JSON is null, "recl" or "mob" is missing, or
  		// "what" is absent; 0 when ids exist without "when"; and 1 when both arrays exist.
  		JSONObject json = Common.jsonDictWithContentsOfURL(url_name);
  		if (json != null) {
  			vodInterstitials = json.optBoolean("isVOD");
  			playerStartSec = json.optInt("startSec");
  			lastStreamPlayed = json.optString("low quality stream name");
  			JSONObject jsonRecl = json.optJSONObject("recl");    
  			if (jsonRecl != null) {
  				JSONObject jsonMob = jsonRecl.optJSONObject("mob");
  				if (jsonMob != null) {
  					JSONArray timestamps = jsonMob.optJSONArray("when");
  					JSONArray adsIds = jsonMob.optJSONArray("what");
  					// Copied into AdmobUsage before the ids are checked; a missing key gives 0
  					// through optInt.
  					admobUsage.timeout_milis_prerole = jsonMob.optInt("firstPlayTimeWait");
  					if (adsIds != null) {
  						// The field is shadowed by the local array of the same name, hence the
  						// qualified assignment. Each call replaces the list, so ids from an
  						// earlier stream do not accumulate.
  						GarneRioPlayer.this.adsIds = new ArrayList<String>();
  						for (int i = 0; i < adsIds.length(); i ++)
  							    try { 
  							    	GarneRioPlayer.this.adsIds.add(adsIds.get(i).toString());
  							    } catch (JSONException e) { e.printStackTrace(); }
  						
  						if (timestamps != null) {
							adsTimestamps = new ArrayList<String>();
							for (int i = 0; i < timestamps.length(); i ++)
								try {
									// For live streams each timestamp after the first is stored as
									// its value minus the previously stored entry, both parsed as
									// doubles. For example, "when" [60, 180] is stored as "60" and
									// "120.0". VOD timestamps are kept as given.
									if (vodInterstitials == false && i > 0) {
										adsTimestamps.add(String.valueOf(Double.parseDouble(timestamps.get(i).toString()) - Double.parseDouble(adsTimestamps.get(i - 1))));
									} else {
										adsTimestamps.add(timestamps.get(i).toString());
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							// Type 1 requires both the ids and the timestamps arrays. Ids alone
							// fall through to type 0.
							return 1;
							} else
								return 0;
						}
  				}
            }
		}
  		return -1;
  	}
  	
  	/**
  	 * The same classification as the URL overload, but on JSON the caller already has.
  	 * lastStreamPlayed is left unchanged; startStream sets it right after calling initializeAds.
  	 */
  	private int getAdsType (JSONObject json) {
  		vodInterstitials = json.optBoolean("isVOD");
  		playerStartSec = json.optInt("startSec");
  		if (json != null) {
  			JSONObject jsonRecl = json.optJSONObject("recl");    
  			if (jsonRecl != null) {
  				JSONObject jsonMob = jsonRecl.optJSONObject("mob");
  				if (jsonMob != null) {
  					JSONArray timestamps = jsonMob.optJSONArray("when");
  					JSONArray adsIds = jsonMob.optJSONArray("what");
  					admobUsage.timeout_milis_prerole = jsonMob.optInt("firstPlayTimeWait");
  					if (adsIds != null) {
  						GarneRioPlayer.this.adsIds = new ArrayList<String>();
  						for (int i = 0; i < adsIds.length(); i ++)
  							    try { 
  							    	GarneRioPlayer.this.adsIds.add(adsIds.get(i).toString());
  							    } catch (JSONException e) { e.printStackTrace(); }
  						
  						if (timestamps != null) {
							adsTimestamps = new ArrayList<String>();
							for (int i = 0; i < timestamps.length(); i ++)
								try {
									if (vodInterstitials == false && i > 0) {
										adsTimestamps.add(String.valueOf(Double.parseDouble(timestamps.get(i).toString()) - Double.parseDouble(adsTimestamps.get(i - 1))));
									} else {
										adsTimestamps.add(timestamps.get(i).toString());
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							return 1;
							} else
								return 0;
						}
  				}
            }
		}
  		return -1;
  	}
  	
  	/**
  	 * Linear scan over every set and item, returning the first item whose "high quality stream
  	 * name" or "playURL" equals the given non-empty value. It returns null when the lists are
  	 * missing or empty, when both keys are empty, or when nothing matches.
  	 */
  	private EpisodeIndex findInStationList(String streamNameHD, String playURL) {
		if (m_stationLists == null || m_stationLists.length() == 0) {
			return null;
		}
		
		// Nulls become empty strings, and the length checks below keep an empty key from matching
		// items that lack the field.
		if (streamNameHD == null) streamNameHD = "";
		if (playURL == null) playURL = "";
		
		if (Common.stringIsEmpty(streamNameHD) && Common.stringIsEmpty(playURL)) {
			return null; //nothing Useful
		}

		int ii = 0, jj = 0;
		boolean found = false;
		
		if (playURL.length() > 0 || streamNameHD.length() > 0) {
		
			// ii and jj are declared outside the loops so that, after the breaks, they still hold
			// the matching set and item.
			for (ii = 0; ii < m_stationLists.length(); ii++) {
				JSONArray currentStationList = 
						JsonEX.getArray(JsonEX.getObject(m_stationLists, ii), 
								"items");
				for (jj = 0; jj < currentStationList.length(); jj++) {
					JSONObject item = JsonEX.getObject(currentStationList, jj);
				
					if  ( (streamNameHD.length() > 0 && streamNameHD.equals(item.optString("high quality stream name")))				
							||
							(playURL.length() > 0 && playURL.equals(item.optString("playURL"))) ) {
						found = true;
						break;
					}
				}			
				if (found) break;
			}
		}
		return found ? new EpisodeIndex(ii , jj) : null;
	}
	
	/**
	 * Station-list mode is enabled only when the initial entry is found in the lists. The found
	 * indexes become the current selection, and the matching selector or trailer manager is then
	 * built.
	 */
	private void initStationUiFromBundle(Bundle extras) {
    	
		m_stationUIType = extras.getInt(EXTRA_USE_STATION_LIST, STATION_LIST_NONE);
		
		Log.i(TAG, "station list type: " + m_stationUIType);
		
		if (m_stationUIType != STATION_LIST_NONE) {
			m_stationLists = Common.jsonArrayWithString(extras.getString(EXTRA_STATION_LISTS));				
			
			String initialPlayURL = ((m_initialJson != null) ?  m_initialJson.optString(EXTRA_PLAY_URL) : "");
			String initialStreamName = ((m_initialJson != null) ? m_initialJson.optString("high quality stream name") : "");
			EpisodeIndex foundItem = findInStationList(initialStreamName, initialPlayURL);
					
			if (foundItem == null) {
				m_stationUIType = STATION_LIST_NONE;
				Log.i(TAG, "station list not found.");
			} else {
				// initialSet=true leaves m_lastStationItem null and skips selector refreshes,
				// since no selector exists yet. It must run before setupSeriesUI, which shows the
				// current set index.
				changeOverlaySelection(foundItem.season, foundItem.episode, true);
				
				if (m_stationUIType == STATION_LIST_CHANNELS) {
					setupChannelUI();
				}
				else if (m_stationUIType == STATION_LIST_SERIES){
					setupSeriesUI();
				}
                else if (m_stationUIType == STATION_LIST_TRAILERS){
                    // Trailer lists use the controls listener's trailer manager, primed with the
                    // current set's items and the found index.
                    m_controlsListener.getTrailerManager().resetManager(getCurrentStationList(), m_currentStationIndex);
                }
			}
			
		} else {
			m_stationLists = null;
		}
	}
	
    /**
     * The analytics key includes the stream id. isResumed is cleared so nothing plays until
     * onResume sets it, and the radio intent is cleared while the activity is visible (onStop sets
     * it again).
     */
    @Override
    protected void onStart() {
    	super.onStart();
    	m_gaKey.setKey("MediaPlayer : " + m_stream.getStreamID());
		AnalyticsTracker.getTracker().trackActivityStart(m_gaKey);
		if (g_lifecycleCallback != null)
			g_lifecycleCallback.ActivityOnStart(this);
		m_chromecastManager.onStart((MediaRouteButton)findViewById(R.id.chromecast_button), this);

        HeadphonesOffDetector.onStart(this, this);
		if (m_liveAudioPlayer != null)
			m_liveAudioPlayer.onStart();
        flags.isResumed = false;
        AudioPlayer.s_currentRadioIntent = null;
    }
	   
    
    /**
     * Set in onPause. onResumeInternal skips restartStream while it is set, and
     * onWindowFocusChanged restarts instead once focus returns. On a first launch it is false, so
     * onResume starts playback directly.
     */
    boolean m_waitingForFocus = false;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    	Log.i(TAG, "onWindowFocusChanged waitingForFocus=" + m_waitingForFocus);
    	if (hasFocus && m_waitingForFocus) {    		
    		restartStream();
    	}
    	if (hasFocus) {
    		m_waitingForFocus = false;
    	}
    }

	/**
	 * Interstitial ads are resumed only for ads type 1.
	 */
	@Override
	protected void onResume() {
    	super.onResume();
        onResumeInternal();
		if (admobUsage != null) {
			if (adsType == 1)
			admobUsage.onResumeInterstitialAds();
		}
    }
    
    /**
     * Clears every pending message first, so only one polling loop runs. It then starts VOD or
     * live polling by vodInterstitials.
     */
    private void startFixedTimeAdCheck() {
    	handler.removeCallbacksAndMessages(null);
		if (vodInterstitials)
			handler.sendEmptyMessage(SHOW_INTERSTITIAL_VOD);
	    else if (!vodInterstitials)
			handler.sendEmptyMessage(SHOW_INTERSTITIAL_LIVE);
	}
	
	/**
	 * A new TSMiddleMan is made on every resume while the TS proxy is in use; onPauseInternal
	 * destroys it. togglePlayPause also calls this pair to play and pause proxied streams.
	 */
	void onResumeInternal() {
        if (m_stream.useTSProxy) {
    		m_tsMiddleMan = new TSMiddleMan(this);
    	}
	    m_isQuitting = false;        
	    
	    Log.i(TAG, "[resume] q:" + m_isQuitting + "isVOD:" + m_stream.isVOD() + " waitingForFocus=" + m_waitingForFocus);        

	    flags.isResumed = true;
	   
	  	    
	    // When the window has not regained focus yet, the restart is left to onWindowFocusChanged.
	    if (! m_waitingForFocus ) {
	    	restartStream();   
	    }
	    
    }
    
    /**
     * With live audio enabled, audio is forced off and toggleLiveAudioMode's reset path restarts
     * video on the audio service's current item. Otherwise startStream(null) replays the current
     * details.
     */
    private void restartStream() {
    	if (m_liveAudioPlayer != null && m_liveAudioPlayer.isEnabled()) {
    		toggleLiveAudioMode(true, true);
    	} else {
    		startStream(null);
    	}
    	if (shouldShowSeekBar()) {
    		m_controlsListener.runUpdater();
    	}
    }
    
    /**
     * m_waitingForFocus is set after the internal pause so the following onResume defers its
     * restart. Removing the handler's messages stops interstitial polling.
     */
    @Override
    protected void onPause() {
		super.onPause();
		onPauseInternal();
		m_waitingForFocus = true;
		if (admobUsage != null) {
			if (adsType == 0 || adsType == 1)
				admobUsage.onPauseAds();
		}
		handler.removeCallbacksAndMessages(null);
    }
    
   /**
    * Tears down the TS proxy, reports the position, stops local playback and sets keepSeekPosition
    * so the next startStream resumes at m_currentClockMillis.
    */
   void onPauseInternal() {
      Log.i(TAG, "[pause]");

      if (m_stream.useTSProxy && m_tsMiddleMan != null) {
    	  m_tsMiddleMan.Destroy();
      }      

      m_tsMiddleMan = null;
      m_passMiddleMan = null;

		// While m_initialJson is still set, the first startStream has not run, so no real position
		// exists and nothing is reported.
		if (m_initialJson == null) {
			saveSeekbarPosition(m_stream.announceSecOnStopURL); // record user position
		} else {
			Log.d(TAG, "avoid to report (probably 0) seek position=" + m_currentClockMillis);
		}

      m_isQuitting = true;
      stopLocalPlayer("onPauseInternal");      
      keepSeekPosition = true;
    }
    
    /**
     * Stops analytics and Chromecast tracking and clears tooltip cache files. It then sets the
     * radio intent to reopen this activity while it is in the background.
     */
    @Override
    protected void onStop() {
		super.onStop();

		AnalyticsTracker.getTracker().trackActivityStop(m_gaKey);
		if (g_lifecycleCallback != null)
			g_lifecycleCallback.ActivityOnStop(this);
		m_controlsListener.getTooltipManager().removeCachedFiles(GarneRioPlayer.this);
		m_chromecastManager.onStop(this);
        HeadphonesOffDetector.onStop();
        AudioPlayer.s_currentRadioIntent = new Intent(this, GarneRioPlayer.class);
    	if (m_liveAudioPlayer != null)
    		m_liveAudioPlayer.onStop();
    }
    
    /**
     * m_player is released and nulled. onClick and stopLocalPlayer check for null, so later
     * callbacks do not touch a released player.
     */
    @Override
    protected void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "onDestroy");
        m_adIMAManager.releaseFromDelegate();
		m_player.release();
        m_chromecastManager.onDestroy();
		m_player = null;	
		if (m_liveAudioPlayer != null)
			m_liveAudioPlayer.Stop();
    }

    @Override
    protected void onRestart() {
    	 super.onRestart();
    	 if (g_lifecycleCallback != null)
 			g_lifecycleCallback.ActivityOnRestart(this);
    }

    /**
     * On ACTION_DOWN it toggles the controls when they are hidden, or when the touch lies strictly
     * between the bottom of the top bar and the top of the bottom bar. For example, with the top
     * bar ending at 80 and the bottom bar starting at 400, a tap at y=200 toggles, while y=50 or
     * y=450 does not. It returns true only when it toggled.
     */
    @Override
	public boolean onTouchEvent(MotionEvent me) {
    	boolean result = false;
		if (me.getAction() == MotionEvent.ACTION_DOWN && 
			   (! m_isShowingControls 
			   		|| 
			   ! ((me.getY() <= m_controllerTop.getTop() + m_controllerTop.getHeight()) 
			   		|| 
			   me.getY() >= m_controllerBottom.getTop())) ) {
			
			toggleControlsVisibility();
			result = true;
		}
		
		return result;
	}
    
    public int getStationListUIType() {
    	return m_stationUIType;
    }
    
    /**
     * Closes a series selector when the seekbar tooltip image is at least as tall as the
     * selector's bottom margin space.
     */
    void tryHideSeriesSelectorIfNeeded() {
    	if (m_controlsListener != null && m_selector != null && m_selector instanceof SeriesSelector) {
    		SeriesSelector ss = (SeriesSelector)m_selector;
    		if (m_controlsListener.getTooltipImageHeight() >= ss.getBottomMarginSpace()) {
    			ss.tryClose();
    		}	
    	}
    	
    }
    
    /**
     * The channel selector is added to the layout and then refreshed with index 0.
     * changeOverlaySelection also refreshes channels with 0, while series use the current set
     * index.
     */
    private void setupChannelUI() {
    	m_selector = new ChannelSelector(GarneRioPlayer.this);    	
    	m_selector.inflateLayout(getLayoutInflater());    	
    	m_selector.setData(m_stationLists);
    	m_selector.addToLayout((RelativeLayout)m_controlsHolder, m_controllerTop, m_controllerBottom);
    	m_selector.updateView(0);    	
    }  
    
    void updateSeriesUICentering() {
    }
    
    
    /**
     * The series selector is refreshed with the current set index before it is added to the
     * layout, so changeOverlaySelection must already have set that index.
     */
    private void setupSeriesUI() {
    	
    	m_selector = new SeriesSelector(GarneRioPlayer.this, GarneRioPlayer.this);
    	m_selector.inflateLayout(getLayoutInflater());
    	m_selector.setData(m_stationLists);
    	m_selector.updateView(m_currentStationSetIndex);
    	m_selector.addToLayout((RelativeLayout)m_controlsHolder, m_controllerTop, m_controllerBottom);
    }
    
    /**
     * Reads the items of the current set. With the set index still -1 (no selection), the result
     * depends on how JsonEX handles an out-of-range index.
     */
    private JSONArray getCurrentStationList() {
    	return 
			JsonEX.getArray(JsonEX.getObject(m_stationLists, m_currentStationSetIndex), 
					"items");
    }
    
    private void playChannel(int index) {
    	playChannel(m_currentStationSetIndex, index);
    }
    
    /**
     * Does nothing when that station is already current. Otherwise prev/next are disabled until
     * the next showControls re-enables them, the old selection is remembered, and startStream
     * plays the entry object from the list.
     */
    public void playChannel(int setIndex, int stationIndex) {
    	
    	if (m_currentStationSetIndex != setIndex || m_currentStationIndex != stationIndex) {
    		m_prevButton.setEnabled(false);
    		m_nextButton.setEnabled(false);
    		m_lastStationItem = new EpisodeIndex(m_currentStationSetIndex, m_currentStationIndex);		
    		m_currentStationSetIndex = setIndex;
    		m_currentStationIndex = stationIndex;
    		Log.i(TAG, "channel ids changed to " + m_currentStationSetIndex + " " + m_currentStationIndex);
    		JSONObject entry = JsonEX.getObject(getCurrentStationList(), stationIndex);
    		Log.i(TAG, "entry: " + entry);
    		startStream(entry);
    	} else {
    		Log.w(TAG, "cannot play channel #" + stationIndex +" from #" + setIndex + " series. Already playing.");
    	}
    	
    }

    /**
     * Moves the selection to the given indexes, refreshes the selector, and pushes the entry's
     * image, caption and key to the Chromecast info. A call with NONE mode returns at once.
     */
    private void changeOverlaySelection(int setIndex, int stationIndex, boolean initialSet) {
    	int type = getStationListUIType();
    	if(type == STATION_LIST_NONE) {
    		Log.w(TAG, "cannot set overlay selection. OverlayType = NONE");
    		return;
    	}

    	Log.d(TAG, "setOverlaySelection=" + setIndex + " " + stationIndex);
    	if (m_currentStationSetIndex != setIndex || m_currentStationIndex != stationIndex) {    		
    		// The initial selection has no predecessor, so m_lastStationItem stays null for it.
    		m_lastStationItem = initialSet ? null : new EpisodeIndex(m_currentStationSetIndex, m_currentStationIndex);
    		m_currentStationSetIndex = setIndex;
    		m_currentStationIndex = stationIndex;
    		Log.i(TAG, "channel ids changed to " + m_currentStationSetIndex + " " + m_currentStationIndex);
    	} else {
            Log.d(TAG, "setOverlaySelection: the ids didn't changed, so do not update 'em");
        }
    	
    	// Always recorded, even when the indexes did not change, so lastTweakBeforePlay can
    	// validate the episode that is about to play.
    	m_pendingEpisode = new EpisodeIndex(setIndex, stationIndex);
    	JSONObject entry = null;
    	// The initial call runs before any selector exists, so refreshes are skipped then.
    	if  (!initialSet) {
	    	if (m_stationUIType == STATION_LIST_CHANNELS) {
	    		m_selector.updateView(0);
	    	} else if (m_stationUIType == STATION_LIST_SERIES) {
	    		m_selector.updateView(m_currentStationSetIndex);
	    	}
    	}
    	        
    	
    	entry = JsonEX.getObject(getCurrentStationList(), stationIndex);
        String key = "";
    	String caption = "";
    	String imageURL = "";
    	// Channels use "title" (falling back to the stream id) and "logo". Series use "caption"
    	// and "thumbnail" with the set's "title" as key. Trailers use "title" and "thumbnail".
    	if (getStationListUIType() == STATION_LIST_CHANNELS) {
    		caption = entry.optString("title");
    		if (caption.length() == 0) caption = m_stream.getStreamID(); //synonym
    		imageURL = entry.optString("logo");
    	} else if (getStationListUIType() == STATION_LIST_SERIES) {    		    		

    		caption = entry.optString("caption");
    		key = JsonEX.getObject(m_stationLists, m_currentStationSetIndex).optString("title");
    		imageURL = entry.optString("thumbnail");
    	} else {
    		imageURL = entry.optString("thumbnail");
    		caption = entry.optString("title");
    	}
    	m_stream.setChromecastInfo(imageURL, caption, key, m_currentStationSetIndex, m_currentStationIndex, 
    			entry.optString("carModelogo"));
    	
    	// the stream's audio item goes only to its own entry's index: the audio service's
    	// next/prev moves the index while the stream stays the video's
    	if (m_liveAudioPlayer != null && entry == m_lastPlayedEntry) {
    		m_liveAudioPlayer.putItemAtIndex(m_currentStationIndex, m_stream.liveAudioItem);
    	}
    
    }
    
    /**
     * Plays the next item of the current set, or else the first item of the next set, turning on
     * the series auto-scroll first. For example, at item 2 of a 3-item set 0 with two sets, it
     * plays (1, 0). It returns false at the last item of the last set.
     */
    boolean tryAdvanceEpisode() {
    	boolean result = false;
    	JSONArray episodeList = getCurrentStationList();
    	SeriesSelector ss = null;
    	if (m_selector instanceof SeriesSelector) {
    		ss = (SeriesSelector)m_selector;
    	}
    	
    	if (m_currentStationIndex < episodeList.length() - 1) {
    		if (ss != null) {
    			ss.setShouldAutoscrollOnUpdate(true);
    		}
    		playChannel(m_currentStationSetIndex, m_currentStationIndex + 1);
    		result = true;
    	} else if (m_stationLists != null && 
    			m_currentStationSetIndex < m_stationLists.length() - 1) {
    		if (ss != null) {
    			ss.setShouldAutoscrollOnUpdate(true);
    		}
    		playChannel(m_currentStationSetIndex + 1, 0);	
    		result = true;
    	}
    	
    	return result;
    }
   
    private Uri m_playURL;
    OnContentCompleteListener m_adIMAContentCompletedListener;
    boolean m_adIMAContentWasActuallyPaused = false;
    boolean m_adIMAShouldRequestAds = false;
    AdManagerIMA m_adIMAManager;
	
	// resolves the entry's play URL (local or Chromecast) and resets the streaming details with the result
	private JSONObject resetStreamingDetails(JSONObject json, boolean sendToChromecast) {
		// The Chromecast key is used when casting, so casting entries resolve through their own
		// URL.
		String playURLKey = sendToChromecast ? EXTRA_PLAY_URL_CHROMECAST : EXTRA_PLAY_URL;
		// When the entry has that URL key, json is replaced by the JSON loaded from it. Otherwise
		// the entry itself is kept, and startStream detects this by reference equality.
		if (json != null && json.optString(playURLKey).length() > 0) {
		 	json = Common.jsonDictWithContentsOfURL(json.optString(playURLKey));
		}				
		g_playedJson = getCallingActivity() != null ? json : null;
		m_stream.reset(json, sendToChromecast ? StreamingDetails.PLAYERTYPE_VIDEO_CHROMECAST : StreamingDetails.PLAYERTYPE_VIDEO_LOCAL);
		m_stream.CheckGeoProtection(); // direct and PBX entries, once their details are read
		return json;
	}
    
    /**
     * A null entry replays the current details (resume, quality change, RTSP restart). A non-null
     * entry, or the pending initial JSON, resolves new details first. Playback proceeds only when
     * resumed with a ready surface, or when casting; otherwise the surface is only made visible
     * and playback waits for a later call.
     */
    void startStream(JSONObject entry) {
    	boolean sendToChromecast = m_chromecastManager.isConnected();
    	boolean initialPlay = false;
    	
    	// The pending initial entry wins over the argument and is consumed, so only the first call
    	// counts as the initial play.
    	if (m_initialJson != null) {
    		entry = m_initialJson;
    		m_initialJson = null;
    		initialPlay = true;
    	}
    	if ( entry != null ) {    		
    		m_chromecastManager.setActive(this);
    		
    		sendToChromecast = m_chromecastManager.isConnected();
    		Log.i(TAG, "recompute playURL, to chromecast=" + sendToChromecast);

            // Compared by reference: IMA ads are requested only when a different entry object
            // starts, and the content-complete listener is told that the previous content ended.
            m_adIMAShouldRequestAds = entry != m_lastPlayedEntry;
            if (m_adIMAShouldRequestAds && m_adIMAContentCompletedListener != null) {
                m_adIMAContentCompletedListener.onContentComplete();
            }

    		if (m_stream.isVOD() && (! initialPlay) ) { // on the first play there is no position to report yet
				saveSeekbarPosition(m_stream.announceSecOnStopURL);
			}

            // Updated before resolution, so the reference check below compares against the raw
            // entry rather than the fetched JSON.
            m_lastPlayedEntry = entry;

    		entry = resetStreamingDetails(entry, sendToChromecast);

    		// An unchanged reference after resolution means the entry had no Chromecast URL. That
    		// case, or a positive time limit, re-resolves for the local player and deactivates
    		// Chromecast.
    		if ((m_stream.timeLimit > 0.0 || m_lastPlayedEntry == entry) && sendToChromecast) {
    			String reason = m_stream.timeLimit > 0.0 
    					? "a time limit detected" : "playURLChromecast is missing"; 
    			
    			Log.w(TAG, reason + ", cannot afford to sendToChromecast, reverting to the local player...");
    			sendToChromecast = false;    			
    			entry = resetStreamingDetails(entry, false);
    			m_chromecastManager.setActive(null);
    			
    		}

	    		m_restrictioner.SetStartTS();
	    		m_controlsListener.getTooltipManager().resetManager(entry.optString("prefix"), 800, 400, 5, 80, 40, m_seekbar);
	    		mQualityManager.setMultiChoiceMode(this, m_stream.getQualities(), m_stream.getCurrentQuality());
                changeOverlaySelection(m_currentStationSetIndex, m_currentStationIndex, false);

                float density = getResources().getDisplayMetrics().density;
                // The bottom controller is 102 dp with a seekbar and 68 dp without. At density 2.0
                // that is 204 or 136 pixels.
                m_controllerBottom.getLayoutParams().height = (int) ((shouldShowSeekBar() ? 102 : 68) * density);
    		 
    	} else {
    		 Log.i(TAG, "don't recompute the playURL");
    	}

		Log.i("MDPlayerChromecast", "### play ### isResumed=" + flags.isResumed + " isSurfaceReady=" + flags.isSurfaceReady +" send to chromecast=" + sendToChromecast);
		// Casting does not need the local surface, so it bypasses the resumed and surface-ready
		// requirement.
		if ( (flags.isResumed && flags.isSurfaceReady) 
				|| sendToChromecast ) {
			
			// A playing local player is stopped before any new source is loaded.
			if (flags.isPlaying && m_player.isPlaying()) {
				stopLocalPlayer("startStream");
			}
			
			flags.isPrepared = false;
			flags.isVideoSizeKnown = false;
			
			// Start position for VOD non-trailers, in priority order: a kept position (the flag is
			// consumed), then 0 under a time limit, then the server's startSec when an announce
			// URL exists (startSec 90 gives 90000 ms), then the local cache. Trailers restart at 0
			// unless a position is kept, and live streams only consume the flag.
			if (m_stream.isVOD() && ! m_isTrailer) { 

				// The seekbar is disabled only when a positive time limit is strict.
				m_seekbar.setEnabled(! (m_stream.timeLimit > 0.0) || (! m_stream.m_useStrictTimeLimit) );
				if (keepSeekPosition) {
					keepSeekPosition = false; //for pause -> start after surface was allocated
				} else if (m_stream.timeLimit > 0.0) {
					m_currentClockMillis = 0;
				} else if (m_stream.startSec > 0 && Common.stringIsNotEmpty(m_stream.announceSecOnStopURL)) {
					Log.d(TAG, "the server wants to start(seek) from: " + m_stream.startSec + " from " + m_stream.announceSecOnStopURL);
					m_currentClockMillis = m_stream.startSec * 1000;	
				} else {
					
					askTheLocalPositionCache();
				}
			} else if (m_isTrailer && !keepSeekPosition){
				m_currentClockMillis=0;
			} else if (keepSeekPosition) {
				keepSeekPosition=false; 
			}
				
			// Casting uses the Chromecast URL. Local play recomputes the clip URL, except for the
			// PBX delay case.
			if (sendToChromecast) {
				m_playURL = m_stream.getChromecastURL();
			} else {
				if (m_stream.connectionType == CONNECTIONTYPE_PBX && m_playCalledOnPBXDelayEnd) {
					m_playCalledOnPBXDelayEnd = false;
					m_playURL = m_lastPBXClipURL;		    		
				} else {	
					m_playURL = m_stream.getClipURL();
				}
			}
			
			// Ads are rebuilt on the first play, or when the low-quality stream name changes
			// (compared case-insensitively). Pending ad polling is dropped first, and a live
			// clock is set to the startSec value read from the JSON (a VOD start was chosen above).
			if (admobUsage == null || (entry != null && streamHasChanged((m_stream.getBaseJson().optString("low quality stream name")))) ) {
				handler.removeCallbacksAndMessages(null);
				initializeAds(m_stream.getBaseJson());
				if (! m_stream.isVOD()) {
					m_currentClockMillis = playerStartSec * 1000;
				}
				lastStreamPlayed = m_stream.getBaseJson().optString("low quality stream name");

				if (admobUsage != null) {
					if (adsType == 1) {
						admobUsage.onResumeInterstitialAds();
					}
				}
			}

			// A pre-roll interstitial is shown at most once per ad setup, and startStream returns
			// without playing. whereToPlay is reached afterwards only through
			// resumeContentAfterAdmobExpired. Timestamped interstitials also suppress the IMA
			// request.
			if (adsType == 1 && isPreRoleInterstitial() && isFirstInterstitialShow) {
				onWork(true);
				hideControls();
				pauseContentForAdPlayback();
				isFirstInterstitialShow = false;
				admobUsage.isPreRoleInterstitial = true;
				admobUsage.showPreRoleInterstitialNow();
				m_adIMAShouldRequestAds = false;
				return;
			} else if (adsType == 1) {
				admobUsage.isPreRoleInterstitial = false;
                m_adIMAShouldRequestAds = false;
			} else {
				if (m_adIMAShouldRequestAds) {
					m_adIMAShouldRequestAds = false;
					if (! Common.stringIsEmpty(m_stream.m_adTagURL)) {
						m_adIMAManager.requestAds(m_stream.m_adTagURL);
						return;
					}
				}
			}
								
			whereToPlay(sendToChromecast);
	    	
		} else {
			m_surface.setVisibility(View.VISIBLE);
		}
    }

	/**
	 * True when playback starts from 0 and the first scheduled interstitial is at time 0. The time
	 * is cast to int, so 0.5 also counts as 0.
	 */
	private boolean isPreRoleInterstitial() {
		return m_currentClockMillis == 0 && (int) admobUsage.admobManager.getShowInterstitialList().get(0).getAtTime() == 0;
	}

    /**
     * Checks run in order: geo-protection, missing URL, resume denied, and restriction (which
     * returns silently). Then it either starts Chromecast with the current clock or plays locally.
     * Local playback needs a ready surface and asks for confirmation on mobile data when a warning
     * text exists.
     */
    private void whereToPlay(boolean onChromecast) {
		if (m_stream.isGeoProtected()) {
			showDialogAsync(DIALOGTYPE_GEOPROTECTION);
			return;
		}

		// A null URL shows the cannot-start dialog and skips the other checks.
		if (m_playURL == null) {
			showDialogAsync(DIALOGTYPE_CANNOT_START);

		} else {
	    	
			if (! m_restrictioner.shouldResume()) {
				showDialogAsync(DIALOGTYPE_RESUMEDENIED);
				return;
			}
	
			if (m_restrictioner.isRestricted()) {
				return;
			}
			
			onWork(true);
			
			if (onChromecast) {
				// The top compound drawable is set only once and scaled by the screen multipliers.
				if ( m_playerPlaceholderLabel.getCompoundDrawables()[1] == null ) {
					Drawable iconChromecast = getResources().getDrawable(R.drawable.chromecast_placeholder);						
					iconChromecast.setBounds(0, 0, (int)(300 * m_widthMultiplier), (int)(222 * m_heightMultiplier) );
					m_playerPlaceholderLabel.setCompoundDrawables(null, iconChromecast, null, null);
				}
				m_playerPlaceholderLabel.setVisibility(View.VISIBLE);
				m_playerPlaceholderLabel.setText(m_chromecastManager.getRemoteStatus());
				m_surface.setVisibility(View.GONE);
				stopLocalPlayer("whereToPlay(toCromecast)");
				lastTweakBeforePlay();
				m_chromecastManager.tryStartVideo(m_playURL.toString(), m_stream, m_currentClockMillis);
				onWork(false);
			} else {
				m_subtitlesHelper.tryStartUpdater();
				m_playerPlaceholderLabel.setVisibility(View.GONE);
				
				if (! flags.isSurfaceReady) {
					Log.i("MDPlayerchromecast", "decided to use the local player, but the surface is not ready yet. Will come back here later");
				} else {
								
					Log.i("MDPlayerchromecast", "decided to use the local player.");
					// Without Wi-Fi and with warning text, the 3G dialog's Yes button continues
					// into localPlayAfterTests.
					if (! Common.getWifiState(this) 
								&& Common.stringIsNotEmpty(m_stream.warning3g)) {
						showDialogAsync(DIALOGTYPE_WARNING_3G);
					} else {						
						localPlayAfterTests();
					}
				}
			}
			
			
		}
	}

	/**
	 * Ends the activity with RESULT_TIME_LIMIT_EXCEEDED once 0.1 s or less remains, using whole
	 * seconds. With timeLimit 120 and position 120.7 s, currentSec is 120 and the difference is 0,
	 * so it finishes. At 119 s it stores 119000 ms and updates the restriction timer instead.
	 * Nothing is checked while an ad is shown.
	 */
	void checkTimeLimit(String reason) {
			int currentSec = m_player.getCurrentPosition() / 1000;
			Log.v("MDPlayerRestriction", "checkTimeLimit  currentSec=" + currentSec + " reason=" + reason);
			if(IsAdDisplayed()) {	
				return;
			}
	        if (m_stream.timeLimit > 0.0) {
	        	boolean noTimeOrTooLittle = (m_stream.timeLimit - currentSec <= 0.1);
	            if (noTimeOrTooLittle) {
					Log.v("MDPlayerRestriction", "Going back. time limit exceeded with=" + (m_stream.timeLimit - currentSec));
	                setResult(GarneRioPlayer.RESULT_TIME_LIMIT_EXCEEDED);    
	                finish();
				} else {
	                m_currentClockMillis =  1000 * currentSec;
	                m_restrictioner.playPauseToggled(flags.isPlaying);
	            }
			}
		}

	private void lastTweakBeforePlay() {
		// With the TS proxy, the middle man receives the real URL and the player is pointed at a
		// loopback URL instead.
		if (m_stream.useTSProxy && m_tsMiddleMan != null) {            					
			m_tsMiddleMan.setURL(m_playURL.toString());					
			m_playURL = Uri.parse("http://127.0.0.1:1935/a.ts");
		}		

		// Posted, so the loading bar and controls update on the UI thread after this method
		// returns.
		m_loadingBar.post(new Runnable() { 
			public void run() { 
				m_loadingBar.setVisibility(View.VISIBLE);
			} 
		});
		// The pending selection becomes validated here, and stopLocalPlayer later records it as
		// watched.
		m_validatedEpisode = m_pendingEpisode;
		m_pendingEpisode = null;
        m_controlsHolder.post(new Runnable() {
            public void run() {
                showControls();
            }
        });
	}

	private void localPlayAfterTests() {
		lastTweakBeforePlay();

		// The car-mode button appears only for live streams that have an audio item.
		m_liveAudioButton.setVisibility(
				(!m_stream.isVOD()) 
				&& m_stream.liveAudioItem != null
				? View.VISIBLE : View.GONE);

		try {
			
			// The will-start URL is fetched, and its response ignored, before loading. Any
			// exception here or during loading shows the cannot-start dialog.
			Common.stringWithContentsOfURL(m_stream.willStartPlayingURL);			
			m_playURL = s_wvUtil.getPlayUri(m_playURL);
			loadPlayerWithURL(m_playURL);		
		}
		catch (Exception e) {
			Log.e(TAG, "player exception: " + e.getMessage());
			showDialogAsync(DIALOGTYPE_CANNOT_START);
		}
	}

	/**
	 * Resets the player, sets the new source and surface, and prepares asynchronously. Preparation
	 * completes through the player listener, not here. Each load also restarts interstitial
	 * polling for ads type 1.
	 */
	void loadPlayerWithURL(Uri playerUrl) throws IllegalArgumentException,
			SecurityException, IllegalStateException, IOException {
		m_player.setDisplay(null); //HACK
		m_player.reset();
		m_player.setDataSource(GarneRioPlayer.this, playerUrl);
		m_player.setDisplay(m_surface.getHolder());

		m_player.prepareAsync();
		// Ad polling restarts on every load, including IMA ad loads and reloads after car mode.
		if (admobUsage != null) {
			if (adsType == 1) {
				startFixedTimeAdCheck();
			}
		}
	}

	/**
	 * Compared case-insensitively. When lastStreamPlayed is null, equalsIgnoreCase returns false,
	 * so the stream counts as changed.
	 */
	private boolean streamHasChanged(String lowestStream) {
		if (lowestStream.equalsIgnoreCase(lastStreamPlayed))
			return false;
		else
			return true;
	}
	
	/**
	 * Stop and reset failures are only logged, so teardown continues. Subtitles and restriction
	 * timers stop, and a validated episode is added to the watched set once and then cleared.
	 */
	private void stopLocalPlayer(String reason) {
		Log.d(TAG, "### stop ### reason=" + reason);
		if (m_player != null) {
			Log.d(TAG, "### stopping player ###");
		    try {
                m_player.stop();
                m_player.reset();
            }catch (Exception e) {
			    Log.d(TAG,"Stop Player Exception: "+ e.getMessage());
			    e.printStackTrace();
            }
			Log.d(TAG, "### stopped player ###");
		}

		m_subtitlesHelper.stopUpdater();
		if (m_restrictioner != null) {
			m_restrictioner.ClearTimers();
		}
	
		
		if (m_validatedEpisode != null) {
			if (m_watchedEpisodes == null) {
				m_watchedEpisodes = new HashSet<EpisodeIndex>(5);
			}
			if (! m_watchedEpisodes.contains(m_validatedEpisode)) {
				m_watchedEpisodes.add(m_validatedEpisode);
			}
			m_validatedEpisode = null;			
		}
	}

	void pausePlayer() {
		flags.isPlaying = true;
		// togglePlayPause() negates flags.isPlaying, so this always pauses
		togglePlayPause();
	}

	/**
	 * Enabled live audio wins, then a connected Chromecast, otherwise local video.
	 */
	int getPlayerType() {
		return m_liveAudioPlayer != null && m_liveAudioPlayer.isEnabled()
				? PLAYER_TYPE_AUDIO
                : (m_chromecastManager.isConnected()
                    ? PLAYER_TYPE_CHROMECAST
                    : PLAYER_TYPE_VIDEO);
	}
	
	void setPlayerState(boolean isPlaying) {
		flags.isPlaying = isPlaying;
		setPlayButtonAspect(!isPlaying);
	}

	/**
	 * Records the position, notifies the restrictioner of the new state, flips flags.isPlaying and
	 * the icon, then acts on the active player. TS-proxied streams are fully torn down or rebuilt.
	 * Live RTSP is stopped on pause and restarted through startStream(null) on play.
	 */
	void togglePlayPause() {
			// Captured first, so a later resume or restart continues from where the pause
			// happened.
			m_currentClockMillis = m_player.getCurrentPosition();		
			m_restrictioner.playPauseToggled(! flags.isPlaying);
			setPlayerState(! flags.isPlaying);

			if (m_liveAudioPlayer != null && m_liveAudioPlayer.isEnabled()) {
				// flags.isPlaying is already the new state, so equality with isPaused means the
				// audio player disagrees and must be toggled. For example, new state playing while
				// the audio is paused gives true == true, so it resumes.
				if (flags.isPlaying == (m_liveAudioPlayer.isPaused())) {
					m_liveAudioPlayer.togglePlayStop(false);			
				} else {
					Log.e(TAG, "the audio player already respects the required state.");
				}
			} else if (m_stream.useTSProxy) {
				if (flags.isPlaying) {
					onResumeInternal();
				} else {
					onPauseInternal();
				}
			} else {				
				if (! flags.isPlaying) {
					if (m_chromecastManager.isConnected()) {
						if (m_chromecastManager.isPlaying()) {
							m_chromecastManager.pauseMedia();							
						}
					} else {					
						if (m_stream.streamType.equals("rtsp") && ! m_stream.isVOD()) {
							stopLocalPlayer("togglePlayPause");							
						} else {
							m_player.pause();	
						}		
					}
				} else {
					if (m_chromecastManager.isConnected()) {
						m_chromecastManager.playMedia();
					} else {
						if (m_stream.streamType.compareTo("rtsp") == 0 && ! m_stream.isVOD()) {
							startStream(null);
						} else {
							m_player.start();
						}
					}
				}
			}
	}
		
	/**
	 * Minimum gap between user-initiated car-mode toggles. Toggles at 5000 ms and 5600 ms differ
	 * by 600 ms, so the second is refused.
	 */
	private long m_lastLiveAudioTogglingMillis = 0;
	private static final int LIVEAUDIO_TOGGLING_LIMIT_MILLIS = 1000;

	/**
	 * Switches between live audio (car mode) and video. The target is the opposite of the current
	 * audio state unless it is forced off. The switch is refused while casting, for VOD, while the
	 * target player is preparing, or for user toggles that come within the rate limit.
	 */
	void toggleLiveAudioMode(boolean forceOff, boolean fromResetOrAudioError) {
		// audioEnabled is the target state, not the current one.
		boolean audioEnabled = (m_liveAudioPlayer != null && m_liveAudioPlayer.isEnabled()) ? false : true;
		if (forceOff) {
			audioEnabled=false;
		}
		// Only user toggles count as natural; only they are rate-limited and update the
		// last-toggle time.
		boolean isNatural = !fromResetOrAudioError && !forceOff;
		String reason = "";        				
		
		if (m_chromecastManager.isConnected()) {
			reason = "Chromecast is ON";			
		}
		if (m_stream.isVOD()) {
			reason += " current state is not live";
		} 		
		
		if ( audioEnabled ) {
			if (m_liveAudioPlayer != null && m_liveAudioPlayer.isPreparing()) {
				reason += "enabling, but the audioPlayer is preparing (?!)";
			}
		} else {
			if (!audioEnabled && m_player.isPreparing()) {
				reason += "The video player is already preparing";
			}
		}
		
		// System.nanoTime divided by 1,000,000 gives monotonic milliseconds, unaffected by
		// wall-clock changes.
		long timeDiff = System.nanoTime() / 1000000 - m_lastLiveAudioTogglingMillis;
		if (isNatural && timeDiff < LIVEAUDIO_TOGGLING_LIMIT_MILLIS) {
			reason += " toggling too fast, time limit not reached: " + timeDiff;
		}
		
		// Any non-empty reason aborts the switch, so the checks above only append text.
		if (reason.length() > 0) {
			Log.w(TAG, "cannot toggle audio " + (audioEnabled ? "on" : "off") + " because=" + reason);
			return;
		} else {
			if (isNatural) {
				m_lastLiveAudioTogglingMillis = System.nanoTime() / 1000000;	
			}
		}
		
		onWork(true);
		Log.d(TAG, "toggling car mode " + (audioEnabled ? "on" : "off") + " isNatural=" + isNatural + " timeDiff=" + timeDiff);
		if (audioEnabled) {
			
			m_playerPlaceholderLabel.setCompoundDrawables(null, null, null, null);
			m_playerPlaceholderLabel.setText(Tr.CAR_MODE_MESSAGE.get());			
			if (m_liveAudioPlayer == null){
                m_liveAudioPlayer = new AudioPlayer(new AudioPlayer.AudioPlayerGlobalHandler() {
                    @Override
                    public Activity getActivity() {
                        return GarneRioPlayer.this;
                    }
                }, true);
                m_liveAudioPlayer.setDelegate(m_liveAudioDelegate = new AudioPlayer.AudioPlayerDelegate() {
                    @Override
                    public void AudioItemPrepareStart(int item) {
                        GarneRioPlayer.this.onWork(true);
                    }

                    @Override
                    public void AudioItemPrepareStop(int item) {
                        Log.d(TAG, "AudioItemPrepareStop");
                        GarneRioPlayer.this.onWork(false);
                        if (m_liveAudioPlayer != null) {
                            setPlayButtonAspect((GarneRioPlayer.this.m_liveAudioPlayer != null
                                    && GarneRioPlayer.this.m_liveAudioPlayer.isPaused()));
                        }
                    }

                    @Override
                    public void AudioItemPauseChanged(boolean isPaused) {
                        if (getPlayerType() == PLAYER_TYPE_AUDIO) {
                            setPlayerState(!isPaused);
                        }
                    }

                    @Override
                    public void AudioItemOnError(String error) {
                        Log.w(TAG, "AudioItemOnError=" + error);
                        onWork(false);
                        showDialog(GarneRioPlayer.DIALOGTYPE_ERROR_RECEIVED_AUDIO_LIVE);
                    }

                    @Override
                    public void AudioItemChanged(int item) {
                        changeOverlaySelection(m_currentStationSetIndex, item, false);
                        Log.i(TAG, "AudioItemChanged to: " + item);
                    }
                });

				AudioPlayer.s_deviceID = m_stream.deviceID;
				AudioPlayer.s_publisherID = m_stream.publisherID;
				// Builds an audio list parallel to the station list. The current index gets the
				// stream's own audio item, and the other channels get their playURL, car-mode logo
				// and title.
				JSONArray liveItems = new JSONArray();
				JSONArray rowItems = getCurrentStationList();
                for (int i = 0; i < rowItems.length(); i++) {
                            if (i == m_currentStationIndex) {
                                liveItems.put(m_stream.liveAudioItem);
                            } else {
                                JSONObject channel = JsonEX.getObject(rowItems, i);
                                JSONObject rawItem = new JSONObject();
                                try {
                                    rawItem.put("playURL", channel.optString("playURL"));
                                    rawItem.put("image", channel.optString("carModelogo"));
                                    rawItem.put("title", channel.optString("title"));
                                } catch (JSONException ex) {
                                    Log.e("MDPlayer", "cannot prepare audio play item. Reason: " + ex.getMessage());
                                }
                                liveItems.put(rawItem);
                            }
                }

				// Without a station list but with an audio item, the single item is played at
				// index 0 and the current index is moved to match.
				if (rowItems.length() == 0 && m_stream.liveAudioItem != null) {
					liveItems.put(m_stream.liveAudioItem);
					m_currentStationIndex = 0;
				}
				
				m_liveAudioPlayer.setItems(liveItems);
			} else if (JsonEX.getObject(getCurrentStationList(), m_currentStationIndex) == m_lastPlayedEntry) {
				m_liveAudioPlayer.putItemAtIndex(m_currentStationIndex, m_stream.liveAudioItem);
			}
			
			// Local video is stopped before audio playback of the current index starts.
			m_player.stop();		
			m_liveAudioPlayer.playItem(m_currentStationIndex);			
			
		} else {
			// After a reset or audio error, the selection follows the audio service's index and
			// video starts for that entry. On a user toggle, if audio was playing, a changed
			// channel starts its stream; otherwise the last play URL is reloaded. Paused audio
			// leaves video unloaded.
			if (fromResetOrAudioError){
				changeOverlaySelection(
					getCurrentStationSetIndex(), AudioService.s_currentIndex, false
				);
				startStream(
					JsonEX.getObject(getCurrentStationList(), m_currentStationIndex)
				);	
			} else if (m_player != null) {
				if (m_liveAudioPlayer != null && (! m_liveAudioPlayer.isPaused())) {
					if (m_lastStationItem != null && m_liveAudioPlayer.currentItem() != m_lastStationItem.episode) {								
						startStream( JsonEX.getObject(getCurrentStationList(), m_currentStationIndex) );
					} else {
						try {
							Log.i(TAG, "(RE)loadPlayerWithURL");
							loadPlayerWithURL(m_playURL);
						} catch (Exception e) {
							Log.e(TAG, "error encounted while switching back from player, reason=" + e.getMessage());
							showDialog(DIALOGTYPE_ERROR_RECEIVED);
						}
					}
				} else {
					Log.i(TAG, "toggling live audio mode OFF, leaving the video player paused");
				}
			}
	
			
			if (m_liveAudioPlayer != null) {
				m_liveAudioPlayer.Stop();
			}			
		}
		
		
		// The enabled state changes only after the switch, so isAudioOnly still reports the old
		// mode during the steps above.
		if (m_liveAudioPlayer != null) {
			m_liveAudioPlayer.setIsEnabled(audioEnabled);
		}
		
		m_liveAudioButton.setText(Tr.CAR_MODE_PREFIX.get() + " " + 
				(audioEnabled ? Tr.ON.get() : Tr.OFF.get()) );
		
		
		m_playerPlaceholderLabel.setVisibility(audioEnabled ? View.VISIBLE : View.GONE);
		m_liveAudioShield.setVisibility(audioEnabled ? View.VISIBLE : View.GONE);
	}
	

	
	boolean isAudioOnly() {
		return m_liveAudioPlayer != null && m_liveAudioPlayer.isEnabled();
	}

    /**
     * Makes the next startStream keep m_currentClockMillis instead of choosing a start position.
     * The flag is consumed there.
     */
    boolean keepSeekPosition;
    private boolean m_isTrailer;
    
    /**
     * Reports and caches the current position. It sends whole seconds to the announce URL as
     * "?position=", and stores a ClockEntry under the low-quality stream name, writing the whole
     * cache to preferences.
     */
    void saveSeekbarPosition(String announceURL) {
		long valueMillis = m_currentClockMillis;
		long duration = m_seekbar.getMax();
		// Positions within 5 minutes of the seekbar max are reset to 1 s. With a 3,600,000 ms
		// duration, 3,400,000 ms plus 300,000 exceeds it, so 1000 ms is stored.
		if (valueMillis + 5 * 60000 > duration) {
			Log.d(TAG, "reset reported position, because less than 5 minutes near end.");
			valueMillis = 1000; //1 sec
		}
		
		if (shouldShowSeekBar() && ! m_isTrailer && (announceURL != null) && (announceURL.length() > 0)) {
				long seconds =  valueMillis / 1000;
			   String response = 
					   Common.stringWithContentsOfURL(
							   announceURL + "?position=" + seconds);
			   Log.d(TAG, "reporting seek position to the server=" + seconds
					   + " to " + announceURL + " response=" + response);
		}

		if ( shouldShowSeekBar() && ! Common.stringIsEmpty(m_stream.streamLow) && m_clocks != null 
				&& ! m_isTrailer) {
			ClockEntry entry = new ClockEntry((int)valueMillis);
			
			// With 20 entries and a new key, the entry with the oldest last-changed time is
			// evicted first, so the cache stays at 20 names.
			if ( ( ! m_clocks.containsKey(m_stream.streamLow))
					&& m_clocks.size() >= 20) {
				
				long minTime = Long.MAX_VALUE;
				String minKey = null;
				Iterator<String> keySet = m_clocks.keySet().iterator();
				while (keySet.hasNext()) {
					String key = keySet.next();
					if (minTime > m_clocks.get(key).getLastChangedTS()) {
						minTime =  m_clocks.get(key).getLastChangedTS();
						minKey = key;
					}
				}
				
				if (minKey != null) {
					m_clocks.remove(minKey);
				}
			}
			
			
			m_clocks.put(m_stream.streamLow, entry);
			
			JSONObject jsonList = null;
			try {
				jsonList = new JSONObject();
				Iterator<String> keys = m_clocks.keySet().iterator();
				while(keys.hasNext()) {
					String key = keys.next();
					jsonList.put(key,  
							m_clocks.get(key).toJSON());
				}
			} catch (JSONException e) {		
				e.printStackTrace();
				jsonList = new JSONObject();
			}			
			String writeString = jsonList.toString();
			
			// The full map is rewritten on each save; commit writes synchronously.
			SharedPreferences settings = getSharedPreferences(MD_PLAYER_PREFERENCES, MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
		
			editor.putString(PREF_CLOCKS_JSON, writeString);
			editor.commit();

		}	
	}
    
	/**
	 * Loads the cache from preferences on first use, treating a wrong type or bad JSON as empty.
	 * It then sets the clock to the cached value for the low-quality stream name, or to 0. It does
	 * nothing for non-seekable streams or an empty stream name.
	 */
	private void askTheLocalPositionCache() {
		if ( shouldShowSeekBar() ) {
			if ( !Common.stringIsEmpty(m_stream.streamLow) ) {
				if (m_clocks == null) {
					SharedPreferences settings = getSharedPreferences(MD_PLAYER_PREFERENCES, MODE_PRIVATE);					
	
					String readString = "{}";
					try {
						readString = settings.getString(PREF_CLOCKS_JSON, readString);
					} catch (ClassCastException e) {
						e.printStackTrace();
						
						readString = "{}";
						Log.w(TAG, "Different preference data type was set for " + PREF_CLOCKS_JSON + "!" );
					}
					
					JSONObject jsonList = null;
					try {
						jsonList = new JSONObject(readString.trim());
					} catch (JSONException e) {
						e.printStackTrace();
						jsonList =  new JSONObject();
						Log.w(TAG, "Preference JSON data could not be parsed!" );
						
					}
					
					m_clocks = new HashMap<String, ClockEntry>();
					Iterator<?> keys = jsonList.keys();
					while(keys.hasNext()) {
						String key = (String)keys.next();
						
						ClockEntry ce = 
								new ClockEntry(
										JsonEX.getObject(jsonList, key));
						m_clocks.put(key, ce);
					}
				}
				
	
				if ( m_clocks != null && m_clocks.containsKey(m_stream.streamLow)) {
					ClockEntry ce = m_clocks.get(m_stream.streamLow);
					m_currentClockMillis =  ce.getClockValue();
				} else {
					m_currentClockMillis = 0;
				}
			}
		}		
	
	}		    	      	
	
	/**
	 * startStream calls onContentComplete when a different entry starts.
	 */
	public static interface OnContentCompleteListener {
        void onContentComplete();
    }

	
	public static interface PlayerStatusCallback {
		public static final int PLAYER_START_PLAYING = 0;
		public static final int PLAYER_START_PAUSE = 1;
		public static final int PLAYER_STOPPED = 2;
		void playerStatusChanged(GarneRioPlayer activity, int status, String streamName, boolean isVOD);
	}
	
	/**
	 * Implemented by embedding code and invoked through g_lifecycleCallback.
	 */
	public static interface ActivityLifecycleCallback {
		void ActivityOnStart(Activity activity);	
		void ActivityOnStop(Activity activity);
		void ActivityOnRestart(Activity activity);
	}
	
	/**
	 * Routes clicks. Play and close go to the controls listener while a player exists, prev/next
	 * wrap around the current set, and tagged channel items play their index.
	 */
	@Override
	public void onClick(View v) {		
		if (v == m_playButton) {
			if (m_player != null) {
				m_controlsListener.playButtonClicked();
			}
		} else if (v == m_closeButton) {
			if (m_player != null) {
				m_controlsListener.closeButtonClicked();
			}
		} else if (v == m_prevButton){
			if (m_stationUIType != STATION_LIST_NONE) {
				Log.d(TAG, "prevButton clicked!");
				// At index 0, prev wraps to the last item of the set.
				if (m_currentStationIndex > 0) {					
					playChannel(m_currentStationIndex - 1);
				} else {
					playChannel(getCurrentStationList().length() - 1);					
				}
			}
        } else if (v == m_nextButton){
			if (m_stationUIType != STATION_LIST_NONE) {
				Log.d(TAG, "nextButton clicked!");
				// Next wraps with modulo: at index 4 of 5 items it plays index 0.
				playChannel((m_currentStationIndex + 1) % getCurrentStationList().length());				
			}
		} else if (v == m_widescreenButton) {
			m_controlsListener.widescreenClicked();
        } else if (v == m_liveAudioButton) {
        		toggleLiveAudioMode(false, false);
        		showControls();
		} else {			
			Object tag = v.getTag();
			if (tag instanceof Integer && ((Integer)tag) >= CHANNEL_ITEM_TAG_OFFSET) {
				playChannel( ((Integer)tag) - CHANNEL_ITEM_TAG_OFFSET);
			}
		} 
	}

	/**
	 * Both quality callbacks change the stream's quality and then restart at the same position.
	 */
	@Override
	public void qualityManagerToggleClassicHD() {
		m_stream.toggleHighDef();
		restartStreamOnQualityChange();
	}

	@Override
	public void qualityManagerSelectQuality(int selectQuality) {
		m_stream.setCurrentQuality(selectQuality);
		restartStreamOnQualityChange();
	}

	@Override
	public void qualityManagerUiTouched() {
		scheduleHideControls();
	}

	/**
	 * keepSeekPosition makes startStream(null) resume at the current clock. VOD positions are also
	 * reported first.
	 */
	private void restartStreamOnQualityChange() {
		m_skipNextRedirect = true;
		keepSeekPosition = true;

        if (m_stream.isVOD()) {
			Log.i(TAG, "[seekTo] clock before hd change: " + m_currentClockMillis);
			saveSeekbarPosition(m_stream.announceSecOnStopURL);
		}
		startStream(null);
    }


    public boolean streamRequiresPin() {
        return m_stream.requiresPIN;
    }
    
    // the aspect is computed from the current state, the argument is ignored
    public void setPlayButtonAspect(boolean unused) {
        // Skipped while m_isShowingControls is false; toggleControlsVisibility sets the icon again
        // when the controls appear.
        if(m_isShowingControls) {
			boolean isAudioOnly = isAudioOnly();
			m_playButton.setImageResource(
				(flags.isPlaying && ! isAudioOnly) || 
                    (isAudioOnly && ! m_liveAudioPlayer.isPaused())
				? R.drawable.pause  : m_playButtonResource );
        }
	}
	
    /**
     * Only set-top-box builds handle keys here. Volume keys adjust the music stream with the
     * system UI, next/prev act only for channel lists that are not preparing, and back closes.
     * Unhandled keys show the controls and are consumed when the controls were hidden.
     */
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean knownKey = false;
		
		if (! IS_STB_BUILD) {
			knownKey = super.onKeyDown(keyCode, event);
		} else {
	 		boolean shouldShowControls = false;
			switch(keyCode) {
			case KeyEvent.KEYCODE_VOLUME_UP:
			    AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
				audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
				knownKey = true;
				break;
				
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
				audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
				knownKey = true;
				break;			
			case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
				m_controlsListener.playButtonClicked();
				knownKey = true;
				m_playButton.requestFocus();
				break;
			case KeyEvent.KEYCODE_MEDIA_NEXT:
			case KeyEvent.KEYCODE_PAGE_DOWN:
				shouldShowControls = true;
				if (m_stationUIType == STATION_LIST_CHANNELS && ! flags.isPreparing) {
					m_nextButton.requestFocus();
					m_nextButton.performClick();
				}
				knownKey = true;
				break;
			case KeyEvent.KEYCODE_MEDIA_PREVIOUS:				
			case KeyEvent.KEYCODE_PAGE_UP:
				shouldShowControls = true;
				if (m_stationUIType == STATION_LIST_CHANNELS && ! flags.isPreparing) {
					m_prevButton.requestFocus();
					m_prevButton.performClick();
				}
				knownKey = true;
				break;
			case KeyEvent.KEYCODE_BACK:
				m_controlsListener.closeButtonClicked();
				knownKey = true;
				break;
			default:
				break;
			}
	
			if (!knownKey) {
				Log.w(TAG, "onKeyDown not handled, key=" + keyCode);
				shouldShowControls = true;
			}
			
			if (shouldShowControls) {
				if (! m_isShowingControls) {
					showControls();
					knownKey = true;
				} else {
					scheduleHideControls();
				}	
			}
		}
				
		return knownKey;
	}
    
    @Override
    public void onNavigated(int direction) {
		Log.w(TAG, "arrowNavigation direction=" + direction);
		showControls();
    }
	
	/**
	 * Posted on the controls holder's handler by scheduleHideControls; exceptions from hiding are
	 * only printed.
	 */
	private final Runnable m_hideControlsRunnable = new Runnable() {		
		@Override
		public void run() {
			try {
				hideControls();
			} catch (Exception e) {
				e.printStackTrace();
			}			
		}
	};
	
	/**
	 * toggleControlsVisibility flips on the current flag, so the flag is set to the opposite of
	 * the wanted state first. The same holds for showControls.
	 */
	void hideControls() {
		m_isShowingControls = true;
		toggleControlsVisibility();
	}
	
	void showControls() {
		m_isShowingControls = false;
		toggleControlsVisibility();
	}
	
	/**
	 * Hiding fades out the holder. Showing recomputes every control from the current state,
	 * because the ad, restriction, audio and casting conditions may have changed since the last
	 * showing. It then schedules auto-hide after 3 s.
	 */
	private void toggleControlsVisibility() {
		if (m_isShowingControls) {
			if(m_controlsHolder.getVisibility() == View.VISIBLE) {
				FadeAnimationController.fadeOut(m_controlsHolder);
			}
			m_isShowingControls = false;
		} else {
			m_controlsHolder.setVisibility(View.VISIBLE);
			FadeAnimationController.fadeIn(m_controlsHolder);
			m_closeButton.setVisibility(View.VISIBLE);
			m_subtitlesHelper.showControlsIfEnabled();
			Log.d("MDPlayer", "showControls, show prev/next=" + (m_stationUIType == STATION_LIST_CHANNELS) 
					+ " stationType=" + m_stationUIType
                    + " liveAudio is paused=" + (m_liveAudioPlayer != null && m_liveAudioPlayer.isPaused()));

            boolean isAudioOnly = isAudioOnly();
            boolean isChromecastActive = m_chromecastManager.isConnected();
            // Restricted here covers a restriction, an ad on screen, or any positive time limit;
            // prev/next, selectors, car mode, wide screen and quality all hide under it.
            boolean restricted = (flags.isRestricted || m_isAdDisplayed || m_stream.timeLimit > 0.0);
            
            m_playButton.setImageResource((flags.isPlaying && ! isAudioOnly) || 
                                        (isAudioOnly && ! m_liveAudioPlayer.isPaused())
            						? R.drawable.pause  : m_playButtonResource );
				
            // Prev/next appear only for channel lists outside audio mode and restriction, and are
            // re-enabled after playChannel disabled them.
            if (m_stationUIType == STATION_LIST_CHANNELS &&
            	! isAudioOnly 
            	&& !restricted) {
		    	m_prevButton.setVisibility(View.VISIBLE);
		    	m_nextButton.setVisibility(View.VISIBLE);
		    	m_prevButton.setEnabled(true);
		    	m_nextButton.setEnabled(true);
            } else {
            	if (m_stationUIType == STATION_LIST_TRAILERS) {
            		m_controlsListener.getTrailerManager().setUIVisibility(! isAudioOnly && (! restricted) );
            	}

                m_prevButton.setVisibility(View.INVISIBLE);
                m_nextButton.setVisibility(View.INVISIBLE);
            }

            if ((m_selector != null) && (m_selector.getLayout() != null)) {
            	m_selector.getLayout().setVisibility(
            			(restricted || isAudioOnly) 
            				? View.INVISIBLE 	
            				: View.VISIBLE);
            }
            
            // The Chromecast button is hidden when restricted, in audio mode or when Chromecast is
            // inactive, and is disabled-if-visible during ads.
            int chromecastButtonStage = (flags.isRestricted || isAudioOnly || ! m_chromecastManager.isActive()) ? ChromecastManager.BUTTON_ASPECT_HIDDEN 
            		: ( m_isAdDisplayed ? ChromecastManager.BUTTON_ASPECT_DISABLED_IF_VISIBLE : ChromecastManager.BUTTON_ASPECT_NOT_FORCED );
            m_chromecastManager.forceChromecastButtonAspect(chromecastButtonStage);
            m_liveAudioButton.setVisibility(restricted 
            		|| m_stream.liveAudioItem == null 
            		|| isChromecastActive
            		? View.GONE : View.VISIBLE );
            m_playButton.setVisibility(flags.isRestricted ? View.INVISIBLE : View.VISIBLE);

            boolean showWide;
			showWide =  (!restricted) &&
						(m_enableWideScreenSwitch) &&
						(m_doShowWideScreenSwitch) &&
						(!isChromecastActive) &&
					    (!isAudioOnly);
			 m_widescreenButton.setVisibility(showWide ? View.VISIBLE : View.INVISIBLE);

			boolean showHD;
			// The quality button is usable only when high definition or a non-empty quality list
			// exists, and not during restriction, casting or audio.
			showHD = (!restricted) &&
					(!isChromecastActive) &&
					(!isAudioOnly) &&
					(m_stream.hasHighDef() || (m_stream.getQualities() != null &&
												m_stream.getQualities().length() != 0));

			mQualityManager.updateButtonState(!showHD, m_stream.isHighDef(), m_stream.getCurrentQuality());

            int showClockAndSeekbar =  shouldShowSeekBar() ? View.VISIBLE : View.INVISIBLE;
            m_clockText.setVisibility(showClockAndSeekbar);
            m_seekbar.setVisibility(showClockAndSeekbar);

            if (shouldShowSeekBar()) {
				m_controlsListener.runUpdater();
			} else if (isChromecastActive){
				m_chromecastManager.requestStatusUpdate();
			}

			m_isShowingControls = true;
			scheduleHideControls();
		}


		// Runs in both branches so the controls stay above the surface and selectors.
		m_controlsHolder.bringToFront();
		m_controlsHolder.requestLayout();
	}

	/**
	 * The selected ratio is drawn bold in light grey, and the other one plain.
	 */
	void setWidescreenButtonSelected(boolean selected) {
		if (selected) {
			m_widescreenButton.setText(Html.fromHtml( "<font color=" + '"' + "#c0c0c0" + '"' + "><b>16:9</b></font> / 4:3"));
		} else {
			m_widescreenButton.setText(Html.fromHtml( "16:9 / <font color=" + '"' + "#c0c0c0" + '"' + "><b>4:3</b></font>"));
		}
	}

    /**
     * Any earlier hide is cancelled first, so the 3 s start over on every interaction.
     * View.getHandler returns null when the view is not attached, which causes the caught
     * exception.
     */
    public void scheduleHideControls() {
		clearScheduledHideControls();
		try {
			m_controlsHolder.getHandler().postDelayed(m_hideControlsRunnable, 3000);
		} catch (NullPointerException npe) { //until this is explained, just log it
			Log.e(TAG, "caught NPE when hiding player's controls");
		}
	}
	
	/**
	 * Cancels a pending auto-hide. When the holder or its handler is missing, it only logs.
	 */
	public void clearScheduledHideControls() {				
    	if (m_hideControlsRunnable != null && m_controlsHolder != null && m_controlsHolder.getHandler() != null) {
			m_controlsHolder.getHandler().removeCallbacks(m_hideControlsRunnable);
    	} else {
			Log.e(TAG, "potentially NPE crash avoided? (investigate if you see this) holder=" + m_controlsHolder + " runnable=" + m_hideControlsRunnable);
		}
	}
	
	/**
	 * Stops the loading indicator and shows the dialog after one second through a view post.
	 * Exceptions from an activity that is already closing are swallowed.
	 */
	void showDialogAsync(final int dialogID) {
		onWork(false);
		Log.d(TAG, "show dialog async: " + dialogID);
		m_controlsHolder.postDelayed(new Runnable() { 
		    public void run() {
		    	try {
		    		showDialog(dialogID);
		    	} catch (Exception e) {
		    		//file/view (already closed)
		    	}
		    } 
		}, 1000);
	}	
	
	/**
	 * Errors are recoverable when a station list exists: OK or No dismiss and return to the
	 * controls. Without a list the activity finishes. The 3G warning returns early with Yes/No,
	 * and the other dialogs share the neutral OK button.
	 */
	@Override
	protected Dialog onCreateDialog(final int dialogID) {
    	Log.d(TAG, "creating dialog with id: " + dialogID);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(Tr.ERROR.get());		
		boolean recoverableError = getStationListUIType() != STATION_LIST_NONE;
		
		switch(dialogID) {
		case DIALOGTYPE_CANNOT_START:
			if (m_errorMessage == null) {
				builder.setMessage(Tr.ERROR_CANNOT_START_MOVIE.get());
			} else {
				builder.setMessage(m_errorMessage);
			}
			break;
		case DIALOGTYPE_ERROR_RECEIVED:
		case DIALOGTYPE_ERROR_RECEIVED_AUDIO_LIVE:
			if (m_errorMessage == null) {
				builder.setMessage(Tr.ERROR_STOPPED_CONTENT.get());
			} else {
				builder.setMessage(m_errorMessage);
			}
			break;
		case DIALOGTYPE_GEOPROTECTION:
			builder.setMessage(Tr.ERROR_CONTENT_GEO_RO.get());
			break;
		case DIALOGTYPE_RESUMEDENIED:
			builder.setMessage(m_restrictioner.m_resumeMessage);
			break;
		// Yes continues the local start. No turns off car mode if it is on and shows the controls,
		// or finishes when not recoverable.
		case DIALOGTYPE_WARNING_3G:
			builder.setTitle(Tr.ALERT.get());
			builder.setMessage(m_stream.warning3g);
			builder.setPositiveButton(Tr.YES.get(), new DialogInterface.OnClickListener() { 
				@Override
				public void onClick(DialogInterface dialog, int which) {
					localPlayAfterTests();
				}
			});
				
			final boolean recoverable2 = recoverableError;
			final GarneRioPlayer player = this;
			builder.setNegativeButton(Tr.NO.get(), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					
					if (recoverable2) {
						if (player.m_liveAudioPlayer != null && player.m_liveAudioPlayer.isEnabled()) {
							toggleLiveAudioMode(true, false);
						}

						showControls();
					} else {
						player.finish();
					}
				}
			});
			
			return builder.create();
		}
		
		final boolean recoverable2 = recoverableError;
		final GarneRioPlayer player = this;
		// For the live-audio error, OK forces car mode off through the reset path, so video
		// restarts on the audio service's item.
		builder.setNeutralButton(Tr.OK.get(), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (recoverable2) {
					if (dialogID == DIALOGTYPE_ERROR_RECEIVED_AUDIO_LIVE) {
						toggleLiveAudioMode(true, true);
					}
					showControls();
				} else {
					player.finish();
				}
			}
		});
		
		return builder.create();
	}

	private AnalyticsTracker.TrackerObjKey m_gaKey;
    
   
	/**
	 * Garbage images are ignored. The four fixed indexes set the drawable of an ImageView target,
	 * counts of zero or below are tooltip atlas images for the tooltip manager, and other positive
	 * counts are only logged.
	 */
	@Override
	public void ImageReady(View view, String rootURL, int count,
			Drawable drawable, boolean isGarbage) {

		if (isGarbage) {
			return;
		}
		
		switch(count) {
		case IC_INDEX_STATION:
		case IC_INDEX_TRAILER:
		case IC_INDEX_RESTRICTION_BG:
		case IC_INDEX_SEASON:
			if (view instanceof ImageView) {
				((ImageView)view).setImageDrawable(drawable);
			}
			break;
		default:
			if (count <= 0) {
				Log.d("Tooltip"," received image from url=" + rootURL);
				m_controlsListener.getTooltipManager().receivedAtlasDrawable(drawable, count, this);
			} else {
				Log.w(TAG, "received unuseful image. Check the code.");
			}
			break;			
		}

	}

	@Override
	public void ImageReady(View frame, View view, View reflection,
			String rootURL, int count, Drawable drawable, boolean isGarbage) {

	}

	@Override
	public void ImagePairReady(View view1, View view2, View frame,
			View reflection, String rootURL, String rootURL2, int count,
			Drawable drawable, Drawable drawable2, boolean isGarbage1,
			boolean isGarbage2) {

	}
	
	
	/**
	 * Playback state shared with the player listener. isReadyToPlay requires resumed,
	 * surface-ready and prepared; isVideoSizeKnown is only logged.
	 */
	static class Flags {
		public boolean isVideoSizeKnown = false;
		public boolean isSurfaceReady = false;
		public boolean isPrepared = false;
		public boolean isResumed =  false;
		public boolean isPreparing = false;
		public boolean isPlaying = false;
		public boolean isRestricted;
		public boolean adErrorEncountedWhilePreparing;
		
		
		public Flags() {
			super();
		}
		
		public boolean isReadyToPlay() {
			Log.i("MPEvent", "is ready | " 
						+ "resumed:" + isResumed 
						+ " video:" + isVideoSizeKnown
						+ " surface:" + isSurfaceReady
						+ " prepared:" + isPrepared );
			
			return isResumed && isSurfaceReady && isPrepared;
		}
	}

    /**
     * On disconnect the position is kept, and the last entry becomes the pending initial JSON, so
     * the next startStream replays it locally. On connect the position is reported and the last
     * entry restarts, now on Chromecast.
     */
    @Override
    public void connectionCallback(boolean connected) {
        Log.d("MDPlayerChromecast", "connectionCallback: isConnected="+connected);
        if(!connected) {
            keepSeekPosition = true;

			if (m_lastPlayedEntry != null) {
                m_initialJson = m_lastPlayedEntry;
            }

			m_surface.setVisibility(View.VISIBLE);
        } else {
        	saveSeekbarPosition(m_stream.announceSecOnStopURL);
			startStream(m_lastPlayedEntry);
        }
    }

    /**
     * The button state follows remote playback only when Chromecast is the active player.
     */
    @Override
    public void onPlayStateChanged(boolean playing, int idleReason) {
        if (getPlayerType() == PLAYER_TYPE_CHROMECAST) {
            setPlayerState(playing);
        } else {
            Log.w(TAG, "wrong player type; exptected the Chromecast");
        }

        // A finished remote item drives the same completion path as local playback, with a null
        // player. A remote error shows the error dialog with a fixed message.
        switch (idleReason) {
            case MediaStatus.IDLE_REASON_FINISHED:
				Log.i("MDPlayerchromecast", "artificial onCompletion called");
                m_playerListener.onCompletion(null);
				break;
			case MediaStatus.IDLE_REASON_ERROR:
				m_errorMessage = Tr.ERROR_STOPPED_CONTENT.get();
				showDialogAsync(DIALOGTYPE_ERROR_RECEIVED);
				break;
			default:
				break;
        }
    }

    /**
     * Remote values are narrowed to int for the seekbar; durations beyond about 24.8 days would
     * overflow.
     */
    @Override
    public void onProgressChanged(long progress, long duration) {
        m_controlsListener.updateSeekbarAndClock((int)duration,(int)progress);
    }

    @Override
    public void onRemoteStatusChanged(String remoteStatus) {
        Log.d("MDPlayerchromecst", "onRemoteStatusChanged:"+remoteStatus);
        m_playerPlaceholderLabel.setText(remoteStatus);
    }

    @Override
    public void onWork(boolean isWorking) {
        m_loadingBar.setVisibility(isWorking ? View.VISIBLE : View.GONE);
    }

	/**
	 * When the remote stream id differs from the current one, the player finishes if there is no
	 * list or the id cannot be found. A found item only moves the overlay selection, without
	 * starting playback.
	 */
	@Override
	public void onStreamChanged(String chromecastStreamID) {
        Log.d(TAG, "maybe should report the seek position somehow..");
		String message = "the remote stream has changed to="+chromecastStreamID+" ";		
		if (! Common.stringIsEmpty(chromecastStreamID) && chromecastStreamID.compareTo(m_stream.getStreamID()) != 0) {
			if (getStationListUIType() == STATION_LIST_NONE) {
				Log.w("MDPlayerchromecast", message + "Finishing the current player..");
				finish();
			} else {
				EpisodeIndex foundItem  = findInStationList(chromecastStreamID, "");
				if (foundItem == null) {
					Log.w("MDPlayerchromecast", message + "but cannot be identified. Finishing player, because it's out of sync");
					finish();
				} else if (foundItem.episode == m_currentStationIndex && foundItem.season == m_currentStationSetIndex) {
					Log.i("MDPlayerchromecast", message + "no need to sync..");
				} else {
					Log.i("MDPlayerchromecast", message + "Resync overlay");
					changeOverlaySelection(foundItem.season, foundItem.episode, false);
				}
			}
		}
	}

    @Override
    public void onConnectionLost() {
        m_playerPlaceholderLabel.setText(Tr.ERROR_CHROMECAST_R.get());
    }
    
    public void setOnContentCompletedListener(OnContentCompleteListener adIMAContentCompletedListener) {
        this.m_adIMAContentCompletedListener = adIMAContentCompletedListener;
    }
    
    /**
     * Hides the controls, shield and placeholder while an ad plays.
     */
    private void disablePlaybackControls() {
        hideControls();
        m_liveAudioShield.setVisibility(View.GONE);
        m_playerPlaceholderLabel.setVisibility(View.GONE);
    }

    /**
     * Restores the audio shield and, for casting or audio mode, the placeholder after an ad.
     */
    private void enablePlaybackControls() {
        showControls();
		boolean isAudioOnly = isAudioOnly();
		m_liveAudioShield.setVisibility(isAudioOnly ? View.VISIBLE : View.GONE);
        m_playerPlaceholderLabel.setVisibility(
                (m_chromecastManager.isConnected() || isAudioOnly )
                ? View.VISIBLE : View.GONE);
    }
    
    VideoAdPlayer m_adIMAVideoPlayer;
    
    /**
     * Created lazily once. IMA ads play through the same MediaPlayerHarness and surface as the
     * content. While casting, loadAd only stores the ad URI in the surface tag, and a load failure
     * reports onError to every registered callback.
     */
    public VideoAdPlayer getVideoAdPlayer() {
        if (m_adIMAVideoPlayer == null){
            m_adIMAVideoPlayer = new VideoAdPlayer() {
                private static final String tag = "VideoAdPlayer IMA";
                @Override
                public void playAd() {
                    
                    Log.i(tag, "playAd");
                    m_isAdDisplayed = true;    
                    disablePlaybackControls();
					m_player.start();
                }

                @Override
                public void loadAd(String inURL) {
                	
                	Log.i(tag, "loadAd");
                	m_isAdDisplayed = true;    
					//pass the uri for chromecast player surface view
                	try {
						// While casting, the URI is left on the surface tag instead of being
						// loaded.
						if(m_chromecastManager.isConnected()){
							m_surface.setTag(Uri.parse(inURL));
							m_surface.setVisibility(View.VISIBLE);                       
						} else {
							loadPlayerWithURL( Uri.parse(inURL) ); 						
						}
					} catch (Exception e) {
						e.printStackTrace();
						// Every registered callback is told of the load failure.
						for (VideoAdPlayer.VideoAdPlayerCallback callback : m_videoPlayerCallbacksIMA) {
							callback.onError();
						}
					}
                }

                // Stopping an ad only pauses the shared player; the content is loaded again by
                // resumeContentAfterAdPlayback.
                @Override
                public void stopAd() {
                    Log.i(tag, "stopAd");
					m_player.pause();

                }

                @Override
                public void pauseAd() {
                    Log.i(tag, "pauseAd");
					m_player.pause();
                }

                @Override
                public void resumeAd() {
                    Log.i(tag, "resumeAd");
					playAd();
                }

                
                @Override
                public void addCallback(VideoAdPlayer.VideoAdPlayerCallback callback) {
                    Log.i(tag, "addCallback");
                    m_videoPlayerCallbacksIMA.add(callback);
                }

                @Override
                public void removeCallback(VideoAdPlayer.VideoAdPlayerCallback callback) {
                    Log.i(tag, "removeCallbacks");
                    m_videoPlayerCallbacksIMA.remove(callback);
                }

                // Reports not-ready when no ad is shown, the player is gone or the duration is not
                // positive; otherwise position and duration in milliseconds.
                @Override
                public VideoProgressUpdate getAdProgress() {
                	Log.v(tag, "getAdProgress: ");
                    return !m_isAdDisplayed || m_player == null || m_player.getDuration() <= 0
                        ?VideoProgressUpdate.VIDEO_TIME_NOT_READY
                        :new VideoProgressUpdate(m_player.getCurrentPosition(), m_player.getDuration());
                }

                
            };
        }        
        return m_adIMAVideoPlayer;
    }

    private ContentProgressProvider m_contentProgressProvider;
    /**
     * Callbacks that IMA registers through addCallback.
     */
    final List<VideoAdPlayer.VideoAdPlayerCallback> m_videoPlayerCallbacksIMA = new ArrayList<VideoAdPlayer.VideoAdPlayerCallback>(1);

    public ViewGroup getAdUiContainer() {
        Log.i("MDPlayerIMA","getAdUiContainer called");
        return (ViewGroup)findViewById(R.id.adUiContainer);
    }

    /**
     * Created lazily once. It reports not-ready during ads or while the duration is not positive,
     * and otherwise the content position and duration in milliseconds.
     */
    public ContentProgressProvider getContentProgressProvider() {
        if (m_contentProgressProvider == null)
            m_contentProgressProvider = new ContentProgressProvider() {
                @Override
                public VideoProgressUpdate getContentProgress() {
                    return m_isAdDisplayed || m_player.getDuration() <= 0
                            ?VideoProgressUpdate.VIDEO_TIME_NOT_READY
                            :new VideoProgressUpdate(m_player.getCurrentPosition(), m_player.getDuration());
                }
            };
        return m_contentProgressProvider;
    }
 
    public void pauseContentForAdPlayback(){
        
        // -1 marks an unprepared player, and the resume methods then restart at 0.
        mSavedContentVideoPosition = flags.isPrepared ? m_player.getCurrentPosition() : -1;
        Log.i("MDPlayerIMA", "pauseContentForAdPlayback " + mSavedContentVideoPosition + " "  + flags.isPrepared + " " + flags.isPreparing );
        
        // Remembers whether the content was really playing before the ad paused it.
        if(flags.isPlaying)
        m_adIMAContentWasActuallyPaused = true;

		pausePlayer();
    }

    /**
     * Restores the start position (the saved one for VOD, 0 when nothing was saved) and the
     * controls. It restarts playback only when the player was not preparing. A live stream with a
     * saved position leaves keepSeekPosition as it was.
     */
    public void resumeContentAfterAdPlayback()
    {
    	m_isAdDisplayed = false;
       
        if( mSavedContentVideoPosition != -1 && m_stream.isVOD())
        {
        	m_currentClockMillis = mSavedContentVideoPosition;
        	keepSeekPosition = true;
        }
        
        if(mSavedContentVideoPosition == -1)
        {
			m_currentClockMillis = 0;
        	keepSeekPosition = true;
        }
        
        enablePlaybackControls();
	
        // A failure that arrives while the content is still preparing skips the restart, and the
        // flag records the case.
        flags.adErrorEncountedWhilePreparing = flags.isPreparing;
        if(! flags.adErrorEncountedWhilePreparing){
            try {
				whereToPlay(m_chromecastManager.isConnected());
			} catch (Exception e) {				
				e.printStackTrace();
			}
        }
	
    }
    
	/**
	 * Same position restore as after IMA ads, but playback is not restarted here.
	 */
	public void resumeContentAfterAdmobPlayback() {
		if (mSavedContentVideoPosition != -1 && m_stream.isVOD()) {
			m_currentClockMillis = mSavedContentVideoPosition;
			keepSeekPosition = true;
		}

		if (mSavedContentVideoPosition == -1) {
			m_currentClockMillis = 0;
			keepSeekPosition = true;
		}
		
		enablePlaybackControls();
	}

	/**
	 * Restores the position and controls, then plays. This is the path that continues playback
	 * after the pre-roll interstitial.
	 */
	public void resumeContentAfterAdmobExpired() {
		if (mSavedContentVideoPosition != -1 && m_stream.isVOD()) {
			m_currentClockMillis = mSavedContentVideoPosition;
			keepSeekPosition = true;
		}

		if (mSavedContentVideoPosition == -1) {
			m_currentClockMillis = 0;
			keepSeekPosition = true;
		}
		enablePlaybackControls();
        
		whereToPlay(m_chromecastManager.isConnected());
	}
    
    private boolean m_isAdDisplayed;

	public boolean IsAdDisplayed() {
		return m_isAdDisplayed;
	}
    
	/**
	 * Pauses when local video or live audio is playing, and shows the controls.
	 */
	@Override
	public void onHeadphonesOff() {
		if (m_player != null && m_player.isPlaying()
				|| (m_liveAudioPlayer != null && ! m_liveAudioPlayer.isPaused()) ) {			
			pausePlayer();
			showControls();
		} 		
	}

	/**
	 * Both pre-roll callbacks hide the loading indicator after restoring content.
	 */
	@Override
	public void preRoleAdResumePlayer() {
		resumeContentAfterAdmobPlayback();
		onWork(false);
	}
	
	@Override
	public void preRoleAdResumeExpiredPlayer() {
		resumeContentAfterAdmobExpired();
		onWork(false);
		
	}

    @Override
    public boolean mpActivityIsFinishing() {
        return isFinishing();
    }

    /**
     * Two operations: turning a base play URI into the one to load, and stopping. s_wvUtil selects
     * the implementation.
     */
    interface CompatWvUtil {
        Uri getPlayUri(Uri baseUri);
        void stopWV();
    }

    /**
     * Returns the URI unchanged and does nothing on stop.
     */
    static class NopWvUtil implements CompatWvUtil {
        @Override
        public Uri getPlayUri(Uri baseUri) {
            return baseUri;
        }

        @Override
        public void stopWV() {
            //noop
        }
    }

    /**
     * Delegates both operations to WvUtil; this is the default s_wvUtil.
     */
    static class ActiveWvUtil implements CompatWvUtil {
        @Override
        public Uri getPlayUri(Uri baseUri) {
            return WvUtil.getPlayUri(baseUri);
        }

        @Override
        public void stopWV() {
            WvUtil.stopWV();
        }
    }
}
