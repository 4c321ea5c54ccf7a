// Stand-in for Google Play services (com.google.android.gms.common.api.GoogleApiClient), for the
// simulated cast device on this machine: connect() succeeds, reporting onConnected on the main looper
// to the registered connection callbacks; the device never refuses a connection, so the failure
// listeners are never called.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
	private final Handler m_handler = new Handler(Looper.getMainLooper());
	private final List<ConnectionCallbacks> m_connectionCallbacks = new ArrayList<ConnectionCallbacks>();
	private boolean m_isConnecting;
	private boolean m_isConnected;

	private GoogleApiClient() {
	}

	public void connect() {
		if (m_isConnected || m_isConnecting) {
			return;
		}
		m_isConnecting = true;
		m_handler.post(new Runnable() {
			@Override
			public void run() {
				if (m_isConnecting) {
					m_isConnecting = false;
					m_isConnected = true;
					for (ConnectionCallbacks callbacks : new ArrayList<ConnectionCallbacks>(m_connectionCallbacks)) {
						callbacks.onConnected(null);
					}
				}
			}
		});
	}

	public void disconnect() {
		m_isConnecting = false;
		m_isConnected = false;
	}

	public boolean isConnected() {
		return m_isConnected;
	}

	public boolean isConnecting() {
		return m_isConnecting;
	}

	/**
	 * A listener added after the client has connected gets no onConnected here; the real client
	 * calls it at once in that case.
	 */
	public void registerConnectionCallbacks(ConnectionCallbacks callbacks) {
		if (!m_connectionCallbacks.contains(callbacks)) {
			m_connectionCallbacks.add(callbacks);
		}
	}

	public void registerConnectionFailedListener(OnConnectionFailedListener listener) {
	}

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static final class Builder {
		private final GoogleApiClient m_client = new GoogleApiClient();

		public Builder(Context context) {
		}

		/**
		 * The API is dropped here; the real builder keeps it and refuses to build when none was
		 * added.
		 */
		public <O> Builder addApi(Api<O> api, O options) {
			return this;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
			m_client.registerConnectionCallbacks(callbacks);
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			return this;
		}

		public GoogleApiClient build() {
			return m_client;
		}
	}
}
