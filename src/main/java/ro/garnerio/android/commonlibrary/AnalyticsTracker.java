/*
 * Sends screen views through EasyTracker: a caller builds a TrackerObjKey from a context, sets its
 * key and passes it to the one shared tracker when an activity starts and stops. Activity
 * lifecycle calls are made only when the context is an Activity, but the screen view is sent for
 * any context.
 */
package ro.garnerio.android.commonlibrary;

import android.app.Activity;
import android.content.Context;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

/**
 * Screen tracking through the app's Analytics tracker (EasyTracker): the start of a tracked
 * activity sends its key as a screen view.
 */
public class AnalyticsTracker
{
	private static AnalyticsTracker s_tracker;
	
	public static class TrackerObjKey
	{
		private Context	m_context;
		private String	m_key;
		
		public TrackerObjKey(Context context)
		{
			m_context = context;
		}
		
		public void setKey(String key)
		{
			m_key = key;
		}
	}
	
	/**
	 * Created lazily on first use; synchronized so concurrent first calls get the same instance.
	 */
	public static synchronized AnalyticsTracker getTracker()
	{
		if (s_tracker == null)
			s_tracker = new AnalyticsTracker();
		return s_tracker;
	}
	
	public void trackActivityStart(TrackerObjKey key)
	{
		EasyTracker tracker = EasyTracker.getInstance(key.m_context);
		if (key.m_context instanceof Activity)
			tracker.activityStart((Activity) key.m_context);
		tracker.send(MapBuilder.createAppView().set("&cd", key.m_key).build());
	}
	
	public void trackActivityStop(TrackerObjKey key)
	{
		if (key.m_context instanceof Activity)
			EasyTracker.getInstance(key.m_context).activityStop((Activity) key.m_context);
	}
}
