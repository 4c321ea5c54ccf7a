/*
 * Robolectric tests for the Tr translations, the left-menu list adapter and the JsonEX accessors.
 * Tr keeps its loaded values between calls, so the first test loads null again at the end to leave
 * the fallbacks in place for later reads.
 */
package ro.garnerio.android.commonlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.view.View;

import ro.garnerio.android.commonlibrary.translations.Tr;

@RunWith(RobolectricTestRunner.class)
public class CommonLibraryTest {

	@Test
	public void translationsFallBackUntilLoadedAndEmptyValuesNeverHideTheFallback() throws Exception {
		// With nothing loaded, ACCEPT reads as its fallback text.
		Tr.loadFromJson(null);
		assertEquals("Accepta", Tr.ACCEPT.get());
		// Accept gets the loaded value, while the empty value for activ-packages must not hide the
		// fallback of ACTIVE_SUBSCRIPTIONS.
		Tr.loadFromJson(new JSONObject("{\"accept\":\"Accept\",\"activ-packages\":\"\"}"));
		assertEquals("Accept", Tr.ACCEPT.toString());
		assertEquals("Abonamente active", Tr.ACTIVE_SUBSCRIPTIONS.get());
		Tr.loadFromJson(null);
		assertEquals("Accepta", Tr.ACCEPT.get());
	}

	@Test
	public void leftMenuRowsKeepTheirPlaceAndTheirOwnTap() {
		// A one-slot array lets the local class set the flag from onClick.
		boolean[] tapped = {false};
		class Tappable extends ITItem implements View.OnClickListener {
			public void onClick(View v) {
				tapped[0] = true;
			}
		}
		ITItem hidden = new ITItem(0, "hidden", 0, false), nested = new ITItem(0, "nested", 0, true);
		hidden.isVisible = false;
		ITListViewAdapter adapter = new ITListViewAdapter(RuntimeEnvironment.getApplication(),
				android.R.layout.simple_list_item_1, new ArrayList<ITItem>(), true, 0);
		// Position 1 holds nested only if the invisible row is left out of the positions.
		adapter.addAll(List.of(new Tappable(), hidden, nested, new ITItem(0, "last", 0, false)));
		// collapsed and expanded again, the nested row comes back under its parent
		adapter.refreshAccountData(true, 0, "");
		adapter.toggleLeftMenuExpandedState();
		adapter.toggleLeftMenuExpandedState();
		assertEquals(nested, adapter.getItem(1));
		// a row recycled for a plain item drops the tap of the item it showed before
		View row = adapter.getView(0, null, null);
		adapter.getView(2, row, null).performClick();
		assertFalse(tapped[0]);
	}

	@Test
	public void jsonAccessorsGiveEmptyValuesForMissingOrWrongTypes() throws Exception {
		JSONObject o = new JSONObject("{\"a\":{\"x\":1},\"b\":[1],\"c\":3}");
		assertEquals(1, JsonEX.getObject(o, "a").getInt("x"));
		// A number under the key gives an empty object instead of failing.
		assertEquals(0, JsonEX.getObject(o, "c").length());
		// A null object gives an empty array.
		assertEquals(0, JsonEX.getArray(null, "b").length());
		assertEquals(1, JsonEX.getArray(o, "b").length());
		assertTrue(JsonEX.copy(o).has("c"));
	}
}
