/*
 * Shows a grid of shows grouped into sections with sticky headers, a narrow index list of the
 * section names, and a right-hand drawer holding an expandable filter list and a search field.
 * Each load arrives in dataLoaded. Its "shows" array feeds the grid and the index, and its
 * "filter" array feeds the drawer. The first load also sets up banner ads from its "recl" block.
 * Clicking a filter option toggles a per-group choice in m_filterValues. When the drawer closes,
 * the choices and the query are compared with those last sent, and a change triggers loadData with
 * new post parameters, which leads back into dataLoaded. The grid and the index keep each other's
 * position through the sticky wrapper's header/position mapping.
 */
package ro.garnerio.android.tvrplus.lib.screens;

import android.graphics.Color;
import android.os.Parcelable;
import android.support.v4.widget.DrawerLayout;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.garnerio.android.ads.AdmobUsage;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ro.garnerio.android.commonlibrary.JsonEX;
import ro.garnerio.android.commonlibrary.common.Common;
import ro.garnerio.android.tvrplus.lib.R;
import ro.garnerio.android.tvrplus.lib.TVRPlusGlobal;
import ro.garnerio.android.tvrplus.lib.TVRPlusUtil;
import ro.garnerio.android.tvrplus.lib.ui.GroupedGridAdapter;
import ro.garnerio.android.tvrplus.lib.ui.stickygridadapters.StickyGridHeadersBaseAdapterWrapper;
import ro.garnerio.android.tvrplus.lib.ui.stickygridadapters.StickyGridHeadersGridView;

public class ShowListFragment extends BaseFragment implements GroupedGridAdapter.Delegate,
        AbsListView.OnScrollListener, AdapterView.OnItemClickListener,
        ExpandableListView.OnChildClickListener, DrawerLayout.DrawerListener,
        SearchView.OnQueryTextListener {
    private static final String TAG = "ShowListFragment";
    /**
     * Elements of the loaded "shows" array; the index shows one row per element, each read for its
     * "section" string.
     */
    private JSONArray m_shows;
    /**
     * Filter groups from the loaded data, each read for a "section" title and an "items" array of
     * option labels.
     */
    private JSONArray m_filter;
    private StickyGridHeadersGridView m_dataView;
    private ListView m_dataIndex;
    private ExpandableListView m_filterList;
    /**
     * View states captured in onStop and reapplied by recallUI.
     */
    private Parcelable m_rmDataView;
    private Parcelable m_rmDataIndex;
    private Parcelable m_rmFilterList;
    /**
     * One slot per filter group, holding the chosen child position or -1 for none.
     */
    private int[] m_filterValues;
    /**
     * Filter choices sent with the last request, or those restored by dataLoaded; null until the
     * first load.
     */
    private int[] m_lastFilterValues;
    /**
     * Query sent with the last reload; null until onDrawerClosed first triggers one.
     */
    private String m_lastSearchQuery;
    private SearchView m_filterSearchView;
    private BaseFragment.SpeedMeterListener m_speedMeterListener;
    /**
     * First item of the inflated options menu; its title switches with the drawer state.
     */
    private MenuItem m_filterMenuButton;


    // vars used for enabling ads
    private AdmobUsage admobUsage;
    /**
     * Filled by getAdsType from the "what" and "when" arrays respectively.
     */
    private ArrayList<String> adsIds, adsTimestamps;
    //type is -1 if we don't have to display ads, 0 for ads displayed all the time, 1 for ads with a when/what format
    private int adsType;


    /**
     * The root view is cast to DrawerLayout here and in later methods, so the layout's root must
     * be one.
     */
    @Override
    protected void afterActivityCreated() {
        super.afterActivityCreated();

        ((DrawerLayout)m_rootView).setDrawerListener(this);

        // Stays empty until dataLoaded sizes it to the number of filter groups.
        m_filterValues=new int[0];

        m_speedMeterListener = new BaseFragment.SpeedMeterListener();

        // setup grid view and its UI elements
        m_dataView=(StickyGridHeadersGridView)findViewById(R.id.data_view);
        // The fragment handles grid scrolls itself so it can sync the index and forward events to
        // the speed meter.
        m_dataView.setOnScrollListener(this);
        m_dataView.setPadding(0, 0, TVRPlusGlobal.s_thumbnailInterPadding, 0);

        // setup the indexer list
        m_dataIndex=(ListView)findViewById(R.id.data_index);
        m_dataIndex.setOnItemClickListener(this);

        // On phones the indexer is half its layout width.
        if(TVRPlusGlobal.s_isPhone) {
            m_dataIndex.getLayoutParams().width /= 2;
        }

        // setup the filter menu UI elements
        View filterMenu=findViewById(R.id.drawer_right);
        m_activity.setStandardBackgroundPattern(filterMenu);
        ViewGroup.LayoutParams filterMenuLayoutParams=filterMenu.getLayoutParams();
        // The drawer width comes from the shared sliding-menu width, and the indicator bounds
        // below depend on it.
        filterMenuLayoutParams.width=TVRPlusUtil.slidingMenuWidth();

        m_filterList=(ExpandableListView)findViewById(R.id.filter_list);
        // Puts the expand indicator in the rightmost 50dp of the drawer; for example, width 300px
        // at scale 2 gives bounds 200 to 300.
        m_filterList.setIndicatorBounds(filterMenuLayoutParams.width-(int)(50*TVRPlusGlobal.s_dpScale), filterMenuLayoutParams.width);
        m_filterList.setOnChildClickListener(this);

        m_filterSearchView =(SearchView)findViewById(R.id.filter_search_field);
        m_filterSearchView.setOnQueryTextListener(this);
        TVRPlusUtil.setStandardSearchView(m_filterSearchView);

        // Needed so onCreateOptionsMenu runs and adds the filter button.
        setHasOptionsMenu(true);
    }

    // Method used for ads management: runs once, with the first data loaded, whose "recl" block sets the ads
    private void initializeAds(JSONObject json) {

        // Assigning admobUsage first makes dataLoaded skip this method on every later load.
        admobUsage = new AdmobUsage(getActivity());
        admobUsage.initializeAds();
        LinearLayout adViewContainer = (LinearLayout) findViewById(R.id.adView);

        // adsType 0 gets banners, -1 hides the container, and 1 only stores the ids and timestamps
        // here.
        adsType = getAdsType(json);
        //Load banner ads only if display type==0 (display ads)
        if(adViewContainer!=null && adsType == 0) {
            admobUsage.onCreateBannerAds(adsIds, adViewContainer);
            // If onResume already ran before the ads existed, the banners are resumed now instead.
            if (isResumed()) admobUsage.onResumeBannerAds();
        }
        //If adsType==-1, we have to hide the adView container
        if(adViewContainer!=null && adsType == -1) {
            adViewContainer.setVisibility(View.GONE);
        }
    }

    //get ads type from the loaded data
    private int getAdsType(JSONObject jo) {
        // Returns -1 when "recl", "recl.mob" or "mob.what" is missing, 0 when "what" exists
        // without "when", and 1 when both exist. For example, {"recl":{"mob":{"what":["a"]}}}
        // gives 0 with adsIds ["a"].
        JSONObject jsonRecl = jo.optJSONObject("recl");
        if(jsonRecl != null) {
            JSONObject jsonMob = jsonRecl.optJSONObject("mob");
            if(jsonMob != null) {
                JSONArray adsJTimestamps = jsonMob.optJSONArray("when");
                JSONArray adsJIds = jsonMob.optJSONArray("what");

                if(adsJIds != null) {
                    adsIds = new ArrayList<>();

                    for (int i = 0; i < adsJIds.length(); i++) {
                        try {
                            // Each element is stored as its toString form; an element that fails
                            // to read is logged and skipped.
                            adsIds.add(adsJIds.get(i).toString());
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                    }
                    if(adsJTimestamps != null) {
                        adsTimestamps = new ArrayList<>();

                        for (int i = 0; i < adsJTimestamps.length(); i++) {
                            try {
                                adsTimestamps.add(adsJTimestamps.get(i).toString());
                            } catch (JSONException ex) {
                                ex.printStackTrace();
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

    // Resume banner ads
    @Override
    public void onResume() {
        super.onResume();
        // Only the all-the-time banners (type 0) are resumed here, while onPause pauses both types
        // 0 and 1.
        if(admobUsage != null && adsType == 0) {
            admobUsage.onResumeBannerAds();
        }
    }

    // Pause ads
    @Override
    public void onPause() {
        super.onPause();
        if(admobUsage != null && (adsType == 0 || adsType == 1)) {
            admobUsage.onPauseAds();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Captured on stop so that recallUI can restore the scroll positions when the screen
        // returns.
        m_rmDataIndex=m_dataIndex.onSaveInstanceState();
        m_rmDataView=m_dataView.onSaveInstanceState();
        m_rmFilterList=m_filterList.onSaveInstanceState();
    }

    @Override
    protected void recallUI() {
        // recall scroll
        if(m_rmDataIndex!=null) {
            m_dataIndex.onRestoreInstanceState(m_rmDataIndex);
        }
        if(m_rmDataView!=null) {
            m_dataView.onRestoreInstanceState(m_rmDataView);
        }
        if(m_rmFilterList!=null) {
            m_filterList.onRestoreInstanceState(m_rmFilterList);
        }
    }

    @Override
    protected int getRootViewResource() {
        return R.layout.screen_show_list;
    }

    /**
     * Runs for the first load and again for every filtered reload started in onDrawerClosed,
     * rebuilding every adapter each time.
     */
    @Override
    protected void dataLoaded(JSONObject data) {
        super.dataLoaded(data);
        if (admobUsage == null) initializeAds(data);

        m_shows = JsonEX.getArray(data, "shows");
        m_filter = JsonEX.getArray(data, "filter");

        // The speed meter receives the grid's adapter as set by setupAdapter, which is cast to
        // BaseAdapter.
        GroupedGridAdapter.setupAdapter(getActivity(), m_dataView, m_shows, this);
        m_speedMeterListener.setAdapter((BaseAdapter)m_dataView.getAdapter());
        m_dataView.setOnItemClickListener(m_gridNavigationListener);

        m_dataIndex.setAdapter(new IndexListAdapter());
        m_filterList.setAdapter(new FilterListAdapter());

        // Every filter group starts expanded so all options are visible.
        for(int i=0; i<m_filterList.getExpandableListAdapter().getGroupCount(); i++) {
            m_filterList.expandGroup(i);
        }

        // A new int array is all zeros, so each branch below must set every slot.
        m_filterValues=new int[m_filter.length()];

        // On the first load, or when the group count changes, all choices reset to -1. Otherwise
        // the choices from the last request carry over. For example, a reload with the same three
        // groups after sending [2,-1,0] restores [2,-1,0].
        if(m_lastFilterValues==null || m_lastFilterValues.length!=m_filterValues.length)
        {
            m_lastFilterValues=new int[m_filter.length()];
            for(int i=0; i<m_filterValues.length; i++) {
                m_filterValues[i]=-1;
                m_lastFilterValues[i]=-1;
            }
        }
        else
        {
            System.arraycopy(m_lastFilterValues, 0, m_filterValues, 0, m_filter.length());
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.menu_show_list, menu);
        // Relies on the filter action being the first item of menu_show_list.
        m_filterMenuButton=menu.getItem(0);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;

        // The filter button toggles the right drawer only while the activity is not working;
        // otherwise the click goes to the superclass.
        if(item.getItemId()==R.id.action_filter)
        {
            if(!m_activity.isWorking())
            {
                // close the navigation drawer to prevent overlaying
                m_activity.getDrawerLayout().closeDrawer(Gravity.LEFT);

                // toggle the filter menu drawer
                DrawerLayout dl=(DrawerLayout)m_rootView;
                if(dl.isDrawerOpen(Gravity.RIGHT))
                {
                    dl.closeDrawer(Gravity.RIGHT);
                }
                else
                {
                    dl.openDrawer(Gravity.RIGHT);
                }

                handled=true;
            }
            else
            {
                handled=super.onOptionsItemSelected(item);
            }
        }
        else
        {
            handled=super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public View createGroupedGridItem() {
        // Grid cells and headers reuse the BaseFragment thumbnail and list-header builders.
        return obtainNonOverlappingThumbnail();
    }

    @Override
    public void updateGroupedGridItem(View item, JSONObject data, int absPos) {
        updateThumbnail(item, data);
    }

    @Override
    public View createGroupedGridHeader() {
        return createStandardListHeader();
    }

    /**
     * The header's section title goes into the child view with id 1 of the standard list header.
     */
    @Override
    public void updateGroupedGridHeader(View header, JSONObject data, int pos) {
        ((TextView)header.findViewById(1)).setText(data.optString("section"));
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Events that arrive before any adapter is set are ignored. Otherwise the index selects
        // the section header that holds the first visible grid position.
        if(view==m_dataView && m_dataView.getAdapter()!=null) {
            // synchronize the indexer
            m_dataIndex.setSelection(((StickyGridHeadersBaseAdapterWrapper)view.getAdapter()).getHeaderFromPosition(firstVisibleItem));

            // handle thumbnail postloading
            if(m_speedMeterListener.getAdapter()!=null) {
                m_speedMeterListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if(view==m_dataView && m_dataView.getAdapter()!=null) {
            // handle thumbnail postloading
            if(m_speedMeterListener.getAdapter()!=null) {
                m_speedMeterListener.onScrollStateChanged(view, scrollState);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // synchronize the main grid view
        if(parent==m_dataIndex) {
            // Reverse of the onScroll mapping: an index row maps to the grid position where that
            // section starts.
            int dataPosition=((StickyGridHeadersBaseAdapterWrapper)m_dataView.getAdapter()).getPositionFromHeader(position);
            m_dataView.setSelection(dataPosition);
        }
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        boolean handled;

        if(parent==m_filterList) {
            // One choice per group, and clicking the chosen child clears it. For example, if group
            // 0 holds 2, clicking child 2 sets -1 and clicking child 1 sets 1.
            if(m_filterValues[groupPosition]==childPosition) {
                m_filterValues[groupPosition]=-1;
            } else {
                m_filterValues[groupPosition]=childPosition;
            }

            ((FilterListAdapter)m_filterList.getExpandableListAdapter()).notifyDataSetChanged();

            // dismiss the soft keyboard attached to the filter menu's search view
            m_activity.dismissKeyboard();

            // The adapter refresh above re-runs getChildView so that the highlight follows the new
            // choice.
            handled=true;
        } else {
            handled=false;
        }

        return handled;
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset)
    {

    }

    /**
     * While the drawer is open, the filter button is titled as the action that closes it.
     */
    @Override
    public void onDrawerOpened(View drawerView)
    {
        // change title and behavior of the filter action button
        m_filterMenuButton.setTitle(R.string.action_filter_done);
    }

    @Override
    public void onDrawerClosed(View drawerView)
    {
        // change title and behavior to the filter action button
        m_filterMenuButton.setTitle(R.string.action_filter);

        // check to see if a new show list must be loaded from the server
        String currentSearchQuery= m_filterSearchView.getQuery().toString();

        // Reloads when the filter choices differ from those last sent, or when the query changed
        // while either query is non-empty. For example, a last query of null and a current query
        // of "" give no reload from the query alone, but "abc" does.
        if(m_lastFilterValues==null || // no filter ever used
                !Arrays.equals(m_lastFilterValues, m_filterValues) || // the filter modified
                (
                !Common.stringIsEmpty(m_lastSearchQuery) || !Common.stringIsEmpty(currentSearchQuery) // one of the last or current search query is not empty
                ) && (
                m_lastSearchQuery==null || m_lastSearchQuery.compareTo(currentSearchQuery)!=0 // last and current search query are different
                )
                )
        {
            m_lastSearchQuery=currentSearchQuery;

            // create post parameters for the new server data request
            m_postParams=new ArrayList<>();

            // The query goes out only when it is non-empty.
            if(currentSearchQuery.length()>0) {
                m_postParams.add(new BasicNameValuePair("query", currentSearchQuery));
            }

            for(int i=0; i<m_filterValues.length; i++) {
                int filterValue=m_filterValues[i];
                if(filterValue!=-1) {
                    // Each chosen group i adds "param"+i with "v"+child; for example, group 2 with
                    // child 4 gives param2=v4, and unset groups are omitted.
                    m_postParams.add(new BasicNameValuePair("param"+i, "v"+filterValue));
                }
            }

            // A clone keeps later clicks from changing the snapshot used in the next comparison
            // and in dataLoaded.
            m_lastFilterValues=m_filterValues.clone();

            // send GA event
            TVRPlusGlobal.sendGAEvent(getActivity(), "ShowFilter", "update", "", 0L, "");

            // The response returns through dataLoaded, which rebuilds the adapters and restores
            // the choices from m_lastFilterValues.
            loadData(m_postParams);
        }
    }

    @Override
    public void onDrawerStateChanged(int newState)
    {

    }

    @Override
    public boolean onQueryTextChange(String newText)
    {
        // Typing does nothing here; the query is read only when the drawer closes.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query)
    {
        // close the drawer when the user submits the search query
        ((DrawerLayout)m_rootView).closeDrawer(Gravity.RIGHT);
        // Closing the drawer fires onDrawerClosed, which decides whether to reload with the
        // submitted query.
        return true;
    }

    /**
     * Index rows line up with the grid's section headers, so row positions work with
     * getHeaderFromPosition and getPositionFromHeader.
     */
    private class IndexListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return m_shows.length();
        }

        @Override
        public Object getItem(int position) {
            return JsonEX.getObject(m_shows, position).optString("section");
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView t;

            if(convertView==null) {
                // A new row is a centred 20sp text view; recycled rows only get new text.
                t=new TextView(getActivity());
                t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                t.setGravity(Gravity.CENTER);
            } else {
                t=(TextView)convertView;
            }

            t.setText((String)getItem(position));

            return t;
        }
    }

    /**
     * Groups are the m_filter elements and children are the entries of each group's "items" array;
     * the selection styling is read from m_filterValues.
     */
    private class FilterListAdapter extends BaseExpandableListAdapter {
        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return JsonEX.getArray(JsonEX.getObject(m_filter, groupPosition), "items").optString(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            TextView t;

            if(convertView==null) {
                t=(TextView)s_inflater.inflate(R.layout.filter_menu_item_group, null);
                // Group and child rows both use a fixed height of 48dp scaled by the device
                // density.
                t.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int)(48*TVRPlusGlobal.s_dpScale)));
            } else {
                t=(TextView)convertView;
            }

            t.setText(JsonEX.getObject(m_filter, groupPosition).optString("section"));

            return t;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            TextView t;

            if(convertView==null) {
                t=(TextView)s_inflater.inflate(R.layout.filter_menu_item_child, null);
                t.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int)(48*TVRPlusGlobal.s_dpScale)));
            } else {
                t=(TextView)convertView;
            }

            t.setText(JsonEX.getArray(JsonEX.getObject(m_filter, groupPosition), "items").optString(childPosition));

            // The chosen child gets the highlight background and white text, and the others get a
            // transparent background with the selector text colours.
            boolean selected=m_filterValues[groupPosition]==childPosition;

            t.setBackgroundColor(selected ?
                    getResources().getColor(R.color.highlight)
                    : Color.TRANSPARENT);

            if(selected) {
                t.setTextColor(Color.WHITE);
            } else {
                t.setTextColor(getResources().getColorStateList(R.color.filter_menu_text_selector));
            }

            return t;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return JsonEX.getArray(JsonEX.getObject(m_filter, groupPosition), "items").length();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return JsonEX.getObject(m_filter, groupPosition);
        }

        @Override
        public int getGroupCount() {
            return m_filter.length();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }
    }
}
