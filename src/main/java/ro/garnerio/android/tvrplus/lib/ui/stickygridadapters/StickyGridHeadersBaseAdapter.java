package ro.garnerio.android.tvrplus.lib.ui.stickygridadapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

/**
 * A {@link ListAdapter} interface. Implement this adapter if you support
 * headers in your {@link StickyGridHeadersGridView}
 * 
 */
public interface StickyGridHeadersBaseAdapter extends ListAdapter {

    /**
     * Number of items under the given header index; GroupedGridAdapter returns the size of that
     * section's "items".
     */
    public abstract int getCountForHeader(int header);

    public abstract int getNumHeaders();

    public abstract View getHeaderView(int position, View convertView, ViewGroup parent);

}
