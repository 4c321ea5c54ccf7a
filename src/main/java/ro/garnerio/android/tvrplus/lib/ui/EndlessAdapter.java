package ro.garnerio.android.tvrplus.lib.ui;

import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

/**
 * Shows a wrapped adapter plus, while appending, one pending row at the end. The first time the
 * pending row is shown it asks for more: cacheInBackground on a background thread, then
 * appendCachedData and onDataReady on the main thread; or, with setRunInBackground(false),
 * cacheInBackground at once and onDataReady whenever the subclass has its data. The result of
 * cacheInBackground says whether to keep appending. Observers are this adapter's own.
 */
public abstract class EndlessAdapter extends BaseAdapter {
	private final ListAdapter m_wrapped;
	private View m_pendingView;
	private boolean m_keepOnAppending = true;
	private boolean m_runInBackground = true;

	public EndlessAdapter(ListAdapter wrapped) {
		m_wrapped = wrapped;
	}

	/** Fetches the next data; true if more may follow. */
	protected abstract boolean cacheInBackground();

	/** Moves the fetched data into the wrapped adapter (main thread). */
	protected abstract void appendCachedData();

	/** The view shown in the pending row. */
	protected abstract View getPendingView(ViewGroup parent);

	protected ListAdapter getWrappedAdapter() {
		return m_wrapped;
	}

	public void setRunInBackground(boolean runInBackground) {
		m_runInBackground = runInBackground;
	}

	public void restartAppending() {
		m_keepOnAppending = true;
	}

	public void stopAppending() {
		m_keepOnAppending = false;
	}

	/** The pending request is over: the next pending row asks again. */
	public void onDataReady() {
		m_pendingView = null;
		notifyDataSetChanged();
	}

	private boolean isPending(int position) {
		return position >= m_wrapped.getCount();
	}

	@Override
	public int getCount() {
		return m_wrapped.getCount() + (m_keepOnAppending ? 1 : 0);
	}

	@Override
	public Object getItem(int position) {
		return isPending(position) ? null : m_wrapped.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return isPending(position) ? -1 : m_wrapped.getItemId(position);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return !isPending(position) && m_wrapped.isEnabled(position);
	}

	@Override
	public int getViewTypeCount() {
		return m_wrapped.getViewTypeCount();
	}

	@Override
	public int getItemViewType(int position) {
		return isPending(position) ? IGNORE_ITEM_VIEW_TYPE : m_wrapped.getItemViewType(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (!isPending(position)) return m_wrapped.getView(position, convertView, parent);

		if (m_pendingView == null) {
			m_pendingView = getPendingView(parent);
			if (m_runInBackground) {
				new AsyncTask<Void, Void, Boolean>() {
					@Override
					protected Boolean doInBackground(Void... params) {
						return cacheInBackground();
					}

					@Override
					protected void onPostExecute(Boolean keepOnAppending) {
						m_keepOnAppending = keepOnAppending;
						appendCachedData();
						onDataReady();
					}
				}.execute();
			} else {
				m_keepOnAppending = cacheInBackground();
			}
		}
		return m_pendingView;
	}
}
