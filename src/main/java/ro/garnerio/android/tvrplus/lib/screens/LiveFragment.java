/*
 * Shows live TV channels as a horizontal row of cards (a logo, a central icon with a play overlay,
 * a title and an EPG text list), bound from the "items" array that dataLoaded receives. On phones,
 * the row pages one channel at a time, and a right-hand drawer lists channel logos for jumping to
 * a page. ChannelPickerAdapter reads its data from LiveAdapter through m_listView. Central icons
 * come from ImageLoader, which calls back ImageReady, and ImageReady fills a soft-reference cache.
 * A Timer started in dataLoaded and cancelled in onPause reloads the most recently bound icons
 * every "displayTime" seconds. The first data load also sets up AdMob from its "recl" block.
 */
package ro.garnerio.android.tvrplus.lib.screens;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garnerio.android.ads.AdmobUsage;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ro.garnerio.android.commonlibrary.images.ImageLoader;
import ro.garnerio.android.tvrplus.lib.MainActivity;
import ro.garnerio.android.tvrplus.lib.R;
import ro.garnerio.android.tvrplus.lib.TVRPlusGlobal;
import ro.garnerio.android.tvrplus.lib.TVRPlusUtil;
import ro.garnerio.android.commonlibrary.HorizontalListView;

/**
 * Controller for the Live screen, with EPG information.
 */
public class LiveFragment extends BaseFragment implements View.OnClickListener, HorizontalListView.PagingDelegate, DrawerLayout.DrawerListener {
    /** Filtering tag */
    private final static String TAG = "Live";
    /**
     * Channel row; on phones it is one card wide and pages, so its page index is the current
     * channel position.
     */
    private HorizontalListView m_listView;
    private MenuItem m_rightTopBarButton;
    private View m_channelOverlay, m_leftIndicator, m_rightIndicator;
    
    /** 
     * The ListView which holds resized copies of each channel logo, 
     * inside the overlay on which the user can slide
     * to navigate between channels (phone only).
     */
    private ListView m_channelOverlayHolder;

    /** Various spacing values us throughout this screen. */
    private static int s_spacePixels = (int) (15 * TVRPlusGlobal.s_widthMultiplier), 
            s_centralIconHeight = (int) (205 * TVRPlusGlobal.s_heightMultiplier), 
            s_centralIconWidth = (int) (280 * TVRPlusGlobal.s_widthMultiplier), 
            s_rowWidth = (TVRPlusGlobal.s_isPhone ? 4 : 2) * s_spacePixels + s_centralIconWidth,
            s_logoHeight = (int) (50 * TVRPlusGlobal.s_heightMultiplier);
    
    /** Overlay icons which show up over the channel images in the center of the screen. */
    private Drawable m_playOverlay;
    /** Color of channel program/title, displayed under the central logo of each channel. */
    private int m_textColor;
    /** Cached channel icons, map: (url of icon) --> (bitmap) */
    private HashMap<String, SoftReference<Drawable>> m_cache;

    /**
     * Negative index codes passed to ImageLoader and stored as view tags. Being negative keeps
     * them apart from the non-negative channel positions that ChannelPickerAdapter stores as tags,
     * which onClick reads as page indexes.
     */
    private static final int INDEX_LOGO = -1, INDEX_CENTRAL = -2, 
            INDEX_CENTRAL_ANIMATING = -3, INDEX_OVERLAY_CLOSE_BUTTON = -4;

    /** The most recently bound central channel icons, refreshed by the timer. */
    private LinkedList<ImageView> m_lastVisibleImageViews;
    /** Timer which refreshes the icons. */
    private Timer m_refreshTimer;
    
    /**
     * Sets up phone and tablet layouts. With multipliers of 1, a phone row is 4*15+280 = 340 px
     * wide and a tablet row is 2*15+280 = 310 px.
     */
    @Override
    protected void afterActivityCreated() {
        super.afterActivityCreated();
        m_listView = (HorizontalListView) m_rootView.findViewById(R.id.live_list);
        m_channelOverlay = m_rootView.findViewById(R.id.live_overlay);
        m_channelOverlayHolder = (ListView) m_rootView.findViewById(R.id.live_overlay_content_holder);
        View darkBg = m_rootView.findViewById(R.id.live_dark_bg);
        // Phone: the list is exactly one row wide and pages, the channel overlay is a right drawer
        // the full screen width, and a top-bar button opens it.
        if (TVRPlusGlobal.s_isPhone) {
            m_channelOverlay.getLayoutParams().width = TVRPlusGlobal.s_displaySize.x;
            darkBg.getLayoutParams().height = s_centralIconHeight + s_logoHeight + s_spacePixels;
            m_listView.getLayoutParams().width = s_rowWidth;
            m_listView.enablePaging(this);
            m_leftIndicator = m_rootView.findViewById(R.id.live_left_indicator);
            m_rightIndicator = m_rootView.findViewById(R.id.live_right_indicator);
            // Drawer callbacks let onDrawerOpened build or refresh the channel picker each time
            // the drawer opens.
            if (m_rootView instanceof DrawerLayout) {
                ((DrawerLayout) m_rootView).setDrawerListener(this);
            }
            setHasOptionsMenu(true);
            View closeButton = m_channelOverlay.findViewById(R.id.live_overlay_close),
             cancelButton = m_channelOverlay.findViewById(R.id.overlay_cancel);
            // Both buttons share the close tag, so onClick only closes the drawer and does not
            // change the page.
            closeButton.setTag(INDEX_OVERLAY_CLOSE_BUTTON);
            cancelButton.setTag(INDEX_OVERLAY_CLOSE_BUTTON);
            closeButton.setOnClickListener(this);
            cancelButton.setOnClickListener(this);
            // Any touch on the overlay background is consumed and closes the drawer.
            m_channelOverlay.setOnTouchListener(new View.OnTouchListener() {
                
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // do not allow touch events from passing through the overlay
                    toggleChannelJumpOverlay(true);
                    return true;
                }
            });
        } else {
            ((ViewGroup) m_rootView).removeView(m_channelOverlay);
            // Tablet: the overlay is removed from the layout, so toggleChannelJumpOverlay and
            // handleOnKeyDown, which only act on phones, never touch it.
            darkBg.getLayoutParams().height = s_centralIconHeight + s_logoHeight * 2;
            m_listView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        ((RelativeLayout.LayoutParams) m_listView.getLayoutParams()).setMargins(s_spacePixels, 0, s_spacePixels, 0);
        m_listView.setAdapter(new LiveAdapter());
        
        m_activity.setStandardBackgroundPattern(darkBg);
        m_playOverlay = getResources().getDrawable(R.drawable.play_button_details);
        m_textColor = getResources().getColor(R.color.text_color);
        m_cache = new HashMap<String, SoftReference<Drawable>>();
        
        //number of images we want to display on a row
        int lastVisibleImagesLimit = (int) Math.ceil((double) TVRPlusGlobal.s_displaySize.x / s_rowWidth);
        // For example, a 1080 px wide display with 340 px rows gives ceil(3.18) = 4 icons kept for
        // refreshing.
        Log.i(TAG, "visibleImages limit=" + lastVisibleImagesLimit);
        //we archive them with custom a list with a limited capacity
        m_lastVisibleImageViews = new LinkedList<ImageView>() {
            // Once the list holds more than limit entries, add drops the oldest from the head.
            // With limit 4, adding a fifth icon evicts the first one bound.
            private static final long serialVersionUID = 1L;
            private int limit;
            {
                limit = lastVisibleImagesLimit;
            }

            @Override
            public boolean add(ImageView o) {
                super.add(o);
                while (size() > limit) {
                    super.remove();
                }
                return true;
            }

        };
    }
    
    //Admob stuff
    private AdmobUsage admobUsage;
    private ArrayList<String> adsIds;
    private ArrayList<String> adsTimestamps; 
    private int adsType;
    
    /** AdMob: runs once, with the first data loaded, whose "recl" block sets the ads. */
    private void initializeAds(JSONObject json) {
        admobUsage = new AdmobUsage(getActivity());
        admobUsage.initializeAds();
        
        LinearLayout adViewContainer = (LinearLayout)findViewById(R.id.adView);
        adsType = getAdsType(json);
        
        if(adViewContainer != null && adsType == 0) {
            admobUsage.onCreateBannerAds(adsIds, adViewContainer);
            if (isResumed()) admobUsage.onResumeBannerAds();
        }
        if(adViewContainer != null && adsType == -1) {
            adViewContainer.setVisibility(View.GONE);
        }
    }
    
    /**
     * Return the type of the ads using data extracted from a
     * member of the input JSON
     * @param jsonDict the loaded data
     * @return -1 for no ads, 0 for banner ads, 1 for banner ads with timestamps
     */
    private int getAdsType(JSONObject jsonDict) {
        // Besides returning the type, this fills the adsIds and adsTimestamps fields. An element
        // that throws is logged and skipped, so the lists can be shorter than the JSON arrays.
        JSONObject jsonRecl = jsonDict.optJSONObject("recl");
        
        if(jsonRecl != null) {
            JSONObject jsonMob = jsonRecl.optJSONObject("mob");
            if(jsonMob != null) {
                JSONArray timestamps = jsonMob.optJSONArray("when");
                JSONArray adsIds = jsonMob.optJSONArray("what");
                if( adsIds !=  null ) {
                    this.adsIds = new ArrayList<String>();
                    for(int i=0; i<adsIds.length(); i++) {
                        try {
                            this.adsIds.add(adsIds.get(i).toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    if(timestamps != null) {
                        adsTimestamps = new ArrayList<String>();
                        for(int i=0; i<timestamps.length(); i++) {
                            try {
                                adsTimestamps.add(timestamps.get(i).toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        return 1;
                    }
                    return 0;
                }
            }
        }
        return -1;
    }
    
  @Override
  public void onResume() {
      super.onResume();
      // admobUsage is null until the first data load, so nothing resumes before then.
      if(admobUsage != null) {
          if(adsType == 0)
              admobUsage.onResumeBannerAds();
      }
  }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cleared so that the first dataLoaded is allowed to create the refresh timer.
        m_refreshTimer = null;
    }
    
    @Override
    public void onPause() {
        // Cancelling and nulling the timer lets the next dataLoaded start a new one. Without this,
        // background refreshes would keep posting image loads.
        if (m_refreshTimer != null) {
            Log.i(TAG, "cancelling refreshTimer.");
            m_refreshTimer.cancel();
            m_refreshTimer = null;
        }
        super.onPause();
        if(admobUsage != null) {
            if(adsType == 0 || adsType == 1)
                admobUsage.onPauseAds();
        }
    }

    @Override
    protected void dataLoaded(JSONObject json) {
        super.dataLoaded(json);
        if (admobUsage == null) initializeAds(json);
        JSONArray items = json.optJSONArray("items");
        ((LiveAdapter) m_listView.getAdapter()).setItems(json.optJSONArray("items"));
        if (TVRPlusGlobal.s_isPhone) {
            // Keeps the current page unless it no longer exists. For example, page 5 with 3 items
            // resets to 0, and so does a null or empty items array.
            final int lastPageIndex = m_listView.getPageIndex() >= (items == null ? 0 : items.length()) ? 0 : m_listView.getPageIndex();
            // Posted so the page is set after the list has handled the new adapter data.
            m_listView.post(new Runnable() {
                public void run() {
                    m_listView.setPageIndex(lastPageIndex);
                }
            });
            // A new load closes the channel drawer and refreshes the picker, if one exists, so it
            // matches the new item count.
            toggleChannelJumpOverlay(true);
            if (m_channelOverlayHolder.getAdapter() instanceof ChannelPickerAdapter) {
                ((ChannelPickerAdapter) m_channelOverlayHolder.getAdapter()).notifyDataSetChanged();
            }
        }
        // Has no effect if a timer is already running or if displayTime is missing or 0.
        StartRefreshTimer(json.optInt("displayTime"));
    };

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.clear();
        m_rightTopBarButton = menu.add(Menu.NONE, Menu.NONE, Menu.NONE, R.string.action_live_channel_jump);
        m_rightTopBarButton.setIcon(R.drawable.live_right_button);
        m_rightTopBarButton.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    /**
     * The top-bar button closes the left menu drawer, then opens or closes the channel drawer.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	
        // while the activity is busy, fall back to the default handling
        if(m_activity.isWorking()) {
        	return super.onOptionsItemSelected(item);
        }
        
    	m_activity.getDrawerLayout().closeDrawer(Gravity.LEFT);
        toggleChannelJumpOverlay(false);
        return true;
    }

    /**
     * forceClose always closes. Otherwise the right drawer opens if closed and closes if open. Off
     * phones it does nothing, since m_rootView is only cast to DrawerLayout on phones.
     */
    private void toggleChannelJumpOverlay(boolean forceClose) {
        if (TVRPlusGlobal.s_isPhone) {
            if (((DrawerLayout) m_rootView).isDrawerOpen(Gravity.RIGHT) || forceClose) {
                ((DrawerLayout) m_rootView).closeDrawer(Gravity.RIGHT);
            } else {
                ((DrawerLayout) m_rootView).openDrawer(Gravity.RIGHT);
            }
            Log.i(TAG, "toggle channel jump overlay");
        }
    }

    /**
     * ImageLoader callback, on a result delivered into view. Garbage results and non-ImageViews
     * are ignored. Logos are set as the image content even when null, while central icons are set
     * as the background, so the play overlay in the image content stays on top.
     */
    public void ImageReady(View view, String url, int index, Drawable image, boolean isGarbage) {
        if (isGarbage || !(view instanceof ImageView)) {
            return;
        }
        if (index == INDEX_LOGO) {
            ((ImageView) view).setImageDrawable(image);
            return;
        }
        if (image == null) {
            return;
        }

        // Refresh path: cross-fades from the current background to the new image over 500 ms. If
        // the old background is itself a transition, only its final layer is used, so transitions
        // never nest.
        if (index == INDEX_CENTRAL_ANIMATING && view.getBackground() != null && image != null) {
            Drawable oldDrawable = view.getBackground();
            if (oldDrawable instanceof TransitionDrawable) {
                oldDrawable = ((TransitionDrawable) oldDrawable).getDrawable(1);
            }
            TransitionDrawable transition = new TransitionDrawable(new Drawable[] {oldDrawable, image});
            transition.setCrossFadeEnabled(true);
            MainActivity.setBackgroundDrawableForView(view, transition);
            transition.startTransition(500);
        } else if (index == INDEX_CENTRAL) {
            MainActivity.setBackgroundDrawableForView(view, image);
        }
        // A live cache entry is kept as is. An entry is only replaced when its reference has been
        // cleared by the garbage collector or when no entry exists.
        if (m_cache.containsKey(url)) {
            SoftReference<Drawable> ref = m_cache.get(url);
            if (ref != null && ref.get() == null) {
                m_cache.remove(url);
                m_cache.put(url, new SoftReference<Drawable>(image));
            }
        } else {
            m_cache.put(url, new SoftReference<Drawable>(image));
        }
    }

    /**
     * Logos always go through ImageLoader. The central image uses a live cache entry directly, and
     * an entry whose reference is cleared is removed before falling back to ImageLoader.
     */
    private void updateImagePair(ImageView mainImage, ImageView logo, String urlMain, String urlLogo) {
        ImageLoader.Load(logo, urlLogo, INDEX_LOGO, true, this);
        Drawable drawable = null;
        SoftReference<Drawable> ref = m_cache.get(urlMain);
        if (ref != null) {
            drawable = ref.get();
            if (drawable == null) {
                m_cache.remove(urlMain);
            }
        }
        if (drawable == null) {
            ImageLoader.Load(mainImage, urlMain, INDEX_CENTRAL, false, this);
        } else {
            MainActivity.setBackgroundDrawableForView(mainImage, drawable);
        }
    }

    /**
     * displayTime is in seconds: 30 gives a first run after 30000 ms and then one every 30000 ms.
     */
    private void StartRefreshTimer(int displayTime) {
        if (m_refreshTimer == null && displayTime > 0) {
            m_refreshTimer = new Timer();
            m_refreshTimer.schedule(new TimerTask() {
                public void run() {
                    // TimerTask runs on the timer thread, so view work is posted to the UI thread.
                    m_activity.runOnUiThread(new Runnable() {
                        public void run() {
                            Log.i(TAG, "refreshing images: " + m_lastVisibleImageViews.size());
                            // Clearing the cache makes ImageReady store each freshly loaded icon.
                            m_cache.clear();
                            for (int i = 0; i < m_lastVisibleImageViews.size(); i++) {
                                ImageView view = m_lastVisibleImageViews.get(i);
                                if (view != null) {
                                    // LiveAdapter.getView tags each central icon with its channel
                                    // JSON, which gives the current icon URL.
                                    JSONObject jsonItem = (JSONObject) view.getTag();
                                    if (jsonItem != null) {
                                        ImageLoader.Load(view, jsonItem.optString("icon"), INDEX_CENTRAL_ANIMATING, false,
                                                LiveFragment.this);
                                    }
                                }
                            }
                        }
                    });
                }
            }, displayTime * 1000, displayTime * 1000);
        }
    }

    /**
     * Integer tags come from the channel picker and the close buttons. Any other tag is the
     * channel JSON on a central icon, which opens that channel.
     */
    public void onClick(View v) {
        Object tag = v.getTag();
        if (tag instanceof Integer) {
            Log.i(TAG, "on click #" + tag);
            if (((Integer) tag).intValue() != INDEX_OVERLAY_CLOSE_BUTTON) {
                m_listView.setPageIndex((Integer) tag);
            }
            toggleChannelJumpOverlay(true);
            return;
        }
        
        m_activity.openPlayerOrNextView((JSONObject) v.getTag());
    }

    /**
     * Hides the left arrow on the first page and the right arrow on the last. With a single
     * channel both are hidden.
     */
    public void pageChanged(int position) {
        Log.i(TAG, "pageChanged #" + position);
        if (m_leftIndicator != null) {
            m_leftIndicator.setVisibility(position == 0 ? View.INVISIBLE : View.VISIBLE);
        }
        if (m_rightIndicator != null) {
            m_rightIndicator.setVisibility(position == m_listView.getAdapter().getCount() - 1 ? View.INVISIBLE
                    : View.VISIBLE);
        }
    }

    /**
     * On phones, Back while the overlay is visible only closes the channel drawer and is consumed.
     * Every other key goes to the base class.
     */
    public boolean handleOnKeyDown(int keycode, KeyEvent event) {
        boolean retValue = true;
        if (TVRPlusGlobal.s_isPhone && keycode == KeyEvent.KEYCODE_BACK && m_channelOverlay.getVisibility() == View.VISIBLE) {
            toggleChannelJumpOverlay(true);
        } else {
            retValue = super.handleOnKeyDown(keycode, event);
        }
        return retValue;
    };

    /**
     * Builds each channel card in code and binds it from the JSON item at that position. The count
     * is cached in setItems.
     */
    protected class LiveAdapter extends BaseAdapter {
        JSONArray m_items = new JSONArray();
        private int m_itemsLength = 0;

        public void setItems(JSONArray items) {
            // Null becomes an empty array, so getCount returns 0 and getView is never reached with
            // no data.
            m_items = items == null ? new JSONArray() : items;
            m_itemsLength = m_items.length();
            notifyDataSetChanged();
        }

        private class ViewHolder {
            ImageView centralIcon, logo;
            TextView title;
            ListView epgList;
        }

        public int getCount() {
            return m_itemsLength;
        }

        public Object getItem(int position) {
            return m_items.opt(position);
        }

        public long getItemId(int position) {
            return position;
        }

        @SuppressWarnings("unchecked")
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout rowView = (LinearLayout) convertView;
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                
                LinearLayout.LayoutParams centralParams = new LinearLayout.LayoutParams(s_centralIconWidth, s_centralIconHeight),
                 listParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT),
                 logoParams, titleParams;
                
                // Phone cards place the logo and title side by side under the icon, each half a
                // row wide. The title's negative top margin pulls it up onto the logo's line.
                if (TVRPlusGlobal.s_isPhone) {
                    centralParams.setMargins(s_spacePixels * 2, s_spacePixels, s_spacePixels * 2, 0);
                    logoParams = new LinearLayout.LayoutParams(s_rowWidth / 2, s_logoHeight);
                    titleParams = new LinearLayout.LayoutParams(s_rowWidth / 2, s_logoHeight);
                    logoParams.gravity = Gravity.LEFT;
                    titleParams.gravity = Gravity.RIGHT;
                    titleParams.topMargin = -s_logoHeight;
                } else {
                    centralParams.setMargins(s_spacePixels, 0, s_spacePixels, 0);
                    logoParams = new LinearLayout.LayoutParams(s_rowWidth, s_logoHeight);
                    titleParams = new LinearLayout.LayoutParams(s_rowWidth, s_logoHeight);
                    logoParams.gravity = Gravity.CENTER_HORIZONTAL;
                    titleParams.gravity = Gravity.CENTER_HORIZONTAL;
                }
                holder.centralIcon = new ImageView(m_activity);
                holder.centralIcon.setLayoutParams(centralParams);
                // The play overlay is the image content, and the channel picture is set as the
                // background by ImageReady or updateImagePair.
                holder.centralIcon.setImageDrawable(TVRPlusUtil.makeAlphaPressedDrawable(m_playOverlay));
                holder.centralIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                holder.centralIcon.setOnClickListener(LiveFragment.this);
                
                holder.logo = new ImageView(m_activity);
                holder.logo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                holder.logo.setLayoutParams(logoParams);
                
                holder.title = new TextView(m_activity);
                holder.title.setLayoutParams(titleParams);
                holder.title.setTextSize(14);
                holder.title.setEllipsize(TextUtils.TruncateAt.END);
                holder.title.setGravity(Gravity.CENTER);
                holder.title.setTextColor(m_textColor);
                
                holder.epgList = new ListView(m_activity);
                holder.epgList.setLayoutParams(listParams);
                holder.epgList.setAdapter(new ArrayAdapter<String>(m_activity, android.R.layout.simple_list_item_1,
                        new ArrayList<String>()));
                
                rowView = new LinearLayout(m_activity);
                rowView.setOrientation(LinearLayout.VERTICAL);
                rowView.setLayoutParams(new ViewGroup.LayoutParams(s_rowWidth, ViewGroup.LayoutParams.MATCH_PARENT));
                rowView.setTag(holder);
                if (TVRPlusGlobal.s_isPhone) {
                    //logo and play button are swaped on phone
                    rowView.addView(holder.centralIcon);
                    rowView.addView(holder.logo);
                } else {
                    rowView.addView(holder.logo);
                    rowView.addView(holder.centralIcon);
                }
                rowView.addView(holder.title);
                rowView.addView(holder.epgList);
            } else {
                rowView = (LinearLayout) convertView;
                holder = (ViewHolder) rowView.getTag();
            }
            //update view (a rebound row's icon moves to the end, not listed twice)
            m_lastVisibleImageViews.remove(holder.centralIcon);
            m_lastVisibleImageViews.add(holder.centralIcon);
            
            // Tagging the icon with the item serves both onClick, which opens the channel, and the
            // refresh timer, which reloads its "icon".
            JSONObject item = m_items.optJSONObject(position);
            updateImagePair(holder.centralIcon, holder.logo, item.optString("icon"), item.optString("logo"));
            holder.centralIcon.setTag(item);
            holder.title.setText(item.optString("title"));
            
            // Recycled rows reuse their EPG adapter, so it is cleared and refilled in order, and
            // the list is scrolled back to the top.
            ArrayAdapter<String> epgAdapter = (ArrayAdapter<String>) holder.epgList.getAdapter();
            epgAdapter.clear();
            JSONArray epgItemsJson = item.optJSONArray("items");
            if (epgItemsJson != null) {
                for (int i = 0; i < epgItemsJson.length(); i++) {
                    epgAdapter.insert(epgItemsJson.optString(i), epgAdapter.getCount());
                }
            }
            epgAdapter.notifyDataSetChanged();
            holder.epgList.invalidateViews();
            holder.epgList.setSelection(0);
            
            return rowView;
        }
    };

    /**
     * Lists the same channels as LiveAdapter, as logos only, for the phone jump drawer. Each view
     * is tagged with its position, which onClick turns into a page index.
     */
    private class ChannelPickerAdapter extends BaseAdapter {

        public int getCount() {
            return m_listView.getAdapter().getCount();
        }

        public Object getItem(int pos) {
            return m_listView.getAdapter().getItem(pos);
        }

        public long getItemId(int pos) {
            return m_listView.getAdapter().getItemId(pos);
        }

        public View getView(int pos, View convertView, ViewGroup parent) {
            ImageView channelItem;
            if (convertView == null) {
                channelItem = new ImageView(m_activity);
                channelItem.setOnClickListener(LiveFragment.this);
                channelItem.setPadding(0, s_spacePixels, 0, s_spacePixels);
                channelItem.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, s_logoHeight));
                channelItem.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            } else {
                channelItem = (ImageView) convertView;
            }
            channelItem.setTag(pos);
            Object item = m_listView.getAdapter().getItem(pos);
            if (item instanceof JSONObject) {
                ImageLoader.Load(channelItem, ((JSONObject) item).optString("logo"), INDEX_LOGO, true, LiveFragment.this);
            }
            // Highlights the channel on the current page. The rest use the normal selector.
            if (pos == m_listView.getPageIndex()) {
                channelItem.setBackgroundResource(R.color.highlight);
            } else {
                channelItem.setBackgroundResource(R.drawable.white_menu_item_selector);
            }
            return channelItem;
        }
    };

    // ------------------------------------------------ //
    // -- Drawer callbacks --
    // ------------------------------------------------ //
    public void onDrawerSlide(View drawerView, float slideOffset) {
    }

    /**
     * The picker adapter is created on the first open, when channel data is more likely to exist,
     * and refreshed on later opens so the highlight follows the current page.
     */
    public void onDrawerOpened(View drawerView) {
        if (m_channelOverlayHolder.getAdapter() == null) {
            m_channelOverlayHolder.setAdapter(new ChannelPickerAdapter());
        } else {
            ((ChannelPickerAdapter) m_channelOverlayHolder.getAdapter()).notifyDataSetChanged();
        }
    }

    public void onDrawerClosed(View drawerView) {
    }

    public void onDrawerStateChanged(int newState) {
    }
    
    @Override
    protected int getRootViewResource() {
        return R.layout.screen_live;
    }
}
