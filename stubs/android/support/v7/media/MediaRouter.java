// Stand-in for the support library's MediaRouter v7 (android.support.v7.media.MediaRouter) with one
// simulated cast device on this machine. Routes: the default route (this device) and the cast route,
// which supports CATEGORY_REMOTE_PLAYBACK and carries the device for CastDevice.getFromBundle in its
// extras. The cast route is offered while a callback is registered with a selector it matches; a
// callback registered so is told onRouteAdded. selectRoute tells every callback onRouteUnselected for
// the route left and onRouteSelected for the new one. Callbacks run on the main looper.
package android.support.v7.media;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class MediaRouter {
	public static final int CALLBACK_FLAG_REQUEST_DISCOVERY = 1 << 2;

	/** the extras key CastDevice.getFromBundle reads the simulated device's id under */
	private static final String EXTRA_CAST_DEVICE_ID = "castDeviceId";

	private static MediaRouter s_instance;

	private final Handler m_handler = new Handler(Looper.getMainLooper());
	private final Map<Callback, MediaRouteSelector> m_callbacks = new LinkedHashMap<Callback, MediaRouteSelector>();
	private final RouteInfo m_defaultRoute;
	private final RouteInfo m_castRoute;
	private RouteInfo m_selectedRoute;

	private MediaRouter() {
		m_defaultRoute = new RouteInfo("Phone", true, new ArrayList<String>(), new Bundle());
		List<String> castCategories = new ArrayList<String>();
		castCategories.add(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK);
		Bundle castExtras = new Bundle();
		castExtras.putString(EXTRA_CAST_DEVICE_ID, "local-cast-device");
		m_castRoute = new RouteInfo("Cast device (this machine)", false, castCategories, castExtras);
		m_selectedRoute = m_defaultRoute;
	}

	public static MediaRouter getInstance(Context context) {
		if (s_instance == null) {
			s_instance = new MediaRouter();
		}
		return s_instance;
	}

	public void addCallback(MediaRouteSelector selector, final Callback callback, int flags) {
		m_callbacks.put(callback, selector);
		if (m_castRoute.matchesSelector(selector)) {
			m_handler.post(new Runnable() {
				@Override
				public void run() {
					if (m_callbacks.containsKey(callback)) {
						callback.onRouteAdded(MediaRouter.this, m_castRoute);
					}
				}
			});
		}
	}

	public void removeCallback(Callback callback) {
		m_callbacks.remove(callback);
	}

	/**
	 * @return the default route, and the cast route while it is offered
	 */
	public List<RouteInfo> getRoutes() {
		List<RouteInfo> routes = new ArrayList<RouteInfo>();
		routes.add(m_defaultRoute);
		for (MediaRouteSelector selector : m_callbacks.values()) {
			if (m_castRoute.matchesSelector(selector)) {
				routes.add(m_castRoute);
				break;
			}
		}
		return routes;
	}

	public RouteInfo getDefaultRoute() {
		return m_defaultRoute;
	}

	public RouteInfo getSelectedRoute() {
		return m_selectedRoute;
	}

	public void selectRoute(final RouteInfo route) {
		final RouteInfo previous = m_selectedRoute;
		if (route == previous) {
			return;
		}
		m_selectedRoute = route;
		final List<Callback> callbacks = new ArrayList<Callback>(m_callbacks.keySet());
		m_handler.post(new Runnable() {
			@Override
			public void run() {
				for (Callback callback : callbacks) {
					callback.onRouteUnselected(MediaRouter.this, previous);
				}
				for (Callback callback : callbacks) {
					callback.onRouteSelected(MediaRouter.this, route);
				}
			}
		});
	}

	public static final class RouteInfo {
		private final String m_name;
		private final boolean m_isDefault;
		private final List<String> m_controlCategories;
		private final Bundle m_extras;

		private RouteInfo(String name, boolean isDefault, List<String> controlCategories, Bundle extras) {
			m_name = name;
			m_isDefault = isDefault;
			m_controlCategories = controlCategories;
			m_extras = extras;
		}

		public String getName() {
			return m_name;
		}

		public boolean isDefault() {
			return m_isDefault;
		}

		public Bundle getExtras() {
			return m_extras;
		}

		public boolean supportsControlCategory(String category) {
			return m_controlCategories.contains(category);
		}

		public boolean matchesSelector(MediaRouteSelector selector) {
			for (String category : selector.m_controlCategories) {
				if (supportsControlCategory(category)) {
					return true;
				}
			}
			return false;
		}
	}

	public abstract static class Callback {

		public void onRouteSelected(MediaRouter router, RouteInfo route) {
		}

		public void onRouteUnselected(MediaRouter router, RouteInfo route) {
		}

		public void onRouteAdded(MediaRouter router, RouteInfo route) {
		}

		public void onRouteRemoved(MediaRouter router, RouteInfo route) {
		}
	}
}
