// Stand-in for the Facebook Android SDK 3.x (com.facebook.UiLifecycleHelper): there is no Facebook here.
// When the activity is created, a session kept by an earlier start becomes the open active session.
// While the activity is resumed, the helper's callback is added to the active session, so the
// session's state changes reach it. No Facebook activity runs here, so no activity result and no
// dialog call is ever for it.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.widget.FacebookDialog;

public class UiLifecycleHelper {
	private final Activity m_activity;
	private final Session.StatusCallback m_callback;
	private Session m_session;

	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
		m_activity = activity;
		m_callback = callback;
	}

	public void onCreate(Bundle savedInstanceState) {
		if (Session.getActiveSession() == null) {
			Session.setActiveSession(Session.restore(m_activity));
		}
	}

	public void onResume() {
		m_session = Session.getActiveSession();
		if (m_session != null && m_callback != null) {
			m_session.addCallback(m_callback);
		}
	}

	public void onPause() {
		if (m_session != null && m_callback != null) {
			m_session.removeCallback(m_callback);
		}
		m_session = null;
	}

	public void onDestroy() {
		onPause();
	}

	public void onSaveInstanceState(Bundle outState) {
		// Nothing to save: the session keeps its token itself.
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data, FacebookDialog.Callback facebookDialogCallback) {
		// No Facebook activity runs here, so no result is for the helper.
	}

	public void trackPendingDialogCall(FacebookDialog.PendingCall pendingCall) {
		// No Facebook app answers here, so the call never completes.
	}
}
