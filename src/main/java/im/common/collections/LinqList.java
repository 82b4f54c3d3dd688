/*
 * Wraps arrays, collections, lists, plain iterables and lazily supplied iterables in a LinqList.
 * Its operators (select, skip, take, where, touch) return new lazy views that re-walk their source
 * on every iteration, and load() copies the current values into a list for repeated fast reads.
 * The base class computes count, first, last, isEmpty and conversions by iterating. The wrapper
 * subclasses override some of these with direct size and index access where their source allows
 * it. Callbacks receive elements after Ensure.notNull, and empty() hands out one shared instance.
 */
package im.common.collections;

import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;

import im.common.Ensure;
import im.common.Lazy;
import im.common.Predicate;
import im.common.ProgramError;
import im.common.functions.Actions;
import im.common.functions.Functions;
import im.common.functions.Tuple;
import im.common.rx.Observable;
import im.common.rx.Scheduler;
import im.common.testing.TestBase;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nullable;

import org.junit.Test;

/**
 * Much like the IterableEx, but with deferred execution. Call load() to make it quickly iterate through values later.
 *
 * @param <T> Element type
 */
public abstract class LinqList<T> implements Iterable<T>
{
	private static class ArrayWrapper<T> extends LinqList<T>
	{
		private final T[] _theArray;

		public ArrayWrapper(T[] theArray)
		{
			_theArray = theArray;
		}

		@Override
		public int count()
		{
			return _theArray.length;
		}

		@Override
		public T first()
		{
			// An empty array throws ArrayIndexOutOfBoundsException here instead of going through
			// an iterator.
			return Ensure.notNull(_theArray[0]);
		}

		@Override
		public boolean isEmpty()
		{
			return _theArray.length == 0;
		}

		@Override
		public Iterator<T> iterator()
		{
			return Ensure.notNull(Iterators.forArray(_theArray));
		}

		@Override
		public T last()
		{
			return Ensure.notNull(_theArray[_theArray.length - 1]);
		}

		@Override
		public LinqList<T> load()
		{
			// Copies the array, so later writes to the caller's array don't show in the loaded
			// list.
			return new ArrayWrapper<T>(Ensure.notNull(Arrays.copyOf(_theArray, _theArray.length)));
		}

		@Override
		public T[] toArray(Class<T> type)
		{
			// Returns the wrapped array itself, so writes to the result change this list; type is
			// not used.
			return _theArray;
		}

		@Override
		public List<T> toList()
		{
			return ArrayEx.toList(_theArray);
		}
	}

	private static class CollectionWrapper<T, S extends Collection<T>> extends IterableWrapper<T, S>
	{
		public CollectionWrapper(S underlying)
		{
			super(underlying);
		}

		@Override
		public int count()
		{
			return _underlying.size();
		}

		@Override
		public boolean isEmpty()
		{
			return _underlying.isEmpty();
		}

		@Override
		public LinqList<T> skip(int n)
		{
			// Skipping the whole collection or more goes straight to the shared empty list without
			// building a skip view.
			if (n >= count())
			{
				return empty();
			}
			return super.skip(n);
		}

		@Override
		public LinqList<T> take(int n)
		{
			// Taking at least count() elements means the whole collection, so no limiting view is
			// needed.
			if (n >= count())
			{
				return this;
			}
			return super.take(n);
		}

		@Override
		public T[] toArray(Class<T> type)
		{
			// Sized from count() and filled in one iterator pass, which assumes size() matches the
			// number of elements the iterator yields.
			int count = count();
			T[] array = Ensure.notNull((T[]) Array.newInstance(type, count));
			Iterator<T> iter = iterator();
			for (int i = 0; i < count; i++)
			{
				array[i] = iter.next();
			}
			return array;
		}
	}

	private static class IterableWrapper<T, S extends Iterable<T>> extends LinqList<T>
	{
		protected final S _underlying;

		public IterableWrapper(S underlying)
		{
			_underlying = underlying;
		}

		@Override
		public Iterator<T> iterator()
		{
			return Ensure.notNull(_underlying.iterator());
		}

		@Override
		public LinqList<T> load()
		{
			// Snapshots the current contents, so later reads don't re-walk the underlying
			// iterable.
			return wrapping(ListEx.toNewList(_underlying));
		}

		@Override
		public List<T> toList()
		{
			return ListEx.toList(_underlying);
		}
	}

	private static class ListWrapper<T> extends CollectionWrapper<T, List<T>>
	{
		public ListWrapper(List<T> underlying)
		{
			super(underlying);
		}

		@Override
		public T first()
		{
			return Ensure.notNull(_underlying.get(0));
		}

		@Override
		public T last()
		{
			return Ensure.notNull(_underlying.get(_underlying.size() - 1));
		}

		@Override
		public <TOther> LinqList<TOther> select(Functions.Func1<T, TOther> theFunction)
		{
			// Lists.transform gives a lazy list view that applies the function on each element
			// read, so reading the same index twice calls it twice.
			return wrapping(Ensure.notNull(Lists.transform(_underlying, theFunction)));
		}

		@Override
		public LinqList<T> skip(int n)
		{
			// n <= 0 returns this and n >= size returns empty(). Otherwise subList makes a view:
			// skip(2) on a 5-element list covers indices 2 to 4 and follows later changes to the
			// list.
			if (n <= 0)
			{
				return this;
			}
			int max = _underlying.size();
			if (n >= max)
			{
				return empty();
			}
			return wrapping(Ensure.notNull(_underlying.subList(n, max)));
		}

		@Override
		public List<T> toList()
		{
			return ListEx.readOnly(_underlying);
		}
	}

	private static class SelectingIterator<T, TOther> implements Iterator<TOther>
	{
		private final Functions.Func1<T, TOther> _theFunction;
		private final Iterator<T> _underlying;

		public SelectingIterator(Iterator<T> iterator, Functions.Func1<T, TOther> theFunction)
		{
			_underlying = iterator;
			_theFunction = theFunction;
		}

		@Override
		public boolean hasNext()
		{
			return _underlying.hasNext();
		}

		@Override
		public TOther next()
		{
			// The function runs once per next() call, again on each new iteration, after the
			// source element passes Ensure.notNull.
			return _theFunction.apply(Ensure.notNull(_underlying.next()));
		}

		@Override
		public void remove()
		{
			throw ProgramError.withMessage("deleting from iterators is an abomination");
		}
	}

	private static class Selector<T, TOther> extends LinqList<TOther>
	{
		private final Functions.Func1<T, TOther> _theFunction;
		private final LinqList<T> _underlying;

		public Selector(LinqList<T> underlying, Functions.Func1<T, TOther> theFunction)
		{
			_underlying = underlying;
			_theFunction = theFunction;
		}

		@Override
		public int count()
		{
			// Mapping gives one output per input, so the count is the source's and the function is
			// not run.
			return _underlying.count();
		}

		@Override
		public Iterator<TOther> iterator()
		{
			return new SelectingIterator<T, TOther>(Ensure.notNull(_underlying.iterator()), _theFunction);
		}
	}

	private static class SkipIterable<T> extends LinqList<T>
	{
		private final int _n;
		private final LinqList<T> _underlying;

		public static <T> SkipIterable<T> wrap(LinqList<T> list, int n)
		{
			// Collapses stacked skips: skip(2).skip(3) becomes one view over the original source
			// with n = 5, so iteration doesn't pass through nested skip layers.
			if (list instanceof SkipIterable)
			{
				SkipIterable<T> skipList = (SkipIterable<T>) list;
				return new SkipIterable<T>(skipList._underlying, skipList._n + n);
			}
			return new SkipIterable<T>(list, n);
		}

		private SkipIterable(LinqList<T> underlying, int n)
		{
			_underlying = underlying;
			_n = n;
		}

		@Override
		public Iterator<T> iterator()
		{
			// The first _n elements are consumed eagerly when iterator() is called. A source
			// shorter than _n ends the loop early and leaves an exhausted iterator.
			final Iterator<T> _underlyingIterator = _underlying.iterator();
			for (int i = 0; i < _n && _underlyingIterator.hasNext(); i++)
			{
				_underlyingIterator.next();
			}
			return new Iterator<T>()
			{
				@Override
				public boolean hasNext()
				{
					return _underlyingIterator.hasNext();
				}

				@Nullable
				@Override
				public T next()
				{
					return _underlyingIterator.next();
				}

				@Override
				public void remove()
				{
					// Unlike the other iterators here, remove() is passed on to the source
					// iterator.
					_underlyingIterator.remove();
				}
			};
		}
	}

	public static class Tests extends TestBase
	{
		@Test
		public void testAverage()
		{
			// Folds a (sum, count) pair: 1+2+4+5+8 = 20 over 5 items, so the output selector gives
			// 20 / 5 = 4.0.
			LinqList<Integer> source = LinqList.<Integer>fromArray(new Integer[] { 1, 2, 4, 5, 8 });
			Double average =
				source.aggregate(Tuple.from(0, 0), new Functions.Func2<Tuple<Integer, Integer>, Integer, Tuple<Integer, Integer>>()
				{
					@Override
					public Tuple<Integer, Integer> run(Tuple<Integer, Integer> state, Integer item)
					{
						return Tuple.from(state.first() + item, state.second() + 1);
					}
				}, new Functions.Func1<Tuple<Integer, Integer>, Double>()
				{
					@Override
					public Double apply(Tuple<Integer, Integer> state)
					{
						return (double) state.first() / (double) state.second();
					}
				});

			assertEquals(Double.valueOf(4), average);
		}

		@Test
		public void testLast()
		{
			assertEquals(Integer.valueOf(1), LinqList.<Integer>fromArray(new Integer[] { 1 }).last());

			assertEquals(Integer.valueOf(3), LinqList.<Integer>fromArray(new Integer[] { 1, 2, 3 }).last());

			expectException("An empty iteration has no last element", Exception.class, new Code()
			{
				@Override
				public void run() throws Throwable
				{
					LinqList.empty().last();
				}
			});
		}

		@Test
		public void testSkipTakeWhereSelect()
		{
			// skip(1) leaves 1..8, take(7) leaves 1..7, the even filter keeps 2, 4, 6, and select
			// puts each in angle brackets.
			LinqList<Integer> source = LinqList.<Integer>fromArray(new Integer[] { 0, 1, 2, 3, 4, 5, 6, 7, 8 });
			String result = source
				.skip(1)
				.take(7)
				.where(new Predicate<Integer>()
				{
					@Override
					public boolean apply(Integer input)
					{
						return input % 2 == 0;
					}
				})
				.select(new Functions.Func1<Integer, String>()
				{
					@Override
					public String apply(Integer input)
					{
						return "<" + input + ">";
					}
				})
				.toString();
			assertEquals("<2>, <4>, <6>", result);
		}
	}

	/**
	 * One shared instance; empty() casts it to any element type, which relies on it yielding no
	 * elements.
	 */
	private static LinqList<?> _empty = wrapping(ListEx.empty());

	public static <T> LinqList<T> empty()
	{
		return (LinqList<T>)_empty;
	}

	public static <T> LinqList<T> fromArray(T[] theArray)
	{
		return new ArrayWrapper<T>(theArray);
	}

	/**
	 * Overloads are chosen by the argument's compile-time type: a List gets ListWrapper, another
	 * Collection gets CollectionWrapper, anything else IterableWrapper. A list passed as a plain
	 * Iterable therefore loses the size and index shortcuts.
	 */
	public static <T> LinqList<T> wrapping(Collection<T> underlying)
	{
		return new CollectionWrapper<T, Collection<T>>(underlying);
	}

	public static <T> LinqList<T> wrapping(Iterable<T> underlying)
	{
		return new IterableWrapper<T, Iterable<T>>(underlying);
	}

	public static <T> LinqList<T> wrapping(final Lazy<? extends Iterable<T>> underlying)
	{
		// value() is read on each iterator() call, not here, so the lazy source is not asked for
		// anything until first iteration.
		return new IterableWrapper<T, Iterable<T>>(new Iterable<T>()
		{
			@Override
			public Iterator<T> iterator()
			{
				return Ensure.notNull(underlying.value().iterator());
			}
		});
	}

	public static <T> LinqList<T> wrapping(List<T> underlying)
	{
		return new ListWrapper<T>(underlying);
	}

	public <TOutput> TOutput aggregate(TOutput initial, Functions.Func2<TOutput, T, TOutput> step)
	{
		return aggregate(initial, step, Functions.<TOutput>identity());
	}

	public <TState, TOutput> TOutput aggregate(TState initial, Functions.Func2<TState, T, TState> step,
		Functions.Func1<TState, TOutput> outputSelector)
	{
		// Threads the state through step for each element in order; an empty list gives
		// outputSelector(initial).
		TState state = initial;
		for (T item : this)
		{
			state = step.run(state, Ensure.notNull(item));
		}

		return outputSelector.apply(state);
	}

	public int count()
	{
		// Walks the whole iterator, so the cost is linear unless a subclass uses a size.
		int n = 0;
		Iterator<T> iter = iterator();
		while (iter.hasNext())
		{
			n++;
			iter.next();
		}

		return n;
	}

	public void each(Actions.Action1<T> action)
	{
		for (T value : this)
		{
			action.run(Ensure.notNull(value));
		}
	}

	public T first()
	{
		return Ensure.notNull(iterator().next());
	}

	public boolean isEmpty()
	{
		return !iterator().hasNext();
	}

	public T last()
	{
		Iterator<T> iter = iterator();
		T item;
		// The do-while calls next() before checking hasNext(), so on an empty list the iterator's
		// next() fails, as the test expects.
		do
		{
			item = iter.next();
		}
		while (iter.hasNext());
		return Ensure.notNull(item);
	}

	public LinqList<T> load()
	{
		return wrapping(ListEx.toNewList(this));
	}

	public <TOther> LinqList<TOther> select(Functions.Func1<T, TOther> theFunction)
	{
		return new Selector<T, TOther>(this, theFunction);
	}

	public LinqList<T> skip(int n)
	{
		if (n <= 0)
		{
			return this;
		}

		// Lazy: the skipping happens each time the result is iterated, not now.
		return SkipIterable.wrap(this, n);
	}

	public LinqList<T> take(int n)
	{
		// Iterables.limit gives a lazy view that stops after n elements each time it is iterated.
		return wrapping(Ensure.notNull(Iterables.limit(this, n)));
	}

	public T[] toArray(Class<T> type)
	{
		return ListEx.toArray(toList(), type);
	}

	public List<T> toList()
	{
		return ListEx.toList(this);
	}

	public Observable<T> toObservable()
	{
		return Observable.fromIterable(this);
	}

	public Observable<T> toObservable(Scheduler scheduler)
	{
		return Observable.fromIterable(this, scheduler);
	}

	@Override
	public String toString()
	{
		return IterableEx.toString(this);
	}

	public String toString(int maximumItems)
	{
		return IterableEx.toString(this, maximumItems);
	}

	public String toString(String delimiter)
	{
		return IterableEx.toString(this, delimiter);
	}

	public String toString(String delimiter, int maximumItems)
	{
		return IterableEx.toString(this, delimiter, maximumItems);
	}

	public LinqList<T> touch(final Actions.Action1<T> action)
	{
		// action runs as a side effect each time an element is read, on every iteration. count()
		// on the result goes to the source, so it doesn't run action.
		return new Selector<T, T>(this, new Functions.Func1<T, T>()
		{
			@Override
			public T apply(T input)
			{
				action.run(input);
				return input;
			}
		});
	}

	public LinqList<T> where(Predicate<? super T> predicate)
	{
		// Iterables.filter is a lazy view, so the predicate is re-run on every iteration.
		return wrapping(Ensure.notNull(Iterables.filter(this, predicate)));
	}
}
