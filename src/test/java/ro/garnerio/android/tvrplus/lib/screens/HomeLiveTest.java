/*
 * Checks the Home and Live screens of a launched MainActivity: the carousel's page dots, banner
 * and thumbnail taps, Live's paging, channel-jump drawer and indicators, and that each screen type
 * appears before a slow server answers. A started player is checked through the next activity the
 * shadow recorded, by its component and its playURL and useStationList extras. touch builds
 * gestures from MotionEvents timed off uptimeMillis and dispatches them to the view.
 */
package ro.garnerio.android.tvrplus.lib.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;

import ro.garnerio.android.commonlibrary.HorizontalListView;
import ro.garnerio.android.player.GarneRioPlayer;
import ro.garnerio.android.tvrplus.lib.AppHost;
import ro.garnerio.android.tvrplus.lib.MainActivity;
import ro.garnerio.android.tvrplus.lib.R;

/** Jobs 4 (Home) and 5 (Live). */
@RunWith(RobolectricTestRunner.class)
public class HomeLiveTest {

	@Test
	public void homeCarouselRowsAndTaps() throws Exception {
		MainActivity activity = Screens.launch();
		HomeFragment home = (HomeFragment) Screens.screen(activity);
		List<String> texts = AppHost.texts(home.getView());
		// the featured shows in the carousel, the category rows with their thumbnails
		assertTrue(texts.toString(), texts.containsAll(List.of("Dosarul secret", "In direct", "TVR 1", "TVR 2", "Ultimele episoade")));
		ViewGroup dots = (ViewGroup) home.findViewById(R.id.home_carousel_page_indicator_holder);
		// The carousel has four page dots, and the first one starts white.
		assertEquals(4, dots.getChildCount());
		assertEquals(0, whiteDot(dots));
		Gallery carousel = (Gallery) home.findViewById(R.id.cover_flow);
		// drawn before its next layout, with the selection one past the laid-out banners
		int selected = carousel.getSelectedItemPosition();
		carousel.setSelection(carousel.getFirstVisiblePosition() + carousel.getChildCount());
		// No assertion follows the draw: the test only needs it to finish without throwing.
		carousel.draw(new Canvas(Bitmap.createBitmap(carousel.getWidth(), carousel.getHeight(), Bitmap.Config.ARGB_8888)));
		// The position is two banners past the one saved before the probe, so once the looper
		// runs, dot index 2 is expected white.
		carousel.setSelection(selected + 2);
		AppHost.idle();
		assertEquals(2, whiteDot(dots));
		// The title view inside a banner has the id 1.
		assertEquals("Arena sport", ((TextView) carousel.getSelectedView().findViewById(1)).getText().toString());

		// a banner tap opens the show's details
		carousel.performItemClick(carousel.getSelectedView(), carousel.getSelectedItemPosition(), 0);
		Screens.await(activity, DetailsFragment.class, "Rezumatele etapei si invitati din lumea sportului.");
		// Back goes straight to onKeyDown, and home is fetched again because the Home shown
		// afterwards may be another fragment instance.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		home = Screens.await(activity, HomeFragment.class, "In direct");

		// a tap on a channel thumbnail of the first row starts the player on it
		ListView rows = (ListView) home.findViewById(R.id.category_list);
		HorizontalListView row = (HorizontalListView) rows.getChildAt(0).findViewById(R.id.thumbnail_list);
		View second = row.getChildAt(1);
		// A dx of 0 makes this a tap at the second thumbnail's horizontal centre, in the row's
		// coordinates.
		touch(row, second.getLeft() + second.getWidth() / 2f, 0);
		assertPlayer(activity, "/play/live/tvr2", 1);
	}

	@Test
	public void liveColumnsPagingJumpAndPlay() throws Exception {
		MainActivity activity = Screens.launch();
		AppHost.tapMenu(activity, "Live");
		LiveFragment live = Screens.await(activity, LiveFragment.class, "TVR 1");
		HorizontalListView columns = (HorizontalListView) live.findViewById(R.id.live_list);
		// The adapter holds four channel columns, and each column's last child is its programme
		// list.
		assertEquals(4, columns.getAdapter().getCount());
		ListView epg = epgOf(columns.getChildAt(0));
		assertTrue(epg.getAdapter().getCount() > 1);
		// The first programme item reads as "Acum", a HH:MM time, then text.
		assertTrue(String.valueOf(epg.getAdapter().getItem(0)).matches("Acum \\d\\d:\\d\\d .+"));
		View left = live.findViewById(R.id.live_left_indicator), right = live.findViewById(R.id.live_right_indicator);
		assertEquals(0, columns.getPageIndex());
		assertEquals(View.INVISIBLE, left.getVisibility());
		assertEquals(View.VISIBLE, right.getVisibility());

		// a swipe to the left shows the next channel, one per page
		touch(columns, columns.getWidth() * 0.9f, -columns.getWidth() * 0.7f);
		// The swipe starts at 90% of the width and moves 70% of the width leftwards, which turns
		// exactly one page.
		assertEquals(1, columns.getPageIndex());
		assertEquals(View.VISIBLE, left.getVisibility());
		assertTrue(Screens.shows(activity, "TVR 2"));

		// the action-bar button opens the channel-jump drawer; a logo there jumps to its channel
		DrawerLayout drawer = (DrawerLayout) live.getView();
		// The action bar's first menu item opens the right-hand drawer.
		shadowOf(activity).clickMenuItem(0);
		Screens.frames(activity);
		assertTrue(drawer.isDrawerOpen(Gravity.RIGHT));
		ListView logos = (ListView) live.findViewById(R.id.live_overlay_content_holder);
		assertEquals(4, logos.getAdapter().getCount());
		logos.getChildAt(3).performClick();
		Screens.frames(activity);
		assertFalse(drawer.isDrawerOpen(Gravity.RIGHT));
		// The fourth logo jumps to the last page, index 3, where the right indicator is hidden.
		assertEquals(3, columns.getPageIndex());
		assertEquals(View.INVISIBLE, right.getVisibility());

		// a tap on the channel's picture starts the player on it, with its station list
		for (int i = 0; i < columns.getChildCount(); i++) {
			View picture = ((ViewGroup) columns.getChildAt(i)).getChildAt(0);
			// The picture's tag is compared by identity with the adapter's fourth item, so only
			// that channel's picture is clicked.
			if (picture.getTag() == columns.getAdapter().getItem(3)) {
				picture.performClick();
			}
		}
		assertPlayer(activity, "/play/live/tvri", 1);
	}

	@Test
	public void screensShownWhileTheirDataComes() throws Exception {
		MainActivity activity = Screens.launch();
		for (Class<?> type : List.of(HomeFragment.class, LiveFragment.class, ShowListFragment.class, DetailsFragment.class)) {
			// Port 0 picks a free port, and the thread answers its single connection only after 3
			// s, setting answered just before it writes an empty JSON body.
			try (ServerSocket slow = new ServerSocket(0)) {
				AtomicBoolean answered = new AtomicBoolean();
				new Thread(() -> {
					try (Socket s = slow.accept()) {
						Thread.sleep(3000);
						answered.set(true);
						s.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n{}".getBytes());
					} catch (Exception e) {
					}
				}).start();
				// The view-type codes passed to createFromValues are 1, 2, 5 and 6 for the four
				// screen classes, in that order.
				int viewType = type == HomeFragment.class ? 1 : type == LiveFragment.class ? 2 : type == ShowListFragment.class ? 5 : 6;
				activity.getFragmentManager().beginTransaction().replace(R.id.main_content,
						BaseFragment.createFromValues(viewType, "http://127.0.0.1:" + slow.getLocalPort() + "/")).commit();
				// the screen shows before the server answers; its data then comes without items or ads
				assertTrue(type.getSimpleName(), AppHost.idleUntil(() -> type.isInstance(Screens.screen(activity)), 10000) && !answered.get());
				// An ad view that ends GONE shows the empty answer was handled.
				assertTrue(AppHost.idleUntil(() -> Screens.screen(activity).findViewById(R.id.adView).getVisibility() == View.GONE, 10000));
			}
		}
	}

	static void assertPlayer(MainActivity activity, String playPath, int useStationList) {
		// This reads the next started activity from the shadow's record, so each call checks a
		// different start.
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(GarneRioPlayer.class.getName(), started.getComponent().getClassName());
		assertEquals("http://127.0.0.1:" + AppHost.PORT + playPath, started.getStringExtra("playURL"));
		assertEquals(useStationList, started.getIntExtra("useStationList", -1));
	}

	/**
	 * Every dot must be white or gray, and at most one may be white; the method returns that dot's
	 * index, or -1 if none is white.
	 */
	private static int whiteDot(ViewGroup dots) {
		int white = -1;
		for (int i = 0; i < dots.getChildCount(); i++) {
			int color = ((TextView) dots.getChildAt(i)).getCurrentTextColor();
			assertTrue(color == Color.WHITE || color == Color.GRAY);
			if (color == Color.WHITE) {
				assertEquals(-1, white);
				white = i;
			}
		}
		return white;
	}

	private static ListView epgOf(View column) {
		ViewGroup g = (ViewGroup) column;
		return (ListView) g.getChildAt(g.getChildCount() - 1);
	}

	/** A finger put down at x and moved by dx (0: a tap), then lifted. */
	static void touch(View v, float x, float dx) {
		// The down event sits at t, the moves 40 ms apart, and the lift at t+200, all at the
		// view's mid-height.
		long t = SystemClock.uptimeMillis();
		float y = v.getHeight() / 2f;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// When dx is 0 there are no moves; otherwise four moves go in quarters, e.g. dx -70 gives
		// x-17.5, x-35, x-52.5 and x-70.
		for (int i = 1; i <= 4 && dx != 0; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40 * i, MotionEvent.ACTION_MOVE, x + dx * i / 4, y, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x + dx, y, 0));
		// Running the looper after the lift lets clicks and flings posted by the gesture take
		// effect.
		AppHost.idle();
	}
}
