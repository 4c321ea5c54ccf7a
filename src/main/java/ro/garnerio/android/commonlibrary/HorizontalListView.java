package ro.garnerio.android.commonlibrary;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.ArrayList;

/**
 * A horizontally scrolling row of adapter views. Items are placed one item width apart, the width
 * being the measured width of item 0; each child keeps its own LayoutParams. The offset x counts
 * pixels from the left end, 0 to getMaxX(). In paging mode one item is one page.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	public interface OnScrollListener {
		void onScrolled(HorizontalListView v, int x);
	}

	public interface PagingDelegate {
		void pageChanged(int position);
	}

	public interface ArrowNavigationListener {
		void onNavigated(int direction);
	}

	private ListAdapter m_adapter;
	private boolean m_dataChanged;
	private final ArrayList<View> m_scrap = new ArrayList<View>();
	private final DataSetObserver m_observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			m_dataChanged = true;
			m_itemWidth = 0;
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			onChanged();
		}
	};

	private int m_firstPosition;
	private int m_itemWidth;
	private int m_childWidthHint;
	private int m_currX;
	private int m_reportedX = Integer.MIN_VALUE, m_reportedMaxX;

	private PagingDelegate m_pagingDelegate;
	private int m_pageIndex;
	private boolean m_applyPage;

	private OnScrollListener m_scrollListener;
	private ArrowNavigationListener m_arrowListener;

	private final Scroller m_scroller;
	private VelocityTracker m_velocity;
	private final int m_touchSlop, m_minFling;
	private float m_downX, m_downY, m_lastX;
	private boolean m_dragging;

	private final Runnable m_scrollRunnable = new Runnable() {
		@Override
		public void run() {
			if (m_scroller.computeScrollOffset()) {
				scrollToX(m_scroller.getCurrX());
				postOnAnimation(this);
			}
		}
	};

	public HorizontalListView(Context context) {
		this(context, null);
	}

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		m_scroller = new Scroller(context);
		ViewConfiguration vc = ViewConfiguration.get(context);
		m_touchSlop = vc.getScaledTouchSlop();
		m_minFling = vc.getScaledMinimumFlingVelocity();
	}

	@Override
	public ListAdapter getAdapter() {
		return m_adapter;
	}

	/**
	 * Starts from the left end (page 0) with fresh views.
	 */
	@Override
	public void setAdapter(ListAdapter adapter) {
		if (m_adapter != null) m_adapter.unregisterDataSetObserver(m_observer);
		m_adapter = adapter;
		if (m_adapter != null) m_adapter.registerDataSetObserver(m_observer);
		m_scroller.forceFinished(true);
		removeAllViewsInLayout();
		m_scrap.clear();
		m_firstPosition = 0;
		m_itemWidth = 0;
		m_currX = 0;
		m_pageIndex = 0;
		m_reportedX = Integer.MIN_VALUE;
		requestLayout();
		invalidate();
	}

	/** There is no selection; required by AdapterView. */
	@Override
	public View getSelectedView() {
		return null;
	}

	/** There is no selection; required by AdapterView. */
	@Override
	public void setSelection(int position) {
	}

	public void setOnScrollListener(OnScrollListener l) {
		m_scrollListener = l;
	}

	public void setOnArrowNavigationListener(ArrowNavigationListener l) {
		m_arrowListener = l;
	}

	/**
	 * Width given to items whose LayoutParams set no width of their own.
	 */
	public void setChildWidthHint(int px) {
		m_childWidthHint = px;
	}

	/**
	 * Sets the offset without animation; before the first layout it is kept and clamped then.
	 */
	public void setCurrX(int x) {
		m_scroller.forceFinished(true);
		m_reportedX = Integer.MIN_VALUE;
		scrollToX(x);
	}

	@Override
	public void scrollTo(int x, int y) {
		m_scroller.forceFinished(true);
		scrollToX(x);
	}

	public int getMaxX() {
		int count = m_adapter == null ? 0 : m_adapter.getCount();
		return Math.max(0, count * m_itemWidth - getWidth());
	}

	/**
	 * Snaps drags and flings to whole items and reports page changes to d.
	 */
	public void enablePaging(PagingDelegate d) {
		m_pagingDelegate = d;
	}

	public int getPageIndex() {
		return m_pageIndex;
	}

	/**
	 * Shows the page at once (at the next layout if there was none yet) and reports it, even when
	 * it is the current one.
	 */
	public void setPageIndex(int index) {
		m_scroller.forceFinished(true);
		m_pageIndex = index;
		m_applyPage = true;
		scrollToX(m_currX);
		if (m_pagingDelegate != null) m_pagingDelegate.pageChanged(index);
	}

	/**
	 * Moves one item (or page) left or right; if an item holds the focus, the focus moves to its
	 * neighbour, which is scrolled into view. Returns false when nothing moved.
	 */
	public boolean arrowScroll(int direction) {
		int step = direction == View.FOCUS_LEFT ? -1 : direction == View.FOCUS_RIGHT ? 1 : 0;
		int count = m_adapter == null ? 0 : m_adapter.getCount();
		if (step == 0 || count == 0) return false;

		if (m_pagingDelegate != null) {
			int page = m_pageIndex + step;
			if (page < 0 || page >= count) return false;
			setPageIndex(page);
			return true;
		}
		if (m_itemWidth == 0) return false;

		m_scroller.forceFinished(true);
		View focused = getFocusedChild();
		if (focused != null) {
			int pos = m_firstPosition + indexOfChild(focused) + step;
			if (pos < 0 || pos >= count) return false;
			scrollToX(Math.max(Math.min(m_currX, pos * m_itemWidth), (pos + 1) * m_itemWidth - getWidth()));
			View next = getChildAt(pos - m_firstPosition);
			if (next != null) next.requestFocus();
			return true;
		}
		int oldX = m_currX;
		scrollToX(m_currX + step * m_itemWidth);
		return m_currX != oldX;
	}

	/**
	 * D-pad left/right that no item used moves along the list and is reported to the arrow
	 * navigation listener.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (super.dispatchKeyEvent(event)) return true;
		if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
		int direction = event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT
				: event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_RIGHT : 0;
		if (direction == 0 || !arrowScroll(direction)) return false;
		if (m_arrowListener != null) m_arrowListener.onNavigated(direction);
		return true;
	}

	//////////////////////
	// Layout

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		m_itemWidth = 0;
		m_applyPage = m_pagingDelegate != null;
		for (int i = 0; i < getChildCount(); i++) getChildAt(i).forceLayout();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		layoutChildren();
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}

	private void scrollToX(int x) {
		m_currX = x;
		if (getWidth() > 0) {
			layoutChildren();
			invalidate();
		} else {
			requestLayout();
		}
	}

	/**
	 * Clamps the offset, keeps the children of the visible positions (binding new ones from the
	 * adapter, recycling the others) and places them; reports the offset when it or the range
	 * changed.
	 */
	private void layoutChildren() {
		if (getWidth() == 0) return;
		int count = m_adapter == null ? 0 : m_adapter.getCount();
		if (m_dataChanged) {
			for (int i = 0; i < getChildCount(); i++) recycle(getChildAt(i));
			removeAllViewsInLayout();
			m_dataChanged = false;
		}
		if (m_itemWidth == 0 && count > 0) {
			View v = obtainView(0);
			measureItem(v);
			m_itemWidth = Math.max(1, v.getMeasuredWidth());
			recycle(v);
		}
		if (m_applyPage) {
			m_currX = m_pageIndex * m_itemWidth;
			m_applyPage = false;
		}
		int maxX = getMaxX();
		m_currX = Math.max(0, Math.min(m_currX, maxX));

		int first = 0, last = -1;
		if (count > 0) {
			first = m_currX / m_itemWidth;
			last = Math.min(count - 1, (m_currX + getWidth() - 1) / m_itemWidth);
		}
		for (int i = getChildCount() - 1; i >= 0; i--) {
			int pos = m_firstPosition + i;
			if (pos < first || pos > last) {
				View child = getChildAt(i);
				removeViewInLayout(child);
				recycle(child);
			}
		}
		m_firstPosition = getChildCount() > 0 ? Math.max(m_firstPosition, first) : first;
		while (m_firstPosition > first) {
			m_firstPosition--;
			View v = obtainView(m_firstPosition);
			addViewInLayout(v, 0, v.getLayoutParams(), true);
		}
		while (m_firstPosition + getChildCount() <= last) {
			View v = obtainView(m_firstPosition + getChildCount());
			addViewInLayout(v, -1, v.getLayoutParams(), true);
		}

		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int childLeft = (m_firstPosition + i) * m_itemWidth - m_currX;
			if (child.isLayoutRequested()) {
				measureItem(child);
				child.layout(childLeft, 0, childLeft + child.getMeasuredWidth(), child.getMeasuredHeight());
			} else {
				child.offsetLeftAndRight(childLeft - child.getLeft());
			}
		}

		if (m_scrollListener != null && (m_currX != m_reportedX || maxX != m_reportedMaxX)) {
			m_reportedX = m_currX;
			m_reportedMaxX = maxX;
			m_scrollListener.onScrolled(this, m_currX);
		}
	}

	private View obtainView(int position) {
		View convertView = m_scrap.isEmpty() ? null : m_scrap.remove(m_scrap.size() - 1);
		View v = m_adapter.getView(position, convertView, this);
		if (v.getLayoutParams() == null) v.setLayoutParams(generateDefaultLayoutParams());
		v.forceLayout();
		return v;
	}

	private void recycle(View v) {
		if (m_adapter != null && m_adapter.getViewTypeCount() == 1) m_scrap.add(v);
	}

	/**
	 * Widths from the item's LayoutParams (MATCH_PARENT = the list's width, otherwise the hint or
	 * the item's own); heights fill the list unless the item sets its own.
	 */
	private void measureItem(View v) {
		ViewGroup.LayoutParams lp = v.getLayoutParams();
		int widthSpec;
		if (lp.width >= 0) widthSpec = MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY);
		else if (lp.width == ViewGroup.LayoutParams.MATCH_PARENT) widthSpec = MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY);
		else if (m_childWidthHint > 0) widthSpec = MeasureSpec.makeMeasureSpec(m_childWidthHint, MeasureSpec.EXACTLY);
		else widthSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		int heightSpec;
		if (lp.height >= 0) heightSpec = MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY);
		else if (lp.height == ViewGroup.LayoutParams.WRAP_CONTENT) heightSpec = MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST);
		else heightSpec = MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY);
		v.measure(widthSpec, heightSpec);
	}

	//////////////////////
	// Touch

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (m_velocity == null) m_velocity = VelocityTracker.obtain();
		m_velocity.addMovement(ev);
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			m_downX = m_lastX = ev.getX();
			m_downY = ev.getY();
			m_dragging = false;
			m_scroller.forceFinished(true);
		}
		boolean handled = super.dispatchTouchEvent(ev);
		if (ev.getActionMasked() == MotionEvent.ACTION_UP || ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
			m_velocity.recycle();
			m_velocity = null;
		}
		return handled;
	}

	/**
	 * Takes the gesture from the children only once it is a horizontal drag, so items still get
	 * taps and vertical lists inside items still scroll.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return isEnabled() && ev.getActionMasked() == MotionEvent.ACTION_MOVE && startDrag(ev);
	}

	private boolean startDrag(MotionEvent ev) {
		float dx = Math.abs(ev.getX() - m_downX);
		if (!m_dragging && dx > m_touchSlop && dx > Math.abs(ev.getY() - m_downY)) {
			m_dragging = true;
			m_lastX = ev.getX();
			if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
		}
		return m_dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!isEnabled()) return false;
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			if (startDrag(ev)) {
				int dx = (int) (m_lastX - ev.getX());
				m_lastX -= dx;
				scrollToX(m_currX + dx);
			}
			break;
		case MotionEvent.ACTION_UP:
			if (m_dragging) {
				m_velocity.computeCurrentVelocity(1000);
				settle(m_velocity.getXVelocity());
			} else if (m_pagingDelegate != null && m_itemWidth > 0 && m_currX % m_itemWidth != 0 && m_currX != getMaxX()) {
				// the touch stopped a snap half way: finish it instead of a tap
				settle(0);
			} else {
				for (int i = 0; i < getChildCount(); i++) {
					View child = getChildAt(i);
					if (ev.getX() >= child.getLeft() && ev.getX() < child.getRight()) {
						int position = m_firstPosition + i;
						performItemClick(child, position, m_adapter.getItemId(position));
						break;
					}
				}
			}
			m_dragging = false;
			break;
		case MotionEvent.ACTION_CANCEL:
			if (m_dragging) settle(0);
			m_dragging = false;
			break;
		}
		return true;
	}

	/**
	 * After a drag: in paging mode glide to the next page in the fling's direction, or to the
	 * nearest one, and report it if it changed; otherwise fling freely.
	 */
	private void settle(float velocityX) {
		int count = m_adapter == null ? 0 : m_adapter.getCount();
		if (count == 0 || m_itemWidth == 0) return;
		if (m_pagingDelegate != null) {
			int page;
			if (Math.abs(velocityX) > m_minFling) page = m_currX / m_itemWidth + (velocityX < 0 ? 1 : 0);
			else page = (m_currX + m_itemWidth / 2) / m_itemWidth;
			page = Math.max(0, Math.min(page, count - 1));
			m_scroller.startScroll(m_currX, 0, page * m_itemWidth - m_currX, 0);
			postOnAnimation(m_scrollRunnable);
			if (page != m_pageIndex) {
				m_pageIndex = page;
				m_pagingDelegate.pageChanged(page);
			}
		} else if (Math.abs(velocityX) > m_minFling) {
			m_scroller.fling(m_currX, 0, (int) -velocityX, 0, 0, getMaxX(), 0, 0);
			postOnAnimation(m_scrollRunnable);
		}
	}
}
