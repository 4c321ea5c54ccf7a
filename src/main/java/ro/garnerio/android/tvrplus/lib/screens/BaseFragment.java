/*
 * Base for the app's screens. Each time the fragment starts, it fetches a JSON object from its
 * data URL on a background task, optionally with POST parameters, and hands the result to
 * subclasses through dataLoaded and then recallUI. A static factory maps a view type code to a
 * concrete subclass and stores the URL; the view type, URL and parameters survive state saving.
 * Shared helpers bind thumbnails to JSON items and load their images asynchronously, rejecting
 * results meant for recycled views and skipping loads during fast flings. A scroll listener
 * triggers a rebind once scrolling slows.
 */
package ro.garnerio.android.tvrplus.lib.screens;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import ro.garnerio.android.commonlibrary.common.Common;
import ro.garnerio.android.commonlibrary.images.ImageLoader;
import ro.garnerio.android.commonlibrary.images.ImageReflection;
import ro.garnerio.android.tvrplus.lib.MainActivity;
import ro.garnerio.android.tvrplus.lib.R;
import ro.garnerio.android.tvrplus.lib.TVRPlusGlobal;
import ro.garnerio.android.tvrplus.lib.ui.stickygridadapters.StickyGridHeadersBaseAdapterWrapper;
import ro.garnerio.android.tvrplus.lib.ui.stickygridadapters.StickyGridHeadersGridView;

public abstract class BaseFragment extends Fragment implements ImageLoader.ImageLoaderDelegate
{
	/*** BEGIN View Types ***/
	public static final int VIEWTYPE_HOME = 1;
	public static final int VIEWTYPE_LIVE = 2;
	public static final int VIEWTYPE_WEBVIEW = 3;
	public static final int VIEWTYPE_SHOW_LIST = 5;
	public static final int VIEWTYPE_SHOW_DETAILS = 6;
	public static final int VIEWTYPE_LOGIN = 7;
	public static final int VIEWTYPE_REGISTER = 8;
	public static final int VIEWTYPE_RECOVER_PASSWORD = 9;
	public static final int VIEWTYPE_SEARCH = 11;
	public static final int VIEWTYPE_CHANGE_PASSWORD = 12;
	public static final int VIEWTYPE_GALLERY = 13;
	
	/**
	 * One of the VIEWTYPE codes. createFromValues accepts only the listed ones, so values such as
	 * 4 or 10 yield no fragment.
	 */
	protected int m_viewType;
	/**
	 * Address the JSON load fetches; set by createFromValues and restored from saved state.
	 */
	protected String m_dataURL;
	/***  END View Types  ***/
	
	public int getViewType()
	{
		return m_viewType;
	}

	public String getDataURL()
	{
		return m_dataURL;
	}
	
	/*** BEGIN Fragment lifecycle ***/
	
	private boolean m_activityWasCreated;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Restores what onSaveInstanceState wrote. On a fresh start the fields keep the values
		// that createFromValues set.
		if (savedInstanceState != null)
		{
			m_viewType = savedInstanceState.getInt(STATE_VIEW_TYPE);
			m_dataURL = savedInstanceState.getString(STATE_DATA_URL);
			
			// Parameters are saved as two parallel arrays and rebuilt pair by pair. The list is
			// left null when either array is missing (NullPointerException) or when the values
			// array is shorter than the names array (IndexOutOfBoundsException).
			if (savedInstanceState.containsKey(STATE_POST_PARAM_NAMES))
			{
				try
				{
					String[] paramNames = savedInstanceState.getStringArray(STATE_POST_PARAM_NAMES);
					String[] paramValues = savedInstanceState.getStringArray(STATE_POST_PARAM_VALUES);
					
					for (int index = 0; index < paramNames.length; index ++)
					{
						// The list is created only when a first pair exists, so an empty names
						// array leaves m_postParams as it was.
						if (index == 0)
							m_postParams = new ArrayList<NameValuePair>();
						m_postParams.add(new BasicNameValuePair(paramNames[index], paramValues[index]));
					}
				}
				catch (NullPointerException e)
				{
					e.printStackTrace();
					m_postParams = null;
				}
				catch (IndexOutOfBoundsException e)
				{
					e.printStackTrace();
					m_postParams = null;
				}
			}
		}
	}
	
	/**
	 * Caches the hosting MainActivity, the static inflater shared by all fragments, and the grid
	 * click listener that later steps rely on.
	 */
	protected void afterActivityCreated()
	{
		m_activity = (MainActivity)getActivity();
		
		s_inflater = (LayoutInflater)m_activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	
		m_gridNavigationListener = new StandardOnItemClickListener();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// onActivityCreated can fire again when this instance is re-attached, so the flag makes
		// the setup run only once per instance.
		if (!m_activityWasCreated)
		{
			m_activityWasCreated = true;
			afterActivityCreated();
		}
	}
	
	private static final String STATE_VIEW_TYPE = "viewType";
	private static final String STATE_DATA_URL = "dataURL";
	
	private static final String STATE_POST_PARAM_NAMES = "postParamNames";
	private static final String STATE_POST_PARAM_VALUES = "postParamValues";
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		outState.putInt(STATE_VIEW_TYPE, m_viewType);
		outState.putString(STATE_DATA_URL, Common.safeString(m_dataURL));
		
		// Names and values are written at the same indexes so onCreate can pair them back up.
		if (m_postParams != null)
		{
			String[] paramNames = new String[m_postParams.size()];
			String[] paramValues = new String[m_postParams.size()];
			
			int index = 0;
			for (NameValuePair param : m_postParams)
			{
				paramNames[index] = Common.safeString(param.getName());
				paramValues[index] = Common.safeString(param.getValue());
				index ++;
			}
			
			outState.putStringArray(STATE_POST_PARAM_NAMES, paramNames);
			outState.putStringArray(STATE_POST_PARAM_VALUES, paramValues);
		}
		
		super.onSaveInstanceState(outState);
	}
	
	/*** BEGIN JSON data loading thread ***/
	
	protected List<NameValuePair> m_postParams;

	/**
	 * Fetches the JSON for m_dataURL off the main thread. It posts the parameters when there are
	 * any and does a plain fetch otherwise, and it brackets the work with the activity's startWork
	 * and endWork.
	 */
	class JSONLoadTask extends AsyncTask<Void, Void, JSONObject>
	{
		List<NameValuePair> m_nameValues;
		
		public JSONLoadTask(List<NameValuePair> nameValues)
		{
			m_nameValues = nameValues;
		}
		
		@Override
		protected void onPreExecute()
		{
			m_activity.startWork();
		}
		
		@Override
		protected JSONObject doInBackground(Void... args)
		{	
			return m_nameValues != null ? Common.directJsonDictWithContentsOfURL(m_dataURL, m_nameValues) :
										  Common.directJsonDictWithContentsOfURL(m_dataURL);
		}
		
		/**
		 * AsyncTask runs either onCancelled or onPostExecute, not both, so each executed task
		 * calls endWork exactly once.
		 */
		@Override
		protected void onCancelled()
		{
			m_activity.endWork();
		}
		
		@Override
		protected void onPostExecute(JSONObject json)
		{
			m_activity.endWork();
			
			dataLoaded(json);

			// Exceptions thrown while a subclass rebuilds its views are printed and swallowed, so
			// a finished load does not bring the screen down.
			try
			{
				recallUI();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	};
	
	private JSONLoadTask m_jsonLoadTask;
	
	protected void loadData()
	{
		loadData(null);
	}
	
	/**
	 * Each call replaces the tracked task, so onStop cancels only the most recent one.
	 */
	protected void loadData(List<NameValuePair> lnvp)
	{
		m_jsonLoadTask = new JSONLoadTask(lnvp);
		m_jsonLoadTask.execute();
	}
	
	/**
	 * Subclasses return false to skip the automatic load in onStart.
	 */
	boolean loadsDataOnStartup()
	{
		return true;
	}
	
	/**
	 * Reloads on every start, reusing the POST parameters that were restored or set earlier; null
	 * parameters mean a plain fetch.
	 */
	public void doOnStartAction()
	{
		if (loadsDataOnStartup())
			loadData(m_postParams);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		doOnStartAction();
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		// Cancelling with interruption stops the fetch once the screen is no longer visible;
		// onCancelled then calls endWork.
		if (m_jsonLoadTask != null)
		{
			m_jsonLoadTask.cancel(true);
			m_jsonLoadTask = null;
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// m_activity is assigned in onActivityCreated, which runs before onResume, so it is
		// already set here.
		m_activity.setCurrentFragment(this);
	}
	
	abstract protected int getRootViewResource();
	
	/**
	 * The base version only reports the JSON's gaKey to analytics; subclasses extend it, and
	 * recallUI runs afterwards.
	 */
	protected void dataLoaded(JSONObject json)
	{
		sendGAKey(json.optString("gaKey"));
	}
	
	protected void recallUI()
	{
		
	}
	
	protected View m_rootView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The root view is inflated once and reused whenever the view is re-created, so its
		// contents persist.
		if (m_rootView == null)
		{
			m_rootView = inflater.inflate(getRootViewResource(), null);
		}
		
		return m_rootView;
	}
	
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		
		// The reused root must be detached from its old parent. A view can have only one parent,
		// so adding it to a new container would otherwise throw.
		if (m_rootView != null)
		{
			ViewGroup parentViewGroup = (ViewGroup) m_rootView.getParent();
			if (null != parentViewGroup)
			{
				parentViewGroup.removeView(m_rootView);
			}
		}
	}
	
	/**
	 * Searches only inside this fragment's root, so it works only after onCreateView has run.
	 */
	public View findViewById(int id)
	{
		return m_rootView.findViewById(id);
	}
	
	/**
	 * Clears the POST parameters so a new fragment starts with a plain fetch.
	 */
	private void setStartupParameters(int viewType, String url)
	{
		m_viewType = viewType;
		m_dataURL = url;
		m_postParams = null;
	}

	/**
	 * Returns null for a null or empty URL or for an unknown view type. For example, (6, url)
	 * gives a DetailsFragment holding type 6 and that url.
	 */
	public static BaseFragment createFromValues(int viewType, String dataURL)
	{
		BaseFragment newFragment = null;
		
		if (dataURL != null && dataURL.length() != 0)
		{	
			switch (viewType)
			{
				case VIEWTYPE_HOME:
					newFragment = new HomeFragment();
					break;
				case VIEWTYPE_LIVE:
					newFragment = new LiveFragment();
					break;
				case VIEWTYPE_WEBVIEW:
					newFragment = new WebInfoFragment();
					break;
				case VIEWTYPE_SHOW_LIST:
					newFragment = new ShowListFragment();
					break;
				case VIEWTYPE_SHOW_DETAILS:
					newFragment = new DetailsFragment();
					break;
				case VIEWTYPE_LOGIN:
					newFragment = new LoginFragment();
					break;
				case VIEWTYPE_REGISTER:
					newFragment = new RegisterFragment();
					break;
				case VIEWTYPE_RECOVER_PASSWORD:
					newFragment = new RecoverFragment();
					break;
				case VIEWTYPE_SEARCH:
					newFragment = new SearchFragment();
					break;
				case VIEWTYPE_CHANGE_PASSWORD:
					newFragment = new ChangePasswordFragment();
					break;
				case VIEWTYPE_GALLERY:
					newFragment = new GalleryFragment();
					break;
			}
			
			if (newFragment != null)
			{
				newFragment.setStartupParameters(viewType, dataURL);
			}
		}
		
		return newFragment;
	}
	/***  END  Fragment lifecycle  ***/
	
	/*** BEGIN Helper class for holding mutable thumbnail info ***/
	
	public static class ThumbnailHolder
	{
		public JSONObject currentObject;
		public ImageView thumbnailView;
		public RelativeLayout infoOverlay;
		public TextView infoText;
		public ImageView infoLogo;
		
		/**
		 * Stores the holder as the item's tag, which is how updateThumbnail finds it later. Any of
		 * the four views is null if the layout lacks it.
		 */
		static public ThumbnailHolder createForThumbnail(View item)
		{
			ThumbnailHolder h = new ThumbnailHolder();

			h.thumbnailView = (ImageView)item.findViewById(R.id.thumbnail_pic);
			h.infoOverlay = (RelativeLayout)item.findViewById(R.id.info_overlay);
			h.infoText = (TextView)item.findViewById(R.id.info_text);
			h.infoLogo = (ImageView)item.findViewById(R.id.info_logo);
			
			item.setTag(h);

			return h;
		}
		
		/**
		 * Shrinks the label overlay for an item shown at reduced size. On phones the overlay
		 * height is integer-divided (90px by 3 gives 30px), the text margin is halved, and the
		 * text becomes 12sp at 80% width.
		 */
		public void reduceLabel(int overlayReduceFactor)
		{
			if (TVRPlusGlobal.s_isPhone)
			{
				if (infoOverlay != null)
				{
					infoOverlay.getLayoutParams().height /= overlayReduceFactor;
				}
				
				if (infoText != null)
				{
					((RelativeLayout.LayoutParams)(infoText.getLayoutParams())).leftMargin /= 2;
					infoText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
					infoText.setTextScaleX(0.8f);
				}
			}
			else
			{
				// On other devices the factor comes from cappedHeightMultiplier called with
				// 1/overlayReduceFactor and 1.0. The label changes only when the result is below
				// 1.0.
				double factor = TVRPlusGlobal.cappedHeightMultiplier(1.0/overlayReduceFactor, 1.0);
				
				if (factor < 1.0)
				{
					if (infoOverlay != null)
					{
						// The compound assignment truncates back to int, e.g. 90 * 0.5 gives 45.
						infoOverlay.getLayoutParams().height *= factor;
					}
					
					if (infoText != null)
					{
						((RelativeLayout.LayoutParams)(infoText.getLayoutParams())).leftMargin *= factor;
						
						float minTextSize = 12*TVRPlusGlobal.s_spScale;
						
						float curTextSize = infoText.getTextSize();
						
						// Remaps the factor so that 1/overlayReduceFactor becomes 0 and 1.0 stays
						// 1. With 3 and 0.5 this gives (0.5 - 0.333) / 0.667 = 0.25.
						factor = (factor - 1.0/overlayReduceFactor) / (1.0 - 1.0/overlayReduceFactor);
						
						Log.i("BaseFragment", "Factor is " + factor);
						
						// Blends between the 12sp minimum and the current size, and between 80%
						// and full width. With a factor of 0.25 the size is 0.75*min +
						// 0.25*current and the scale is 0.85.
						infoText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (minTextSize*(1.0-factor) + curTextSize*factor));
						infoText.setTextScaleX((float) (0.8f*(1.0-factor) + 1.0*factor));
					}
				}
			}
		}
	}
	
	/***  END  Helper class for holding mutable thumbnail info  ***/

	/*** BEGIN Image loading ***/
	
	private WeakHashMap<View, String> m_viewURLMap;
	
	/**
	 * The map records the URL each view was last asked to show, and its weak keys let discarded
	 * views drop out. A result is accepted when nothing is recorded for the view or the recorded
	 * URL matches, so a late image for a recycled view is rejected.
	 */
	boolean checkCorrectImage(View view, String imageURL)
	{
		return m_viewURLMap == null || m_viewURLMap.get(view) == null || m_viewURLMap.get(view).equals(imageURL);
	}
	
	@Override
	public void ImageReady(View view, String url, int imageID, Drawable drawable, boolean isGarbage)
	{
		// Only images still wanted by their view are applied here. A null drawable clears the
		// view, unless the view has since been given another URL.
		if (!isGarbage)
		{
			if (drawable == null)
			{
				if (checkCorrectImage(view, url))
					((ImageView)view).setImageDrawable(null);
			}
			else if (!checkCorrectImage(view, url))
			{
				Log.w("BaseFragment", "Speed: image downloaded but not used. Cached.");
			}
			else if (view instanceof ImageView)
			{
				((ImageView)view).setImageDrawable(drawable);
			}
		}
	}
	
	/**
	 * Single loads from loadListItemImage end here. The progress wheel is hidden only if the view
	 * still wants this URL, and a reflection is redrawn when a reflection view was supplied.
	 */
	@Override
	public void ImageReady(View view, View parent, View reflection, String imageURL, int imageID, Drawable drawable, boolean isGarbage)
	{
		ImageReady(view, imageURL, imageID, drawable, isGarbage);
		clearProgressWheel(view, (ViewGroup) parent, imageURL);
		
		fabricateReflection(parent, reflection);
	}
	
	@Override
	public void ImagePairReady(View view1, View view2, View parent, View reflection, String imageURL1, String imageURL2, int imageID, Drawable drawable1, Drawable drawable2, boolean isGarbage1, boolean isGarbage2)
	{
		// Each image is checked against its own view, but the progress wheel follows the first
		// image only.
		ImageReady(view1, imageURL1, imageID, drawable1, isGarbage1);
		ImageReady(view2, imageURL2, imageID, drawable2, isGarbage2);
		clearProgressWheel(view1, (ViewGroup) parent, imageURL1);
		
		fabricateReflection(parent, reflection);
	}
	
	/**
	 * Draws a reflection of the parent's measured size, as tall as the reflection view, into that
	 * view. Both views must already be measured.
	 */
	private void fabricateReflection(View parent, View reflection)
	{
		if (reflection != null)
		{
			int rh = reflection.getMeasuredHeight();
			int w = parent.getMeasuredWidth();
			int h = parent.getMeasuredHeight();
			
			Bitmap reflect = ImageReflection.CreateReflection(parent, rh, w, h, 0, 0, 0, 0);
			
			((ImageView)reflection).setImageBitmap(reflect);
		}
	}
	
	/**
	 * Empties the view and shows the progress wheel while the new image loads.
	 */
	private void clearImage(View view, ViewGroup parent)
	{
		if (view instanceof ImageView)
		{
			((ImageView)view).setImageDrawable(null);
		}
		
		if (parent != null)
		{
			View indi = parent.findViewById(R.id.progress_wheel);
			if (indi != null)
				indi.setVisibility(View.VISIBLE);	
		}
	}
	
	private void clearProgressWheel(View view, ViewGroup parent, String imageURL)
	{
		if (parent != null && checkCorrectImage(view, imageURL))
		{
			View indi = parent.findViewById(R.id.progress_wheel);
			if (indi != null)
				indi.setVisibility(View.GONE);	
		}
	}
	
	/**
	 * Fling speed threshold in the units SpeedMeterListener computes. At or above it, list images
	 * are not requested.
	 */
	private final static double m_scrollSpeedLimit = 16.0;
	protected double m_scrollSpeed = 0.0;
	
	/**
	 * The wanted URL is recorded first, so results for the view's previous URL get rejected. When
	 * the load is skipped because scrolling is fast, the view stays empty until the adapter
	 * rebinds it after the fling slows.
	 */
	protected void loadListItemImage(View view, ViewGroup parent, String imageURL, boolean keepInCache)
	{
		if (m_viewURLMap == null)
			m_viewURLMap = new WeakHashMap<View, String>();
		
		m_viewURLMap.put(view, imageURL);
		
		clearImage(view, parent);

		if (m_scrollSpeed < m_scrollSpeedLimit)
		{
			ImageLoader.Load(view, parent, null, imageURL, 0, true, this);
		}
		else
		{	
			Log.i("BaseFragment", "Speed: Scrolling too fast to update image " + m_scrollSpeed);
		}
	}
	
	protected void loadListItemImagePair(View view1, View view2, ViewGroup parent, String url1, String url2, boolean keepInCache)
	{
		if (m_viewURLMap == null)
			m_viewURLMap = new WeakHashMap<View, String>();
		
		m_viewURLMap.put(view1, url1);
		m_viewURLMap.put(view2, url2);
		
		// Only the first view gets the progress wheel; the second view is just emptied.
		clearImage(view1, parent);
		
		if (view2 instanceof ImageView)
		{
			((ImageView)view2).setImageDrawable(null);
		}

		if (m_scrollSpeed < m_scrollSpeedLimit)
		{
			ImageLoader.LoadPair(view1, view2, parent, null, url1, url2, 0, keepInCache, this);
		}
		else
		{	
			Log.i("BaseFragment", "Speed: Scrolling too fast to update image pair " + m_scrollSpeed);
		}

	}
	
	/*** END Image loading ***/
	
	/*** BEGIN Thumbnail handling utility stuff ***/
	
	protected void updateThumbnail(View item, JSONObject info)
	{
		// The item must already carry a ThumbnailHolder tag, as set up by
		// obtainNonOverlappingThumbnail.
		ThumbnailHolder h = (ThumbnailHolder)item.getTag();

		h.currentObject = info;

		String iconURL = h.currentObject.optString("icon");
		String logoURL = h.currentObject.optString("logo");
		String title = h.currentObject.optString("title");
		
		// The overlay shows when there is a title or a logo, and only then is the title text
		// written.
		if (logoURL.length() > 0 || title.length() > 0)
		{
			if (h.infoOverlay != null)
				h.infoOverlay.setVisibility(View.VISIBLE);
			
			h.infoText.setText(title);
		}
		else
		{
			if (h.infoOverlay != null)
				h.infoOverlay.setVisibility(View.GONE);
		}
		
		// A logo is loaded together with the icon as a pair; otherwise only the icon is fetched.
		if (logoURL.length() > 0)
			loadListItemImagePair(h.thumbnailView, h.infoLogo, (ViewGroup) item, iconURL, logoURL, true);
		else
			loadListItemImage(h.thumbnailView, (ViewGroup) item, iconURL, true);
	}

	/*** END Thumbnail handling utility stuff ***/
	
	/*** BEGIN GridView click listener stuff ***/

	protected StandardOnItemClickListener m_gridNavigationListener;

	class StandardOnItemClickListener implements AdapterView.OnItemClickListener
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// The sticky-header grid is checked first, and its item is fetched through the wrapper
			// adapter's translated position rather than getItem. Other grids use getItem directly.
			// In both cases the items must be JSONObjects.
			if (parent instanceof StickyGridHeadersGridView)
			{
				StickyGridHeadersGridView grid = (StickyGridHeadersGridView)parent;
				 
				m_activity.openPlayerOrNextView((JSONObject)((StickyGridHeadersBaseAdapterWrapper)grid.getAdapter()).getTranslatedPositionItem(position));
			}
			else if (parent instanceof GridView)
			{
				GridView grid = (GridView)parent;
				
				m_activity.openPlayerOrNextView((JSONObject)grid.getAdapter().getItem(position));	
			}

		}
	};
	
	/*** BEGIN Scroll speed meter stuff ***/
	
	protected class SpeedMeterListener implements AbsListView.OnScrollListener
	{
		/**
		 * Measures fling speed from how often the first visible row changes. setAdapter must be
		 * called before a fast fling ends, because the adapter is then notified to rebind the rows
		 * whose images were skipped.
		 */
		private int storedScrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
		private long previousEventTime = 0;
		private int previousFirstVisibleItem;
		private BaseAdapter adapter;
		private boolean gotFast;
		
		public SpeedMeterListener()
		{
		}
		
		public void setAdapter(BaseAdapter which)
		{
			adapter = which;
		}
		
		public BaseAdapter getAdapter()
		{
			return adapter;
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
		{
			if (storedScrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING && previousFirstVisibleItem != firstVisibleItem)
			{
				long currTime = System.currentTimeMillis();
				long timeToScrollOneEvent = currTime - previousEventTime;

				if (timeToScrollOneEvent != 0)
				{
					// Rows per second, multiplied by the dp scale and divided by the height
					// multiplier. A row change after 50ms with both at 1.0 gives 20, which is over
					// the limit of 16. The reference time is updated only here, so the first
					// change after a pause measures a long gap and reads as slow.
					double scrollSpeed = (((1.0 / timeToScrollOneEvent) * 1000.0 / TVRPlusGlobal.s_heightMultiplier) * TVRPlusGlobal.s_dpScale);

					previousFirstVisibleItem = firstVisibleItem;
					previousEventTime        = currTime;
					
					if (scrollSpeed >= m_scrollSpeedLimit)
					{
						gotFast = true;
					}
					else if (scrollSpeed < m_scrollSpeedLimit && m_scrollSpeed >= m_scrollSpeedLimit)
					{
						gotFast = false;
						adapter.notifyDataSetChanged();
					}
					
					m_scrollSpeed = scrollSpeed;
				}
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState)
		{
			// Leaving a fling resets the speed so loads resume, and rebinds the rows if any were
			// skipped.
			if (storedScrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING)
			{
				m_scrollSpeed = 0.0;

				if (gotFast)
				{
					gotFast = false;
					adapter.notifyDataSetChanged();
				}
			}
			else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING)
			{
				gotFast = false;
			}

			storedScrollState = scrollState;
		}
	}
	
	/*** END Scroll speed meter stuff ***/

	/*** BEGIN Google Analytic stuff ***/
	
	protected String m_gaKey;
	
	/**
	 * Sends an app view named s_gaRoot/gaKey when no key is stored yet or the key differs.
	 * Repeated calls with the same key send nothing. "&cd" is the screen name field.
	 */
	protected void sendGAKey(String gaKey)
	{
		if (Common.stringIsEmpty(m_gaKey))
		{
			m_gaKey = gaKey;
			EasyTracker.getInstance(getActivity()).send(MapBuilder.createAppView().set("&cd", TVRPlusGlobal.s_gaRoot + "/" + m_gaKey).build());
		}
		else if (!Common.stringIsEmpty(m_gaKey) && m_gaKey.compareTo(gaKey) != 0)
		{
			m_gaKey = gaKey;
			EasyTracker.getInstance(getActivity()).send(MapBuilder.createAppView().set("&cd", TVRPlusGlobal.s_gaRoot + "/" + m_gaKey).build());
		}
	}
	
	/*** END Google Analytic stuff ***/
	
	protected static LayoutInflater s_inflater;
	protected MainActivity m_activity;
	
	protected View createStandardListHeader()
	{
        // Builds a 400dp-wide, 30dp-high header row: a 1px grey line on top and a bold 20sp label
        // filling the rest. The label gets id 1 so callers can find it.
        int headerHeight = (int) (30*TVRPlusGlobal.s_dpScale);
        int gapHeight = 1;
        LinearLayout item = new LinearLayout(getActivity());
        item.setLayoutParams(new AbsListView.LayoutParams((int) (400*TVRPlusGlobal.s_dpScale), headerHeight));
        item.setOrientation(LinearLayout.VERTICAL);
        
        View line = new View(getActivity());
        line.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, gapHeight));
        line.setBackgroundColor(Color.rgb(202,202,202));
        item.addView(line);
        
        TextView tv = new TextView(getActivity());
        tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, item.getLayoutParams().height-gapHeight));
        ((LinearLayout.LayoutParams)tv.getLayoutParams()).weight = 1.0f;
        tv.setPadding(TVRPlusGlobal.s_thumbnailInterPadding, 0, 0, 0);
        tv.setGravity(Gravity.CENTER_VERTICAL);
        tv.setId(1);
        
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        tv.setTypeface(Typeface.DEFAULT_BOLD);
        
        item.addView(tv);

        return item;
	}

   	protected FrameLayout obtainNonOverlappingThumbnail()
   	{
   		FrameLayout item = (FrameLayout) s_inflater.inflate(R.layout.item_showlist_thumbnail, null);
   		ImageView iv = (ImageView) item.findViewById(R.id.thumbnail_pic);
   		RelativeLayout sizeable = (RelativeLayout) item.findViewById(R.id.sizeable_layout);
   		sizeable.getLayoutParams().width = TVRPlusGlobal.s_thumbnailWidth;
   		// Keeps the picture at 4:3, e.g. a 200px thumbnail width gives a 150px height.
   		iv.getLayoutParams().height = TVRPlusGlobal.s_thumbnailWidth * 3 / 4;
		item.setPadding(TVRPlusGlobal.s_thumbnailInterPadding, 0, TVRPlusGlobal.s_thumbnailInterPadding, TVRPlusGlobal.s_thumbnailInterPadding/2);
		
		// Attaching the holder here lets updateThumbnail bind data to the item later. On phones
		// the label is shrunk by a factor of 3.
		ThumbnailHolder h = ThumbnailHolder.createForThumbnail(item);
		if (TVRPlusGlobal.s_isPhone)
		{
			h.reduceLabel(3);
		}
		
   		return item;
   	}
   	
   	/**
   	 * Returns false so key events fall through unless a subclass handles them.
   	 */
   	public boolean handleOnKeyDown(int keyCode, KeyEvent event)
   	{
   		return false;
   	}
}
