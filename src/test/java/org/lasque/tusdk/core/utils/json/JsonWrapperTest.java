package org.lasque.tusdk.core.utils.json;
// Reading the catalogue beans from JSON: the shipped SDK config and the field rules it rests on.

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import org.lasque.tusdk.core.TuSdkBundle;
import org.lasque.tusdk.core.TuSdkConfigs;
import org.lasque.tusdk.core.TuSdkContext;
import org.lasque.tusdk.core.seles.tusdk.FilterGroup;
import org.lasque.tusdk.core.seles.tusdk.FilterOption;
import org.lasque.tusdk.modules.view.widget.sticker.StickerCategory;
import org.lasque.tusdk.modules.view.widget.sticker.StickerGroup;

@RunWith(RobolectricTestRunner.class)
public class JsonWrapperTest {
	@Test
	public void shippedConfigReadsIntoFilterAndStickerCatalogues() {
		TuSdkContext.init(RuntimeEnvironment.getApplication());
		String text = TuSdkContext.getAssetsText(TuSdkBundle.sdkBundleOther("lsq_tusdk_configs.json"));
		TuSdkConfigs configs = JsonWrapper.deserialize(text, TuSdkConfigs.class);

		assertNotNull(configs);
		assertFalse(configs.filterGroups.isEmpty());
		for (FilterGroup group : configs.filterGroups) {
			assertTrue(group.groupId > 0);
			assertFalse(group.filters.isEmpty());
			for (FilterOption option : group.filters) assertNotNull(option.code);
		}
		assertFalse(configs.stickerCategories.isEmpty());
		for (StickerCategory category : configs.stickerCategories) {
			for (StickerGroup group : category.datas) assertFalse(group.stickers.isEmpty());
		}
	}

	/** A bean with one field of each kind the catalogues use. */
	public static class Bean extends JsonBaseBean {
		@DataBase("id") public long id;
		@DataBase("count") public int count = 7;
		@DataBase("on") public boolean on;
		@DataBase("name") public String name;
		@DataBase("names") public ArrayList<String> names;
		@DataBase("children") public ArrayList<Bean> children;
		public String notMapped;
	}

	@Test
	public void fieldsFollowTheirKeysAndAbsentKeysKeepDefaults() {
		Bean bean = JsonWrapper.deserialize("{\"id\": 12345678901, \"on\": 1, \"name\": \"a\", \"notMapped\": \"x\","
				+ " \"names\": [\"p\", \"q\"], \"children\": [{\"id\": 2, \"count\": 3}]}", Bean.class);

		assertEquals(12345678901L, bean.id);
		assertEquals(7, bean.count);
		assertTrue(bean.on);
		assertEquals("a", bean.name);
		assertNull(bean.notMapped);
		assertEquals("q", bean.names.get(1));
		assertEquals(2, bean.children.get(0).id);
		assertEquals(3, bean.children.get(0).count);
	}

	@Test
	public void malformedTextGivesNull() {
		assertNull(JsonWrapper.deserialize("{not json", Bean.class));
		assertNull(JsonWrapper.deserialize(null, Bean.class));
	}
}
