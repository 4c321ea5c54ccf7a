/*
 * Exercises search from the main search field, the about page in a web view, and what happens when
 * a found item is opened: playback, a preview that the player ends with result 2, and the
 * restriction dialog for an item meant for logged-in users. Before each test, loggedOut resets
 * process state, so restriction checks see a logged-out user and no earlier player state. The
 * static search helper submits a query and waits for the results title; ScreenRulesTest reuses it.
 */
package ro.garnerio.android.tvrplus.lib.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.SearchView;

import ro.garnerio.android.commonlibrary.common.Common;
import ro.garnerio.android.player.GarneRioPlayer;
import ro.garnerio.android.tvrplus.lib.AppHost;
import ro.garnerio.android.tvrplus.lib.MainActivity;
import ro.garnerio.android.tvrplus.lib.R;

/** Jobs 9 (search), 10 (web info page) and 11 (opening an item: restriction, player, next screen). */
@RunWith(RobolectricTestRunner.class)
public class SearchInfoTest {

	@Before
	public void loggedOut() throws Exception {
		// A fresh process state for each test, so no login or static value carries over from
		// another test.
		AppHost.newProcess();
	}

	/**
	 * Submits the query, runs frames so the left drawer can finish closing, checks that it is
	 * closed, then waits for a SearchFragment with the given title; since the title holds the
	 * count, the wait also proves the results arrived.
	 */
	static SearchFragment search(MainActivity activity, String query, String title) {
		((SearchView) activity.findViewById(R.id.search_field)).setQuery(query, true);
		Screens.frames(activity);
		assertTrue(!((DrawerLayout) activity.findViewById(R.id.root_view)).isDrawerOpen(Gravity.LEFT));
		return Screens.await(activity, SearchFragment.class, title);
	}

	@Test
	public void searchResultsAndNextPage() throws Exception {
		MainActivity activity = Screens.launch();
		SearchFragment search = search(activity, "telejurnal", "telejurnal - 100+ rezultate");
		GridView grid = (GridView) search.findViewById(R.id.grid);
		assertTrue(Screens.shows(activity, "Telejurnal"));
		// 100 results plus the pending row that asks for the next page.
		assertEquals(100 + 1, grid.getAdapter().getCount());
		// the list's end reached: its pending row asks for the next page
		grid.setSelection(100);
		Screens.await(activity, SearchFragment.class, "telejurnal - 121 rezultate");
		// 121 rows, all results, means no pending row follows the second page.
		assertEquals(121, grid.getAdapter().getCount());
		// Scrolls to the last result so its row exists among the grid's children, which tap()
		// searches.
		grid.setSelection(120);
		Screens.frames(activity);
		Screens.tap(grid, "Telejurnal 30.06.2015");
		HomeLiveTest.assertPlayer(activity, "/play/ep/telejurnal-2015-06-30", 0);
	}

	@Test
	public void newSearchFromAResultsDetails() throws Exception {
		MainActivity activity = Screens.launch();
		SearchFragment search = search(activity, "dosar", "dosar - 1 rezultate");
		Screens.tap((GridView) search.findViewById(R.id.grid), "Dosarul secret");
		Screens.await(activity, DetailsFragment.class, "Anchete jurnalistice despre cazuri uitate.");
		search = search(activity, "bucataria", "bucataria - 1 rezultate");
		assertTrue(Screens.shows(activity, "Bucataria de acasa"));
	}

	@Test
	public void webInfoPage() throws Exception {
		MainActivity activity = Screens.launch();
		AppHost.tapMenu(activity, "Despre");
		// the HTML as it is, not as a data URL's text where '#' and '%' would be URL syntax
		ShadowWebView.LoadDataWithBaseURL[] page = new ShadowWebView.LoadDataWithBaseURL[1];
		// The one-slot array carries the load out of the polling lambda, which cannot assign a
		// local variable.
		assertTrue(AppHost.idleUntil(() -> Screens.screen(activity) instanceof WebInfoFragment
				&& (page[0] = shadowOf((WebView) Screens.screen(activity).getView()).getLastLoadDataWithBaseURL()) != null, 10000));
		// The loaded data is the failure message, so a mismatch prints the HTML that was given.
		assertTrue(page[0].data, page[0].data.contains("<h2>Despre TVR+</h2><p>TVR+ aduce pe telefon"));
		assertEquals("text/html utf-8", page[0].mimeType + " " + page[0].encoding);
	}

	@Test
	public void restrictedItemDialogAndPlayerResult2() throws Exception {
		MainActivity activity = Screens.launch();
		// a preview episode plays; the player ends it with result 2: the dialog of what it played
		SearchFragment search = search(activity, "transalpina", "transalpina - 1 rezultate");
		Screens.tap((GridView) search.findViewById(R.id.grid), "Transalpina");
		HomeLiveTest.assertPlayer(activity, "/play/ep/drumuri-s1e1", 0);
		// The intent that was started for a result is the one answered below.
		Intent player = shadowOf(activity).getNextStartedActivityForResult().intent;
		// The player's static played item is set before result 2 comes back; the dialog is built
		// from it.
		GarneRioPlayer.g_playedJson = Common.jsonDictWithContentsOfURL(player.getStringExtra("playURL"));
		shadowOf(activity).receiveResult(player, 2, null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Previzualizarea s-a incheiat. Autentificati-va pentru a vedea tot episodul.", shadowOf(dialog).getMessage().toString());
		assertEquals("Autentificare", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		// The played item is cleared once its dialog has been shown.
		assertNull(GarneRioPlayer.g_playedJson);

		// a members-only episode, logged out: the dialog with the server's message and buttons
		search = search(activity, "jocul ielelor", "jocul ielelor - 1 rezultate");
		Screens.tap((GridView) search.findViewById(R.id.grid), "Jocul ielelor");
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Acest continut este disponibil doar utilizatorilor autentificati.", shadowOf(dialog).getMessage().toString());
		assertEquals("Cont nou", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
		// No activity was started: the item does not play while logged out.
		assertNull(shadowOf(activity).getNextStartedActivity());
		// The positive Autentificare button opens login and logs a clicked event named after the
		// button.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.await(activity, LoginFragment.class, "Pastreaza-ma logat");
		assertTrue(Screens.hit("&ec=Restriction", "&ea=clicked", "&el=Autentificare"));
	}
}
