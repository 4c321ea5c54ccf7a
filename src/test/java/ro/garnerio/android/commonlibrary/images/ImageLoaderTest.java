/*
 * Tests ImageLoader's three load forms against a local HttpServer that serves image bytes for
 * paths ending in .png and 404 for anything else, counting every request. The delegate records
 * each callback's arguments and whether the callback ran on the main looper. awaitCalls polls by
 * idling that looper until the expected number of callbacks has arrived. The tests check that
 * callbacks echo their arguments, that a superseded load is flagged as garbage, and, through the
 * request count, when an image is fetched again.
 */
package ro.garnerio.android.commonlibrary.images;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {

	/**
	 * Bytes the server returns for any path ending in .png.
	 */
	private static final byte[] PNG = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");

	private HttpServer m_server;
	private String m_base;
	/**
	 * Incremented from the server's handler threads, hence atomic.
	 */
	private final AtomicInteger m_requests = new AtomicInteger();
	/** One row per callback: view(s), url(s), index, drawable(s), flag(s), and whether it came on the main looper. */
	private final List<Object[]> m_calls = new ArrayList<Object[]>();

	/**
	 * Each overload records its arguments in parameter order with onMain last, so the tests index
	 * each row by that overload's parameters.
	 */
	private final ImageLoader.ImageLoaderDelegate m_delegate = new ImageLoader.ImageLoaderDelegate() {
		@Override
		public void ImageReady(View view, String url, int index, Drawable drawable, boolean isGarbage) {
			m_calls.add(new Object[] { view, url, index, drawable, isGarbage, onMain() });
		}
		@Override
		public void ImageReady(View view, View parent, View reflection, String url, int index, Drawable drawable, boolean isGarbage) {
			m_calls.add(new Object[] { view, parent, url, index, drawable, isGarbage, onMain() });
		}
		@Override
		public void ImagePairReady(View view1, View view2, View parent, View reflection, String url1, String url2, int index, Drawable drawable1, Drawable drawable2, boolean isGarbage1, boolean isGarbage2) {
			m_calls.add(new Object[] { view1, view2, parent, url1, url2, index, drawable1, drawable2, isGarbage1, isGarbage2, onMain() });
		}
	};

	private static boolean onMain() {
		return Looper.myLooper() == Looper.getMainLooper();
	}

	@Before
	public void startServer() throws Exception {
		m_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		m_server.createContext("/", ex -> {
			m_requests.incrementAndGet();
			boolean found = ex.getRequestURI().getPath().endsWith(".png");
			// A length of -1 sends the 404 with no body.
			ex.sendResponseHeaders(found ? 200 : 404, found ? PNG.length : -1);
			try (OutputStream out = ex.getResponseBody()) { if (found) out.write(PNG); }
		});
		m_server.start();
		m_base = "http://127.0.0.1:" + m_server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		m_server.stop(0);
	}

	private void awaitCalls(int count) throws InterruptedException {
		// Up to 500 rounds of 10 ms, each running the callbacks queued on the main looper; the
		// final assert also fails if more calls arrived than expected.
		for (int i = 0; i < 500 && m_calls.size() < count; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(count, m_calls.size());
	}

	private View view() {
		return new View(RuntimeEnvironment.getApplication());
	}

	@Test
	public void eachLoadFormAnswersOnTheMainLooperWithItsOwnArguments() throws Exception {
		View v = view(), parent = view(), p1 = view(), p2 = view();
		// The index -3 must come back unchanged in the callback.
		ImageLoader.Load(v, m_base + "/a.png", -3, true, m_delegate);
		awaitCalls(1);
		Object[] c = m_calls.get(0);
		assertSame(v, c[0]);
		assertEquals(m_base + "/a.png", c[1]);
		assertEquals(-3, c[2]);
		assertTrue(c[3] instanceof BitmapDrawable);
		assertEquals(false, c[4]);

		// A 404 gives a null drawable and is not flagged as garbage.
		ImageLoader.Load(v, parent, null, m_base + "/missing", 4, true, m_delegate);
		awaitCalls(2);
		c = m_calls.get(1);
		assertSame(parent, c[1]);
		assertEquals(4, c[3]);
		assertNull(c[4]);
		assertEquals(false, c[5]);

		ImageLoader.LoadPair(p1, p2, parent, null, m_base + "/b.png", "", 7, true, m_delegate);
		// An empty URL with a null delegate must add no callback, so exactly three calls are
		// expected.
		ImageLoader.Load(view(), "", 1, true, null);
		awaitCalls(3);
		c = m_calls.get(2);
		assertSame(p2, c[1]);
		assertEquals(7, c[5]);
		assertTrue(c[6] instanceof BitmapDrawable);
		assertNull(c[7]);
		assertEquals(false, c[8]);
		assertEquals(false, c[9]);
		for (Object[] call : m_calls)
			assertEquals(true, call[call.length - 1]);
	}

	@Test
	public void staleResultsAreGarbageAndOnlyKeptImagesAreCached() throws Exception {
		View v = view();
		ImageLoader.Load(v, m_base + "/old.png", 0, true, m_delegate);
		// The second load for the same view supersedes the first, so only the old.png result is
		// flagged as garbage, whichever load finishes first.
		ImageLoader.Load(v, m_base + "/new.png", 0, true, m_delegate);
		awaitCalls(2);
		for (Object[] c : m_calls)
			assertEquals(c[1].equals(m_base + "/old.png"), c[4]);

		ImageLoader.Load(view(), m_base + "/old.png", 0, true, m_delegate);
		awaitCalls(3);
		assertFalse((Boolean) m_calls.get(2)[4]);
		assertTrue(m_calls.get(2)[3] instanceof BitmapDrawable);
		// Still two requests, so old.png was served without being fetched again.
		assertEquals(2, m_requests.get());

		ImageLoader.Load(view(), m_base + "/fresh.png", 0, true, m_delegate);
		awaitCalls(4);
		// The same URL with false as the fourth argument is fetched again, giving four requests in
		// all.
		ImageLoader.Load(view(), m_base + "/fresh.png", 0, false, m_delegate);
		awaitCalls(5);
		assertEquals(4, m_requests.get());
	}
}
