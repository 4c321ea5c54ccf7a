package ro.garnerio.android.player.proxy;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import ro.garnerio.android.player.GarneRioPlayer;

/**
 * A local HTTP server on 127.0.0.1:1935 that answers GET /a.ts with the stream set by setURL as
 * one continuous MPEG-TS: the segments of the HLS playlist in order, re-reading the playlist of a
 * live stream for new segments. Seeking is not offered (the player hides the seek bar with it).
 */
public class TSMiddleMan {

	private static final String TAG = "TSMiddleMan";
	private static final int PORT = 1935;
	private static final String PATH = "/a.ts";
	private static final int TIMEOUT_MILLIS = 15000;

	private volatile String m_url;
	private volatile boolean m_destroyed;
	private ServerSocket m_serverSocket;
	private final List<Socket> m_clients = new ArrayList<Socket>();

	/**
	 * Starts listening at once; the player owns the proxy's lifetime (created on resume, destroyed
	 * on pause) and plays http://127.0.0.1:1935/a.ts.
	 */
	public TSMiddleMan(GarneRioPlayer player) {
		try {
			m_serverSocket = new ServerSocket();
			m_serverSocket.setReuseAddress(true);
			m_serverSocket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT));
		} catch (IOException e) {
			Log.e(TAG, "cannot listen on port " + PORT + ": " + e);
			return;
		}
		new Thread(new Runnable() {
			public void run() {
				acceptClients();
			}
		}, TAG).start();
	}

	/**
	 * The real stream (an HLS playlist) the next requests relay.
	 */
	public void setURL(String url) {
		m_url = url;
	}

	/**
	 * Stops listening and ends every relay.
	 */
	public void Destroy() {
		m_destroyed = true;
		closeQuietly(m_serverSocket);
		synchronized (m_clients) {
			for (Socket client : m_clients) {
				closeQuietly(client);
			}
			m_clients.clear();
		}
	}

	private void acceptClients() {
		while (!m_destroyed) {
			final Socket client;
			try {
				client = m_serverSocket.accept();
			} catch (IOException e) {
				if (!m_destroyed) {
					Log.e(TAG, "accept failed: " + e);
				}
				break;
			}
			synchronized (m_clients) {
				if (m_destroyed) {
					closeQuietly(client);
					break;
				}
				m_clients.add(client);
			}
			new Thread(new Runnable() {
				public void run() {
					serveClient(client);
				}
			}, TAG + " client").start();
		}
	}

	private void serveClient(Socket client) {
		try {
			HTTPMessage request = new HTTPMessage(client.getInputStream(), true, true);
			OutputStream out = client.getOutputStream();
			String[] parts = request.startLine.split(" ");
			String path = parts.length > 1 ? parts[1] : "";
			int query = path.indexOf('?');
			if (query >= 0) {
				path = path.substring(0, query);
			}
			String url = m_url;
			if (!"GET".equals(parts[0]) || !PATH.equals(path) || url == null) {
				out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes());
				return;
			}
			out.write("HTTP/1.1 200 OK\r\nContent-Type: video/mp2t\r\nConnection: close\r\n\r\n".getBytes());
			relayPlaylist(url, out);
			out.flush();
		} catch (Exception e) {
			// A closed socket (the player went away or Destroy) ends the relay as well.
			Log.i(TAG, "relay ended: " + e);
		} finally {
			synchronized (m_clients) {
				m_clients.remove(client);
			}
			closeQuietly(client);
		}
	}

	/**
	 * Writes the playlist's segments in order. A master playlist is followed to its first variant;
	 * a playlist without #EXT-X-ENDLIST is re-read every half target duration and only the
	 * segments not yet sent (by media sequence number) are written.
	 */
	private void relayPlaylist(String playlistURL, OutputStream out) throws IOException, InterruptedException {
		long lastSentSequence = -1;
		while (!m_destroyed) {
			String playlist = new String(fetch(playlistURL), "UTF-8");
			if (!playlist.startsWith("#EXTM3U")) {
				throw new IOException("not an HLS playlist: " + playlistURL);
			}
			long sequence = 0;
			int targetDurationSec = 10;
			boolean ended = false;
			boolean nextIsVariant = false;
			String variant = null;
			for (String line : playlist.split("\r?\n")) {
				line = line.trim();
				if (line.startsWith("#EXT-X-MEDIA-SEQUENCE:")) {
					sequence = Long.parseLong(line.substring("#EXT-X-MEDIA-SEQUENCE:".length()).trim());
				} else if (line.startsWith("#EXT-X-TARGETDURATION:")) {
					targetDurationSec = Integer.parseInt(line.substring("#EXT-X-TARGETDURATION:".length()).trim());
				} else if (line.startsWith("#EXT-X-ENDLIST")) {
					ended = true;
				} else if (line.startsWith("#EXT-X-STREAM-INF")) {
					nextIsVariant = true;
				} else if (line.length() > 0 && !line.startsWith("#")) {
					if (nextIsVariant) {
						variant = line;
						break;
					}
					if (sequence > lastSentSequence) {
						copy(new URL(new URL(playlistURL), line).toString(), out);
						lastSentSequence = sequence;
					}
					sequence++;
				}
			}
			if (variant != null) {
				playlistURL = new URL(new URL(playlistURL), variant).toString();
				continue;
			}
			if (ended) {
				break;
			}
			Thread.sleep(targetDurationSec * 500L);
		}
	}

	private static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(TIMEOUT_MILLIS);
		connection.setReadTimeout(TIMEOUT_MILLIS);
		if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
			connection.disconnect();
			throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
		}
		return connection;
	}

	private static byte[] fetch(String url) throws IOException {
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		copy(url, result);
		return result.toByteArray();
	}

	private static void copy(String url, OutputStream out) throws IOException {
		HttpURLConnection connection = open(url);
		try {
			InputStream in = connection.getInputStream();
			byte[] buffer = new byte[16384];
			int read;
			while ((read = in.read(buffer)) >= 0) {
				out.write(buffer, 0, read);
			}
		} finally {
			connection.disconnect();
		}
	}

	private static void closeQuietly(java.io.Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}
}
