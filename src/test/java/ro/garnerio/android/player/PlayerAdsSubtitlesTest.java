package ro.garnerio.android.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ro.garnerio.android.tvrplus.lib.AppHost;

/** Jobs 31 and 32: the IMA pre-roll and the AdMob interstitials (stand-ins), and subtitles. */
@RunWith(RobolectricTestRunner.class)
public class PlayerAdsSubtitlesTest {

	@After
	public void finish() {
		PlayerRun.finishAll();
	}

	/** the IMA manager's and the player harness's log lines, in order */
	private static List<String> adLog() {
		List<String> lines = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			if (item.tag.equals("AdManagerIMA") || item.tag.equals("MPHarness")) {
				lines.add(item.msg);
			}
		}
		return lines;
	}

	@Test
	public void imaPreRollPausesTheContentThenResumesIt() throws Exception {
		GarneRioPlayer player = PlayerRun.start(PlayerRun.intent("/play/ep/atelier-s1e2", 0, null));
		assertTrue(PlayerRun.plays(player, "/media/atelier-s1e2.mp4"));
		List<String> log = adLog();
		int request = log.indexOf("requestAds from url=" + PlayerRun.SERVER + "/vast/atelier-s1e2.xml");
		int paused = log.indexOf("Event: CONTENT_PAUSE_REQUESTED");
		int resumed = log.indexOf("Event: CONTENT_RESUME_REQUESTED");
		assertTrue(request >= 0 && request < paused && paused < resumed);
		// the content is loaded only once the ad has given it back
		assertTrue(resumed < log.indexOf("[prepareAsync]"));

		// the same entry asks for no ad again: back from the background it plays at once
		ActivityController<GarneRioPlayer> controller = PlayerRun.controller(player);
		controller.pause().resume().windowFocusChanged(true);
		AppHost.idleUntil(() -> PlayerRun.plays(player, "/media/atelier-s1e2.mp4"), 2000);
		assertTrue(PlayerRun.plays(player, "/media/atelier-s1e2.mp4"));
		assertEquals(1, adLog().stream().filter(line -> line.startsWith("requestAds")).count());

		// an ad error within a break gives the play button back to the content
		View toggle = player.findViewById(R.id.button_play);
		player.m_adIMAManager.requestAds(PlayerRun.SERVER + "/vast/atelier-s1e2.xml");
		for (int i = 0; i < 20 && shadowOf(toggle).getOnTouchListener() == null; i++) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		assertNotNull(shadowOf(toggle).getOnTouchListener());
		player.m_adIMAManager.onAdError(() -> () -> "no ad");
		assertNull(shadowOf(toggle).getOnTouchListener());
	}

	@Test
	public void admobInterstitialBeforeTheNextEpisode() throws Exception {
		String lists = PlayerRun.get("/stations?type=2&show=dosarul-secret");
		GarneRioPlayer player = PlayerRun.start(PlayerRun.intent("/play/ep/dosar-s1e1", 2, lists));
		String content = "/vod/_definst_/dosar-s1e2_sd.mp4/playlist.m3u8?publisher=41&id=player-test&provider=local";
		// its entry names interstitials (recl), the first at the start
		((ViewGroup) player.findViewById(R.id.series_episodes)).getChildAt(1).performClick();
		AppHost.idle();
		AlertDialog ad = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(ad.isShowing());
		assertEquals("Ad", shadowOf(ad).getMessage().toString());
		assertFalse(PlayerRun.plays(player, content));

		// the interstitial covers the player as the SDK's own activity does, and closing it brings
		// the player back
		ActivityController<GarneRioPlayer> controller = PlayerRun.controller(player);
		controller.pause().stop();
		ad.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idle(); // closed before the next ad has loaded, as a real load takes a while
		controller.restart().resume().windowFocusChanged(true);
		AppHost.idleUntil(() -> PlayerRun.plays(player, content), 3000);
		assertTrue(PlayerRun.plays(player, content));
		// timed interstitials leave the IMA ad tag of the same entry unasked
		assertFalse(adLog().stream().anyMatch(line -> line.startsWith("requestAds")));
		// the next one half-way (its position is a percentage: 50 of the minute the media lasts here)
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		player.m_player.seekTo(30000);
		assertTrue(AppHost.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before, 3000));
		assertEquals("Ad", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void subtitlesShowTheCueOfThePosition() throws Exception {
		GarneRioPlayer player = PlayerRun.start(PlayerRun.intent("/play/ep/dosar-s1e1", 0, null));
		TextView subtitles = (TextView) player.findViewById(R.id.subtitles_text);
		// the stand-in's cues: one line every 5 s from 1 s, each shown for 4 s
		player.m_player.seekTo(2000);
		AppHost.idleUntil(() -> subtitles.isShown(), 2000);
		assertEquals("Totul a inceput cu o scrisoare.", subtitles.getText().toString());
		player.m_player.seekTo(6500);
		AppHost.idleUntil(() -> !subtitles.getText().toString().startsWith("Totul"), 2000);
		assertEquals("Nimeni nu stia cine o trimisese.", subtitles.getText().toString());
		assertTrue(subtitles.isShown());

		// nothing between two cues
		player.m_player.seekTo(5100);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertNotEquals(View.VISIBLE, subtitles.getVisibility());

		// the CC switch turns them off
		ViewGroup bar = (ViewGroup) player.findViewById(R.id.controls_holder_bottom);
		for (int i = 0; i < bar.getChildCount(); i++) {
			if (bar.getChildAt(i) instanceof TextView && "CC".contentEquals(((TextView) bar.getChildAt(i)).getText())) {
				bar.getChildAt(i).performClick();
			}
		}
		player.m_player.seekTo(2000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertNotEquals(View.VISIBLE, subtitles.getVisibility());
	}
}
