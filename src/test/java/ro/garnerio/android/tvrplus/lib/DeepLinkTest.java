package ro.garnerio.android.tvrplus.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;

import ro.garnerio.android.player.GarneRioPlayer;
import ro.garnerio.android.tvrplus.lib.screens.DetailsFragment;
import ro.garnerio.android.tvrplus.lib.screens.HomeFragment;
import ro.garnerio.android.tvrplus.lib.screens.WebInfoFragment;

/** Issue 10, job 17: tvrplus:// links at start (issue 9 seam) and while the app runs. */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {

	static final String SERVER = "http://127.0.0.1:" + AppHost.PORT;

	@Before
	@After
	public void newProcess() throws Exception {
		AppHost.newProcess();
	}

	/** A link of the app's scheme: the url in URL-safe Base64, '.' for the padding. */
	static Intent link(String command, String url) {
		String data = Base64.getUrlEncoder().encodeToString(url.getBytes()).replace('=', '.');
		return new Intent(Intent.ACTION_VIEW, Uri.parse("tvrplus://" + command + "/" + data))
				.setClassName("ro.garnerio.android.tvrplus.phone", MainActivity.class.getName());
	}

	/** A view link that starts the app opens the view over Home, not the communication-failure dialog. */
	@Test
	public void viewLinkAtStartOpensView() throws Exception {
		MainActivity activity = AppHost.launch(link("view/6", SERVER + "/details/istoria-in-culori")).get();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() == null);
		assertTrue(AppHost.screen(activity) instanceof DetailsFragment);
		assertTrue(AppHost.idleUntil(() -> AppHost.texts(activity.findViewById(R.id.main_content)).contains("Istoria in culori"), 5000));
		StartupTest.key(activity, KeyEvent.KEYCODE_BACK);
		assertTrue(AppHost.screen(activity) instanceof HomeFragment);
	}

	/** Links while running (onNewIntent): a view opens, a play link starts the player; a malformed one is ignored. */
	@Test
	public void linksWhileRunning() throws Exception {
		ActivityController<MainActivity> controller = AppHost.launch(AppHost.launcherIntent());
		MainActivity activity = controller.get();
		controller.newIntent(link("view/3", SERVER + "/page/about"));
		AppHost.idle();
		assertTrue(AppHost.screen(activity) instanceof WebInfoFragment);

		controller.newIntent(link("view", SERVER + "/page/about"));
		controller.newIntent(link("open", SERVER + "/page/about"));
		AppHost.idle();
		assertTrue(AppHost.screen(activity) instanceof WebInfoFragment);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() == null);

		controller.newIntent(link("play", SERVER + "/play/live/tvr1"));
		ShadowActivity.IntentForResult player = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(GarneRioPlayer.class.getName(), player.intent.getComponent().getClassName());
		assertEquals(SERVER + "/play/live/tvr1", player.intent.getStringExtra("playURL"));
		assertEquals(0, player.intent.getIntExtra("useStationList", -1));
	}
}
