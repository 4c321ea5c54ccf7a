package ro.garnerio.android.player;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

import ro.garnerio.android.commonlibrary.common.Common;
import ro.garnerio.android.commonlibrary.images.ImageLoader;
import ro.garnerio.android.commonlibrary.translations.Tr;

/**
 * Handles the time limits, restrictions, redirect restrictions and PBX delays of the player's streams.
 */
public class RestrictionHandler implements View.OnClickListener
{
	private static final int STATE_NO_RESTRICTION	 = 0;
	private static final int STATE_RESTRICTED        = 1;
	private static final int STATE_REDIRECT          = 2;
	private static final int STATE_PBX               = 3;

	private static final String TAG                  = "Restriction";
	
	private int m_state;
	private WeakReference<GarneRioPlayer> mdplayer;
	private Timer m_restrictTimer;
	private Timer m_timeLimitTimer;

	private boolean m_showRestrictCD;
	private String m_restrictMessagePrefix, m_restrictMessageSuffix;
	private int m_timeLimit;
	private int m_restrictLengthSec;
	/**
	 * Divisor that turns the remaining milliseconds into the countdown units shown.
	 */
	private int m_millisFactor = 1000;

	private String m_restrictBGURL;
	private String m_appURL;
	private String m_marketURL;
	
	protected String m_resumeMessage;


	private Button m_okButton;
	private Button m_cancelButton;
	private long m_delayStartTS;
	
	/**
	 * Constructor for the restriction handler object
	 * 
	 * @param player a Player instance
	 */
	public RestrictionHandler(GarneRioPlayer player)
	{
		// A weak reference keeps this handler from holding the player alive, so every use checks
		// for null.
		mdplayer = new WeakReference<GarneRioPlayer>(player);
		m_resumeMessage = null;
		m_restrictLengthSec = 0;
	}
	
	/**
	 * Sets the start timestamp, used as the reference for the PBX delay.
	 */
	public void SetStartTS() { m_delayStartTS = System.currentTimeMillis(); }
	
	/**
	 * Gets called when the play/pause button is pressed.
	 * Will pause / play the timer.
	 * @param isPlaying tells if we're playing or pausing
	 */
	public void playPauseToggled(boolean isPlaying)
	{
		GarneRioPlayer player = mdplayer.get();
		// isRestricted is set before the restriction view pauses the player, so that pause is not
		// treated as a user toggle.
		if (player == null || player.flags.isRestricted)
		{
			Log.w(TAG, player == null ? "emplty ref, check the code." : "ignoring playPauseToggled event, because it was generated right here, in setupRestrictionView()");
			return;
		}
		
		Log.d(TAG, "playPauseToggled isPlaying=" + isPlaying);
		// Streams without a time limit never touch the time-limit timer.
		if (player.getStream().timeLimit <= 0) return;
		
		// On resume the remaining limit is recomputed from the player clock; on pause the timer is
		// dropped.
		if (isPlaying) isTimeLimited();	else ClearTimer(false);
	}
	
	/**
	 * Checks if play/resume command should be accepted by the player or not.
	 * @return true if resume is ok, false if not
	 */
	public boolean shouldResume()
	{
		GarneRioPlayer player = mdplayer.get();
		if (player == null) return false;
		
		// if there's no special resume URL present
		if (!Common.stringIsNotEmpty(player.getStream().shouldResumeURL)) 
		{
			return true;
		}
		
		// Locale.US keeps %d free of locale-specific digits. Unavailable device values are sent as
		// "NULL".
		String shouldResumeURL = String.format(Locale.US,
										"%s?imsi=%s&mac=%s&wifi=%s&vod=%s&vname=%s&vcode=%d", 
										player.getStream().shouldResumeURL,
										Common.getIMSI(player,"NULL"),
										Common.getMAC(player, "NULL"),
										String.valueOf(Common.getWifiState(player)),
										String.valueOf(player.getStream().isVOD()),
										Common.getAppVersionName(player,"NULL"),
									    Common.getAppVersionCode(player));
		JSONObject responseJS = Common.jsonDictWithContentsOfURL(shouldResumeURL);		
		// A missing or false "success" blocks resuming, and the server's message is kept in
		// m_resumeMessage.
		if (responseJS.optBoolean("success"))
		{
			return true;
		}
		else
		{	
			m_resumeMessage = responseJS.optString("message");
		}		
		return false;
	}
	
	/**
	 * To be called when a stream ends, to reset the
	 * timeLimitTimer and schedule a new one if a new
	 * one has a timeLimit
	 */
	private void isTimeLimited()
	{
		final GarneRioPlayer player = mdplayer.get();
		if (player == null) return;
		
		boolean isTimeLimited = player.getStream().timeLimit > 0;
	    if (!isTimeLimited)
	    {
	    	Log.v(TAG, "is NOT TimeLimited.");
	    }
	    else
	    {
	    	// Seconds left = limit in seconds minus the whole seconds already played. Example:
	    	// limit 600 and clock 125400 ms give 475.
	    	m_timeLimit = (int)player.getStream().timeLimit - player.m_currentClockMillis/1000;
    
		    ClearTimer(false);	    

		    // restrict starting time is too small to play..! 
		    if (isTimeLimited && m_timeLimit <= 0.1)
		    {
		    	endRestriction(player, false, "restrict start time too short.");
		    }
		    
		    if (isTimeLimited && m_timeLimit > 0) // if it's not 0, negative case was checked above
		    {
		    	Log.d(TAG, "timeLimit ON for:" + m_timeLimit);
			    m_timeLimitTimer = new Timer();
			    m_timeLimitTimer.schedule(new TimerTask() {
					@Override public void run() { 
						// The TimerTask runs off the UI thread, so the view work is posted to the
						// view.
						player.m_restrictView.post(new Runnable() {
								@Override public void run() { endRestriction(player, false, "time limit reached."); }
						});
					}
					    	
		    	}, m_timeLimit*1000L);
		    }
	    }
	}
	
	/**
	 * Check if the current stream has a restriction or not,
	 * and schedules or shows the restriction view if it has one.
	 * 
	 * @return true if the restriction view was shown right away
	 */
	public boolean isRestricted()
	{
		boolean returnValue = false;
		Log.i(TAG, "isRestricted");
		final GarneRioPlayer player = mdplayer.get();
		if (player == null) return returnValue;
		
		// Clear any previous stream's restriction before checking the new one.
		player.m_restrictView.setVisibility(View.GONE);
		player.flags.isRestricted = false;
		
		isTimeLimited();
		
        // Later checks override earlier ones, so priority is redirect, then restriction, then PBX.
        m_state = STATE_NO_RESTRICTION;
        if (player.getStream().pbxDelaySec > 0)
        {
        	m_state = STATE_PBX;
        }
        
 		if (Common.stringIsNotEmpty(player.getStream().restrictionURL))
		{
			m_state = STATE_RESTRICTED;
		}
		
		// if we find any redirect restrictions - those win over the standard ones
		if (Common.stringIsNotEmpty(player.getStream().redirectRestrictionURL))
		{
			// m_skipNextRedirect is set by the Cancel button in onClick().
			if (!player.m_skipNextRedirect)
			{
				m_state = STATE_REDIRECT;
			}
		}
		// a skipped redirect is skipped only once
		player.m_skipNextRedirect = false;

		// checks based on the state with stuff specified in state group
		if (m_state == STATE_NO_RESTRICTION || player.getStream().isVOD())
		{
			Log.d(TAG, "No restriction, or other restriction skipped in vod.");
			return returnValue;
		}
		Log.i(TAG, "isRestricted with state=" + m_state);

		// if restriction/redirect restriction - read json
		int restrictStartSec = -1;
		switch (m_state) {
		
		case STATE_RESTRICTED:
			JSONObject restrictJS = Common.jsonDictWithContentsOfURL(player.getStream().restrictionURL);
			// A restriction without "start" is ignored. A redirect without one falls back to
			// optInt's 0 and shows at once.
			if (!restrictJS.has("start")) return returnValue; 
			restrictStartSec = restrictJS.optInt("start");
			readRestrictionDetails(restrictJS);
			break;
			
		case STATE_REDIRECT:
			JSONObject redirectJs  = Common.jsonDictWithContentsOfURL(player.getStream().redirectRestrictionURL);
			restrictStartSec = redirectJs.optInt("start");
			readRestrictionDetails(redirectJs);
		
			m_appURL = redirectJs.optString ("redirectUrl"); 
			m_marketURL = redirectJs.optString ("marketUrl"); 
			if (m_appURL.length() == 0 || m_marketURL.length() == 0)
			{
				// invalid format or did not get anything from the server for the app or market URL, abort.
				Log.e(TAG, "Invalid restriction: app or market url is empty, continue streaming...");
				return returnValue;
			}
			break;
			
		case STATE_PBX:
			// Remaining PBX delay in ms, measured from SetStartTS(). Example: pbxDelaySec 30 and
			// 12000 ms elapsed give 18000, so the view shows for the 18 s left.
			long pbxDiff = player.getStream().pbxDelaySec * 1000 - (System.currentTimeMillis()- m_delayStartTS);
			if (pbxDiff > 0)
			{
				// The countdown runs from SetStartTS() too, so its length is the whole delay.
				m_restrictLengthSec = player.getStream().pbxDelaySec;
				m_showRestrictCD = true;
				setupRestrictionView();
				returnValue = true;
			}
			// Once the delay is over the stream plays.
			return returnValue;
		
		default: Log.w(TAG, "unknown state."); return returnValue;
		}
		
		Log.d(TAG, "isRestricted() true with state=" + m_state + " will start in " + restrictStartSec + " sec");

		if (restrictStartSec == 0)
		{
			// start countdown now!
			setupRestrictionView();
			returnValue = true;
		}
		else if (restrictStartSec > 0)
		{
			// there is a start delay
			ClearTimer(true);
			m_restrictTimer = new Timer();
			m_restrictTimer.schedule(new TimerTask() {
						@Override public void run() {
									player.m_restrictView.post(new Runnable() {
											@Override public void run() { setupRestrictionView(); }
									});					
								}			    	
				}, (restrictStartSec*1000L));
		}

		return returnValue;
	}
	
	/**
	 * Reads the length, message, background and countdown settings of a restriction.
	 * 
	 * @param jsObj the restriction json
	 */
	private void readRestrictionDetails(JSONObject jsObj)
	{
		if (jsObj == null)
		{
			Log.e(TAG, "cannot read from null json.");
			return;
		}
		
		m_restrictLengthSec = jsObj.optInt("length");
		String message = jsObj.optString("text");
		m_restrictBGURL = jsObj.optString("background");
		
		// Countdown defaults to on only for redirects. A '#' splits the text, e.g. "Leaving
		// in#seconds" gives prefix "Leaving in" and suffix "seconds", and forces the countdown on.
		m_showRestrictCD = jsObj.optBoolean("show-countdown", m_state == STATE_REDIRECT);		
		if (m_state == STATE_REDIRECT)
		{
			m_millisFactor = 1000; // redirect lengths count down in seconds
			// if redirect, read the prefix and the suffix message parts
			int splitPos = message.indexOf("#");
			if (splitPos != -1) 
			{
				m_restrictMessagePrefix = message.substring(0, splitPos);
				m_restrictMessageSuffix = message.substring(splitPos+1);
				m_showRestrictCD = true;				
			}
			else
			{
				m_restrictMessagePrefix = message;
				m_restrictMessageSuffix = Tr.SECONDS.get();
			}
		}
		else
		{
			// Non-redirect lengths are shown in minutes, so the countdown divides by 60000.
			m_millisFactor = 60000; // not redirect, there's the minutes, not seconds!
			m_restrictMessagePrefix = message;
			m_restrictMessageSuffix = Tr.MINUTES.get();
		}
		
	}
	
	/**
	 * Pauses the player, shows the restriction view and starts the countdown timer.
	 */
	private void setupRestrictionView()
	{
		// Stop the time-limit timer so it cannot fire while the player is paused for the
		// restriction.
		ClearTimer(false);
		final GarneRioPlayer player = mdplayer.get();
		if (player == null) return;
		Log.v(TAG, "setupRestrictionView called");
	
		// set this first, so the playPauseToggled event caused by pausing is ignored
		player.flags.isRestricted = true;
		if (player.m_isShowingControls) player.hideControls();
		
		player.pausePlayer();

		player.m_restrictView.setVisibility(View.VISIBLE);
		player.m_restrictView.bringToFront();
		player.m_restrictImage.setImageDrawable(null);		

		
		boolean hasBGImageURL = m_restrictBGURL != null && m_restrictBGURL.length() > 0;
		if (hasBGImageURL)		
		{
			boolean fadein = true;
			ImageLoader.Load(player.m_restrictImage, m_restrictBGURL, GarneRioPlayer.IC_INDEX_RESTRICTION_BG, fadein, player);
		}
		// A PBX countdown is measured from the SetStartTS() timestamp, every other state from the
		// moment the view appears.
		long startTime = (m_state == STATE_PBX ? m_delayStartTS :  System.currentTimeMillis()); 
				
		if (m_state == STATE_REDIRECT)
		{
			m_okButton = (Button)player.m_restrictView.findViewById(R.id.restriction_redirect_ok);
			m_okButton.setText(Tr.ACCEPT.get());
			m_okButton.setOnClickListener(this);
			m_okButton.setTextColor(Color.WHITE);
			m_okButton.setVisibility(View.VISIBLE);
			
			m_cancelButton = (Button)player.m_restrictView.findViewById(R.id.restriction_redirect_cancel);
			m_cancelButton.setText(Tr.CANCEL.get());
			m_cancelButton.setOnClickListener(this);
			m_cancelButton.setTextColor(Color.WHITE);
			m_cancelButton.setVisibility(View.VISIBLE);
		}
		
		final long startTS = startTime;			
		ClearTimer(true);
		m_restrictTimer = new Timer();
		// First run after 1 ms, then every 1000 ms on the Timer thread, so label changes are
		// posted to the UI thread.
		m_restrictTimer.schedule(new TimerTask() {
			@Override public void run()
			{
				final GarneRioPlayer player = mdplayer.get();
				if (player == null) return;
				
				final long tsdiff = (System.currentTimeMillis() - startTS);
				// When the length is used up, a redirect state leaves the app and every other
				// state resumes the stream.
				if (tsdiff >= m_restrictLengthSec*1000) 
				{
					ClearTimer(true);
					if (m_state == STATE_REDIRECT) redirect(player);
					else endRestriction(player, true, "remove the restriction banner");
				}
				else if (m_showRestrictCD)
				{
					player.m_restrictLabel.post(new Runnable() {
						@Override public void run() { 
							String message;
							if (m_state == STATE_PBX)
							{
                                message = new StringBuilder(String.valueOf(Tr.STREAM_WILL_START_IN.get())).append( " " ) .append((m_restrictLengthSec*1000L - tsdiff)/1000).append( " " ) .append(Tr.SECONDS.get()).toString();
							}
							else 
							{
								// Remaining time in display units. Example: length 300 s, tsdiff
								// 65000 and factor 60000 give 235000 / 60000 = 3 minutes, rounded
								// down.
								message = new StringBuilder(String.valueOf(m_restrictMessagePrefix)).append( " " ).append((m_restrictLengthSec*1000L- tsdiff)/m_millisFactor).append( " " ).append(m_restrictMessageSuffix).toString();
							}
							player.m_restrictLabel.setText(message); 
						}
					});
				}
			}		
		}, 1, 1000);
	}	
		
	/**
	 * Called when user hits "Accept", or when the restriction "end 
	 * time is" reached
	 */
	private void redirect(GarneRioPlayer player)
	{	
		// send the user to the app URL
		try
		{
			Uri uri = Uri.parse(m_appURL);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri); 
			player.startActivity(intent);
			player.finish();
		}
		catch (Throwable t)
		{
			Log.e(TAG, "cannot redirect to the app, reson = " + t.getMessage() + ", trying to open the market..");
			
			// send the user to the market URL, to get the app...
			try
			{
				Uri uri = Uri.parse(m_marketURL);
				Intent intentMarket = new Intent(Intent.ACTION_VIEW, uri);
			
				// Only the market intent is started in a new task.
				intentMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				player.startActivity(intentMarket);
				player.finish();
			}
			catch (Throwable e)
			{
				Log.e(TAG, "cannot redirect to the market: " + e.getMessage());
				// If neither URL can be opened, drop the restriction and resume the stream.
				endRestriction(player, true, "cannot redirect");
			}
		}
	}

	/**
	 * Called when timer goes off..
	 * 
	 * To be called when time ends, OR to restart the timer if
	 * another stream was loaded, and it started timing too.
	 * @param standardRestriction false if this was caused by the time limit, 
	 * true if by a restriction, redirect or PBX delay.
	 */
	private void endRestriction(final GarneRioPlayer player, boolean standardRestriction, String reason)
	{
		if (player == null)
		{
			Log.e(TAG, "cannot end the restriction because the player went away..");
			return;
		}
		
		// Only the timer belonging to this kind of ending is cancelled.
		ClearTimer(standardRestriction);
		
		if (!standardRestriction)
		{
			Log.d(TAG, "time limit exceeded, probably finishing player, reason=" + reason);
			// The time-limit path leaves the view alone and lets the player decide via
			// checkTimeLimit().
			player.checkTimeLimit("endRestriction");
		}
		else if (m_state != STATE_NO_RESTRICTION)
		{
			player.m_restrictView.post(new Runnable() {
				@Override
				public void run() {
					player.m_restrictView.setVisibility(View.GONE);
					if (m_okButton != null)
						m_okButton.setVisibility(View.GONE);
					if (m_cancelButton != null)
						m_cancelButton.setVisibility(View.GONE);
					player.flags.isRestricted = false;
					if (m_state == STATE_PBX)
					{
						// Tells the player that this play comes from the end of the PBX delay.
						player.m_playCalledOnPBXDelayEnd = true;
					}										
					player.startStream(null);
				}
			});
		}
	}

	@Override
	/**
	 * ON-CLICK listener for the redirect layout buttons: 
	 * "Accept" and "Cancel". Handles both..
	 */
	public void onClick(View buttonPressed) 
	{		
		GarneRioPlayer player = mdplayer.get();
		if (player == null) 
		{
			Log.e(TAG, "the player went away.. before click event was processed");
			return;
		}
		
		// Stop the countdown so it cannot also redirect or end the restriction after the click.
		ClearTimer(true);
		// clicked Yes ?
		if (buttonPressed.getId() == R.id.restriction_redirect_ok)
		{
			// redirect, no further processing here .. 
			redirect(mdplayer.get());
		}
		// clicked No ?
		else if (buttonPressed.getId() == R.id.restriction_redirect_cancel)
		{
			// The next isRestricted() call ignores the redirect once.
			mdplayer.get().m_skipNextRedirect = true;
			endRestriction(mdplayer.get(), true, "skip clicked");
		}
		else
		{
			Log.e(TAG,"unexpected click event received."); 
		}
		
	}
	
	/**
	 * Clears one of the timers used by this class.
	 * @param clearMainTimer boolean value used for indicating
	 * which timer to clear.
	 */
	private void ClearTimer( boolean clearMainTimer)
	{		
		Log.v(TAG, "ClearTimer");
		if (clearMainTimer)
		{
			if (m_restrictTimer != null)
			{
				m_restrictTimer.cancel();
				m_restrictTimer = null;
			}			
		}
		else
		{
			if (m_timeLimitTimer != null)
			{
				m_timeLimitTimer.cancel();
				m_timeLimitTimer = null;
			}
		}
		
	}
	
	/**
	 * Clears all the timers
	 */
	public void ClearTimers()
	{
		ClearTimer(true);
		ClearTimer(false);
	}
}
