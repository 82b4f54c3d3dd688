/*
 * Implements a data store in memory by keeping each value as a JSON string in a HashMap. Values
 * are encoded on write and decoded to the requested class on read. Every map access is
 * synchronized on the map itself.
 */
package im.common.datastore;

import im.common.Ensure;
import im.common.ProgramError;
import im.common.Safe;
import im.common.collections.LinqList;
import im.common.json.Json;
import im.common.testing.Temporary;

import java.util.HashMap;

import javax.annotation.Nullable;

public class DataStoreInMemoryJson extends DataStore
{
	public static class Tests extends DataStoreTests
	{
		@Override
		protected Temporary<DataStore> create()
		{
			return Temporary.from(DataStoreInMemoryJson.create());
		}
	}

	/**
	 * A null stored string means the key is absent, so decoding is skipped and null is returned.
	 */
	@Nullable
	private static <T> T castResult(@Nullable String result, Class<T> type)
	{
		if (result == null)
			return null;
		else
			return Json.decode(result, type);
	}

	public static DataStore create()
	{
		return new DataStoreInMemoryJson();
	}

	private final HashMap<String, String> _underlying = new HashMap<>();

	private DataStoreInMemoryJson()
	{
	}

	@Override
	@Nullable
	public <T> T find(String key, Class<T> type)
	{
		synchronized (_underlying)
		{
			return castResult(_underlying.get(key), type);
		}
	}

	@Override
	public <T> T get(String key, Class<T> type)
	{
		T result = find(key, type);

		// A missing key becomes an error naming the key and listing the map's contents.
		if (result == null)
			throw ProgramError.withMessage("Couldn't find expected '%s' in %s", Safe.string(key), Safe.string(_underlying));

		return result;
	}

	@Override
	@Nullable
	public <T> T getAndSet(String key, T newValue, Class<T> type)
	{
		synchronized (_underlying)
		{
			// put returns the previous JSON text, which is decoded and returned; a key that was
			// new yields null.
			return castResult(_underlying.put(key, Json.encode(newValue)), type);
		}
	}

	@Override
	public LinqList<String> keys()
	{
		synchronized (_underlying)
		{
			return LinqList.wrapping(Ensure.notNull(_underlying.keySet()));
		}
	}

	@Override
	public void remove(String key)
	{
		synchronized (_underlying)
		{
			_underlying.remove(key);
		}
	}

	@Override
	public <T> void set(String key, T value)
	{
		synchronized (_underlying)
		{
			_underlying.put(key, Json.encode(value));
		}
	}
}
