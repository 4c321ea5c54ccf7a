// Stand-in for Google Analytics v3 (com.google.analytics.tracking.android.EasyTracker): nothing is sent
// anywhere. The tracker keeps the fields set on it and writes each hit it is sent, merged with those
// fields, to the log (tag "EasyTracker"), unless the app opted out.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class EasyTracker {
	private static final String TAG = "EasyTracker";
	private static EasyTracker s_instance;

	private final Context m_context;
	private final Map<String, String> m_fields = new TreeMap<String, String>();

	private EasyTracker(Context context) {
		m_context = context.getApplicationContext();
	}

	public static synchronized EasyTracker getInstance(Context context) {
		if (s_instance == null) {
			s_instance = new EasyTracker(context);
		}
		return s_instance;
	}

	public synchronized void set(String key, String value) {
		m_fields.put(key, value);
	}

	public synchronized void send(Map<String, String> params) {
		if (GoogleAnalytics.getInstance(m_context).m_appOptOut) {
			return;
		}
		Map<String, String> hit = new TreeMap<String, String>(m_fields);
		hit.putAll(params);
		Log.i(TAG, "hit " + hit);
	}

	public void activityStart(Activity activity) {
		Log.d(TAG, "activityStart " + activity.getClass().getSimpleName());
	}

	public void activityStop(Activity activity) {
		Log.d(TAG, "activityStop " + activity.getClass().getSimpleName());
	}
}
