// Stand-in for Google Play services Cast (com.google.android.gms.cast.RemoteMediaPlayer), for the
// simulated cast device on this machine: no media plays; the player keeps the loaded MediaInfo and the
// play/pause, position, volume and text-track state in memory. A command on a connected client (and,
// but for load and requestStatus, with media loaded) changes that state, reports onStatusUpdated on the
// main looper and answers success; otherwise it answers failure and changes nothing. Like a receiver,
// the device reads the media it loads to learn its duration (an HLS VOD playlist: the sum of its
// #EXTINF durations) and reports it in a further status update; live media has none.
package com.google.android.gms.cast;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class RemoteMediaPlayer implements Cast.MessageReceivedCallback {
	private final Handler m_handler = new Handler(Looper.getMainLooper());
	private OnStatusUpdatedListener m_onStatusUpdatedListener;
	private MediaStatus m_mediaStatus;

	public String getNamespace() {
		return "urn:x-cast:com.google.cast.media";
	}

	public void setOnStatusUpdatedListener(OnStatusUpdatedListener listener) {
		m_onStatusUpdatedListener = listener;
	}

	public MediaStatus getMediaStatus() {
		return m_mediaStatus;
	}

	public PendingResult<MediaChannelResult> load(GoogleApiClient client, MediaInfo mediaInfo, boolean autoplay) {
		return load(client, mediaInfo, autoplay, 0);
	}

	public PendingResult<MediaChannelResult> load(GoogleApiClient client, MediaInfo mediaInfo, boolean autoplay, long playPosition) {
		if (!client.isConnected()) {
			return answer(false);
		}
		m_mediaStatus = new MediaStatus(mediaInfo,
				autoplay ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED, playPosition);
		if (mediaInfo.m_streamType != MediaInfo.STREAM_TYPE_LIVE) {
			readDuration(mediaInfo);
		}
		return answer(true);
	}

	/** Reads the media in the background; a duration found is set and reported on the main looper. */
	private void readDuration(final MediaInfo mediaInfo) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				double seconds = 0;
				boolean ended = false;
				try (BufferedReader in = new BufferedReader(new InputStreamReader(
						new URL(mediaInfo.m_contentId).openStream(), StandardCharsets.UTF_8))) {
					for (String line; (line = in.readLine()) != null; ) {
						if (line.startsWith("#EXTINF:")) {
							seconds += Double.parseDouble(line.substring(8).split(",")[0].trim());
						}
						ended |= line.startsWith("#EXT-X-ENDLIST");
					}
				} catch (Exception e) {
					return; // media it cannot read has no duration
				}
				if (!ended) {
					return; // a playlist that goes on is live
				}
				final long millis = Math.round(seconds * 1000);
				m_handler.post(new Runnable() {
					@Override
					public void run() {
						mediaInfo.m_streamDuration = millis;
						if (m_mediaStatus != null && m_mediaStatus.m_mediaInfo == mediaInfo) {
							answer(true);
						}
					}
				});
			}
		}).start();
	}

	public PendingResult<MediaChannelResult> requestStatus(GoogleApiClient client) {
		return answer(client.isConnected());
	}

	public PendingResult<MediaChannelResult> play(GoogleApiClient client) {
		if (!canControl(client)) {
			return answer(false);
		}
		m_mediaStatus.m_playerState = MediaStatus.PLAYER_STATE_PLAYING;
		return answer(true);
	}

	public PendingResult<MediaChannelResult> pause(GoogleApiClient client) {
		if (!canControl(client)) {
			return answer(false);
		}
		m_mediaStatus.m_playerState = MediaStatus.PLAYER_STATE_PAUSED;
		return answer(true);
	}

	public PendingResult<MediaChannelResult> seek(GoogleApiClient client, long position) {
		if (!canControl(client)) {
			return answer(false);
		}
		m_mediaStatus.m_streamPosition = position;
		return answer(true);
	}

	public PendingResult<MediaChannelResult> setStreamVolume(GoogleApiClient client, double volume) {
		if (!canControl(client)) {
			return answer(false);
		}
		m_mediaStatus.m_streamVolume = volume;
		return answer(true);
	}

	public PendingResult<MediaChannelResult> setActiveMediaTracks(GoogleApiClient client, long[] trackIds) {
		if (!canControl(client)) {
			return answer(false);
		}
		m_mediaStatus.m_activeTrackIds = trackIds.clone();
		return answer(true);
	}

	public PendingResult<MediaChannelResult> setTextTrackStyle(GoogleApiClient client, TextTrackStyle trackStyle) {
		if (!canControl(client)) {
			return answer(false);
		}
		m_mediaStatus.m_mediaInfo.m_textTrackStyle = trackStyle;
		return answer(true);
	}

	private boolean canControl(GoogleApiClient client) {
		return client.isConnected() && m_mediaStatus != null;
	}

	/** on success, reports the status change; then answers with the result */
	private PendingResult<MediaChannelResult> answer(boolean success) {
		if (success) {
			m_handler.post(new Runnable() {
				@Override
				public void run() {
					if (m_onStatusUpdatedListener != null) {
						m_onStatusUpdatedListener.onStatusUpdated();
					}
				}
			});
		}
		final Status status = new Status(success ? 0 : 1);
		return new PendingResult<MediaChannelResult>(new MediaChannelResult() {
			@Override
			public Status getStatus() {
				return status;
			}
		});
	}

	public interface OnStatusUpdatedListener {
		void onStatusUpdated();
	}

	public interface MediaChannelResult {
		Status getStatus();
	}
}
