/*
 * Builds a home screen from a JSON payload: a looping cover-flow carousel of banner items with a
 * row of bullet page indicators, and a vertical list of categories, each row holding a
 * horizontally scrolling strip of thumbnails. afterActivityCreated wires the views and the
 * carousel adapter. dataLoaded sets up ads once from the payload's "recl" block, rebuilds the
 * carousel and bullets from "banner-items", and installs a fresh category adapter over "items".
 * Taps on banners and on thumbnails both reach onItemClick, which takes the JSON item from the
 * tapped view's tag and passes it to the activity. The carousel position, each row's horizontal
 * offset and the vertical list state are kept in fields so they can be put back when views are
 * rebuilt.
 */
package ro.garnerio.android.tvrplus.lib.screens;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Parcelable;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garnerio.android.ads.AdmobUsage;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ro.garnerio.android.commonlibrary.JsonEX;
import ro.garnerio.android.commonlibrary.common.Common;
import ro.garnerio.android.commonlibrary.coverflow.CoverFlow;
import ro.garnerio.android.commonlibrary.coverflow.SimpleCoverFlowImageAdapter;
import ro.garnerio.android.tvrplus.lib.R;
import ro.garnerio.android.tvrplus.lib.TVRPlusGlobal;
import ro.garnerio.android.commonlibrary.HorizontalListView;

/**
 * Serves as the carousel adapter's delegate, so each banner cell is tagged with its JSON item, and
 * as the click listener for the carousel and for every thumbnail strip.
 */
public class HomeFragment extends BaseFragment implements SimpleCoverFlowImageAdapter.Delegate, AdapterView.OnItemClickListener {
    private static final String TAG = "HomeFragment";
    ////////////////////////////////////////////////////////////////////////////
    // ADMOB ADS
    ////////////////////////////////////////////////////////////////////////////
    private AdmobUsage admobUsage;
    /**
     * Filled by getAdsType from "recl" > "mob" > "what", one string per entry; stays null until an
     * array is found there.
     */
    private ArrayList<String> adsIds;
    /**
     * Filled by getAdsType from "recl" > "mob" > "when", and only when "what" is present too.
     */
    private ArrayList<String> adsTimestamps;
    // -1: no ads, 0: banner ads, 1: timed ads
    private int adsType;
    ////////////////////////////////////////////////////////////////////////////
    //// UI defaults
    private BitmapDrawable m_coverflowTextColorBackground;
    /**
     * Replaced on each resetCoverflow; a null input is swapped for an empty array, so after that
     * it is never null.
     */
    private JSONArray m_bannerItems;
    /**
     * Each element is a category object whose "title" labels a row and whose "items" array feeds
     * that row's thumbnails.
     */
    private JSONArray m_categoryItems;

    private LinearLayout m_coverFlowPageIndicatorHolder;
    /**
     * One bold bullet per banner; after a selection exactly one is white and the rest gray.
     */
    private TextView m_coverFlowPageIndicators[];

    /**
     * Static, so it is shared by every instance of this fragment and computed once, guarded by
     * s_staticSet.
     */
    private static int s_thumbnailItemHeight;

    private CoverFlow m_coverFlow;
    private ListView m_categoryList;

    //// Recallable
    private int m_rmCoverFlow;
    /**
     * Horizontal scroll offset of each category row, indexed by row position; written by
     * onScrolled and reapplied in getView.
     */
    private int m_rmScrollHorizontal[];
    /**
     * List state saved in onStop and handed back in recallUI.
     */
    private Parcelable m_rmScrollVertical;

    private static boolean s_staticSet;
    @Override
    protected void afterActivityCreated() {
        super.afterActivityCreated();

        //// Cover flow
        m_coverFlow = (CoverFlow) findViewById(R.id.cover_flow);

        final BannerCoverFlowAdapter coverflowAdapter = new BannerCoverFlowAdapter(R.color.transparent);
        coverflowAdapter.delegate = this;

        int cfWidth = (int) (300 * TVRPlusGlobal.s_widthMultiplier);
        m_coverFlow.setAspect(1, cfWidth, cfWidth * 2 / 3, coverflowAdapter, TVRPlusGlobal.s_displaySize.x);
        m_coverFlow.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent_unused,
                                       View viewMayBeNull, int pos, long id_unused) {
                // Gray out every bullet before one is lit again.
                for (int i = 0; i < m_coverFlowPageIndicators.length; ++i) {
                    m_coverFlowPageIndicators[i].setTextColor(Color.GRAY);
                }

                // Reduces the carousel position to a bullet index, falling back to 0 when there
                // are no bullets to avoid dividing by zero; for example, with 3 bullets position
                // 10 gives 1.
                pos = m_coverFlowPageIndicators.length == 0 ? 0 : pos % m_coverFlowPageIndicators.length;

                int correctionLength = coverflowAdapter.getCorrectionLength();
                // Shifts the index back by the adapter's correction length only when it is larger
                // than it; for example, 5 bullets, correction 2 and index 4 give 2.
                pos = correctionLength <= 0 ? pos : pos > correctionLength ? pos - correctionLength: pos;

                // The selected index is stored only when bullets exist, so resetCoverflow can
                // restore it after a reload.
                if (m_coverFlowPageIndicators.length > 0) {
                    m_coverFlowPageIndicators[pos].setTextColor(Color.WHITE);
                    m_rmCoverFlow = pos;
                }


            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        m_coverFlow.setOnItemClickListener(this);

        m_coverFlowPageIndicatorHolder = (LinearLayout) m_rootView.findViewById(R.id.home_carousel_page_indicator_holder);
        // An empty array rather than null, so the selection listener's length checks work before
        // any banners load.
        m_coverFlowPageIndicators = new TextView[0];

        // Background drawable behind the banner titles
        this.m_coverflowTextColorBackground = new BitmapDrawable(this.getResources(), Bitmap.createBitmap(new int[]{getResources().getColor(R.color.info_overlay)}, 1, 1, Bitmap.Config.ARGB_8888));
        this.m_coverflowTextColorBackground.setAntiAlias(true);

        if (!s_staticSet) {
            // <item, padding> per row plus default padding (start, end)
            int width = (TVRPlusGlobal.s_displaySize.x - (TVRPlusGlobal.s_thumbnailsPerRow + 1) * 2 * TVRPlusGlobal.s_thumbnailInterPadding) / TVRPlusGlobal.s_thumbnailsPerRow;
            s_thumbnailItemHeight = width * 3 / 4;

            s_staticSet = true;
        }
        m_categoryList = (ListView) findViewById(R.id.category_list);
    }

    /** Runs once, with the first data loaded: its "recl" block sets the ads. */
    private void initializeAds(JSONObject json) {
        // Creating AdmobUsage first also marks ads as set up, since dataLoaded calls this method
        // only while admobUsage is null, even when no ads are found.
        admobUsage = new AdmobUsage(getActivity());
        admobUsage.initializeAds();
        LinearLayout adViewContainer = (LinearLayout) findViewById(R.id.adView);
        // Must run before onCreateBannerAds, because it is what fills adsIds.
        adsType = getAdsType(json);
        if (adViewContainer != null && adsType == 0) {
            admobUsage.onCreateBannerAds(adsIds, adViewContainer);
            // If the fragment is already resumed, onResume ran while admobUsage was still null, so
            // the banner is resumed here.
            if (isResumed()) admobUsage.onResumeBannerAds();
        }
        // Type -1 hides the container; type 1 leaves it as it is, with no banner created here.
        if (adViewContainer != null && adsType == -1)
            adViewContainer.setVisibility(View.GONE);

    }

    /**
     * Returns -1 when "recl", "mob" or the "what" array is missing, 0 when only "what" is present,
     * and 1 when "when" is present as well; for example {"recl":{"mob":{"what":["a"]}}} gives 0.
     * Entries whose get throws are logged and skipped.
     */
    private int getAdsType(JSONObject json) {
        JSONArray timestamps;
        JSONObject jsonRecl = json.optJSONObject("recl");
        if (jsonRecl != null) {
            JSONObject jsonMob = jsonRecl.optJSONObject("mob");
            if (jsonMob != null) {
                timestamps = jsonMob.optJSONArray("when");
                JSONArray adsIds = jsonMob.optJSONArray("what");
                int i;
                if (adsIds != null) {
                    this.adsIds = new ArrayList<String>();
                    for (i = 0; i < adsIds.length(); i++)
                        try {
                            this.adsIds.add(adsIds.get(i).toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    if (timestamps != null) {
                        adsTimestamps = new ArrayList<>();
                        for (i = 0; i < timestamps.length(); i++)
                            try {
                                adsTimestamps.add(timestamps.get(i).toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        return 1;
                    } else
                        return 0;
                } else
                    return -1;
            }
        }
        return -1;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only banner ads (type 0) are resumed here, while onPause pauses both types 0 and 1.
        if (admobUsage!=null)
            if (adsType==0)
                admobUsage.onResumeBannerAds();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (admobUsage!=null)
            if (adsType==0 || adsType==1)
                admobUsage.onPauseAds();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Needs m_categoryList, which afterActivityCreated sets.
        m_rmScrollVertical = m_categoryList.onSaveInstanceState();
    }

    @Override
    protected void recallUI() {
        // Does nothing until onStop has saved a state.
        if (m_rmScrollVertical != null) m_categoryList.onRestoreInstanceState(m_rmScrollVertical);
    }

    @Override
    protected void dataLoaded(JSONObject json) {
        super.dataLoaded(json);
        // Ads are configured from the first payload only; "recl" blocks in later payloads are not
        // read.
        if (admobUsage == null) initializeAds(json);
        resetCoverflow(JsonEX.getArray(json, "banner-items"));

        m_categoryItems = JsonEX.getArray(json, "items");
        // A new adapter on each load; its getCount keeps the saved horizontal offsets when the row
        // count is unchanged and resets them to zero otherwise.
        CategoryAdapter adapter = new CategoryAdapter();
        m_categoryList.setAdapter(adapter);
    }

    private void resetCoverflow(JSONArray bannerItems) {
        m_bannerItems = bannerItems;
        // Relies on afterActivityCreated having installed a BannerCoverFlowAdapter on the
        // carousel.
        BannerCoverFlowAdapter adapter = (BannerCoverFlowAdapter) m_coverFlow.getAdapter();

        if (m_bannerItems == null) {
            m_bannerItems = new JSONArray();
        }
        
        int bannerItemLength = m_bannerItems.length();
        String[] thumbnails = new String[bannerItemLength];
        for (int i = 0; i < thumbnails.length; ++i) {
            thumbnails[i] = JsonEX.getObject(m_bannerItems, i).optString("icon");
        }

        // Bullets are rebuilt from scratch, so their count always matches the new banner count.
        m_coverFlowPageIndicatorHolder.removeAllViews();
        m_coverFlowPageIndicators = new TextView[bannerItemLength];
        // Negative padding pulls the large bullets closer together; for example, a dp scale of 2
        // gives -30 px.
        int verticalPadding = (int) (-15.0f * TVRPlusGlobal.s_dpScale);
        final int textSize = 40;
        String encodedString = Common.optUtfEncodedString("\u2022");
        for (int i = 0; i < m_coverFlowPageIndicators.length; ++i) {
            m_coverFlowPageIndicators[i] = new TextView(m_activity);
            m_coverFlowPageIndicators[i].setText(encodedString);
            m_coverFlowPageIndicators[i].setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            m_coverFlowPageIndicators[i].setTypeface(null, Typeface.BOLD);
            m_coverFlowPageIndicators[i].setPadding(0, verticalPadding, 0, verticalPadding);
            m_coverFlowPageIndicators[i].setTextColor(Color.GRAY);
            m_coverFlowPageIndicatorHolder.addView(m_coverFlowPageIndicators[i]);
        }

        // Bullets are created first, so the listener fired below indexes the new array.
        adapter.setImageURLs(thumbnails);


        // Example: Integer.MAX_VALUE / 2 is 1073741823; with 4 banners this is rounded down to
        // 1073741820, a multiple of 4, then a saved index of 2 gives 1073741822, which maps back
        // to banner 2.
        if (adapter.isInfinite()) {
            // Start near the middle of the infinite range, aligned to the first item
            int n = Integer.MAX_VALUE / 2;
            // With no banners, n becomes just the saved index.
            if (thumbnails.length == 0) n = 0;
            else n += -(n % thumbnails.length);
            n += m_rmCoverFlow;
            m_coverFlow.setSelection(n);
            // The listener is called directly, so the bullets and the saved index follow n at
            // once.
            m_coverFlow.getOnItemSelectedListener().onItemSelected(m_coverFlow, null, n, n);
        }
    }

    @Override
    public void cellDidLoad(View cell, int position, SimpleCoverFlowImageAdapter adapter) {
        // Tags each loaded cell with its banner JSON so onItemClick can open it; the same
        // correction as the listener applies, e.g. correction 3 and position 5 give item 2.
        int correctionLength = adapter.getCorrectionLength();

        if (correctionLength > 0 && position > correctionLength) position -= correctionLength;
        if (m_bannerItems != null)
            cell.setTag(JsonEX.getObject(m_bannerItems, position));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        // A ThumbnailHolder tag is unwrapped to its currentObject; a JSONObject tag, as banner
        // cells get, opens directly; any other tag is ignored.
        Object tag = view.getTag();
        Log.i(TAG, "on item click with tag=" + tag);
        if (tag instanceof ThumbnailHolder) tag = ((ThumbnailHolder)tag).currentObject;
        if (tag instanceof JSONObject) m_activity.openPlayerOrNextView((JSONObject)tag);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected int getRootViewResource() {
        return R.layout.screen_home;
    }

    //////////////////////
    // Category list

    private class CategoryAdapter extends BaseAdapter implements HorizontalListView.OnScrollListener {
        @Override
        public int getCount() {
            // Offsets are reallocated as zeros only when the length differs; getView indexes this
            // array by position, so it relies on getCount having sized it first.
            if (m_rmScrollHorizontal == null || m_rmScrollHorizontal.length != m_categoryItems.length()) m_rmScrollHorizontal = new int[m_categoryItems.length()];
            return m_categoryItems.length();
        }

        @Override
        public Object getItem(int position) {
            return JsonEX.getObject(m_categoryItems, position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout item;
            Holder h;
            if (convertView == null) {
                item = (LinearLayout) s_inflater.inflate(R.layout.item_home_category, null);
                h = new Holder();
                h.title = (TextView)item.findViewById(R.id.title);
                h.scrollHolder = (LinearLayout)item.findViewById(R.id.scroll_holder);
                h.listArrowLeft = (ImageView)item.findViewById(R.id.list_arrow_left);
                h.thumbnailList = (HorizontalListView) item.findViewById(R.id.thumbnail_list);
                h.listArrowRight = (ImageView)item.findViewById(R.id.list_arrow_right);

                // Strip height is the thumbnail height plus one padding unit, which the bottom
                // padding set below takes up.
                h.scrollHolder.getLayoutParams().height = s_thumbnailItemHeight + TVRPlusGlobal.s_thumbnailInterPadding;

                // Thumbnail taps go to the fragment's onItemClick, the same handler the carousel
                // uses.
                h.thumbnailList.setOnItemClickListener(HomeFragment.this);

                // Phones get a taller title: three padding units instead of two.
                if (TVRPlusGlobal.s_isPhone) {
                    h.title.getLayoutParams().height = TVRPlusGlobal.s_thumbnailInterPadding * 3;
                } else {
                    h.title.getLayoutParams().height = TVRPlusGlobal.s_thumbnailInterPadding * 2;
                }
                ((LinearLayout.LayoutParams)h.title.getLayoutParams()).leftMargin = TVRPlusGlobal.s_thumbnailInterPadding * 2;

                h.scrollHolder.setPadding(0, 0, 0, TVRPlusGlobal.s_thumbnailInterPadding);
                h.listArrowLeft.getLayoutParams().width = TVRPlusGlobal.s_thumbnailInterPadding * 2;
                h.listArrowRight.getLayoutParams().width = TVRPlusGlobal.s_thumbnailInterPadding * 2;

                // The holder is set on both the row and its strip, so onScrolled can get from the
                // strip to the row's position and arrows.
                item.setTag(h);
                h.thumbnailList.setOnScrollListener(this);
                h.thumbnailList.setTag(h);
            } else {
                item = (LinearLayout)convertView;
                h = (Holder)item.getTag();
            }

            JSONObject obj = JsonEX.getObject(m_categoryItems, position);
            // Reset on every bind, since a recycled row may now show another category, and
            // onScrolled writes offsets under this index.
            h.position = position;
            h.title.setText(obj.optString("title"));

            // Thumbnails
            JSONArray array = JsonEX.getArray(obj, "items");
            // Each bind gets a fresh thumbnail adapter, then the row's saved offset is applied.
            h.thumbnailList.setAdapter(new ThumbnailAdapter(array));
            h.thumbnailList.setCurrX(m_rmScrollHorizontal[position]);

            return item;
        }

        @Override
        public void onScrolled(HorizontalListView v, int x) {
            Holder h = (Holder)v.getTag();
            m_rmScrollHorizontal[h.position] = x;
            if (x == 0) h.listArrowLeft.setVisibility(View.INVISIBLE);
            else h.listArrowLeft.setVisibility(View.VISIBLE);

            if (x == v.getMaxX()) h.listArrowRight.setVisibility(View.INVISIBLE);
            else h.listArrowRight.setVisibility(View.VISIBLE);
        }

        private class Holder {
            public TextView title;
            public LinearLayout scrollHolder;
            public ImageView listArrowLeft;
            public HorizontalListView thumbnailList;
            public ImageView listArrowRight;

            public int position;
        }
    }

    /**
     * Feeds one category's "items" array into that row's horizontal strip.
     */
    private class ThumbnailAdapter extends BaseAdapter {
        JSONArray m_items;

        ThumbnailAdapter(JSONArray items) {
            this.m_items = items;
        }

        @Override
        public int getCount() {
            return m_items.length();
        }

        @Override
        public Object getItem(int position) {
            return JsonEX.getObject(m_items, position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FrameLayout item;
            if (convertView == null) {
                item = (FrameLayout)s_inflater.inflate(R.layout.item_home_thumbnail, null);
                // Cells are 4:3 from the shared height; for example, 249 px high gives 332 px
                // wide.
                ViewGroup.LayoutParams vglp = item.findViewById(R.id.sizeable_layout).getLayoutParams();
                vglp.height = s_thumbnailItemHeight;
                vglp.width = s_thumbnailItemHeight * 4 / 3;

                // The holder and sizing are set only on new views; recycled ones keep theirs.
                ThumbnailHolder h = ThumbnailHolder.createForThumbnail(item);

                item.setPadding(0, 0, TVRPlusGlobal.s_thumbnailInterPadding, 0);
                h.reduceLabel(2); // home needs to show at most two lines for titles
            } else {
                item = (FrameLayout)convertView;
            }

            // Content is filled on every call, for new and recycled views alike.
            updateThumbnail(item, JsonEX.getObject(m_items, position));
            return item;
        }
    };

    /**
     * Builds banner cells, each an image with a title over a stretched overlay strip, and keeps
     * built cells in a small cache of weak references.
     */
    private class BannerCoverFlowAdapter extends SimpleCoverFlowImageAdapter {
        /**
         * Keyed by position modulo m_maxCacheSize, so far-apart positions share a slot; weak
         * references let unused cells be collected.
         */
        private final SparseArray<WeakReference<RelativeLayout>> m_bannerCache = new SparseArray<>();
        private static final int TV_ID = 1;
        private static final int IV_ID = 2;

        public BannerCoverFlowAdapter(int cellBackgroundResId) {
            m_isInfinite = true;
            // Handles both a null and a loaded banner list; resetCoverflow later replaces the
            // URLs.
            if (m_bannerItems != null) {
                String[] imageURLs = new String[m_bannerItems.length()];
                for (int i = 0; i < imageURLs.length; ++i) {
                    imageURLs[i] = JsonEX.getObject(m_bannerItems, i).optString("icon");
                }
                setImageURLs(imageURLs, true);
            } else {
                setImageURLs(null, true);
            }
            m_cellBackgroundResId = cellBackgroundResId;
        }

        private RelativeLayout createLayout() {
            RelativeLayout item = new RelativeLayout(m_activity);
            item.setLayoutParams(new Gallery.LayoutParams((int) m_width, (int) m_height));
            item.setBackgroundResource(m_cellBackgroundResId);

            // Image
            ImageView iv = new ImageView(m_activity);
            // The image fills the whole cell; the title and its background sit on top at the
            // bottom.
            iv.setLayoutParams(new RelativeLayout.LayoutParams((int) m_width, (int) m_height));
            iv.setScaleType(ImageView.ScaleType.FIT_XY);
            iv.setId(IV_ID);
            iv.setPadding(1, 1, 1, 1);
            iv.setBackgroundColor(Color.TRANSPARENT);
            item.addView(iv);

            // Title height is 36 dp on phones and 48 dp otherwise, shrunk by the capped multiplier
            // only on non-phones when it is below 1; for example, dp scale 2 and factor 0.75 give
            // 96 * 0.75 = 72 px.
            double factor = TVRPlusGlobal.cappedHeightMultiplier();
            int titleHeight = (int) ((TVRPlusGlobal.s_isPhone ? 36 : 48) * TVRPlusGlobal.s_dpScale);
            if (!TVRPlusGlobal.s_isPhone && factor < 1D) {
                titleHeight = (int)(titleHeight * factor);
            }

            // Title text
            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, titleHeight);
            rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

            TextView tv = new TextView(m_activity);
            tv.setLayoutParams(rlp);
            tv.setTextColor(Color.WHITE);
            tv.setId(TV_ID);

            // Title background
            ImageView iv2 = new ImageView(m_activity);
            // Uses the same layout params as the text, so the overlay strip lies exactly under it;
            // it is added before the text so the text draws on top.
            iv2.setImageDrawable(m_coverflowTextColorBackground);
            iv2.setLayoutParams(rlp);
            iv2.setPadding(1, 1, 1, 1);
            iv2.setScaleType(ImageView.ScaleType.FIT_XY);
            iv2.setBackgroundColor(Color.TRANSPARENT);

            // Left padding is in raw pixels, 8 on phones and 16 otherwise.
            tv.setPadding(TVRPlusGlobal.s_isPhone ? 8 : 16, 0, 0, 0);
            if (TVRPlusGlobal.s_isPhone) tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            tv.setGravity(Gravity.CENTER_VERTICAL);
            item.addView(iv2);
            item.addView(tv);

            return item;
        }

        private RelativeLayout tryGetCachedBannerView(int position) {
            // Returns the cached cell if it is still alive; a slot whose view was collected is
            // removed.
            WeakReference<RelativeLayout> wr = m_bannerCache.get(position % m_maxCacheSize);
            if (wr != null) {
                RelativeLayout rl = wr.get();
                if (rl != null) {
                    return rl;
                } else {
                    m_bannerCache.remove(position % m_maxCacheSize);
                }
            }
            return null;
        }

        @Override
        public synchronized View getView(int position, View convertView, final ViewGroup parent) {
            // A cached cell may come from another position in the same slot, so all its content is
            // set again below.
            RelativeLayout item = tryGetCachedBannerView(position);

            if (item == null) {
                item = createLayout();
                m_bannerCache.append(position % m_maxCacheSize, new WeakReference<RelativeLayout>(item));
            }

            int realPos = position;
            if (m_isInfinite)
            {
                // Maps the endless position to a banner index; for example, 4 banners and position
                // 1073741822 give 2, and an empty list gives 0.
                realPos = m_actualCount == 0 ? 0 : position % m_actualCount;
            }

            JSONObject obj = JsonEX.getObject(m_bannerItems, realPos);
            // This tag is what onItemClick opens.
            item.setTag(obj);
            ((TextView) item.findViewById(TV_ID)).setText(obj.optString("title"));
            View imageView = item.findViewById(IV_ID);
            // The base adapter's setView is given the real index, not the endless position.
            setView(imageView, realPos);
            return item;
        }
    }
}
