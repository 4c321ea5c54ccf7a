/*
 * Launches MainActivity through AppHost with the launcher intent and lets the looper run for three
 * seconds so the start-up requests come back. It then prints the left menu's titles and the main
 * content's shown texts to standard output, and writes PNG screenshots of the home screen and of
 * the opened left drawer under target/screenshots.
 */
package ro.garnerio.android.tvrplus.lib;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.widget.ListView;

/**
 * Starts the app under Robolectric, its host here, as the launcher would (README: "Start the app").
 * Not one of the tests: the default test command leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

	@Test
	public void start() throws Exception {
		MainActivity activity = AppHost.launch(AppHost.launcherIntent()).get();
		// The condition never holds, so the looper runs for the full 3000 ms.
		AppHost.idleUntil(() -> false, 3000);
		ListView menu = (ListView) activity.findViewById(R.id.left_menu_list);
		System.out.println("== left menu");
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			System.out.println("  " + ((ro.garnerio.android.commonlibrary.ITItem) menu.getAdapter().getItem(i)).title);
		}
		System.out.println("== screen");
		for (String text : AppHost.texts(activity.findViewById(R.id.main_content))) {
			System.out.println("  " + text);
		}
		File shot = new File("target/screenshots/home.png");
		AppHost.screenshot(activity, shot);
		((DrawerLayout) activity.findViewById(R.id.root_view)).openDrawer(Gravity.LEFT);
		// Half a second of looper time lets the drawer's opening move before the second screenshot
		// is drawn.
		AppHost.idleUntil(() -> false, 500);
		AppHost.screenshot(activity, new File("target/screenshots/menu.png"));
		System.out.println("== screenshots: " + shot.getParent());
	}
}
