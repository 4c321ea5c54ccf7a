/*
 * Drives the shows list, a show's details screen and its photo gallery through the running app.
 * Each test opens its screen from the menu or with openNextView, then waits for a text that proves
 * the data loaded before reading any view. Drawers, tabs and the pager change only after
 * Screens.frames has drawn enough frames. One test turns the static phone flag off to check label
 * shrinking under doubled font scale and restores process state in finally. The gallery test finds
 * the current page by recording the circles the indicator draws.
 */
package ro.garnerio.android.tvrplus.lib.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SearchView;
import android.widget.TextView;

import ro.garnerio.android.tvrplus.lib.AppHost;
import ro.garnerio.android.tvrplus.lib.MainActivity;
import ro.garnerio.android.tvrplus.lib.R;
import ro.garnerio.android.tvrplus.lib.TVRPlusGlobal;

/** Jobs 6 (shows list), 7 (details) and 8 (photo gallery). */
@RunWith(RobolectricTestRunner.class)
public class ShowsDetailsTest {

	/**
	 * Root of the local test host; the expected share links and details URLs are built on it.
	 */
	private static final String BASE = "http://127.0.0.1:" + AppHost.PORT;

	@Test
	@Config(fontScale = 2) // text scaled up; the dp sizes as in the other tests
	public void tabletLabelsWithScaledText() throws Exception {
		// Fresh process state, so the statics read below come from this launch and not from an
		// earlier test.
		AppHost.newProcess();
		MainActivity activity = Screens.launch();
		assertEquals(3, DetailsFragment.s_galleryItemsPerRow); // the class set up as the phone build
		// small is the 12 sp floor in pixels using the app's own scale; normal is a plain
		// TextView's default size under font scale 2.
		float small = 12 * TVRPlusGlobal.s_spScale, normal = new TextView(activity).getTextSize();
		TVRPlusGlobal.s_isPhone = false; // as the tablet build: labels shrink from their own size toward 12 sp
		// The finally block resets process state, so the tablet flag set above cannot leak into
		// later tests.
		try {
			// A home thumbnail holder built outside any list, reduced with 2, checked below next
			// to the details title.
			BaseFragment.ThumbnailHolder h = BaseFragment.ThumbnailHolder.createForThumbnail(activity.getLayoutInflater().inflate(R.layout.item_home_thumbnail, null));
			h.reduceLabel(2);
			activity.openNextView(6, BASE + "/details/istoria-in-culori");
			TextView title = (TextView) Screens.await(activity, DetailsFragment.class, "Istoria in culori").findViewById(R.id.info_text);
			// Polled because the title's size changes only after the details screen has loaded.
			assertTrue(AppHost.idleUntil(() -> title.getTextSize() != normal, 10000));
			for (TextView label : List.of(h.infoText, title)) {
				// Each label must end at or above the 12 sp floor and below the default, so it
				// shrank without passing the floor.
				assertTrue(label.getTextSize() + " of " + normal, label.getTextSize() >= small && label.getTextSize() < normal);
			}
		} finally {
			AppHost.newProcess();
		}
	}

	@Test
	public void showsGridIndexAndFilter() throws Exception {
		MainActivity activity = Screens.launch();
		AppHost.tapMenu(activity, "Emisiuni");
		ShowListFragment shows = Screens.await(activity, ShowListFragment.class, "Arena sport");
		AdapterView<?> grid = (AdapterView<?>) shows.findViewById(R.id.data_view);
		ListView index = (ListView) shows.findViewById(R.id.data_index);
		// the grid under its section headers, and the index of the sections
		assertTrue(AppHost.texts(grid).containsAll(List.of("A", "Arena sport", "Atelierul copiilor", "B", "Bucataria de acasa")));
		// Only letters that begin at least one show appear in the index.
		assertEquals(List.of("A", "B", "D", "I", "J", "S", "T"), AppHost.texts(index));
		// Serile teatrului is off screen until the index jumps to its section.
		assertFalse(AppHost.texts(grid).contains("Serile teatrului"));
		Screens.tap(index, "S");
		Screens.frames(activity);
		assertTrue(AppHost.texts(grid).toString(), AppHost.texts(grid).containsAll(List.of("S", "Serile teatrului")));

		// the filter drawer: a genre and a search text, posted to the server; the grid refilled
		DrawerLayout drawer = (DrawerLayout) shows.getView();
		shadowOf(activity).clickMenuItem(R.id.action_filter);
		Screens.frames(activity);
		assertTrue(drawer.isDrawerOpen(Gravity.RIGHT));
		AdapterView<?> filters = (AdapterView<?>) shows.findViewById(R.id.filter_list);
		assertTrue(AppHost.texts(filters).containsAll(List.of("Gen", "Copii", "Documentar")));
		// The genre is picked first; submitting the text then closes the drawer and sends both
		// choices.
		Screens.tap(filters, "Documentar");
		((SearchView) shows.findViewById(R.id.filter_search_field)).setQuery("de", true);
		Screens.frames(activity);
		assertFalse(drawer.isDrawerOpen(Gravity.RIGHT));
		// The shorter index is the sign that the filtered list has arrived.
		assertTrue(AppHost.idleUntil(() -> AppHost.texts(index).equals(List.of("D", "I")), 10000));
		Screens.frames(activity);
		List<String> texts = AppHost.texts(grid);
		assertTrue(texts.toString(), texts.containsAll(List.of("Dosarul secret", "Istoria in culori")));
		// Bucataria de acasa contains the text, so its absence shows the genre also applies;
		// Drumuri romanesti lacks the text.
		assertFalse(texts.contains("Drumuri romanesti") || texts.contains("Bucataria de acasa"));

		// a thumbnail opens its show
		Screens.tap(grid, "Istoria in culori");
		Screens.await(activity, DetailsFragment.class, "Imagini de arhiva restaurate si colorizate.");
	}

	@Test
	public void detailsHeaderTabsPlayAndShare() throws Exception {
		MainActivity activity = Screens.launch();
		AppHost.tapMenu(activity, "Recomandarea zilei");
		DetailsFragment details = Screens.await(activity, DetailsFragment.class, "Imagini de arhiva restaurate si colorizate.");
		List<String> texts = AppHost.texts(details.getView());
		// the header: title (and over the picture), short description; the tabs, Descriere chosen
		assertEquals(2, texts.stream().filter("Istoria in culori"::equals).count());
		RadioGroup tabs = (RadioGroup) details.findViewById(R.id.segmented);
		assertEquals(List.of("Arhiva", "Descriere", "Galerie foto"), AppHost.texts(tabs));
		// Radio ids follow tab order starting at 1, so id 2 is Descriere, the middle tab.
		assertEquals(2, tabs.getCheckedRadioButtonId());
		ViewGroup bottom = (ViewGroup) details.findViewById(R.id.bottom_container);
		assertTrue(AppHost.texts(bottom).contains("Filme de arhiva restaurate cadru cu cadru spun povestea secolului trecut."));
		((RadioButton) tabs.getChildAt(0)).performClick();
		Screens.frames(activity);
		// The archive tab lists season headers and episode titles in the bottom container.
		assertTrue(AppHost.texts(bottom).toString(), AppHost.texts(bottom).containsAll(List.of("Sezonul 2", "Satul de altadata", "Primele transmisiuni")));
		((RadioButton) tabs.getChildAt(2)).performClick();
		Screens.frames(activity);
		// The gallery tab puts an adapter view of six photos first in the bottom container.
		assertEquals(6, ((AdapterView<?>) bottom.getChildAt(0)).getAdapter().getCount());

		// play: the newest episode
		details.findViewById(R.id.play_button).performClick();
		HomeLiveTest.assertPlayer(activity, "/play/ep/istoria-s2e2", 0);
		// Twitter: its share link viewed; mail: the link sent through the chooser
		details.findViewById(R.id.twitter_share_button).performClick();
		// The share button starts a VIEW intent on the share link with a via parameter.
		Intent twitter = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, twitter.getAction());
		assertEquals(BASE + "/share/istoria-in-culori?via=twitter", twitter.getDataString());
		details.findViewById(R.id.mail_share_button).performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		// The chooser wraps the send intent in EXTRA_INTENT; the link goes as its text.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Trimite link: TVR+ Istoria in culori", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(BASE + "/share/istoria-in-culori", mail.getStringExtra(Intent.EXTRA_TEXT));
		// Facebook: the feed dialog with the link, the button given back
		View facebook = details.findViewById(R.id.facebook_share_button);
		facebook.performClick();
		AppHost.idle();
		// The feed is an alert dialog titled with the service name, with the share link as its
		// message.
		AlertDialog feed = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Facebook", shadowOf(feed).getTitle().toString());
		assertEquals(BASE + "/share/istoria-in-culori", shadowOf(feed).getMessage().toString());
		// The button is enabled again once the dialog is up, so it can share a second time.
		assertTrue(facebook.isEnabled());
	}

	@Test
	public void galleryPagerWithIndicator() throws Exception {
		MainActivity activity = Screens.launch();
		AppHost.tapMenu(activity, "Recomandarea zilei");
		DetailsFragment details = Screens.await(activity, DetailsFragment.class, "Galerie foto");
		((RadioButton) details.findViewById(R.id.segmented).findViewById(3)).performClick();
		Screens.frames(activity);
		AdapterView<?> thumbnails = (AdapterView<?>) ((ViewGroup) details.findViewById(R.id.bottom_container)).getChildAt(0);
		// Taps the third thumbnail, position 2; the gallery must open on that same page.
		thumbnails.performItemClick(thumbnails.getChildAt(2), 2, 2);
		assertTrue(AppHost.idleUntil(() -> Screens.screen(activity) instanceof GalleryFragment, 10000));
		Screens.frames(activity);
		GalleryFragment gallery = (GalleryFragment) Screens.screen(activity);
		ViewPager pager = (ViewPager) gallery.findViewById(R.id.pager);
		assertEquals(6, pager.getAdapter().getCount());
		assertEquals(2, pager.getCurrentItem());
		// Pager pages carry their position as id, so id 2 finds the current page's image; this
		// waits until it has loaded.
		assertTrue(AppHost.idleUntil(() -> ((ImageView) pager.findViewById(2)).getDrawable() != null, 10000));
		View indicator = gallery.findViewById(R.id.indicator);
		assertEquals(2, filled(indicator, 6));
		// false means no smooth scroll, so the current item changes at once.
		pager.setCurrentItem(4, false);
		AppHost.idle();
		assertEquals(4, filled(indicator, 6));
		// The gallery shows its own banner.
		assertNotNull(Screens.ad(gallery));
	}

	/** Draws the circle indicator: the page whose circle is filled (one outlined circle per page). */
	private static int filled(View indicator, int pages) {
		// A canvas the size of the laid-out indicator; the shadow canvas records each circle drawn
		// onto it.
		Canvas canvas = new Canvas(Bitmap.createBitmap(indicator.getWidth(), indicator.getHeight(), Bitmap.Config.ARGB_8888));
		indicator.draw(canvas);
		ShadowCanvas drawn = shadowOf(canvas);
		List<Float> outlined = new ArrayList<Float>();
		// Stays -1 when no filled circle is drawn, and the result is then -1 as well.
		float fill = -1;
		for (int i = 0; i < drawn.getCirclePaintHistoryCount(); i++) {
			ShadowCanvas.CirclePaintHistoryEvent circle = drawn.getDrawnCircle(i);
			// Circles are told apart only by paint style: the fill marks the current page, every
			// other circle is an outline.
			if (circle.paint.getStyle() == Paint.Style.FILL) {
				fill = circle.centerX;
			} else {
				outlined.add(circle.centerX);
			}
		}
		// Exactly one outline per page must be drawn.
		assertEquals(pages, outlined.size());
		// The filled circle shares its x with the outline of its page, so its index among
		// outlines, in drawing order, is the page; for example fill at the third outline's x gives
		// 2.
		return outlined.indexOf(fill);
	}
}
