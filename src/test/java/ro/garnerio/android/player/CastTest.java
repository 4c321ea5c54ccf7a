package ro.garnerio.android.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.media.MediaRouter;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;

import ro.garnerio.android.player.chromecast.ChromecastDialog;
import ro.garnerio.android.player.chromecast.ChromecastManager;
import ro.garnerio.android.tvrplus.lib.AppHost;

/** Job 33: Chromecast through the simulated cast device of the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class CastTest {

	@After
	public void finish() {
		PlayerRun.finishAll();
		// the router is one for the process: back to this device
		MediaRouter router = MediaRouter.getInstance(RuntimeEnvironment.getApplication());
		router.selectRoute(router.getDefaultRoute());
		AppHost.idle();
	}

	/** the media the receiver reports it plays */
	private static MediaMetadata remoteMedia(GarneRioPlayer player) throws Exception {
		Field info = ChromecastManager.class.getDeclaredField("m_lastKnownInfo");
		info.setAccessible(true);
		return ((MediaInfo) info.get(player.m_chromecastManager)).getMetadata();
	}

	@Test
	public void castConnectLoadControlAndDisconnect() throws Exception {
		// a caller that knows the entry's cast URL hands it over with its play URL
		Intent intent = PlayerRun.intent("/play/ep/istoria-s1e1", 2, PlayerRun.get("/stations?type=2&show=istoria-in-culori"));
		intent.putExtra("chromecastPlayURL", PlayerRun.SERVER + "/play/ep/istoria-s1e1?cast=1");
		GarneRioPlayer player = PlayerRun.start(intent);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2700000, 0)); // the episode's 45 min
		ChromecastManager cast = player.m_chromecastManager;
		View button = player.findViewById(R.id.chromecast_button);
		assertTrue(button.isShown());

		button.performClick();
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Cast device (this machine)", shadowOf(chooser).getItems()[0].toString());
		shadowOf(chooser).clickOnItem(0);
		AppHost.idleUntil(() -> cast.isConnected() && cast.isPlaying(), 3000);
		assertTrue(cast.isPlaying());
		TextView label = (TextView) player.findViewById(R.id.chromecast_label);
		assertTrue(label.isShown());
		assertEquals("Ready to cast", label.getText().toString());
		assertEquals(View.GONE, player.findViewById(R.id.surface).getVisibility());
		assertFalse(PlayerRun.plays(player, "/media/istoria-s1e1.mp4"));
		String castStream = PlayerRun.SERVER + "/vod/_definst_/istoria-s1e1_hd.mp4/playlist.m3u8";
		assertEquals(castStream, remoteMedia(player).getString("streamID"));
		assertEquals("Orasul interbelic", remoteMedia(player).getString(MediaMetadata.KEY_TITLE));

		// pause with the player's button, seek with the player and its bar, play from the controller dialog
		player.findViewById(R.id.button_play).performClick();
		AppHost.idleUntil(() -> !cast.isPlaying(), 2000);
		assertFalse(cast.isPlaying());
		player.m_player.seekTo(30000);
		TextView clock = (TextView) player.findViewById(R.id.textview_clock);
		AppHost.idleUntil(() -> clock.getText().toString().startsWith("00:30"), 2000);
		assertTrue(clock.getText().toString().startsWith("00:30"));
		// the seek bar has the length the receiver read (45 min); its middle seeks the receiver there
		assertTrue(PlayerTestBase.withControls(player, () -> player.m_seekbar.getMax() == 2700000));
		assertEquals(1350000, PlayerTestBase.drag(player, 0.5f), 30000);
		assertTrue(AppHost.idleUntil(() -> clock.getText().toString().startsWith("22:"), 2000));

		button.performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof ChromecastDialog && dialog.isShowing());
		List<String> texts = AppHost.texts(dialog.getWindow().getDecorView());
		assertTrue(texts.contains("Orasul interbelic") && texts.contains("Sezonul 1") && texts.contains("A+"));
		dialog.findViewById(R.id.chromecast_dialog_play).performClick();
		AppHost.idleUntil(cast::isPlaying, 2000);
		assertTrue(cast.isPlaying());

		// the receiver reports media without metadata (another sender's); a Smooth Streaming start then
		// goes out with its own content type
		Field info = ChromecastManager.class.getDeclaredField("m_lastKnownInfo");
		info.setAccessible(true);
		info.set(cast, new MediaInfo.Builder(castStream).build());
		assertTrue(cast.tryStartVideo(PlayerRun.SERVER + "/vod/istoria-s1e1.ism/Manifest", player.getStream(), 0));
		AppHost.idle();
		assertEquals("application/vnd.ms-sstr+xml", ((MediaInfo) info.get(cast)).getContentType());

		// disconnect: the local player takes the entry back once its surface is there again
		dialog.findViewById(R.id.chromecast_dialog_disconnect).performClick();
		AppHost.idleUntil(() -> !cast.isConnected(), 2000);
		assertFalse(dialog.isShowing());
		assertEquals(View.VISIBLE, player.findViewById(R.id.surface).getVisibility());
		PlayerRun.surfaceCreated(player);
		AppHost.idleUntil(() -> PlayerRun.plays(player, "/media/istoria-s1e1.mp4"), 3000);
		assertTrue(PlayerRun.plays(player, "/media/istoria-s1e1.mp4"));
		assertFalse(label.isShown());
	}
}
