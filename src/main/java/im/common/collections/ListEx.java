/*
 * Static helpers to create, wrap, convert and drain lists, built on Guava's Lists and
 * java.util.Collections.
 */
package im.common.collections;

import com.google.common.collect.Lists;

import im.common.Ensure;

import java.lang.reflect.Array;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Provides advanced methods you might want to use on lists
 */
public class ListEx
{
	public static <T> List<T> empty()
	{
		return Ensure.notNull(Collections.<T>emptyList());
	}

	public static <T> List<T> from(T... values)
	{
		return Ensure.notNull(Lists.<T> newArrayList(values));
	}

	/**
	 * Returns a view, so later changes to the given list still show through it.
	 */
	public static <T> List<T> readOnly(List<? extends T> list)
	{
		return Ensure.notNull(Collections.<T> unmodifiableList(list));
	}

	@Nullable
	public static <T> T removeAny(List<T> list)
	{
		// A Deque-backed list is drained from its head, and any other list loses its last element.
		// An empty list yields null either way.
		if (list instanceof Deque)
		{
			@SuppressWarnings("unchecked")
			Deque<T> dequeList = (Deque<T>) list;
			return dequeList.pollFirst();
		}

		int size = list.size();
		if (size <= 0)
		{
			return null;
		}

		return list.remove(size - 1);
	}

	public static <T> T[] toArray(List<T> list, Class<T> type)
	{
		// The array has the exact size, so toArray fills and returns it.
		return Ensure.notNull(list.<T> toArray((T[]) Array.newInstance(type, list.size())));
	}

	public static <T> List<T> toList(Iterable<? extends T> iterable)
	{
		// A List is returned as the same instance, so edits affect both.
		if (iterable instanceof List)
		{
			@SuppressWarnings("unchecked")
			List<T> list = (List<T>) iterable;
			return list;
		}

		return toNewList(iterable);
	}

	public static <T> List<T> toNewList(Iterable<? extends T> iterable)
	{
		return Ensure.notNull(Lists.newArrayList(iterable));
	}

	private ListEx()
	{
	}
}
