/*
 * Keeps one shared receiver for AudioManager.ACTION_AUDIO_BECOMING_NOISY, which is sent when audio
 * output is about to leave headphones. onStart registers it with the given context and listener,
 * and onStop unregisters it and clears both.
 */
package ro.garnerio.android.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

public class HeadphonesOffDetector extends BroadcastReceiver {
	private OnHeadphonesOffListener m_listener;
	private Context m_context;
	
	private static HeadphonesOffDetector s_instance;

	private HeadphonesOffDetector() {}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
			if (m_listener != null)
				m_listener.onHeadphonesOff();
		}
	}

	public static void onStart(Context context, OnHeadphonesOffListener listener) {
		if (s_instance == null)
			s_instance = new HeadphonesOffDetector();
	
		// Removing the earlier registration keeps the single instance from being registered twice
		// when onStart is repeated.
		if (s_instance.m_context != null)
			s_instance.m_context.unregisterReceiver(s_instance);

		s_instance.m_listener = listener;
		s_instance.m_context = context;

		s_instance.m_context.registerReceiver(s_instance, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
	}

	public static void onStop() {
		if (s_instance != null ) {
			if (s_instance.m_context != null)
				s_instance.m_context.unregisterReceiver(s_instance);
			// Clearing m_context makes a repeated onStop do nothing.
			s_instance.m_context = null;
			s_instance.m_listener = null;
		}
	}

	public interface OnHeadphonesOffListener {
		void onHeadphonesOff();
	}
}
