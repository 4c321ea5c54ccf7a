// Stand-in for the Facebook Android SDK 3.x (com.facebook.Session): there is no Facebook here.
// openForRead opens the session at once with a token made on this machine and the permissions asked
// for; each state change is reported, on the main looper, to the callbacks the session holds (the
// open request's and those UiLifecycleHelper adds). As on a device, the token and permissions are kept
// between starts, in a private preferences file of the app, until closeAndClearTokenInformation.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

public class Session {
	private static Session s_activeSession;

	private final Handler m_handler = new Handler(Looper.getMainLooper());
	private final List<StatusCallback> m_callbacks = new ArrayList<StatusCallback>();
	private SessionState m_state = SessionState.CREATED;
	private String m_accessToken;
	private List<String> m_permissions = Collections.emptyList();
	private final SharedPreferences m_cache;

	public Session(Context context) {
		m_cache = context.getApplicationContext().getSharedPreferences("com.facebook.Session", Context.MODE_PRIVATE);
	}

	/** The session that an earlier start opened and kept, open again; null when none is kept. */
	static Session restore(Context context) {
		Session session = new Session(context);
		session.m_accessToken = session.m_cache.getString("token", null);
		if (session.m_accessToken == null) {
			return null;
		}
		session.m_permissions = Collections.unmodifiableList(new ArrayList<String>(
				session.m_cache.getStringSet("permissions", Collections.<String>emptySet())));
		session.m_state = SessionState.OPENED;
		return session;
	}

	public static Session getActiveSession() {
		return s_activeSession;
	}

	public static void setActiveSession(Session session) {
		s_activeSession = session;
	}

	public boolean isOpened() {
		return m_state.isOpened();
	}

	public boolean isClosed() {
		return m_state.isClosed();
	}

	public SessionState getState() {
		return m_state;
	}

	public String getAccessToken() {
		return m_accessToken;
	}

	public List<String> getPermissions() {
		return m_permissions;
	}

	public void openForRead(OpenRequest request) {
		if (request.m_callback != null) {
			addCallback(request.m_callback);
		}
		m_accessToken = "local-" + UUID.randomUUID().toString();
		m_permissions = Collections.unmodifiableList(new ArrayList<String>(request.m_permissions));
		m_cache.edit().putString("token", m_accessToken).putStringSet("permissions", new HashSet<String>(m_permissions)).apply();
		changeState(SessionState.OPENED);
	}

	public void closeAndClearTokenInformation() {
		m_accessToken = null;
		m_permissions = Collections.emptyList();
		m_cache.edit().clear().apply();
		if (m_state != SessionState.CLOSED) {
			changeState(SessionState.CLOSED);
		}
	}

	void addCallback(StatusCallback callback) {
		if (!m_callbacks.contains(callback)) {
			m_callbacks.add(callback);
		}
	}

	void removeCallback(StatusCallback callback) {
		m_callbacks.remove(callback);
	}

	private void changeState(final SessionState state) {
		m_state = state;
		final List<StatusCallback> callbacks = new ArrayList<StatusCallback>(m_callbacks);
		m_handler.post(new Runnable() {
			@Override
			public void run() {
				for (StatusCallback callback : callbacks) {
					callback.call(Session.this, state, null);
				}
			}
		});
	}

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class OpenRequest {
		private List<String> m_permissions = Collections.emptyList();
		private StatusCallback m_callback;

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setPermissions(String... permissions) {
			m_permissions = Arrays.asList(permissions);
			return this;
		}

		public OpenRequest setCallback(StatusCallback callback) {
			m_callback = callback;
			return this;
		}
	}
}
