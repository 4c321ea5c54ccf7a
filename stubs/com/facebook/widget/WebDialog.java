// Stand-in for the Facebook Android SDK 3.x (com.facebook.widget.WebDialog): there is no Facebook here.
// The feed dialog is a plain AlertDialog showing the link; its OK reports completion to the listener.
package com.facebook.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.Session;

public class WebDialog {
	private final Context m_context;
	private final String m_link;
	private final OnCompleteListener m_listener;

	private WebDialog(Context context, String link, OnCompleteListener listener) {
		m_context = context;
		m_link = link;
		m_listener = listener;
	}

	public void show() {
		new AlertDialog.Builder(m_context)
				.setTitle("Facebook")
				.setMessage(m_link)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (m_listener != null) {
							m_listener.onComplete(new Bundle(), null);
						}
					}
				})
				.show();
	}

	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	public static class FeedDialogBuilder {
		private final Context m_context;
		private final Bundle m_params;
		private OnCompleteListener m_listener;

		/**
		 * This stub never reads the session, so it need not be open, unlike the SDK, whose builder
		 * throws FacebookException for a session that is not open.
		 */
		public FeedDialogBuilder(Context context, Session session, Bundle params) {
			m_context = context;
			m_params = params;
		}

		public FeedDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
			m_listener = listener;
			return this;
		}

		public WebDialog build() {
			return new WebDialog(m_context, m_params.getString("link"), m_listener);
		}
	}
}
