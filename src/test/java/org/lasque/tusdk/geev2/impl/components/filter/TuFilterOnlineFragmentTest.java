/*
 * Tests the online filter store fragment against a store server backed by a temporary folder that
 * serves one filter group, id 9. The first test presents the store, downloads the group through
 * its only list button and follows the shared local package's status callbacks until the download
 * reports. It then checks the new option is in the catalogue and uses the same button to receive
 * the group id. The second test calls the download manager directly, once for an id the server
 * lacks and once with no service url. Teardown stops the server and clears the url and SDK
 * validation.
 */
package org.lasque.tusdk.geev2.impl.components.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.File;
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
import org.lasque.tusdk.core.network.TuSdkDownloadItem;
import org.lasque.tusdk.core.network.TuSdkDownloadManger;
import org.lasque.tusdk.core.network.TuSdkStoreServer;
import org.lasque.tusdk.core.secret.SdkValidTestHelper;
import org.lasque.tusdk.core.seles.tusdk.FilterLocalPackage;
import org.lasque.tusdk.core.type.DownloadTaskStatus;
import org.lasque.tusdk.modules.components.TuSdkHelperComponent;
import org.lasque.tusdk.modules.components.filter.TuFilterOnlineFragmentInterface;
import org.robolectric.RobolectricTestRunner;

/** The online filter store against the local stand-in server: list, download into the catalogue, choose. */
@RunWith(RobolectricTestRunner.class)
public class TuFilterOnlineFragmentTest
{
	/**
	 * Each test gets its own store files, removed after the test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private TuSdkStoreServer server;
	private Activity host;

	@Before
	public void setUp() throws Exception
	{
		host = ScreenTestHelper.startSdk();

		// Group 9 holds one filter, code OnlineNoir with id 901, which is also its default filter.
		server = ScreenTestHelper.startStore(folder.getRoot(), "filter", 9,
				"{\"name\": \"lsq_filter_group_online\", \"default_filter_id\": 901, \"filters\": ["
				+ "{\"filter_id\": 901, \"code\": \"OnlineNoir\", \"name\": \"lsq_filter_OnlineNoir\", \"filter_type\": 240}]}");
	}

	@After
	public void tearDown()
	{
		server.stop();
		TuSdkDownloadManger.setServiceUrl(null);
		SdkValidTestHelper.reset();
	}

	/**
	 * The list fills after the store starts; this waits until it holds exactly the one served
	 * group and returns that button. It is called again after the download so the button is read
	 * afresh.
	 */
	private static Button onlyButton(Activity store)
	{
		LinearLayout list = store.findViewById(TuSdkContext.getIDResId("lsq_online_list"));
		ScreenTestHelper.waitFor(() -> list.getChildCount() == 1);
		return (Button) list.getChildAt(0);
	}

	@Test
	public void downloadsAGroupIntoTheCatalogueAndReportsItWhenChosen()
	{
		final List<DownloadTaskStatus> events = new ArrayList<DownloadTaskStatus>();
		FilterLocalPackage.FilterLocalPackageDelegate listener = new FilterLocalPackage.FilterLocalPackageDelegate()
		{
			@Override
			public void onFilterPackageStatusChanged(FilterLocalPackage filterPackage, TuSdkDownloadItem task, DownloadTaskStatus status)
			{
				// The package is shared and may report other tasks, so only task 9 is recorded.
				if (task.id == 9) events.add(status);
			}
		};
		FilterLocalPackage.shared().appenDelegate(listener);
		final List<Long> chosen = new ArrayList<Long>();
		TuFilterOnlineFragment fragment = new TuFilterOnlineFragment();
		fragment.setDelegate(new TuFilterOnlineFragmentInterface.TuFilterOnlineFragmentDelegate()
		{
			@Override
			public void onTuFilterOnlineFragmentSelected(TuFilterOnlineFragmentInterface f, long groupId)
			{
				chosen.add(groupId);
			}
		});
		new TuSdkHelperComponent(host).presentModalNavigationActivity(fragment);
		TuSdkFragmentActivity store = ScreenTestHelper.startPresented(host);

		Button button = onlyButton(store);
		assertEquals(TuSdkContext.getString("lsq_online_download", "lsq_filter_group_online"), button.getText().toString());
		// The group is not in the catalogue before the download.
		assertNull(FilterLocalPackage.shared().getGroup(9));

		ScreenTestHelper.click(button);
		ScreenTestHelper.waitFor(() -> !events.isEmpty());
		// The first status reported for task 9 is downed, with no failure before it.
		assertEquals(DownloadTaskStatus.StatusDowned, events.get(0));
		assertNotNull(FilterLocalPackage.shared().option("OnlineNoir"));
		// The option is tagged with the downloaded group's id, 9.
		assertEquals(9, FilterLocalPackage.shared().option("OnlineNoir").groupId);

		button = onlyButton(store);
		// After download the same button offers to use the group instead of downloading it.
		assertEquals(TuSdkContext.getString("lsq_online_use", "lsq_filter_group_online"), button.getText().toString());
		ScreenTestHelper.click(button);
		// Choosing reports synchronously: the id is there right after the click.
		assertEquals(1, chosen.size());
		assertEquals(9L, (long) chosen.get(0));

		// Removes the group and the listener from the shared package so later tests start with
		// only the shipped catalogue.
		FilterLocalPackage.shared().removeDownloadWithIdt(9);
		FilterLocalPackage.shared().removeDelegate(listener);
	}

	@Test
	public void aPackageTheSourceDoesNotHoldIsNotDownloaded()
	{
		TuSdkDownloadItem item = new TuSdkDownloadItem();
		item.id = 404;
		item.type = TuFilterOnlineFragment.DOWNLOAD_TYPE;
		// An id the server does not hold returns no task and marks the item failed.
		assertNull(TuSdkDownloadManger.download(item));
		assertEquals(DownloadTaskStatus.StatusFailed, item.status);

		TuSdkDownloadManger.setServiceUrl(null);
		assertNull(TuSdkDownloadManger.list(TuFilterOnlineFragment.DOWNLOAD_TYPE));
		// The group file is still on disk, so the null listing comes from the cleared url, not
		// from missing data.
		assertTrue(new File(folder.getRoot(), "filter/9.json").exists());
	}
}
