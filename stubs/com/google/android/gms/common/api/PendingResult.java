// Stand-in for Google Play services (com.google.android.gms.common.api.PendingResult): the simulated
// cast device answers each call at once; the result goes to the callback set on it (null: nobody
// waits) on the main looper.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R> {
	private final Handler m_handler = new Handler(Looper.getMainLooper());
	private final R m_result;

	public PendingResult(R result) {
		m_result = result;
	}

	public void setResultCallback(final ResultCallback<R> callback) {
		if (callback != null) {
			m_handler.post(new Runnable() {
				@Override
				public void run() {
					callback.onResult(m_result);
				}
			});
		}
	}
}
