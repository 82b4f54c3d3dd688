package im.common.collections;

import im.common.Ensure;

import java.util.Iterator;

/**
 * Provides advanced methods you might want to use on {@link Iterable}
 */
public class IterableEx
{
	private static final String _defaultDelimiter = ", ";

	public static <T> Iterable<T> single(final T value)
	{
		return new Iterable<T>()
		{
			@Override
			public Iterator<T> iterator()
			{
				return IteratorEx.single(value);
			}
		};
	}

	public static String toString(Iterable<?> items)
	{
		return toString(items, _defaultDelimiter, Integer.MAX_VALUE);
	}

	public static String toString(Iterable<?> items, int maximumItems)
	{
		return toString(items, _defaultDelimiter, maximumItems);
	}

	public static String toString(Iterable<?> items, String delimiter)
	{
		return toString(items, delimiter, Integer.MAX_VALUE);
	}

	/** @return the items joined by the delimiter, at most maximumItems of them followed by "..." if there are more */
	public static String toString(Iterable<?> items, String delimiter, int maximumItems)
	{
		StringBuilder result = new StringBuilder();
		int count = 0;
		for (Object item : items)
		{
			if (count > 0)
			{
				result.append(delimiter);
			}
			if (count == maximumItems)
			{
				result.append("...");
				break;
			}
			result.append(item);
			count++;
		}
		return Ensure.notNull(result.toString());
	}

	private IterableEx()
	{
	}
}
