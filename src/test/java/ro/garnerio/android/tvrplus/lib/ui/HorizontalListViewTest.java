/*
 * Robolectric tests that drive HorizontalListView through real measure and layout passes and
 * synthetic touches. The list helper gives every child a fixed width and tags it with its
 * position, so childAtLeft can name the item whose left edge sits at a given x. One test covers
 * paging: an index set before layout, repeated page reports and drag snapping. The other covers
 * clamping of an offset set before layout, scroll reports and taps reaching the item under the
 * finger.
 */
package ro.garnerio.android.tvrplus.lib.ui;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ro.garnerio.android.commonlibrary.HorizontalListView;

@RunWith(RobolectricTestRunner.class)
public class HorizontalListViewTest {

	/** items of 100 px, each view tagged with its position */
	private HorizontalListView list(int items) {
		Context c = RuntimeEnvironment.getApplication();
		HorizontalListView hlv = new HorizontalListView(c);
		List<String> data = new ArrayList<String>();
		for (int i = 0; i < items; i++) data.add("" + i);
		// Resource id 0 is never inflated, because getView is overridden and builds plain views
		// itself.
		hlv.setAdapter(new ArrayAdapter<String>(c, 0, data) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// The tag is set again on a reused convertView, so a recycled view always carries
				// its new position.
				View v = convertView != null ? convertView : new View(getContext());
				v.setLayoutParams(new ViewGroup.LayoutParams(100, ViewGroup.LayoutParams.MATCH_PARENT));
				v.setTag(position);
				return v;
			}
		});
		return hlv;
	}

	private static void layout(View v, int width) {
		// Both specs are EXACTLY, so the list is exactly width by 50 px and children with
		// MATCH_PARENT height get 50.
		v.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(50, MeasureSpec.EXACTLY));
		v.layout(0, 0, width, 50);
	}

	private static void touch(View v, int action, long time, float x) {
		// Down time is 0 and y is fixed at 10, so only x and the event time change between calls.
		MotionEvent ev = MotionEvent.obtain(0, time, action, x, 10, 0);
		v.dispatchTouchEvent(ev);
		ev.recycle();
	}

	private static View childAtLeft(HorizontalListView hlv, int left) {
		// Only an exact left edge matches; with no match the caller's getTag throws a
		// NullPointerException rather than failing an assertion.
		for (int i = 0; i < hlv.getChildCount(); i++) if (hlv.getChildAt(i).getLeft() == left) return hlv.getChildAt(i);
		return null;
	}

	@Test
	public void pagingReportsPageChangesAndSnapsDrags() {
		HorizontalListView hlv = list(3);
		final List<Integer> pages = new ArrayList<Integer>();
		hlv.enablePaging(new HorizontalListView.PagingDelegate() {
			public void pageChanged(int position) {
				pages.add(position);
			}
		});
		// set before the first layout: applied by it
		hlv.setPageIndex(2);
		// At 100 px wide one page holds one item, so page 2 puts item 2 at left 0.
		layout(hlv, 100);
		assertEquals(2, hlv.getPageIndex());
		assertEquals(2, childAtLeft(hlv, 0).getTag());
		// the same page again is still reported (the trailer auto-next relies on it)
		hlv.setPageIndex(0);
		hlv.setPageIndex(0);
		assertEquals(0, childAtLeft(hlv, 0).getTag());

		// a slow drag past half a page snaps to the next page and reports it
		touch(hlv, MotionEvent.ACTION_DOWN, 0, 90);
		// The drag covers 90 px, more than half of the 100 px page, spread over three seconds so
		// the velocity stays low.
		touch(hlv, MotionEvent.ACTION_MOVE, 1000, 60);
		touch(hlv, MotionEvent.ACTION_MOVE, 2000, 0);
		touch(hlv, MotionEvent.ACTION_UP, 3000, 0);
		assertEquals(1, hlv.getPageIndex());
		// In order: 2 from the first layout applying the preset page, 0 for each of the two
		// repeated calls, and 1 from the snap.
		assertEquals("[2, 0, 0, 1]", pages.toString());
	}

	@Test
	public void offsetBeforeLayoutIsClampedReportedAndTapsReachTheItem() {
		HorizontalListView hlv = list(5);
		final List<Integer> xs = new ArrayList<Integer>();
		hlv.setOnScrollListener(new HorizontalListView.OnScrollListener() {
			public void onScrolled(HorizontalListView v, int x) {
				xs.add(x);
			}
		});
		final List<String> clicks = new ArrayList<String>();
		hlv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				clicks.add(view.getTag() + "@" + position);
			}
		});
		// 1000 exceeds the scroll range, so it has to be clamped when the first layout runs.
		hlv.setCurrX(1000);
		layout(hlv, 250);
		// Five 100 px items make 500 px of content; minus the 250 px width that leaves 250.
		assertEquals(250, hlv.getMaxX());
		// Only the clamped 250 is reported, never the requested 1000.
		assertEquals("[250]", xs.toString());
		// positions 2..4 show at -50, 50, 150
		assertEquals(3, childAtLeft(hlv, 50).getTag());

		// At offset 250, view x 60 is content x 310, which falls in item 3's span of 300 to 400.
		touch(hlv, MotionEvent.ACTION_DOWN, 0, 60);
		touch(hlv, MotionEvent.ACTION_UP, 100, 60);
		assertEquals("[3@3]", clicks.toString());

		// Item 1 spans content x 100 to 200, so scrolling to 100 puts it at left 0.
		hlv.scrollTo(100, 0);
		assertEquals("[250, 100]", xs.toString());
		assertEquals(1, childAtLeft(hlv, 0).getTag());
	}
}
