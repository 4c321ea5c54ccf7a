package ro.garnerio.android.tvrplus.lib;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.CookieManager;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.Session;

import ro.garnerio.android.commonlibrary.ITItem;
import ro.garnerio.android.commonlibrary.common.Common;
import server.ContentServer;

/**
 * The host's part of running the app under Robolectric: the stand-in content server, the launcher
 * intent, the main looper run while the app's background requests come back, and what the screen
 * shows. Used by the launcher and by the job tests.
 */
public class AppHost {

	public static final int PORT = 8484;
	private static ContentServer s_server;

	/** Starts the stand-in content server, or reuses the one already listening on its port. */
	public static void startServer() throws IOException {
		if (s_server == null) {
			s_server = ContentServer.start(PORT, new File("stubs/server/data"));
		}
		// Robolectric's MediaPlayer decodes nothing: every data source plays for a minute.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
	}

	/** Stops the server this host started (for the app without its server). */
	public static void stopServer() {
		if (s_server != null) {
			s_server.stop();
			s_server = null;
		}
	}

	/**
	 * The app's static state as a new process has it (Robolectric keeps statics between tests; the
	 * saved preferences stay): the globals, the left menu's items, the cookies, the Facebook session.
	 */
	public static void newProcess() throws Exception {
		for (Class<?> c : new Class<?>[] { TVRPlusGlobal.class, TVRPlusITItem.class, Session.class }) {
			for (Field f : c.getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
					f.setAccessible(true);
					f.set(null, f.getType().isPrimitive() ? Array.get(Array.newInstance(f.getType(), 1), 0) : null);
				}
			}
		}
		Field cookies = Common.class.getDeclaredField("s_cookies");
		cookies.setAccessible(true);
		((CookieManager) cookies.get(null)).getCookieStore().removeAll();
	}

	/** The left menu's titles, in order. */
	public static List<String> menu(MainActivity activity) {
		ListView list = (ListView) activity.findViewById(R.id.left_menu_list);
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			out.add(((ITItem) list.getAdapter().getItem(i)).title);
		}
		return out;
	}

	/** Taps the left menu's row with this title, then runs the main looper. */
	public static void tapMenu(MainActivity activity, String title) {
		ListView list = (ListView) activity.findViewById(R.id.left_menu_list);
		list.getAdapter().getView(menu(activity).indexOf(title), null, list).performClick();
		idle();
	}

	/** The screen shown in the main content frame. */
	public static Fragment screen(Activity activity) {
		return activity.getFragmentManager().findFragmentById(R.id.main_content);
	}

	public static Intent launcherIntent() {
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("ro.garnerio.android.tvrplus.phone", MainActivity.class.getName());
	}

	public static ActivityController<MainActivity> launch(Intent intent) throws IOException {
		startServer();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		idle();
		return controller;
	}

	/** Runs the main looper (and its clock) until the background work posted so far has come back. */
	public static void idle() {
		idleUntil(() -> false, 600);
	}

	/** Runs the main looper until the condition holds, or the time (ms) is up; gives the condition. */
	public static boolean idleUntil(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		do {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.getAsBoolean()) {
				return true;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		} while (System.currentTimeMillis() < end);
		shadowOf(Looper.getMainLooper()).idle();
		return condition.getAsBoolean();
	}

	/** The texts of the shown TextViews (buttons and fields too), in layout order. */
	public static List<String> texts(View root) {
		List<String> out = new ArrayList<String>();
		collect(root, out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		if (!v.isShown()) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}

	public static void screenshot(Activity activity, File file) throws IOException {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
