/*
 * Holds app-wide configuration and session state in static fields that other screens read
 * directly. setStaticValues reads manifest meta-data and display metrics once. initializeData
 * first loads saved preferences, then fetches a JSON configuration from the base URL; its keys
 * fill the link fields and set up Analytics. One lazily created instance registers itself as the
 * player's status callback and turns start, pause and stop events into begin-play and end-play
 * Analytics events carrying the accumulated play time. setStaticValues must run first, because
 * s_baseURL and the display size and density are only set there.
 */
package ro.garnerio.android.tvrplus.lib;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Logger;
import com.google.analytics.tracking.android.MapBuilder;

import java.net.URLEncoder;
import java.nio.charset.Charset;

import org.json.JSONObject;

import ro.garnerio.android.commonlibrary.common.Common;
import ro.garnerio.android.player.GarneRioPlayer;

public class TVRPlusGlobal implements  GarneRioPlayer.PlayerStatusCallback
{
	private static final String LOGTAG = "TVRPlusGlobal";
	
	/**
	 * Filled from the configuration JSON's "publisherId"; optInt gives 0 when the key is absent.
	 */
	public static int				s_publisherId;
	public static String			s_baseURL;
	public static String 			s_deviceID;
	public static String			s_facebookAppID;
	public static String			s_gaRoot;
	public static String			s_updateUrl;
	/**
	 * Set from "needsUpdate"; s_updateMessage and s_updateUrl come from the same response.
	 */
	public static boolean           s_updateNeeded;
	public static String			s_updateMessage;
	// PUBLIC_LINKS_BEGIN
	public static String			s_playerShouldResumeUrl;
	/**
	 * These links, with s_playerShouldResumeUrl above and s_searchUrl below, are copied by
	 * readBaseURL from same-named JSON keys; a missing key gives an empty string, not null.
	 */
	public static String			s_homeUrl;
	public static String			s_showUrl;
	public static String			s_liveUrl;
	public static String			s_FBLogin;
	public static String			s_registerTermsUrl;
	public static String			s_aboutUrl;
	public static String			s_userRecoveryUrl;
	public static String			s_userLoginUrl;
	public static String			s_userLogoutUrl;
	public static String			s_tvrExclusiveUrl;
	public static String			s_registerUrl;
	public static String			s_changePasswordUrl;
	// PUBLIC_LINKS_END
	public static String            s_searchUrl;

	/**
	 * Key names in the private preferences file that readPreferences and writePreferences share;
	 * renaming one loses values already stored under the old name.
	 */
	private static final String PREF_NAME = "TVRPlusPreferences";
	private static final String PREF_EMAIL = "email";
	private static final String PREF_PASS = "pass";
	private static final String PREF_REMEMBER_FACEBOOK = "rememberFacebook";
	private static final String PREF_DEVICE_ID = "deviceID";
	
	/**
	 * Loaded by readPreferences and saved by writePreferences; they stay null until
	 * readPreferences has run.
	 */
	public String m_email;
	public String m_pass;
	public boolean m_rememberFacebook;

	public static float s_dpScale;
	public static boolean s_isPhone;
	public static boolean s_isTablet;
	public static float s_spScale;
	public static final int RESTRICT_ALLOW = 0;
	public static final int RESTRICT_TIME_LIMIT = 1;
	public static final int RESTRICT_DENY = 2;
	
	public static final String STRING_COMM_FAILURE = "Comunicarea cu serverul a esuat.";
	
	public static final String GA_AC_BEGIN_PLAY = "Begin play";
	public static final String GA_AC_END_PLAY = "End play";
	
	/**
	 * Configuration JSON cached after a successful load and returned by later readBaseURL calls;
	 * isLoggedIn reads "userName" from it.
	 */
	private JSONObject m_lastJSONObject ;
	
	// metrics
	private String  m_lastKnownStream = ""; //use only as a rudimentary lock for player status changes
	/**
	 * Category of the stream held in m_lastKnownStream, used when a start for a different stream
	 * forces an end event for the previous one.
	 */
	private boolean m_lastKnownIsVOD;
	/**
	 * Monotonic milliseconds of the last start-playing event; 0 means the timer is not running
	 * (paused or stopped).
	 */
	private long   	m_lastTimeStamp = 0;
	/**
	 * Milliseconds played, summed across pauses until a stop sends and resets it.
	 */
	private long	m_totalPlayTime = 0;
	public static Point s_displaySize;
	/**
	 * Makes setStaticValues run at most once per process.
	 */
	private static boolean s_staticValuesSet = false;
	/**
	 * Set only after a full successful configuration load; while false, readBaseURL fetches again.
	 */
	private boolean                 m_dataLoaded;

    /**
     * Thumbnail grid values computed at the end of setStaticValues.
     */
    public static int s_thumbnailsPerRow;
    public static int s_thumbnailWidth;
    public static int s_thumbnailInterPadding;
    private static TVRPlusGlobal s_instance;

    /**
     * Registering here sends every player status change to the single instance, so the play-time
     * fields are shared across players.
     */
    private TVRPlusGlobal()
	{
		GarneRioPlayer.g_playEventsCallback = this;
	}
	
	/**
	 * Creates the instance on first call, which also performs the callback registration.
	 */
	public static TVRPlusGlobal getInstance()
	{
		if (s_instance == null)
			s_instance = new TVRPlusGlobal();
		return s_instance;
	}
	
	/**
	 * Display size divided by a baseline: 480x800 portrait for phones, 1280x752 landscape for
	 * tablets.
	 */
	public static double s_widthMultiplier;
	public static double s_heightMultiplier;

    /**
     * Uses height multiplier, capped to acceptable values taking into consideration DPs
     *  For landscape tablets you may want to use the capped [0.5 - 1.0] interval
     */
	public static double cappedHeightMultiplier()
    {
        return cappedHeightMultiplier(0.5, 1.0);
    }

    /**
     * Divides by density so the ratio is relative to density-independent size, then clamps it.
     * Example: a 1504 px tall tablet gives 1504/752 = 2.0; with density 2.0 the result is 1.0; a
     * density of 1.5 would give 1.33, capped to max.
     */
    public static double cappedHeightMultiplier(double min, double max)
    {
        double ret = s_heightMultiplier / s_dpScale;
        if (ret < min) {
            ret = min;
        }
        else if (ret > max) {
            ret = max;
        }
        return ret;
    }

	public static void setStaticValues(Activity self)
	{
		// The flag is set before any work, so later calls return at once even if the manifest
		// lookup below fails.
		if (s_staticValuesSet == false)
		{
			s_staticValuesSet = true;
			
			// reading from manifest
			ApplicationInfo ai;
			try
			{
				ai = self.getPackageManager().getApplicationInfo(self.getPackageName(), PackageManager.GET_META_DATA);
			}
			catch (PackageManager.NameNotFoundException e)
			{
				e.printStackTrace();
				return;
			}
					
			// A boolean missing from the meta-data reads as false, so a build with neither flag is
			// treated as a tablet below.
			s_isTablet = ai.metaData.getBoolean("IS_TABLET_BUILD");
			s_isPhone = ai.metaData.getBoolean("IS_PHONE_BUILD");
			s_baseURL = ai.metaData.getString("TVRPLUS_BASE_URL");
			s_facebookAppID = ai.metaData.getString("com.facebook.sdk.ApplicationId");
			
			// getMetrics gives the usable area; the reflective calls below replace it with the
			// full physical size where available, and any failure keeps the metrics size.
			Display display = self.getWindowManager().getDefaultDisplay();
            DisplayMetrics metrics = new android.util.DisplayMetrics();
            display.getMetrics(metrics);
            s_dpScale = metrics.density;
            Point size = new Point (metrics.widthPixels,metrics.heightPixels);
            s_spScale = metrics.scaledDensity;
            // API 14–16 expose getRawWidth/getRawHeight only by reflection; API 17+ has
            // getRealSize. Below API 14 the metrics size is kept.
            if	(Build.VERSION.SDK_INT >= 14 && Build.VERSION.SDK_INT < 17)
            {
            	// may have navigation bar at the bottom of the screen
            	try
            	{
            		size.x = (Integer) Display.class.getMethod("getRawWidth").invoke(display);
            		size.y = (Integer) Display.class.getMethod("getRawHeight").invoke(display);
            	}
            	catch (Exception e)
            	{
            		;
            	}
            }
            else if (Build.VERSION.SDK_INT >= 17)
            {
            	try
            	{
            		java.lang.reflect.Method mGetRealSizeMethod;
            		Point realSize = new Point();
            		mGetRealSizeMethod = Display.class.getMethod("getRealSize", Point.class);
            		mGetRealSizeMethod.invoke(display, realSize);
            		size.x = realSize.x;
            		size.y = realSize.y;
            		// may have navigation bar at the bottom of the screen
            	}
            	catch (Exception e)
            	{
            		;
            	}
            }
            // phones are referenced as portrait, tablets as landscape
            s_displaySize = new Point();
            // Orientation is normalized: a phone reporting 1920x1080 in landscape is stored as
            // 1080x1920, giving multipliers 1080/480 = 2.25 and 1920/800 = 2.4.
            if (s_isPhone)
            {
            	s_displaySize.x = Math.min(size.x, size.y);
            	s_displaySize.y = Math.max(size.x, size.y);
            	
            	// baseline display
            	s_widthMultiplier = s_displaySize.x / 480.0;
				s_heightMultiplier = s_displaySize.y / 800.0;
            }
            else
            {
            	s_displaySize.x = Math.max(size.x, size.y);
            	s_displaySize.y = Math.min(size.x, size.y);
            	
            	// baseline display
            	s_widthMultiplier = s_displaySize.x / 1280.0;
				s_heightMultiplier = s_displaySize.y / 752.0;
            }
            
			// Phone example at density 3: padding 48 halved to 24. Tablet padding is scaled by
			// widthMultiplier/density clamped to [0.5, 1), so a ratio of 1 or more leaves it
			// unchanged.
			s_thumbnailsPerRow = s_isPhone ? 2 : 4;
			s_thumbnailInterPadding = (int) (16 * s_dpScale);
            if (s_isPhone) {
                s_thumbnailInterPadding /= 2;
            }
            else
            {
                // scale the padding down on smaller tablets, never below half
                double ret = s_widthMultiplier / s_dpScale;
                if (ret < 0.5) {
                    ret = 0.5;
                }
                if (!(ret >= 1.0))
                {
                    s_thumbnailInterPadding = (int) (s_thumbnailInterPadding * ret);
                }
            }
			// Worked example, phone 1080 px wide at density 3: (1080 - 3*2*24)/2 = 468 px. Tablet
			// 1280 px at density 1: (1280 - 5*2*16)/4 = 280 px.
			s_thumbnailWidth = (s_displaySize.x - (s_thumbnailsPerRow + 1) * 2 * s_thumbnailInterPadding) / s_thumbnailsPerRow; 
		}
	}

	/**
	 * Preferences must be read first, because readBaseURL sends s_deviceID and requests a new one
	 * only when it is empty.
	 */
	public JSONObject initializeData(Context context)
	{
		this.readPreferences(context);
		return  this.readBaseURL(context);
	}
	
	/**
	 * Missing values default to empty strings and false.
	 */
	public void readPreferences(Context context)
	{
		SharedPreferences settings = context.getSharedPreferences(PREF_NAME, 0);
		m_email = settings.getString(PREF_EMAIL, "");
		m_pass = settings.getString(PREF_PASS, "");
		m_rememberFacebook = settings.getBoolean(PREF_REMEMBER_FACEBOOK, false);
		s_deviceID = settings.getString(PREF_DEVICE_ID, "");
	}
	
	/**
	 * commit writes all four values synchronously before returning.
	 */
	public void writePreferences(Context context)
	{
		SharedPreferences.Editor editor = context.getSharedPreferences(PREF_NAME, 0).edit();
		editor.putString(PREF_EMAIL, m_email);
		editor.putString(PREF_PASS, m_pass);
		editor.putBoolean(PREF_REMEMBER_FACEBOOK, m_rememberFacebook);
		editor.putString(PREF_DEVICE_ID, s_deviceID);
		editor.commit();
	}
	
	void setLastJSONObject(JSONObject json)
	{
		m_lastJSONObject = json;
	}
	
	/**
	 * Logged in means the stored JSON has a non-empty "userName"; a JSON object must already be
	 * stored, by readBaseURL or setLastJSONObject.
	 */
	boolean isLoggedIn()
	{
		return !Common.stringIsEmpty(m_lastJSONObject.optString("userName"));
	}

	/**
	 * After a successful load, returns the cached object with no network access. Otherwise it
	 * builds a query from device details, fetches the JSON and fills the static fields. It returns
	 * null on an empty base URL, an empty response or any exception, leaving m_dataLoaded false so
	 * the next call tries again.
	 */
	private JSONObject readBaseURL(Context context)
	{
		JSONObject ret ;
		if (m_dataLoaded)
		{
			ret = m_lastJSONObject;
		}
		else
		{
			try
			{
				if (   (null == s_baseURL)
	                || (0 == s_baseURL.length()))
	            {
	            	return null;
	            }
				
				// Unavailable values fall back to "NULL". The model joins four build fields with
				// '|' and is URL-encoded here because it can contain spaces and those separators.
				String imsi = Common.getIMSI(context, "NULL");
			    String vname = Common.getAppVersionName(context, "NULL");
		        String vcode = Common.getAppVersionCode(context) + "";
		        String wifi = String.valueOf(Common.getWifiState(context));
		        
			    String model = String.format("%s|%s|%s|%s", Common.safeString(Build.MANUFACTURER), Common.safeString(Build.MODEL), Common.safeString(Build.PRODUCT), Common.safeString(Build.DEVICE));
		        
				model =  URLEncoder.encode(model, Charset.defaultCharset().name());
			    
		        String api = Build.VERSION.SDK_INT + "";
				String release = Build.VERSION.RELEASE;
		        
		        // Each appendKey call returns the updated isFirst flag, which is passed on to the
		        // next call.
		        boolean isFirst = true;
		        StringBuilder builder = new StringBuilder();
		        builder.append(s_baseURL);
		        isFirst = Common.appendKey(builder, "imsi", imsi, isFirst);
		        isFirst = Common.appendKey(builder, "vname", vname, isFirst);
		        isFirst = Common.appendKey(builder, "vcode", vcode, isFirst);
		        isFirst = Common.appendKey(builder, "wifi", wifi, isFirst);    
				isFirst = Common.appendKey(builder, "model", model, isFirst);
				isFirst = Common.appendKey(builder, "api", api, isFirst);
				isFirst = Common.appendKey(builder, "a", release, isFirst);
		        isFirst = Common.appendKey(builder, "device_id", s_deviceID, isFirst);
		        String urlString = builder.toString();
		        
		        ret = Common.jsonDictWithContentsOfURL(urlString);
				
				// An empty JSON object counts as a failure, like no response.
				if (   ret == null	|| (ret.length() == 0))
	            {
	            	return null;
	            }
				
				// we probably got it
				// PUBLIC_LINKS_BEGIN
				s_homeUrl				= ret.optString("homeUrl");
				// Each link is assigned even if empty, replacing any earlier value.
				s_showUrl				= ret.optString("showUrl");
				s_liveUrl				= ret.optString("liveUrl");
				s_FBLogin				= ret.optString("FBLogin");
				s_registerTermsUrl		= ret.optString("registerTermsUrl");
				s_aboutUrl				= ret.optString("aboutUrl");
				s_userRecoveryUrl		= ret.optString("userRecoveryUrl");
				s_userLoginUrl			= ret.optString("userLoginUrl");
				s_userLogoutUrl			= ret.optString("userLogoutUrl");
				s_tvrExclusiveUrl		= ret.optString("tvrExclusiveUrl");
				s_registerUrl			= ret.optString("registerUrl");
				s_publisherId			= ret.optInt("publisherId");
				s_playerShouldResumeUrl	= ret.optString("playerShouldResumeUrl");
				s_searchUrl				= ret.optString("searchUrl");
				s_changePasswordUrl		= ret.optString("changePasswordUrl");
				// PUBLIC_LINKS_END
				
				s_updateNeeded		= ret.optBoolean("needsUpdate");
				s_updateMessage		= ret.optString("updateMessage");
				s_updateUrl 		= ret.optString("updateUrl");
				// The response's gaCode becomes the tracker's property ID; opt-out is cleared and
				// logging set to verbose.
				String gaCode 		= ret.optString("gaCode");
				
				EasyTracker tracker = EasyTracker.getInstance(context);
				tracker.set("&tid", gaCode);
		        
				GoogleAnalytics ga = GoogleAnalytics.getInstance(context); // for logger 
				ga.setAppOptOut(false);
				Logger lgr = ga.getLogger();
				lgr.setLogLevel(Logger.LogLevel.VERBOSE);
		        
		        s_gaRoot = ret.optString("gaRoot");
		        				
				// A new device ID is requested only when none was saved. The body must start with
				// "id=" (e.g. "id=abc" gives "abc"); otherwise s_deviceID stays empty, yet
				// preferences are still rewritten.
				if (Common.stringIsEmpty(TVRPlusGlobal.s_deviceID))
				{
					String id = Common.stringWithContentsOfURL("http://content-service.example/load-balancing/userid?new");
					if (id.startsWith("id="))
					{
						id = id.substring("id=".length());
						s_deviceID = id;
					}
					 
					this.writePreferences(context);
				}
				
				// Both are set only after every step above succeeded.
				m_dataLoaded = true;
				m_lastJSONObject = ret;
			}
			catch (Exception  e)
			{
				e.printStackTrace();
				return  null;
			}
			ret = m_lastJSONObject;
		}
		
		return ret;
	}

	
	/**
	 * When startSession is true, "&sc" = "start" begins a new Analytics session; the screen-name
	 * field "&cd" is set only for a non-empty subCategory.
	 */
	public static void sendGAEvent(Context context, String category, String action, String label, long value, String subCategory, boolean startSession)
	{
		MapBuilder events = MapBuilder.createEvent(category, action, label, value);
		if (startSession)
			events.set("&sc", "start");
		
		if (Common.stringIsNotEmpty(subCategory))
			events.set("&cd", subCategory);
		
		EasyTracker tracker = EasyTracker.getInstance(context);
		
		tracker.send(events.build());
	}
	
	/**
	 * Convenience overload that never starts a session.
	 */
	public static void sendGAEvent(Context context, String category, String action, String label, long value, String subCategory)
	{
		sendGAEvent(context, category, action, label, value, subCategory, false);
	}
	
	private static String getVideoGACategory(boolean isVOD)
	{
		return isVOD ? "VOD" : "LIVE";
	}
	
	/**
	 * Adds time since the last start when the timer runs, then reports the total under the stream
	 * recorded at start, not the caller's. Example: start 10,000, pause 70,000, resume 100,000,
	 * stop 130,000 gives 60,000 + 30,000 = 90,000 ms. It then resets all three fields so the next
	 * start counts as fresh.
	 */
	private void handleStopStatusFromPlayer(GarneRioPlayer mdplayer, boolean isVOD, long timeStamp)
	{
		long amount = 0;
		if (m_lastTimeStamp > 0)
			amount = timeStamp - (m_lastTimeStamp);
		m_totalPlayTime += amount;
		
		sendGAEvent(mdplayer, getVideoGACategory(isVOD),GA_AC_END_PLAY, m_lastKnownStream, m_totalPlayTime,"");
		m_totalPlayTime = 0;
		m_lastTimeStamp = 0;
		m_lastKnownStream = "";
	}
	
	@Override
	public void playerStatusChanged(GarneRioPlayer mdplayer, int playerStatus, String stream, boolean isVOD)
	{
		// Monotonic milliseconds; only differences between calls are used.
		long rightNow = System.nanoTime() / 1000000;
		
		// if a stream was playing, and now on start state with a new stream
		// artificially insert a STOP before the START
		if ((!Common.stringIsEmpty(m_lastKnownStream)) 
			&& (playerStatus == PLAYER_START_PLAYING)
			&& (m_lastKnownStream.compareTo(stream) != 0))
		{
			// now, just a copy of the STOP handling code, filed under the previous stream's category
			handleStopStatusFromPlayer(mdplayer, m_lastKnownIsVOD, rightNow);
		}
		
		// A start for a different stream has already been closed by handleStopStatusFromPlayer
		// above, which cleared m_lastKnownStream, so the start case below sees it empty and sends
		// Begin play for the new stream.
		switch (playerStatus)
		{
			case PLAYER_START_PLAYING:
				// A non-empty m_lastKnownStream here means the same stream is resuming after a
				// pause, so only the timer restarts.
				if (Common.stringIsEmpty(m_lastKnownStream))			// last action was not from the callback
				{														// was a fresh play
					sendGAEvent(mdplayer, getVideoGACategory(isVOD),GA_AC_BEGIN_PLAY, stream, 0,"");
				}
				// else was a resume, start timer again
				
				m_lastTimeStamp = rightNow;
				m_lastKnownStream = stream;
				m_lastKnownIsVOD = isVOD;
				
				break;
				
			case PLAYER_START_PAUSE:
				// Counts time only while the timer runs, so repeated pauses add nothing.
				if (m_lastTimeStamp != 0)
				{
					long amount = rightNow - (m_lastTimeStamp);
					m_totalPlayTime += amount;
					m_lastTimeStamp = 0;
					
					// don't reset m_lastKnownStream here, because a pause event could always come
				}
				
				break;
				
			// A stop reports under the category passed with this event.
			case PLAYER_STOPPED:
				handleStopStatusFromPlayer(mdplayer, isVOD, rightNow);
				break;
				
			// Other statuses leave the metrics unchanged.
			default:
				break;
		}
	}

    /**
     * Replaces the title with a custom view inflated from action_bar_title. With the menu button,
     * the logo margin uses s_displaySize, so setStaticValues must have run.
     */
    public static void setupActionBar(Activity self, boolean shouldOnlyInsertMenuButton)
    {
		ActionBar ab = self.getActionBar();
		if (ab == null) {
			Log.e("Global", "cannot set action bar");
		}
		else {
			ab.setDisplayShowCustomEnabled(true);
			ab.setDisplayShowTitleEnabled(false);
			
			LayoutInflater inflater = (LayoutInflater) self.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = inflater.inflate(R.layout.action_bar_title, null);
			
			ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
					ActionBar.LayoutParams.MATCH_PARENT,
					ActionBar.LayoutParams.MATCH_PARENT);
			
			ImageView view = (ImageView) v.findViewById(R.id.logo);
			if (shouldOnlyInsertMenuButton) {
				ab.setIcon(R.drawable.ic_drawer);

				ab.setDisplayShowHomeEnabled(true);			// logo
				ab.setHomeButtonEnabled(true);
				
				// now centered, with its center displaced to the left
				RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) view.getLayoutParams();
				// Centers the logo, then shifts it 38 dp left. Example: width 1080, logo 300 px,
				// density 3 gives (1080-300)/2 - 114 = 276 px.
				rlp.leftMargin = (s_displaySize.x - view.getDrawable().getMinimumWidth()) / 2 - (int) (19 * 2 * s_dpScale);				
			}
			else {
				ab.setDisplayUseLogoEnabled(false);	// has actionbar without menu 
				ab.setDisplayShowHomeEnabled(false);

				RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) view.getLayoutParams();
				// With no home icon, the layout's horizontal-center rule alone centers the logo.
				rlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
			}
			
			ab.setCustomView(v, lp);
		}
    }
}
