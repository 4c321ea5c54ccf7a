/*
 * Presents a JSON array of sections, each holding an "items" array, to a sticky-header grid. The
 * constructor flattens every section's items, in section order, into one list that backs the item
 * count and lookups, while header calls index the sections array directly. A Delegate builds and
 * fills both item and header views; the adapter passes back a recycled view when one is given and
 * asks the delegate to create one only when none is. setupAdapter sets the column count from the
 * global thumbnails-per-row value and attaches a new adapter.
 */
package ro.garnerio.android.tvrplus.lib.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import ro.garnerio.android.commonlibrary.JsonEX;
import ro.garnerio.android.tvrplus.lib.TVRPlusGlobal;
import ro.garnerio.android.tvrplus.lib.ui.stickygridadapters.StickyGridHeadersBaseAdapter;
import ro.garnerio.android.tvrplus.lib.ui.stickygridadapters.StickyGridHeadersGridView;

public class GroupedGridAdapter implements StickyGridHeadersBaseAdapter {
	JSONArray m_sections;
	Delegate m_delegate;
	/**
	 * Items of all sections joined in order; sections of 2 and 3 items give flat positions 0–1 for
	 * the first and 2–4 for the second.
	 */
	ArrayList<JSONObject> m_linearList;

	public static void setupAdapter(Context context, StickyGridHeadersGridView grid, JSONArray sections, Delegate delegate) {
		grid.setNumColumns(TVRPlusGlobal.s_thumbnailsPerRow);
		grid.setAdapter(new GroupedGridAdapter(sections, delegate));
		// column count is applied again once the adapter is attached
		grid.setNumColumns(TVRPlusGlobal.s_thumbnailsPerRow);
	}
	
	
	public GroupedGridAdapter(JSONArray sections, Delegate delegate) {
		m_sections = sections;
		m_delegate = delegate;
		m_linearList = new ArrayList<JSONObject>();
		
		int sectionCount = m_sections.length();
		for (int i = 0; i < sectionCount; i++) {
			// Each section object is expected to carry an "items" array, read through JsonEX.
			JSONArray sectionItems = JsonEX.getArray(JsonEX.getObject(m_sections, i), "items");
			int sectionItemCount = sectionItems.length();
			for (int j = 0; j < sectionItemCount; j++) {
				m_linearList.add(JsonEX.getObject(sectionItems, j));
			}
		}		
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View item;
		if (convertView == null) {
			item = m_delegate.createGroupedGridItem();
		}
		else {
			item = convertView;
		}
		
		JSONObject info = (JSONObject) getItem(position);
		// The delegate receives the flat position across all sections, not the index within a
		// section.
		m_delegate.updateGroupedGridItem(item, info, position);
		
		return item;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		View header; 
		if (convertView == null) {
			 header = m_delegate.createGroupedGridHeader();
		}
		else {
			header = convertView;
		}
		
		// Here position is a section index into m_sections, not a flat item position.
		JSONObject info = JsonEX.getObject(m_sections, position);
		m_delegate.updateGroupedGridHeader(header, info, position);
		
		return header;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	@Override
	public int getCount() {
		return m_linearList.size();
	}

	@Override
	public Object getItem(int position) {
		return m_linearList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The flattened list is only filled in the constructor, so a position keeps naming the
		// same item, which is what hasStableIds relies on.
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isEmpty() {
		// Emptiness is judged by section count, so sections that hold no items still make the
		// adapter non-empty.
		return getNumHeaders() == 0;
	}

	@Override
	public int getCountForHeader(int header) {
		// Read from the JSON on each call; these counts line up with the consecutive slices of
		// m_linearList.
		return JsonEX.getArray(JsonEX.getObject(m_sections, header), "items").length();
	}

	@Override
	public int getNumHeaders() {
		return m_sections.length();
	}

	public interface Delegate {
		View createGroupedGridItem();
        void updateGroupedGridItem(View item, final JSONObject info, final int index);
        View createGroupedGridHeader();
        void updateGroupedGridHeader(View header, final JSONObject info, final int section);
	}
}
