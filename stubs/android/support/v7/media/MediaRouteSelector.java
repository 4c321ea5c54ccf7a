// Stand-in for the support library's MediaRouter v7 (android.support.v7.media.MediaRouteSelector): the
// control categories a route must support.
package android.support.v7.media;

import java.util.ArrayList;
import java.util.List;

public final class MediaRouteSelector {
	final List<String> m_controlCategories;

	private MediaRouteSelector(List<String> controlCategories) {
		m_controlCategories = controlCategories;
	}

	public static final class Builder {
		private final List<String> m_controlCategories = new ArrayList<String>();

		/**
		 * A null category is stored here, unlike the support library, which throws
		 * IllegalArgumentException.
		 */
		public Builder addControlCategory(String category) {
			if (!m_controlCategories.contains(category)) {
				m_controlCategories.add(category);
			}
			return this;
		}

		public MediaRouteSelector build() {
			return new MediaRouteSelector(new ArrayList<String>(m_controlCategories));
		}
	}
}
