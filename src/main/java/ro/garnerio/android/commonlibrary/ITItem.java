package ro.garnerio.android.commonlibrary;

import android.graphics.drawable.Drawable;

import org.json.JSONObject;

/**
* Data object for a row in the ITItem list view
*/
public class ITItem
{
	/**
	 * 0 means no icon. A non-zero id is loaded once in getView and kept in iconCachedDrawable.
	 */
	public final int iconId;
	public String title;
	/**
	 * Returned by ITListViewAdapter.getItemId, so rows built with the same value share an id.
	 */
	public int id = 0; // identifier
	public boolean iconPositionLeft = true; // position icon on left or right side of text
	public final static int MENU_STATIC = 0;
    public final static int MENU_STANDARD_NAV = 10;
    public final static int MENU_STANDARD_NAV_JSON = 15;

	// Cached icons
	public Drawable iconCachedDrawable = null;

	public int viewType = 0;
	public String url = "";

	// Static (system) properties
	public static int iconWidth, iconHeight;
	public static int iconExpandedWidth, iconExpandedHeight;
	public static int iconCollapsedWidth, iconCollapsedHeight;
	public static int fontSizeNormal, fontSizeSmall;
	public static int backgroundColorSelectorResIdNormal, backgroundColorSelectorResIdNested; // row background color selectors 
	public static int iconExpandedResId, iconCollapsedResId; // icons
	public static Drawable iconExpandedCachedDrawable, iconCollapsedCachedDrawable;	// icons

	public boolean isNested = false;
	public boolean isPIN = false;
	public boolean isMessages = false;
	public boolean isEnabled = true;
	public boolean isSelected = false;
	public boolean isExpandable = false;
	public boolean hasExpansionMark = false;
	public boolean hasSmallText = false;
	public JSONObject json = null;
	public boolean isVisible = true;

	public ITItem()
	{
		iconId = 0;
	}

	public ITItem(int imageId, String title, int id, boolean isNested)
	{
		this.iconId = imageId;
		this.title = title;
		this.id = id;
		this.isNested = isNested;
	}

	public ITItem(int imageId, String title, int id, boolean isNested, boolean isEnabled)
	{
		this.iconId = imageId;
		this.title = title;
		this.id = id;
		this.isNested = isNested;
		this.isEnabled = isEnabled;
	}

	/**
	 * Always sets id to MENU_STANDARD_NAV. url and viewType let the adapter highlight the row
	 * matching the current fragment.
	 */
	public ITItem(int imageId, String title, boolean isNested, String url, int viewType)
	{
		this.title = title;
		this.isNested = isNested;
		this.url = url;
		this.viewType = viewType;
		this.id = MENU_STANDARD_NAV;
		this.iconId = imageId;
	}

	/**
	 * Header-style row with small text and no icon. It is disabled, so the adapter shows it in
	 * italic.
	 */
	public ITItem(String title)
	{
		this.title = title;
		this.url = "";
		this.iconId = 0;
		this.hasSmallText = true;
		this.isEnabled = false;
	}
}
