/*
 * Shows the player's stations as a horizontally scrolling strip of logos between a left and a
 * right arrow button. The sizes measured in the constructor, inflateLayout and addToLayout feed
 * the item width, the centring scroll in updateView and the arrow visibility in onScrolled, so
 * those three calls must come before setData and updateView. The inner adapter builds one logo
 * view per entry of the items array. Clicks on the arrows scroll the list, and clicks on a logo,
 * found by its position tag, ask the player to play that station.
 */
package ro.garnerio.android.player.controls;

import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONObject;

import ro.garnerio.android.commonlibrary.HorizontalListView;
import ro.garnerio.android.commonlibrary.JsonEX;
import ro.garnerio.android.commonlibrary.images.ImageLoader;
import ro.garnerio.android.player.GarneRioPlayer;
import ro.garnerio.android.player.R;

public class ChannelSelector extends BaseSelector implements HorizontalListView.OnScrollListener, View.OnClickListener {
    
    /**
     * Half of the horizontal gap around each logo, in dp; converted to pixels in the constructor.
     */
    private static final int IMAGE_HALF_SPACING_DP = 16;

    private LinearLayout m_layout;
    private HorizontalListView m_listView;
    private View m_leftButton, m_rightButton;
    private int m_imageHalfSpacing;
    private int m_buttonWidth;
    private int m_screenWidth;
    private MyAdapter m_adapter;
    private int m_listItemHeight;

    public ChannelSelector(GarneRioPlayer player) {
        super();
        m_mdPlayer = new WeakReference<GarneRioPlayer>(player);
        int w = player.getWindowManager().getDefaultDisplay().getWidth();
        int h = player.getWindowManager().getDefaultDisplay().getHeight();
        // Taking the longer side gives the landscape width whatever the current orientation is.
        m_screenWidth = Math.max(w, h);
        float density = player.getResources().getDisplayMetrics().density;
        // Converts dp to pixels; for example a density of 2.0 gives 32 px.
        m_imageHalfSpacing = (int)(IMAGE_HALF_SPACING_DP * density);
    }

    public void inflateLayout(LayoutInflater inflater) {
        m_layout = (LinearLayout) inflater.inflate(R.layout.selector_channels, null);
        m_leftButton = m_layout.findViewById(R.id.arrow_left);
        m_rightButton = m_layout.findViewById(R.id.arrow_right);
        // Both arrows are taken to be this width; it is subtracted twice from the screen width
        // when working out the visible span of the list.
        m_buttonWidth = m_leftButton.getLayoutParams().width;
        m_leftButton.setFocusable(true);
        m_rightButton.setFocusable(true);
        m_leftButton.setOnClickListener(this);
        m_leftButton.setOnTouchListener(mControlHidingListener);
        m_rightButton.setOnClickListener(this);
        m_rightButton.setOnTouchListener(mControlHidingListener);
        
        m_listView = (HorizontalListView) m_layout.findViewById(R.id.list_view);
        // On set-top-box builds the list itself takes no focus and arrow keys go to the player;
        // the logo views get their own click listener in the adapter instead.
        if(GarneRioPlayer.IS_STB_BUILD) {
            m_listView.setFocusable(false);
            m_listView.setOnArrowNavigationListener(m_mdPlayer.get());
        }
        // On touch builds, item clicks from the list are routed to onClick, which reads the
        // position tag of the tapped view.
        if(!GarneRioPlayer.IS_STB_BUILD)
        {
            m_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                        int position, long id) {
                    onClick(view);
                }
            });
        }
        m_listView.setOnScrollListener(this);
        m_listView.setOnTouchListener(mControlHidingListener);
    }

    public LinearLayout getLayout() {
        return m_layout;
    }

    public void addToLayout(RelativeLayout parent, View buttonBar, View header) {
        parent.addView(m_layout);
        RelativeLayout.LayoutParams rllp = (RelativeLayout.LayoutParams) m_layout.getLayoutParams();
        rllp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        float density = m_layout.getContext().getResources().getDisplayMetrics().density;
        // The strip is a fixed 83 dp tall and sits 50 dp below the button bar.
        rllp.height = (int)(83 * density);
        rllp.topMargin = buttonBar.getLayoutParams().height + (int)(50*density);
        LinearLayout.LayoutParams lllp = (LinearLayout.LayoutParams)m_listView.getLayoutParams();
        // Logos are square in height only: the item height is the strip height minus the list's
        // vertical margins.
        m_listItemHeight = rllp.height - lllp.bottomMargin - lllp.topMargin;
        // Each item is as wide as the list is tall plus a half spacing on either side.
        m_listView.setChildWidthHint(m_listItemHeight + 2 * m_imageHalfSpacing);
    }

    public void setData(JSONArray jsonData) {
        if (m_adapter == null)
        {
            m_adapter = new MyAdapter(this);
            m_listView.setAdapter(m_adapter);
        }
        // The station items are read from the "items" array of the first element of the given
        // data.
        m_items = JsonEX.getArray(JsonEX.getObject(jsonData, 0), "items");
        m_adapter.notifyDataSetChanged();
    }

    @Override
    public void updateView(int curIndex)
    {
        if (m_mdPlayer.get() == null)
        {
            return;
        }
        // The argument is replaced by the player's current station index.
        curIndex = m_mdPlayer.get().getCurrentStationIndex();
        /* scroll to center the selected item */
        int thisX = (m_listItemHeight + 2 * m_imageHalfSpacing)*curIndex - (m_screenWidth - 2*m_buttonWidth)/2 + (m_listItemHeight + 2 * m_imageHalfSpacing)/2;
        m_listView.scrollTo(thisX, 0);
        // Rebinding the views refreshes which logo is marked selected.
        m_adapter.notifyDataSetChanged();
    }

    @Override
    public void onScrolled(HorizontalListView v, int x)
    {
        // A 5 px tolerance treats a nearly unscrolled list as being at the start, hiding the left
        // arrow.
        if (x <= 5)
        {
            m_leftButton.setVisibility(View.INVISIBLE);
        }
        else
        {
            m_leftButton.setVisibility(View.VISIBLE);
        }
        if (null == m_items)
        {
            return;
        }
        final int itemWidth = m_listItemHeight + 2 * m_imageHalfSpacing;
        // The right arrow hides once the scroll reaches within 5 px of the end, i.e. total item
        // width minus the span between the arrows.
        if (x >=  m_items.length() * itemWidth - m_screenWidth + 2*m_buttonWidth - 5)
        {
            m_rightButton.setVisibility(View.INVISIBLE);
        }
        else
        {
            m_rightButton.setVisibility(View.VISIBLE);
        }
    }

    private class MyAdapter extends BaseAdapter 
    {
        private View.OnClickListener m_clickListener;
        private int m_bgResourceId;

        public MyAdapter(View.OnClickListener clickListener)
        {
            m_clickListener = clickListener;
            TypedValue typedValue = new TypedValue();
            GarneRioPlayer garneRioPlayer = m_mdPlayer.get();
            // Falls back to the rounded rectangle when the player is gone or the theme does not
            // define the branded selector.
            if (garneRioPlayer == null || !garneRioPlayer.getTheme().resolveAttribute(R.attr.brandedBgSelector, typedValue, true))
            {
                m_bgResourceId = R.drawable.md_rounded_rect;
            }
            else
            {
                m_bgResourceId = typedValue.resourceId;
            }
        }

        @Override
        public int getCount() {
            return m_items != null ? m_items.length() : 0;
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
            ImageView view = (ImageView) convertView;
            if(view == null) {
                view = new ImageView(m_layout.getContext());
                view.setLayoutParams(new ViewGroup.LayoutParams(m_listItemHeight + 2 * m_imageHalfSpacing, m_listItemHeight));
                view.setScaleType(ImageView.ScaleType.FIT_CENTER);
                view.setBackgroundResource(m_bgResourceId);
                view.setFocusable(true);
                if(GarneRioPlayer.IS_STB_BUILD) {
                    view.setOnClickListener(m_clickListener);
                }
            } else {
                // A recycled view drops its old logo so it does not show while the new image
                // loads.
                view.setImageDrawable(null);
            }
            JSONObject item = (JSONObject)getItem(position);
            String imageUrl = item.optString("stationListLogo");
            // The position tag is what onClick uses to know which station was chosen.
            view.setTag(Integer.valueOf(position));
            ImageLoader.Load(view, imageUrl, GarneRioPlayer.IC_INDEX_STATION, true, m_mdPlayer.get());
            // Only the logo at the player's current station index is drawn as selected.
            view.setSelected(m_mdPlayer.get() != null && m_mdPlayer.get().getCurrentStationIndex() == position);
            return view;
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.arrow_left) {
            m_listView.arrowScroll(View.FOCUS_LEFT);
        }
        else if (v.getId() == R.id.arrow_right) {
            m_listView.arrowScroll(View.FOCUS_RIGHT);
        }
        else {
            // Any click that is not an arrow must come from a logo view carrying an Integer
            // position tag.
            int position = (Integer)v.getTag();
            GarneRioPlayer pp = m_mdPlayer.get();
            int curIndex = pp.getCurrentStationIndex();
            // Clicking the station already playing does nothing.
            if (curIndex != position)
            {
                // Stations are always played under operator index 0.
                final int operatorIndex = 0;
                pp.playChannel(operatorIndex, position);
            }
        }
    }
}
