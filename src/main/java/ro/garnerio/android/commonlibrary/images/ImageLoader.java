package ro.garnerio.android.commonlibrary.images;

import java.io.InputStream;
import java.net.URL;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;
import android.view.View;

import ro.garnerio.android.commonlibrary.common.Common;

/**
 * Downloads and decodes images off the UI thread and hands them to the delegate on the UI thread,
 * with the same views, URLs and index. The loader never changes the views itself.
 * A failed load or an empty URL gives a null drawable. The last flag ("garbage") is true only when
 * that view has since been asked for another URL. With keepInCache the image stays in a memory
 * cache by URL; without it the image is fetched anew. A null delegate only loads.
 */
public class ImageLoader
{
	public interface ImageLoaderDelegate
	{
		void ImageReady(View view, String url, int index, Drawable drawable, boolean isGarbage);
		
		void ImageReady(View view, View parent, View reflection, String url, int index, Drawable drawable, boolean isGarbage);
		
		void ImagePairReady(View view1, View view2, View parent, View reflection, String url1, String url2, int index, Drawable drawable1, Drawable drawable2, boolean isGarbage1, boolean isGarbage2);
	}
	
	private static final String LOGTAG = "ImageLoader";
	
	private static final ExecutorService			s_loaders		= Executors.newFixedThreadPool(4);
	private static final WeakHashMap<View, String>	s_viewURLs		= new WeakHashMap<View, String>();
	private static final LruCache<String, Bitmap>	s_cache			= new LruCache<String, Bitmap>((int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8))
	{
		@Override
		protected int sizeOf(String url, Bitmap bitmap)
		{
			return bitmap.getByteCount();
		}
	};
	
	public static void Load(final View view, final String url, final int index, final boolean keepInCache, final ImageLoaderDelegate delegate)
	{
		requested(view, url);
		s_loaders.execute(new Runnable()
		{
			@Override
			public void run()
			{
				final Bitmap bitmap = fetch(url, keepInCache);
				if (delegate != null)
				{
					onUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							delegate.ImageReady(view, url, index, drawable(view, bitmap), isGarbage(view, url));
						}
					});
				}
			}
		});
	}
	
	public static void Load(final View view, final View parent, final View reflection, final String url, final int index, final boolean keepInCache, final ImageLoaderDelegate delegate)
	{
		requested(view, url);
		s_loaders.execute(new Runnable()
		{
			@Override
			public void run()
			{
				final Bitmap bitmap = fetch(url, keepInCache);
				if (delegate != null)
				{
					onUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							delegate.ImageReady(view, parent, reflection, url, index, drawable(view, bitmap), isGarbage(view, url));
						}
					});
				}
			}
		});
	}
	
	public static void LoadPair(final View view1, final View view2, final View parent, final View reflection, final String url1, final String url2, final int index, final boolean keepInCache, final ImageLoaderDelegate delegate)
	{
		requested(view1, url1);
		requested(view2, url2);
		s_loaders.execute(new Runnable()
		{
			@Override
			public void run()
			{
				final Bitmap bitmap1 = fetch(url1, keepInCache);
				final Bitmap bitmap2 = fetch(url2, keepInCache);
				if (delegate != null)
				{
					onUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							delegate.ImagePairReady(view1, view2, parent, reflection, url1, url2, index,
									drawable(view1, bitmap1), drawable(view2, bitmap2), isGarbage(view1, url1), isGarbage(view2, url2));
						}
					});
				}
			}
		});
	}
	
	private static void requested(View view, String url)
	{
		synchronized (s_viewURLs)
		{
			s_viewURLs.put(view, url);
		}
	}
	
	private static boolean isGarbage(View view, String url)
	{
		synchronized (s_viewURLs)
		{
			String latest = s_viewURLs.get(view);
			return latest != null && !latest.equals(url);
		}
	}
	
	private static void onUiThread(Runnable r)
	{
		new Handler(Looper.getMainLooper()).post(r);
	}
	
	private static Drawable drawable(View view, Bitmap bitmap)
	{
		return bitmap == null ? null : new BitmapDrawable(view.getContext().getResources(), bitmap);
	}
	
	/** Runs on a loader thread; null for an empty URL or a failed download or decode. */
	private static Bitmap fetch(String url, boolean keepInCache)
	{
		if (Common.stringIsEmpty(url))
			return null;
		
		Bitmap bitmap = keepInCache ? s_cache.get(url) : null;
		if (bitmap != null)
			return bitmap;
		
		try
		{
			InputStream in = new URL(url).openStream();
			try
			{
				bitmap = BitmapFactory.decodeStream(in);
			}
			finally
			{
				in.close();
			}
		}
		catch (Exception e)
		{
			Log.w(LOGTAG, "cannot load " + url + " (" + e + ")");
			return null;
		}
		
		if (bitmap != null && keepInCache)
			s_cache.put(url, bitmap);
		return bitmap;
	}
}
