// Stand-in for the support library's MediaRouter v7 (android.support.v7.app.MediaRouteButton): a plain
// "Cast" label. A click, while the default route is selected, opens a chooser listing the routes the
// router offers for the button's selector, and choosing one selects it; while another route is
// selected, it shows the controller dialog the dialog factory makes.
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class MediaRouteButton extends TextView {
	private MediaRouteSelector m_selector;
	private MediaRouteDialogFactory m_dialogFactory = new MediaRouteDialogFactory();

	public MediaRouteButton(Context context) {
		this(context, null);
	}

	public MediaRouteButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setText("Cast");
		setClickable(true);
	}

	public void setRouteSelector(MediaRouteSelector selector) {
		m_selector = selector;
	}

	public void setDialogFactory(MediaRouteDialogFactory factory) {
		m_dialogFactory = factory;
	}

	@Override
	public boolean performClick() {
		boolean handled = super.performClick();
		if (m_selector != null) {
			final MediaRouter router = MediaRouter.getInstance(getContext().getApplicationContext());
			if (router.getSelectedRoute().isDefault()) {
				showChooser(router);
			} else {
				m_dialogFactory.onCreateControllerDialogFragment().onCreateControllerDialog(getContext(), null).show();
			}
			handled = true;
		}
		return handled;
	}

	private void showChooser(final MediaRouter router) {
		final List<MediaRouter.RouteInfo> routes = new ArrayList<MediaRouter.RouteInfo>();
		for (MediaRouter.RouteInfo route : router.getRoutes()) {
			if (!route.isDefault() && route.matchesSelector(m_selector)) {
				routes.add(route);
			}
		}
		String[] names = new String[routes.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = routes.get(i).getName();
		}
		new AlertDialog.Builder(getContext())
				.setTitle("Cast to")
				.setItems(names, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						router.selectRoute(routes.get(which));
					}
				})
				.show();
	}
}
