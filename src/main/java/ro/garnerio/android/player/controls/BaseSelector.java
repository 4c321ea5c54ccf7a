/*
 * Abstract base for the player's selector panels, holding a weak reference to the player and the
 * JSON items being shown. Subclasses inflate a layout, attach it to a parent under the button bar,
 * take data and refresh for an index. The shared touch listener cancels the player's pending
 * control hiding on touch down and schedules it again on up or cancel.
 */
package ro.garnerio.android.player.controls;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;

import org.json.JSONArray;

import ro.garnerio.android.player.GarneRioPlayer;

public abstract class BaseSelector {

    protected WeakReference<GarneRioPlayer> m_mdPlayer;
    protected JSONArray m_items;

    public abstract void inflateLayout(LayoutInflater inflater);
    public abstract View getLayout();
    public abstract void setData(JSONArray data);
    public abstract void updateView(int index);
    public abstract void addToLayout(RelativeLayout parent, View buttonBar, View header);

    final ControlHidingListener mControlHidingListener = new ControlHidingListener();

	private class ControlHidingListener implements View.OnTouchListener {

		@Override
		public boolean onTouch(View arg0, MotionEvent ev) {
			GarneRioPlayer pp = m_mdPlayer.get();
			if (pp != null) {
				switch (ev.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					pp.clearScheduledHideControls();
					break;
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
					pp.scheduleHideControls();
					break;
				}
			}
			// Returning false leaves the event to the view's own click, scroll and focus handling.
			return false;
		}
	}
}
