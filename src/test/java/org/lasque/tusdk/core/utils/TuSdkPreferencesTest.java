/*
 * Round-trips values through TuSdkContext.sharedPreferences after init on the Robolectric
 * application: a string, a null that clears it, and a list saved as an object.
 */
package org.lasque.tusdk.core.utils;
// The filter bar's last-filter and history caches kept through TuSdkContext.sharedPreferences().

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import org.lasque.tusdk.core.TuSdkContext;

@RunWith(RobolectricTestRunner.class)
public class TuSdkPreferencesTest {
	@Test
	public void stringsAndListsRoundTripAndNullClears() {
		TuSdkContext.init(RuntimeEnvironment.getApplication());
		TuSdkPreferences preferences = TuSdkContext.sharedPreferences();

		preferences.saveSharedCache("lsq_lastfilter_edit", "Lomo");
		// Read back through a new sharedPreferences() call. Saving null afterwards makes the load
		// give null.
		assertEquals("Lomo", TuSdkContext.sharedPreferences().loadSharedCache("lsq_lastfilter_edit"));
		preferences.saveSharedCache("lsq_lastfilter_edit", null);
		assertNull(preferences.loadSharedCache("lsq_lastfilter_edit"));

		// The history is trimmed with subList, which is no Serializable list of its own.
		List<String> history = new ArrayList<String>(Arrays.asList("a", "b", "c")).subList(0, 2);
		// The subList view must save and load back as a list equal to [a, b]. A key that was never
		// saved loads null.
		preferences.saveSharedCacheObject("lsq_filter_history_edit", history);
		assertEquals(Arrays.asList("a", "b"), preferences.loadSharedCacheObject("lsq_filter_history_edit"));
		assertNull(preferences.loadSharedCacheObject("lsq_filter_history_none"));
	}
}
