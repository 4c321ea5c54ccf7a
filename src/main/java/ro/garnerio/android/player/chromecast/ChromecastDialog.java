package ro.garnerio.android.player.chromecast;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.MediaRouteControllerDialog;
import android.support.v7.media.MediaRouter;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;

import ro.garnerio.android.player.R;

/**
 * The cast button's dialog while a Chromecast route is selected: the title and series of what
 * plays, the receiver's status, play/pause, volume, subtitle size (when the media has subtitles)
 * and disconnect. Everything it shows and does goes through the ChromecastManager.
 */
public class ChromecastDialog extends MediaRouteControllerDialog {

	private final ChromecastManager m_manager;
	private final Context m_context;
	/** the last media info received, shown once the views exist */
	private MediaInfo m_info;

	private TextView m_title;
	private TextView m_series;
	private TextView m_status;
	private ImageButton m_playButton;
	private SeekBar m_volume;
	private View m_subtitles;

	public ChromecastDialog(Context context, ChromecastManager manager) {
		super(context);
		m_context = context;
		m_manager = manager;
		// what plays already shows when the dialog opens, before the next status update
		m_info = manager.m_lastKnownInfo;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chromecast_dialog);
		m_title = (TextView) findViewById(R.id.chromecast_dialog_title);
		m_series = (TextView) findViewById(R.id.chromecast_dialog_series);
		m_status = (TextView) findViewById(R.id.chromecast_dialog_status);
		m_playButton = (ImageButton) findViewById(R.id.chromecast_dialog_play);
		m_volume = (SeekBar) findViewById(R.id.chromecast_dialog_volume);
		m_subtitles = findViewById(R.id.chromecast_dialog_subtitles);

		m_playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (m_manager.isPlaying()) {
					m_manager.pauseMedia();
				} else {
					m_manager.playMedia();
				}
			}
		});
		m_volume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// The receiver's volume goes from 0 to 1.
				m_manager.setVolume(seekBar.getProgress() / (double) seekBar.getMax());
			}
		});
		findViewById(R.id.chromecast_dialog_subtitles_smaller).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				m_manager.setSubtitleFontSize(false);
			}
		});
		findViewById(R.id.chromecast_dialog_subtitles_bigger).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				m_manager.setSubtitleFontSize(true);
			}
		});
		findViewById(R.id.chromecast_dialog_disconnect).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Leaving the Chromecast route ends the session through the manager's
				// onRouteUnselected.
				MediaRouter router = MediaRouter.getInstance(m_context.getApplicationContext());
				router.selectRoute(router.getDefaultRoute());
				dismiss();
			}
		});

		updateMediaInfo(m_info);
	}

	/**
	 * Refreshes the status and the controls from the manager; the controls work only while it is
	 * connected.
	 */
	public void updateAspect() {
		if (m_status == null) {
			return;
		}
		boolean connected = m_manager.isConnected();
		m_status.setText(m_manager.getRemoteStatus());
		m_playButton.setEnabled(connected);
		m_playButton.setImageResource(m_manager.isPlaying() ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
		m_volume.setEnabled(connected);
		m_subtitles.setVisibility(connected && m_manager.hasSubtitle() ? View.VISIBLE : View.GONE);
	}

	/**
	 * Shows what plays (info may be null: a status without media), then refreshes the controls.
	 */
	public void updateMediaInfo(MediaInfo info) {
		m_info = info;
		if (m_title == null) {
			return;
		}
		MediaMetadata metadata = info != null ? info.getMetadata() : null;
		String title = metadata != null ? metadata.getString(MediaMetadata.KEY_TITLE) : null;
		String series = metadata != null ? metadata.getString(MediaMetadata.KEY_SERIES_TITLE) : null;
		m_title.setText(title != null ? title : "");
		m_series.setText(series != null ? series : "");
		m_series.setVisibility(series != null && series.length() > 0 ? View.VISIBLE : View.GONE);
		updateAspect();
	}
}
