/*
 * Store contract tests shared by subclasses, each overriding create to supply its own store
 * wrapped in a Temporary that every test closes through try-with-resources.
 */
package im.common.datastore;

import im.common.collections.LinqList;
import im.common.testing.Temporary;
import im.common.testing.TestBase;

import org.junit.Test;

public class DataStoreTests extends TestBase
{
	/**
	 * Defaults to an in-memory store, so this class also runs the tests by itself.
	 */
	protected Temporary<DataStore> create()
	{
		return Temporary.from(DataStoreInMemory.create());
	}

	@Test
	public void testAllKeys()
	{
		try (Temporary<DataStore> temp = create())
		{
			DataStore store = temp.value;

			store.set("good", 1);
			store.set("better", 2);
			store.set("best", 3);

			LinqList<String> keys = store.keys();

			// Membership checks only, since the in-memory store's HashMap yields keys in no set
			// order.
			assertContains("good", keys);
			assertContains("better", keys);
			assertContains("best", keys);
		}
	}

	@Test
	public void testGetAndSet()
	{
		try (Temporary<DataStore> store = create())
		{
			store.value.set("hello", "world");

			assertEquals("world", store.value.get("hello", String.class));
		}
	}

	@Test
	public void testSetAndGetValues()
	{
		try (Temporary<DataStore> store = create())
		{
			store.value.set("hello", "world");

			assertEquals("world", store.value.get("hello", String.class));
		}
	}
}
