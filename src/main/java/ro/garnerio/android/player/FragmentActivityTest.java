/*
 * Bare FragmentActivity that only calls the superclass onCreate and sets no layout.
 */
package ro.garnerio.android.player;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

	public class FragmentActivityTest extends FragmentActivity {

		@Override protected void onCreate(Bundle savedInstanceState) { super.onCreate(savedInstanceState); }

	}
