/*
 * Tests the stacked filter bar through Bar, a minimal subclass that only supplies the group table
 * and the list table. bar() builds a fully enabled bar with history, last-filter saving and online
 * groups, attaches it to the host and loads filters. Its delegate records each chosen filter code.
 * cell finds a group-row cell by item type, filter code or group id, and most checks click cells
 * and read the group table's model and open items. The online test starts a store server and walks
 * a download, a restart and a removal back to the seven shipped items.
 */
package org.lasque.tusdk.geev2.impl.components.widget.filter;

// The stacked filter bar through a plain subclass: items, groups, last filter, history, online groups and removal.

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.lang.reflect.Field;
import java.time.Duration;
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
import org.lasque.tusdk.core.seles.tusdk.FilterLocalPackage;
import org.lasque.tusdk.core.seles.tusdk.FilterOption;
import org.lasque.tusdk.geev2.impl.components.filter.TuFilterOnlineFragment;
import org.lasque.tusdk.modules.view.widget.filter.GroupFilterBarInterface;
import org.lasque.tusdk.modules.view.widget.filter.GroupFilterGroupViewBase;
import org.lasque.tusdk.modules.view.widget.filter.GroupFilterItem;
import org.lasque.tusdk.modules.view.widget.filter.GroupFilterItem.GroupFilterItemType;
import org.lasque.tusdk.modules.view.widget.filter.GroupFilterItemViewBase;
import org.lasque.tusdk.modules.view.widget.filter.GroupFilterItemViewInterface.GroupFilterAction;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StackFilterBarBaseTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** The bar as an app extends it: its two table views */
	static class Bar extends StackFilterBarBase
	{
		/**
		 * Group table; cell reads the row of cells from its first child.
		 */
		StackFilterGroupTableView groups;
		StackFilterListTableView list;

		/**
		 * Both tables are created and added as children, groups first, so the bar lays them out.
		 */
		Bar(Context context)
		{
			super(context);
			groups = new StackFilterGroupTableView(context);
			list = new StackFilterListTableView(context);
			addView(groups);
			addView(list);
		}

		@SuppressWarnings("unchecked")
		@Override
		public <T extends StackFilterGroupTableView> T getStackFilterGroupTableView()
		{
			return (T) groups;
		}

		@SuppressWarnings("unchecked")
		@Override
		public <T extends StackFilterListTableView> T getStackFilterListTableView()
		{
			return (T) list;
		}
	}

	private Activity host;
	private final List<String> chosen = new ArrayList<String>();

	@Before
	public void setUp() throws Exception
	{
		host = ScreenTestHelper.startSdk();
	}

	@After
	public void tearDown()
	{
		TuSdkDownloadManger.setServiceUrl(null);
		SdkValidTestHelper.reset();
	}

	/**
	 * Every call makes a new bar; setContentView swaps out any earlier one, which is how a test
	 * checks what a fresh bar restores.
	 */
	private Bar bar()
	{
		Bar bar = new Bar(host);
		bar.setAction(GroupFilterAction.ActionCamera);
		bar.setEnableHistory(true);
		bar.setSaveLastFilter(true);
		bar.setEnableOnlineFilter(true);
		bar.setActivity(host);
		bar.setOnlineFragmentClazz(TuFilterOnlineFragment.class);
		bar.setDelegate(new GroupFilterBarInterface.GroupFilterBarDelegate()
		{
			@Override
			public boolean onGroupFilterSelected(GroupFilterBarInterface b, GroupFilterItemViewBase view, GroupFilterItem item)
			{
				if (item.type == GroupFilterItemType.TypeFilter) chosen.add(item.getFilterCode());
				return true;
			}
		});
		// Attached before loading so the cells can be laid out and clicked.
		host.setContentView(bar);
		bar.loadFilters();
		return bar;
	}

	/** The cell of the group row showing that item type, or that filter code */
	private static GroupFilterItemViewBase cell(Bar bar, Object typeOrCode)
	{
		LinearLayout cells = (LinearLayout) bar.groups.getChildAt(0);
		for (int i = 0; i < cells.getChildCount(); i++)
		{
			GroupFilterItemViewBase cell = (GroupFilterItemViewBase) cells.getChildAt(i);
			GroupFilterItem item = cell.getModel();
			// Types compare by identity, codes by equals and group ids by equals against a Long. A
			// group must therefore be passed as a long such as 1L: an int 1 boxes to Integer,
			// never matches, and ends in the AssertionError.
			if (item.type == typeOrCode || (item.filterOption != null && item.filterOption.code.equals(typeOrCode))
					|| (item.filterGroup != null && typeOrCode.equals(item.filterGroup.groupId))) return cell;
		}
		throw new AssertionError("no cell " + typeOrCode);
	}

	@Test
	public void itemsGroupsAndTheLastFilter()
	{
		Bar bar = bar();
		List<GroupFilterItem> items = bar.groups.getModeList();
		// history, normal, the four shipped groups, online
		assertEquals(7, items.size());
		assertEquals(GroupFilterItemType.TypeHistory, items.get(0).type);
		assertEquals(GroupFilterItemType.TypeFilter, items.get(1).type);
		assertEquals(GroupFilterItemType.TypeOnline, items.get(6).type);

		// Group 1 opens with three filter cells.
		ScreenTestHelper.click(cell(bar, 1L));
		assertEquals(3, bar.groups.getFilterItems().size());
		ScreenTestHelper.click(cell(bar, "Noir"));
		assertEquals("Noir", chosen.get(chosen.size() - 1));
		// the open group closes at a second tap
		ScreenTestHelper.click(cell(bar, 1L));
		assertNull(bar.groups.getFilterItems());

		// a new bar starts on the last filter's group and reports it
		chosen.clear();
		Bar again = bar();
		// The new bar opens the saved filter's group at position 2, after history at 0 and normal
		// at 1, and reports Noir straight away.
		assertEquals(2, again.groups.getSelectedPosition());
		assertEquals("Noir", chosen.get(0));
	}

	@Test
	public void historyPutsTheLatestFirst()
	{
		Bar bar = bar();
		ScreenTestHelper.click(cell(bar, 1L));
		ScreenTestHelper.click(cell(bar, "Lomo"));
		ScreenTestHelper.click(cell(bar, "Noir"));
		// Lomo, Noir, Lomo leaves two distinct codes, with the latest pick, Lomo, first.
		ScreenTestHelper.click(cell(bar, "Lomo"));

		ScreenTestHelper.click(cell(bar, GroupFilterItemType.TypeHistory));
		List<GroupFilterItem> history = bar.groups.getFilterItems();
		assertEquals(2, history.size());
		assertEquals("Lomo", history.get(0).getFilterCode());
		assertEquals("Noir", history.get(1).getFilterCode());
	}

	@Test
	public void historyPastItsLimitIsAListOfItsOwn() throws Exception
	{
		Bar bar = bar();
		ScreenTestHelper.click(cell(bar, 1L));
		GroupFilterItemViewBase view = cell(bar, "Lomo");
		// a 21st code trims the history to 20
		for (int i = 0; i <= 20; i++)
		{
			FilterOption option = new FilterOption();
			option.code = "Code" + i;
			// Selection is called directly with the Lomo cell as the view, so no 21 cells are
			// needed.
			bar.onFilterItemSeleced(GroupFilterItem.createWithFilter(option), view);
		}
		// The private field is read by reflection, and its runtime class after trimming must be
		// ArrayList.
		Field history = StackFilterBarBase.class.getDeclaredField("historyCodes");
		history.setAccessible(true);
		assertEquals(ArrayList.class, history.get(bar).getClass());
	}

	@Test
	public void anOnlineGroupIsDownloadedShownKeptOverARestartAndRemoved() throws Exception
	{
		TuSdkStoreServer server = ScreenTestHelper.startStore(folder.getRoot(), "filter", 8,
				"{\"name\": \"lsq_filter_group_online\", \"default_filter_id\": 801, \"filters\": ["
				+ "{\"filter_id\": 801, \"code\": \"OnlineLomo\", \"name\": \"lsq_filter_OnlineLomo\", \"filter_type\": 32}]}");
		try
		{
			Bar bar = bar();
			// The online cell presents the store activity from the host.
			ScreenTestHelper.click(cell(bar, GroupFilterItemType.TypeOnline));
			TuSdkFragmentActivity store = ScreenTestHelper.startPresented(host);
			final LinearLayout list = store.findViewById(TuSdkContext.getIDResId("lsq_online_list"));
			ScreenTestHelper.waitFor(() -> list.getChildCount() == 1);
			ScreenTestHelper.click(list.getChildAt(0));
			// downloaded: the bar holds the group before the online cell
			ScreenTestHelper.waitFor(() -> bar.groups.getModeList().size() == 8);
			assertEquals(8L, bar.groups.getModeList().get(6).filterGroup.groupId);

			// Waits for the button to turn into the use label before choosing the group.
			ScreenTestHelper.waitFor(() -> ((Button) list.getChildAt(0)).getText().toString().startsWith("Use"));
			ScreenTestHelper.click(list.getChildAt(0));
			assertTrue(store.isFinishing());
			// the bar opens the chosen group a moment after the store closes
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			assertEquals("OnlineLomo", bar.groups.getFilterItems().get(0).getFilterCode());

			// the SDK started again still holds the downloaded group
			ScreenTestHelper.startSdk();
			assertNotNull(FilterLocalPackage.shared().getGroup(8));

			// a long press shows the remove button of the downloaded group only
			cell(bar, 8L).performLongClick();
			ScreenTestHelper.idle();
			// A shipped group shows no remove button after the long press.
			assertEquals(View.GONE, ((GroupFilterGroupViewBase) cell(bar, 1L)).getRemoveButton().getVisibility());
			FilterLocalPackage.shared().removeDownloadWithIdt(1);
			// Removing shipped group 1 as a download leaves it in the catalogue.
			assertNotNull(FilterLocalPackage.shared().getGroup(1));
			GroupFilterGroupViewBase group = (GroupFilterGroupViewBase) cell(bar, 8L);
			assertEquals(View.VISIBLE, group.getRemoveButton().getVisibility());
			ScreenTestHelper.click(group.getRemoveButton());
			assertNull(FilterLocalPackage.shared().getGroup(8));
			// Removing the downloaded group also drops its cell, back to seven items.
			assertEquals(7, bar.groups.getModeList().size());
			ScreenTestHelper.startSdk();
			// The removal persists, so a restarted SDK does not load group 8 again.
			assertNull(FilterLocalPackage.shared().getGroup(8));
		}
		finally
		{
			// The server is started in this test rather than in setUp, so it is stopped here even
			// when an assertion fails.
			server.stop();
		}
	}
}
