/*
 * Tests the online sticker store fragment against a store server backed by a temporary folder that
 * serves one group, id 31, in category 3, holding a single sticker. The test presents the store
 * from a plain activity, downloads the group with its one button, and waits for the list to show
 * the group's sticker. Tapping the sticker hands the delegate its ids. Restarting the SDK then
 * checks the download was stored and reloaded. Teardown stops the server and clears the service
 * url and SDK validation.
 */
package org.lasque.tusdk.geev2.impl.components.sticker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.lasque.tusdk.core.TuSdkContext;
import org.lasque.tusdk.core.activity.ScreenTestHelper;
import org.lasque.tusdk.core.activity.TuSdkFragmentActivity;
import org.lasque.tusdk.core.network.TuSdkDownloadManger;
import org.lasque.tusdk.core.network.TuSdkStoreServer;
import org.lasque.tusdk.core.secret.SdkValidTestHelper;
import org.lasque.tusdk.modules.components.TuSdkHelperComponent;
import org.lasque.tusdk.modules.view.widget.sticker.StickerData;
import org.lasque.tusdk.modules.view.widget.sticker.StickerLocalPackage;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The online sticker store against the local stand-in server: list, download into the catalogue, choose a sticker. */
@RunWith(RobolectricTestRunner.class)
public class TuStickerOnlineFragmentTest
{
	/**
	 * Each test gets its own store files, removed after the test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private TuSdkStoreServer server;

	@Before
	public void setUp() throws Exception
	{
		ScreenTestHelper.startSdk();

		// Group 31 in category 3 holds sticker 311, named heart, 32 by 32, with the image
		// heart.png.
		server = ScreenTestHelper.startStore(folder.getRoot(), "sticker", 31,
				"{\"name\": \"hearts\", \"category_id\": 3, \"stickers\": [{\"sticker_id\": 311, \"name\": \"heart\", "
				+ "\"sticker_image_name\": \"heart.png\", \"width\": 32, \"height\": 32}]}");
	}

	@After
	public void tearDown()
	{
		server.stop();
		TuSdkDownloadManger.setServiceUrl(null);
		SdkValidTestHelper.reset();
	}

	@Test
	public void downloadsAGroupKeptOverARestartAndReportsTheChosenSticker() throws Exception
	{
		final List<StickerData> chosen = new ArrayList<StickerData>();
		TuStickerOnlineFragment fragment = new TuStickerOnlineFragment();
		fragment.setDelegate(new TuStickerOnlineFragment.TuStickerOnlineFragmentDelegate()
		{
			@Override
			public void onTuStickerOnlineFragmentSelected(TuStickerOnlineFragment f, StickerData data)
			{
				chosen.add(data);
			}
		});
		// A plain activity is enough as host; the store runs in its own presented activity.
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		new TuSdkHelperComponent(host).presentModalNavigationActivity(fragment);
		TuSdkFragmentActivity store = ScreenTestHelper.startPresented(host);

		final LinearLayout list = store.findViewById(TuSdkContext.getIDResId("lsq_online_list"));
		ScreenTestHelper.waitFor(() -> list.getChildCount() == 1);
		assertEquals(TuSdkContext.getString("lsq_online_download", "hearts"), ((Button) list.getChildAt(0)).getText().toString());
		ScreenTestHelper.click(list.getChildAt(0));
		// After the download the same list shows the group's stickers; the wait ends when its
		// single button is labelled heart.
		ScreenTestHelper.waitFor(() -> list.getChildCount() == 1 && "heart".contentEquals(((Button) list.getChildAt(0)).getText()));
		assertNotNull(StickerLocalPackage.shared().getCategory(3));

		ScreenTestHelper.click(list.getChildAt(0));
		assertEquals(1, chosen.size());
		// The chosen sticker carries its own id, the group id 31 and the category id 3.
		assertEquals(311, chosen.get(0).id);
		assertEquals(31, chosen.get(0).groupId);
		assertEquals(3, chosen.get(0).categoryId);

		// the SDK started again still holds the downloaded group
		ScreenTestHelper.startSdk();
		// The sticker is read again from the reloaded category, so its data came from what the
		// download stored.
		assertEquals(311, StickerLocalPackage.shared().getCategory(3).datas.get(0).stickers.get(0).id);
	}
}
