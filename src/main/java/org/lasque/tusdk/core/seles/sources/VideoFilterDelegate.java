package org.lasque.tusdk.core.seles.sources;

// Listener told when a video pipeline switches its filter.

import org.lasque.tusdk.core.seles.tusdk.FilterWrap;

/**
 * Video filter delegate: the engines and editors call it after a filter switch.
 */
public interface VideoFilterDelegate {
	/** The new filter is in place */
	void onFilterChanged(FilterWrap filterWrap);
}
