package ro.garnerio.android.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Transformation;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import ro.garnerio.android.commonlibrary.common.Common;
import ro.garnerio.android.commonlibrary.translations.Tr;
import ro.garnerio.android.player.controls.QualityManager;
import ro.garnerio.android.tvrplus.lib.AppHost;

/** The player's jobs from an item opened in the app: play, controls, resume, quality, wide screen, seek previews. */
@RunWith(RobolectricTestRunner.class)
public class PlayerPlaybackTest extends PlayerTestBase {

	@Test
	public void playsDirectBalancerAndPbxEntries() throws Exception {
		// direct: the entry's URL as given
		GarneRioPlayer player = play(open("/play/live/tvr3"), 60000);
		assertEquals(SERVER + "/live/tvr3/tvr3_hd/playlist.m3u8", source(player));
		close(player);
		// balancer: the server /getUrl names, with the publisher, the device and the provider
		player = play(open("/play/ep/bucatarie-s1e3"), 60000);
		String url = source(player);
		assertTrue(url, Pattern.matches(Pattern.quote(SERVER + "/vod/_definst_/bucatarie-s1e3_sd.mp4/playlist.m3u8?publisher=41&id=") + "[^&]+&provider=local", url));
		close(player);
		// PBX: the URL the PBX page refreshes to
		player = play(open("/play/ep/dosar-s1e3"), 60000);
		assertEquals(SERVER + "/vod/_definst_/dosar-s1e3_sd.mp4/playlist.m3u8", source(player));
		close(player);
		// MP4AUTH (another caller's Intent) naming one stream: the balancer is asked for it, with the token
		player = play(new Intent(player, GarneRioPlayer.class).putExtra("indexServerName", "127.0.0.1").putExtra("indexServerPort", AppHost.PORT)
				.putExtra("publisher", 41).putExtra("needsAuth", true).putExtra("privateKeyHex", "00").putExtra("appName", "vod")
				.putExtra("appInst", "_definst_").putExtra("streamHigh", "bucatarie-s1e3_sd.mp4"), 60000);
		assertEquals(SERVER + "/vod/_definst_/bucatarie-s1e3_sd.mp4/playlist.m3u8?publisher=41&token=7&provider=local", source(player));
		close(player);
		// an entry naming no stream: the cannot-start dialog, whose OK closes the player
		player = play(open("/play/ep/no-such-episode"), 60000);
		assertEquals(null, source(player));
		assertEquals(Tr.ERROR_CANNOT_START_MOVIE.get(), dialogMessage(player));
	}

	@Test
	public void controlsPlayPauseSeekClockHideAndClose() throws Exception {
		GarneRioPlayer player = play(open("/play/ep/bucatarie-s1e3"), 1920000);
		ImageButton play = (ImageButton) player.findViewById(R.id.button_play);
		assertEquals(R.drawable.pause, shadowOf(play.getDrawable()).getCreatedFromResId());
		play.performClick();
		assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player.m_player).getState());
		assertEquals(R.drawable.play, shadowOf(play.getDrawable()).getCreatedFromResId());
		play.performClick();
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player.m_player).getState());
		// the clock, then a drag of the bar: the clock follows the finger, the player seeks there
		barReady(player, 1920000);
		assertTrue(player.m_clockText.getText().toString().matches("00:0\\d / 32:00"));
		int target = drag(player, 0.25f);
		assertEquals(String.format("%02d:%02d / 32:00", target / 60000, target / 1000 % 60), player.m_clockText.getText().toString());
		assertTrue(playsFrom(player, target));
		// a D-pad key on the bar: 10 s further
		int before = player.m_seekbar.getProgress();
		player.m_seekbar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		assertEquals(before + 10000, player.m_seekbar.getProgress());
		assertTrue(playsFrom(player, before + 10000));
		// left alone, the controls fade out after 3 s; a touch brings them back
		View controls = player.findViewById(R.id.controls_holder);
		assertTrue(AppHost.idleUntil(() -> !player.m_isShowingControls, 8000));
		assertTrue(fadedOut(controls));
		player.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, controls.getWidth() / 2f, controls.getHeight() / 2f, 0));
		assertTrue(player.m_isShowingControls);
		assertEquals(View.VISIBLE, controls.getVisibility());
		// close: back to the app, nothing to report
		player.findViewById(R.id.button_close).performClick();
		assertTrue(player.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(player).getResultCode());
	}

	private static boolean fadedOut(View view) {
		Transformation end = new Transformation();
		view.getAnimation().getTransformation(view.getAnimation().getStartTime() + view.getAnimation().getDuration(), end);
		return end.getAlpha() == 0;
	}

	@Test
	public void resumesWhereTheServerOrTheLocalCacheSays() throws Exception {
		String entry = "/play/ep/stiri-marti", stream = SERVER + "/media/stiri-marti.mp4";
		GarneRioPlayer player = play(open(entry), 1800000);
		assertTrue(playsFrom(player, 0));
		barReady(player, 1800000);
		assertTrue(playsFrom(player, drag(player, 0.4f)));
		int saved = clock(player);
		close(player);
		// told to the server (whole seconds) and kept in the local cache under the stream's name (ms)
		JSONObject served = Common.jsonDictWithContentsOfURL(SERVER + entry);
		assertEquals(saved / 1000, served.optInt("startSec"), 1);
		JSONObject clocks = new JSONObject(player.getSharedPreferences("MDPlayerPreferences", 0).getString("clocksJSON", "{}"));
		assertEquals(saved, new ClockEntry(clocks.getJSONObject(stream)).getClockValue(), 1000);
		// the next play starts there
		assertTrue(playsFrom(play(open(entry), 1800000), saved / 1000 * 1000));
		end();
		// the server forgets it (as for another device): the local cache still knows
		Common.stringWithContentsOfURL(served.optString("announceSecOnStopUrl") + "?position=0");
		assertTrue(playsFrom(play(open(entry), 1800000), saved));
		end();
		// the next episode of a series (another stream: its ads are set up anew) starts where the server says
		String next = Common.jsonDictWithContentsOfURL(SERVER + "/play/ep/bucatarie-s1e3").optString("announceSecOnStopUrl");
		Common.stringWithContentsOfURL(next + "?position=300");
		player = play(open("/play/ep/bucatarie-s1e2").putExtra("useStationList", 2)
				.putExtra("stationLists", PlayerRun.get("/stations?type=2&show=bucataria-de-acasa")), 1920000);
		((ViewGroup) player.findViewById(R.id.series_episodes)).getChildAt(2).performClick();
		assertTrue(playsFrom(player, 300000));
	}

	@Test
	public void switchesHdAndQualities() throws Exception {
		// classic HD: a balancer entry starts on its low stream; HQ restarts it on the high one, where it was
		GarneRioPlayer player = play(open("/play/ep/bucatarie-s1e3"), 1920000);
		ToggleButton hq = (ToggleButton) player.findViewById(R.id.togglebutton_highdef);
		assertEquals(View.VISIBLE, hq.getVisibility());
		assertEquals(Tr.HQ.get(), hq.getText().toString());
		assertFalse(hq.isChecked());
		barReady(player, 1920000);
		assertTrue(playsFrom(player, drag(player, 0.5f)));
		int at = clock(player);
		hq.performClick();
		assertTrue(playsSource(player, SERVER + "/vod/_definst_/bucatarie-s1e3_hd.mp4/"));
		assertTrue(playsFrom(player, at));
		assertTrue(hq.isChecked());
		close(player);
		// the choice holds for the next video
		player = play(open("/play/ep/arena-s1e2"), 60000);
		assertTrue(source(player), source(player).contains("/arena-s1e2_hd.mp4/"));
		close(player);
		// qualities: the entry's default plays; the menu offers the others; a choice restarts and is kept
		player = play(open("/play/ep/bucatarie-s1e1"), 1800000);
		assertEquals(SERVER + "/vod/_definst_/bucatarie-s1e1_hd.mp4/playlist.m3u8", source(player));
		hq = (ToggleButton) player.findViewById(R.id.togglebutton_highdef);
		assertEquals("HD", hq.getText().toString());
		hq.performClick();
		ListView menu = (ListView) player.findViewById(R.id.video_quality_list_view);
		assertEquals(View.VISIBLE, menu.getVisibility());
		assertEquals(1, menu.getAdapter().getCount());
		View row = menu.getAdapter().getView(0, null, menu);
		assertEquals("SD", ((TextView) row).getText().toString());
		menu.performItemClick(row, 0, 0);
		assertTrue(playsSource(player, SERVER + "/vod/_definst_/bucatarie-s1e1_sd.mp4/playlist.m3u8"));
		assertEquals("SD", hq.getText().toString());
		assertEquals("SD", player.getSharedPreferences("MDPlayerPreferences", 0).getString("videoQualityTitle", null));
		// a null among the qualities: a quality without a title
		new QualityManager(player, hq, menu).setMultiChoiceMode(player, new JSONArray("[null, {\"title\": \"HD\"}]"), 0);
		assertEquals("", hq.getText().toString());
		assertEquals("HD", ((TextView) menu.getAdapter().getView(0, null, menu)).getText().toString());
	}

	@Test
	public void switchesWideScreen() throws Exception {
		GarneRioPlayer player = play(open("/play/live/tvr3"), 60000);
		TextView wide = (TextView) player.findViewById(R.id.togglebutton_widescreen);
		assertEquals(View.VISIBLE, wide.getVisibility());
		// a 4:3 video (as the MediaPlayer reports its size): shown at 4:3, then stretched to 16:9
		player.m_playerListener.onVideoSizeChanged(player.m_player, 640, 480);
		assertEquals("4:3", selected(wide));
		assertEquals(4 / 3.0, aspect(player.m_surface), 0.02);
		wide.performClick();
		assertEquals("16:9", selected(wide));
		assertEquals(16 / 9.0, aspect(player.m_surface), 0.02);
		wide.performClick();
		assertEquals(4 / 3.0, aspect(player.m_surface), 0.02);
		// a 16:9 video needs no switch
		player.m_playerListener.onVideoSizeChanged(player.m_player, 1280, 720);
		assertEquals(View.INVISIBLE, wide.getVisibility());
	}

	private static String selected(TextView toggle) {
		Spanned text = (Spanned) toggle.getText();
		StyleSpan bold = text.getSpans(0, text.length(), StyleSpan.class)[0];
		return text.subSequence(text.getSpanStart(bold), text.getSpanEnd(bold)).toString();
	}

	private static double aspect(View view) {
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		return lp.width / (double) lp.height;
	}

	@Test
	public void showsSeekPreviewThumbnails() throws Exception {
		// a cache file not yet written decodes to nothing, as on a device
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		GarneRioPlayer player = play(open("/play/ep/bucatarie-s1e3"), 1920000);
		barReady(player, 1920000);
		View tooltip = player.findViewById(R.id.seekbar_tooltip);
		touch(player.m_seekbar, MotionEvent.ACTION_DOWN, 0.05f);
		assertEquals(View.VISIBLE, tooltip.getVisibility());
		// the prefix's first atlas (frames of 5 s) comes and is kept in the app's files
		assertTrue(AppHost.idleUntil(() -> new File(player.getFilesDir(), "atlas0.jpg").exists(), 3000));
		touch(player.m_seekbar, MotionEvent.ACTION_MOVE, 0.07f);
		Bitmap frame = ((BitmapDrawable) tooltip.getBackground()).getBitmap();
		assertEquals(80, frame.getWidth());
		assertEquals(40, frame.getHeight());
		// the stand-in atlas marks frame n with a white bar (n + 1) * 80 / 100 pixels long
		int bar = ((int) Math.ceil(player.m_seekbar.getProgress() / 5000.0) + 1) * 80 / 100;
		assertEquals(0xffffffff, frame.getPixel(bar - 1, 38));
		assertNotEquals(0xffffffff, frame.getPixel(bar + 1, 38));
		touch(player.m_seekbar, MotionEvent.ACTION_UP, 0.07f);
		assertEquals(View.INVISIBLE, tooltip.getVisibility());
	}

	@Test
	public void reportsBeginAndEndOfPlay() throws Exception {
		GarneRioPlayer player = play(open("/play/ep/stiri-luni"), 60000);
		String label = "&el=" + SERVER + "/media/stiri-luni.mp4";
		assertTrue(hit("&cd=MediaPlayer : "));
		assertTrue(hit("&ea=Begin play, &ec=VOD, " + label + ","));
		assertFalse(hit("&ea=End play"));
		close(player);
		assertTrue(hit("&ea=End play, &ec=VOD, " + label + ","));
	}

	private static boolean hit(String part) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("EasyTracker")) {
			if (item.msg.contains(part)) {
				return true;
			}
		}
		return false;
	}
}
