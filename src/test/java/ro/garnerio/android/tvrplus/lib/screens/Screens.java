package ro.garnerio.android.tvrplus.lib.screens;

import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowLog;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.google.android.gms.ads.AdView;

import ro.garnerio.android.tvrplus.lib.AppHost;
import ro.garnerio.android.tvrplus.lib.MainActivity;
import ro.garnerio.android.tvrplus.lib.R;

/** What the screen tests share: the app from the launcher, the shown screen, taps, frames, GA hits. */
final class Screens {

	static MainActivity launch() throws Exception {
		MainActivity activity = AppHost.launch(AppHost.launcherIntent()).get();
		assertTrue("home shown", AppHost.idleUntil(() -> screen(activity) instanceof HomeFragment && shows(activity, "In direct"), 10000));
		return activity;
	}

	static BaseFragment screen(MainActivity activity) {
		return (BaseFragment) AppHost.screen(activity);
	}

	/** Waits until the shown screen is of this class and shows this text. */
	@SuppressWarnings("unchecked")
	static <T extends BaseFragment> T await(MainActivity activity, Class<T> type, String text) {
		if (!AppHost.idleUntil(() -> type.isInstance(screen(activity)) && shows(activity, text), 10000)) {
			throw new AssertionError(type.getSimpleName() + " showing " + text + ", not " + screen(activity) + " "
					+ AppHost.texts(activity.findViewById(R.id.main_content)));
		}
		return (T) screen(activity);
	}

	static boolean shows(MainActivity activity, String text) {
		return AppHost.texts(activity.findViewById(R.id.main_content)).contains(text);
	}

	/** Runs the main looper for frames that draw the window, as a device does (drawers slide then). */
	static void frames(Activity activity) {
		Canvas canvas = new Canvas(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
		for (int i = 0; i < 40; i++) {
			activity.getWindow().getDecorView().draw(canvas);
			AppHost.idleUntil(() -> false, 20);
		}
	}

	/** The banner placeholder (AdMob stand-in) that the screen's ad container shows, or null. */
	static View ad(BaseFragment screen) {
		ViewGroup box = (ViewGroup) screen.findViewById(R.id.adView);
		return box.isShown() && box.getChildCount() == 1 && box.getChildAt(0) instanceof AdView
				&& AppHost.texts(box).equals(List.of("Ad")) ? box.getChildAt(0) : null;
	}

	/** Taps the shown item of an adapter view that shows this text. */
	static void tap(AdapterView<?> list, String text) {
		for (int i = 0; i < list.getChildCount(); i++) {
			View child = list.getChildAt(i);
			if (AppHost.texts(child).contains(text)) {
				int position = list.getPositionForView(child);
				list.performItemClick(child, position, list.getItemIdAtPosition(position));
				AppHost.idle();
				return;
			}
		}
		throw new AssertionError("no item " + text + " in " + AppHost.texts(list));
	}

	/** The analytics hits logged so far (the stand-in's log, tag EasyTracker). */
	static List<String> hits() {
		List<String> out = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("EasyTracker")) {
			if (item.msg.startsWith("hit ")) {
				out.add(item.msg);
			}
		}
		return out;
	}

	static boolean hit(String... parts) {
		for (String h : hits()) {
			boolean all = true;
			for (String p : parts) {
				all &= h.contains(p);
			}
			if (all) {
				return true;
			}
		}
		return false;
	}
}
