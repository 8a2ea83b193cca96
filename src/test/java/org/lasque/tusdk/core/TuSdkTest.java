/*
 * Runs TuSdk.init in two ways. Left alone, the licence check refuses the key, an error is logged
 * and every gated entry point answers null. Forced to pass, the check lets context, temp path,
 * filter and sticker catalogues, sample thumbnails, album thumbnail cleaning, debug logging and
 * the message hub all work. setUp clears the static instance by reflection so each init starts
 * from scratch, and tearDown resets the forced licence state.
 */
package org.lasque.tusdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.RelativeLayout;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lasque.tusdk.core.activity.ScreenTestHelper;
import org.lasque.tusdk.core.secret.SdkValidTestHelper;
import org.lasque.tusdk.core.seles.tusdk.FilterManager;
import org.lasque.tusdk.core.task.AlbumTaskManager;
import org.lasque.tusdk.core.task.FiltersTaskBase;
import org.lasque.tusdk.core.utils.TLog;
import org.lasque.tusdk.impl.view.widget.TuProgressHub;
import org.lasque.tusdk.modules.components.TuSdkComponent;
import org.lasque.tusdk.modules.view.widget.sticker.StickerLocalPackage;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** The SDK entry: refused key, and every service once behind the licence check. */
@RunWith(RobolectricTestRunner.class)
public class TuSdkTest
{
	/**
	 * The Robolectric application handed to init.
	 */
	private Application app;

	@Before
	public void setUp() throws Exception
	{
		app = RuntimeEnvironment.getApplication();
		// The entry keeps its first instance for good: each test starts from none
		Field instance = TuSdk.class.getDeclaredField("instance");
		instance.setAccessible(true);
		// A static field, so null is given as the target object.
		instance.set(null, null);
	}

	@After
	public void tearDown()
	{
		SdkValidTestHelper.reset();
	}

	@Test
	public void refusedKeyLogsAndGatedCallsAnswerNull()
	{
		ShadowLog.clear();
		// Init still returns an instance when the key is refused; the refusal shows only in the
		// log and in the nulls below.
		assertNotNull(TuSdk.init(app, "any-app-key"));

		boolean logged = false;
		for (ShadowLog.LogItem item : ShadowLog.getLogs())
			logged |= item.type == Log.ERROR && item.msg.contains("app key");
		assertTrue(logged);

		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Declared with its type so that the null argument picks the component overloads.
		TuSdkComponent.TuSdkComponentDelegate delegate = null;
		assertNull(TuSdk.appContext());
		assertNull(TuSdk.getAppTempPath());
		assertNull(TuSdk.filterNames());
		assertNull(TuSdk.filterManager());
		assertNull(TuSdk.getSamplesTask(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), Arrays.asList("Lomo")));
		assertNull(TuSdk.camera(activity, 0, new RelativeLayout(activity)));
		assertNull(TuSdk.albumCommponent(activity, delegate));
		assertNull(TuSdk.avatarCommponent(activity, delegate));
		assertNull(TuSdk.editCommponent(activity, delegate));
	}

	@Test
	public void behindTheCheckInitialisesEveryService() throws Exception
	{
		SdkValidTestHelper.pass();
		TuSdk sdk = TuSdk.init(app, "any-app-key");
		// Init with the check passing returns the same object that shared() gives afterwards.
		assertSame(sdk, TuSdk.shared());

		// context, shipped config, filter catalogue, sticker catalogue
		assertSame(app, TuSdk.appContext().getContext());
		assertTrue(TuSdk.getAppTempPath().isDirectory());
		assertTrue(TuSdk.filterNames().containsAll(Arrays.asList("Lomo", "Noir", "Warm")));
		assertSame(FilterManager.shared(), TuSdk.filterManager());
		assertFalse(StickerLocalPackage.shared().getCategories().isEmpty());
		final List<FilterManager> inited = new ArrayList<FilterManager>();
		// The delegate is called before checkFilterManager returns, since the count is read right
		// after with no wait.
		TuSdk.checkFilterManager(new FilterManager.FilterManagerDelegate()
		{
			@Override
			public void onFilterManagerInited(FilterManager manager)
			{
				inited.add(manager);
			}
		});
		assertEquals(1, inited.size());

		// filter thumbnails of a bitmap, none for an unknown code
		final List<String> rendered = new ArrayList<String>();
		// The unknown code gets no thumbnail, and the known codes come back in the order asked.
		FiltersTaskBase task = TuSdk.getSamplesTask(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), Arrays.asList("Lomo", "NoSuchFilter", "Warm"));
		task.setDelegate(new FiltersTaskBase.FiltersTaskDelegate()
		{
			@Override
			public void onFilterThumbRendered(FiltersTaskBase t, String code, Bitmap thumb)
			{
				rendered.add(code);
			}
		});
		task.start();
		// Rendering finishes in the background; waitFor polls until two thumbnails have arrived.
		ScreenTestHelper.waitFor(() -> rendered.size() == 2);
		assertEquals(Arrays.asList("Lomo", "Warm"), rendered);

		// album thumbnails are cleaned
		File thumb = new File(AlbumTaskManager.shared.getThumbsDir(), "1_1_80.jpg");
		assertTrue(thumb.createNewFile());
		TuSdk.cleanAlbumThumbsTemp();
		assertFalse(thumb.exists());

		// debug lines only while enabled
		ShadowLog.clear();
		TuSdk.enableDebugLog(true);
		// Formatted with its argument, so "shown %d" with 1 is logged as "shown 1" under the tag
		// "TuSdk".
		TLog.d("shown %d", 1);
		TuSdk.enableDebugLog(false);
		TLog.d("hidden");
		// Only the line logged while debug logging was enabled reaches the tag.
		assertEquals(1, ShadowLog.getLogsForTag("TuSdk").size());
		assertEquals("shown 1", ShadowLog.getLogsForTag("TuSdk").get(0).msg);

		// the message hub the editor closes
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		TuProgressHub.status(activity, "working");
		// The hub is shown through the main looper, so the looper is idled before reading the
		// latest dialog.
		ScreenTestHelper.idle();
		Dialog hub = ShadowDialog.getLatestDialog();
		assertTrue(hub.isShowing());
		// messageHub gives the hub that status opened, and dismissRightNow closes it with no
		// idling in between.
		TuSdk.messageHub().dismissRightNow();
		assertFalse(hub.isShowing());
	}
}
