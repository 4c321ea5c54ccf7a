/*
 * Shows ITItem rows in a ListView as single TextViews with optional left/right icons, selection
 * highlighting and a collapsible set of nested rows. It keeps two lists: the ArrayAdapter's
 * displayed list, which insert and remove change, and m_actualItems, a full copy that keeps nested
 * and hidden items so they can be shown again. toggleLeftMenuExpandedState and removeHiddenItems
 * rebuild the displayed list from m_actualItems, while getView reads the state that
 * refreshAccountData and setPINState store. Expansion stays off until refreshAccountData passes
 * allowExpansion true, and icons are cached on the items and in ITItem's static fields, so those
 * sizes and resource ids should be set before the first row is drawn.
 */
package ro.garnerio.android.commonlibrary;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;

import ro.garnerio.android.commonlibrary.common.Common;

/**
* ListView adapter, to display text and icons, selectable areas
* and to handle hiding/adding/removing sub/key elements
*/

public class ITListViewAdapter extends ArrayAdapter<ITItem>
{
	private static final String TAG = "ITListViewAdapter";
	private ArrayList<ITItem> m_actualItems; // The actual data set. May also include substructures which are added as sub-items
	private View.OnClickListener m_clickListener;
	private int m_selectionColor; 	// color used to signal selected state
	private boolean m_actualListIsExpanded;	// true if the list is in expanded state and substructures are included in the data set
	private boolean m_allowExpansion;	// false if all substructures are to be included at all times in the data set
	public boolean ignoreDrawables;	// flag for special cases. Drawables are sometimes added elsewhere, outside this adapter
    /**
     * When true, getView uses the row's item as click listener if it implements
     * View.OnClickListener; only the second constructor sets it.
     */
    private boolean m_useItemAsClickListener;
    /**
     * getView highlights a row whose url and viewType both match these; refreshAccountData sets
     * them.
     */
    private int m_currentFragmentViewType = 0;
    private String m_currentFragmentDataUrl = "";
    private final int m_textViewResourceID;
    /**
     * While false, isEnabled reports every row flagged isPIN as disabled.
     */
    private boolean m_pinIsEnabled;

	public ITListViewAdapter(Context context, int textViewResourceId, ArrayList<ITItem> objects, View.OnClickListener clickListener, int selectionColor)
	{
		// ArrayAdapter keeps this list as its displayed list, so later insert and remove calls
		// change the caller's list too; m_actualItems is a separate copy holding every item.
		super(context, textViewResourceId, objects);
        m_textViewResourceID = textViewResourceId;
		m_actualItems = new ArrayList<ITItem>(objects);
		// Starts expanded because every item, nested ones included, is in the displayed list.
		m_actualListIsExpanded = true;
		m_clickListener = clickListener;
		m_selectionColor = selectionColor;
		ignoreDrawables=false;
	}

    public ITListViewAdapter(Context context, int textViewResourceId, ArrayList<ITItem> objects, boolean useItemAsClickListener, int selectionColor)
    {
        // This constructor leaves m_clickListener null, so rows whose item is not a listener get
        // no click handler.
        super(context, textViewResourceId, objects);
        m_textViewResourceID = textViewResourceId;
        m_actualItems = new ArrayList<ITItem>(objects);
        m_actualListIsExpanded = true;
        m_selectionColor = selectionColor;
        ignoreDrawables=false;
        m_useItemAsClickListener = useItemAsClickListener;
    }

    @Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ITItem rowItem = getItem(position);
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// The layout's root must be a TextView, since the row is cast to one below.
		if (convertView == null)
			convertView = inflater.inflate(m_textViewResourceID, null);

        if (m_useItemAsClickListener && rowItem instanceof View.OnClickListener) {
            convertView.setOnClickListener((View.OnClickListener)rowItem);
        } else if (m_clickListener != null) {
            convertView.setOnClickListener(m_clickListener);
        } else {
            // A recycled row may still carry the listener of the item it showed before.
            convertView.setOnClickListener(null);
            convertView.setClickable(false);
        }

		TextView view = (TextView) convertView;
		view.setText(rowItem.title);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, rowItem.hasSmallText ? ITItem.fontSizeSmall : ITItem.fontSizeNormal);
		if (rowItem.isMessages)
			view.setGravity(Gravity.FILL_HORIZONTAL);
		else
			view.setGravity(Gravity.LEFT);

		// Each item loads its icon once and keeps it; the bounds use iconWidth and iconHeight as
		// they stand at that first load.
		if (rowItem.iconCachedDrawable == null && rowItem.iconId != 0)
		{
			rowItem.iconCachedDrawable =  getContext().getResources().getDrawable(rowItem.iconId);
			rowItem.iconCachedDrawable.setBounds(0, 0, ITItem.iconWidth, ITItem.iconHeight);
		}

		Drawable drawable = null;

		// Collapsed/expanded icon
		if (rowItem.isExpandable)
		{
			// Expandable rows get an icon only when a collapsed icon resource is set; it follows
			// the list's state, shared by all rows.
			if (ITItem.iconCollapsedResId != 0)
			{
				if (m_actualListIsExpanded)
				{

					if (ITItem.iconExpandedCachedDrawable == null && ITItem.iconExpandedResId != 0)
					{
						ITItem.iconExpandedCachedDrawable =  getContext().getResources().getDrawable(ITItem.iconExpandedResId);
						ITItem.iconExpandedCachedDrawable.setBounds(0, 0,ITItem.iconExpandedWidth, ITItem.iconExpandedHeight);
					}
					drawable = ITItem.iconExpandedCachedDrawable;
				}
				else
				{
					if (ITItem.iconCollapsedCachedDrawable == null && ITItem.iconCollapsedResId != 0)
					{
						ITItem.iconCollapsedCachedDrawable =  getContext().getResources().getDrawable(ITItem.iconCollapsedResId);
						ITItem.iconCollapsedCachedDrawable.setBounds(0, 0,ITItem.iconCollapsedWidth, ITItem.iconCollapsedHeight);
					}

					drawable = ITItem.iconCollapsedCachedDrawable;
				}
			}
		}
		else 
		{
			// Non-expandable rows with hasExpansionMark always show the collapsed icon.
			if (rowItem.hasExpansionMark)
			{
				if (ITItem.iconCollapsedCachedDrawable == null && ITItem.iconCollapsedResId != 0)
				{
					ITItem.iconCollapsedCachedDrawable =  getContext().getResources().getDrawable(ITItem.iconCollapsedResId);
					ITItem.iconCollapsedCachedDrawable.setBounds(0, 0,ITItem.iconCollapsedWidth, ITItem.iconCollapsedHeight);
				}
				drawable = ITItem.iconCollapsedCachedDrawable;
			}
		}


                // Set the image icons
		// Only drawables for the left/right positions allowed
		if (!ignoreDrawables)
		{
			// Left placement puts the item icon left and the expansion icon right; right placement
			// has one slot, where the item icon wins over the expansion icon.
			if (rowItem.iconPositionLeft)
			{
				view.setCompoundDrawables(rowItem.iconCachedDrawable , null, drawable, null);
			}
			else
			{
				if (rowItem.iconCachedDrawable != null)
					view.setCompoundDrawables(null, null, rowItem.iconCachedDrawable, null);
				else
					view.setCompoundDrawables(null, null, drawable , null);
			}
		}

        // Highlights when the row's non-empty url and its viewType both match the current screen,
        // or the item is flagged selected; e.g. url a with viewType 2 matches only after
        // refreshAccountData(allow, 2, a).
        if ((!Common.stringIsEmpty(rowItem.url) && m_currentFragmentDataUrl.compareTo(rowItem.url) == 0 && m_currentFragmentViewType == rowItem.viewType) || rowItem.isSelected){
            Log.i(TAG, "setting selected position " + position);
            view.setBackgroundColor(m_selectionColor);
        }
        else {
            // Set the background selector
            view.setBackgroundResource((rowItem.isNested) ? ITItem.backgroundColorSelectorResIdNested : ITItem.backgroundColorSelectorResIdNormal);
        }
        // Disabled rows, PIN rows while PIN is off included, are drawn in italics.
        view.setTypeface(null, isEnabled(position) ? Typeface.NORMAL : Typeface.ITALIC);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Only API 11+
            view.setActivated(true);
        } else {
            view.setEnabled(isEnabled(position));
        }
        view.setFocusable(isEnabled(position));

        // The tag is the displayed position, which differs from the index in m_actualItems once
        // rows are hidden or collapsed.
        view.setTag(position);

		return view;
	}

	@Override
	public boolean isEnabled(int position) {
        ITItem item = getItem(position);
		// Enabled only if the item's own flag is set and, for PIN rows, setPINState(true) was
		// called.
		return (!item.isPIN || m_pinIsEnabled) && item.isEnabled;
	}

    @Override
    public long getItemId(int position) {
        // Rows built by the navigation constructor all report MENU_STANDARD_NAV here.
        return super.getItem(position).id;
    }

	@Override
	public void clear()
	{
		// Both lists are cleared so a later toggle cannot reinsert old items.
		m_actualItems.clear();
		super.clear();
	}

	@Override
	public void addAll(Collection<? extends ITItem> collection)
	{
		// New items go to the full list first so the toggle below can find them.
		m_actualItems.addAll(collection);

		// Add all might not have been implemented...
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			super.addAll(collection);
		else
		{
			// This path skips null items, while m_actualItems keeps them; the toggle and
			// removeHiddenItems skip nulls.
			for (ITItem item : collection)
				if (item != null)
					super.add(item);
		}

		// With the flag forced to true, the toggle flips it back to false and drops the nested
		// items just added; if expansion is not allowed the toggle returns at once and the flag
		// stays true.
		if (!m_actualListIsExpanded)
		{
			m_actualListIsExpanded = true; // force expanded mode
			toggleLeftMenuExpandedState(); // display the new info
		}
		else
			removeHiddenItems(); // remove possible left menu entries set to be hidden
	}

	public void toggleLeftMenuExpandedState()
	{
		// Nothing changes, not even the flag, until refreshAccountData passes true.
		if (m_allowExpansion == false)
		{
			Log.i(TAG, "Expansion not allowed");
			return;
		}

		m_actualListIsExpanded = !m_actualListIsExpanded;

		boolean hasNestedItems = false; // true if any nested item was found
		int itemsCount = m_actualItems.size();
		int hiddenCount = 0; // hidden rows above i, which the displayed list lacks

		// When expanding, each nested item goes to its full-list index less the hidden non-nested
		// items above it; e.g. full [A, H hidden, N nested], displayed [A]: N at i=2 with
		// hiddenCount 1 lands at index 1, giving [A, N].
		for (int i = 0; i < itemsCount; i++)
		{
			ITItem item = m_actualItems.get(i);

			if (item == null)
				continue;

			if (item.isNested)
			{
				hasNestedItems = true;
				// Collapsing removes each nested item by identity, as ITItem does not override
				// equals.
				if (m_actualListIsExpanded)
					super.insert(item, i - hiddenCount);
				else
					super.remove(item);
			}
			else if (!item.isVisible)
				hiddenCount++;
		}

		// Hidden nested items were inserted too, keeping later indexes right, and are dropped
		// here.
		removeHiddenItems();

		// With no nested items, expanding is undone so the state stays collapsed.
		if (!hasNestedItems && m_actualListIsExpanded)
		{
			Log.e(TAG, "toggle() with email");
			m_actualListIsExpanded = false;
			notifyDataSetChanged();
		}
	}

	private void removeHiddenItems() // remove possible left menu entries set to be never shown
	{
		boolean didRemoved = false;
		// Only the displayed list loses these rows; m_actualItems keeps them.
		for (ITItem item : m_actualItems)
		{
			if (item == null || item.isVisible)
				continue;

			didRemoved = true;

			super.remove(item);
		}

		// One refresh after all removals.
		if (didRemoved)
			notifyDataSetChanged();
	}

	public boolean actualListIsExpanded()
	{
		return m_actualListIsExpanded;
	}

	public void refreshAccountData(boolean allowExpansion, int currentViewType, String currentDataUrl)
	{
		// Stored before the early return, so it applies even when the screen is unchanged.
		m_allowExpansion = allowExpansion;

        // null counts as no url, like ITItem's empty url default.
        if (currentDataUrl == null)
            currentDataUrl = "";

		if (m_currentFragmentDataUrl.compareTo(currentDataUrl) == 0 && m_currentFragmentViewType == currentViewType)
		{
            Log.w(TAG, "No left menu changes");
			return;
        }

        m_currentFragmentDataUrl = currentDataUrl;
        m_currentFragmentViewType = currentViewType;

		// Redraw so getView moves the highlight to the new screen's row.
		notifyDataSetChanged();
	}

	public void setPINState(boolean enabled)
	{
		m_pinIsEnabled = enabled;

        // Redraw so PIN rows update typeface and focusability.
        notifyDataSetChanged();
	}

	public boolean hasItemWithViewType(int viewType) {
        boolean hasView = false;

        if (m_actualItems != null) {
            // Searches the full list, so collapsed nested and hidden items count too.
            for (ITItem item : m_actualItems) {
                if (item.viewType == viewType) {
                    hasView = true;
                    break;
                }
            }
        }

        return hasView;
    }
}
