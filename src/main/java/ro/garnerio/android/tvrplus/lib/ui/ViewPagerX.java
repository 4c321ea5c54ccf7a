/*
 * ViewPager that installs its own page-change listener at construction and forwards only page
 * selections, together with the pager itself, to an optional Listener given through setListener.
 */
package ro.garnerio.android.tvrplus.lib.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class ViewPagerX extends ViewPager {
	private Listener mListener;

	public ViewPagerX(Context context, AttributeSet attrs) {
		super(context, attrs);

		setOnPageChangeListener(new DummyListener());
	}

	public ViewPagerX(Context context) {
		super(context);

		setOnPageChangeListener(new DummyListener());
	}

	public void setListener(Listener which) {
		mListener = which;
	}

	private class DummyListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			// Selections are dropped until setListener is given a non-null listener.
			if (mListener != null) {
				mListener.onPageSelected(ViewPagerX.this, position);
			}
		}
	}

	public interface Listener {
		void onPageSelected(final ViewPager pager, final int pageno);
	}
}
