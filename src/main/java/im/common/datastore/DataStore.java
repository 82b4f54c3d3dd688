package im.common.datastore;

import im.common.collections.LinqList;
import im.common.functions.Functions;

/**
 * A store of values by key.
 */
public abstract class DataStore implements DataAccess
{
	protected DataStore()
	{
	}

	/**
	 * Nothing to release by default.
	 */
	@Override
	public void close()
	{
	}

	public abstract LinqList<String> keys();

	public abstract void remove(String key);

	/**
	 * All the values, each read as the given type.
	 */
	public <T> LinqList<T> valuesAs(final Class<T> type)
	{
		return keys().select(new Functions.Func1<String, T>()
		{
			@Override
			public T apply(String key)
			{
				return get(key, type);
			}
		});
	}
}
