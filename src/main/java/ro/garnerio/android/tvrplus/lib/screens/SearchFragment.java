/*
 * Shows server-side search results for a query in a grid, fetched one page of up to PAGE_SIZE
 * items at a time. setSearchQuery stores the query, sets the page counter back to -1 and clears
 * the adapter. When the endless adapter asks for more, cacheInBackground advances m_currentPage
 * and posts a request for that page through loadData. The answer comes back in dataLoaded, which
 * updates the result count and passes the items to addItems. A page shorter than PAGE_SIZE stops
 * further paging. The query survives recreation through the saved instance state, and the page
 * counter is shared by the fragment and its inner adapter.
 */
package ro.garnerio.android.tvrplus.lib.screens;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import ro.garnerio.android.commonlibrary.JsonEX;
import ro.garnerio.android.tvrplus.lib.R;
import ro.garnerio.android.tvrplus.lib.TVRPlusGlobal;
import ro.garnerio.android.tvrplus.lib.ui.EndlessAdapter;

/**
 * @class SearchFragment
 * 
 * @brief Fragment showing the list of programs for a given search query
 */
public class SearchFragment extends BaseFragment
{  
    /**
     * Bundle key under which the current query is saved and restored across fragment recreation.
     */
    private static final String STATE_QUERY = "query";
    
    /**
     * Sent as the request limit and also used as the full-page size: a page with fewer items is
     * taken as the last one.
     */
    private static final int PAGE_SIZE = 100;
    
    private EndlessSearchAdapter m_adapter;
    
    private String m_query;
    
    /**
     * The complete contents of the JSON returned by the server
     */
    private JSONObject m_json;
    
    /**
     * The Grid view showing the media items
     */
    private GridView m_grid;
    
    /**
     * Text shown if no elements were found
     */
    private TextView m_nothingText;
    
    private TextView m_titleView;
    
    /**
     * Zero-based index of the last page requested; -1 means no page has been requested yet for the
     * current query.
     */
    private int m_currentPage = -1;

    @Override
    protected void afterActivityCreated()
    {
        super.afterActivityCreated();
        
        // pre-obtain some views
        m_titleView = (TextView)findViewById(R.id.title);
        m_nothingText = (TextView)findViewById(R.id.nothing_text);
        
        m_adapter = new EndlessSearchAdapter(m_activity);
        // The adapter is created here, so m_adapter stays null until the activity exists, which
        // setSearchQuery checks through m_activity.
        m_adapter.setRunInBackground(false);           
        
        // obtain the grid
        m_grid = (GridView)findViewById(R.id.grid);
        
        // Only left and right padding is set, equal to the spacing used between thumbnails.
        m_grid.setPadding(TVRPlusGlobal.s_thumbnailInterPadding, 0, TVRPlusGlobal.s_thumbnailInterPadding, 0);
        m_grid.setAdapter(m_adapter);        
        
        SpeedMeterListener sml = new SpeedMeterListener();
        
        sml.setAdapter(m_adapter);
        
        // The listener receives the adapter as well as the grid's scroll events.
        m_grid.setOnScrollListener(sml);        
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        if (savedInstanceState != null)
        {
            // A missing key restores an empty query rather than null.
            m_query = savedInstanceState.getString(STATE_QUERY, "");       
        }
    }    
    
    @Override
    public void onSaveInstanceState(Bundle outState)
    {        
        // Nothing is saved before a query has been set, and onCreate then leaves m_query null.
        if (m_query != null) 
        {
            outState.putString(STATE_QUERY, m_query);
        }
        
        super.onSaveInstanceState(outState);
    }
    
    @Override
    boolean loadsDataOnStartup()
    {
        // Results are requested page by page through the adapter's cacheInBackground, not when the
        // fragment starts.
        return false;
    }

    public void setSearchQuery(String query)
    {
        // A null query is ignored, and setting the same query again keeps the current results and
        // page counter.
        if (query != null && (m_query == null || query.compareTo(m_query) != 0))
        {
            m_query = query;
            m_currentPage = -1;
            
            if (m_activity != null)
            {
                // Clearing the items and restarting appending lets the adapter ask for page 0 of
                // the new query; before the activity exists there is no adapter to reset.
                m_adapter.reset();
            }
        }
    }
    
    private void startSearch()
    {
        List<NameValuePair> postParams = new ArrayList<NameValuePair>();
        
        postParams.add(new BasicNameValuePair("terms", m_query));
        // The server page is one-based while m_currentPage is zero-based: the first call after a
        // reset sends page 1.
        postParams.add(new BasicNameValuePair("page", String.valueOf(m_currentPage + 1)));
        postParams.add(new BasicNameValuePair("limit", String.valueOf(PAGE_SIZE)));
        
        loadData(postParams);        
    }    
    
    @Override
    protected void dataLoaded(JSONObject json)
    {
        super.dataLoaded(json);
        
        m_json = json;
        
        m_grid.setNumColumns(TVRPlusGlobal.s_thumbnailsPerRow);
        
        m_grid.setOnItemClickListener(m_gridNavigationListener);
        
        JSONArray newItems = JsonEX.getArray(m_json, "items");
        
        int totalActualItems = newItems.length();
        
        // Earlier pages are assumed full, so the count is the items already paged plus this page;
        // e.g. m_currentPage 1 with 40 new items gives 100 + 40 = 140.
        if (m_currentPage >= 0)
        {
            totalActualItems += m_currentPage * PAGE_SIZE;
        }

        // A "+" is appended when this page is full, since more results may follow; e.g. a first
        // page of 100 items shows "query - 100+ rezultate".
        String text = m_query + " - " + totalActualItems + (newItems.length() < PAGE_SIZE ? "" : "+") + " rezultate";

        // With no results, the count text moves from the title into the empty-state text.
        if (totalActualItems == 0)
        {
            m_titleView.setText("");
                    
            m_nothingText.setVisibility(View.VISIBLE);
            m_nothingText.setText(text);
        }
        else 
        {
            m_titleView.setText(text);
            m_nothingText.setVisibility(View.GONE);
        }
        
        // Items are added after the title is updated, and a short page here also stops further
        // paging.
        m_adapter.addItems(newItems);
    }           

    class EndlessSearchAdapter extends EndlessAdapter
    {
        View m_pendingView;

        EndlessSearchAdapter(Context ctxt)
        {
            super(new SearchAdapter());
            
            // One blank view is created here and reused for every pending slot.
            m_pendingView = new View(ctxt);
        }

        @Override
        protected View getPendingView(ViewGroup parent)
        {
            return m_pendingView;
        }

        @Override
        protected boolean cacheInBackground()
        {         
            // The counter is advanced before the request is sent, so startSearch reads the new
            // value.
            m_currentPage++;       
            
            startSearch();
            
            // The request is sent asynchronously, and its items arrive later through dataLoaded
            // and addItems.
            return true;            
        }

        @Override
        protected void appendCachedData()
        {}

        public void reset()
        {
            ((SearchAdapter)getWrappedAdapter()).reset(false);
            
            // Clearing the wrapped items without notifying it avoids a second refresh, since
            // notifyDataSetChanged is called once at the end.
            restartAppending();
            
            notifyDataSetChanged();
        }
        
        public void addItems(JSONArray newItems)
        {
            // A null array or one shorter than PAGE_SIZE is taken as the last page, so no further
            // page is requested.
            if (newItems == null || newItems.length() < PAGE_SIZE) 
            {
                stopAppending();
            }
            
            ((SearchAdapter)getWrappedAdapter()).addItems(newItems, false);
            
            onDataReady();
        }
    }

    class SearchAdapter extends BaseAdapter
    {
        /**
         * Holds the accumulated results across pages in arrival order; entries that are not JSON
         * objects are skipped.
         */
        private ArrayList<JSONObject> m_items = new ArrayList<JSONObject>();
        
        /**
         * Mirrors m_items.size() and is refreshed after each add and reset, so getCount stays
         * consistent with the list.
         */
        private int m_itemsLength = 0;

        public void addItems(JSONArray newItems, boolean notifyDataSetChanged)
        {
            int newItemsLength = (newItems == null ? 0 : newItems.length());
            
            for (int i = 0; i < newItemsLength; i++)
            {
                JSONObject item = newItems.optJSONObject(i);
                
                if (item != null)
                {
                    m_items.add(item);
                }
            }
            
            m_itemsLength = m_items.size();            
            
            if (notifyDataSetChanged)
            {
                notifyDataSetChanged();
            }
        }

        public void reset(boolean notifyDataSetChanged)
        {
            m_items.clear();
            m_itemsLength = 0;
            
            if (notifyDataSetChanged)
            {
                notifyDataSetChanged();
            }        
        }

        @Override
        public int getCount()
        {
            return m_itemsLength;
        }

        @Override
        public Object getItem(int position)
        {
            return m_items.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View item = null;

            // A new thumbnail is created only when the grid has no recycled view to reuse.
            if (convertView == null)
            {
                item = obtainNonOverlappingThumbnail();
            }
            else
            {
                item = convertView;
            }

            // Reused and new views are both filled from the item at this position, so stale
            // content from recycling is overwritten.
            updateThumbnail(item, m_items.get(position));
            
            return item;
        }
    }
    
    @Override
    protected int getRootViewResource()
    {
        return R.layout.screen_search;
    }    
}
