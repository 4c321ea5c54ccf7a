package ro.garnerio.android.commonlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ro.garnerio.android.commonlibrary.translations.Tr;

@RunWith(RobolectricTestRunner.class)
public class CommonLibraryTest {

	@Test
	public void translationsFallBackUntilLoadedAndEmptyValuesNeverHideTheFallback() throws Exception {
		Tr.loadFromJson(null);
		assertEquals("Accepta", Tr.ACCEPT.get());
		Tr.loadFromJson(new JSONObject("{\"accept\":\"Accept\",\"activ-packages\":\"\"}"));
		assertEquals("Accept", Tr.ACCEPT.toString());
		assertEquals("Abonamente active", Tr.ACTIVE_SUBSCRIPTIONS.get());
		Tr.loadFromJson(null);
		assertEquals("Accepta", Tr.ACCEPT.get());
	}

	@Test
	public void jsonAccessorsGiveEmptyValuesForMissingOrWrongTypes() throws Exception {
		JSONObject o = new JSONObject("{\"a\":{\"x\":1},\"b\":[1],\"c\":3}");
		assertEquals(1, JsonEX.getObject(o, "a").getInt("x"));
		assertEquals(0, JsonEX.getObject(o, "c").length());
		assertEquals(0, JsonEX.getArray(null, "b").length());
		assertEquals(1, JsonEX.getArray(o, "b").length());
		assertTrue(JsonEX.copy(o).has("c"));
	}
}
