package ro.garnerio.android.tvrplus.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import ro.garnerio.android.tvrplus.lib.screens.HomeFragment;
import ro.garnerio.android.tvrplus.lib.screens.LiveFragment;
import ro.garnerio.android.tvrplus.lib.screens.LoginFragment;
import ro.garnerio.android.tvrplus.lib.screens.RegisterFragment;

/** Issue 10, jobs 1-3: start-up, the update gate, the left menu's navigation and keys. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {

	@Before
	@After // the next test class finds no state of these
	public void newProcess() throws Exception {
		AppHost.newProcess();
	}

	static void key(MainActivity activity, int code) {
		activity.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
		AppHost.idle();
	}

	static String message() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** Job 1: the configuration read from the server, the left menu built from it, Home shown. */
	@Test
	public void startBuildsMenuAndShowsHome() throws Exception {
		MainActivity activity = AppHost.launch(AppHost.launcherIntent()).get();
		assertEquals("Acasa", AppHost.menu(activity).get(0));
		assertTrue(AppHost.menu(activity).containsAll(java.util.Arrays.asList("Live", "Emisiuni", "Autentificare", "Cont nou")));
		assertEquals(View.GONE, activity.findViewById(R.id.email_label).getVisibility());
		assertTrue(AppHost.screen(activity) instanceof HomeFragment);
		assertTrue(AppHost.idleUntil(() -> AppHost.texts(activity.findViewById(R.id.main_content)).contains("Ultimele episoade"), 5000));
	}

	/** Job 1 with the server down: the error dialog; Back finishes, Reload succeeds once the server is up. */
	@Test
	public void serverDownOffersBackAndReload() throws Exception {
		AppHost.stopServer();
		MainActivity first = Robolectric.buildActivity(MainActivity.class, AppHost.launcherIntent()).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Comunicarea cu serverul a esuat.", message());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		AppHost.idle();
		assertTrue(first.isFinishing());

		MainActivity second = Robolectric.buildActivity(MainActivity.class, AppHost.launcherIntent()).setup().get();
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(again != dialog && AppHost.menu(second).isEmpty());
		AppHost.startServer();
		again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.idle();
		assertFalse(second.isFinishing());
		assertTrue(AppHost.menu(second).contains("Autentificare"));
		assertTrue(AppHost.screen(second) instanceof HomeFragment);
	}

	/** Job 2: a version below the server's minimum opens the update screen; its button views updateUrl. */
	@Test
	public void oldVersionOpensUpdateScreen() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 0;
		MainActivity main = AppHost.launch(AppHost.launcherIntent()).get();
		assertTrue(main.isFinishing());
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(UpdateActivity.class.getName(), next.getComponent().getClassName());

		UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class, next).setup().get();
		assertEquals("A aparut o versiune noua a aplicatiei. Actualizati pentru a continua.",
				((TextView) update.findViewById(R.id.update_message)).getText().toString());
		update.findViewById(R.id.update_button).performClick();
		Intent view = shadowOf(update).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://127.0.0.1:" + AppHost.PORT + "/update", view.getDataString());

		// no app can view it: the error dialog
		shadowOf(app).checkActivities(true);
		update.findViewById(R.id.update_button).performClick();
		assertEquals("Comunicarea cu serverul a esuat.", message());
	}

	/** Job 3: each menu item keeps its own back stack, BACK pops it, the exit dialog at the root. */
	@Test
	public void menuItemsKeepTheirOwnBackStacks() throws Exception {
		MainActivity activity = AppHost.launch(AppHost.launcherIntent()).get();
		AppHost.tapMenu(activity, "Autentificare");
		assertTrue(AppHost.screen(activity) instanceof LoginFragment);
		activity.findViewById(R.id.register_button).performClick();
		AppHost.idle();
		assertTrue(AppHost.screen(activity) instanceof RegisterFragment);
		AppHost.tapMenu(activity, "Live");
		assertTrue(AppHost.screen(activity) instanceof LiveFragment);
		AppHost.tapMenu(activity, "Autentificare");
		assertTrue(AppHost.screen(activity) instanceof RegisterFragment);

		key(activity, KeyEvent.KEYCODE_BACK);
		assertTrue(AppHost.screen(activity) instanceof LoginFragment);
		key(activity, KeyEvent.KEYCODE_BACK);
		assertEquals("Doriti sa inchideti aplicatia?", message());
		assertFalse(activity.isFinishing());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.idle();
		assertTrue(activity.isFinishing());
	}

	/** Job 3: MENU opens and closes the drawer; BACK at a root closes an open drawer first. */
	@Test
	public void menuKeyTogglesDrawer() throws Exception {
		MainActivity activity = AppHost.launch(AppHost.launcherIntent()).get();
		DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.root_view);
		// no frames are drawn here: computeScroll moves the drawer as each frame would
		BooleanSupplier open = () -> { drawer.computeScroll(); return drawer.isDrawerOpen(Gravity.LEFT); };
		key(activity, KeyEvent.KEYCODE_MENU);
		assertTrue(AppHost.idleUntil(open, 3000));
		key(activity, KeyEvent.KEYCODE_MENU);
		assertTrue(AppHost.idleUntil(() -> !open.getAsBoolean(), 3000));
		key(activity, KeyEvent.KEYCODE_MENU);
		assertTrue(AppHost.idleUntil(open, 3000));
		key(activity, KeyEvent.KEYCODE_BACK);
		assertTrue(AppHost.idleUntil(() -> !open.getAsBoolean(), 3000));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() == null);
	}
}
