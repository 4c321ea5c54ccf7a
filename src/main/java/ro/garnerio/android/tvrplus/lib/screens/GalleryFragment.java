/*
 * Full-screen image gallery: a ViewPager pages through the JSON image list given to
 * setStartupGallery, opening at the given index, with a circle indicator tied to it.
 * setStartupGallery must run before afterActivityCreated, because the adapter reads m_gallery for
 * its page count and pages. After the pager is set up, the JSON at m_dataURL is fetched in the
 * background. Its "recl"/"mob" block decides the ad type, which initializeAds, onResume and
 * onPause then use to create, resume or pause ads.
 */
package ro.garnerio.android.tvrplus.lib.screens;

import android.os.AsyncTask;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garnerio.android.ads.AdmobUsage;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ro.garnerio.android.commonlibrary.CirclePageIndicator;
import ro.garnerio.android.commonlibrary.JsonEX;
import ro.garnerio.android.commonlibrary.common.Common;
import ro.garnerio.android.commonlibrary.images.ImageLoader;
import ro.garnerio.android.tvrplus.lib.R;
import ro.garnerio.android.tvrplus.lib.TVRPlusGlobal;

public class GalleryFragment extends BaseFragment {

	/**
	 * Image entries, each read for its "big" URL, set by setStartupGallery.
	 */
	private JSONArray m_gallery;
	private int m_galleryStartIndex;

	// addmob
	private AdmobUsage admobUsage;
	private ArrayList<String> adsIds;
	/**
	 * 0 is banner, 1 is interstitial and -1 is none, as returned by getAdsType. The field stays 0
	 * until the config arrives, while admobUsage is still null.
	 */
	private int adsType;
	private ArrayList<String> adsTimestamps;

	@Override
	protected void afterActivityCreated() {
		super.afterActivityCreated();

		ViewPager pager = (ViewPager) findViewById(R.id.pager);

		pager.setAdapter(new GalleryAdapter(this));
		pager.setCurrentItem(m_galleryStartIndex);

		CirclePageIndicator cpi = (CirclePageIndicator) findViewById(R.id.indicator);
		cpi.setFillColor(getActivity().getResources().getColor(R.color.highlight_half_alpha));
		cpi.setRadius(6 * TVRPlusGlobal.s_dpScale);
		cpi.setViewPager(pager);

		// admob: the "recl" block of the data URL, read off the main thread (this screen loads no data)
		new AsyncTask<Void, Void, JSONObject>() {
			@Override
			protected JSONObject doInBackground(Void... params) {
				return Common.directJsonDictWithContentsOfURL(m_dataURL);
			}

			@Override
			protected void onPostExecute(JSONObject json) {
				// The reply can arrive after the fragment is detached, and isAdded keeps that late
				// reply from being used.
				if (isAdded()) initializeAds(json);
			}
		}.execute();
	}

	private void initializeAds(JSONObject json) {
		// admob
		admobUsage = new AdmobUsage(getActivity());
		admobUsage.initializeAds();
		LinearLayout adViewContainer = (LinearLayout) findViewById(R.id.adView);

		// getAdsType also fills adsIds, and adsTimestamps for interstitials, and the banner call
		// below needs those ids.
		adsType = this.getAdsType(json);

		if (adViewContainer != null && this.adsType == 0) {
			admobUsage.onCreateBannerAds(adsIds, adViewContainer);
			// onResume may have run while admobUsage was still null, so a fragment that is already
			// resumed resumes the new banner at once.
			if (isResumed()) admobUsage.onResumeBannerAds();
		}

		// Type 1 sets up no view here, and only -1 hides the container.
		if (adsType == -1) {
			adViewContainer.setVisibility(View.GONE);
		}
	}

	/**
	 * Determine type of ads to be shown on this page
	 * 
	 * @return 0 for banner, 1 for interstitial and -1 for no ads to be loaded
	 */
	private int getAdsType(JSONObject jsonConfig) {
		// The config is the data read from m_dataURL. Entries that fail to read are skipped after
		// a stack trace.
		JSONObject jsonRecl = jsonConfig.optJSONObject("recl");
		// For example, {"recl":{"mob":{"what":["a","b"]}}} stores ids a and b and returns 0.
		// Adding "when":["t1"] also stores t1 and returns 1. If recl, mob or what is missing, it
		// returns -1 and leaves both lists unchanged.
		if (jsonRecl != null) {
			JSONObject jsonMob = jsonRecl.optJSONObject("mob");

			if (jsonMob != null) {

				JSONArray jsArrTimestamps = jsonMob.optJSONArray("when");
				JSONArray jsArrIds = jsonMob.optJSONArray("what");

				if (jsArrIds != null) {

					// Save ids of ads
					this.adsIds = new ArrayList<String>();
					for (int i = 0; i < jsArrIds.length(); i++) {
						try {
							// Each element is stored in its string form, whatever its JSON type.
							this.adsIds.add(jsArrIds.get(i).toString());

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					// check if there are timestamps
					if (jsArrTimestamps != null) {
						// Save timestamps
						this.adsTimestamps = new ArrayList<String>();
						for (int i = 0; i < jsArrTimestamps.length(); i++) {
							try {
								this.adsTimestamps.add(jsArrTimestamps.get(i).toString());
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						// have timestamps -> interstitial ads
						return 1;
					} else {
						// banner ads
						return 0;
					}
				} else {
					return -1;
				}
			} else {
				return -1;
			}

		} else {
			return -1;
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// admob
		if (admobUsage != null) {
			if (this.adsType == 0) {
				// Only banners are resumed here, while onPause pauses both the banner and the
				// interstitial types.
				admobUsage.onResumeBannerAds();
			}
		}

	}

	@Override
	public void onPause() {
		super.onPause();

		// admob
		if (admobUsage != null && (this.adsType == 0 || this.adsType == 1)) {
			admobUsage.onPauseAds();
		}

	}

	@Override
	boolean loadsDataOnStartup() {
		return false;
	}

	class GalleryAdapter extends PagerAdapter {
		ImageLoader.ImageLoaderDelegate m_imageLoaderDelegate;

		public GalleryAdapter(ImageLoader.ImageLoaderDelegate imageLoaderDelegate) {
			m_imageLoaderDelegate = imageLoaderDelegate;
		}

		@Override
		public int getCount() {
			// m_gallery must be set before the adapter is attached, or this throws a
			// NullPointerException.
			return m_gallery.length();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the ImageView itself as the page key.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Log.i("GalleryFragment", "instantiateItem:" + container + " " + position);

			JSONObject obj = JsonEX.getObject(m_gallery, position);
			ImageView image = new ImageView(getActivity());
			// The page id is its position, which destroyItem uses to find the view again.
			image.setId(position);

			// The fragment serves as the image loader's delegate for each page.
			ImageLoader.Load(image, obj.optString("big"), 0, true, m_imageLoaderDelegate);

			container.addView(image);

			return image;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			Log.i("GalleryFragment", "destroyItem:" + container + " " + position + " " + object);

			// The page is found by the id set in instantiateItem, not through the object passed
			// in.
			View page = container.findViewById(position);
			container.removeView(page);
		}

		@Override
		public void startUpdate(ViewGroup container) {
		}
	}

	/**
	 * Call this before the view is set up. The index becomes the pager's starting page.
	 */
	public void setStartupGallery(JSONArray gallery, int galleryStartIndex) {
		m_gallery = gallery;
		m_galleryStartIndex = galleryStartIndex;
	}

	@Override
	protected int getRootViewResource() {
		// The layout must hold the pager and indicator, which are used without null checks.
		return R.layout.screen_gallery;
	}
}
