// Stand-in for the support library's MediaRouter v7 (android.support.v7.app.MediaRouteControllerDialog):
// a plain dialog, the base of the app's own controller dialog (ChromecastDialog).
package android.support.v7.app;

import android.app.Dialog;
import android.content.Context;

public class MediaRouteControllerDialog extends Dialog {

	public MediaRouteControllerDialog(Context context) {
		super(context);
	}
}
