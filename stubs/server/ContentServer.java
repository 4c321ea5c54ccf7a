/*
 * STAND-IN for the app's content server, which cannot be had here: the service behind the manifest's
 * TVRPLUS_BASE_URL (root configuration and left menu, screens, account forms, player entries) and the
 * stream side its answers name (balancer /getUrl, /auth and /getCountryCode, PBX pages, HLS playlists,
 * media, subtitles, ads, images) plus the device-id service the code asks at content-service.example.
 * Written from the app's callers. It computes every answer from the JSON files in stubs/server/data/
 * and the request, and every URL it hands out points back at itself (built from the request's Host).
 * It runs on the JDK's own HTTP server, on 127.0.0.1 only.
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.Normalizer;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Answers each HTTP request on a loopback server from JSON data read once at construction, plus
 * in-memory maps of users, sessions, playback positions and play counts. handle wraps each
 * exchange in a Req, which maps the session cookie to a user and sets or confirms a device-id
 * cookie. route then picks a builder by the first path segment, and that builder replies with
 * JSON, plain text, HTML, playlists or generated PNG and media bytes. Every URL put into a reply
 * is built from the request's Host header, so clients follow links back to this server. A port
 * that cannot be bound is logged rather than thrown.
 */
public class ContentServer implements HttpHandler
{
	public static final int DEFAULT_PORT = 8484;
	// the app asks http://content-service.example/load-balancing/userid?new, so port 80
	public static final int DEVICE_ID_PORT = 80;

	static final String SESSION_COOKIE = "TVRSESSION";
	static final String DEVICE_COOKIE = "TVRDEVICE";
	static final int SEGMENT_SECONDS = 10;

	private final JSONObject m_config;
	private final JSONObject m_messages;
	private final JSONArray m_shows;
	private final JSONArray m_channels;
	private final JSONObject m_pages;
	private final Map<String, JSONObject> m_showById = new HashMap<>();
	private final Map<String, JSONObject> m_episodeById = new HashMap<>();
	private final Map<String, JSONObject> m_showOfEpisode = new HashMap<>();
	private final Map<String, JSONObject> m_channelById = new HashMap<>();

	private final Map<String, JSONObject> m_users = new ConcurrentHashMap<>();
	private final Map<String, String> m_sessions = new ConcurrentHashMap<>();
	private final Map<String, Integer> m_positions = new ConcurrentHashMap<>();
	private final Map<String, Integer> m_plays = new ConcurrentHashMap<>();
	private final AtomicLong m_nextDevice = new AtomicLong(1);
	private final SecureRandom m_random = new SecureRandom();

	private final List<HttpServer> m_servers = new ArrayList<>();
	private final List<ExecutorService> m_executors = new ArrayList<>();

	ContentServer(File dataDir) throws IOException
	{
		m_config = (JSONObject) read(new File(dataDir, "config.json"));
		m_messages = m_config.optJSONObject("messages");
		m_shows = (JSONArray) read(new File(dataDir, "shows.json"));
		m_channels = (JSONArray) read(new File(dataDir, "channels.json"));
		m_pages = (JSONObject) read(new File(dataDir, "pages.json"));
		JSONArray users = (JSONArray) read(new File(dataDir, "users.json"));
		for (int i = 0; i < users.length(); i++)
			m_users.put(users.optJSONObject(i).optString("email").toLowerCase(), users.optJSONObject(i));
		for (int i = 0; i < m_shows.length(); i++)
		{
			JSONObject show = m_shows.optJSONObject(i);
			addEditions(show);
			m_showById.put(show.optString("id"), show);
			for (JSONObject ep : episodes(show))
			{
				m_episodeById.put(ep.optString("id"), ep);
				m_showOfEpisode.put(ep.optString("id"), show);
			}
		}
		for (int i = 0; i < m_channels.length(); i++)
			m_channelById.put(m_channels.optJSONObject(i).optString("id"), m_channels.optJSONObject(i));
	}

	// a daily show's "editions" {count, last (a date), duration}: one season of an episode a day up
	// to the last date, the oldest first
	private static void addEditions(JSONObject show)
	{
		JSONObject ed = show.optJSONObject("editions");
		if (ed == null)
			return;
		JSONArray eps = new JSONArray();
		for (int n = ed.optInt("count") - 1; n >= 0; n--)
		{
			LocalDate day = LocalDate.parse(ed.optString("last")).minusDays(n);
			String date = day.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));
			eps.put(obj("id", show.optString("id") + "-" + day, "title", show.optString("title") + " " + date,
					"duration", ed.optInt("duration"), "delivery", "direct", "description", "Editia din " + date + "."));
		}
		put(show, "seasons", new JSONArray().put(obj("episodes", eps)));
	}

	/**
	 * Starts the server on 127.0.0.1:port, and on 127.0.0.1:80 for the device-id URL when the
	 * machine allows it. A port that is already taken is left to the server listening there (for
	 * instance one started by the README command or by an earlier test): its answers are the same.
	 */
	public static ContentServer start(int port, File dataDir) throws IOException
	{
		ContentServer server = new ContentServer(dataDir);
		if (server.listen(port) && port != DEVICE_ID_PORT)
			server.listen(DEVICE_ID_PORT);
		return server;
	}

	public void stop()
	{
		for (HttpServer s : m_servers)
			s.stop(0);
		for (ExecutorService e : m_executors)
			e.shutdownNow();
		m_servers.clear();
		m_executors.clear();
	}

	/** Arguments: [port (8484)] [data directory (stubs/server/data)] */
	public static void main(String[] args) throws IOException
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		File data = new File(args.length > 1 ? args[1] : "stubs/server/data");
		ContentServer server = start(port, data);
		if (server.m_servers.isEmpty())
			System.exit(1);
		System.out.println("content server: http://127.0.0.1:" + port + "/api  (data: " + data.getPath() + ")");
	}

	private boolean listen(int port)
	{
		try
		{
			HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
			ExecutorService executor = Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "content-server");
				t.setDaemon(true);
				return t;
			});
			s.createContext("/", this);
			s.setExecutor(executor);
			s.start();
			m_servers.add(s);
			m_executors.add(executor);
			return true;
		}
		catch (IOException e)
		{
			System.err.println("content server: port " + port + " not bound here (" + e.getMessage() + ")"
					+ (port == DEVICE_ID_PORT ? "" : "; using the server already listening there"));
			return false;
		}
	}

	/*** BEGIN request handling ***/

	private class Req
	{
		final HttpExchange ex;
		final String path;
		final String host;
		final String hostName;
		final int hostPort;
		final Map<String, String> params = new HashMap<>();
		final Map<String, String> cookies = new HashMap<>();
		String user;
		String device;

		Req(HttpExchange exchange) throws IOException
		{
			ex = exchange;
			path = ex.getRequestURI().getPath();
			String h = ex.getRequestHeaders().getFirst("Host");
			host = h != null ? h : "127.0.0.1:" + ex.getLocalAddress().getPort();
			int colon = host.lastIndexOf(':');
			hostName = colon > 0 ? host.substring(0, colon) : host;
			hostPort = colon > 0 ? Integer.parseInt(host.substring(colon + 1)) : 80;
			parseForm(ex.getRequestURI().getRawQuery(), params);
			parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
			List<String> cookieHeaders = ex.getRequestHeaders().get("Cookie");
			if (cookieHeaders != null)
				for (String header : cookieHeaders)
					for (String c : header.split(";"))
					{
						// a cookie set with Max-Age comes back in the RFC 2965 form: quoted, after $Version
						int eq = c.indexOf('=');
						if (eq > 0)
							cookies.put(c.substring(0, eq).trim(), c.substring(eq + 1).trim().replace("\"", ""));
					}
			String token = cookies.get(SESSION_COOKIE);
			user = token != null ? m_sessions.get(token) : null;
			// a device is known by its cookie; the root request names the app's saved id
			device = cookies.get(DEVICE_COOKIE);
			String named = params.get("device_id");
			if (named != null && named.matches("[A-Za-z0-9_.-]+") && !named.equals(device))
				device = named;
			else if (device == null || !device.matches("[A-Za-z0-9_.-]+"))
				device = newDeviceId();
			if (!device.equals(cookies.get(DEVICE_COOKIE)))
				setCookie(DEVICE_COOKIE + "=" + device + "; Path=/; Max-Age=31536000");
		}

		String url(String p)
		{
			return "http://" + host + p;
		}

		String param(String key)
		{
			String v = params.get(key);
			return v == null ? "" : v;
		}

		void setCookie(String cookie)
		{
			ex.getResponseHeaders().add("Set-Cookie", cookie);
		}
	}

	@Override
	public void handle(HttpExchange ex) throws IOException
	{
		try
		{
			route(new Req(ex));
		}
		catch (Exception e)
		{
			e.printStackTrace();
			send(ex, 500, "text/plain", ("error: " + e).getBytes(StandardCharsets.UTF_8));
		}
		finally
		{
			ex.close();
		}
	}

	private void route(Req r) throws IOException
	{
		String[] seg = r.path.substring(1).split("/");
		String first = seg[0];
		String last = seg[seg.length - 1];
		switch (first)
		{
			case "api":						json(r, root(r)); return;
			case "load-balancing":			text(r, 200, "id=" + newDeviceId()); return;
			case "home":					json(r, home(r)); return;
			case "shows":					json(r, showList(r)); return;
			case "details":					json(r, details(r, last)); return;
			case "page":					json(r, page(r, last)); return;
			case "search":					json(r, search(r)); return;
			case "account":					json(r, account(r, last)); return;
			case "play":					json(r, entry(r, seg.length > 2 ? seg[1] : "", last)); return;
			case "stations":				json(r, stations(r)); return;
			case "restriction":				json(r, restriction(r, last, false)); return;
			case "redirect-restriction":	json(r, restriction(r, last, true)); return;
			case "resume":					json(r, resume(r)); return;
			case "announce":				json(r, announce(r, seg.length > 2 ? seg[1] : "", last)); return;
			case "willstart":				json(r, obj("success", true, "plays", m_plays.merge(last, 1, Integer::sum))); return;
			case "getUrl":					balancer(r); return;
			case "auth":					text(r, 200, "0a1b2c3d"); return; // MP4AUTH challenge
			case "getCountryCode":			text(r, 200, m_config.optString("country")); return;
			case "pbx":						pbx(r, seg.length > 2 ? seg[1] : "", last); return;
			case "pbx-fail":				text(r, 200, "logged try=" + r.param("try") + " mgmt=" + r.param("mgmt")); return;
			case "live":
				if (seg.length == 1)
					json(r, live(r));
				else
					hls(r, seg);
				return;
			case "vod":						hls(r, seg); return;
			case "media":					media(r, seg); return;
			case "subtitles":				subtitles(r, last); return;
			case "vast":					vast(r, last); return;
			case "img":						image(r, seg.length > 2 ? seg[1] : "", last); return;
			case "atlas":					atlas(r, seg.length > 2 ? seg[1] : "", last); return;
			case "share":
			case "update":
			case "app":
			case "market":					htmlPage(r, first, last); return;
		}
		json(r, 404, obj("success", false, "msg", "unknown path " + r.path));
	}

	/*** END request handling ***/

	/*** BEGIN configuration and screens ***/

	private JSONObject root(Req r)
	{
		JSONObject root = obj(
				"homeUrl", r.url("/home"),
				"showUrl", r.url("/shows"),
				"liveUrl", r.url("/live"),
				"tvrExclusiveUrl", r.url("/shows?only=exclusive"),
				"FBLogin", r.url("/account/fblogin"),
				"userLoginUrl", r.url("/account/login"),
				"userLogoutUrl", r.url("/account/logout"),
				"registerUrl", r.url("/account/register"),
				"registerTermsUrl", r.url("/page/terms"),
				"userRecoveryUrl", r.url("/account/recover"),
				"changePasswordUrl", r.url("/account/password"),
				"aboutUrl", r.url("/page/about"),
				"searchUrl", r.url("/search"),
				"playerShouldResumeUrl", r.url("/resume"),
				"publisherId", m_config.optInt("publisherId"),
				"gaCode", m_config.optString("gaCode"),
				"gaRoot", m_config.optString("gaRoot"),
				"userName", r.user == null ? "" : r.user);
		boolean old = isOlderThanMinimum(r.param("vcode"));
		put(root, "needsUpdate", old);
		if (old)
		{
			put(root, "updateMessage", m_config.optString("updateMessage"));
			put(root, "updateUrl", r.url("/update"));
		}
		JSONArray menu = new JSONArray();
		JSONArray entries = m_config.optJSONArray("menu");
		for (int i = 0; i < entries.length(); i++)
		{
			JSONObject m = entries.optJSONObject(i);
			String title = m.optString("title");
			switch (m.optString("target"))
			{
				case "home":		menu.put(obj("title", title, "viewType", 1, "url", r.url("/home"))); break;
				case "live":		menu.put(obj("title", title, "viewType", 2, "url", r.url("/live"))); break;
				case "shows":		menu.put(obj("title", title, "viewType", 5, "url", r.url("/shows"))); break;
				case "exclusive":	menu.put(obj("title", title, "viewType", 5, "url", r.url("/shows?only=exclusive"))); break;
				case "details":		menu.put(obj("title", title, "viewType", 6, "url", r.url("/details/" + m.optString("id")))); break;
				case "page":		menu.put(obj("title", title, "viewType", 3, "url", r.url("/page/" + m.optString("id")))); break;
				case "play":
					menu.put(obj("title", title, "viewType", 0, "url", "", "useStationList", true,
							"playURL", r.url("/play/live/" + m.optString("channel"))));
					break;
				case "account":
					if (r.user == null)
					{
						menu.put(obj("title", msg("login"), "viewType", 7, "url", r.url("/account/login")));
						menu.put(obj("title", msg("register"), "viewType", 8, "url", r.url("/account/register")));
						menu.put(obj("title", msg("recover"), "viewType", 9, "url", r.url("/account/recover")));
					}
					else
					{
						menu.put(obj("title", msg("changePassword"), "viewType", 12, "url", r.url("/account/password")));
						menu.put(obj("title", msg("logout"), "viewType", 7, "url", r.url("/account/logout")));
					}
					break;
			}
		}
		put(root, "leftMenuItems", menu);
		return root;
	}

	private boolean isOlderThanMinimum(String vcode)
	{
		try
		{
			return Integer.parseInt(vcode.trim()) < m_config.optInt("minVersionCode");
		}
		catch (NumberFormatException e)
		{
			return false;
		}
	}

	private JSONObject home(Req r)
	{
		JSONArray banners = new JSONArray();
		JSONArray categories = new JSONArray();
		JSONArray liveItems = new JSONArray();
		for (int i = 0; i < m_channels.length(); i++)
			liveItems.put(channelItem(r, m_channels.optJSONObject(i)));
		categories.put(obj("title", msg("liveNow"), "items", liveItems));
		JSONArray latest = new JSONArray();
		Map<String, JSONArray> byGenre = new TreeMap<>();
		for (int i = 0; i < m_shows.length(); i++)
		{
			JSONObject show = m_shows.optJSONObject(i);
			if (show.optBoolean("featured"))
			{
				JSONObject banner = showItem(r, show);
				put(banner, "icon", r.url("/img/banner/" + show.optString("id") + ".png"));
				banners.put(banner);
			}
			List<JSONObject> eps = episodes(show);
			if (!eps.isEmpty())
				latest.put(episodeItem(r, show, eps.get(eps.size() - 1)));
			byGenre.computeIfAbsent(show.optString("genre"), g -> new JSONArray()).put(showItem(r, show));
		}
		categories.put(obj("title", msg("latest"), "items", latest));
		for (Map.Entry<String, JSONArray> genre : byGenre.entrySet())
			categories.put(obj("title", genre.getKey(), "items", genre.getValue()));
		return obj("gaKey", "home", "banner-items", banners, "items", categories, "recl", bannerAds());
	}

	private JSONObject live(Req r)
	{
		JSONArray items = new JSONArray();
		for (int i = 0; i < m_channels.length(); i++)
			items.put(channelItem(r, m_channels.optJSONObject(i)));
		return obj("gaKey", "live", "displayTime", m_config.optInt("liveDisplayTime"), "items", items, "recl", bannerAds());
	}

	private JSONObject showList(Req r)
	{
		boolean exclusive = "exclusive".equals(r.param("only"));
		JSONArray filterDefs = m_config.optJSONArray("filters");
		List<List<String>> values = new ArrayList<>();
		JSONArray filter = new JSONArray();
		for (int i = 0; i < filterDefs.length(); i++)
		{
			JSONObject def = filterDefs.optJSONObject(i);
			TreeSet<String> distinct = new TreeSet<>();
			for (int s = 0; s < m_shows.length(); s++)
				distinct.add(m_shows.optJSONObject(s).optString(def.optString("field")));
			List<String> list = new ArrayList<>(distinct);
			values.add(list);
			JSONArray labels = new JSONArray();
			for (String v : list)
				labels.put(label(def, v));
			filter.put(obj("section", def.optString("section"), "items", labels));
		}
		String query = fold(r.param("query"));
		Map<String, JSONArray> sections = new TreeMap<>();
		for (int s = 0; s < m_shows.length(); s++)
		{
			JSONObject show = m_shows.optJSONObject(s);
			if (exclusive && !show.optBoolean("exclusive"))
				continue;
			if (!query.isEmpty() && !fold(show.optString("title") + " " + show.optString("description")).contains(query))
				continue;
			boolean pass = true;
			for (int i = 0; i < values.size() && pass; i++)
			{
				String chosen = r.param("param" + i);
				if (chosen.startsWith("v"))
				{
					int j = parseInt(chosen.substring(1), -1);
					String field = filterDefs.optJSONObject(i).optString("field");
					pass = j >= 0 && j < values.get(i).size() && values.get(i).get(j).equals(show.optString(field));
				}
			}
			if (pass)
			{
				String letter = fold(show.optString("title")).substring(0, 1).toUpperCase();
				sections.computeIfAbsent(letter, l -> new JSONArray()).put(showItem(r, show));
			}
		}
		JSONArray shows = new JSONArray();
		for (Map.Entry<String, JSONArray> section : sections.entrySet())
			shows.put(obj("section", section.getKey(), "items", section.getValue()));
		return obj("gaKey", exclusive ? "exclusive" : "shows", "shows", shows, "filter", filter, "recl", bannerAds());
	}

	private JSONObject details(Req r, String id)
	{
		JSONObject show = m_showById.get(id);
		if (show == null)
			return obj("success", false, "msg", "unknown show " + id);
		JSONObject d = showItem(r, show);
		put(d, "gaKey", "details/" + id);
		put(d, "description", show.optString("description"));
		put(d, "details", show.optString("details"));
		put(d, "share-this", r.url("/share/" + id));
		put(d, "share-twitter", r.url("/share/" + id + "?via=twitter"));
		JSONArray gallery = new JSONArray();
		for (int i = 1; i <= show.optInt("gallery"); i++)
			gallery.put(obj("small", r.url("/img/small/" + id + "-" + i + ".png"), "big", r.url("/img/big/" + id + "-" + i + ".png")));
		put(d, "gallery", gallery);
		JSONArray archive = new JSONArray();
		JSONArray seasons = show.optJSONArray("seasons");
		for (int s = seasons.length() - 1; s >= 0; s--)
		{
			JSONArray items = new JSONArray();
			JSONArray eps = seasons.optJSONObject(s).optJSONArray("episodes");
			for (int e = eps.length() - 1; e >= 0; e--)
				items.put(episodeItem(r, show, eps.optJSONObject(e)));
			archive.put(obj("section", String.format(msg("season"), s + 1), "items", items));
		}
		put(d, "archive", archive);
		// the Play button plays the newest episode
		List<JSONObject> eps = episodes(show);
		JSONObject newest = episodeItem(r, show, eps.get(eps.size() - 1));
		for (String key : new String[] {"playURL", "useStationList", "restricted", "msg", "restrictedButtons"})
			if (newest.has(key))
				put(d, key, newest.opt(key));
		put(d, "recl", bannerAds());
		return d;
	}

	private JSONObject page(Req r, String id)
	{
		JSONObject p = m_pages.optJSONObject(id);
		if (p == null)
			return obj("success", false, "msg", "unknown page " + id);
		return obj("gaKey", "page/" + id, "text", "<html><body><h2>" + p.optString("title") + "</h2>" + p.optString("html") + "</body></html>");
	}

	private JSONObject search(Req r)
	{
		String terms = fold(r.param("terms"));
		int page = Math.max(1, parseInt(r.param("page"), 1));
		int limit = Math.max(1, parseInt(r.param("limit"), 100));
		List<JSONObject> found = new ArrayList<>();
		if (!terms.isEmpty())
		{
			for (int s = 0; s < m_shows.length(); s++)
			{
				JSONObject show = m_shows.optJSONObject(s);
				if (fold(show.optString("title") + " " + show.optString("description") + " " + show.optString("genre")).contains(terms))
					found.add(showItem(r, show));
			}
			for (int s = 0; s < m_shows.length(); s++)
				for (JSONObject ep : episodes(m_shows.optJSONObject(s)))
					if (fold(ep.optString("title") + " " + ep.optString("description")).contains(terms))
						found.add(episodeItem(r, m_shows.optJSONObject(s), ep));
		}
		JSONArray items = new JSONArray();
		for (int i = (page - 1) * limit; i < Math.min(found.size(), page * limit); i++)
			items.put(found.get(i));
		return obj("gaKey", "search", "items", items);
	}

	private JSONObject showItem(Req r, JSONObject show)
	{
		String id = show.optString("id");
		return obj("title", show.optString("title"),
				"icon", r.url("/img/thumb/" + id + ".png"),
				"logo", r.url("/img/logo/" + show.optString("channel") + ".png"),
				"viewType", 6, "url", r.url("/details/" + id));
	}

	private JSONObject episodeItem(Req r, JSONObject show, JSONObject ep)
	{
		String id = ep.optString("id");
		JSONObject item = obj("title", ep.optString("title"),
				"icon", r.url("/img/thumb/" + id + ".png"),
				"logo", r.url("/img/logo/" + show.optString("channel") + ".png"),
				"useStationList", false);
		if ("members".equals(show.optString("access")) && r.user == null)
		{
			put(item, "restricted", 2);
			put(item, "msg", msg("membersOnly"));
			put(item, "restrictedButtons", accountButtons(r));
		}
		else
		{
			put(item, "restricted", 0);
			put(item, "playURL", r.url("/play/ep/" + id));
		}
		return item;
	}

	private JSONObject channelItem(Req r, JSONObject ch)
	{
		String id = ch.optString("id");
		int displayTime = Math.max(1, m_config.optInt("liveDisplayTime"));
		return obj("title", ch.optString("title"),
				"icon", r.url("/img/live/" + id + ".png?slot=" + (System.currentTimeMillis() / 1000 / displayTime)),
				"logo", r.url("/img/logo/" + id + ".png"),
				"items", epg(ch),
				"viewType", 0,
				"useStationList", true,
				"playURL", r.url("/play/live/" + id));
	}

	// the programme now on air and the ones after it, as "HH:MM title" lines
	private JSONArray epg(JSONObject ch)
	{
		JSONArray schedule = ch.optJSONArray("schedule");
		int now = nowSeconds() / 60;
		int current = 0;
		for (int i = 0; i < schedule.length(); i++)
			if (minutes(schedule.optJSONObject(i).optString("time")) <= now)
				current = i;
		JSONArray lines = new JSONArray();
		for (int k = 0; k < Math.min(m_config.optInt("epgLines"), schedule.length()); k++)
		{
			JSONObject p = schedule.optJSONObject((current + k) % schedule.length());
			lines.put((k == 0 ? msg("now") + " " : "") + p.optString("time") + " " + p.optString("title"));
		}
		return lines;
	}

	private JSONObject bannerAds()
	{
		return obj("mob", obj("what", m_config.optJSONObject("ads").optJSONArray("banner")));
	}

	private JSONArray accountButtons(Req r)
	{
		return new JSONArray()
				.put(obj("label", msg("login"), "viewType", 7, "url", r.url("/account/login")))
				.put(obj("label", msg("register"), "viewType", 8, "url", r.url("/account/register")));
	}

	/*** END configuration and screens ***/

	/*** BEGIN account ***/

	private JSONObject account(Req r, String action)
	{
		String email = r.param("email").trim().toLowerCase();
		String password = r.param("password");
		int minLength = m_config.optInt("minPasswordLength");
		switch (action)
		{
			case "login":
			{
				JSONObject user = m_users.get(email);
				if (email.isEmpty() || password.isEmpty())
					return result(false, msg("missingFields"));
				if (user == null || !password.equals(user.optString("password")))
					return result(false, msg("loginFailed"));
				if (user.optBoolean("blocked"))
					return result(false, msg("loginBlocked"));
				startSession(r, email, "1".equals(r.param("remember")));
				return result(true, msg("loginOk"));
			}
			case "fblogin":
			{
				String token = r.param("FBToken");
				if (token.isEmpty())
					return result(false, msg("fbMissingToken"));
				String found = null;
				for (JSONObject user : m_users.values())
					if (token.equals(user.optString("facebookToken")))
						found = user.optString("email").toLowerCase();
				if (found == null)
				{
					// a Facebook user seen for the first time gets an account of its own
					found = "fb-" + Integer.toHexString(token.hashCode()) + "@facebook.example";
					m_users.putIfAbsent(found, obj("email", found, "facebookToken", token));
				}
				startSession(r, found, true);
				return result(true, String.format(msg("fbLoginOk"), found));
			}
			case "logout":
			{
				String token = r.cookies.get(SESSION_COOKIE);
				if (token != null)
					m_sessions.remove(token);
				r.setCookie(SESSION_COOKIE + "=; Path=/; Max-Age=0");
				return result(true, msg("loggedOut"));
			}
			case "register":
			{
				if (email.isEmpty() || password.isEmpty())
					return result(false, msg("missingFields"));
				if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
					return result(false, msg("badEmail"));
				if (password.length() < minLength)
					return result(false, String.format(msg("shortPassword"), minLength));
				if (!password.equals(r.param("repeatPass")))
					return result(false, msg("passwordsDiffer"));
				if (!"1".equals(r.param("terms")))
					return result(false, msg("termsNotAccepted"));
				if (m_users.putIfAbsent(email, obj("email", email, "password", password)) != null)
					return result(false, msg("emailTaken"));
				return result(true, String.format(msg("registered"), email));
			}
			case "recover":
				if (email.isEmpty())
					return result(false, msg("missingFields"));
				return m_users.containsKey(email) ? result(true, String.format(msg("recoverSent"), email))
						: result(false, String.format(msg("recoverUnknown"), email));
			case "password":
			{
				JSONObject user = r.user == null ? null : m_users.get(r.user);
				String newPassword = r.param("new_password");
				if (user == null)
					return result(false, msg("notLoggedIn"));
				if (!password.equals(user.optString("password")))
					return result(false, msg("wrongPassword"));
				if (newPassword.length() < minLength)
					return result(false, String.format(msg("shortPassword"), minLength));
				if (!newPassword.equals(r.param("repeatPass")))
					return result(false, msg("passwordsDiffer"));
				put(user, "password", newPassword);
				return result(true, msg("passwordChanged"));
			}
		}
		return result(false, "unknown action " + action);
	}

	private void startSession(Req r, String email, boolean remember)
	{
		byte[] bytes = new byte[16];
		m_random.nextBytes(bytes);
		String token = hex(bytes);
		m_sessions.put(token, email);
		r.setCookie(SESSION_COOKIE + "=" + token + "; Path=/" + (remember ? "; Max-Age=2592000" : ""));
	}

	private String newDeviceId()
	{
		return "dev" + Long.toString(System.currentTimeMillis(), 36) + "-" + m_nextDevice.getAndIncrement();
	}

	/*** END account ***/

	/*** BEGIN player entries ***/

	private JSONObject entry(Req r, String kind, String id)
	{
		boolean cast = "1".equals(r.param("cast"));
		if ("ep".equals(kind) && m_episodeById.containsKey(id))
			return episodeEntry(r, id, cast);
		if ("live".equals(kind) && m_channelById.containsKey(id))
			return liveEntry(r, m_channelById.get(id), cast);
		if ("trailer".equals(kind) && m_showById.containsKey(id))
		{
			JSONObject show = m_showById.get(id);
			return obj("title", show.optString("title"), "isVOD", true, "stream high url", r.url("/media/trailer/" + id + ".mp4"),
					"willStartPlayingUrl", r.url("/willstart/trailer-" + id));
		}
		return obj("success", false, "msg", msg("noSuchStream"));
	}

	private JSONObject episodeEntry(Req r, String id, boolean cast)
	{
		JSONObject ep = m_episodeById.get(id);
		JSONObject show = m_showOfEpisode.get(id);
		String access = show.optString("access");
		if ("members".equals(access) && r.user == null)
			return obj("success", false, "msg", msg("membersOnly"), "restrictedButtons", accountButtons(r));
		JSONObject e = obj("title", ep.optString("title"), "isVOD", true, "stream type", "hls",
				"index name", r.hostName, "index port", r.hostPort);
		String delivery = cast ? "hls" : ep.optString("delivery");
		switch (delivery)
		{
			case "hls":
				put(e, "stream high url", r.url("/vod/_definst_/" + id + "_hd.mp4/playlist.m3u8"));
				break;
			case "balancer":
				put(e, "application name", "vod");
				put(e, "application instance", "_definst_");
				put(e, "high quality stream name", id + "_hd.mp4");
				put(e, "low quality stream name", id + "_sd.mp4");
				break;
			case "pbx":
				putPbx(r, e, "ep", id);
				break;
			case "qualities":
				JSONArray qualities = new JSONArray();
				JSONArray defs = m_config.optJSONArray("qualities");
				for (int i = 0; i < defs.length(); i++)
				{
					JSONObject q = defs.optJSONObject(i);
					qualities.put(obj("title", q.optString("title"), "default", q.optBoolean("default"),
							"stream url", r.url("/vod/_definst_/" + id + "_" + q.optString("suffix") + ".mp4/playlist.m3u8")));
				}
				put(e, "qualities", qualities);
				break;
			default:
				put(e, "stream type", "progressive");
				put(e, "stream high url", r.url("/media/" + id + ".mp4"));
		}
		if (ep.has("subtitles"))
			put(e, "subtitles", r.url("/subtitles/" + id + ".vtt"));
		put(e, "prefix", r.url("/atlas/" + id + "/"));
		put(e, "announceSecOnStopUrl", r.url("/announce/" + r.device + "/" + id));
		put(e, "startSec", m_positions.getOrDefault(r.device + "/" + id, 0));
		put(e, "willStartPlayingUrl", r.url("/willstart/" + id));
		put(e, "chromecastPlayURL", r.url("/play/ep/" + id + "?cast=1"));
		if ("preview".equals(access) && r.user == null)
		{
			put(e, "time limit", show.optInt("previewSeconds"));
			put(e, "msg", msg("previewEnded"));
			put(e, "restrictedButtons", accountButtons(r));
		}
		JSONArray adTimes = ep.optJSONArray("ads");
		if (adTimes != null)
		{
			JSONObject ads = m_config.optJSONObject("ads");
			put(e, "recl", obj("mob", obj("what", ads.optJSONArray("interstitial"), "when", adTimes,
					"firstPlayTimeWait", ads.optInt("firstPlayTimeWait"))));
		}
		if (ep.optBoolean("preroll"))
			put(e, "adTagURL", r.url("/vast/" + id + ".xml"));
		return e;
	}

	private JSONObject liveEntry(Req r, JSONObject ch, boolean cast)
	{
		String id = ch.optString("id");
		JSONObject e = obj("title", ch.optString("title"), "isVOD", false, "stream type", "hls",
				"index name", r.hostName, "index port", r.hostPort);
		String delivery = cast ? "direct" : ch.optString("delivery");
		if ("balancer".equals(delivery))
		{
			put(e, "application name", "live");
			put(e, "application instance", id);
			put(e, "high quality stream name", id + "_hd");
			put(e, "low quality stream name", id + "_sd");
		}
		else if ("pbx".equals(delivery))
			putPbx(r, e, "live", id);
		else
			put(e, "stream high url", r.url("/live/" + id + "/" + id + "_hd/playlist.m3u8"));
		if (ch.optBoolean("geoProtected"))
			put(e, "geoProtection", m_config.optString("country"));
		if (ch.has("restriction"))
			put(e, "restrictionUrl", r.url("/restriction/" + id));
		if (ch.has("redirect"))
			put(e, "redirectRestrictionUrl", r.url("/redirect-restriction/" + id));
		if (ch.optBoolean("audio"))
			put(e, "liveAudioEntry", obj("title", ch.optString("title"), "image", r.url("/img/logo/" + id + ".png"),
					"stream type", "hls", "index name", r.hostName, "index port", r.hostPort,
					"application name", "live", "application instance", id, "audio stream name", id + "_audio"));
		put(e, "willStartPlayingUrl", r.url("/willstart/" + id));
		put(e, "chromecastPlayURL", r.url("/play/live/" + id + "?cast=1"));
		if (ch.optBoolean("ads"))
			put(e, "recl", obj("mob", obj("what", m_config.optJSONObject("ads").optJSONArray("interstitial"))));
		return e;
	}

	private void putPbx(Req r, JSONObject e, String kind, String id)
	{
		String base = r.url("/pbx/" + kind + "/" + id);
		put(e, "pbx high url", base + "?q=hd&srv=1");
		put(e, "pbx high url2", base + "?q=hd&srv=2");
		put(e, "pbx low url", base + "?q=sd&srv=1");
		put(e, "pbx low url2", base + "?q=sd&srv=2");
		put(e, "pbx fail url", r.url("/pbx-fail/" + kind + "/" + id));
	}

	// station lists as the player takes them in its stationLists extra: 1 channels, 2 seasons, 3 trailers
	private JSONArray stations(Req r)
	{
		JSONArray sets = new JSONArray();
		switch (r.param("type"))
		{
			case "1":
				JSONArray channels = new JSONArray();
				for (int i = 0; i < m_channels.length(); i++)
				{
					JSONObject ch = m_channels.optJSONObject(i);
					String id = ch.optString("id");
					String logo = r.url("/img/logo/" + id + ".png");
					channels.put(obj("title", ch.optString("title"), "logo", logo, "stationListLogo", logo, "carModelogo", logo,
							"playURL", r.url("/play/live/" + id),
							"high quality stream name", "balancer".equals(ch.optString("delivery")) ? id + "_hd" : null));
				}
				sets.put(obj("title", msg("channels"), "items", channels));
				break;
			case "2":
				JSONObject show = m_showById.get(r.param("show"));
				JSONArray seasons = show == null ? new JSONArray() : show.optJSONArray("seasons");
				for (int s = 0; s < seasons.length(); s++)
				{
					JSONArray items = new JSONArray();
					JSONArray eps = seasons.optJSONObject(s).optJSONArray("episodes");
					for (int e = 0; e < eps.length(); e++)
					{
						String id = eps.optJSONObject(e).optString("id");
						items.put(obj("caption", eps.optJSONObject(e).optString("title"), "thumbnail", r.url("/img/thumb/" + id + ".png"),
								"playURL", r.url("/play/ep/" + id)));
					}
					sets.put(obj("title", String.format(msg("season"), s + 1), "items", items));
				}
				break;
			case "3":
				JSONArray trailers = new JSONArray();
				for (int i = 0; i < m_shows.length(); i++)
				{
					JSONObject sh = m_shows.optJSONObject(i);
					if (!sh.optBoolean("trailer"))
						continue;
					String id = sh.optString("id");
					trailers.put(obj("title", sh.optString("title"), "details", sh.optString("description"),
							"thumbnail", r.url("/img/thumb/" + id + ".png"), "playURL", r.url("/play/trailer/" + id),
							"viewType", 6, "url", r.url("/details/" + id)));
				}
				sets.put(obj("title", msg("trailers"), "items", trailers));
				break;
		}
		return sets;
	}

	// a daily window of the channel's data: start is the wait until it begins, length what is left of it
	private JSONObject restriction(Req r, String id, boolean redirect)
	{
		JSONObject ch = m_channelById.get(id);
		JSONObject w = ch == null ? null : ch.optJSONObject(redirect ? "redirect" : "restriction");
		if (w == null)
			return obj();
		int now = nowSeconds();
		int from = minutes(w.optString("from")) * 60;
		int to = minutes(w.optString("to")) * 60;
		boolean inside = from <= now && now < to;
		int start = inside ? 0 : ((from - now) % 86400 + 86400) % 86400;
		JSONObject res = obj("start", start, "text", w.optString("text"), "background", r.url("/img/bg/" + id + ".png"));
		if (redirect)
		{
			put(res, "length", w.optInt("seconds"));
			put(res, "redirectUrl", r.url("/app/" + id));
			put(res, "marketUrl", r.url("/market/" + id));
		}
		else
		{
			put(res, "length", inside ? to - now : to - from);
			put(res, "show-countdown", true);
		}
		return res;
	}

	private JSONObject resume(Req r)
	{
		JSONObject user = r.user == null ? null : m_users.get(r.user);
		if (isOlderThanMinimum(r.param("vcode")))
			return obj("success", false, "message", msg("resumeOld"));
		if (user != null && user.optBoolean("blocked"))
			return obj("success", false, "message", msg("resumeBlocked"));
		return obj("success", true, "message", msg("resumeOk"));
	}

	private JSONObject announce(Req r, String device, String stream)
	{
		int position = parseInt(r.param("position"), -1);
		if (position < 0 || !m_episodeById.containsKey(stream))
			return obj("success", false);
		m_positions.put(device + "/" + stream, position);
		return obj("success", true, "position", position);
	}

	/*** END player entries ***/

	/*** BEGIN stream side ***/

	private void balancer(Req r) throws IOException
	{
		if (parseInt(r.param("publisher"), -1) != m_config.optInt("publisherId"))
		{
			text(r, 403, "error=unknown publisher");
			return;
		}
		String inst = r.param("inst");
		String provider = m_config.optString("provider");
		boolean known;
		if (r.params.containsKey("file"))
			known = "vod".equals(r.param("app")) && knownStream("vod", r.param("file"));
		else
			known = m_channelById.containsKey(inst);
		if (!known)
		{
			text(r, 404, "error=unknown stream");
			return;
		}
		text(r, 200, "server=" + r.host + "&country=" + m_config.optString("country") + "&provider=" + provider
				+ (r.params.containsKey("authResponse") ? "&token=7" : ""));
	}

	private boolean knownStream(String app, String stream)
	{
		if ("live".equals(app))
		{
			int u = stream.lastIndexOf('_');
			return u > 0 && m_channelById.containsKey(stream.substring(0, u))
					&& stream.substring(u + 1).matches("hd|sd|audio");
		}
		return vodDuration(stream) > 0;
	}

	// seconds of the episode behind a VOD stream name "<episode>_<quality>.mp4"
	private int vodDuration(String stream)
	{
		int u = stream.lastIndexOf('_');
		if (u <= 0 || !stream.endsWith(".mp4"))
			return 0;
		JSONObject ep = m_episodeById.get(stream.substring(0, u));
		return ep == null ? 0 : ep.optInt("duration");
	}

	private void pbx(Req r, String kind, String id) throws IOException
	{
		String hd = "sd".equals(r.param("q")) ? "sd" : "hd";
		String target = null;
		int delay = 0;
		if ("live".equals(kind) && m_channelById.containsKey(id))
		{
			target = r.url("/live/" + id + "/" + id + "_" + hd + "/playlist.m3u8");
			delay = m_channelById.get(id).optInt("pbxDelay");
		}
		else if ("ep".equals(kind) && m_episodeById.containsKey(id))
			target = r.url("/vod/_definst_/" + id + "_" + hd + ".mp4/playlist.m3u8");
		if (target == null)
			html(r, 200, "<html><body errormessage=\"" + msg("noSuchStream") + "\"></body></html>");
		else
			html(r, 200, "<html><head><meta http-equiv=\"refresh\" content=\"" + delay + ";url=" + target + "\"></head></html>");
	}

	// /<app>/<inst>/<stream>/playlist.m3u8 and its segments /<app>/<inst>/<stream>/seg<n>.ts
	private void hls(Req r, String[] seg) throws IOException
	{
		if (seg.length != 4 || !knownStream(seg[0], seg[2]))
		{
			text(r, 404, "unknown stream");
			return;
		}
		if (seg[3].startsWith("seg") && seg[3].endsWith(".ts"))
		{
			send(r.ex, 200, "video/mp2t", tsSegment());
			return;
		}
		StringBuilder m = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + SEGMENT_SECONDS + "\n");
		if ("live".equals(seg[0]))
		{
			long sequence = System.currentTimeMillis() / 1000 / SEGMENT_SECONDS;
			m.append("#EXT-X-MEDIA-SEQUENCE:").append(sequence).append('\n');
			for (long n = sequence; n < sequence + 3; n++)
				m.append("#EXTINF:").append(SEGMENT_SECONDS).append(".0,\nseg").append(n).append(".ts\n");
		}
		else
		{
			int duration = vodDuration(seg[2]);
			m.append("#EXT-X-MEDIA-SEQUENCE:0\n#EXT-X-PLAYLIST-TYPE:VOD\n");
			for (int n = 0; n * SEGMENT_SECONDS < duration; n++)
				m.append("#EXTINF:").append(Math.min(SEGMENT_SECONDS, duration - n * SEGMENT_SECONDS)).append(".0,\nseg").append(n).append(".ts\n");
			m.append("#EXT-X-ENDLIST\n");
		}
		send(r.ex, 200, "application/vnd.apple.mpegurl", m.toString().getBytes(StandardCharsets.UTF_8));
	}

	// /media/<episode>.mp4, /media/trailer/<show>.mp4, /media/ad/<episode>.mp4
	private void media(Req r, String[] seg) throws IOException
	{
		String name = seg[seg.length - 1].replace(".mp4", "");
		boolean known = seg.length == 2 ? m_episodeById.containsKey(name)
				: seg.length == 3 && ("trailer".equals(seg[1]) ? m_showById.containsKey(name) : "ad".equals(seg[1]) && m_episodeById.containsKey(name));
		if (known)
			send(r.ex, 200, "video/mp4", mp4Header());
		else
			text(r, 404, "unknown media");
	}

	private void subtitles(Req r, String name) throws IOException
	{
		JSONObject ep = m_episodeById.get(name.replace(".vtt", ""));
		JSONArray lines = ep == null ? null : ep.optJSONArray("subtitles");
		if (lines == null)
		{
			text(r, 404, "no subtitles");
			return;
		}
		// one line every 5 s from the start, each shown for 4 s
		StringBuilder vtt = new StringBuilder("WEBVTT\n");
		for (int i = 0; i < lines.length(); i++)
			vtt.append('\n').append(i + 1).append('\n').append(vttTime(i * 5 + 1)).append(" --> ").append(vttTime(i * 5 + 5))
					.append('\n').append(lines.optString(i)).append('\n');
		send(r.ex, 200, "text/vtt; charset=utf-8", vtt.toString().getBytes(StandardCharsets.UTF_8));
	}

	private void vast(Req r, String name) throws IOException
	{
		String id = name.replace(".xml", "");
		JSONObject ep = m_episodeById.get(id);
		if (ep == null || !ep.optBoolean("preroll"))
		{
			text(r, 404, "no ad");
			return;
		}
		int seconds = m_config.optJSONObject("ads").optInt("videoSeconds");
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<VAST version=\"3.0\"><Ad id=\"" + id + "\"><InLine>"
				+ "<AdSystem>local</AdSystem><AdTitle>" + m_showOfEpisode.get(id).optString("title") + "</AdTitle>"
				+ "<Impression><![CDATA[" + r.url("/willstart/ad-" + id) + "]]></Impression>"
				+ "<Creatives><Creative><Linear><Duration>" + vttTime(seconds).substring(0, 8) + "</Duration><MediaFiles>"
				+ "<MediaFile delivery=\"progressive\" type=\"video/mp4\" width=\"640\" height=\"360\"><![CDATA["
				+ r.url("/media/ad/" + id + ".mp4") + "]]></MediaFile></MediaFiles></Linear></Creative></Creatives>"
				+ "</InLine></Ad></VAST>\n";
		send(r.ex, 200, "application/xml", xml.getBytes(StandardCharsets.UTF_8));
	}

	private void htmlPage(Req r, String kind, String id) throws IOException
	{
		String body;
		switch (kind)
		{
			case "share":
				JSONObject show = m_showById.get(id);
				if (show == null)
				{
					html(r, 404, "<html><body>unknown show</body></html>");
					return;
				}
				body = "<h2>" + show.optString("title") + "</h2><p>" + show.optString("description") + "</p>";
				break;
			case "update":
				body = "<p>" + m_config.optString("updateMessage") + "</p>";
				break;
			default:
				JSONObject ch = m_channelById.get(id);
				body = "<p>" + (ch == null ? id : ch.optString("title")) + "</p>";
		}
		html(r, 200, "<html><body>" + body + "</body></html>");
	}

	/*** END stream side ***/

	/*** BEGIN images ***/

	// /img/<kind>/<name>.png: kind thumb, banner, logo, live, small, big, bg; name a show, episode,
	// channel or "<show>-<n>" gallery picture, drawn in the colour the data gives it
	private void image(Req r, String kind, String name) throws IOException
	{
		int[] size = imageSize(kind);
		int[] color = colorOf(name.replace(".png", ""));
		if (size == null || color == null)
		{
			text(r, 404, "no image");
			return;
		}
		int w = size[0], h = size[1];
		int shift = "live".equals(kind) ? parseInt(r.param("slot"), 0) % 5 : 0;
		int[] pixels = new int[w * h];
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
			{
				double f = 1.0 + 0.08 * shift;
				if (y > h * 4 / 5)
					f = 0.55;
				else if (((x + y) / Math.max(1, w / 8)) % 2 == 0)
					f += 0.15;
				pixels[y * w + x] = shade(color, f);
			}
		send(r.ex, 200, "image/png", png(w, h, pixels));
	}

	// seek-preview atlas <prefix><n>.jpg: 10 x 10 frames of 80 x 40, one per 5 s of the episode
	private void atlas(Req r, String id, String name) throws IOException
	{
		int[] color = colorOf(id);
		int n = parseInt(name.replace(".jpg", ""), 0);
		if (color == null || !m_episodeById.containsKey(id) || n < 1 || (n - 1) * 500 > m_episodeById.get(id).optInt("duration"))
		{
			text(r, 404, "no atlas");
			return;
		}
		int w = 800, h = 400;
		int[] pixels = new int[w * h];
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
			{
				int frame = (y / 40) * 10 + x / 80;
				boolean bar = y % 40 > 34 && x % 80 < (frame + 1) * 80 / 100;
				pixels[y * w + x] = bar ? 0xffffff : shade(color, 0.6 + 0.8 * frame / 100);
			}
		send(r.ex, 200, "image/png", png(w, h, pixels));
	}

	private static int[] imageSize(String kind)
	{
		switch (kind)
		{
			case "thumb":
			case "live":	return new int[] {320, 240};
			case "banner":
			case "bg":		return new int[] {640, 360};
			case "logo":	return new int[] {120, 60};
			case "small":	return new int[] {160, 120};
			case "big":		return new int[] {800, 600};
		}
		return null;
	}

	private int[] colorOf(String name)
	{
		String hex = null;
		double f = 1.0;
		if (m_showById.containsKey(name))
			hex = m_showById.get(name).optString("color");
		else if (m_channelById.containsKey(name))
			hex = m_channelById.get(name).optString("color");
		else if (m_episodeById.containsKey(name))
		{
			hex = m_showOfEpisode.get(name).optString("color");
			f = 0.7 + 0.1 * (episodes(m_showOfEpisode.get(name)).indexOf(m_episodeById.get(name)) % 5);
		}
		else if (name.lastIndexOf('-') > 0 && m_showById.containsKey(name.substring(0, name.lastIndexOf('-'))))
		{
			JSONObject show = m_showById.get(name.substring(0, name.lastIndexOf('-')));
			int n = parseInt(name.substring(name.lastIndexOf('-') + 1), 0);
			if (n < 1 || n > show.optInt("gallery"))
				return null;
			hex = show.optString("color");
			f = 0.6 + 0.15 * (n % 5);
		}
		if (hex == null || !hex.matches("#[0-9a-fA-F]{6}"))
			return null;
		int c = Integer.parseInt(hex.substring(1), 16);
		int rgb = shade(new int[] {c >> 16 & 0xff, c >> 8 & 0xff, c & 0xff}, f);
		return new int[] {rgb >> 16 & 0xff, rgb >> 8 & 0xff, rgb & 0xff};
	}

	private static int shade(int[] c, double f)
	{
		int rgb = 0;
		for (int i = 0; i < 3; i++)
			rgb = rgb << 8 | Math.max(0, Math.min(255, (int) (c[i] * f)));
		return rgb;
	}

	static byte[] png(int w, int h, int[] pixels) throws IOException
	{
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		try (DeflaterOutputStream z = new DeflaterOutputStream(raw))
		{
			byte[] row = new byte[1 + w * 3];
			for (int y = 0; y < h; y++)
			{
				for (int x = 0; x < w; x++)
				{
					int p = pixels[y * w + x];
					row[1 + x * 3] = (byte) (p >> 16);
					row[2 + x * 3] = (byte) (p >> 8);
					row[3 + x * 3] = (byte) p;
				}
				z.write(row);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
		byte[] header = new byte[13];
		int[] dims = {w, h};
		for (int i = 0; i < 8; i++)
			header[i] = (byte) (dims[i / 4] >> (24 - 8 * (i % 4)));
		header[8] = 8; // bit depth
		header[9] = 2; // RGB
		chunk(out, "IHDR", header);
		chunk(out, "IDAT", raw.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data)
	{
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		writeInt(out, data.length);
		out.write(t, 0, 4);
		out.write(data, 0, data.length);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		writeInt(out, (int) crc.getValue());
	}

	private static void writeInt(ByteArrayOutputStream out, int v)
	{
		for (int s = 24; s >= 0; s -= 8)
			out.write(v >> s);
	}

	// an MP4 file type box: enough for a client that only checks that the stream answers
	private static byte[] mp4Header()
	{
		return new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm', 'm', 'p', '4', '1',
				0, 0, 0, 8, 'f', 'r', 'e', 'e'};
	}

	// ten MPEG-TS null packets
	private static byte[] tsSegment()
	{
		byte[] ts = new byte[188 * 10];
		for (int p = 0; p < 10; p++)
		{
			java.util.Arrays.fill(ts, p * 188, (p + 1) * 188, (byte) 0xff);
			ts[p * 188] = 0x47;
			ts[p * 188 + 1] = 0x1f;
			ts[p * 188 + 3] = 0x10;
		}
		return ts;
	}

	/*** END images ***/

	/*** BEGIN helpers ***/

	private String msg(String key)
	{
		return m_messages.optString(key, key);
	}

	private JSONObject result(boolean success, String message)
	{
		return obj("success", success, "msg", message);
	}

	// a filter value as the user reads it: its label in the data, a channel's title, or itself
	private String label(JSONObject filterDef, String value)
	{
		JSONObject labels = filterDef.optJSONObject("labels");
		if (labels != null)
			return labels.optString(value, value);
		return m_channelById.containsKey(value) ? m_channelById.get(value).optString("title") : value;
	}

	private static List<JSONObject> episodes(JSONObject show)
	{
		List<JSONObject> list = new ArrayList<>();
		JSONArray seasons = show.optJSONArray("seasons");
		for (int s = 0; seasons != null && s < seasons.length(); s++)
		{
			JSONArray eps = seasons.optJSONObject(s).optJSONArray("episodes");
			for (int e = 0; e < eps.length(); e++)
				list.add(eps.optJSONObject(e));
		}
		return list;
	}

	// seconds since midnight in the data's time zone
	private int nowSeconds()
	{
		return LocalTime.now(ZoneId.of(m_config.optString("timeZone", "UTC"))).toSecondOfDay();
	}

	private static int minutes(String hhmm)
	{
		String[] p = hhmm.split(":");
		return parseInt(p[0], 0) * 60 + (p.length > 1 ? parseInt(p[1], 0) : 0);
	}

	private static String vttTime(int seconds)
	{
		return String.format("%02d:%02d:%02d.000", seconds / 3600, seconds / 60 % 60, seconds % 60);
	}

	// lower case without diacritics, for matching search terms
	private static String fold(String s)
	{
		return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase().trim();
	}

	private static int parseInt(String s, int fallback)
	{
		try
		{
			return Integer.parseInt(s.trim());
		}
		catch (NumberFormatException e)
		{
			return fallback;
		}
	}

	private static String hex(byte[] bytes)
	{
		StringBuilder b = new StringBuilder();
		for (byte x : bytes)
			b.append(String.format("%02x", x));
		return b.toString();
	}

	static JSONObject obj(Object... keysAndValues)
	{
		JSONObject o = new JSONObject();
		for (int i = 0; i + 1 < keysAndValues.length; i += 2)
			put(o, (String) keysAndValues[i], keysAndValues[i + 1]);
		return o;
	}

	static void put(JSONObject o, String key, Object value)
	{
		try
		{
			o.put(key, value);
		}
		catch (JSONException e)
		{
			throw new IllegalArgumentException(e);
		}
	}

	private static void parseForm(String form, Map<String, String> into)
	{
		if (form == null || form.isEmpty())
			return;
		for (String pair : form.split("&"))
		{
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
	}

	private static Object read(File f) throws IOException
	{
		try
		{
			return new JSONTokener(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)).nextValue();
		}
		catch (JSONException e)
		{
			throw new IOException(f + ": " + e.getMessage(), e);
		}
	}

	private void json(Req r, Object body) throws IOException
	{
		json(r, 200, body);
	}

	private void json(Req r, int status, Object body) throws IOException
	{
		send(r.ex, status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
	}

	private void text(Req r, int status, String body) throws IOException
	{
		send(r.ex, status, "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
	}

	private void html(Req r, int status, String body) throws IOException
	{
		send(r.ex, status, "text/html; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException
	{
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		ex.getResponseBody().write(body);
	}

	/*** END helpers ***/
}
