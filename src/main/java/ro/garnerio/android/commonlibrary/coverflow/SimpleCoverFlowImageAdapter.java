/*
 * Gallery adapter that hands out fixed-size ImageViews whose images are requested from ImageLoader
 * and delivered back through ImageReady. Views are held weakly in slots numbered position modulo
 * m_maxCacheSize and reused while still alive. setImageURLs pads short URL lists with empty
 * strings, using the cache size current at that call. Infinite mode reports Integer.MAX_VALUE
 * items and wraps each position onto the real list.
 */
package ro.garnerio.android.commonlibrary.coverflow;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

import ro.garnerio.android.commonlibrary.images.ImageLoader;


public class SimpleCoverFlowImageAdapter extends BaseAdapter implements ImageLoader.ImageLoaderDelegate
{
	public static final int FAKE_COUNT = Integer.MAX_VALUE;

	private static final String TAG = SimpleCoverFlowImageAdapter.class.getSimpleName();
	public String[] imageURLs;
	protected int m_actualCount;
	/**
	 * Number of empty entries added by the last setImageURLs call, or 0 when none were added.
	 */
	private int m_correctionLength;
	protected int m_maxCacheSize = 4;
	protected float m_width = 0;
	protected float m_height = 0;
	/**
	 * Weak references let unused cells be collected; a slot whose view is gone is removed on
	 * lookup.
	 */
	protected final SparseArray<WeakReference<ImageView>> m_cache = new SparseArray<WeakReference<ImageView>>();
	private boolean m_setAntiAliasOnBitmaps = false;
	protected boolean m_isInfinite;
	public Delegate delegate;
	protected int m_cellBackgroundResId;

	protected SimpleCoverFlowImageAdapter()
	{

	}

	public SimpleCoverFlowImageAdapter(String[] imageURLs, boolean isInfinite, int cellBackgroundResId)
	{
		this.m_isInfinite = isInfinite;
		setImageURLs(imageURLs, true);
		delegate = null;
		m_cellBackgroundResId = cellBackgroundResId;
	}

	public void setImageURLs(String[] imageURLs, boolean firstCall)
	{
		if (imageURLs == null)
			imageURLs = new String[0];

		m_actualCount = imageURLs.length;
		// Example with cache size 4: 2 URLs give correction 1, producing [u0, u1, ""] and a count
		// of 3. With 3 URLs the correction is 0, giving an unpadded copy. With 5 URLs it is -2,
		// and the array is used as is.
		m_correctionLength = m_maxCacheSize - 1 - m_actualCount;
		// It needs extra empty slots, add them to the end of the string[]
		if (m_correctionLength >= 0)
		{
			Log.v(TAG, "Length correction needed: " + m_correctionLength);
			this.imageURLs = new String[m_actualCount + m_correctionLength];
			for (int n = 0; n < m_actualCount + m_correctionLength; n++)
			{
				this.imageURLs[n] = n < m_actualCount ? imageURLs[n] : "";
			}
			m_actualCount += m_correctionLength;
		} else
		// It does not need empty slots, a simple assign is enough
		{
			Log.v(TAG, "No length correction needed, actualCount=" + m_actualCount + " maxCacheSize=" + m_maxCacheSize);
			m_correctionLength = 0;
			this.imageURLs = imageURLs;
		}
		// The constructor passes true, which skips the change notification.
		if (!firstCall)
			notifyDataSetChanged();
	}

	public void setMaxCacheSize(int newMax)
	{
		Log.v(TAG, "setMAxCacheSize=" + newMax);
		// This only affects later setImageURLs calls; a list that is already padded keeps its
		// length.
		m_maxCacheSize = newMax;
	}

	public boolean isInfinite()
	{
		return m_isInfinite;
	}


	public int getCorrectionLength()
	{
		return m_correctionLength;
	}


	public void setImageURLs(String[] imageURLs)
	{
		setImageURLs(imageURLs, false);
	}

	public synchronized void setWidth(float width)
	{
		m_width = width;
	}

	public synchronized void setHeight(float height)
	{
		m_height = height;
	}

	public void setAntiAliasOnBitmaps(boolean setAntiAlias)
	{
		m_setAntiAliasOnBitmaps = setAntiAlias;
	}

	@Override
	public Object getItem(int position)
	{
		return null;
	}

	@Override
	public final synchronized long getItemId(int position)
	{
		return position;
	}

	@Override
	public int getCount()
	{
		if (m_isInfinite)
			return FAKE_COUNT;
		else
			return m_actualCount;
	}

	protected void setView(View  myView, int position)
	{
		if (imageURLs.length == 0)
		{
			return;
		}

		// In infinite mode getView has already wrapped position into imageURLs. The delegate is
		// told right after the load is requested.
		ImageLoader.Load(myView, imageURLs[position], position, true, this);

		if (delegate != null)
			delegate.cellDidLoad(myView, position, this);
	}

	protected final ImageView tryGetCachedView(int position)
	{
		// Slots are shared: with cache size 4, positions 1 and 5 both map to slot 1 and get the
		// same view.
		final WeakReference<ImageView> ref = m_cache.get(position % m_maxCacheSize);
		if (ref != null)
		{
			final ImageView cachedView = ref.get();
			if (cachedView != null)
				return cachedView;
			else
				m_cache.remove(position % m_maxCacheSize);
		}
		return null;
	}

	@Override
	public synchronized View getView(int position, View convertView, ViewGroup parent)
	{
		ImageView myView = tryGetCachedView(position);

		if (myView == null)
		{
			myView = new ImageView(parent.getContext());
			myView.setBackgroundResource(m_cellBackgroundResId);
			myView.setPadding(3, 3, 3, 3);
			myView.setLayoutParams(new Gallery.LayoutParams((int) m_width, (int) m_height));
			m_cache.append(position % m_maxCacheSize, new WeakReference<ImageView>(myView));
			// In infinite mode getCount is Integer.MAX_VALUE, so this warning cannot fire there.
			if (m_cache.size() > this.getCount())
			{
				Log.e(TAG, "Check memory management!");
			}
		} else
		{
			// A reused view has its old image cleared, so it shows nothing until the new one
			// arrives.
			myView.setImageDrawable(null);
		}
		if (m_isInfinite)
		{
			// Wrap the position into the range of actual items
			int correctedIndex = (m_actualCount == 0) ? 0 : (position % m_actualCount);
			setView(myView, correctedIndex);
		} else
		{
			setView(myView, position);
		}
		return myView;
	}

	@Override
	public void ImageReady(View  myView, String url, int position, Drawable image, boolean garbage)
	{

		// Loads flagged garbage are dropped. Otherwise the drawable goes into an ImageView, or
		// into the background of any other view.
		if (garbage)
			return;
		if (m_setAntiAliasOnBitmaps && image instanceof BitmapDrawable)
			((BitmapDrawable) image).setAntiAlias(true);
		if (myView instanceof ImageView)
			((ImageView) myView).setImageDrawable(image);
		else if (myView != null)
			myView.setBackgroundDrawable(image);
	}

	@Override
	public void ImageReady(View myView, View parentView, View parentBackgroundView, String url, int position, Drawable image, boolean garbage)
	{
	}

	@Override
	public void ImagePairReady(View firstView, View secondView, View parentView, View parentBackgroundView, String url1, String url2, int position, Drawable image, Drawable image2, boolean firstGarbage, boolean secondGarbage)
	{
	}

	public interface Delegate
	{
		/**
		 * Called for a cell each time getView requests its image, unless the URL list is empty.
		 */
		void cellDidLoad(View  myView, int position, SimpleCoverFlowImageAdapter adapter);
	}
}
