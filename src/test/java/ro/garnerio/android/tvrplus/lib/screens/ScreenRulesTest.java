/*
 * Drives the whole app under Robolectric from its launcher screen and checks rules that hold
 * across screens. These are a banner with one ad view on each screen, one analytics screen view
 * per screen plus event hits read back from the log, and the fallback when a details URL fails or
 * a view type has no screen. It also covers the restriction dialog's texts and buttons, an empty
 * search, and how the filter and Live drawers react. Every test starts with Screens.launch, which
 * waits for the home screen. After each tap it waits with Screens.await or AppHost.idleUntil,
 * because screens fill in only after their data loads from the local test host.
 */
package ro.garnerio.android.tvrplus.lib.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RadioGroup;

import ro.garnerio.android.tvrplus.lib.AppHost;
import ro.garnerio.android.tvrplus.lib.MainActivity;
import ro.garnerio.android.tvrplus.lib.R;

/** Jobs 18 (banner ads) and 19 (analytics), and the rules and error paths the screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class ScreenRulesTest {

	/**
	 * Root of the local test host on AppHost's port; the URLs built on it reach pages the host
	 * answers, unlike the unanswered port used in the failure test.
	 */
	private static final String BASE = "http://127.0.0.1:" + AppHost.PORT;

	@Test
	public void bannerAdOnEachScreen() throws Exception {
		MainActivity activity = Screens.launch();
		// Home is checked before any menu tap, since launch already leaves it shown.
		assertNotNull(Screens.ad(Screens.screen(activity)));
		// Each pair is a menu entry and a text that proves its screen has loaded; ad() reads
		// whatever screen is shown, so it must run only after that wait.
		String[][] visits = { { "Live", "TVR 1" }, { "Emisiuni", "Arena sport" }, { "Recomandarea zilei", "Galerie foto" } };
		for (String[] visit : visits) {
			AppHost.tapMenu(activity, visit[0]);
			Screens.await(activity, BaseFragment.class, visit[1]);
			// The menu label is the assertion message, so a failure names the screen that lacks
			// its banner.
			assertNotNull(visit[0], Screens.ad(Screens.screen(activity)));
		}
	}

	@Test
	public void analyticsScreenViewsAndEvents() throws Exception {
		MainActivity activity = Screens.launch();
		AppHost.tapMenu(activity, "Live");
		Screens.await(activity, LiveFragment.class, "TVR 1");
		// Returning to Home reloads it; the count below expects that reload to add no second home
		// view.
		AppHost.tapMenu(activity, "Acasa");
		Screens.await(activity, HomeFragment.class, "In direct");
		AppHost.tapMenu(activity, "Recomandarea zilei");
		DetailsFragment details = Screens.await(activity, DetailsFragment.class, "Galerie foto");
		details.findViewById(R.id.twitter_share_button).performClick();
		// one view per screen (Home's reload sends none), with the server's tracking id and root
		for (String screen : List.of("home", "live", "details/istoria-in-culori")) {
			// The comma after the name keeps a screen from matching a longer path that starts with
			// it, so each screen must have exactly one view hit.
			assertEquals(screen, 1, Screens.hits().stream().filter(h -> h.contains("&cd=tvrplus-android/" + screen + ",")).count());
		}
		// Every hit logged so far, views and events alike, must carry this tracking id.
		assertTrue(Screens.hits().stream().allMatch(h -> h.contains("&tid=UA-00000000-1")));
		// The event value 2 matches the radio button id that the details tests see checked for the
		// Descriere tab.
		assertTrue(Screens.hit("&ec=Details", "&ea=select", "&el=Descriere", "&ev=2"));
		assertTrue(Screens.hit("&ec=ShareTwitter", "&ea=submit"));
	}

	@Test
	public void failedDataUrlAndUnknownScreen() throws Exception {
		MainActivity activity = Screens.launch();
		// a details URL that does not answer: an empty screen, only the archive tab, no ads
		activity.openNextView(6, "http://127.0.0.1:1/details/none");
		// Polls up to 10 s for both conditions; requiring a tab makes the checks below read the
		// screen after the failed load has been handled, not right after the switch.
		assertTrue(AppHost.idleUntil(() -> Screens.screen(activity) instanceof DetailsFragment
				&& ((RadioGroup) Screens.screen(activity).findViewById(R.id.segmented)).getChildCount() > 0, 10000));
		DetailsFragment details = (DetailsFragment) Screens.screen(activity);
		// The one tab label is the only text on the whole screen: no title, no description, no
		// other tab.
		assertEquals(List.of("Arhiva"), AppHost.texts(details.getView()));
		// The ad container is hidden outright, not just left without a banner.
		assertEquals(View.GONE, details.findViewById(R.id.adView).getVisibility());
		// a view type with no screen, or no URL: the error dialog
		for (int viewType : new int[] { 4, 6 }) {
			activity.openNextView(viewType, viewType == 4 ? BASE + "/page/about" : "");
			AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("Comunicarea cu serverul a esuat.", shadowOf(error).getMessage().toString());
			// Dismissed so the next pass and the final screen check start with no dialog open.
			error.dismiss();
		}
		// Identity, not type: neither failed open replaced the details screen that was already
		// shown.
		assertTrue(Screens.screen(activity) == details);
	}

	@Test
	public void restrictionRedirectAndDialogButtons() throws Exception {
		MainActivity activity = Screens.launch();
		// a redirect opens its item at once
		activity.openPlayerOrNextView(new JSONObject().put("restricted", 2)
				.put("redirectUrl", new JSONObject().put("viewType", 3).put("url", BASE + "/page/terms")));
		// A redirect goes straight to its target with no dialog; its view type 3 and page URL give
		// a WebInfoFragment.
		assertTrue(AppHost.idleUntil(() -> Screens.screen(activity) instanceof WebInfoFragment, 10000));
		assertTrue(Screens.hit("&ec=Restriction", "&ea=Redirect"));
		// no message and no buttons: the default text and OK
		activity.openPlayerOrNextView(new JSONObject().put("restricted", 2).put("playURL", BASE + "/play/live/tvr1"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Trebuie sa fiti autentificat pentru a vedea acest continut.", shadowOf(dialog).getMessage().toString());
		// With no buttons given, the dialog has only the neutral OK.
		assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
		// A restricted item does not start the player even when it has a play URL.
		assertNull(shadowOf(activity).getNextStartedActivity());
		// four buttons: the first three shown; one of view type 0 opens nothing, the others their screen
		JSONArray buttons = new JSONArray();
		// All four buttons share the recovery URL; only index 2 gets view type 0, and the fourth
		// exists to show that a button past the third is dropped.
		for (int i = 0; i < 4; i++) {
			buttons.put(new JSONObject().put("label", "b" + i).put("viewType", i == 2 ? 0 : 9).put("url", BASE + "/account/recover"));
		}
		activity.openPlayerOrNextView(new JSONObject().put("restricted", 2).put("msg", "m").put("restrictedButtons", buttons));
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Buttons fill the positive, neutral and negative slots in that order, so b3 has no slot.
		assertEquals(List.of("b0", "b1", "b2"), List.of(dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString(),
				dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString(), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString()));
		// b2, the view type 0 button, is tapped first, and the screen must stay the
		// WebInfoFragment the redirect opened.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppHost.idle();
		assertTrue(Screens.screen(activity) instanceof WebInfoFragment);
		// b0, of view type 9, is then expected to open the recovery screen.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(AppHost.idleUntil(() -> Screens.screen(activity) instanceof RecoverFragment, 10000));
	}

	@Test
	public void searchWithoutResults() throws Exception {
		MainActivity activity = Screens.launch();
		// Reuses SearchInfoTest's helper, which submits the query and waits for a title carrying
		// the result count.
		SearchFragment search = SearchInfoTest.search(activity, "zzz", "zzz - 0 rezultate");
		assertEquals(View.VISIBLE, search.findViewById(R.id.nothing_text).getVisibility());
		// The title is the only text on the screen.
		assertEquals(List.of("zzz - 0 rezultate"), AppHost.texts(search.getView()));
		// A count of 0 shows that no loading row follows an empty result, unlike the 100+1 of a
		// full page.
		assertEquals(0, ((AdapterView<?>) search.findViewById(R.id.grid)).getAdapter().getCount());
	}

	@Test
	public void filterChoiceUndoneAndLiveDrawerClosedByBack() throws Exception {
		MainActivity activity = Screens.launch();
		AppHost.tapMenu(activity, "Emisiuni");
		ShowListFragment shows = Screens.await(activity, ShowListFragment.class, "Arena sport");
		// Opens the right filter drawer; frames() then draws long enough for the slide to finish.
		shadowOf(activity).clickMenuItem(R.id.action_filter);
		Screens.frames(activity);
		AdapterView<?> filters = (AdapterView<?>) shows.findViewById(R.id.filter_list);
		// a second tap on the chosen item takes the choice back: closing changes nothing, no request
		Screens.tap(filters, "Copii");
		Screens.tap(filters, "Copii");
		// The filter item closes the drawer again; with the choice undone, no filter event must be
		// logged and the full list must stay.
		shadowOf(activity).clickMenuItem(R.id.action_filter);
		Screens.frames(activity);
		assertFalse(((DrawerLayout) shows.getView()).isDrawerOpen(Gravity.RIGHT));
		assertFalse(Screens.hit("&ec=ShowFilter"));
		assertTrue(Screens.shows(activity, "Arena sport"));

		// BACK on Live closes the channel-jump drawer, and asks nothing
		AppHost.tapMenu(activity, "Live");
		LiveFragment live = Screens.await(activity, LiveFragment.class, "TVR 1");
		// Menu item 0 on Live opens its right drawer.
		shadowOf(activity).clickMenuItem(0);
		Screens.frames(activity);
		assertTrue(((DrawerLayout) live.getView()).isDrawerOpen(Gravity.RIGHT));
		// BACK is delivered straight to the activity as a key-down event.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Screens.frames(activity);
		assertFalse(((DrawerLayout) live.getView()).isDrawerOpen(Gravity.RIGHT));
		// No dialog was shown at all, so BACK was taken by the drawer and raised no question.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
