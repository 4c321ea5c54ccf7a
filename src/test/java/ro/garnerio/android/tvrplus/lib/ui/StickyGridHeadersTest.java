/*
 * Robolectric tests of StickyGridHeadersGridView backed by a small two-section adapter. The grid
 * wraps that adapter in a StickyGridHeadersBaseAdapterWrapper, which adds a header row and filler
 * cells to each section. The first test checks the wrapper's position mapping, its enabled flags
 * and the header-row geometry, then taps an item and translates the click position back to the
 * item. The second changes the column count after setAdapter and shows that a notify on the
 * wrapper recounts positions.
 */
package ro.garnerio.android.tvrplus.lib.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ro.garnerio.android.tvrplus.lib.ui.stickygridadapters.StickyGridHeadersBaseAdapter;
import ro.garnerio.android.tvrplus.lib.ui.stickygridadapters.StickyGridHeadersBaseAdapterWrapper;
import ro.garnerio.android.tvrplus.lib.ui.stickygridadapters.StickyGridHeadersGridView;

@RunWith(RobolectricTestRunner.class)
public class StickyGridHeadersTest {

	/** Sections of strings; like GroupedGridAdapter it registers no observers. */
	static class Sections extends BaseAdapter implements StickyGridHeadersBaseAdapter {
		/**
		 * One inner list per section; the tests change these lists directly.
		 */
		final List<List<String>> m_sections = new ArrayList<List<String>>();

		/**
		 * The list is rebuilt on each call, so counts and items follow any change to m_sections.
		 */
		List<String> flat() {
			List<String> all = new ArrayList<String>();
			for (List<String> s : m_sections) all.addAll(s);
			return all;
		}

		public int getCount() { return flat().size(); }
		public Object getItem(int position) { return flat().get(position); }
		public long getItemId(int position) { return position; }
		public int getCountForHeader(int header) { return m_sections.get(header).size(); }
		public int getNumHeaders() { return m_sections.size(); }

		public View getView(int position, View convertView, ViewGroup parent) {
			// A new TextView is made every time and convertView is ignored; each item row is 80 px
			// tall.
			TextView v = new TextView(parent.getContext());
			v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 80));
			v.setText(flat().get(position));
			return v;
		}

		public View getHeaderView(int position, View convertView, ViewGroup parent) {
			TextView v = new TextView(parent.getContext());
			// The header asks for 50 by 30 px; the test later finds it stretched to the 200 px
			// grid width.
			v.setLayoutParams(new ViewGroup.LayoutParams(50, 30));
			v.setText("section " + position);
			return v;
		}
	}

	private static Sections sections() {
		Sections s = new Sections();
		s.m_sections.add(new ArrayList<String>(Arrays.asList("a0", "a1", "a2")));
		s.m_sections.add(new ArrayList<String>(Arrays.asList("b0", "b1")));
		return s;
	}

	@Test
	public void headerRowsPositionsAndTheItemOfATap() {
		// setup() takes the activity through create, start and resume so the grid can attach and
		// lay out.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		StickyGridHeadersGridView grid = new StickyGridHeadersGridView(activity);
		grid.setNumColumns(2);
		grid.setAdapter(sections());
		final List<Object> tapped = new ArrayList<Object>();
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The click position counts header and filler cells, so it is turned back into the
				// item at that spot.
				tapped.add(((StickyGridHeadersBaseAdapterWrapper) parent.getAdapter()).getTranslatedPositionItem(position));
			}
		});
		FrameLayout root = new FrameLayout(activity);
		// At 1000 px tall every row fits (30 + 80 + 80 + 30 + 80 = 300), so all ten positions have
		// child views.
		root.addView(grid, new FrameLayout.LayoutParams(200, 1000));
		activity.setContentView(root);
		// Running the main looper lets the pending layout pass happen before anything is measured.
		shadowOf(Looper.getMainLooper()).idle();

		// 2 columns: header, filler, a0 a1, a2 filler | header, filler, b0 b1
		StickyGridHeadersBaseAdapterWrapper w = (StickyGridHeadersBaseAdapterWrapper) grid.getAdapter();
		// Section a uses 2 header cells plus 3 items padded to 4, which is 6; section b uses 2
		// plus 2, which is 4; together 10.
		assertEquals(10, w.getCount());
		assertEquals(0, w.getPositionFromHeader(0));
		assertEquals(6, w.getPositionFromHeader(1));
		// Position 5 is the filler after a2, which still belongs to section 0.
		assertEquals(0, w.getHeaderFromPosition(5));
		assertEquals(1, w.getHeaderFromPosition(6));
		assertEquals(1, w.getHeaderFromPosition(9));
		// 0 and 6 are headers, 1 and 7 their fillers, and 5 pads a2's row; 8 is b0.
		assertFalse(w.isEnabled(0) || w.isEnabled(1) || w.isEnabled(5) || w.isEnabled(7));
		assertTrue(w.isEnabled(8));

		// the header spans the row; the filler keeps the row as tall as the header
		assertEquals(200, grid.getChildAt(0).getWidth());
		assertEquals(30, grid.getChildAt(1).getHeight());
		// The first item row begins where the 30 px header row ends.
		assertEquals(30, grid.getChildAt(2).getTop());

		// Child indices start at the first visible position, so it is subtracted from b0's
		// position 8.
		View b0 = grid.getChildAt(8 - grid.getFirstVisiblePosition());
		long t = SystemClock.uptimeMillis();
		float x = b0.getLeft() + 5, y = b0.getTop() + 5;
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		// Waiting one second runs the delayed work the tap left on the main looper, which delivers
		// the click.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("[b0]", tapped.toString());
	}

	@Test
	public void columnCountAndTheWrappersNotifyReachTheGrid() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		StickyGridHeadersGridView grid = new StickyGridHeadersGridView(activity);
		Sections s = sections();
		grid.setNumColumns(2);
		grid.setAdapter(s);
		// With 3 columns each section takes a header row of 3 and its items padded to 3: 6 per
		// section.
		grid.setNumColumns(3);
		// 3 + 3 per section
		assertEquals(12, grid.getCount());

		// The grid cannot see this change until notifyDataSetChanged is called on the wrapper
		// below.
		s.m_sections.get(1).addAll(Arrays.asList("b2", "b3"));
		((BaseAdapter) grid.getAdapter()).notifyDataSetChanged();
		// Section b now takes 3 header cells plus 4 items padded to 6, which is 9; adding section
		// a's 6 gives 15.
		assertEquals(15, grid.getCount());
		// Section b starts at 6: the header row fills 6 to 8 and b0 to b3 fill 9 to 12.
		assertEquals("b3", ((StickyGridHeadersBaseAdapterWrapper) grid.getAdapter()).getTranslatedPositionItem(12));
	}
}
