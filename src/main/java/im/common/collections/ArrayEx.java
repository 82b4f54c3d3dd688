package im.common.collections;

import im.common.Ensure;

import java.util.Arrays;
import java.util.List;

/**
 * Provides advanced methods you might want to use on arrays
 */
public class ArrayEx
{
	/** @return the array without its first n items */
	public static <T> T[] shift(T[] array, int n)
	{
		return Ensure.notNull(Arrays.copyOfRange(array, Math.min(n, array.length), array.length));
	}

	public static <T> Iterable<T> toIterable(T[] array)
	{
		return toList(array);
	}

	public static <T> List<T> toList(T[] array)
	{
		return Ensure.notNull(Arrays.asList(array));
	}

	private ArrayEx()
	{
	}
}
