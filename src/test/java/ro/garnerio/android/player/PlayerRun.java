package ro.garnerio.android.player;

import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import android.content.Intent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import ro.garnerio.android.commonlibrary.common.Common;
import ro.garnerio.android.tvrplus.lib.AppHost;

/**
 * The player started as its callers start it (MainActivity.openPlayer's extras, plus those another
 * caller adds), against the stand-in server; the SurfaceView's surface is created as a device would
 * once it is shown (Robolectric never creates it).
 */
class PlayerRun {

	static final String SERVER = "http://127.0.0.1:" + AppHost.PORT;
	static final List<ActivityController<GarneRioPlayer>> s_started = new ArrayList<ActivityController<GarneRioPlayer>>();

	static String get(String path) throws Exception {
		AppHost.startServer();
		return Common.stringWithContentsOfURL(SERVER + path);
	}

	/** MainActivity.openPlayer's Intent; stationLists (JSON text) as another caller would add it */
	static Intent intent(String playPath, int useStationList, String stationLists) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GarneRioPlayer.class);
		intent.putExtra("playURL", SERVER + playPath);
		intent.putExtra("publisher", 41);
		intent.putExtra("deviceID", "player-test");
		intent.putExtra("shouldResumeURL", SERVER + "/resume");
		intent.putExtra("useStationList", useStationList);
		intent.putExtra("runningApplication", "tvrPlus");
		intent.putExtra("enableWideScreenSwitch", true);
		if (stationLists != null) {
			intent.putExtra("stationLists", stationLists);
		}
		return intent;
	}

	static GarneRioPlayer start(Intent intent) throws Exception {
		AppHost.startServer();
		ActivityController<GarneRioPlayer> controller = Robolectric.buildActivity(GarneRioPlayer.class, intent).setup();
		s_started.add(controller);
		surfaceCreated(controller.get());
		AppHost.idle();
		return controller.get();
	}

	static ActivityController<GarneRioPlayer> controller(GarneRioPlayer player) {
		for (ActivityController<GarneRioPlayer> controller : s_started) {
			if (controller.get() == player) {
				return controller;
			}
		}
		return null;
	}

	static void surfaceCreated(GarneRioPlayer player) {
		SurfaceView surface = (SurfaceView) player.findViewById(R.id.surface);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
			callback.surfaceCreated(holder);
		}
	}

	static ShadowMediaPlayer media(GarneRioPlayer player) {
		return shadowOf(player.m_player);
	}

	/** seeks near the end of the 60 s every source plays here, and lets it end */
	static void playToTheEnd(GarneRioPlayer player) {
		player.m_player.seekTo(59500);
	}

	/** whether the local player plays the given URL path of the server */
	static boolean plays(GarneRioPlayer player, String path) {
		ShadowMediaPlayer media = media(player);
		return DataSource.toDataSource(SERVER + path).equals(media.getDataSource())
				&& media.getState() == ShadowMediaPlayer.State.STARTED;
	}

	/** ends the players the tests started: the cast manager and the audio player keep static state */
	static void finishAll() {
		for (ActivityController<GarneRioPlayer> controller : s_started) {
			if (!controller.get().isDestroyed()) {
				controller.pause().stop().destroy();
			}
		}
		s_started.clear();
		AppHost.idle();
	}
}
