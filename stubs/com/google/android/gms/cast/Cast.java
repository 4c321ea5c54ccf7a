// Stand-in for Google Play services Cast (com.google.android.gms.cast.Cast) and its CastApi, for the
// simulated cast device on this machine. launchApplication succeeds on a connected client (starting the
// receiver app, or joining it if it runs and no relaunch is asked); the result comes on the main
// looper. The running app reports a fixed status text. No messages are exchanged: the media channel
// calls only accept their arguments, and the device never disconnects an app by itself.
package com.google.android.gms.cast;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.IOException;

public final class Cast {
	public static final Api<CastOptions> API = new Api<CastOptions>();
	public static final String EXTRA_APP_NO_LONGER_RUNNING = "com.google.android.gms.cast.EXTRA_APP_NO_LONGER_RUNNING";

	/** the receiver app running on the simulated device, or null */
	private static String s_runningAppId;

	private Cast() {
	}

	public static final class CastApi {

		private CastApi() {
		}

		public static PendingResult<ApplicationConnectionResult> launchApplication(GoogleApiClient client, String applicationId, LaunchOptions options) {
			final Status status;
			if (client.isConnected()) {
				if (s_runningAppId == null || options.m_relaunchIfRunning || !s_runningAppId.equals(applicationId)) {
					s_runningAppId = applicationId;
				}
				status = new Status(0);
			} else {
				status = new Status(1);
			}
			return new PendingResult<ApplicationConnectionResult>(new ApplicationConnectionResult() {
				@Override
				public Status getStatus() {
					return status;
				}
			});
		}

		public static String getApplicationStatus(GoogleApiClient client) {
			if (!client.isConnected()) {
				throw new IllegalStateException("not connected to the cast device");
			}
			return s_runningAppId == null ? "" : "Ready to cast";
		}

		public static void leaveApplication(GoogleApiClient client) {
			// Leaving keeps the receiver app running on the device.
		}

		public static void setMessageReceivedCallbacks(GoogleApiClient client, String namespace, MessageReceivedCallback callbacks) throws IOException {
		}

		public static void removeMessageReceivedCallbacks(GoogleApiClient client, String namespace) throws IOException {
		}
	}

	public interface ApplicationConnectionResult {
		Status getStatus();
	}

	public interface MessageReceivedCallback {
	}

	public abstract static class Listener {

		public void onApplicationStatusChanged() {
		}

		public void onApplicationDisconnected(int statusCode) {
		}
	}

	public static final class CastOptions {
		private final CastDevice m_castDevice;
		private final Listener m_listener;

		private CastOptions(CastDevice castDevice, Listener listener) {
			m_castDevice = castDevice;
			m_listener = listener;
		}

		public static Builder builder(CastDevice castDevice, Listener listener) {
			return new Builder(castDevice, listener);
		}

		public static final class Builder {
			private final CastDevice m_castDevice;
			private final Listener m_listener;

			private Builder(CastDevice castDevice, Listener listener) {
				m_castDevice = castDevice;
				m_listener = listener;
			}

			public CastOptions build() {
				return new CastOptions(m_castDevice, m_listener);
			}
		}
	}
}
