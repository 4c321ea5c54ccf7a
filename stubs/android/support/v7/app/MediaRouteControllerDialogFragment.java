// Stand-in for the support library's MediaRouter v7 (android.support.v7.app.MediaRouteControllerDialogFragment):
// a plain maker of the controller dialog that MediaRouteButton shows (not a fragment here).
package android.support.v7.app;

import android.content.Context;
import android.os.Bundle;

public class MediaRouteControllerDialogFragment {

	public MediaRouteControllerDialog onCreateControllerDialog(Context context, Bundle savedInstanceState) {
		return new MediaRouteControllerDialog(context);
	}
}
