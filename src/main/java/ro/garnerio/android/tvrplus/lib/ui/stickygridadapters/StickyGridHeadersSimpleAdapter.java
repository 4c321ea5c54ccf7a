package ro.garnerio.android.tvrplus.lib.ui.stickygridadapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

/**
 * A {@link ListAdapter} interface. Implement this adapter if you support
 * headers in your {@link StickyGridHeadersGridView}
 * 
 */
public interface StickyGridHeadersSimpleAdapter extends ListAdapter {

    /**
     * get the id of the header for the item at the given position.
     */
    public abstract long getHeaderId(int itemPosition);

    /**
     * Takes an item position, whereas the base adapter's getHeaderView takes a header index.
     */
    public abstract View getHeaderView(int itemPosition, View convertView, ViewGroup parent);
}
