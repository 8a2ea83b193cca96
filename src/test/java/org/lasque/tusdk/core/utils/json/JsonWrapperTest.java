/*
 * Deserialises a bean through JsonWrapper. It checks that only @DataBase fields are filled, each
 * from its own key, and that nested lists of strings and beans are built. It also checks that
 * absent keys keep initial values and that broken or null text yields null.
 */
package org.lasque.tusdk.core.utils.json;
// Reading the catalogue beans from JSON: the field rules the shipped SDK config rests on.

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class JsonWrapperTest {
	/** A bean with one field of each kind the catalogues use. */
	public static class Bean extends JsonBaseBean {
		@DataBase("id") public long id;
		/**
		 * The top-level JSON has no "count" key, so the initial 7 must survive. Only the child
		 * object sets count.
		 */
		@DataBase("count") public int count = 7;
		/**
		 * The JSON gives 1, a number, and it must read as true.
		 */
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

		// 12345678901 is beyond the int range, so the value must be read as a long, not truncated.
		assertEquals(12345678901L, bean.id);
		assertEquals(7, bean.count);
		assertTrue(bean.on);
		assertEquals("a", bean.name);
		assertNull(bean.notMapped);
		assertEquals("q", bean.names.get(1));
		// Objects in the children array become Bean instances under the same key rules.
		assertEquals(2, bean.children.get(0).id);
		assertEquals(3, bean.children.get(0).count);
	}

	@Test
	public void malformedTextGivesNull() {
		assertNull(JsonWrapper.deserialize("{not json", Bean.class));
		assertNull(JsonWrapper.deserialize(null, Bean.class));
	}
}
