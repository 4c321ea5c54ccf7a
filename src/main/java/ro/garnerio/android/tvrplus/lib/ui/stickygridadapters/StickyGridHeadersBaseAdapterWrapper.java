package ro.garnerio.android.tvrplus.lib.ui.stickygridadapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Lays a {@link StickyGridHeadersBaseAdapter} out as grid positions: every section starts a row
 * with its header (position 0 of the row, drawn across the whole row) and fillers for the other
 * columns, then its items, then fillers up to the end of the last row. Grid positions are
 * translated here, so getItem and getTranslatedPositionItem take grid positions. Observers are
 * the wrapper's own: notifyDataSetChanged redraws the grid whatever the wrapped adapter does.
 */
public class StickyGridHeadersBaseAdapterWrapper extends BaseAdapter {
	private static final int HEADER = -1;
	private static final int FILLER = -2;

	private final StickyGridHeadersGridView m_grid;
	private final StickyGridHeadersBaseAdapter m_delegate;
	private int m_numColumns;

	public StickyGridHeadersBaseAdapterWrapper(StickyGridHeadersGridView grid, StickyGridHeadersBaseAdapter delegate, int numColumns) {
		m_grid = grid;
		m_delegate = delegate;
		m_numColumns = Math.max(1, numColumns);
	}

	StickyGridHeadersBaseAdapter getWrappedAdapter() {
		return m_delegate;
	}

	void setNumColumns(int numColumns) {
		numColumns = Math.max(1, numColumns);
		if (numColumns != m_numColumns) {
			m_numColumns = numColumns;
			notifyDataSetChanged();
		}
	}

	private int sectionSize(int section) {
		int rows = (m_delegate.getCountForHeader(section) + m_numColumns - 1) / m_numColumns;
		return m_numColumns * (1 + rows);
	}

	/**
	 * Returns {section, position in the wrapped adapter or HEADER or FILLER}.
	 */
	private int[] translate(int position) {
		int items = 0;
		int sections = m_delegate.getNumHeaders();
		for (int s = 0; s < sections; s++) {
			int size = sectionSize(s);
			if (position < size) {
				if (position < m_numColumns) return new int[] { s, position == 0 ? HEADER : FILLER };
				int i = position - m_numColumns;
				return new int[] { s, i < m_delegate.getCountForHeader(s) ? items + i : FILLER };
			}
			position -= size;
			items += m_delegate.getCountForHeader(s);
		}
		return new int[] { Math.max(0, sections - 1), FILLER };
	}

	/** Section of the row that holds this grid position. */
	public int getHeaderFromPosition(int position) {
		return translate(position)[0];
	}

	/** Grid position of the section's header. */
	public int getPositionFromHeader(int section) {
		int position = 0;
		for (int s = 0; s < section; s++) position += sectionSize(s);
		return position;
	}

	/** The wrapped adapter's item at this grid position, null for headers and fillers. */
	public Object getTranslatedPositionItem(int position) {
		return getItem(position);
	}

	@Override
	public int getCount() {
		return getPositionFromHeader(m_delegate.getNumHeaders());
	}

	@Override
	public Object getItem(int position) {
		int p = translate(position)[1];
		return p >= 0 ? m_delegate.getItem(p) : null;
	}

	@Override
	public long getItemId(int position) {
		int p = translate(position)[1];
		return p >= 0 ? m_delegate.getItemId(p) : -1;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		int p = translate(position)[1];
		return p >= 0 && m_delegate.isEnabled(p);
	}

	@Override
	public int getViewTypeCount() {
		return m_delegate.getViewTypeCount() + 2;
	}

	@Override
	public int getItemViewType(int position) {
		int p = translate(position)[1];
		if (p >= 0) return m_delegate.getItemViewType(p);
		return m_delegate.getViewTypeCount() + (p == HEADER ? 0 : 1);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int[] t = translate(position);
		if (t[1] >= 0) return m_delegate.getView(t[1], convertView, parent);

		View cell;
		if (t[1] == HEADER) {
			HeaderCell header = convertView != null ? (HeaderCell) convertView : new HeaderCell(parent.getContext());
			View old = header.getChildCount() > 0 ? header.getChildAt(0) : null;
			View view = m_delegate.getHeaderView(t[0], old, header);
			if (view != old) {
				header.removeAllViews();
				header.addView(view);
			}
			cell = header;
		} else {
			cell = convertView != null ? convertView : new FillerCell(parent.getContext());
		}
		// the grid measures a view again only if it asks, and these take their size from the row
		cell.forceLayout();
		return cell;
	}

	/**
	 * Measures its header across all columns of the grid, from the first column on.
	 */
	private class HeaderCell extends ViewGroup {
		HeaderCell(Context context) {
			super(context);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int width = MeasureSpec.getSize(widthMeasureSpec) * m_numColumns + m_grid.getHorizontalSpacing() * (m_numColumns - 1);
			View header = getChildAt(0);
			ViewGroup.LayoutParams lp = header.getLayoutParams();
			header.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					lp != null && lp.height >= 0 ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
							: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			setMeasuredDimension(width, header.getMeasuredHeight());
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			View header = getChildAt(0);
			header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
		}
	}

	/**
	 * An empty cell as tall as the cell left of it, so the grid's row keeps that height.
	 */
	private static class FillerCell extends View {
		FillerCell(Context context) {
			super(context);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int height = 0;
			if (getParent() instanceof ViewGroup) {
				ViewGroup row = (ViewGroup) getParent();
				int index = row.indexOfChild(this);
				if (index > 0) height = row.getChildAt(index - 1).getMeasuredHeight();
			}
			setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
		}
	}
}
