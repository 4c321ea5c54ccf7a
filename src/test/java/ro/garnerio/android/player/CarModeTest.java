package ro.garnerio.android.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.LocalTime;
import java.time.ZoneId;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.IBinder;
import android.view.KeyEvent;
import android.widget.TextView;

import ro.garnerio.android.commonlibrary.translations.Tr;
import ro.garnerio.android.tvrplus.lib.AppHost;

/** Job 34: car mode, the audio service with its notification, media keys, headphones unplugged. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CarModeTest.RunningServices.class)
public class CarModeTest {

	/** The platform's part Robolectric lacks: peekService finds the running audio service. */
	@Implements(BroadcastReceiver.class)
	public static class RunningServices extends ShadowBroadcastReceiver {
		static IBinder s_audio;

		@Implementation
		protected IBinder peekService(Context context, Intent service) {
			return s_audio;
		}
	}

	private final Application m_app = RuntimeEnvironment.getApplication();
	private ServiceController<AudioService> m_service;

	@After
	public void finish() {
		PlayerRun.finishAll();
		if (m_service != null) {
			m_service.destroy();
		}
		RunningServices.s_audio = null;
	}

	/** The car-mode button; the system then creates, binds and starts the service the player asks for. */
	private AudioService carModeOn(GarneRioPlayer player) {
		m_service = Robolectric.buildService(AudioService.class).create();
		RunningServices.s_audio = m_service.get().onBind(null);
		shadowOf(m_app).setComponentNameAndServiceForBindService(new ComponentName(m_app, AudioService.class), RunningServices.s_audio);
		player.findViewById(R.id.live_audio_text_view).performClick();
		m_service.withIntent(shadowOf(m_app).getNextStartedService()).startCommand(0, 1);
		AudioService service = m_service.get();
		AppHost.idleUntil(() -> service.m_player != null && shadowOf(service.m_player).getState() == ShadowMediaPlayer.State.STARTED, 3000);
		return service;
	}

	private static boolean playsAudio(AudioService service, String channel) {
		return service.m_player != null && shadowOf(service.m_player).getState() == ShadowMediaPlayer.State.STARTED
				&& DataSource.toDataSource(PlayerRun.SERVER + "/live/" + channel + "/" + channel
						+ "_audio/playlist.m3u8?publisher=41&id=player-test&provider=local").equals(shadowOf(service.m_player).getDataSource());
	}

	private Notification notification() {
		return shadowOf((NotificationManager) m_app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
	}

	private void key(int keyCode, int action) {
		m_app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setClass(m_app, AudioPlayer.AudioPlayerKeyReceiver.class)
				.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode)));
		AppHost.idleUntil(() -> false, 300);
	}

	@Test
	public void carModeAudioNotificationKeysAndUnplug() throws Exception {
		String from = audioChannels()[0], to = audioChannels()[1];
		boolean night = from.equals("tvr2");
		GarneRioPlayer player = PlayerRun.start(PlayerRun.intent("/play/live/" + from, 1, PlayerRun.get("/stations?type=1")));
		TextView button = (TextView) player.findViewById(R.id.live_audio_text_view);
		assertTrue(button.isShown());

		AudioService service = carModeOn(player);
		assertEquals("Car mode ON", button.getText().toString());
		assertTrue(playsAudio(service, from));
		assertFalse(PlayerRun.media(player).getState() == ShadowMediaPlayer.State.STARTED);
		Notification notification = notification();
		assertEquals("TVR+", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(night ? "TVR 2" : "TVR 1", notification.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("Pause", notification.actions[1].title);

		// the notification's next (previous) reaches the other audio channel through its play URL,
		// its title and logo with it; the stream's address too is asked for off the main thread
		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		m_app.sendBroadcast(shadowOf(notification.actions[night ? 0 : 2].actionIntent).getSavedIntent());
		long asked = streamAsks();
		AppHost.idle();
		background.runAll();
		AppHost.idle();
		assertEquals(asked, streamAsks());
		ShadowPausedAsyncTask.overrideExecutor(null);
		background.runAll();
		AppHost.idleUntil(() -> playsAudio(service, to), 3000);
		assertTrue(playsAudio(service, to));
		String title = night ? "TVR 1" : "TVR 2", logo = PlayerRun.SERVER + "/img/logo/" + to + ".png";
		assertEquals(title, notification().extras.getString(Notification.EXTRA_TEXT));
		assertEquals(logo, AudioService.s_items.optJSONObject(AudioService.s_currentIndex).optString("image"));
		// the lock screen's art and title, once the logo has come
		assertTrue(AppHost.idleUntil(() -> ShadowLog.getLogsForTag("AudioPlayerLockController").stream()
				.anyMatch(line -> line.msg.equals("Updating metadata with title=" + title + " url=" + logo)), 3000));

		// a media key pauses and plays; a key going down does nothing
		key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.ACTION_UP);
		assertTrue(service.isPaused());
		assertEquals("Play", notification().actions[1].title);
		key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.ACTION_DOWN);
		assertTrue(service.isPaused());
		key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.ACTION_UP);
		assertFalse(service.isPaused());
		assertEquals("Pause", notification().actions[1].title);
		// and plays the channel it moved to, not the one the video was on
		assertTrue(AppHost.idleUntil(() -> playsAudio(service, to), 3000));
		// car mode off while paused, and on again (the system starts the service): that channel still
		key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.ACTION_UP);
		button.performClick();
		AppHost.idleUntil(() -> false, 1100);
		button.performClick();
		m_service.withIntent(new Intent(m_app, AudioService.class).putExtra("isPlaying", true)).startCommand(0, 2);
		assertTrue(AppHost.idleUntil(() -> playsAudio(service, to), 3000));

		// another app takes the audio focus for good: the service stops, Wi-Fi lock and all; a key plays again
		AudioManager audio = (AudioManager) m_app.getSystemService(Context.AUDIO_SERVICE);
		shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		assertFalse(service.m_wifiLock.isHeld());
		key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.ACTION_UP);
		assertTrue(AppHost.idleUntil(() -> service.m_wifiLock.isHeld() && shadowOf(service.m_player).getState() == ShadowMediaPlayer.State.STARTED, 3000));

		// headphones unplugged
		m_app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		AppHost.idle();
		assertTrue(service.isPaused());

		System.gc(); // the player hears the audio service after a garbage collection too
		// on to TVR 3 (TVR International), which has no audio: the player's audio-error dialog
		key(night ? KeyEvent.KEYCODE_MEDIA_PREVIOUS : KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.ACTION_UP);
		assertTrue(AppHost.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 3000));
		assertEquals(Tr.ERROR_STOPPED_CONTENT.get(), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(service.m_wifiLock.isHeld()); // the pause kept for the unplug is over: the service is done
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		// its OK ends car mode: the video plays again
		assertTrue(AppHost.idleUntil(() -> PlayerRun.media(player).getState() == ShadowMediaPlayer.State.STARTED, 3000));
		assertEquals("Car mode OFF", button.getText().toString());
	}

	@Test
	public void carModeOnlyForLiveAudioAndBackToVideo() throws Exception {
		// a VOD entry has no car mode
		GarneRioPlayer vod = PlayerRun.start(PlayerRun.intent("/play/ep/stiri-luni", 0, null));
		assertFalse(vod.findViewById(R.id.live_audio_text_view).isShown());
		vod.findViewById(R.id.live_audio_text_view).performClick();
		assertNull(shadowOf(m_app).getNextStartedService());

		GarneRioPlayer player = PlayerRun.start(PlayerRun.intent("/play/live/" + audioChannels()[0], 1, PlayerRun.get("/stations?type=1")));
		DataSource video = PlayerRun.media(player).getDataSource();
		AudioService service = carModeOn(player);
		TextView button = (TextView) player.findViewById(R.id.live_audio_text_view);
		AppHost.idleUntil(() -> false, 1100);
		button.performClick();
		// a second tap within a second is refused
		button.performClick();
		assertEquals("Car mode OFF", button.getText().toString());
		AppHost.idleUntil(() -> PlayerRun.media(player).getState() == ShadowMediaPlayer.State.STARTED, 2000);
		assertEquals(video, PlayerRun.media(player).getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, PlayerRun.media(player).getState());
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertFalse(player.m_liveAudioPlayer.isServiceRunning());
	}

	private static long streamAsks() {
		return ShadowLog.getLogsForTag("AudioPlayerServ").stream().filter(line -> line.msg.equals("getStreamURLNew")).count();
	}

	/** the audio channel to start on, and the other one: 02:00-05:00 in the server's zone TVR 1 is restricted */
	private static String[] audioChannels() {
		int hour = LocalTime.now(ZoneId.of("Europe/Bucharest")).getHour();
		return hour >= 2 && hour < 5 ? new String[] { "tvr2", "tvr1" } : new String[] { "tvr1", "tvr2" };
	}
}
