/*
 * Checks TuSdkContext's name lookups against the app's resources: known layout, id, string and
 * drawable names resolve, and unknown ones give 0 or null instead of throwing.
 */
package org.lasque.tusdk.core;
// Resources looked up by name through the app's compiled resource table, as every screen does.

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.drawable.Drawable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TuSdkContextTest {
	@Before
	public void setUp() {
		// Initialises the context with the Robolectric application, whose resource table the names
		// are looked up in.
		TuSdkContext.init(RuntimeEnvironment.getApplication());
	}

	@Test
	public void namesResolveToTheAppsResources() {
		assertNotEquals(0, TuSdkContext.getLayoutResId("tusdk_impl_component_camera_fragment"));
		assertNotEquals(0, TuSdkContext.getIDResId("lsq_cameraView"));
		assertNotNull(TuSdkContext.getString("lsq_carema_image_process_completed"));

		// Drawables come with their bounds set, ready for setCompoundDrawables.
		Drawable drawable = TuSdkContext.getDrawable("lsq_style_default_camera_flash_on");
		assertEquals(drawable.getIntrinsicWidth(), drawable.getBounds().width());
	}

	@Test
	public void unknownNamesGiveZeroOrNull() {
		// None of these throw: int lookups give 0 and object lookups give null, for layouts,
		// strings, drawables and colours alike.
		assertEquals(0, TuSdkContext.getLayoutResId("lsq_no_such_layout"));
		assertNull(TuSdkContext.getString("lsq_no_such_string"));
		assertNull(TuSdkContext.getDrawable("lsq_no_such_drawable"));
		assertEquals(0, TuSdkContext.getColor("lsq_no_such_color"));
	}
}
