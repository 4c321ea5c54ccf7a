/*
 * Exercises the player started with a station list passed as JSON text in its stationLists extra,
 * fetched from the server's /stations endpoint with a type of 1 for live channels, 2 for a series
 * and 3 for trailers. Each test starts players through PlayerRun.start, which records every
 * controller in the shared static s_started list and creates the video surface before idling. The
 * private helpers read the channel strip, tap buttons and check the restriction overlay.
 * PlayerRun.plays counts a source as playing only when the media player both holds that data
 * source and is in the STARTED state.
 */
package ro.garnerio.android.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import ro.garnerio.android.tvrplus.lib.AppHost;

/**
 * Jobs 26-28: the player started with a station list in its stationLists extra (the stand-in
 * server's /stations), as a caller other than MainActivity would start it.
 */
@RunWith(RobolectricTestRunner.class)
public class StationListsTest {

	/**
	 * Runs after every test, including failed ones, so players left alive by one test are
	 * destroyed before the next one starts.
	 */
	@After
	public void finish() {
		PlayerRun.finishAll();
	}

	/**
	 * Gives null when the layout holds no list_view, which the second test takes as the sign that
	 * no channel strip was built.
	 */
	private static AdapterView<?> strip(GarneRioPlayer player) {
		return (AdapterView<?>) player.findViewById(R.id.list_view);
	}

	/** the logo marked as playing in the channel strip */
	private static Object selectedChannel(GarneRioPlayer player) {
		// Only the child views the strip has laid out are scanned. Tags are Integers, so
		// assertEquals(3, ...) matches through boxing.
		for (int i = 0; i < strip(player).getChildCount(); i++) {
			if (strip(player).getChildAt(i).isSelected()) {
				return strip(player).getChildAt(i).getTag();
			}
		}
		return null;
	}

	private static void tap(GarneRioPlayer player, int id) {
		player.findViewById(id).performClick();
		// The condition is never true, so this just runs the looper for the full 800 ms, letting
		// the zap and any restriction settle.
		AppHost.idleUntil(() -> false, 800);
	}

	private static boolean restricted(GarneRioPlayer player) {
		return player.findViewById(R.id.restriction_view).getVisibility() == View.VISIBLE;
	}

	@Test
	public void channelStripAndPrevNextZap() throws Exception {
		// TVR International is restricted (or redirected) at any hour; TVR 3 never is
		GarneRioPlayer player = PlayerRun.start(PlayerRun.intent("/play/live/tvri", 1, PlayerRun.get("/stations?type=1")));
		// In the type=1 list the starting channel carries tag 3, and it shows the restriction
		// overlay.
		assertEquals(3, selectedChannel(player));
		assertTrue(restricted(player));

		AdapterView<?> strip = strip(player);
		View logo = null;
		for (int i = 0; i < strip.getChildCount(); i++) {
			// Keeps the last child tagged 2; if no child has that tag, logo stays null.
			logo = Integer.valueOf(2).equals(strip.getChildAt(i).getTag()) ? strip.getChildAt(i) : logo;
		}
		// Position and id both match the tag, 2.
		strip.performItemClick(logo, 2, 2);
		AppHost.idleUntil(() -> PlayerRun.plays(player, "/live/tvr3/tvr3_hd/playlist.m3u8"), 3000);
		assertTrue(PlayerRun.plays(player, "/live/tvr3/tvr3_hd/playlist.m3u8"));
		assertEquals(2, selectedChannel(player));
		assertFalse(restricted(player));

		// Next from tag 2 moves to tag 3: the overlay shows again and that channel's stream is not
		// started.
		tap(player, R.id.button_next);
		assertEquals(3, selectedChannel(player));
		assertTrue(restricted(player));
		assertFalse(PlayerRun.plays(player, "/live/tvri/tvri_hd/playlist.m3u8"));

		// both ends wrap around
		tap(player, R.id.button_next);
		// From tag 3, next wraps to 0; prev from 0 wraps back to 3, and prev once more returns to
		// 2, whose stream plays.
		assertEquals(0, selectedChannel(player));
		tap(player, R.id.button_prev);
		assertEquals(3, selectedChannel(player));
		tap(player, R.id.button_prev);
		AppHost.idleUntil(() -> PlayerRun.plays(player, "/live/tvr3/tvr3_hd/playlist.m3u8"), 3000);
		assertTrue(PlayerRun.plays(player, "/live/tvr3/tvr3_hd/playlist.m3u8"));
	}

	@Test
	public void withoutItsEntryInAListThePlayerHasNoStationUi() throws Exception {
		// as MainActivity starts it: useStationList 1 and no stationLists
		GarneRioPlayer player = PlayerRun.start(PlayerRun.intent("/play/live/tvr3", 1, null));
		assertTrue(PlayerRun.plays(player, "/live/tvr3/tvr3_hd/playlist.m3u8"));
		// Without stationLists there is no strip, and the prev and next buttons stay hidden.
		assertNull(strip(player));
		assertEquals(View.INVISIBLE, player.findViewById(R.id.button_next).getVisibility());
		// a list that does not hold the entry
		player = PlayerRun.start(PlayerRun.intent("/play/live/tvr3", 1, PlayerRun.get("/stations?type=3")));
		assertNull(strip(player));
		assertEquals(View.INVISIBLE, player.findViewById(R.id.button_prev).getVisibility());
	}

	@Test
	public void seriesPickAnEpisodeThenTheNextOneAtTheEnd() throws Exception {
		String lists = PlayerRun.get("/stations?type=2&show=istoria-in-culori");
		GarneRioPlayer player = PlayerRun.start(PlayerRun.intent("/play/ep/istoria-s1e2", 2, lists));
		assertTrue(AppHost.texts(player.findViewById(R.id.series_seasons)).contains("Sezonul 2"));
		assertTrue(AppHost.texts(player.findViewById(R.id.series_episodes)).contains("Portul Constanta"));

		((ViewGroup) player.findViewById(R.id.series_seasons)).getChildAt(1).performClick();
		ViewGroup episodes = (ViewGroup) player.findViewById(R.id.series_episodes);
		assertTrue(AppHost.texts(episodes).contains("Primele transmisiuni"));
		episodes.getChildAt(0).performClick();
		AppHost.idleUntil(() -> PlayerRun.plays(player, "/vod/_definst_/istoria-s2e1_hd.mp4/playlist.m3u8"), 3000);
		assertTrue(PlayerRun.plays(player, "/vod/_definst_/istoria-s2e1_hd.mp4/playlist.m3u8"));

		// The seek to 59.5 s of the 60 s media lets it complete, and completion starts the next
		// episode, which is marked at index 1.
		PlayerRun.playToTheEnd(player);
		AppHost.idleUntil(() -> PlayerRun.plays(player, "/media/istoria-s2e2.mp4"), 4000);
		assertTrue(PlayerRun.plays(player, "/media/istoria-s2e2.mp4"));
		assertTrue(episodes.getChildAt(1).isSelected());

		// the last episode of the last season ends the player
		PlayerRun.playToTheEnd(player);
		AppHost.idleUntil(player::isFinishing, 4000);
		assertTrue(player.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(player).getResultCode());
	}

	@Test
	public void trailersPlayOnAndATapHandsBackTheChosenOne() throws Exception {
		String lists = PlayerRun.get("/stations?type=3");
		GarneRioPlayer player = PlayerRun.start(PlayerRun.intent("/play/trailer/bucataria-de-acasa", 3, lists));
		assertTrue(PlayerRun.plays(player, "/media/trailer/bucataria-de-acasa.mp4"));
		assertTrue(AppHost.texts(player.findViewById(R.id.trailer_hlv)).contains("Bucataria de acasa"));

		// When the first trailer ends, the player moves on to the next trailer in the list.
		PlayerRun.playToTheEnd(player);
		AppHost.idleUntil(() -> PlayerRun.plays(player, "/media/trailer/arena-sport.mp4"), 4000);
		assertTrue(PlayerRun.plays(player, "/media/trailer/arena-sport.mp4"));

		ViewGroup trailers = (ViewGroup) player.findViewById(R.id.trailer_hlv);
		// Tapping an icon finishes at once with RESULT_TRAILER_SELECTED. The static g_trailerJson
		// carries the chosen item, here its details URL and viewType 6.
		trailers.getChildAt(0).findViewById(R.id.trailer_icon).performClick();
		assertTrue(player.isFinishing());
		assertEquals(GarneRioPlayer.RESULT_TRAILER_SELECTED, shadowOf(player).getResultCode());
		assertEquals(PlayerRun.SERVER + "/details/arena-sport", GarneRioPlayer.g_trailerJson.optString("url"));
		assertEquals(6, GarneRioPlayer.g_trailerJson.optInt("viewType"));

		// the last trailer's end ends the player
		GarneRioPlayer last = PlayerRun.start(PlayerRun.intent("/play/trailer/istoria-in-culori", 3, lists));
		PlayerRun.playToTheEnd(last);
		AppHost.idleUntil(last::isFinishing, 4000);
		assertTrue(last.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(last).getResultCode());
	}
}
