/*
 * Runs the player's on-screen controls: the seek bar, the play, close and widescreen buttons, a
 * thumbnail tooltip shown while dragging, and a pager of trailers. Seek-bar callbacks pause
 * playback and space seeks at least 500 ms apart. runUpdater polls playback once a second on a
 * background task and posts seek-bar and clock updates to the UI thread. SeekbarTooltipManager
 * crops preview frames out of atlas images that are cached as files or fetched from the network.
 * TrailerManager fills a paging list from a JSON array and reports page changes and selections to
 * the player. Every part reaches the player through one weak reference, and some methods check it
 * for null before use.
 */
package ro.garnerio.android.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONObject;

import ro.garnerio.android.commonlibrary.HorizontalListView;
import ro.garnerio.android.commonlibrary.HorizontalListView.PagingDelegate;
import ro.garnerio.android.commonlibrary.JsonEX;
import ro.garnerio.android.commonlibrary.images.ImageLoader;
import ro.garnerio.android.commonlibrary.translations.Tr;
import ro.garnerio.android.player.CustomSeekbar.CustomKeyListener;

public class ControlsListener implements OnSeekBarChangeListener, CustomKeyListener {

	/**
	 * Starts the task on AsyncTask.THREAD_POOL_EXECUTOR, an API added in Honeycomb, so only the
	 * static initializer's version check picks this class.
	 */
	private static class Honeycomb11ExecuteOnExecutor implements CompatExecuteOnExecutor {

		@Override
		public void executeOnExecutor(AsyncTask<Void, Void, Void> which) {
			which.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}
	/**
	 * Older platforms lack executeOnExecutor, so this falls back to the plain execute() call.
	 */
	private static class PreHoneycomb11ExecuteOnExecutor implements CompatExecuteOnExecutor {

		@Override
		public void executeOnExecutor(AsyncTask<Void, Void, Void> which) {
			which.execute();
		}
	}
	/**
	 * Lets runUpdater start its task the same way on every API level; the static initializer picks
	 * the implementation once per class load.
	 */
	private interface CompatExecuteOnExecutor {
		public void executeOnExecutor(AsyncTask<Void, Void, Void> which);
	}
	
	/**
	 * Minimum gap in milliseconds between two seekTo calls issued from the seek bar.
	 */
	private static final long SEEK_DELAY = 500;
	
	private static final String TAG = "MDControlsListener";
	
	private static CompatExecuteOnExecutor s_executeOnExecutor;
	static {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			s_executeOnExecutor = new Honeycomb11ExecuteOnExecutor();
		} else {
			s_executeOnExecutor = new PreHoneycomb11ExecuteOnExecutor();
		}
	}
	
	/**
	 * Weak, so the listener does not keep the player activity alive; get() returns null once it is
	 * collected.
	 */
	private WeakReference<GarneRioPlayer> mdplayer;
	private boolean m_runningUpdater;
	private SeekbarTooltipManager m_tooltipManager;
	private TrailerManager m_trailerManager;
	/**
	 * Time of the last seek request or touch start, in milliseconds since the epoch;
	 * onStopTrackingTouch measures the SEEK_DELAY gap from it.
	 */
	private long m_lastSeekRequestTS;
	/**
	 * True while the user drags the thumb; runUpdater skips its refresh then, so the thumb is not
	 * pulled back under the finger.
	 */
	private boolean m_isSeeking;
	
	int getTooltipImageHeight() {
		return m_tooltipManager.getImageHeight();
	}

	
	/**
	 * The weak reference must be set before new TrailerManager(), because that constructor reads
	 * views from the player through it.
	 */
	public ControlsListener(GarneRioPlayer player, ImageView tooltip) {
		mdplayer = new WeakReference<GarneRioPlayer>(player);
		m_runningUpdater = false;
		m_lastSeekRequestTS = 0;
		m_isSeeking = false;
		m_tooltipManager = new SeekbarTooltipManager(tooltip);
		m_trailerManager = new TrailerManager();
	}
	
	public SeekbarTooltipManager getTooltipManager() {
		return m_tooltipManager;
	}

	public TrailerManager getTrailerManager() {
		return m_trailerManager;
	}
	
	public void closeButtonClicked() {
		Log.v(TAG, "[close clicked]");
		mdplayer.get().finish();
	}
	
	/**
	 * Ignored while the player's isRestricted flag is set. After the toggle, the button aspect is
	 * set from the negation of the new isPlaying value.
	 */
	public void playButtonClicked() {
		if(mdplayer.get().flags.isRestricted) {
			Log.i(TAG,"[play clicked] Ignoring because isRestricted flag");
			return;
		}
		
		Log.v(TAG,"[play clicked]");
		mdplayer.get().togglePlayPause();
		mdplayer.get().setPlayButtonAspect(!mdplayer.get().flags.isPlaying);
		mdplayer.get().scheduleHideControls();
	}
	
	/**
	 * Flips the widescreen flag, updates the button and asks the player listener to recompute the
	 * rescaled video size.
	 */
	public void widescreenClicked() {
		mdplayer.get().m_isWideScreen = !mdplayer.get().m_isWideScreen;
		mdplayer.get().setWidescreenButtonSelected(mdplayer.get().m_isWideScreen);
		mdplayer.get().m_playerListener.updateRescaledSize();
		mdplayer.get().scheduleHideControls();
	}
	
	/**
	 * Both arguments are seconds. Under one hour a value prints as mm:ss, otherwise as h:mm:ss;
	 * for example 125 and 3725 give "02:05 / 1:02:05".
	 */
	private void updateClockText(int seconds, int maximum) {
		
		String positionText;
		if (seconds < 3600) {
			// A null Locale means no localization, so the digits and separators stay the same on
			// every device.
			positionText = String.format((java.util.Locale) null, "%02d:%02d", seconds/60, seconds%60);
		} else {
			positionText = String.format((java.util.Locale) null, "%d:%02d:%02d", seconds/3600, (seconds/60)%60, seconds%60);
		}

		String durationText;
		if (maximum < 3600) {
			durationText = String.format((java.util.Locale) null, "%02d:%02d", maximum/60, maximum%60);
		} else {
			durationText = String.format((java.util.Locale) null, "%d:%02d:%02d", maximum/3600, (maximum/60)%60, maximum%60);
		}
		
		mdplayer.get().m_clockText.setText(positionText + " / " + durationText);
	}
	
	/**
	 * Progress is in milliseconds, because updateSeekbarAndClock sets the maximum to the duration
	 * in ms. Clock and tooltip follow only user drags, but the time-limit check runs on every
	 * change unless the stream uses its strict limit.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		
		GarneRioPlayer player = mdplayer.get();
		if (player == null) {
			Log.e(TAG, "null player, check the code.");
			return;
		}
		
		int seconds = progress/1000;
		if (fromUser) {
			updateClockText(seconds, seekBar.getMax()/1000);
			m_tooltipManager.tryUpdateTooltip(progress,seekBar);	
			player.tryHideSeriesSelectorIfNeeded();
		}	
		if(!player.getStream().m_useStrictTimeLimit) {
			player.checkTimeLimit("onProgressChanged");
		}
	}
	

	
	/**
	 * Setting the timestamp here also makes a stop soon after a start fall into the delayed branch
	 * of onStopTrackingTouch.
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		m_isSeeking = true;
		mdplayer.get().clearScheduledHideControls();
		m_lastSeekRequestTS = System.currentTimeMillis();
		m_tooltipManager.m_imageView.setVisibility(View.VISIBLE);
		mdplayer.get().tryHideSeriesSelectorIfNeeded();
	}
	
	/**
	 * Playback is paused before each seek. Example: a touch starting at t=1000 and released at
	 * t=1200 fails the 500 ms test, so the seek is posted with a delay of 500 - 200 = 300 ms and
	 * fires near t=1500.
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		final int seekPosition = seekBar.getProgress();
		m_isSeeking = false;
		
		m_tooltipManager.setMaxSeekPosition(seekBar.getMax());
		m_tooltipManager.m_imageView.setVisibility(View.INVISIBLE);
		
		final GarneRioPlayer player = mdplayer.get();
		if (player != null) {
			player.scheduleHideControls();
			final long ts = System.currentTimeMillis();
			
			// Reads the player's m_player without a null check; only the player reference itself
			// is checked.
			player.m_player.pause();
			
			if(ts>= m_lastSeekRequestTS+SEEK_DELAY) {
				m_lastSeekRequestTS = ts;
				player.m_player.seekTo(seekPosition);
			}
			else {
				// too soon after the previous seek request: delay this one
				player.m_seekbar.postDelayed(new Runnable() {

					@Override
					public void run() {
						try {
							m_lastSeekRequestTS = ts;
							mdplayer.get().m_player.seekTo(seekPosition);
						}
						catch (Exception e) {
						}
						
					}
				}, SEEK_DELAY - (ts-m_lastSeekRequestTS));
			}
		}

	}

	/**
	 * Only one updater runs at a time. Each second it either asks the cast device for status or,
	 * while playing locally, reads the position in the background and hands the UI update to the
	 * seek bar's handler.
	 */
	public void runUpdater() {
		// The flag is set here, before the task starts, and cleared in finally however the loop
		// ends, exception included.
		if (m_runningUpdater) {
			return;
		}
		m_runningUpdater = true;
		
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					// Once the player is collected, get() returns null and this condition throws;
					// the outer catch then ends the loop, and finally clears the flag.
					while (!mdplayer.get().m_isQuitting && mdplayer.get().m_isShowingControls) {
						try {
							Thread.sleep(1000);
							
							// The loop keeps sleeping while the user drags, so polling resumes on
							// its own after the drag ends.
							if(m_isSeeking) {
								continue;
							}
	
							// While connected to the cast device, position comes from its status
							// reply rather than from the local player, and the request is made on
							// the UI thread.
							if (mdplayer.get().m_chromecastManager.isConnected()) {
								GarneRioPlayer player = mdplayer.get();
								player.runOnUiThread(new Runnable() {
	
									@Override
									public void run() {
										try {
											mdplayer.get().m_chromecastManager.requestStatusUpdate();
										} catch (Exception e) {
											Log.i(TAG, "the player must be gone: " + mdplayer.get());
										}
									}
									
								});
							}
							else if (mdplayer.get().m_player != null && mdplayer.get().flags.isPlaying) {
	
								// The position is read on the background thread and kept on the
								// player, and the posted Runnable reads it back from there.
								mdplayer.get().m_currentClockMillis = mdplayer.get().m_player.getCurrentPosition();
								mdplayer.get().m_seekbar.getHandler().post(new Runnable() {
									public void run() {
										try {
											int total = mdplayer.get().m_player.getDuration();
											int currentPosition = mdplayer.get().m_currentClockMillis;
											
											// hide the loader once playback has progressed
											if(currentPosition>1000) {
												mdplayer.get().m_loadingBar.setVisibility(View.INVISIBLE);
											}
											
											updateSeekbarAndClock(total, currentPosition);
										} catch (Exception e) {
										}
									}
								});
							}
						} catch (Exception e) {
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					m_runningUpdater = false;
				}
				return null;
			}
		};
		// The task is started through the API-level helper chosen in the static initializer.
		s_executeOnExecutor.executeOnExecutor(task);
	}
	
	/**
	 * Both arguments are milliseconds. The seek bar, the player's clock field and the tooltip's
	 * maximum all get the same values, so tooltip positioning stays in step with the bar.
	 */
	public void updateSeekbarAndClock(int totalMillis, int progressMillis) {
		mdplayer.get().m_seekbar.setMax(totalMillis);
		// setMax makes the key step a 20th of the bar: a key press stays a 10 s step
		mdplayer.get().m_seekbar.setKeyProgressIncrement(10000);
		mdplayer.get().m_seekbar.setProgress(progressMillis);
		mdplayer.get().m_currentClockMillis = progressMillis;
		
		// The inner class field is written directly here, while onStopTrackingTouch sets it
		// through setMaxSeekPosition.
		m_tooltipManager.m_maxSeekbarPosition = totalMillis;
		
		try {
			updateClockText(progressMillis/1000, totalMillis/1000);
		} catch (Exception e) {
		}
	}

	/**
	 * A key-driven seek is handled as a touch that starts and stops at once. Because start resets
	 * the timestamp, such seeks always go through the delayed path, about 500 ms later.
	 */
	@Override
	public void onKeyedSeek(CustomSeekbar seekBar) {
		onStartTrackingTouch(seekBar);
		onStopTrackingTouch(seekBar);
	}


	/**
	 * Frames are laid out in atlases: each atlas image holds iconsPerAtlas frames in rows, and a
	 * frame stands for timeIntervalMillis of video. Atlases are cached as files named
	 * FILE_NAME_PREFIX plus the atlas index, and network file names are one-based.
	 */
	public class SeekbarTooltipManager {
		
		private static final String TAG = "Tooltip";
		private static final String FILE_NAME_PREFIX = "atlas";

		private String m_jsonPrefix;
		/**
		 * Index of the atlas the tooltip currently needs; -1 until the first tooltip update.
		 */
		private int currentAtlasIndex = -1;
		private float timeIntervalMillis;
		/**
		 * Frame index last drawn, so the crop is redone only when the thumb moves into another
		 * frame.
		 */
		private int iconLastIndex;
		private int iconsPerAtlas;
		private int iconWidth;
		private int iconHeight;
		private Bitmap m_atlas;
		private View m_imageView;
		private boolean enabled;
		private Drawable tooltipPlaceholder;
		/**
		 * Seek bar maximum in milliseconds; 0 disables tooltip updates.
		 */
		private int m_maxSeekbarPosition;
		
		public SeekbarTooltipManager(ImageView thumb) {
			m_imageView = thumb;
			tooltipPlaceholder = m_imageView.getBackground();
		}
		
		/**
		 * After an enabled resetManager this is the icon height scaled by screen density; 0 when
		 * there are no layout params.
		 */
		int getImageHeight() {
			if (m_imageView != null && m_imageView.getLayoutParams() != null) {
				return m_imageView.getLayoutParams().height;
			}
			
			return 0;
		}
		
		protected void setMaxSeekPosition(int maxSeekPosition) {
			m_maxSeekbarPosition = maxSeekPosition;
			Log.d(TAG, "setMaxSeekPosition with " + maxSeekPosition + " timeInterval =" + timeIntervalMillis + " visibility=" + (m_imageView.getVisibility()==View.VISIBLE));
		}
		
		/**
		 * Deletes cached atlas files before storing the new geometry. The tooltip is enabled only
		 * for a non-empty prefix, a visible seek bar and at least one icon per atlas.
		 */
		public void resetManager(String prefix, int atlasWidth, int atlasHeight, 
								int timeIntervalSec, int iconWidth, int iconHeight, SeekBar seekbar) {
			
			// A zero icon size becomes 1 so the divisions below cannot divide by zero.
			if (iconWidth == 0 )
				iconWidth = 1;
			if (iconHeight == 0 )
				iconHeight = 1;
			
			// Example: a 500x300 atlas with 100x60 icons holds (500/100)*(300/60) = 5*5 = 25
			// icons.
			int iconsPerAtlas = (atlasWidth/iconWidth)*(atlasHeight/iconHeight);
			Log.i(TAG, "reset manager timeInterval=" + timeIntervalSec + " iconPerAtlas=" + iconsPerAtlas + " iconWidth=" + iconWidth + " iconHeight=" + iconHeight);

			removeCachedFiles(seekbar.getContext());
			
			this.timeIntervalMillis = (timeIntervalSec * 1000);
			this.iconsPerAtlas = iconsPerAtlas;
			this.iconWidth = iconWidth;
			this.iconHeight = iconHeight;
			
			if(prefix.length() > 0 && iconsPerAtlas > 0 && iconWidth > 0 && iconHeight > 0 && m_imageView != null && seekbar.getVisibility() == View.VISIBLE ) {
				Log.d(TAG, "ENABLED, prefix=" + prefix);
				this.enabled = true;
				float screenDensity = seekbar.getResources().getDisplayMetrics().density;
				// Only the view is scaled by density, for example 100 dp at density 2 gives 200
				// px; iconWidth and iconHeight stay in atlas pixels for cropping.
				m_imageView.getLayoutParams().width = (int)(iconWidth*screenDensity);
				m_imageView.getLayoutParams().height = (int)(iconHeight*screenDensity);
			}
			else {
				Log.d(TAG, "DISABLED");
				this.enabled = false;
			}
			// A trailing slash is appended when missing, so requestAtlas can append the file
			// number directly.
			m_jsonPrefix = prefix.endsWith("/") ? prefix : prefix + "/";
		}
		
		public void receivedAtlasDrawable(Drawable drawable, int index, Context c) {
			// Negates the index, mirroring the -index that requestAtlas passes to
			// ImageLoader.Load; for example -2 names atlas 2 and cache file atlas2.jpg.
			int receivedAtlasIndex = -index;
			Bitmap atlas;
			if(drawable instanceof BitmapDrawable) {
				atlas = ((BitmapDrawable)drawable).getBitmap();
			} else {
				// Any non-bitmap drawable is replaced by a 1x1 black bitmap so atlas is never
				// null.
				atlas = Bitmap.createBitmap(new int[] {Color.BLACK}, 1, 1, Config.ARGB_8888);
			}
			// A late atlas of another index is only cached; the tooltip waits for the current one.
			if (receivedAtlasIndex == currentAtlasIndex) m_atlas = atlas;
			Log.v(TAG,"received atlas drawable for index="+index+" width="+atlas.getWidth()+" height="+atlas.getHeight());
			FileOutputStream fos = null;
			try {
				// Written as quality-100 JPEG into the app's private files directory, the same
				// path requestAtlas decodes from.
				fos = c.openFileOutput(FILE_NAME_PREFIX + receivedAtlasIndex + ".jpg", Context.MODE_PRIVATE);
				atlas.compress(CompressFormat.JPEG, 100, fos);
				Log.v(TAG,"bitmap cached to disk, index="+receivedAtlasIndex);
			} catch (FileNotFoundException e) {
				Log.e(TAG,"Cannot write atlas to file. Index=" + index + " reason:" + e.getMessage());
			} finally {
				try {
					// fos is still null when opening failed; the catch of Throwable absorbs the
					// close call in that case too.
					fos.close();
				} catch (Throwable t) {
					
				}
			}
		}
		
		/**
		 * Tries the disk cache first. On a miss, m_atlas is cleared so the tooltip shows the
		 * placeholder until an atlas arrives, and the network name is one-based: atlas 0 loads
		 * prefix/1.jpg.
		 */
		private void requestAtlas(int index, Context c) {
			Bitmap b = BitmapFactory.decodeFile(c.getFilesDir().getAbsolutePath() + "/" + FILE_NAME_PREFIX + index + ".jpg");
			if (b != null) {
				m_atlas = b;
				Log.v(TAG," the requested bitmap was found on disk." + "Index=" + index);
			} else {
				GarneRioPlayer player = mdplayer.get();
				if(player != null) {
					Log.v(TAG," requesting atlas from network.." + "Index="+index);
					m_atlas = null;
					ImageLoader.Load(m_imageView,m_jsonPrefix+(index+1)+".jpg",-index,false,player);
				} else {
					Log.e(TAG,"cannot request atlas from network loading because player went away.");
				}
			}
		}
		
		/**
		 * Moves the tooltip along the bar and shows the frame for the position. Entering a new
		 * atlas only requests it; iconLastIndex is left unchanged, so a later call at the same
		 * frame draws it.
		 */
		protected void tryUpdateTooltip(int seekPositionMillis, SeekBar seekbar) {
			
			// Also requires a CustomSeekbar, so plain SeekBars never show the tooltip.
			if((!enabled | m_maxSeekbarPosition==0) | !(seekbar instanceof CustomSeekbar))
				return;
			
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) m_imageView.getLayoutParams();
			// Example: 30000 ms of 120000 gives 0.25, and with an 800 px bar and a 160 px tooltip
			// the left margin is 0.25*(800-160) = 160 px.
			float thumbPosXUnmapped = (float)seekPositionMillis/m_maxSeekbarPosition;
			lp.leftMargin = (int)(thumbPosXUnmapped*(seekbar.getMeasuredWidth()-m_imageView.getMeasuredWidth()));
			
			// Example: 25000 ms with a 10000 ms interval gives ceil(2.5) = 3; with 25 icons per
			// atlas this is atlas 3/25 = 0.
			int iconIndex = (int) Math.ceil(seekPositionMillis/this.timeIntervalMillis);
			if(iconIndex != this.iconLastIndex) {
				int atlasIndex = iconIndex/iconsPerAtlas;
				if(atlasIndex == currentAtlasIndex) {
					
					this.iconLastIndex = iconIndex;
					
					if(m_atlas == null) {
						Log.i(TAG,"the image is requested, but not downloaded yet.");
						m_imageView.setBackgroundDrawable(tooltipPlaceholder);
					} else {
						try {
							// Converts to an index within the atlas. Example: frame 28 with 25 per
							// atlas gives 3; a 500 px wide atlas of 100 px icons has 5 per row, so
							// row 0, column 3, cropped from x=300, y=0.
							iconIndex = iconIndex - (atlasIndex*iconsPerAtlas);
							int iconsPerRow = m_atlas.getWidth()/iconWidth;
							int iconRow = iconIndex/iconsPerRow;
							int iconColumn = iconIndex - (iconRow*iconsPerRow);
							Bitmap smallIcon = Bitmap.createBitmap(m_atlas, 
									iconColumn*iconWidth, iconRow*iconHeight, 
									iconWidth, iconHeight);
							Drawable bitmapDrawable = new BitmapDrawable(null,smallIcon);
							m_imageView.setBackgroundDrawable(bitmapDrawable);
						} catch (Throwable t) {
							// Any failure while cropping, such as a crop outside the atlas bounds,
							// falls back to the placeholder background.
							m_imageView.setBackgroundDrawable(tooltipPlaceholder);
						}
					}
				} else {
					currentAtlasIndex = atlasIndex;
					requestAtlas(atlasIndex,seekbar.getContext());
				}
			}
		}
		
		/**
		 * Deletes every file in the app's files directory whose name contains "atlas", not only
		 * those this manager wrote.
		 */
		public void removeCachedFiles (Context c) {
			if (c != null) {
				File[] files = c.getFilesDir().listFiles();
				if (files == null) {
					files = new File[0];
				}
				for (int i = 0; i < files.length; i++) {
					File f = files[i];
					if (f.getName().contains(FILE_NAME_PREFIX)) { 
						f.delete();
					}
				}
			}
		}
	}
	
	/**
	 * Shows trailers as a horizontal list with one item per page and left and right arrows. Paging
	 * asks the player to play the new position; tapping a selectable thumbnail hands the item to
	 * the caller through a result code.
	 */
	public class TrailerManager implements PagingDelegate, OnClickListener {
		
		private final static String TAG = "Trailer";
		private HorizontalListView m_hlv;
		private View m_leftIndicator;
		private View m_rightIndicator;
		private JSONArray m_items;
		private int m_iconWidth;
		private int m_iconHeight;
		private int m_cellHPadding;
		private int m_textSizeSmall;
		private int m_textSizeMedium;
		private int m_padding;
		
		/**
		 * Runs from the ControlsListener constructor, so the player's trailer views must already
		 * be inflated. Sizes scale with the player's multipliers; for example 205 at a width
		 * multiplier of 1.5 gives 307 px.
		 */
		public TrailerManager() {
			final GarneRioPlayer player = mdplayer.get();
			m_hlv =  (HorizontalListView) player.findViewById(R.id.trailer_hlv);
			m_leftIndicator = player.findViewById(R.id.trailer_left_arrow);
			m_rightIndicator = player.findViewById(R.id.trailer_right_arrow);
			m_iconWidth = (int) (205*player.m_widthMultiplier);
			m_iconHeight = (int) (115*player.m_heightMultiplier);
			m_padding = (int) (18*player.m_heightMultiplier);
			m_textSizeSmall = (int) (14*player.m_heightMultiplier);
			m_textSizeMedium = (int) (20*player.m_heightMultiplier);
			
			m_hlv.enablePaging(this);
			m_hlv.getLayoutParams().height = m_iconHeight+m_padding;
			m_hlv.setEnabled(false);
			
			m_cellHPadding = (int) ((100)*(mdplayer.get().m_heightMultiplier));
			
			m_leftIndicator.setOnClickListener(this);
			m_rightIndicator.setOnClickListener(this);
			m_leftIndicator.setPadding(m_padding, 0, m_padding, 0);
			m_rightIndicator.setPadding(m_padding, 0, m_padding, 0);
		}
		
		/**
		 * A null array becomes an empty one, which leaves the trailers disabled. The adapter is
		 * created once and refreshed afterwards. The page index changes only when currentPosition
		 * is within the items.
		 */
		public void resetManager(JSONArray actualItems, int currentPosition) {
			m_items = actualItems == null ? new JSONArray() : actualItems;
			
			if(m_hlv.getAdapter() instanceof TrailerAdapter) {
				((TrailerAdapter)m_hlv.getAdapter()).notifyDataSetChanged();
			} else {
				m_hlv.setAdapter(new TrailerAdapter());
			}
			
			if(currentPosition >= 0 && currentPosition < m_items.length()) {
				m_hlv.setPageIndex(currentPosition);
			}
			
			Log.i(TAG, "manager isEnabled=" + (m_items.length() > 0));
		} 
		
		/**
		 * m_items is set only by resetManager, so that must run first. With no items the
		 * visibility is left untouched.
		 */
		public void setUIVisibility(boolean isVisible) {
			if (m_items.length() == 0) {
				return;
			}
			
			if (isVisible) {
				m_hlv.setVisibility(View.VISIBLE);
				fixIndicatorsVisibility();
			} else {
				m_leftIndicator.setVisibility(View.GONE);
				m_rightIndicator.setVisibility(View.GONE);
				m_hlv.setVisibility(View.GONE);
			}
		}
		
		public boolean isEnabled() {
			return m_items.length() > 0;
		}
		
		/**
		 * The left arrow hides on the first page and the right arrow on the last; with a single
		 * item both hide. INVISIBLE keeps their layout space.
		 */
		private void fixIndicatorsVisibility() {
			final int position = m_hlv.getPageIndex();
			if(m_leftIndicator != null) {
				m_leftIndicator.setVisibility(position == 0 ? View.INVISIBLE : View.VISIBLE);
			}
			if(m_rightIndicator != null) {
				m_rightIndicator.setVisibility(
						position == m_hlv.getAdapter().getCount()-1 ? View.INVISIBLE : View.VISIBLE);
			}
		}

		/**
		 * Refreshes the arrows, restarts the controls' hide timer and asks the player to play
		 * channel 0 at the new page position.
		 */
		@Override
		public void pageChanged(int position) {
			fixIndicatorsVisibility();
			
			final GarneRioPlayer player = mdplayer.get();
			if(player != null) {
				Log.d(TAG, "PLAY CHANNEL: " + position);
				player.scheduleHideControls();
				player.playChannel(0, position);
			}
		}
		
		/**
		 * Returns false, leaving the page unchanged, when the step would leave the range 0 to
		 * length-1.
		 */
		public boolean trySelectNext(boolean leftDirection) {
			int step = leftDirection ? -1 : 1;
			int currentPosition = m_hlv.getPageIndex();
			
			final int NEW_POSITION = currentPosition + step;
			if(NEW_POSITION >= 0 && NEW_POSITION < m_items.length()) {
				m_hlv.setPageIndex(NEW_POSITION);
				return true;
			}
			
			return false;
		}
		
		@Override
		public void onClick(View v) {
			if(v == m_leftIndicator || v == m_rightIndicator) {
				trySelectNext(v == m_leftIndicator);
			} else {
				// Only thumbnails tagged by getView carry an Integer; an untagged thumbnail click
				// does nothing.
				if(!(v.getTag() instanceof Integer)) {
					return;
				}
		
				final GarneRioPlayer player = mdplayer.get();
				// The chosen item goes into a static field of the player before it finishes, so
				// the result code is sent together with the data to read.
				GarneRioPlayer.g_trailerJson = m_items.optJSONObject((Integer) v.getTag());
				if(player != null) {
					player.setResult(GarneRioPlayer.RESULT_TRAILER_SELECTED);
					Log.i(TAG, "Trailer selected: Stopping player.");
					player.finish();
				} else {
					Log.w(TAG, "Trailer selected: The player cannot be stopped because it went away.");
				}
			}
		}

		/**
		 * Items are read straight from m_items, so notifyDataSetChanged after resetManager shows
		 * the new array.
		 */
		private class TrailerAdapter extends BaseAdapter {

			@Override
			public int getCount() {
				return m_items.length();
			}

			@Override
			public Object getItem(int position) {
				return m_items.opt(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				GarneRioPlayer player = mdplayer.get();
				// Returns convertView, which may be null, when no player is left to inflate cells.
				if(player == null) {
					Log.w(TAG, "the player is gone, cannot provide a valid context for the adapter.");
					return convertView;
				}
				
				RelativeLayout cellView;
				if(convertView == null) {
					LayoutInflater inflater = (LayoutInflater) player.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					cellView = (RelativeLayout) inflater.inflate(R.layout.trailer_cell, null);
					cellView.setPadding(m_cellHPadding, m_padding/2, m_cellHPadding, m_padding/2);
					// Each cell takes the list's measured width and height, so one cell fills one
					// page.
					cellView.setLayoutParams(new ViewGroup.LayoutParams(m_hlv.getMeasuredWidth(), m_hlv.getMeasuredHeight()));
					ViewHolder holder = new ViewHolder();
					holder.icon = (ImageView) cellView.findViewById(R.id.trailer_icon);
					holder.icon.setOnClickListener(TrailerManager.this);
					holder.icon.setScaleType(ScaleType.FIT_XY);
					RelativeLayout.LayoutParams iconParams =(RelativeLayout.LayoutParams) holder.icon.getLayoutParams(); 
					iconParams.width = m_iconWidth;
					iconParams.height = m_iconHeight;
					iconParams.setMargins(0, 0, m_padding, 0);
					holder.title = (TextView) cellView.findViewById(R.id.trailer_title);
					holder.title.setTextSize(TypedValue.COMPLEX_UNIT_PX, m_textSizeMedium);
					holder.details = (TextView) cellView.findViewById(R.id.trailer_details);
					holder.details.setTextSize(TypedValue.COMPLEX_UNIT_PX, m_textSizeSmall);
					holder.iconLabel = (TextView) cellView.findViewById(R.id.trailer_icon_label);
						Drawable triangle = player.getResources().getDrawable(R.drawable.seenow_triangle);
						triangle.setBounds(0, 0, (int) (34*player.m_widthMultiplier), (int) (36 *player.m_heightMultiplier));
						holder.iconLabel.setCompoundDrawables(triangle, null, null, null);
						holder.iconLabel.setCompoundDrawablePadding(0);
						holder.iconLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, m_textSizeMedium);
						holder.iconLabel.setText(Tr.SEE_MOVIE_DETAIL.get());
						holder.iconLabel.setPadding(m_padding, m_padding/3, m_padding, m_padding/3);
					cellView.setTag(holder);
				} else {
					cellView = (RelativeLayout) convertView;
				}
				
				ViewHolder holder = (ViewHolder) cellView.getTag();
				JSONObject json = JsonEX.getObject(m_items, position);
				
				// The thumbnail is requested each time a cell is bound, including when a recycled
				// cell is reused for another item.
				ImageLoader.Load(holder.icon, json.optString("thumbnail"), GarneRioPlayer.IC_INDEX_TRAILER, true, player);
				
				holder.title.setText(json.optString("title"));
				holder.details.setText(json.optString("details"));
				
				// An item is selectable only when it has both "viewType" and "url"; the position
				// tag read by onClick is set only then and cleared otherwise, so recycled cells
				// keep no stale tag.
				if(json.has("viewType") && json.has("url")) {
					holder.iconLabel.setVisibility(View.VISIBLE);
					holder.icon.setTag(Integer.valueOf(position));
				} else {
					holder.iconLabel.setVisibility(View.INVISIBLE);
					holder.icon.setTag(null);
				}
				
				return cellView;
			}
			
			private class ViewHolder {
				ImageView icon;
				TextView title;
				TextView details;
				TextView iconLabel;
			}
		}
		
	}
}
