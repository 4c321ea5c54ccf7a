/*
 * Front end for a background AudioService that plays a shared list of JSON items. Play, next, prev
 * and toggle calls either drive the bound service directly or store the wanted index in
 * AudioService's static state and start the service. Binding happens in onStart and is undone in
 * onStop. While bound, a local broadcast receiver turns service events into calls on a weakly held
 * AudioPlayerDelegate, with translated error messages. The nested AudioPlayerKeyReceiver handles
 * media keys and lock-screen actions by peeking at the running service, and LockScreenController
 * publishes title, artwork and play state through MediaSession or RemoteControlClient depending on
 * the platform level.
 */
package ro.garnerio.android.player;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ro.garnerio.android.commonlibrary.images.ImageLoader;
import ro.garnerio.android.commonlibrary.translations.Tr;

public class AudioPlayer {
	private final static String TAG = "AudioPlayer";
	/**
	 * Set only from onServiceConnected and cleared on disconnect or Stop; most methods fall back
	 * to starting the service when it is null.
	 */
	private AudioService m_service;
	private ServiceConnection m_serviceConnection;
	private BroadcastReceiver m_serviceReceiver;
	/**
	 * These two flags ensure the receiver is registered once and unbindService is only called
	 * after a bindService.
	 */
	private boolean m_serviceDelegateIsRegistered = false;
	private boolean m_serviceIsBound = false;
	private AudioPlayerGlobalHandler m_globalHandler;
	public  static String s_deviceID = "";
	public  static int    s_publisherID = 0;
	public  static Intent s_currentRadioIntent = null;
	         /**
	          * When true, headphone-unplug detection is not toggled on pause changes.
	          */
	         boolean      m_isEmbedded;
	/**
	 * Returned by currentlyPreparingItem when nothing is buffering; isPreparing compares against
	 * it.
	 */
	public static final int NO_PREPARING_INDEX = -1;
	/**
	 * Static, so setServerOverrideName affects every AudioPlayer instance.
	 */
	static String s_serverOverrideName = null;
	/**
	 * Filled once by LockScreenController.getController with the app name and a colon, then
	 * prepended to lock-screen titles.
	 */
	static String g_title_prefix="";

	public enum AudioStreamType {
		RTSP, HLS, SHOUTCAST
	};


	public AudioPlayer(AudioPlayerGlobalHandler handler, boolean isEmbedded){
		m_serviceConnection = new ServiceConnection() {
			private final String TAG = "ServiceConnection";

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {

				// Any binder other than AudioService.MyBinder leaves m_service null, so the player
				// keeps acting as if no service runs.
				m_service = service instanceof AudioService.MyBinder ? ((AudioService.MyBinder) service).getService(): null;
				Log.i(TAG, "onServiceConnected service=" + m_service);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// Called only when the connection is lost, not on unbindService, so after onStop
				// m_service can still point to the service.
				m_service = null;
			}

		};
		m_globalHandler = handler;
		m_isEmbedded = isEmbedded;
	}

	public void setServerOverrideName(String serverOverrideName){
		s_serverOverrideName = serverOverrideName;
	}



	/**
	 * Binding uses flags 0, so it does not create the service: the connection only comes up once
	 * the service has been started, as triggerPlay does. The receiver is built lazily once and
	 * reused across bind and unbind cycles.
	 */
	void setServiceBinding(boolean shouldBind, Context context){

		if (shouldBind){
			m_serviceIsBound = true;
			Intent serviceIntent = new Intent(context, AudioService.class);	
			context.bindService(serviceIntent, m_serviceConnection,  0);
			if ( m_serviceReceiver == null ){
				m_serviceReceiver = new BroadcastReceiver()  {
					private final String TAG = "AudioPlayerDelegateReceiver";

					@Override public void onReceive( Context context, Intent intent )  { 
						String action = intent != null ? intent.getAction(): "";
						// The delegate is held weakly; if it was collected or never set, events
						// are dropped.
						AudioPlayerDelegate callback = m_delegate.get();

						if (action == null || callback == null) return; // too soon or too late...

						if (action.equals(AudioService.ACTION_PROCESS_EVENT))  { 
							int type = intent.getIntExtra( AudioService.EXTRA_EVENT_TYPE , AudioService.EVENT_UNKNOWN);
							String error = "";
							// Error events set a translated message that is delivered once after
							// the switch; other events call the delegate directly and leave error
							// empty, so AudioItemOnError is skipped. Unlisted types are ignored.
							switch ( type ){

								case AudioService.EVENT_ERROR_PLAY: 
								case AudioService.EVENT_ERROR_INVALID_BALANCER_REPLY: 
									error = Tr.ERROR_CANNOT_START_CONTENT.get();
									break;
								case AudioService.EVENT_ERROR_NATIVE:
								// A completed stream is reported with the same stopped-content
								// message as a native error.
								case AudioService.EVENT_COMPLETED:
									error = Tr.ERROR_STOPPED_CONTENT.get();
									break;	
								case AudioService.EVENT_ERROR_GEOPROTECTION:
									error = Tr.ERROR_CONTENT_GEO_RO.get();
									break;
								case AudioService.EVENT_PAUSE_CHANGED:
									// The extra means playing, so it is inverted to report paused;
									// a missing extra reads as not playing, hence paused.
									callback.AudioItemPauseChanged( !intent.getBooleanExtra(AudioService.EXTRA_IS_PLAYING,false));
									if (!m_isEmbedded){
										// While playing, the noisy-audio receiver is registered;
										// on pause it is removed.
										if (intent.getBooleanExtra(AudioService.EXTRA_IS_PLAYING,false)){
											//register listener for HeadphonesOff
											HeadphonesOffDetector.onStart(context, null);
										}else {
											// unregister listener (HeadphonesOff)..
											HeadphonesOffDetector.onStop();
										}
									}
									break;
								case AudioService.EVENT_PREPARE_START:
									// A missing index defaults to 0.
									int currentIndex =  intent.getIntExtra(AudioService.EXTRA_CURRENT_INDEX, 0);
									callback.AudioItemPrepareStart(currentIndex);
									break;
								case AudioService.EVENT_PREPARE_END:
									currentIndex =  intent.getIntExtra(AudioService.EXTRA_CURRENT_INDEX, 0);
									callback.AudioItemPrepareStop(currentIndex);
									break;
							}
							if (error.length() > 0)
								callback.AudioItemOnError(error);
						}
						else if (action.equals(AudioService.ACTION_UPDATE_INDEX)){
							int currentIndex =  intent.getIntExtra(AudioService.EXTRA_CURRENT_INDEX, 0);
							callback.AudioItemChanged(currentIndex);
						}
						else
							Log.e(TAG, "unknown action("+action+") cannot be handled."); 
					} 
				};
			}

			// Registered with LocalBroadcastManager, so only broadcasts sent within this app
			// through the same manager reach it.
			if ( !m_serviceDelegateIsRegistered ) {
				m_serviceDelegateIsRegistered = true;
				Log.d(TAG, "registering receiver=" + m_serviceReceiver);

				IntentFilter filter = new IntentFilter(AudioService.ACTION_PROCESS_EVENT);
				filter.addAction(AudioService.ACTION_UPDATE_INDEX);
				LocalBroadcastManager.getInstance(context).registerReceiver( m_serviceReceiver, filter );
			}
			else
				Log.d(TAG, "receiver="+m_serviceReceiver+" ALREADY registered."); 
		} else {
			//unregisterReceiver
			if (m_serviceReceiver != null && m_serviceDelegateIsRegistered) { 
				m_serviceDelegateIsRegistered = false;
				Log.d(TAG, "UNregistering receiver:" + m_serviceReceiver);
				LocalBroadcastManager.getInstance(context).unregisterReceiver( m_serviceReceiver );
			}
			// The flag makes a repeated onStop, or one without a prior onStart, skip
			// unbindService.
			if (m_serviceIsBound)
				context.unbindService(m_serviceConnection);
			m_serviceIsBound = false;
		}
	}

	public void onStart() {
		// Uses the application context, the same one onStop passes, so the later unregister and
		// unbind match this register and bind.
		setServiceBinding(true, m_globalHandler.getActivity().getApplicationContext());
		// Right after a first bind m_service is usually still null because onServiceConnected
		// arrives asynchronously; only an earlier connection refreshes the notification here.
		if (m_service != null)
			m_service.updateNotifAndLock(!m_service.isPaused());
	}

	public void onStop() {
		setServiceBinding(false, m_globalHandler.getActivity().getApplicationContext());

		// m_service survives unbinding, so the service can still refresh its notification and lock
		// state after the UI stops.
		if (m_service != null)
			m_service.updateNotifAndLock(!m_service.isPaused());
	}

	//kill the current service..
	public void Stop(){
		if (m_service!=null){
			// Cleared first so the service does not resume playback on a later audio-focus gain.
			m_service.m_shouldResumeOnFocusGain = false;
			m_service.StopService(true);
			// the service stops itself; a later play starts a new one
			m_service = null;
		} else {
			Log.w(TAG, "notifying service that it has to STOP.");
			// With no bound reference, the system is asked to stop any running instance; didStop
			// is false if none was running.
			Context context = m_globalHandler.getActivity().getApplicationContext();
			Intent serviceIntent = new Intent(context, AudioService.class);
			boolean didStop = m_globalHandler.getActivity().stopService(serviceIntent);
			Log.w(TAG, "service did stop="+didStop);
		}
	}

	public void setIsEnabled(boolean isEnabled){
		m_isEnabled = isEnabled;
	}
	public boolean isEnabled(){ return m_isEnabled; }

	/**
	 * The index lives in AudioService's static state, so it is readable even with no service
	 * bound.
	 */
	public int currentItem(){ return AudioService.s_currentIndex; }
	public boolean isPreparing(){ return currentlyPreparingItem() != NO_PREPARING_INDEX; }
	public int currentlyPreparingItem(){
		return m_service != null && m_service.isPreparing() ? AudioService.s_currentIndex : NO_PREPARING_INDEX;
	}
	/**
	 * No bound service counts as paused.
	 */
	public boolean isPaused(){ return m_service == null || (m_service != null &&  m_service.isPaused()); }

	public void setDelegate(AudioPlayerDelegate delegate){ 
		m_delegate = new WeakReference<AudioPlayerDelegate>(delegate);  
	}
	public void setItems(JSONArray items){
		// Items are stored statically in AudioService, so they outlive this player and are shared
		// with the service.
		AudioService.setItems(items);
	}
	public void putItemAtIndex(int index, JSONObject item){
		try {
			// JSONArray.put at an index past the end pads with nulls; a JSONException, such as for
			// a negative index, is only logged.
			AudioService.s_items.put(index, item);
		} catch (JSONException e) {
			Log.e(TAG, "cannot overrride liveAudioItem at pos="+index+". Reason: "+item);
			e.printStackTrace();
		}
	}

	public void playItem(int index){ 
		// Requests made while another item is preparing are dropped, not queued; with no service,
		// playback starts through triggerPlay.
		if (m_service!=null)
			if ( !m_service.isPreparing() )
				m_service.play(index); 
			else
				Log.w(TAG, "playItem #"+index+" will ignore the request because another one is preparing..");
		else 
			triggerPlay(index);
	}
	public void next(){ playDirectionNext(true); }
	public void prev(){ playDirectionNext(false); }
	/**
	 * With no service, starts at the current index; if paused, resumes that index; if playing,
	 * forceStop kills the service via Stop, otherwise it only pauses.
	 */
	public void togglePlayStop(boolean forceStop){
		if (m_service == null)
			triggerPlay( AudioService.s_currentIndex );
		else if (m_service.isPaused())
			m_service.play(AudioService.s_currentIndex);
		else {
			if (forceStop)
				Stop();
			else
				m_service.pause();
		}
	}

	//PRIVATE methods

	private void playDirectionNext(boolean goToNext){
		// Skipping is ignored while the bound service is preparing. Without a service, the
		// neighbouring index is computed from AudioService's static state and the service is
		// started there.
		if (m_service == null || !m_service.isPreparing()  )
			if (m_service != null)
				m_service.playDirectionNext(goToNext);
			else
				triggerPlay( AudioService.getDirectionNext(goToNext) );
	}

	/**
	 * With a bound service it plays directly and reports success as AudioItemChanged or failure as
	 * a stopped-content error.
	 */
	private void triggerPlay(int index){
		if (m_service == null) {
			// The index goes into shared static state before the service starts, since the start
			// intent carries only EXTRA_IS_PLAYING.
			AudioService.setCurrentIndex(index);
			Context context = m_globalHandler.getActivity().getApplicationContext();
			Intent serviceIntent = new Intent(context, AudioService.class);	
			serviceIntent.putExtra(AudioService.EXTRA_IS_PLAYING, true);
			context =  m_globalHandler.getActivity();
			context.startService(serviceIntent);
			// Binding right after starting lets onServiceConnected fill m_service and registers
			// the event receiver; the service is started with the activity but bound with the
			// application context, as in onStart and onStop.
			setServiceBinding(true, context.getApplicationContext());
		} else {
			boolean didPlay = m_service.play(index);
			if (didPlay) {
				if (m_delegate.get() != null )
					m_delegate.get().AudioItemChanged(index);
			} else {
				if (m_delegate.get() != null )
					m_delegate.get().AudioItemOnError(Tr.ERROR_STOPPED_CONTENT.get());
			}
		}
	}


	//END OF PRIVATE methods

	public boolean isServiceRunning(){
		return m_service!=null;
	}

	/**
	 * Starts as an empty reference so get() returns null rather than m_delegate being null; weak
	 * so the player does not keep the delegate alive.
	 */
	private WeakReference<AudioPlayerDelegate> m_delegate = new WeakReference<AudioPlayerDelegate>(null);
	boolean m_isEnabled;
	String m_playURL = null;


	/**
	 * Receives media-button broadcasts from the pending intent set up by LockScreenController, and
	 * plain intents whose action is one of the ACTION_ constants.
	 */
	public static class AudioPlayerKeyReceiver extends BroadcastReceiver {
		final static String TAG="AudioPlayerLockScreenReceiver";			

		final static String ACTION_NEXT = "ACTION_NEXT";
		final static String ACTION_PREV = "ACTION_PREV";
		final static String ACTION_PLAY = "ACTION_PLAY";
		final static String ACTION_PAUSE = "ACTION_PAUSE";
		final static String ACTION_PLAY_PAUSE = "ACTION_PLAY_PAUSE";

		@Override
		public void onReceive(Context context, Intent intent) { 
			Intent serviceIntent = new Intent(context, AudioService.class);	
			// peekService only returns a binder for a service that is already bound and never
			// starts one, so keys do nothing when no service runs.
			IBinder binder = this.peekService(context, serviceIntent);
			if (!(binder instanceof AudioService.MyBinder))
				return;
			AudioService service = ((AudioService.MyBinder) binder).getService();

			if ( service == null) {
				Log.e(TAG, "cannot handle the request, the service is gone.");
				return;
			}

			String actionName = null;
			KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
			String intentAction = intent.getAction();

			// Only key release is acted on, so one press triggers one action; a key-down intent
			// leaves actionName null and ends in the unknown-action log.
			if ( keyEvent!= null && keyEvent.getAction() == KeyEvent.ACTION_UP )
			{
				switch (keyEvent.getKeyCode()) {
					case KeyEvent.KEYCODE_MEDIA_NEXT:
						actionName = ACTION_NEXT;
						break;
					case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
						actionName = ACTION_PREV;
						break;
					case KeyEvent.KEYCODE_MEDIA_PAUSE:
						actionName = ACTION_PAUSE;
						break;
					// Headset hook and stop are both treated as pause, which the service handles
					// through the same toggle as play.
					case KeyEvent.KEYCODE_HEADSETHOOK:
						actionName = ACTION_PAUSE;
						break;
					case KeyEvent.KEYCODE_MEDIA_PLAY:
						actionName = ACTION_PLAY;
						break;
					case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
						actionName = ACTION_PLAY_PAUSE;
						break;
					case KeyEvent.KEYCODE_MEDIA_STOP:
						actionName = ACTION_PAUSE;
						break;
					default:
						break;
				}
			}
			else
				actionName = intentAction;

			actionName = actionName!= null? actionName : "";

			if ( actionName.equals(ACTION_NEXT) ) {
				Log.i(TAG, "Next Pressed" );
				service.playDirectionNext(true);
			} else if ( actionName.equals(ACTION_PREV)) {
				Log.i(TAG, "Previous pressed" );
				service.playDirectionNext(false);
			} else if ( actionName.equals(ACTION_PLAY) || actionName.equals(ACTION_PAUSE) || actionName.equals(ACTION_PLAY_PAUSE)) {
				// Play, pause and play/pause all call togglePlayStop, so a pause key on a paused
				// stream resumes it.
				service.togglePlayStop();
			} else {
				Log.i(TAG, "unknown action." );
			}
		}
	}

	/**
	 * Singleton publishing now-playing info: MediaSession on Lollipop and later,
	 * RemoteControlClient from Ice Cream Sandwich to KitKat; older systems get neither, and state
	 * updates there only log an error.
	 */
	@SuppressLint("NewApi")
	public static class LockScreenController {
		private final static String TAG="AudioPlayerLockController";		
		private static LockScreenController g_instance = null;
		MediaSession m_session;
		RemoteControlClient m_remoteControlClient;
		/**
		 * A detached View used only as the target ImageLoader requires.
		 */
		private View m_imageLoaderFakeView;
		/**
		 * Title restored by setIsPreparing(false) once buffering ends.
		 */
		private String m_lastValidTitle = "";

		private LockScreenController( Context context ){
			m_imageLoaderFakeView = new View(context);
			ComponentName receiver = new ComponentName(context.getPackageName(), AudioPlayerKeyReceiver.class.getName() ); 
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
				m_session = new MediaSession(context, "AudioPlayerLockControllerMS");
				// The session callbacks only log; media buttons go through AudioPlayerKeyReceiver,
				// registered in setIsRegistered.
				m_session.setCallback(new MediaSession.Callback() {
					@Override
					public void onStop() {
						Log.w(TAG, "MS onStop");
					}
					@Override
					public void onPause() {
						Log.w(TAG, "MS onPause");
					}
					@Override
					public void onPlay() {
						Log.w(TAG, "MSonPlay ");
					}
					@Override
					public void onSkipToNext() {
						Log.w(TAG, "MS onSkipToNext");
					}
					@Override
					public void onSkipToPrevious() {
						Log.w(TAG, "MS onSkipToPrevious");
					}
				}        
						);
				m_session.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS);
				m_session.setFlags(MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
			} else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH ) {
				Intent mediaButtonIntent = new Intent( Intent.ACTION_MEDIA_BUTTON );
				mediaButtonIntent.setComponent(receiver);
				// The pending broadcast targets AudioPlayerKeyReceiver, so lock-screen buttons
				// arrive there as ACTION_MEDIA_BUTTON key events.
				m_remoteControlClient = new RemoteControlClient(PendingIntent.getBroadcast(context, 0, mediaButtonIntent, 0));
				m_remoteControlClient.setTransportControlFlags(
						RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS |
								RemoteControlClient.FLAG_KEY_MEDIA_NEXT	 | 
								RemoteControlClient.FLAG_KEY_MEDIA_STOP | 
								RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE); 
			}
		}

		/**
		 * The first call's context builds the instance and fixes the title prefix; contexts passed
		 * later are not used for either.
		 */
		public static LockScreenController getController(Context context){
			if (g_instance==null)
			{
				g_instance = new LockScreenController(context );
				g_title_prefix = context!=null? context.getString(R.string.app_name) +": ":"";
			}
			return g_instance;
		}

		/**
		 * Registering hooks the key receiver, and the remote control client if present, into
		 * AudioManager; the session is activated or deactivated to match.
		 */
		public void setIsRegistered(Context context, boolean registered ){
			Log.i(TAG, "setIsRegistered:"+ registered);
			ComponentName receiver = new ComponentName(context.getPackageName(), AudioPlayerKeyReceiver.class.getName() ); 
			AudioManager audioManager = (AudioManager) context.getSystemService( Context.AUDIO_SERVICE );

			if (registered){
				audioManager.registerMediaButtonEventReceiver(receiver);
				if( m_remoteControlClient != null)
					audioManager.registerRemoteControlClient(m_remoteControlClient);
			} else {
				if( m_remoteControlClient != null)
					audioManager.unregisterRemoteControlClient(m_remoteControlClient);

				audioManager.unregisterMediaButtonEventReceiver(receiver); 
			}

			if (m_session!=null)
				m_session.setActive(registered);
		}

		public void update(Context context, boolean isPlaying, final String title, final String thumbnailURL) {

			// Kept so setIsPreparing(false) can show this title again after the buffering title.
			m_lastValidTitle = title;
			updateMetadata( title, thumbnailURL );
			updatePlayerState( isPlaying? (PlaybackState.STATE_PLAYING):(PlaybackState.STATE_PAUSED) );
		}

		public void setIsPreparing(Boolean isPreparing) {
			// During buffering the title becomes AudioService.g_title_buffering, and the empty
			// thumbnail URL goes to ImageLoader like any other.
			updateMetadata( isPreparing? AudioService.g_title_buffering:m_lastValidTitle, "" );
			updatePlayerState( isPreparing? (RemoteControlClient.PLAYSTATE_BUFFERING):(PlaybackState.STATE_PLAYING) );
		}


		//state is one of the RemoteControlClient.PLAYSTATE_* values (playing, paused, buffering..)
		private void updatePlayerState( int state ) {
			// RemoteControlClient is preferred when it exists; it only exists below Lollipop, so
			// the session branch serves Lollipop and later.
			if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && m_remoteControlClient != null) {
				m_remoteControlClient.setPlaybackState(state);
			} else if (m_session != null) { // android 5: Build.VERSION_CODES.LOLLIPOP=21
				int sessionState = PlaybackState.STATE_STOPPED;

				// Any state other than playing, paused or buffering is published as stopped; the
				// position is always 0 at speed 1.
				if (state == RemoteControlClient.PLAYSTATE_PLAYING )
					sessionState = PlaybackState.STATE_PLAYING;
				else if (state ==  RemoteControlClient.PLAYSTATE_PAUSED)
					sessionState = PlaybackState.STATE_PAUSED;
				else if (state ==  RemoteControlClient.PLAYSTATE_BUFFERING )
					sessionState = PlaybackState.STATE_BUFFERING;

				PlaybackState.Builder bld = new PlaybackState.Builder();
				bld.setActions(PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS | PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_PLAY_PAUSE);
				bld.setState(sessionState,0, 1.0f);
				m_session.setPlaybackState(  bld.build() );

			}else {
				Log.e(TAG, "cannot updatePlayerState, check the code.");
			}
		}

		/**
		 * Metadata is only written inside the image callback and only for a non-garbage
		 * BitmapDrawable, so the title changes together with the artwork and not when the image
		 * fails.
		 */
		private void updateMetadata( final String title, final String thumbnailURL ) {
			// THUMBNAIL: use image loader with onDone..
			ImageLoader.Load( m_imageLoaderFakeView, thumbnailURL, 0, true, new ImageLoader.ImageLoaderDelegate(){
				@Override
				public void ImageReady(View itemView, String picURL, int urlIndex, Drawable result, boolean isGarbage) {
					MediaMetadata.Builder  metaBuilder = null;
					RemoteControlClient.MetadataEditor editor = null;
					if (isGarbage){
						Log.d(TAG, "not using garbage image..");  
					}else {
						Log.d(TAG, "Updating metadata with title="+title+" url="+thumbnailURL);  
						Bitmap loadedBitmap = null;
						Bitmap bitmap = null;
						if (result instanceof BitmapDrawable && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH ) {
							loadedBitmap = ((BitmapDrawable)result).getBitmap();

							// The immutable copy is what the media system gets; if copying runs
							// out of memory, bitmap stays null and the title is published without
							// artwork.
							try{ bitmap = loadedBitmap.copy(loadedBitmap.getConfig(), false);
							}catch ( OutOfMemoryError error ) {  
								Log.e(TAG, "used too much memory when copying bitmap, message:" + error.getMessage()); 
							}
							if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
								if (m_session!=null)
									metaBuilder = new MediaMetadata.Builder();
								metaBuilder.putBitmap(MediaMetadata.METADATA_KEY_ART, bitmap);
								// The title carries the app-name prefix set in getController.
								metaBuilder.putString(MediaMetadata.METADATA_KEY_TITLE, g_title_prefix + title);
								if (m_session!=null)
									m_session.setMetadata(metaBuilder.build());
							}
							else  {
								if( m_remoteControlClient != null)
									editor = m_remoteControlClient.editMetadata(true);
								editor.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, bitmap);
								editor.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, g_title_prefix + title);
								editor.apply();
							} 
						}    
					}

				} 

				// The other loader callbacks are not used here.
				@Override public void ImageReady(View itemView, View progress, View err,String picURL, int urlIndex, Drawable result, boolean isGarbage) {}
				@Override public void ImagePairReady(View itemView, View progress, View err, View uncachedProgress, String picURL1, String picURL2, int urlIndex, Drawable result1, Drawable result2, boolean isGarbage1, boolean isGarbage2) {}

			} );
		}

		public void release(Context context) {
			Log.i(TAG, "release");
			// Publishes an empty title, no thumbnail and the paused state.
			this.update(context, false, "", "");
		}
	}//LockScreenController
	/**
	 * Implemented by the UI; called from the local event receiver and from triggerPlay.
	 */
	public interface AudioPlayerDelegate{
		void AudioItemChanged(int newIndex);
		void AudioItemOnError(String error);
		void AudioItemPauseChanged( boolean isPaused );
		void AudioItemPrepareStart( int index );
		void AudioItemPrepareStop( int index );
	}

	/**
	 * Supplies the activity whose contexts are used to start, bind and stop the service.
	 */
	public interface AudioPlayerGlobalHandler{
		Activity getActivity();
	}
}
