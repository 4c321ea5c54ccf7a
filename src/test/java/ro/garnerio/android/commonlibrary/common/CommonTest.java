/*
 * Tests Common's HTTP and text helpers against a JDK HttpServer on a free local port, started
 * before each test and stopped after it. The server echoes method, content type, body and Cookie
 * header as JSON, so the tests check what the helpers sent. /login also sets a session cookie that
 * later calls are expected to carry. The failure cases expect empty results, never null.
 */
package ro.garnerio.android.commonlibrary.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

@RunWith(RobolectricTestRunner.class)
public class CommonTest {

	private HttpServer m_server;
	private String m_base;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, which is read back into m_base.
		m_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// /echo answers method, content type, body and the Cookie header as JSON; /login also sets a cookie
		m_server.createContext("/", (HttpExchange ex) -> {
			try (OutputStream out = ex.getResponseBody()) {
				byte[] bytes = reply(ex).getBytes("UTF-8");
				ex.sendResponseHeaders(200, bytes.length);
				out.write(bytes);
			} catch (JSONException e) {
				// The handler may only throw IOException, so the JSON error is wrapped.
				throw new IOException(e);
			}
		});
		m_server.start();
		m_base = "http://127.0.0.1:" + m_server.getAddress().getPort();
	}

	private static String reply(HttpExchange ex) throws IOException, JSONException {
		String path = ex.getRequestURI().getPath();
		String body = new String(ex.getRequestBody().readAllBytes(), "UTF-8");
		if (path.equals("/login"))
			ex.getResponseHeaders().add("Set-Cookie", "sid=s42; Path=/");
		// /text answers plain text and /bad answers broken JSON; String.valueOf turns a missing
		// header into the text null.
		return path.equals("/text") ? "id=7" : path.equals("/bad") ? "{oops" : new JSONObject()
				.put("method", ex.getRequestMethod()).put("type", String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")))
				.put("body", body).put("cookie", String.valueOf(ex.getRequestHeaders().getFirst("Cookie"))).toString();
	}

	@After
	public void stopServer() {
		m_server.stop(0);
	}

	@Test
	public void getAndPostShareTheSessionCookie() throws Exception {
		// These values check form encoding: the space becomes +, ş becomes its two UTF-8 bytes
		// %C5%9F, and & becomes %26.
		List<NameValuePair> form = Arrays.<NameValuePair>asList(new BasicNameValuePair("user", "a b"), new BasicNameValuePair("pass", "ş&"));
		JSONObject login = Common.jsonDictWithContentsOfURL(m_base + "/login", form);
		assertEquals("POST", login.getString("method"));
		assertEquals("application/x-www-form-urlencoded", login.getString("type"));
		assertEquals("user=a+b&pass=%C5%9F%26", login.getString("body"));

		// This must come after the login call, because the cookie that call set is expected back
		// on a plain GET.
		JSONObject get = Common.jsonDictWithContentsOfURL(m_base + "/echo?x=1");
		assertEquals("GET", get.getString("method"));
		assertEquals("sid=s42", get.getString("cookie"));

		// An empty form list still makes a POST, with an empty body.
		JSONObject emptyPost = Common.directJsonDictWithContentsOfURL(m_base + "/echo", new ArrayList<NameValuePair>());
		assertEquals("POST", emptyPost.getString("method"));
		assertEquals("", emptyPost.getString("body"));
		assertEquals("sid=s42", emptyPost.getString("cookie"));
		// Without a form list the same helper sends GET.
		assertEquals("GET", Common.directJsonDictWithContentsOfURL(m_base + "/echo").getString("method"));
		assertEquals("id=7", Common.stringWithContentsOfURL(m_base + "/text", 2000));
	}

	@Test
	public void failuresGiveEmptyResultsNotNull() throws Exception {
		assertEquals(0, Common.jsonDictWithContentsOfURL(m_base + "/bad").length());
		// A port that was bound and then closed gives a URL whose connection should be refused.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		String refused = "http://127.0.0.1:" + closed.getLocalPort() + "/echo";
		closed.close();
		assertEquals(0, Common.jsonDictWithContentsOfURL(refused).length());
		assertEquals(0, Common.directJsonDictWithContentsOfURL(refused, new ArrayList<NameValuePair>()).length());
		assertEquals("", Common.stringWithContentsOfURL(refused));
		assertEquals("", Common.stringWithContentsOfURL(""));
		assertEquals(0, Common.jsonArrayWithString(null).length());
		// Truncated JSON gives an empty array, not an exception.
		assertEquals(0, Common.jsonArrayWithString("[1,").length());
		assertEquals(2, Common.jsonArrayWithString("[1,2]").length());
	}

	@Test
	public void textHelpers() {
		StringBuilder b = new StringBuilder("http://h/r");
		// True makes the first key start with ?; the returned flag, passed back in, makes the next
		// key start with &. The already-encoded value is appended unchanged.
		boolean first = Common.appendKey(b, "a", "1", true);
		assertFalse(Common.appendKey(b, "m", "x%7Cy", first));
		assertEquals("http://h/r?a=1&m=x%7Cy", b.toString());
		// Parsing ignores the trailing CRLF and accepts upper case, while formatting writes lower
		// case.
		assertEquals("00ff10", Common.hexStringFromByteArray(Common.hexStringToByteArray("00FF10\r\n")));
		assertEquals(0, Common.hexStringToByteArray(null).length);
	}
}
