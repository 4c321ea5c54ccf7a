package ro.garnerio.android.tvrplus.lib.ui.stickygridadapters;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;

/**
 * A GridView of sections: setAdapter takes a {@link StickyGridHeadersBaseAdapter} and shows it
 * through a {@link StickyGridHeadersBaseAdapterWrapper} (what getAdapter returns), so positions
 * given to listeners are grid positions. The header of the section at the top stays drawn at the
 * top until the next section's header pushes it out.
 */
public class StickyGridHeadersGridView extends GridView {
	private StickyGridHeadersBaseAdapterWrapper m_wrapper;
	// not initialised here: GridView's constructor sets it through setNumColumns
	private int m_numColumns;
	private View m_stickyHeader;
	private int m_stickyBottom;
	private boolean m_downOnStickyHeader;

	public StickyGridHeadersGridView(Context context) {
		super(context);
	}

	public StickyGridHeadersGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		m_wrapper = new StickyGridHeadersBaseAdapterWrapper(this, (StickyGridHeadersBaseAdapter) adapter, m_numColumns);
		super.setAdapter(m_wrapper);
	}

	@Override
	public void setNumColumns(int numColumns) {
		super.setNumColumns(numColumns);
		m_numColumns = numColumns;
		if (m_wrapper != null) m_wrapper.setNumColumns(numColumns);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		m_stickyBottom = 0;
		if (m_wrapper == null || getChildCount() == 0 || m_wrapper.getWrappedAdapter().getNumHeaders() == 0) return;

		int first = getFirstVisiblePosition();
		int section = m_wrapper.getHeaderFromPosition(first);
		m_stickyHeader = m_wrapper.getWrappedAdapter().getHeaderView(section, m_stickyHeader, this);
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		ViewGroup.LayoutParams lp = m_stickyHeader.getLayoutParams();
		m_stickyHeader.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				lp != null && lp.height >= 0 ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
						: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		int height = m_stickyHeader.getMeasuredHeight();
		m_stickyHeader.layout(0, 0, width, height);

		int top = getPaddingTop();
		int next = m_wrapper.getPositionFromHeader(section + 1) - first;
		if (section + 1 < m_wrapper.getWrappedAdapter().getNumHeaders() && next < getChildCount()) {
			top = Math.min(top, getChildAt(next).getTop() - height);
		}
		canvas.save();
		canvas.translate(getPaddingLeft(), top);
		m_stickyHeader.draw(canvas);
		canvas.restore();
		m_stickyBottom = top + height;
	}

	/**
	 * A tap on the pinned header must not open the item drawn under it.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) m_downOnStickyHeader = ev.getY() < m_stickyBottom;
		return super.onTouchEvent(ev);
	}

	@Override
	public boolean performItemClick(View view, int position, long id) {
		boolean onHeader = m_downOnStickyHeader;
		m_downOnStickyHeader = false;
		return !onHeader && super.performItemClick(view, position, id);
	}
}
