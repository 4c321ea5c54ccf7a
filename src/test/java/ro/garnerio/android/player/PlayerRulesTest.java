package ro.garnerio.android.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import ro.garnerio.android.commonlibrary.common.Common;
import ro.garnerio.android.commonlibrary.translations.Tr;
import ro.garnerio.android.tvrplus.lib.AppHost;

/** The player's gates (restrictions, redirects, resume, time limit, geo protection) and the rules its jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlayerRulesTest extends PlayerTestBase {

	@Test
	public void liveRedirectThenRestrictionWithCountdowns() throws Exception {
		// TVR International: a redirect to another app, and a restriction, all day long
		GarneRioPlayer player = play(open("/play/live/tvri"), 60000);
		View view = player.findViewById(R.id.restriction_view);
		TextView ok = (TextView) player.findViewById(R.id.restriction_redirect_ok);
		TextView cancel = (TextView) player.findViewById(R.id.restriction_redirect_cancel);
		TextView label = (TextView) player.findViewById(R.id.restriction_label);
		assertEquals(View.VISIBLE, view.getVisibility());
		assertNull(source(player));
		assertEquals(Tr.ACCEPT.get(), ok.getText().toString());
		assertEquals(Tr.CANCEL.get(), cancel.getText().toString());
		assertTrue(AppHost.idleUntil(() -> label.getText().toString()
				.matches("Programul continua in aplicatia TVR International in 1[345] secunde"), 3000));
		// a tap brings the controls, but no play button
		player.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f, 0));
		assertTrue(player.m_isShowingControls);
		assertEquals(View.INVISIBLE, player.findViewById(R.id.button_play).getVisibility());
		// cancel skips the redirect once: the restriction follows, counting down in minutes
		cancel.performClick();
		assertTrue(AppHost.idleUntil(() -> label.getText().toString()
				.matches("Drepturile de difuzare nu permit transmisia online. Reveniti peste \\d+ minute"), 3000));
		assertEquals(View.VISIBLE, view.getVisibility());
		assertEquals(View.GONE, ok.getVisibility());
		assertNull(source(player));
		// back from another app: the redirect again, in seconds
		PlayerRun.controller(player).pause().resume();
		player.onWindowFocusChanged(true);
		assertTrue(AppHost.idleUntil(() -> label.getText().toString()
				.matches("Programul continua in aplicatia TVR International in 1[345] secunde"), 3000));
		close(player);
		// accept leaves for the app the server names, and the player closes
		player = play(open("/play/live/tvri"), 60000);
		player.findViewById(R.id.restriction_redirect_ok).performClick();
		Intent app = shadowOf(player).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, app.getAction());
		assertEquals(Uri.parse(SERVER + "/app/tvri"), app.getData());
		assertTrue(player.isFinishing());
	}

	@Test
	public void resumeRefusedWithTheServersMessage() throws Exception {
		Intent intent = open("/play/ep/stiri-luni");
		// the server no longer lets this version of the app play
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionCode = 0;
		GarneRioPlayer player = play(intent, 60000);
		assertNull(source(player));
		assertEquals("Versiunea aplicatiei nu mai permite redarea. Actualizati aplicatia.", dialogMessage(player));
	}

	@Test
	public void previewEndsWithResult2() throws Exception {
		// a visitor may watch 2 minutes of this episode
		GarneRioPlayer player = play(open("/play/ep/drumuri-s1e1"), 2400000);
		assertTrue(playsSource(player, SERVER + "/vod/_definst_/drumuri-s1e1_sd.mp4/"));
		barReady(player, 2400000);
		// a time-limited stream offers no quality or wide-screen switch, but may be sought
		assertEquals(View.INVISIBLE, player.findViewById(R.id.togglebutton_highdef).getVisibility());
		assertEquals(View.INVISIBLE, player.findViewById(R.id.togglebutton_widescreen).getVisibility());
		assertTrue(player.m_seekbar.isEnabled());
		// sought past the 2 minutes: back to the app with result 2
		drag(player, 0.1f);
		assertTrue(AppHost.idleUntil(player::isFinishing, 6000));
		assertEquals(GarneRioPlayer.RESULT_TIME_LIMIT_EXCEEDED, shadowOf(player).getResultCode());
	}

	@Test
	public void geoProtectedStreamShowsTheGeoDialog() throws Exception {
		AppHost.startServer();
		// another caller's Intent: TVR 1 through the balancer, which places this device in Romania
		Intent live = new Intent(RuntimeEnvironment.getApplication(), GarneRioPlayer.class)
				.putExtra("indexServerName", "127.0.0.1").putExtra("indexServerPort", AppHost.PORT).putExtra("publisher", 41)
				.putExtra("isVOD", false);
		Intent intent = new Intent(live).putExtra("appName", "live").putExtra("appInst", "tvr1")
				.putExtra("streamHigh", "tvr1_hd").putExtra("streamLow", "tvr1_sd");
		// allowed in Romania: it plays
		GarneRioPlayer player = play(new Intent(intent).putExtra("geoProtection", "RO"), 60000);
		assertEquals(SERVER + "/live/tvr1/tvr1_sd/playlist.m3u8?publisher=41&provider=local", source(player));
		close(player);
		// allowed only in Moldova: the geo dialog, whose OK closes the player
		player = play(new Intent(intent).putExtra("geoProtection", "MD"), 60000);
		assertNull(source(player));
		assertEquals(Tr.ERROR_CONTENT_GEO_RO.get(), dialogMessage(player));
		// direct (TVR 3) and PBX (TVR 2) streams are checked against the index server's country too
		Intent direct = new Intent(live).putExtra("directURLHigh", SERVER + "/live/tvr3/tvr3_hd/playlist.m3u8");
		player = play(new Intent(direct).putExtra("geoProtection", "RO"), 60000);
		assertEquals(SERVER + "/live/tvr3/tvr3_hd/playlist.m3u8", source(player));
		close(player);
		player = play(new Intent(direct).putExtra("geoProtection", "MD"), 60000);
		assertNull(source(player));
		assertEquals(Tr.ERROR_CONTENT_GEO_RO.get(), dialogMessage(player));
		Intent pbx = new Intent(live).putExtra("pbxHigh1", SERVER + "/pbx/live/tvr2?q=hd&srv=1").putExtra("pbxLow1", SERVER + "/pbx/live/tvr2?q=sd&srv=1");
		player = play(pbx.putExtra("geoProtection", "AT"), 60000);
		assertNull(source(player));
		assertEquals(Tr.ERROR_CONTENT_GEO_RO.get(), dialogMessage(player));
		// allowed: the 2 s delay the PBX page names is waited out, then the stream plays
		GarneRioPlayer delayed = PlayerRun.start(pbx.putExtra("geoProtection", "RO"));
		assertEquals(View.VISIBLE, delayed.findViewById(R.id.restriction_view).getVisibility());
		assertNull(source(delayed));
		assertTrue(AppHost.idleUntil(() -> String.valueOf(source(delayed)).startsWith(SERVER + "/live/tvr2/"), 4000));
	}

	@Test
	public void nearTheEndSavesOneSecondAndLiveHasNoBar() throws Exception {
		// within 5 minutes of the end the position is saved as 1 s (the next play starts over)
		GarneRioPlayer player = play(open("/play/ep/atelier-s1e1"), 1200000);
		barReady(player, 1200000);
		assertTrue(playsFrom(player, drag(player, 0.9f)));
		clock(player);
		close(player);
		assertEquals(1, Common.jsonDictWithContentsOfURL(SERVER + "/play/ep/atelier-s1e1").optInt("startSec"));
		// a live stream has no bar, no clock and a shorter bottom bar
		player = play(open("/play/live/tvr3"), 60000);
		assertEquals(View.INVISIBLE, player.m_seekbar.getVisibility());
		assertEquals(View.INVISIBLE, player.m_clockText.getVisibility());
		assertEquals((int) (68 * player.getResources().getDisplayMetrics().density),
				player.findViewById(R.id.controls_holder_bottom).getLayoutParams().height);
	}

	@Test
	public void errorsShowTheirDialogs() throws Exception {
		GarneRioPlayer player = play(open("/play/ep/stiri-luni"), 60000);
		// a prepare the media player refuses (it plays already) reaches the caller; the next load plays
		shadowOf(player.m_player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		assertThrows(IllegalStateException.class, player.m_player::prepareAsync);
		assertThrows(IllegalStateException.class, player.m_player::prepare);
		player.loadPlayerWithURL(Uri.parse(SERVER + "/media/stiri-luni.mp4"));
		assertTrue(playsSource(player, SERVER + "/media/stiri-luni.mp4"));
		// -38 (an operation in the wrong state) is ignored; other media errors stop with a dialog
		shadowOf(player.m_player).invokeErrorListener(-38, 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		shadowOf(player.m_player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		assertEquals(Tr.ERROR_CANNOT_START_CONTENT.get(), dialogMessage(player));
		// another caller's PBX page answering with an error message: the cannot-start dialog shows it
		player = play(new Intent(RuntimeEnvironment.getApplication(), GarneRioPlayer.class)
				.putExtra("pbxHigh1", SERVER + "/pbx/ep/no-such-episode?q=sd"), 60000);
		assertNull(source(player));
		assertEquals("Fluxul cerut nu exista.", dialogMessage(player));
	}
}
