/*
 * Supplies small read-only Iterator implementations behind static factories. There are three: an
 * empty iterator, a one-value iterator, and a chaining iterator that yields a head value before
 * the values of an Iterable. All three share IteratorBase, whose remove() always throws. The
 * one-value and chaining iterators use a null field to mark their head value as already returned.
 */
package im.common.collections;

import im.common.Ensure;
import im.common.ProgramError;
import im.common.testing.TestBase;

import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.annotation.Nullable;

import org.junit.Test;

/**
 * Provides advanced methods you might want to use on {@link Iterator}
 */
public class IteratorEx
{
	public static abstract class IteratorBase<T> implements Iterator<T>
	{
		@Override
		public void remove()
		{
			throw ProgramError.withMessage("Removing from an iterator is just evil");
		}
	}

	public static class Tests extends TestBase
	{
		@Test
		public void testSingleIterator()
		{
			StringBuffer buffer = new StringBuffer();
			for (String value : IterableEx.single("hello"))
			{
				buffer.append(value);
			}
			assertEquals("hello", buffer.toString());
		}
	}

	/**
	 * Yields _value first, then the rest. When the rest's iterator is itself a ChainingIterator,
	 * its head and rest are copied into this object instead of being delegated to, so chains built
	 * by repeated chain() calls are walked without nesting iterators. A null _value means the head
	 * is spent and _nextIterator takes over, so the head passed in should be non-null.
	 */
	private static class ChainingIterator<T> extends IteratorBase<T>
	{
		@Nullable
		private Iterator<T> _nextIterator;
		private Iterable<T> _restOfValues;

		@Nullable
		private T _value;

		public ChainingIterator(T value, Iterable<T> values)
		{
			_value = value;
			_restOfValues = values;
		}

		@Override
		public boolean hasNext()
		{
			if (_value != null)
			{
				return true;
			}
			return Ensure.notNull(_nextIterator).hasNext();
		}

		@Nullable
		@Override
		public T next()
		{
			T result = _value;
			if (result != null)
			{
				Iterator<T> next = _restOfValues.iterator();
				if (next instanceof ChainingIterator)
				{
					ChainingIterator<T> asChain = (ChainingIterator<T>) next;

					_value = asChain._value;
					_restOfValues = asChain._restOfValues;
				}
				else
				{
					_value = null;
					_nextIterator = next;
				}
				return result;
			}
			else
			{
				return Ensure.notNull(_nextIterator).next();
			}
		}
	}

	private static class EmptyIterator<T> extends IteratorBase<T>
	{
		@Override
		public boolean hasNext()
		{
			return false;
		}

		@Override
		public T next()
		{
			throw new NoSuchElementException();
		}
	}

	/**
	 * A null value makes this iterator empty from the start, since null also marks the value as
	 * already returned.
	 */
	private static class SingleIterator<T> extends IteratorBase<T>
	{
		@Nullable
		private T _value;

		public SingleIterator(T value)
		{
			_value = value;
		}

		@Override
		public boolean hasNext()
		{
			return _value != null;
		}

		@Override
		public T next()
		{
			T result = _value;
			if (result == null)
			{
				throw new NoSuchElementException();
			}

			_value = null;
			return result;
		}
	}

	public static <T> Iterator<T> chain(T value, Iterable<T> values)
	{
		return new ChainingIterator<T>(value, values);
	}

	public static <T> Iterator<T> empty()
	{
		return new EmptyIterator<T>();
	}

	public static <T> Iterator<T> single(T value)
	{
		return new SingleIterator<T>(value);
	}

	/**
	 * No instances; only the static factories are used.
	 */
	private IteratorEx()
	{
	}
}
