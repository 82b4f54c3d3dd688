/*
 * Keeps values in a HashMap by reference, with every operation synchronized on that map. Reads
 * check the stored object's runtime class against the requested type before returning it.
 */
package im.common.datastore;

import im.common.ProgramError;
import im.common.Safe;
import im.common.collections.LinqList;
import im.common.testing.Temporary;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

public class DataStoreInMemory extends DataStore
{
	public static class Tests extends DataStoreTests
	{
		@Override
		protected Temporary<DataStore> create()
		{
			return Temporary.from(DataStoreInMemory.create());
		}
	}

	/**
	 * Null passes through as absent; a stored Integer asked for as Number is returned, but asked
	 * for as String throws.
	 */
	@Nullable
	private static <T> T castResult(@Nullable Object result, Class<T> type)
	{
		if (result == null)
			return null;
		else if (type.isAssignableFrom(result.getClass()))
			//noinspection unchecked
			return (T) result;
		else
			throw ProgramError.withMessage("Can't convert %s of type %s to %s", Safe.string(result), result.getClass(), type);
	}

	public static DataStore create()
	{
		return new DataStoreInMemory();
	}

	private final Map<String, Object> _underlying = new HashMap<String, Object>();

	private DataStoreInMemory()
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
		synchronized (_underlying)
		{
			// The lock taken again inside find is reentrant, so the lookup and the error message
			// see the same map contents.
			T result = find(key, type);

			if (result == null)
				throw ProgramError.withMessage("Couldn't find expected '%s' in %s", Safe.string(key), Safe.string(_underlying));

			return result;
		}
	}

	@Override
	@Nullable
	public <T> T getAndSet(String key, T newValue, Class<T> type)
	{
		synchronized (_underlying)
		{
			// put hands back the previous value, which is cast only after the new value is stored,
			// so a type mismatch throws with the replacement already kept.
			return castResult(_underlying.put(key, newValue), type);
		}
	}

	@Override
	public LinqList<String> keys()
	{
		synchronized (_underlying)
		{
			// Copies the keys so the returned list does not follow later set or remove calls.
			return LinqList.wrapping(new ArrayList<String>(_underlying.keySet()));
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
			_underlying.put(key, value);
		}
	}
}
