/*
 * Plays a list of radio entries as an Android service that other code both starts and binds to.
 * The entry list and current index are static and shared: setItems/setCurrentIndex set them, and
 * play() reads them. play() resolves an entry, possibly through two background JSON and balancer
 * lookups, and feeds the stream URL to one reused MediaPlayer. onPrepared then starts the audio.
 * Every state change is sent as a local broadcast through reportAction. The same state is mirrored
 * into an ongoing notification and the lock-screen controller. Audio focus, headphone unplugging
 * and player errors all end in StopService, which either only pauses or fully tears down focus,
 * Wi-Fi lock, player and service.
 */
package ro.garnerio.android.player;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;

import ro.garnerio.android.commonlibrary.JsonEX;
import ro.garnerio.android.commonlibrary.common.Common;
import ro.garnerio.android.commonlibrary.images.ImageLoader;

public class AudioService extends Service implements MediaPlayer.OnInfoListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnPreparedListener,  AudioManager.OnAudioFocusChangeListener, 
		HeadphonesOffDetector.OnHeadphonesOffListener {
	   /**
	    * Event codes sent in EXTRA_EVENT_TYPE with ACTION_PROCESS_EVENT broadcasts; EVENT_UNKNOWN
	    * goes out with ACTION_UPDATE_INDEX, where the type extra is not added.
	    */
	   static final int EVENT_UNKNOWN = 0;
       static final int EVENT_ERROR_PLAY = 1;
	   static final int EVENT_ERROR_NATIVE = 2;
	   static final int EVENT_ERROR_INVALID_BALANCER_REPLY = 3;
	   static final int EVENT_ERROR_GEOPROTECTION = 4;
	   static final int EVENT_COMPLETED = 5;
	   static final int EVENT_PAUSE_CHANGED = 6;
	   static final int EVENT_PREPARE_START = 7;
	   static final int EVENT_PREPARE_END = 8;
	   
	   /**
	    * Static, so the list and index outlive any one service instance and can be set before the
	    * service runs; play() and the notification code always read them from here.
	    */
	   static JSONArray s_items = null;
	   static int s_currentIndex = 0;
	   
	   private final IBinder m_binder = new MyBinder();
	   
	   /**
	    * Both actions are prefixed with AudioPlayer's package name, so receivers must register for
	    * exactly these strings through LocalBroadcastManager.
	    */
	   static final String ACTION_PROCESS_EVENT = AudioPlayer.class.getPackage().getName() + ".actionProcessEvent";
	   static final String ACTION_UPDATE_INDEX = AudioPlayer.class.getPackage().getName() + ".actionUpdateIndex";
	   
	   static final String EXTRA_EVENT_TYPE = "eventType";
	   static final String EXTRA_IS_PLAYING = "isPlaying";
	   static final String EXTRA_CURRENT_INDEX = "currentIndex";
	   
	   private static final String TAG = "AudioPlayerServ";
	   static final private String g_title_standard = "Radio";
	   /**
	    * Shown as notification and lock-screen text while m_isPreparing is true, instead of the
	    * entry title.
	    */
	   static String g_title_buffering = "Loading...";

	   /**
	    * Starts true, so togglePlayStop on a fresh service takes the play branch.
	    */
	   boolean m_isPaused = true;
	   /**
	    * When true, StopService only pauses the player and keeps focus, Wi-Fi lock and the
	    * service, so a later focus gain can call play() again.
	    */
	   boolean m_shouldResumeOnFocusGain;
	   boolean m_isPreparing;
	   MediaPlayer m_player;
	   
	   /**
	    * One id is used for startForeground, every notify() update and the thumbnail callback, so
	    * each replaces the same notification.
	    */
	   private static final int AUDIO_NOTIF_ID = 3818593;
	   private static final String WIFI_LOCK_TAG = "directone-audio-player-lock";
	   WifiManager.WifiLock m_wifiLock;
	   /**
	    * Tracks whether m_wifiLock is held, so repeated setAudioFocusAndWifiLock calls acquire or
	    * release it only once.
	    */
	   boolean m_isWifiLocked;
	   
	   @Override
	   public void onCreate ()
	   {
	      super.onCreate(); //call superclass
	      // A full-mode Wi-Fi lock keeps the radio awake for streaming while the screen is off; it
	      // is only acquired and released in setAudioFocusAndWifiLock.
	      m_wifiLock = ((WifiManager) getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, WIFI_LOCK_TAG);

	      Log.i(TAG, "onCreate");
	   } //end of method
	   
	   @Override
	   public void onDestroy(){
	      Log.i(TAG,"destroying service..");
	      // Releases the lock-screen controller that updateNotifAndLock and
	      // setAudioFocusAndWifiLock fed while the service lived.
	      AudioPlayer.LockScreenController.getController(this).release(this);
	      super.onDestroy();
	   }

	   @Override
	   public int onStartCommand(Intent intent, int flags, int startID){
		  try{
			  Bundle extra;
			  // A missing intent or extras, such as the null intent from a START_STICKY restart,
			  // becomes an empty bundle, so getBoolean reads false and the stop branch runs.
			  if(intent != null && intent.getExtras() != null)
				  extra = intent.getExtras();
			  else
				  extra = new Bundle();
			  
		      boolean playing = extra.getBoolean(AudioService.EXTRA_IS_PLAYING);
		      Log.i(TAG,"service onStart | playing: " + playing + " | self: " + this);
		      
		      if(playing){
		         // play() runs before the notification is built, so updateNotifAndLock already
		         // sees the "Loading..." text set by playEntry or the current item.
		         play(s_currentIndex);
		         Notification notif = updateNotifAndLock(true);
		         // startForeground gets the notification that updateNotifAndLock already posted
		         // under the same id.
		         startForeground(AUDIO_NOTIF_ID, notif);
		      } else {
		    	 AudioPlayer.LockScreenController.getController(this).release(this);
		         stopForeground(true);
		         
		      }
		   } catch(Exception e){ Log.i(TAG,"notify onStartCommand exception: " + e.getMessage());e.printStackTrace(); }
		   // START_STICKY lets the system recreate the service after it is killed, delivering a
		   // null intent that lands in the stop branch above.
		   return START_STICKY;
	   }

	   @Override
	   public IBinder onBind(Intent arg0) {
		   return m_binder;
	   }
	   public class MyBinder extends Binder {
	      AudioService getService() {
	        return AudioService.this;
	      }
	   }
	   
	   /**
	    * Wraps around the list: with 5 items and index 4, next gives 0; with index 0, previous
	    * gives 4. An empty list yields 0.
	    */
	   static int getDirectionNext(boolean goToNext) {
		      int nextIndex = 0;
		      if(goToNext){
		    	  if(s_items.length() > 0)
		    		  nextIndex = (s_currentIndex + 1 ) % s_items.length();
		      } else {
		    	  if(s_items.length() > 0)
		    		  nextIndex = (s_currentIndex != 0 ) ? s_currentIndex - 1 : s_items.length() - 1;
		      }
		      return nextIndex;
	   	}
	   	
	   	public void playDirectionNext(boolean goToNext){
	   		play(getDirectionNext(goToNext));
	   	}
	   	
	   	// the toggle with the pause and play
		public void togglePlayStop(){ 
			Log.d(TAG,"togglePlayStop..");
			try{
			    Log.i(TAG, "will ask if the player is playing... m_isPreparing=" + m_isPreparing);
				// isPlaying holds the paused flag, which is the state this toggle switches to:
				// paused and not preparing means start playing.
				boolean isPlaying = m_isPaused;
				if(!m_isPreparing && isPlaying){
					play(s_currentIndex);
				}else{
					// Taken while playing or still preparing, so a tap during buffering cancels
					// the pending start by dropping the player.
					setIsPreparing(false);
					setIsPaused(true);
					stopPlayer();
				}
				// The value passed is the new playing state, so the notification shows Pause after
				// starting and Play after stopping.
				updateNotifAndLock(isPlaying);
			} catch(Exception e){
				Log.e(TAG, "cannot toggle PlayStop audio player, reason: " + e);
			}
		}
		
		static void setItems(JSONArray items){
			s_items = items;
			// Keeps the old index in range for the new list: index 7 with 5 items becomes 2; an
			// empty list resets it to 0.
			s_currentIndex = s_items.length() > 0 ? s_currentIndex % s_items.length() : 0;
		}
		
		static void setCurrentIndex(int index){
			s_currentIndex = index;
		}
		
		void setIsPaused(boolean isPaused){
			m_isPaused = isPaused;
			// Every change broadcasts EVENT_PAUSE_CHANGED, and reportAction adds the resulting
			// isPlaying value from m_isPaused.
			reportAction(ACTION_PROCESS_EVENT, EVENT_PAUSE_CHANGED);	
		}
		
		Notification updateNotifAndLock(boolean playState){ // update the notification and the lock screen display info
			// Reads the entry at the shared current index; the text is the buffering label while
			// preparing, otherwise the entry title or "Radio" when the title is absent.
			JSONObject itemData = JsonEX.getObject(s_items, s_currentIndex);
			String contentText = m_isPreparing ? g_title_buffering :  itemData.optString("title", g_title_standard);
			
			String imageURL = itemData.optString("image");
			
			// update lock screen
			AudioPlayer.LockScreenController lsController = AudioPlayer.LockScreenController.getController(this);
			lsController.update(this, playState, contentText, imageURL);
			
			// update notification
			Notification n = getNotification(playState, contentText, imageURL);
            if(n != null){
                NotificationManager mNotificationManager = (NotificationManager) this
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                mNotificationManager.notify(AUDIO_NOTIF_ID, n);
            }
            // Returned so onStartCommand can hand the same notification to startForeground.
            return n;
		}
		@SuppressLint("NewApi")
		private Notification getNotification(boolean playState, String contentText, String thumbnailURL){
			Notification notif;
			// The notification title is always the app name; the entry title goes in the content
			// text.
			String contentTitle = (this != null) ? (this.getResources().getString(R.string.app_name)): "";
			
			if(AudioPlayer.s_currentRadioIntent == null) AudioPlayer.s_currentRadioIntent = new Intent();
			AudioPlayer.s_currentRadioIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			AudioPlayer.s_currentRadioIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			// Tapping the notification reopens the activity held in
			// AudioPlayer.s_currentRadioIntent, brought to front instead of stacking a new copy.
			PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, AudioPlayer.s_currentRadioIntent, 
					PendingIntent.FLAG_UPDATE_CURRENT | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			
			final Object notifBuilder = null;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				// for android 5.0 or later (LOLLIPOP) Lock screen controls
				MediaSession session = AudioPlayer.LockScreenController.getController(this).m_session;

				Notification.Builder builder = new Notification.Builder(this);
	            builder.setContentTitle(contentTitle).setContentText(contentText).setTicker(contentText)
	            .setContentIntent(pendingIntent).setOngoing(true).setWhen(0)
	            .setSmallIcon(android.R.drawable.ic_media_play);
	            
				// Actions are added in Prev, Play/Pause, Next order, which is why the compact view
				// below shows indices 0, 1 and 2.
				addAction(android.R.drawable.ic_media_previous, "Prev", AudioPlayer.AudioPlayerKeyReceiver.ACTION_PREV, this, builder);
	            if(playState)
	            	addAction(android.R.drawable.ic_media_pause, "Pause", AudioPlayer.AudioPlayerKeyReceiver.ACTION_PAUSE, this, builder);
	            else
	            	addAction(android.R.drawable.ic_media_play, "Play", AudioPlayer.AudioPlayerKeyReceiver.ACTION_PLAY, this, builder);
	            addAction(android.R.drawable.ic_media_next, "Next", AudioPlayer.AudioPlayerKeyReceiver.ACTION_NEXT, this, builder);
	            
				// Linking the MediaStyle to the lock-screen controller's session token ties these
				// controls to that media session.
				builder.setStyle(new Notification.MediaStyle()
							.setMediaSession(session.getSessionToken())
							.setShowActionsInCompactView(0, 1, 2)
						);
	            
	            notif = builder.build();
			} else {
				// Before Lollipop the compat builder is used with no action buttons, since
				// addAction only attaches actions to a platform Notification.Builder.
				NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
				builder.setContentTitle(contentTitle).setContentText(contentText).setTicker(contentText)
				.setContentIntent(pendingIntent).setOngoing(true).setWhen(0)
				.setSmallIcon(android.R.drawable.ic_media_play);
				
				notif = builder.build();
			}
			
			// thumbnailURL
			ImageLoader.Load(new View(this), thumbnailURL, 0, true, new ImageLoader.ImageLoaderDelegate() {
				@Override
				public void ImageReady(View view, View view1, View view2, String url, int state, Drawable drawable, boolean isGarbage) {}
				@Override
				public void ImagePairReady(View view1, View view2, View parentView, View reflectionView, String url1,
						String url2, int index, Drawable image1, Drawable image2, boolean isGarbage1, boolean isGarbage2) {}
				@Override
				public void ImageReady(View view, String url, int state, Drawable drawable, boolean isGarbage) {
					if(!isGarbage && drawable instanceof BitmapDrawable){
						Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
						Context ctx = view.getContext();
						// The icon width is 64 dp in pixels: at density 2 it is 128 px.
						int bitmapSize = (int) (64 * ctx.getResources().getDisplayMetrics().density);
						try{
							
							// The height keeps the aspect ratio: a 300x200 image gives ratio 0.667
							// and a 128x85 bitmap. If scaling throws, the original bitmap is kept.
							float bitsToSize = (float)bitmap.getHeight() / (float)bitmap.getWidth(); 
							bitmap = Bitmap.createScaledBitmap(bitmap, bitmapSize, (int) (bitmapSize * bitsToSize), false);
						} catch(Throwable e){
							Log.e(TAG,"cannot get the iconSize, reason=" + e.getMessage());
						}
						NotificationManager notifManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
						if(notifBuilder instanceof NotificationCompat.Builder){
							NotificationCompat.Builder local = (NotificationCompat.Builder) notifBuilder;
							local.setLargeIcon(bitmap);
							notifManager.notify(AUDIO_NOTIF_ID, local.build());
						} else if(notifBuilder instanceof Notification.Builder){ 
							Notification.Builder local = (Notification.Builder) notifBuilder;
							local.setLargeIcon(bitmap);
							notifManager.notify(AUDIO_NOTIF_ID, local.build());
						}else{
							Log.w(TAG, "unknown notif builder=" + notifBuilder);
						}
					}
				}
			});
			
			return notif;
		}
		@SuppressLint("NewApi")
		private void addAction(int icon, String title, String intentAction, Context context, Object notifBuilderObject) {
			// Actions are attached only on API 20 and up and only to a platform builder; otherwise
			// the call does nothing.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH && notifBuilderObject instanceof Notification.Builder){
				Context appC = context.getApplicationContext();
				Intent intent = new Intent(appC, AudioPlayer.AudioPlayerKeyReceiver.class);
				intent.setAction(intentAction);
				// All buttons use request code 0 and differ only by action string, which is enough
				// for the system to keep separate PendingIntents.
				PendingIntent pendingIntent = PendingIntent.getBroadcast(appC, 0, intent, 0);
				((Notification.Builder)notifBuilderObject).addAction(new Notification.Action(icon, title,
						pendingIntent));
			}
		}
		void pause(){
			 Log.i(TAG,"pause..");
			 
				// Setting the flag first makes StopService take its pause-only branch, so focus
				// and the Wi-Fi lock are kept for a later resume.
				m_shouldResumeOnFocusGain = true;
				StopService();
		}
		
		private void stopPlayer(){
			if(m_player != null){
					// Each step has its own try, so a player in a state where stop() fails is
					// still released and m_player is always cleared.
					try { m_player.stop(); } catch(IllegalStateException e) {Log.i(TAG, "cannot stop player, reason=" + e.getMessage()); }
					try {
						m_player.release();
					} catch (IllegalStateException e) {
						Log.i(TAG, "Cannot release player, reason=" + e.getMessage());
					}
					try{
						Log.d(TAG,"resettign player...");
						m_player.reset();
					}catch(IllegalStateException e){
						Log.i(TAG, "cannot reset player, reason=" + e);
					}
					m_player = null;
			}
		}
		public void StopService(){
			StopService(true);
		}
		public void StopService(boolean shouldStopPlayer){
			Log.i(TAG,"StopService");
			// Both setters broadcast, so listeners get EVENT_PREPARE_END and EVENT_PAUSE_CHANGED
			// even on the pause-only path.
			setIsPreparing(false);
			setIsPaused(true);
			
			// On the pause-only path the service keeps running with focus and Wi-Fi lock held, and
			// the player object is kept for play() to reset.
			if(m_shouldResumeOnFocusGain){
				Log.i(TAG, "pausing player because shouldResumeOnFocusGain");
				if(m_player != null) m_player.pause();
				return;
			}
			   
			setAudioFocusAndWifiLock(false);
			
			// onError and onCompletion pass false, keeping the MediaPlayer object, which the next
			// play() reuses after reset().
			if(shouldStopPlayer)
				stopPlayer();

			stopSelf();
			Log.i(TAG, "stoping service..");
		}
		public boolean play(int index) {
			// The index is stored and broadcast before the empty-list check, so listeners see the
			// new index even when this returns false.
			s_currentIndex = index;
			reportAction(ACTION_UPDATE_INDEX, EVENT_UNKNOWN);
			if(s_items == null || s_items.length() == 0)
				return false;
			setIsPaused(false);
			// playing again ends any pause kept for a later resume, so a later stop is a full one
			m_shouldResumeOnFocusGain = false;

			// One MediaPlayer with this service as every listener is created once and then reset
			// and reused for each entry.
			if (m_player == null) {
				m_player = new MediaPlayer();
				m_player.setAudioStreamType(AudioManager.STREAM_MUSIC);
				m_player.setOnInfoListener(this);
				m_player.setOnErrorListener(this);
				m_player.setOnCompletionListener(this);
				m_player.setOnPreparedListener(this);
			}
			else {
				Log.i(TAG,"reseting player..");
				try {
					m_player.reset();
				} catch (IllegalStateException e) {
					Log.e(TAG, "cannot reset player, reason=" + e.getMessage());
				}
			}
			try{
				//NOTE: must define "rootPlayURL" and "rootEntry" before the AsyncTask definition
				JSONObject rootEntry = s_items.optJSONObject(index);
				
				String rootPlayURL = rootEntry.optString("playURL");
				// An entry with a playURL is only a pointer: the playable entry is its
				// "liveAudioEntry" object, fetched below. An entry without one is played directly.
				boolean validPlayURL = (rootPlayURL.length() > 0);
				if(validPlayURL){
					Log.d(TAG, "playEntry after reading the rootPlayURL=" + rootPlayURL + " rootEntry=" + rootEntry);
					final String thumbnailURL = rootEntry.optString("image"), title = rootEntry.optString("title");
					// the real entry is read from the play URL in the background
					new AsyncTask<Void, Void, org.json.JSONObject>(){
						@Override
						protected org.json.JSONObject doInBackground(Void... params) {
							org.json.JSONObject res =  Common.directJsonDictWithContentsOfURL(rootPlayURL).optJSONObject("liveAudioEntry");
							if (res == null) return null; // a channel without audio
							try{
								// The fetched entry takes the image and title of the list entry,
								// so the notification keeps showing the list's data.
								res.put("image", thumbnailURL);
								res.put("title", title);
							} catch(org.json.JSONException e){
								
							}
							return  res;
						}
						@Override
						protected void onPostExecute(org.json.JSONObject realEntry) {
							// Runs on the main thread; a missing "liveAudioEntry" stops the
							// service and reports EVENT_ERROR_PLAY.
							if (realEntry == null) {
								StopService();
								reportAction(ACTION_PROCESS_EVENT,EVENT_ERROR_PLAY);
								return;
							}
							playEntry(realEntry);
						}
						
					}.execute();
					
					
				}else{
					Log.i(TAG,"playEntry directly..");
					playEntry(rootEntry);
				}
				
				
			} catch (Exception e) {
				Log.i(TAG, "play error: " + e);
				StopService();
				reportAction(ACTION_PROCESS_EVENT,EVENT_ERROR_PLAY);
				return false;
			}    

			// True only means resolving has started; failures found later are reported by
			// broadcast, not through this value.
			return true;
		}
		private void playEntry(final JSONObject item) {
			
			// we have the audio session, let's get the WiFi and set the volume to full
			setAudioFocusAndWifiLock(true);
			// Preparing is set before the notification update, so it shows the buffering label
			// until onPrepared clears it.
			setIsPreparing(true);
			
			updateNotifAndLock(true);
			
			// getStreamURL asks the servers, so it runs in the background. It returns null on a
			// balancer or geo-protection failure; Uri.parse then throws and the catch below also
			// reports EVENT_ERROR_PLAY.
			new AsyncTask<Void, Void, String>(){
				@Override
				protected String doInBackground(Void... params) {
					return getStreamURL(item);
				}
				@Override
				protected void onPostExecute(String streamURL) {
					Log.i(TAG, "final play url: " + streamURL);
					try {
						// m_player is the one play() created or reset; prepareAsync finishes in
						// onPrepared, which starts playback.
						m_player.setDataSource(getApplicationContext(), Uri.parse(streamURL));
						m_player.setVolume(1, 1);
						m_player.prepareAsync();
					} catch (Exception e) {
						Log.i(TAG, "play error: " + e);
						StopService();
						reportAction(ACTION_PROCESS_EVENT,EVENT_ERROR_PLAY);
					}
				}
			}.execute();
		}
		void setIsPreparing(boolean isPreparing){
			m_isPreparing = isPreparing;
			// The flag is mirrored to the lock-screen controller, and the broadcast carries the
			// current index because reportAction adds it for both prepare events.
			AudioPlayer.LockScreenController.getController(this).setIsPreparing(m_isPreparing);
			reportAction(ACTION_PROCESS_EVENT, isPreparing ? EVENT_PREPARE_START : EVENT_PREPARE_END);
		}
		boolean isPreparing(){
			return m_isPreparing;
		}
		boolean isPaused(){
			return m_isPaused;
		}
		
		void setAudioFocusAndWifiLock(boolean wantAudioFocus){
			
			Log.i(TAG,"setAudioFocusAndWifiLock  wantAudioFocus=" + wantAudioFocus);
			
			AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
			if(wantAudioFocus)
				audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
			else
				audioManager.abandonAudioFocus(this);
			AudioPlayer.LockScreenController.getController(this).setIsRegistered(this,wantAudioFocus);
            
            // The lock follows the focus request: it is held while focus is wanted and released
            // with it, guarded by m_isWifiLocked so calls stay paired.
            if(m_isWifiLocked && !wantAudioFocus){
            	m_wifiLock.release();
            	m_isWifiLocked = false;
            } else if(!m_isWifiLocked && wantAudioFocus){
            	m_wifiLock.acquire();
            	m_isWifiLocked = true;
            }
		}
		@Override
		public void onPrepared(MediaPlayer mp) {
			// Cleared before the notification update, so the text switches from the buffering
			// label to the entry title as playback starts.
			setIsPreparing(false);
			updateNotifAndLock(true);
			mp.start();
		}

		/* MediaPlayer.OnInfoListener method */
		@Override
		public boolean onInfo(MediaPlayer mp, int what, int extra) {
			Log.i(TAG, "onInfo called with (" + what + ", " + extra + ")" );
			return false;
		}

		/* MediaPlayer.OnErrorListener method */
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			Log.e(TAG, "onError called with (" + what + "," + extra +")" );
			StopService(false);
			reportAction(ACTION_PROCESS_EVENT,EVENT_ERROR_NATIVE);
			// Returning false makes MediaPlayer also call onCompletion, so EVENT_COMPLETED follows
			// this EVENT_ERROR_NATIVE broadcast.
			return false;
		}
		
		/* MediaPlayer.OnCompletionListener method */
		@Override
		public void onCompletion(MediaPlayer mp) {
			Log.i(TAG, "onCompletion called");
			// The player is kept, not stopped, since it has already finished; unless the
			// pause-only flag is set, focus and the Wi-Fi lock are released and the service stops.
			StopService(false);
			reportAction(ACTION_PROCESS_EVENT,EVENT_COMPLETED);
		}

		private void reportAction(String action, int eventType){
			if((action == null) || (action.length() == 0)){
				Log.e(TAG, "cannot report empty action.");
				return;
			}
			Intent intent = new Intent(action);
			if(action.equals(ACTION_PROCESS_EVENT)){
				// Extras depend on the action: process events carry the type, and a pause change
				// also carries isPlaying as the opposite of m_isPaused.
				intent.putExtra(EXTRA_EVENT_TYPE, eventType);
				if(eventType == EVENT_PAUSE_CHANGED){
					intent.putExtra(EXTRA_IS_PLAYING, !m_isPaused);
				}
			}
			
			// The current index goes with index updates and with both prepare events, so listeners
			// can tell which entry is buffering.
			if(action.equals(ACTION_UPDATE_INDEX) || eventType == EVENT_PREPARE_END || eventType == EVENT_PREPARE_START){
				intent.putExtra(EXTRA_CURRENT_INDEX, s_currentIndex);
			}
			// Sent through LocalBroadcastManager, so only receivers in this app process get it.
			LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
		}
		
		/* onHeadphonesOff method 
		 * for HeadphonesOffDetector.OnHeadphonesOffListener
		 */
		@Override
		public void onHeadphonesOff() {
			// Unplugging headphones uses the same pause-only path as pause(): the player is
			// paused, and focus and the Wi-Fi lock are kept.
			pause();
		}

		@Override
		public void onAudioFocusChange(int focusChange) {
			 Log.i(TAG,"focus change: "+focusChange);
			 switch (focusChange) {
			 case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				 // lower the volume while another app talks
				 if(m_player != null)
					 m_player.setVolume(0.1f, 0.1f);
				 break;
			 case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			 case AudioManager.AUDIOFOCUS_LOSS:
				 // The resume flag is set only if audio was playing and the loss is transient;
				 // StopService() then just pauses. A permanent loss never gives focus back, so it,
				 // like an already paused player, gets a full stop and gives up focus.
				 if (focusChange == AudioManager.AUDIOFOCUS_LOSS)
					 m_shouldResumeOnFocusGain = false;
				 else if (!m_isPaused)       
					 m_shouldResumeOnFocusGain = true;
			    // stop the current song
				 StopService();
				 break;
			 case AudioManager.AUDIOFOCUS_GAIN:
			 case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
			    // 100% (resume playback)
				 if(m_shouldResumeOnFocusGain && m_isPaused){
					 play(s_currentIndex);
				 }else{
					 if(m_player != null)
						 m_player.setVolume(1.0f, 1.0f);
				 }
			   
			    // Cleared after any gain, so a later stop is a full one unless another transient
			    // loss sets it again.
			    m_shouldResumeOnFocusGain = false;
			   break;
			 case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
				 if(m_player != null)
					 m_player.setVolume(1.0f, 1.0f);
				 m_shouldResumeOnFocusGain = false;
				 break;
			 default:
				 break;
			 }
		}
		
		private String getStreamURL(org.json.JSONObject item){
			
			StringBuilder queryParams, parts = new StringBuilder();
			AudioPlayer.AudioStreamType streamType = AudioPlayer.AudioStreamType.RTSP;

			// The stream type defaults to RTSP; "hls" and "shoutcast" are the other recognised
			// values.
			String streamTypeString = item.optString("stream type", "rtsp");
			if(streamTypeString.equals("hls"))
				streamType = AudioPlayer.AudioStreamType.HLS;
			else if(streamTypeString.equals("shoutcast"))
				streamType = AudioPlayer.AudioStreamType.SHOUTCAST;
			// HLS entries and entries with an "audio url" go through StreamingDetails; everything
			// else uses the balancer-based path below.
			if (streamType == AudioPlayer.AudioStreamType.HLS || item.optString("audio url").length() > 0) {
				return getStreamURLNew(item);
			}
			
			String findexerName = item.optString("index name", "index.radio.example");
			
			int findexerPort = item.optInt("index port", 80);
			
			// With an "audio server" entry the server is taken from the item, and the indexer only
			// supplies the country code, whose whole reply is used as fcountry.
			boolean fisManualServer = item.has("audio server");
			
			String fstream = item.optString("audio stream name");
			
			String fapplication = item.optString("application name");
			String finstance = item.optString("application instance");
			String fgeoProtection = item.optString("geoProtection", "");
			String response = null, fserver = null, fprovider = null, fcountry = null;
			
						
			if(fisManualServer){
				if(Common.stringIsEmpty(AudioPlayer.s_serverOverrideName))
					fserver = item.optString("audio server");
				response = Common.stringWithContentsOfURL(
					"http://" + findexerName + ":" + findexerPort + "/getCountryCode");
				fcountry = response;
			}else{
				if("live".equals(fapplication))
					response = String.format("http://%s:%d/getUrl?inst=%s&publisher=%d", findexerName, findexerPort, finstance, 
						AudioPlayer.s_publisherID );
				else
					response = String.format("http://%s:%d/getUrl?file=%s&app=%s&inst=%s&publisher=%d", findexerName, findexerPort,
						fstream, fapplication, finstance, AudioPlayer.s_publisherID );
					  
				Log.i(TAG,"balancer request: " + response);
				response = Common.stringWithContentsOfURL(response);
				Log.i(TAG,"balancer response: " + response);
				// A balancer that does not answer reports EVENT_ERROR_INVALID_BALANCER_REPLY and
				// returns null, which playEntry turns into EVENT_ERROR_PLAY as well.
				if(response == null)
				{
					reportAction(ACTION_PROCESS_EVENT,EVENT_ERROR_INVALID_BALANCER_REPLY);
					return null;
				}
				// The reply is read as &-separated key=value pairs:
				// "server=s1&country=XX&provider=p" gives server s1, country XX and provider p.
				// Unknown keys are ignored.
				String[] clipURLResponseParts = response.split("&");
				for(int index=0;index < clipURLResponseParts.length;index++){
					if(clipURLResponseParts[index].startsWith("server=") && Common.stringIsEmpty(AudioPlayer.s_serverOverrideName)){
						fserver = clipURLResponseParts[index].substring("server=".length());
					}else if(clipURLResponseParts[index].startsWith("country=")){
						fcountry = clipURLResponseParts[index].substring("country=".length());
					}else if(clipURLResponseParts[index].startsWith("provider=")){
						fprovider = clipURLResponseParts[index].substring("provider=".length());
					}
				}
			}
			// A non-empty AudioPlayer.s_serverOverrideName always wins over the item's or the
			// balancer's server.
			if(! Common.stringIsEmpty(AudioPlayer.s_serverOverrideName))
				fserver = AudioPlayer.s_serverOverrideName;
			if(streamType == AudioPlayer.AudioStreamType.RTSP)
				parts.append("rtsp://");
			else
				parts.append("http://");
			parts.append(fserver);
			
			// append the port if it exists
			int fport = item.optInt("server port", 0);
			if(fport != 0)
				parts.append(":").append(fport);
			
			if(Common.stringIsNotEmpty(fapplication))
				parts.append("/" + fapplication);
			if(Common.stringIsNotEmpty(finstance))
				parts.append("/" + finstance);
			parts.append("/" + fstream);
			if(streamType == AudioPlayer.AudioStreamType.HLS)
				parts.append("/playlist.m3u8");
			// Geo-protection only applies when both the item's code and the looked-up country are
			// non-empty; any difference in the strings reports EVENT_ERROR_GEOPROTECTION and
			// returns null.
			if(Common.stringIsNotEmpty(fgeoProtection) && Common.stringIsNotEmpty(fcountry) && fcountry.compareTo(fgeoProtection) != 0){
				reportAction(ACTION_PROCESS_EVENT,EVENT_ERROR_GEOPROTECTION);
				return null;
			}
			else{
				queryParams = new StringBuilder();
				// The publisher is always sent; the device id and provider are added only when
				// non-empty. Publisher 7 with no device or provider gives "publisher=7".
				queryParams.append("publisher=").append(AudioPlayer.s_publisherID);
				if(Common.stringIsNotEmpty(AudioPlayer.s_deviceID))
					queryParams.append("&id=").append(AudioPlayer.s_deviceID);
				if(Common.stringIsNotEmpty(fprovider)){
					queryParams.append("&provider=").append(fprovider);
				}
				
				
				if(streamType != AudioPlayer.AudioStreamType.SHOUTCAST){
					// The query is joined with ? or &, depending on whether the URL already holds
					// a ?. SHOUTCAST URLs get no query at all.
					if(parts.indexOf("?") == -1)
						parts.append("?");
					else
						parts.append("&");
					parts.append(queryParams.toString());
				}
				
				String otherParams = item.optString("other params");
				if(Common.stringIsNotEmpty(otherParams)){
					// The item's extra parameters are appended as they are, with & added unless
					// they already start with it.
					if(!otherParams.startsWith("&"))
						parts.append("&");
					parts.append(otherParams);
				}
			}
			response = parts.toString();
			Log.i(TAG,"balancer clip url: " + response);
			return response;
	}
		
private String getStreamURLNew(org.json.JSONObject item){
	StreamingDetails clipDetails;
	String response = null;
	Log.i(TAG,"getStreamURLNew");
	// Publisher and device ids are set on the details before reset(item, 1) reads the item. The
	// geo check then runs before isGeoProtected is asked.
	clipDetails = new StreamingDetails(null,false);
	// the publisher and device the player handed over, as the legacy path uses them
	clipDetails.publisherID = AudioPlayer.s_publisherID;
	clipDetails.deviceID = AudioPlayer.s_deviceID;
	clipDetails.reset(item, 1);
	
	clipDetails.CheckGeoProtection();
	
	if(clipDetails.isGeoProtected())
	{
		// A geo-protected clip reports EVENT_ERROR_GEOPROTECTION and leaves the result null, the
		// same contract as the legacy path.
		reportAction(ACTION_PROCESS_EVENT,EVENT_ERROR_GEOPROTECTION);
	}
	else
	{
		response = clipDetails.getClipURL().toString();
	}
	
	return response;
}
}
