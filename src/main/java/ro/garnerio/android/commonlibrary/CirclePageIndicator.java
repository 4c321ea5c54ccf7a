/*
 * Draws a row of dots for the pages of a ViewPager and moves the filled dot when the pager reports
 * a new page. setViewPager registers this view as the pager's listener and reads the current page.
 * onMeasure and onDraw then take the page count from the pager's adapter. With no pager or
 * adapter, the count is 0, so the view measures to its padding plus one stroke width and draws
 * nothing.
 */
package ro.garnerio.android.commonlibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * One circle per page of a ViewPager, the current one filled, the others outlined; circle
 * centres are three radii apart. Defaults are set in code (this package has no resources).
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {
	private final Paint m_fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint m_strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float m_radius;
	private ViewPager m_viewPager;
	private int m_currentPage;

	public CirclePageIndicator(Context context) {
		this(context, null);
	}

	public CirclePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = context.getResources().getDisplayMetrics().density;
		// The default radius is 3dp and the stroke is 1dp, both scaled by density; for example,
		// density 2 gives a radius of 6 px and a stroke of 2 px.
		m_radius = 3 * density;
		m_fillPaint.setColor(Color.WHITE);
		m_strokePaint.setStyle(Paint.Style.STROKE);
		m_strokePaint.setStrokeWidth(density);
		m_strokePaint.setColor(Color.LTGRAY);
	}

	public void setFillColor(int color) {
		m_fillPaint.setColor(color);
		invalidate();
	}

	public void setRadius(float radius) {
		m_radius = radius;
		requestLayout();
		invalidate();
	}

	/**
	 * Follows the pager's page changes; the pager must already have its adapter.
	 */
	public void setViewPager(ViewPager pager) {
		m_viewPager = pager;
		// Replaces whatever page change listener the pager had before.
		m_viewPager.setOnPageChangeListener(this);
		m_currentPage = pager.getCurrentItem();
		requestLayout();
		invalidate();
	}

	private int getPageCount() {
		return m_viewPager == null || m_viewPager.getAdapter() == null ? 0 : m_viewPager.getAdapter().getCount();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int count = getPageCount();
		float stroke = m_strokePaint.getStrokeWidth();
		// Count diameters plus count-1 gaps of one radius, plus the stroke; for example, 3 pages,
		// radius 6 and stroke 2 give 36 + 12 + 2 = 50 px before padding.
		int width = (int) Math.ceil(count * 2 * m_radius + Math.max(0, count - 1) * m_radius + stroke) + getPaddingLeft() + getPaddingRight();
		int height = (int) Math.ceil(2 * m_radius + stroke) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int count = getPageCount();
		if (count == 0) return;
		float step = 3 * m_radius;
		// Span of the dots without the stroke, centred in the padded area; with 3 pages and radius
		// 6 the step is 18, so 2*18 + 12 = 48.
		float contentWidth = (count - 1) * step + 2 * m_radius;
		float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - contentWidth) / 2;
		float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		for (int i = 0; i < count; i++) {
			float cx = left + m_radius + i * step;
			// The current dot is filled and then outlined as well, so every dot has the same edge.
			if (i == m_currentPage) canvas.drawCircle(cx, cy, m_radius, m_fillPaint);
			canvas.drawCircle(cx, cy, m_radius, m_strokePaint);
		}
	}

	@Override
	public void onPageSelected(int position) {
		m_currentPage = position;
		invalidate();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
