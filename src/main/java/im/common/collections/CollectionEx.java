package im.common.collections;

import java.util.Collection;
import java.util.Iterator;

import javax.annotation.Nullable;

/**
 * Provides advanced methods you might want to use on collections
 */
public class CollectionEx
{
	/** Removes and returns some item of the collection, null if it is empty */
	@Nullable
	public static <T> T removeAny(Collection<T> collection)
	{
		Iterator<T> iterator = collection.iterator();
		if (!iterator.hasNext())
		{
			return null;
		}

		T item = iterator.next();
		iterator.remove();
		return item;
	}

	private CollectionEx()
	{
	}
}
