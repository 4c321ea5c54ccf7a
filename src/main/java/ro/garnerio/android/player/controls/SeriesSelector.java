package ro.garnerio.android.player.controls;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import ro.garnerio.android.commonlibrary.JsonEX;
import ro.garnerio.android.commonlibrary.images.ImageLoader;
import ro.garnerio.android.player.EpisodeIndex;
import ro.garnerio.android.player.GarneRioPlayer;
import ro.garnerio.android.player.R;

/**
 * Episode picker for series (useStationList 2): a row of seasons (the sets of stationLists, by
 * "title") and, under it, the episodes of the season shown ("thumbnail", "caption"). The episode
 * playing is selected, the watched ones are dimmed; a tap on an episode plays it. A tap on the
 * season shown folds the episodes away or back.
 */
public class SeriesSelector extends BaseSelector {

	private static final int THUMB_WIDTH_DP = 120;
	private static final int THUMB_HEIGHT_DP = 68;
	private static final int CELL_MARGIN_DP = 4;
	private static final float WATCHED_ALPHA = 0.5f;

	private final WeakReference<ImageLoader.ImageLoaderDelegate> m_imageDelegate;
	private final float m_density;
	private int m_bgResourceId;

	private LinearLayout m_layout;
	private HorizontalScrollView m_episodesScroll;
	private LinearLayout m_seasonsRow;
	private LinearLayout m_episodesRow;
	private View m_bottomBar;

	private JSONArray m_sets;
	private int m_shownSetIndex = -1;
	/** the first updateView scrolls to the episode playing; later ones only when asked */
	private boolean m_shouldAutoscroll = true;
	/** episode to scroll to once the episodes row is laid out, or -1 */
	private int m_pendingScrollIndex = -1;

	/**
	 * @param imageDelegate receives the episode thumbnails (index GarneRioPlayer.IC_INDEX_SEASON)
	 */
	public SeriesSelector(GarneRioPlayer player, ImageLoader.ImageLoaderDelegate imageDelegate) {
		super();
		m_mdPlayer = new WeakReference<GarneRioPlayer>(player);
		m_imageDelegate = new WeakReference<ImageLoader.ImageLoaderDelegate>(imageDelegate);
		m_density = player.getResources().getDisplayMetrics().density;
		// The same selected/focused background as the channel strip.
		TypedValue typedValue = new TypedValue();
		if (player.getTheme().resolveAttribute(R.attr.brandedBgSelector, typedValue, true)) {
			m_bgResourceId = typedValue.resourceId;
		} else {
			m_bgResourceId = R.drawable.md_rounded_rect;
		}
	}

	@Override
	public void inflateLayout(LayoutInflater inflater) {
		m_layout = (LinearLayout) inflater.inflate(R.layout.selector_series, null);
		m_seasonsRow = (LinearLayout) m_layout.findViewById(R.id.series_seasons);
		m_episodesRow = (LinearLayout) m_layout.findViewById(R.id.series_episodes);
		m_episodesScroll = (HorizontalScrollView) m_layout.findViewById(R.id.series_episodes_scroll);
		m_layout.findViewById(R.id.series_seasons_scroll).setOnTouchListener(mControlHidingListener);
		m_episodesScroll.setOnTouchListener(mControlHidingListener);
		m_episodesRow.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom,
					int oldLeft, int oldTop, int oldRight, int oldBottom) {
				// Called inside the layout pass, when the row is laid out but still flagged.
				doPendingScroll(true);
			}
		});
	}

	@Override
	public View getLayout() {
		return m_layout;
	}

	@Override
	public void setData(JSONArray sets) {
		m_sets = sets;
		m_shownSetIndex = -1;
		m_seasonsRow.removeAllViews();
		for (int i = 0; i < m_sets.length(); i++) {
			final int setIndex = i;
			TextView season = new TextView(m_layout.getContext());
			season.setText(JsonEX.getObject(m_sets, i).optString("title"));
			season.setTextColor(Color.WHITE);
			season.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			int padding = dp(10);
			season.setPadding(padding, padding, padding, padding);
			season.setBackgroundResource(m_bgResourceId);
			season.setFocusable(true);
			season.setOnTouchListener(mControlHidingListener);
			season.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onSeasonClicked(setIndex);
				}
			});
			m_seasonsRow.addView(season);
		}
	}

	/**
	 * Shows the season (the player passes the one playing) with the current and watched marks;
	 * may come before addToLayout.
	 */
	@Override
	public void updateView(int setIndex) {
		if (m_sets == null) {
			return;
		}
		showSet(setIndex);
		if (m_shouldAutoscroll) {
			m_shouldAutoscroll = false;
			GarneRioPlayer pp = m_mdPlayer.get();
			if (pp != null && pp.getCurrentStationSetIndex() == setIndex) {
				scrollToEpisode(pp.getCurrentStationIndex());
			}
		}
	}

	/**
	 * Below the top bar, across the screen.
	 */
	@Override
	public void addToLayout(RelativeLayout parent, View topBar, View bottomBar) {
		m_bottomBar = bottomBar;
		parent.addView(m_layout);
		RelativeLayout.LayoutParams rllp = (RelativeLayout.LayoutParams) m_layout.getLayoutParams();
		rllp.width = ViewGroup.LayoutParams.MATCH_PARENT;
		rllp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		rllp.topMargin = topBar.getLayoutParams().height;
	}

	/**
	 * The next updateView scrolls the episodes to the one playing (used when the player moves on
	 * to the next episode by itself).
	 */
	public void setShouldAutoscrollOnUpdate(boolean value) {
		m_shouldAutoscroll = value;
	}

	/**
	 * @return the free height in px between the selector's bottom and the bottom bar's top
	 */
	public int getBottomMarginSpace() {
		if (m_layout == null || m_bottomBar == null) {
			return Integer.MAX_VALUE;
		}
		int[] selector = new int[2];
		int[] bar = new int[2];
		m_layout.getLocationInWindow(selector);
		m_bottomBar.getLocationInWindow(bar);
		return bar[1] - (selector[1] + m_layout.getHeight());
	}

	/**
	 * Folds the episodes away (the seek tooltip needs the room); a tap on a season opens them.
	 */
	public void tryClose() {
		if (m_episodesScroll != null && m_episodesScroll.getVisibility() == View.VISIBLE) {
			m_episodesScroll.setVisibility(View.GONE);
		}
	}

	private void onSeasonClicked(int setIndex) {
		if (setIndex == m_shownSetIndex && m_episodesScroll.getVisibility() == View.VISIBLE) {
			m_episodesScroll.setVisibility(View.GONE);
			return;
		}
		showSet(setIndex);
		m_episodesScroll.setVisibility(View.VISIBLE);
		GarneRioPlayer pp = m_mdPlayer.get();
		scrollToEpisode(pp != null && pp.getCurrentStationSetIndex() == setIndex ? pp.getCurrentStationIndex() : 0);
	}

	private void onEpisodeClicked(int index) {
		GarneRioPlayer pp = m_mdPlayer.get();
		if (pp == null) {
			return;
		}
		// Tapping the episode already playing does nothing.
		if (pp.getCurrentStationSetIndex() != m_shownSetIndex || pp.getCurrentStationIndex() != index) {
			pp.playChannel(m_shownSetIndex, index);
		}
	}

	/**
	 * Builds the season's episode cells when the season changes, then refreshes the marks.
	 */
	private void showSet(int setIndex) {
		if (setIndex != m_shownSetIndex) {
			m_shownSetIndex = setIndex;
			m_items = JsonEX.getArray(JsonEX.getObject(m_sets, setIndex), "items");
			m_episodesRow.removeAllViews();
			for (int i = 0; i < m_items.length(); i++) {
				m_episodesRow.addView(createEpisodeCell(JsonEX.getObject(m_items, i), i));
			}
			m_episodesScroll.scrollTo(0, 0);
		}
		updateMarks();
	}

	private View createEpisodeCell(JSONObject item, final int index) {
		LinearLayout cell = new LinearLayout(m_layout.getContext());
		cell.setOrientation(LinearLayout.VERTICAL);
		int padding = dp(CELL_MARGIN_DP);
		cell.setPadding(padding, padding, padding, padding);
		cell.setBackgroundResource(m_bgResourceId);
		cell.setFocusable(true);
		LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(
				dp(THUMB_WIDTH_DP) + 2 * padding, ViewGroup.LayoutParams.WRAP_CONTENT);
		cellParams.setMargins(padding, padding, padding, padding);
		cell.setLayoutParams(cellParams);

		ImageView thumbnail = new ImageView(m_layout.getContext());
		thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
		cell.addView(thumbnail, new LinearLayout.LayoutParams(dp(THUMB_WIDTH_DP), dp(THUMB_HEIGHT_DP)));
		ImageLoader.Load(thumbnail, item.optString("thumbnail"), GarneRioPlayer.IC_INDEX_SEASON, true, m_imageDelegate.get());

		TextView caption = new TextView(m_layout.getContext());
		caption.setText(item.optString("caption"));
		caption.setTextColor(Color.WHITE);
		caption.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		caption.setMaxLines(2);
		cell.addView(caption, new LinearLayout.LayoutParams(dp(THUMB_WIDTH_DP), ViewGroup.LayoutParams.WRAP_CONTENT));

		cell.setOnTouchListener(mControlHidingListener);
		cell.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onEpisodeClicked(index);
			}
		});
		return cell;
	}

	/**
	 * Selects the season shown and the episode playing; dims the watched episodes.
	 */
	private void updateMarks() {
		GarneRioPlayer pp = m_mdPlayer.get();
		int currentSet = pp != null ? pp.getCurrentStationSetIndex() : -1;
		int currentEpisode = pp != null ? pp.getCurrentStationIndex() : -1;
		Set<EpisodeIndex> watched = pp != null ? pp.getWatchedEpisodes() : null;
		for (int i = 0; i < m_seasonsRow.getChildCount(); i++) {
			m_seasonsRow.getChildAt(i).setSelected(i == m_shownSetIndex);
		}
		for (int i = 0; i < m_episodesRow.getChildCount(); i++) {
			View cell = m_episodesRow.getChildAt(i);
			boolean isCurrent = currentSet == m_shownSetIndex && currentEpisode == i;
			boolean isWatched = watched != null && watched.contains(new EpisodeIndex(m_shownSetIndex, i));
			cell.setSelected(isCurrent);
			cell.setAlpha(isWatched && !isCurrent ? WATCHED_ALPHA : 1f);
		}
	}

	private void scrollToEpisode(int index) {
		m_pendingScrollIndex = index;
		doPendingScroll(false);
	}

	/**
	 * Centres the pending episode once the row has been laid out with its current cells.
	 */
	private void doPendingScroll(boolean isLaidOut) {
		if (m_pendingScrollIndex < 0 || m_episodesRow.getWidth() == 0
				|| (!isLaidOut && m_episodesRow.isLayoutRequested())) {
			return;
		}
		View cell = m_episodesRow.getChildAt(m_pendingScrollIndex);
		m_pendingScrollIndex = -1;
		if (cell != null) {
			m_episodesScroll.scrollTo(cell.getLeft() - (m_episodesScroll.getWidth() - cell.getWidth()) / 2, 0);
		}
	}

	private int dp(int value) {
		return (int) (value * m_density);
	}
}
