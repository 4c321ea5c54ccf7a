/*
 * Checks EndlessAdapter's pending-row rules with a small subclass that starts with one item, adds
 * two per request and says nothing follows on the third. The first test runs requests inline and
 * calls appendCachedData and onDataReady by hand, showing that the pending row asks once and asks
 * again only after data lands, and that stop and restart remove and bring back that row. The
 * second lets requests run in the background and idles the main looper until three pages are
 * appended.
 */
package ro.garnerio.android.tvrplus.lib.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EndlessAdapterTest {

	/** Each request fetches two more items; the third request answers that nothing follows. */
	static class Pages extends EndlessAdapter {
		final View m_pending;
		final ArrayList<String> m_fetched = new ArrayList<String>();
		/**
		 * How many times cacheInBackground has run; the page names and the stop both rest on it.
		 */
		int m_requests;

		Pages(Context c) {
			super(new ArrayAdapter<String>(c, android.R.layout.simple_list_item_1, new ArrayList<String>(Arrays.asList("x"))));
			m_pending = new View(c);
		}

		@Override
		protected boolean cacheInBackground() {
			m_requests++;
			m_fetched.addAll(Arrays.asList("p" + m_requests, "q" + m_requests));
			// true while more may follow; the third call returns false, which ends appending.
			return m_requests < 3;
		}

		@Override
		protected void appendCachedData() {
			@SuppressWarnings("unchecked")
			ArrayAdapter<String> a = (ArrayAdapter<String>) getWrappedAdapter();
			// Moves the buffered items into the wrapped adapter and empties the buffer, so each
			// page is added once.
			a.addAll(m_fetched);
			m_fetched.clear();
		}

		@Override
		protected View getPendingView(ViewGroup parent) {
			return m_pending;
		}
	}

	@Test
	public void pendingRowAsksOnceAndCannotBeTapped() {
		Context c = RuntimeEnvironment.getApplication();
		Pages a = new Pages(c);
		// Requests now run on this thread, so the count is checked right after getView.
		a.setRunInBackground(false);
		FrameLayout parent = new FrameLayout(c);

		// One item plus the pending row.
		assertEquals(2, a.getCount());
		// The pending row can't be tapped and has no item.
		assertFalse(a.isEnabled(1));
		assertNull(a.getItem(1));
		assertSame(a.m_pending, a.getView(1, null, parent));
		// A second getView of the pending row before data lands asks nothing more.
		a.getView(1, null, parent);
		assertEquals(1, a.m_requests);

		// the data lands later: only then may the pending row ask again
		a.appendCachedData();
		a.onDataReady();
		// x, p1, q1 and the pending row make 4.
		assertEquals(4, a.getCount());
		a.getView(3, null, parent);
		assertEquals(2, a.m_requests);

		a.stopAppending();
		// Stopping removes the pending row: 3 rows; restarting brings it back.
		assertEquals(3, a.getCount());
		a.restartAppending();
		assertEquals(4, a.getCount());
	}

	@Test
	public void backgroundRequestsAppendUntilNothingFollows() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		Pages a = new Pages(c);
		FrameLayout parent = new FrameLayout(c);
		// Stops at 7 rows, x plus three pages of two and no pending row, or after 200 tries.
		for (int i = 0; i < 200 && a.getCount() != 7; i++) {
			// the last row is the pending one while appending
			a.getView(a.getCount() - 1, null, parent);
			// Gives the background request time, then idles the main looper so its result is
			// applied there.
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// x + three pages, no pending row after the third answered false
		assertEquals(7, a.getCount());
		assertEquals("q3", a.getItem(6));
		// Exactly three requests: the false answer stopped further ones.
		assertEquals(3, a.m_requests);
	}
}
