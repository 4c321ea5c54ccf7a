/*
 * Shows one item's details: a header with title, description, thumbnail, play and share buttons,
 * and a segmented control whose tabs swap an archive grid, a text view or a photo gallery into one
 * bottom container. afterActivityCreated inflates the phone or tablet header and binds its views,
 * so it must run before dataLoaded, which fills them from the loaded JSON, rebuilds the tabs and
 * sets up ads from the first data's "recl" block. Each tab view is built on first selection and
 * then reused. The scroll state of a grid being removed is saved and restored when that grid comes
 * back. onStop remembers the checked tab and recallUI checks it again.
 */
package ro.garnerio.android.tvrplus.lib.screens;

import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.facebook.widget.FacebookDialog;
import com.garnerio.android.ads.AdmobUsage;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ro.garnerio.android.commonlibrary.JsonEX;
import ro.garnerio.android.commonlibrary.images.ImageLoader;
import ro.garnerio.android.tvrplus.lib.MainActivity;
import ro.garnerio.android.tvrplus.lib.R;
import ro.garnerio.android.tvrplus.lib.TVRPlusGlobal;
import ro.garnerio.android.tvrplus.lib.TVRPlusUtil;
import ro.garnerio.android.tvrplus.lib.ui.GroupedGridAdapter;
import ro.garnerio.android.tvrplus.lib.ui.SegmentedRadioGroup;
import ro.garnerio.android.tvrplus.lib.ui.stickygridadapters.StickyGridHeadersGridView;

public class DetailsFragment extends BaseFragment implements RadioGroup.OnCheckedChangeListener, GroupedGridAdapter.Delegate,
View.OnClickListener, AdapterView.OnItemClickListener
{
/**
 * Tab ids are also the button view ids used by addButton, check and findViewById, so they stay
 * positive and distinct; -1 means no tab.
 */
private static final int	TAB_ARHIVA		= 1;
private static final int	TAB_DESCRIERE	= 2;
private static final int	TAB_GALERIE		= 3;
static final String			TAG				= "DetailsFragment";

private TextView							m_title;
private TextView							m_shortDescription;
private ImageView							m_largeThumbnail;
private ImageView							m_thumbnailLogo;
private RelativeLayout						m_infoOverlay;
private TextView							m_thumbnailTitle;
private SegmentedRadioGroup					m_segmented;
private FrameLayout							m_bottomContainer;
private StickyGridHeadersGridView			m_archiveView;
private View								m_detailsView;
private GridView							m_galleryView;
private ImageView							m_twitterButton;
private ImageView							m_facebookButton;
private ImageView							m_mailButton;
private JSONObject							m_json;
/**
 * Scroll states saved when the archive or gallery grid leaves the bottom container, restored when
 * it is added back.
 */
private Parcelable							m_rmArchiveScroll;
private Parcelable							m_rmGalleryScroll;
/**
 * Tab id saved in onStop; -1 (none checked) or 0 makes recallUI do nothing.
 */
private int									m_rmTabPosition;
private ScrollView							m_summaryScroll;
private ImageView							m_playButton;
private JSONArray 							m_galleryItems;
/**
 * Phones get 3 gallery columns and, through the static block, half the image padding. With a dp
 * scale of 2, tablets get 10 px per side and phones get 5 px.
 */
static int									s_galleryItemsPerRow	= TVRPlusGlobal.s_isPhone ? 3 : 6;
static int									s_galleryInterPadding	= (int)(5 * TVRPlusGlobal.s_dpScale);

static
{
	if (TVRPlusGlobal.s_isPhone)
		s_galleryInterPadding /= 2;
}

/**
 * Filled by getAdsType; adsType keeps its result and decides which lifecycle calls reach
 * admobUsage.
 */
private ArrayList<String> adsIds;
private ArrayList<String> adsTimestamps;
private int adsType;
private AdmobUsage admobUsage;

@Override
protected void afterActivityCreated() {
	super.afterActivityCreated();
	
	FrameLayout headerFrame = (FrameLayout)findViewById(R.id.header_holder);
	s_inflater.inflate(TVRPlusGlobal.s_isPhone ? R.layout.screen_details_header_phone : R.layout.screen_details_header_tablet, headerFrame);
	
	m_title = (TextView)findViewById(R.id.title);
	m_shortDescription = (TextView)findViewById(R.id.short_description);
	m_summaryScroll = (ScrollView)findViewById(R.id.summary_scroll);
	
	m_largeThumbnail = (ImageView)findViewById(R.id.thumbnail_pic);
	m_playButton = (ImageView)findViewById(R.id.play_button);
	m_playButton.setImageDrawable(TVRPlusUtil.makeAlphaPressedDrawable(m_playButton.getDrawable()));
	m_playButton.setOnClickListener(this);
	
	m_facebookButton = (ImageView)findViewById(R.id.facebook_share_button);
	m_twitterButton = (ImageView)findViewById(R.id.twitter_share_button);
	m_mailButton = (ImageView)findViewById(R.id.mail_share_button);
	m_facebookButton.setImageDrawable(TVRPlusUtil.makeAlphaPressedDrawable(m_facebookButton.getDrawable()));
	m_twitterButton.setImageDrawable(TVRPlusUtil.makeAlphaPressedDrawable(m_twitterButton.getDrawable()));
	m_mailButton.setImageDrawable(TVRPlusUtil.makeAlphaPressedDrawable(m_mailButton.getDrawable()));
	m_facebookButton.setOnClickListener(this);
	m_twitterButton.setOnClickListener(this);
	m_mailButton.setOnClickListener(this);
	
	m_infoOverlay = (RelativeLayout)findViewById(R.id.info_overlay);
	m_thumbnailTitle = (TextView)findViewById(R.id.info_text);
	m_thumbnailLogo = (ImageView)findViewById(R.id.info_logo);
	m_segmented = (SegmentedRadioGroup)findViewById(R.id.segmented);
	m_bottomContainer = (FrameLayout)findViewById(R.id.bottom_container);
	
	// Deferred until the thumbnail is measured, because its width is derived from its height.
	TVRPlusUtil.executeWhenSizeReady(m_largeThumbnail, new Runnable() {
		@Override
		public void run() {
			int h = m_largeThumbnail.getMeasuredHeight();
			// Width is set to 4:3 of the height, so 300 px high gives 400 px wide.
			m_largeThumbnail.getLayoutParams().width = h * 4 / 3;
			
			if (TVRPlusGlobal.s_isPhone) {
				// Only when the mail button's right edge is at or before the thumbnail's right
				// edge does the summary scroll's ABOVE rule get the value -1.
				int thumbnail = (int)m_largeThumbnail.getX() + m_largeThumbnail.getLayoutParams().width;
				int social = (int)m_mailButton.getX() + m_mailButton.getWidth();
				
				if (social <= thumbnail) {
					((RelativeLayout.LayoutParams)m_summaryScroll.getLayoutParams()).addRule(RelativeLayout.ABOVE, -1);
				}
			} else {
				// The overlay height and title margin are scaled by the raw factor before it is
				// remapped below, so the order of these steps matters.
				double factor = TVRPlusGlobal.cappedHeightMultiplier();
				if (factor < 1) {
					ViewGroup.LayoutParams lp = m_infoOverlay.getLayoutParams();
					lp.height *= factor;
					
					RelativeLayout.LayoutParams txp = (RelativeLayout.LayoutParams)m_thumbnailTitle.getLayoutParams();
					txp.leftMargin *= factor;
					
					final float extra = 12 * TVRPlusGlobal.s_spScale;
					float current = m_thumbnailTitle.getTextSize();
					
					// Maps 0.5..1 onto 0..1, so a multiplier of 0.75 becomes 0.5. That gives a
					// text size midway between 12 sp and the current size, and an x scale of 0.9.
					// A multiplier below 0.5 turns negative and extrapolates.
					factor = (factor - 0.5) / 0.5;
					m_thumbnailTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(extra * factor + current * (1.0 - factor)));
					
					float xscale = (float)(0.8f * factor + 1.0 * (1.0 - factor));
					m_thumbnailTitle.setTextScaleX(xscale);
				}
			}
		}
	});
}

/** Runs once, with the first data loaded, whose "recl" block sets the ads. */
private void initializeAds(JSONObject json) {
	// The helper is created before the ad type is known, so admobUsage is non-null after the first
	// load even when no ads show; dataLoaded relies on this to run setup once.
	admobUsage = new AdmobUsage(getActivity());
	admobUsage.initializeAds();
	
	final LinearLayout adViewContainer = (LinearLayout) findViewById(R.id.adView);
	
	// ad types: -1 none, 0 banner, 1 interstitial
	adsType = getAdsType(json);

	if (adViewContainer != null
			&& adsType == 0) {
		admobUsage.onCreateBannerAds(adsIds, adViewContainer);
		// Banners created after the fragment has already resumed would miss onResume's call, so
		// they are resumed here.
		if (isResumed()) admobUsage.onResumeBannerAds();
	}
	
	// Hidden only for type -1; for type 1 the container stays visible and nothing here creates
	// ads.
	if (adViewContainer != null && adsType == -1) {
		adViewContainer.setVisibility(View.GONE);
	}
}

/**
 * Returns -1 for none, 0 for banner and 1 for interstitial. It is 0 when "what" exists without
 * "when", and -1 when the data or any of "recl", "mob" or "what" is missing. Fills adsIds, and
 * adsTimestamps only for type 1. Entries that fail to read are skipped.
 */
private int getAdsType(JSONObject json) {
    if (json == null) {
        return -1;
    }
    JSONObject jsonRecl = json.optJSONObject("recl");
    if (jsonRecl != null) {
        JSONObject jsonMob = jsonRecl.optJSONObject("mob");
        if (jsonMob != null) {
            JSONArray jsonMobWhen, jsonMobWhat;
            jsonMobWhen = jsonMob.optJSONArray("when");
            jsonMobWhat = jsonMob.optJSONArray("what");

            if (jsonMobWhat != null) {
	            // Replaced on each call, so ids from an earlier call are dropped.
	            adsIds = new ArrayList<String>();
	            for (int i = 0; i < jsonMobWhat.length(); i ++) {
	            	try {
						adsIds.add(jsonMobWhat.get(i).toString());
					} catch (JSONException e) {
						e.printStackTrace();
					}
	            }
	            
	            // Any "when" array, even an empty one, makes the type 1; adsIds has been filled
	            // before this.
	            if (jsonMobWhen != null) {
	            	adsTimestamps = new ArrayList<String>();
	            	for (int i = 0; i < jsonMobWhen.length(); i ++) {
	            		try {
	            			adsTimestamps.add(jsonMobWhen.get(i).toString());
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
	
	// admobUsage is null until the first data arrives; only banners are resumed here, while both
	// ad types are paused in onPause.
	if (admobUsage != null && adsType == 0) {
		// AdMob
		admobUsage.onResumeBannerAds();
	}
}
	
@Override
public void onPause() {
	super.onPause();
	
	if (admobUsage != null && (adsType == 0
			|| adsType == 1)) {
		admobUsage.onPauseAds();
	}
}

@Override
public void onCreate(Bundle savedInstanceState)
{
	super.onCreate(savedInstanceState);
	// Drops cached tab views and data, so each tab view is rebuilt from the next load instead of
	// being reused.
	m_detailsView = null;
	m_galleryView = null;
	m_archiveView = null;
	m_json = null;
	m_galleryItems = null;
}

@Override
public void onStop()
{
	super.onStop();
	
	// m_segmented is bound in afterActivityCreated; an unchecked group yields -1.
	m_rmTabPosition = m_segmented.getCheckedRadioButtonId();
}

@Override
protected void recallUI()
{
	// The saved id must still match a button in the rebuilt group, because the lookup result is
	// cast and used without a check.
	if (m_rmTabPosition > 0)
	{
		((RadioButton)m_segmented.findViewById(m_rmTabPosition)).setChecked(true);
		m_segmented.updateButtonsImages();
	}
}

@Override
protected void dataLoaded(JSONObject json)
{
	super.dataLoaded(json);
	// Ads come from the first data only; later loads leave admobUsage and adsType as they are.
	if (admobUsage == null) initializeAds(json);
	
	final String titleString = json.optString("title");
	m_json = json;
	m_title.setText(titleString);
	m_thumbnailTitle.setText(titleString);
	m_shortDescription.setText(json.optString("description"));
	
	final String iconURL = json.optString("icon");
	final String logoURL = json.optString("logo");
	
	// With a logo URL, both images load as a pair and the logo shows; an empty "logo" loads only
	// the thumbnail and hides the logo view.
	if (logoURL.length() > 0)
	{
		m_thumbnailLogo.setVisibility(View.VISIBLE);
		ImageLoader.LoadPair(m_largeThumbnail, m_thumbnailLogo, null, null, iconURL, logoURL, 0, true, this);
	}
	else
	{
		ImageLoader.Load(m_largeThumbnail, iconURL, 0, true, this);
		m_thumbnailLogo.setVisibility(View.GONE);
	}
	
	// Tabs are rebuilt on every load. Arhiva is always added, Descriere only for non-empty
	// "details", Galerie only when "gallery" has items. chosen starts as Descriere when present;
	// otherwise the fallback picks Arhiva.
	m_segmented.removeAllViews();
	int chosen = 0;
	
	m_segmented.addButton("Arhiva", TAB_ARHIVA);
	if (json.optString("details").length() > 0)
	{
		m_segmented.addButton("Descriere", TAB_DESCRIERE);
		chosen = TAB_DESCRIERE;
	}
	
	m_galleryItems = JsonEX.getArray(m_json, "gallery");
	if (m_galleryItems.length() > 0)
	{
		m_segmented.addButton("Galerie foto", TAB_GALERIE);
	}

	if (chosen == 0 && m_segmented.getChildCount() > 0)
	{
		if (m_segmented.findViewById(TAB_ARHIVA) != null)
			chosen = TAB_ARHIVA;
		else
		if (m_segmented.findViewById(TAB_GALERIE) != null)
			chosen = TAB_GALERIE;
	}

	// The listener is set before clearCheck and check, so check(chosen) reaches onCheckedChanged
	// and fills the bottom container. Clearing first means the change is reported even if the same
	// id was checked before; clearCheck's own -1 is ignored there.
	m_segmented.setOnCheckedChangeListener(this);
	m_segmented.updateButtonsImages();
	m_segmented.clearCheck();
	
	if (chosen != 0)
		m_segmented.check(chosen);
}

@Override
public void onCheckedChanged(RadioGroup group, int checkedId)
{
	// clearCheck in dataLoaded reports -1; there is no tab to show.
	if (checkedId == -1)
		return;

	// Before the container is emptied, the scroll state of whichever grid is showing is saved; the
	// text tab keeps no state.
	if (m_galleryView != null && m_bottomContainer.getChildAt(0) == m_galleryView)
		m_rmGalleryScroll = m_galleryView.onSaveInstanceState();
	else
	if (m_archiveView != null && m_bottomContainer.getChildAt(0) == m_archiveView)
		m_rmArchiveScroll = m_archiveView.onSaveInstanceState();

	m_bottomContainer.removeAllViews();
	
	// The checked tab id is sent as the event value, with the button text as label.
	TVRPlusGlobal.sendGAEvent(getActivity(), "Details", "select", ((RadioButton)group.findViewById(checkedId)).getText().toString(), checkedId, "");
	
	// Side padding for the gallery grid, 64 px at a dp scale of 2.
	int listDist = (int)(32 * TVRPlusGlobal.s_dpScale);

	switch (checkedId)
	{
	case TAB_ARHIVA:
		// Built on first selection and reused afterwards; only onCreate sets it back to null.
		if (m_archiveView == null)
		{
			m_archiveView = new StickyGridHeadersGridView(getActivity());
			m_archiveView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			m_archiveView.setPadding(TVRPlusGlobal.s_thumbnailInterPadding, 0, TVRPlusGlobal.s_thumbnailInterPadding, 0);
			
			GroupedGridAdapter.setupAdapter(getActivity(), m_archiveView, JsonEX.getArray(m_json, "archive"), this);
			m_archiveView.setOnItemClickListener(m_gridNavigationListener);

			SpeedMeterListener sml = new SpeedMeterListener();
			sml.setAdapter((BaseAdapter)m_archiveView.getAdapter());
			m_archiveView.setOnScrollListener(sml);
		}
		
		m_bottomContainer.addView(m_archiveView);
		if (m_rmArchiveScroll != null)
			m_archiveView.onRestoreInstanceState(m_rmArchiveScroll);
		break;
		
	case TAB_DESCRIERE:
		if (m_detailsView == null)
		{
			// The text is set from "details" once, when the view is first inflated.
			m_detailsView = s_inflater.inflate(R.layout.subscreen_details_text, null);
			((TextView)m_detailsView.findViewById(R.id.content)).setText(m_json.optString("details"));
		}
		m_bottomContainer.addView(m_detailsView);
		break;
		
	case TAB_GALERIE:
		if (m_galleryView == null)
		{
			m_galleryView = new GridView(getActivity());
			m_galleryView.setNumColumns(s_galleryItemsPerRow);
			m_galleryView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			m_galleryView.setPadding(listDist, 0, listDist, 0);
			final AbsListView fCreated = m_galleryView;
			// The adapter is attached only after the grid has a size, because GalleryAdapter reads
			// the grid's width and padding in its constructor.
			TVRPlusUtil.executeWhenSizeReady(m_galleryView, new Runnable() {
				@Override
				public void run() {
					fCreated.setAdapter(new GalleryAdapter(fCreated));
				}
			});
			// Gallery clicks come to this class's onItemClick; the archive grid uses
			// m_gridNavigationListener instead.
			m_galleryView.setOnItemClickListener(this);
	}
		m_bottomContainer.addView(m_galleryView);
		if (m_rmGalleryScroll != null)
			m_galleryView.onRestoreInstanceState(m_rmGalleryScroll);
		break;
	}
}

@Override
public View createGroupedGridItem()
{
	// Archive cells are a 4:3 box of the global thumbnail width, so 200 px wide gives 150 px high,
	// with double padding below each cell.
	FrameLayout item = (FrameLayout)s_inflater.inflate(R.layout.item_home_thumbnail, null);
	RelativeLayout sizeable = (RelativeLayout)item.findViewById(R.id.sizeable_layout);
	sizeable.getLayoutParams().width = TVRPlusGlobal.s_thumbnailWidth;
	sizeable.getLayoutParams().height = TVRPlusGlobal.s_thumbnailWidth * 3 / 4;
	
	item.setPadding(TVRPlusGlobal.s_thumbnailInterPadding, 0, TVRPlusGlobal.s_thumbnailInterPadding, TVRPlusGlobal.s_thumbnailInterPadding * 2);
	
	ThumbnailHolder.createForThumbnail(item).reduceLabel(2);
	
	return item;
}

@Override
public void updateGroupedGridItem(View item, JSONObject info, int position)
{
	updateThumbnail(item, info);
}

@Override
public View createGroupedGridHeader()
{
	return createStandardListHeader();
}

/**
 * The header is expected to hold its text in a child with id 1, filled from "section".
 */
@Override
public void updateGroupedGridHeader(View view, JSONObject info, int position)
{
	((TextView)view.findViewById(1)).setText(info.optString("section"));
}

@Override
public void onClick(View v)
{
	// Every branch reads m_json, which stays null until dataLoaded runs, so the buttons need data
	// first.
	if (v == m_playButton)
		m_activity.openPlayerOrNextView(m_json);
	else
	if (v == m_twitterButton)
	{
		TVRPlusGlobal.sendGAEvent(getActivity(), "ShareTwitter", "submit", "", 0L, "");
		Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(m_json.optString("share-twitter")));
		startActivity(intent);
	}
	else
	if (v == m_mailButton)
	{
		TVRPlusGlobal.sendGAEvent(getActivity(), "ShareChoose", "submit", "", 0L, "");
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_TEXT, m_json.optString("share-this"));
		sendIntent.setType("text/plain");
		startActivity(Intent.createChooser(sendIntent, "Trimite link: TVR+ " + m_json.optString("title")));
	}
	else if (v == m_facebookButton) {
		final String toShare = m_json.optString("share-this");
		// An empty "share-this" makes the Facebook button do nothing.
		if (TextUtils.isEmpty(toShare) == false) {
			MainActivity activity = (MainActivity)getActivity();
			
			// If the native share dialog is available, the link is presented and the call tracked.
			// Otherwise the button is disabled, passed to setFacebookButtonToUnblock, and the
			// activity gets the link and runs executeFacebookOperations.
			if (FacebookDialog.canPresentShareDialog(getActivity(), 
					FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) {
				FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(getActivity())
		        .setLink(toShare)
		        .build();
				
				activity.getFacebookUiHelper().trackPendingDialogCall(shareDialog.present());
			} else {
				v.setEnabled(false);
				activity.setFacebookButtonToUnblock(v);
				activity.setUrlToShareOnFacebook(toShare);
				activity.executeFacebookOperations();
			}
		}
	}
}

@Override
public void onItemClick(AdapterView<?> parent, View view, int position, long id)
{
	// Only the gallery grid routes here. The gallery screen opens with this screen's data URL,
	// gets the items and starts at the clicked position.
	if (parent instanceof GridView)
	{
		TVRPlusGlobal.sendGAEvent(getActivity(), "Gallery", "click", "", position, "");
		GalleryFragment frag = (GalleryFragment)m_activity.openNextView(VIEWTYPE_GALLERY, m_dataURL);
		frag.setStartupGallery(m_galleryItems, position);
	}
}

/**
 * Adapter over the fragment's m_galleryItems; thumbnail size is fixed when it is built, from the
 * grid's measured width and padding.
 */
class GalleryAdapter extends BaseAdapter
{
	int	m_parentWidth;
	int m_parentPaddingLeft;
	int m_parentPaddingRight;
	Point m_thumbnailSize;
	
	public GalleryAdapter(AbsListView user)
	{
		m_parentWidth = user.getWidth();
		m_parentPaddingLeft = user.getPaddingLeft();
		m_parentPaddingRight = user.getPaddingRight();
		m_thumbnailSize = new Point();
		// Splits what is left after side padding and column gaps. A 1000 px grid with 64 px side
		// padding, 6 columns and 10 px image padding gives (1000-128-5*20)/6 = 128 wide and 96
		// high.
		m_thumbnailSize.x = (m_parentWidth - m_parentPaddingLeft - m_parentPaddingRight
				- (s_galleryItemsPerRow - 1) * s_galleryInterPadding * 2) / s_galleryItemsPerRow;
		m_thumbnailSize.y = m_thumbnailSize.x * 3 / 4;
	}
	
	@Override
	public int getCount()
	{
		// Zero items when no gallery has been loaded.
		return m_galleryItems != null ? m_galleryItems.length() : 0;
	}

	@Override
	public Object getItem(int position)
	{
		return JsonEX.getObject(m_galleryItems, position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		final ImageView item;
		// Recycled views keep their padding, size and scale type; only the image is loaded again,
		// from each entry's "small" URL.
		if (convertView == null)
		{
			item = new ImageView(m_activity);
			item.setPadding(s_galleryInterPadding, s_galleryInterPadding, s_galleryInterPadding, s_galleryInterPadding);
			item.setLayoutParams(new AbsListView.LayoutParams(m_thumbnailSize.x, m_thumbnailSize.y));
			item.setScaleType(ImageView.ScaleType.FIT_XY);
		}
		else
			item = (ImageView)convertView;
		
		loadListItemImage(item, null, ((JSONObject)getItem(position)).optString("small"), true);
		return item;
	}
}

@Override
protected int getRootViewResource()
{
	return R.layout.screen_details;
}
}
