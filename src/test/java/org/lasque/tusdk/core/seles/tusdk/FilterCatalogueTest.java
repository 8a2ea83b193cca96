/*
 * Loads the SDK's bundled configs JSON from assets and checks the filter and sticker catalogues
 * built from it. It covers look-ups by code and group, FilterManager's kinds of code, the
 * thumbnail task, FilterOption's type table, parameters passed through FilterWrap, and the sticker
 * indices. Expected counts and codes come from that config file, so editing it changes these
 * tests. SdkValid is opened before each test and closed after it because its state is static.
 */
package org.lasque.tusdk.core.seles.tusdk;

// The filter catalogue read from the shipped config: look-up by code, groups, kinds of filter.

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lasque.tusdk.core.TuSdkBundle;
import org.lasque.tusdk.core.TuSdkConfigs;
import org.lasque.tusdk.core.TuSdkContext;
import org.lasque.tusdk.core.filters.color.TuSdkGPUColorLomoFilter;
import org.lasque.tusdk.core.filters.color.TuSdkGPUColorLookupFilter;
import org.lasque.tusdk.core.filters.color.TuSdkGPUColorNoirFilter;
import org.lasque.tusdk.core.filters.light.TuSdkLightGlareFilter;
import org.lasque.tusdk.core.filters.skin.TuSdkSkinWhiteningFilter;
import org.lasque.tusdk.core.gpuimage.extend.FilterParameter;
import org.lasque.tusdk.core.secret.SdkValidTestHelper;
import org.lasque.tusdk.core.task.FiltersTaskBase;
import org.lasque.tusdk.core.seles.tusdk.filters.TuSDKNormalFilter;
import org.lasque.tusdk.core.utils.json.JsonWrapper;
import org.lasque.tusdk.modules.view.widget.sticker.StickerCategory;
import org.lasque.tusdk.modules.view.widget.sticker.StickerData;
import org.lasque.tusdk.modules.view.widget.sticker.StickerGroup;
import org.lasque.tusdk.modules.view.widget.sticker.StickerLocalPackage;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FilterCatalogueTest
{
	@Before
	public void setUp()
	{
		// Opened first so every init below runs in the passed state.
		SdkValidTestHelper.pass();
		TuSdkContext.init(RuntimeEnvironment.getApplication());
		// Deserialised once from the bundle and shared by FilterManager and StickerLocalPackage.
		TuSdkConfigs configs = JsonWrapper.deserialize(TuSdkContext.getAssetsText(TuSdkBundle.sdkBundleOther("lsq_tusdk_configs.json")), TuSdkConfigs.class);
		FilterManager.init(configs, true);
		StickerLocalPackage.init(configs);
	}

	@After
	public void tearDown()
	{
		SdkValidTestHelper.reset();
	}

	@Test
	public void filterLocalPackageLooksFiltersUpByCode()
	{
		FilterLocalPackage filters = FilterLocalPackage.shared();
		// The config has four groups, and Warm belongs to group 2.
		assertEquals(4, filters.getGroups().size());
		assertEquals(2, filters.option("Warm").groupId);
		assertEquals("Noir", filters.getFilterWrap("Noir").getCode());

		// Unknown codes are skipped and the rest keep the requested order: three codes go in, Noir
		// and Lomo come out.
		List<FilterOption> found = filters.getFilters(Arrays.asList("Noir", "NoSuchFilter", "Lomo"));
		assertEquals(2, found.size());
		assertEquals("Noir", found.get(0).code);
		assertEquals("Lomo", found.get(1).code);

		// Groups keep config order. The first has three filters, and its name key is looked up by
		// its id.
		FilterGroup live = filters.getGroups().get(0);
		assertEquals(3, filters.getGroupFilters(live).size());
		assertEquals("lsq_filter_group_live", filters.getGroupNameKey(live.groupId));
	}

	@Test
	public void unknownCodeHasNoFilterAndNullCodeIsNormal()
	{
		FilterLocalPackage filters = FilterLocalPackage.shared();
		// Unknown and null codes have no option. getFilterWrap gives null for an unknown code but
		// falls back to Normal for null. getGroupTypeByCode answers -1 for an unknown code.
		assertNull(filters.option("NoSuchFilter"));
		assertNull(filters.getFilterWrap("NoSuchFilter"));
		assertNull(filters.option(null));
		assertEquals("Normal", filters.getFilterWrap(null).getCode());
		assertEquals(-1, FilterManager.shared().getGroupTypeByCode("NoSuchFilter"));
	}

	@Test
	public void groupDefaultFilterIsTheNamedOneElseTheFirst()
	{
		FilterLocalPackage filters = FilterLocalPackage.shared();
		// The first group names Noir as its default.
		assertEquals("Noir", filters.getGroupDefaultFilterCode(filters.getGroups().get(0)));

		FilterGroup group = new FilterGroup();
		// Id 999 matches no filter in the group, so the first filter, Lomo, is the default. An
		// empty group has no default.
		group.defaultFilterId = 999;
		group.filters = new ArrayList<FilterOption>(filters.getFilters(Arrays.asList("Lomo", "Noir")));
		assertEquals("Lomo", filters.getGroupDefaultFilterCode(group));
		group.filters.clear();
		assertNull(filters.getGroupDefaultFilterCode(group));
	}

	@Test
	public void filterManagerTellsTheKindOfFilter()
	{
		FilterManager manager = FilterManager.shared();
		// isNormalFilter accepts lower-case normal, although the catalogue's code is Normal.
		assertTrue(manager.isNormalFilter("normal"));
		assertTrue(!manager.isNormalFilter("Noir"));
		assertEquals(FilterGroup.TYPE_LIVE, manager.getGroupTypeByCode("Noir"));
		assertTrue(manager.isSceneEffectFilter("SceneNoir"));
		assertTrue(manager.isParticleEffectFilter("ParticleGlare"));
		assertTrue(!manager.isSceneEffectFilter("ParticleGlare"));
		// The full list of codes in exactly this order, Normal first.
		assertEquals(Arrays.asList("Normal", "Lomo", "Noir", "Whitening", "Warm", "Glare", "SceneNoir", "ParticleGlare"), manager.getFilterNames());

		final List<FilterManager> inited = new ArrayList<FilterManager>();
		// The manager is already initialised, so the delegate is called before checkFilterManager
		// returns, with no looper step needed.
		manager.checkFilterManager(new FilterManager.FilterManagerDelegate()
		{
			@Override
			public void onFilterManagerInited(FilterManager m)
			{
				inited.add(m);
			}
		});
		assertEquals(1, inited.size());
	}

	@Test
	public void samplesTaskRendersAThumbnailPerCode()
	{
		final Map<String, Bitmap> thumbs = new HashMap<String, Bitmap>();
		// From an 8×6 source, each requested code gets a thumbnail of the same size through the
		// delegate.
		FiltersTaskBase task = FilterManager.shared().getSamplesTask(Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888), Arrays.asList("Noir", "Warm"));
		task.setDelegate(new FiltersTaskBase.FiltersTaskDelegate()
		{
			@Override
			public void onFilterThumbRendered(FiltersTaskBase t, String code, Bitmap thumb)
			{
				thumbs.put(code, thumb);
			}
		});
		task.start();
		// Results arrive only as the main looper is idled. The loop idles until both thumbnails
		// are in or 5 s pass. On timeout, get returns null and the asserts below throw.
		long end = System.currentTimeMillis() + 5000;
		while (thumbs.size() < 2 && System.currentTimeMillis() < end)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.yield();
		}

		assertEquals(8, thumbs.get("Noir").getWidth());
		assertEquals(6, thumbs.get("Warm").getHeight());
	}

	@Test
	public void filterTypeTableBuildsSelesFilters()
	{
		// Each type code must build exactly the class at the same index. 0x77 builds nothing, so
		// getFilter returns null.
		int[] types = { 0x00, 0x60, 0xf0, 0x10, 0x40, 0x20 };
		Class<?>[] classes = { TuSDKNormalFilter.class, TuSdkSkinWhiteningFilter.class, TuSdkGPUColorNoirFilter.class, TuSdkGPUColorLookupFilter.class,
				TuSdkLightGlareFilter.class, TuSdkGPUColorLomoFilter.class };
		FilterOption option = new FilterOption();
		for (int i = 0; i < types.length; i++)
		{
			option.filterType = types[i];
			assertSame(classes[i], option.getFilter().getClass());
		}
		option.filterType = 0x77;
		assertNull(option.getFilter());
	}

	@Test
	public void filterParametersReachTheFilterAndCarryOverToAClone()
	{
		FilterWrap wrap = FilterLocalPackage.shared().getFilterWrap("Whitening");
		// Called first so getFilter below returns the wrap's Whitening filter.
		wrap.processImage();
		FilterParameter parameter = wrap.getFilterParameter();
		// 100 % is the argument's maximum, and once submitted the filter's whitening is 1.
		parameter.getArgs().get(0).setPrecentValue(1f);
		wrap.setFilterParameter(parameter);
		wrap.submitFilterParameter();
		assertEquals(1f, ((TuSdkSkinWhiteningFilter) wrap.getFilter()).getWhitening(), 0f);

		// The clone keeps the changed parameter, so after its own processImage its filter also has
		// whitening 1.
		FilterWrap clone = wrap.clone();
		clone.processImage();
		assertEquals(1f, ((TuSdkSkinWhiteningFilter) clone.getFilter()).getWhitening(), 0f);
	}

	@Test
	public void stickerLocalPackageHoldsCategoriesGroupsAndStickers()
	{
		StickerLocalPackage stickers = StickerLocalPackage.shared();
		// The smart category holds two groups. Group 22 needs face features, and its stickers
		// carry the group and category ids of their parents.
		StickerCategory smart = stickers.getCategory(StickerCategory.StickerCategoryType.StickerCategorySmart.getValue());
		assertEquals(2, smart.datas.size());

		StickerGroup face = stickers.getStickerGroup(22);
		assertTrue(face.requireFaceFeature());
		assertEquals(smart.id, face.categoryId);
		StickerData sticker = face.stickers.get(0);
		assertEquals(22, sticker.groupId);
		assertEquals(smart.id, sticker.categoryId);

		// Unknown group and category ids give null.
		assertNull(stickers.getStickerGroup(999));
		assertNull(stickers.getCategory(999));
	}
}
