// Stand-in for the support library's MediaRouter v7 (android.support.v7.app.MediaRouteDialogFactory):
// gives MediaRouteButton the maker of its controller dialog.
package android.support.v7.app;

public class MediaRouteDialogFactory {

	public MediaRouteControllerDialogFragment onCreateControllerDialogFragment() {
		return new MediaRouteControllerDialogFragment();
	}
}
