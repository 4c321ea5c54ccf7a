package ro.garnerio.android.player;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import ro.garnerio.android.tvrplus.lib.AppHost;
import ro.garnerio.android.tvrplus.lib.MainActivity;

/** The player as the app starts it (MainActivity.openPlayer's Intent) against the stand-in server. */
abstract class PlayerTestBase {

	static final String SERVER = "http://127.0.0.1:" + AppHost.PORT;
	private MainActivity m_main;

	/** The Intent MainActivity starts when an item with this play URL (a server path) is opened. */
	Intent open(String path) throws Exception {
		if (m_main == null) {
			AppHost.newProcess();
			m_main = AppHost.launch(AppHost.launcherIntent()).get();
		}
		m_main.openPlayerOrNextView(new JSONObject().put("playURL", SERVER + path));
		return shadowOf(m_main).getNextStartedActivity();
	}

	/** Starts the player; its media lasts mediaMillis; runs until it plays (or a dialog or restriction stops it). */
	GarneRioPlayer play(Intent intent, int mediaMillis) {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(mediaMillis, 0));
		ActivityController<GarneRioPlayer> controller = Robolectric.buildActivity(GarneRioPlayer.class, intent).setup();
		PlayerRun.s_started.add(controller);
		GarneRioPlayer player = controller.get();
		PlayerRun.surfaceCreated(player);
		AppHost.idleUntil(() -> player.m_player.isPlaying(), 1500);
		return player;
	}

	/** The close button, then the activity's way out. */
	void close(GarneRioPlayer player) {
		player.findViewById(R.id.button_close).performClick();
		end();
	}

	@After
	public void end() {
		PlayerRun.finishAll();
	}

	/** The message of the dialog the player shows; its OK closes the player (it has no station list). */
	static String dialogMessage(GarneRioPlayer player) {
		AppHost.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 4000);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		String message = shadowOf(dialog).getMessage().toString();
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		AppHost.idle();
		assertTrue(player.isFinishing());
		return message;
	}

	static String source(GarneRioPlayer player) {
		return player.m_player.isPlaying() ? shadowOf(player.m_player).getSourceUri().toString() : null;
	}

	/** Waits until the player plays a URL that starts so. */
	static boolean playsSource(GarneRioPlayer player, String start) {
		return AppHost.idleUntil(() -> source(player) != null && source(player).startsWith(start), 2000);
	}

	/** Waits until the player has reached the position (ms) and plays from there. */
	static boolean playsFrom(GarneRioPlayer player, int millis) {
		return AppHost.idleUntil(() -> player.m_player.isPlaying() && Math.abs(player.m_player.getCurrentPosition() - millis) < 2500, 3000);
	}

	/** Keeps the controls up (so the clock runs) until the condition holds. */
	static boolean withControls(GarneRioPlayer player, BooleanSupplier condition) {
		return AppHost.idleUntil(() -> {
			if (!player.m_isShowingControls) {
				player.showControls();
			}
			return condition.getAsBoolean();
		}, 4000);
	}

	/** Waits until the seek bar knows the duration. */
	static void barReady(GarneRioPlayer player, int mediaMillis) {
		withControls(player, () -> player.m_seekbar.getMax() == mediaMillis);
	}

	/** Waits until the player's clock has caught up with the position; gives the clock (ms). */
	static int clock(GarneRioPlayer player) {
		withControls(player, () -> Math.abs(player.m_currentClockMillis - player.m_player.getCurrentPosition()) < 1500);
		return player.m_currentClockMillis;
	}

	/** A finger on the seek bar at a fraction of its track (action DOWN, MOVE or UP). */
	static void touch(View bar, int action, float fraction) {
		long now = SystemClock.uptimeMillis();
		float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, bar.getHeight() / 2f, 0));
	}

	/** Drags the seek bar to a fraction of its track; gives the position chosen (ms). */
	static int drag(GarneRioPlayer player, float fraction) {
		touch(player.m_seekbar, MotionEvent.ACTION_DOWN, fraction);
		touch(player.m_seekbar, MotionEvent.ACTION_UP, fraction);
		return player.m_seekbar.getProgress();
	}
}
