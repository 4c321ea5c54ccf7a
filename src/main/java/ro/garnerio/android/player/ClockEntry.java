package ro.garnerio.android.player;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry of the local resume-position cache (prefs MDPlayerPreferences / clocksJSON): the
 * position in milliseconds and when it was last changed, which picks the entry to evict.
 */
public class ClockEntry {

	private static final String KEY_CLOCK = "clock";
	private static final String KEY_CHANGED_TS = "changedTS";

	private int m_clockValue;
	private long m_lastChangedTS;

	/**
	 * A new position, changed now.
	 */
	public ClockEntry(int clockMillis) {
		m_clockValue = clockMillis;
		m_lastChangedTS = System.currentTimeMillis();
	}

	/**
	 * Restores an entry from the form toJSON wrote; missing values read as 0.
	 */
	public ClockEntry(JSONObject json) {
		m_clockValue = json.optInt(KEY_CLOCK);
		m_lastChangedTS = json.optLong(KEY_CHANGED_TS);
	}

	public JSONObject toJSON() throws JSONException {
		JSONObject json = new JSONObject();
		json.put(KEY_CLOCK, m_clockValue);
		json.put(KEY_CHANGED_TS, m_lastChangedTS);
		return json;
	}

	public int getClockValue() {
		return m_clockValue;
	}

	public long getLastChangedTS() {
		return m_lastChangedTS;
	}
}
