package ro.garnerio.android.player;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Local-player subtitles: reads the stream's WebVTT file (entry key "subtitles", the same file the
 * Chromecast gets as a text track), and while the local player plays shows the cue for its
 * position in R.id.subtitles_text. A "CC" switch in the bottom bar turns them off and on.
 */
public class SubtitlesHelper {

	private static final String TAG = "SubtitlesHelper";
	private static final int UPDATE_MILLIS = 200;
	private static final int TIMEOUT_MILLIS = 15000;

	/** one WebVTT cue: shown from startMillis (inclusive) to endMillis (exclusive) */
	static class Cue {
		final int startMillis;
		final int endMillis;
		final String text;

		Cue(int startMillis, int endMillis, String text) {
			this.startMillis = startMillis;
			this.endMillis = endMillis;
			this.text = text;
		}
	}

	private final WeakReference<GarneRioPlayer> m_mdPlayer;
	private final Handler m_handler = new Handler(Looper.getMainLooper());
	private final TextView m_textView;
	private TextView m_switch;
	/** the URL the cues belong to (or are loading from); "" when there are none */
	private String m_url = "";
	private List<Cue> m_cues = Collections.emptyList();
	private boolean m_isRunning;
	private boolean m_isSwitchedOn = true;

	private final Runnable m_updater = new Runnable() {
		public void run() {
			GarneRioPlayer player = m_mdPlayer.get();
			if (player == null || !m_isRunning) {
				return;
			}
			Cue cue = null;
			// The position is read only from a prepared player, and an ad's position is not the
			// content's.
			if (m_isSwitchedOn && player.m_player != null && player.flags.isPrepared && !player.IsAdDisplayed()) {
				cue = findCue(m_cues, player.m_player.getCurrentPosition());
			}
			showText(cue != null ? cue.text : null);
			m_handler.postDelayed(this, UPDATE_MILLIS);
		}
	};

	public SubtitlesHelper(GarneRioPlayer player) {
		m_mdPlayer = new WeakReference<GarneRioPlayer>(player);
		m_textView = (TextView) player.findViewById(R.id.subtitles_text);
		if (m_textView != null) {
			m_textView.setVisibility(View.INVISIBLE);
		}

		// The switch sits in the bottom bar's free left corner, so it fades out with the controls.
		View bottomBar = player.findViewById(R.id.controls_holder_bottom);
		if (bottomBar instanceof RelativeLayout) {
			float density = player.getResources().getDisplayMetrics().density;
			m_switch = new TextView(player);
			m_switch.setText("CC");
			m_switch.setTextColor(Color.WHITE);
			m_switch.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			m_switch.setGravity(Gravity.CENTER);
			int padding = (int) (16 * density);
			m_switch.setPadding(padding, 0, padding, 0);
			m_switch.setVisibility(View.GONE);
			m_switch.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					m_isSwitchedOn = !m_isSwitchedOn;
					m_switch.setAlpha(m_isSwitchedOn ? 1f : 0.4f);
					if (!m_isSwitchedOn) {
						showText(null);
					}
				}
			});
			// as tall as the bottom row of buttons
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
					(int) (68 * density));
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			((RelativeLayout) bottomBar).addView(m_switch, lp);
		}
	}

	/**
	 * Called on every local play, possibly before the player is prepared: loads the stream's
	 * subtitles when they changed and runs the updater; the updater shows nothing until the player
	 * is prepared.
	 */
	public void tryStartUpdater() {
		GarneRioPlayer player = m_mdPlayer.get();
		if (player == null) {
			return;
		}
		String url = player.getStream().getSubtitlesURL(false);
		if (url == null || url.length() == 0) {
			m_url = "";
			m_cues = Collections.emptyList();
			stopUpdater();
			return;
		}
		if (!url.equals(m_url)) {
			load(url);
		}
		m_handler.removeCallbacks(m_updater);
		m_isRunning = true;
		m_handler.post(m_updater);
	}

	/**
	 * Called on every stop, possibly more than once or before any start.
	 */
	public void stopUpdater() {
		m_isRunning = false;
		m_handler.removeCallbacks(m_updater);
		showText(null);
	}

	/**
	 * Called when the player controls show: the CC switch shows with them when the local stream has
	 * subtitles.
	 */
	public void showControlsIfEnabled() {
		GarneRioPlayer player = m_mdPlayer.get();
		if (m_switch == null || player == null) {
			return;
		}
		String url = player.getStream().getSubtitlesURL(false);
		m_switch.setVisibility(url != null && url.length() > 0 ? View.VISIBLE : View.GONE);
	}

	private void showText(String text) {
		if (m_textView == null) {
			return;
		}
		if (text == null) {
			m_textView.setVisibility(View.INVISIBLE);
		} else {
			if (!text.equals(m_textView.getText().toString())) {
				m_textView.setText(text);
			}
			m_textView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Downloads and parses the file off the UI thread; the cues are taken on the UI thread only if
	 * no other stream's subtitles were asked for meanwhile. A failed download is retried on the
	 * next play.
	 */
	private void load(final String url) {
		m_url = url;
		m_cues = Collections.emptyList();
		new Thread(new Runnable() {
			public void run() {
				String vtt = download(url);
				final List<Cue> cues = vtt != null ? parseWebVTT(vtt) : null;
				m_handler.post(new Runnable() {
					public void run() {
						if (url.equals(m_url)) {
							if (cues != null) {
								m_cues = cues;
							} else {
								m_url = "";
							}
						}
					}
				});
			}
		}, TAG).start();
	}

	private static String download(String url) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.w(TAG, "subtitles answer " + connection.getResponseCode() + " for " + url);
				return null;
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) >= 0) {
				bytes.write(buffer, 0, read);
			}
			// WebVTT is always UTF-8.
			return bytes.toString("UTF-8");
		} catch (Exception e) {
			Log.w(TAG, "cannot read the subtitles " + url + ": " + e);
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * The cues of a WebVTT file in file order. Blocks without a timing line (the header, NOTE,
	 * STYLE) are skipped; cue settings after the end time are ignored; tags such as &lt;i&gt; are
	 * removed from the text.
	 */
	static List<Cue> parseWebVTT(String vtt) {
		List<Cue> cues = new ArrayList<Cue>();
		String[] blocks = vtt.replace("\r\n", "\n").replace('\r', '\n').split("\n[ \t]*\n");
		for (String block : blocks) {
			String[] lines = block.split("\n");
			int timing = 0;
			while (timing < lines.length && !lines[timing].contains("-->")) {
				timing++;
			}
			if (timing == lines.length) {
				continue;
			}
			String[] times = lines[timing].split("-->");
			String[] endAndSettings = times[1].trim().split("[ \t]+");
			int start = parseTimestamp(times[0].trim());
			int end = parseTimestamp(endAndSettings[0]);
			if (start < 0 || end < 0) {
				continue;
			}
			StringBuilder text = new StringBuilder();
			for (int i = timing + 1; i < lines.length; i++) {
				if (text.length() > 0) {
					text.append('\n');
				}
				text.append(lines[i]);
			}
			String plain = text.toString().replaceAll("<[^>]*>", "")
					.replace("&lt;", "<").replace("&gt;", ">").replace("&nbsp;", " ").replace("&amp;", "&");
			cues.add(new Cue(start, end, plain));
		}
		return cues;
	}

	/**
	 * "hh:mm:ss.ttt" or "mm:ss.ttt" in milliseconds, -1 when it is not a timestamp.
	 */
	private static int parseTimestamp(String value) {
		try {
			String[] parts = value.replace(',', '.').split(":");
			int millis = (int) Math.round(Double.parseDouble(parts[parts.length - 1]) * 1000);
			int minutes = Integer.parseInt(parts[parts.length - 2]);
			int hours = parts.length > 2 ? Integer.parseInt(parts[parts.length - 3]) : 0;
			return (hours * 60 + minutes) * 60000 + millis;
		} catch (RuntimeException e) {
			return -1;
		}
	}

	/**
	 * The cue to show at the position: of those that cover it, the one that started last; null in
	 * a gap.
	 */
	static Cue findCue(List<Cue> cues, int positionMillis) {
		Cue found = null;
		for (Cue cue : cues) {
			if (cue.startMillis <= positionMillis && positionMillis < cue.endMillis
					&& (found == null || cue.startMillis >= found.startMillis)) {
				found = cue;
			}
		}
		return found;
	}
}
