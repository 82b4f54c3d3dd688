/*
 * Collects function-shaped interfaces (Func, Func1, and Func2 through Func19, with zero to
 * nineteen parameters) and static helpers that combine predicates and convert between them. The
 * predicate helpers and, or and not wrap their inputs in anonymous Predicate instances that hold
 * no state of their own and consult the wrapped predicates afresh on each apply call. call,
 * toCallable and toFunc pass each result through Ensure.notNull before returning it. toFunc
 * rethrows any exception from a Callable as a ProgramError. identity hands out one shared
 * instance.
 */
package im.common.functions;

import com.google.common.base.Function;

import im.common.Ensure;
import im.common.Predicate;
import im.common.ProgramError;

import java.util.concurrent.Callable;

import javax.annotation.Nonnull;

/**
 * Frequently needed functions.
 */
public class Functions {
	/**
	 * A zero-argument function whose run declares no checked exceptions, unlike Callable.call,
	 * which is why toFunc has to catch them.
	 */
	public static interface Func<TReturn> {
		TReturn run();
	}

	/**
	 * A one-argument function that is also a Guava Function, so it can go wherever Guava expects
	 * one; the override only adds the Nonnull marker to apply's result.
	 */
	public static interface Func1<TParam0, TReturn> extends Function<TParam0, TReturn> {
		@Override
		@Nonnull
		TReturn apply(TParam0 param0);
	}

	/**
	 * Func2 through Func19 share one shape: the number in the name is the count of parameters run
	 * takes, typed TParam0 onward, with TReturn always last.
	 */
	public static interface Func2<TParam0, TParam1, TReturn> {
		TReturn run(TParam0 param0, TParam1 param1);
	}

	public static interface Func3<TParam0, TParam1, TParam2, TReturn> {
		TReturn run(TParam0 param0, TParam1 param1, TParam2 param2);
	}

	public static interface Func4<TParam0, TParam1, TParam2, TParam3, TReturn> {
		TReturn run(TParam0 param0, TParam1 param1, TParam2 param2, TParam3 param3);
	}

	public static interface Func5<TParam0, TParam1, TParam2, TParam3, TParam4, TReturn> {
		TReturn run(
				TParam0 param0,
				TParam1 param1,
				TParam2 param2,
				TParam3 param3,
				TParam4 param4);
	}

	public static interface Func6<TParam0, TParam1, TParam2, TParam3, TParam4, TParam5, TReturn> {
		TReturn run(
				TParam0 param0,
				TParam1 param1,
				TParam2 param2,
				TParam3 param3,
				TParam4 param4,
				TParam5 param5);
	}

	public static interface Func7<TParam0, TParam1, TParam2, TParam3, TParam4, TParam5, TParam6, TReturn> {
		TReturn run(
				TParam0 param0,
				TParam1 param1,
				TParam2 param2,
				TParam3 param3,
				TParam4 param4,
				TParam5 param5,
				TParam6 param6);
	}

	public static interface Func8<TParam0, TParam1, TParam2, TParam3, TParam4, TParam5, TParam6, TParam7, TReturn> {
		TReturn run(
				TParam0 param0,
				TParam1 param1,
				TParam2 param2,
				TParam3 param3,
				TParam4 param4,
				TParam5 param5,
				TParam6 param6,
				TParam7 param7);
	}

	public static interface Func9<TParam0, TParam1, TParam2, TParam3, TParam4, TParam5, TParam6, TParam7, TParam8, TReturn> {
		TReturn run(
				TParam0 param0,
				TParam1 param1,
				TParam2 param2,
				TParam3 param3,
				TParam4 param4,
				TParam5 param5,
				TParam6 param6,
				TParam7 param7,
				TParam8 param8);
	}

	public static interface Func10<TParam0, TParam1, TParam2, TParam3, TParam4, TParam5, TParam6, TParam7, TParam8, TParam9, TReturn> {
		TReturn run(
				TParam0 param0,
				TParam1 param1,
				TParam2 param2,
				TParam3 param3,
				TParam4 param4,
				TParam5 param5,
				TParam6 param6,
				TParam7 param7,
				TParam8 param8,
				TParam9 param9);
	}

	public static interface Func11<TParam0, TParam1, TParam2, TParam3, TParam4, TParam5, TParam6, TParam7, TParam8, TParam9, TParam10, TReturn> {
		TReturn run(
				TParam0 param0,
				TParam1 param1,
				TParam2 param2,
				TParam3 param3,
				TParam4 param4,
				TParam5 param5,
				TParam6 param6,
				TParam7 param7,
				TParam8 param8,
				TParam9 param9,
				TParam10 param10);
	}

	public static interface Func12<TParam0, TParam1, TParam2, TParam3, TParam4, TParam5, TParam6, TParam7, TParam8, TParam9, TParam10, TParam11, TReturn> {
		TReturn run(
				TParam0 param0,
				TParam1 param1,
				TParam2 param2,
				TParam3 param3,
				TParam4 param4,
				TParam5 param5,
				TParam6 param6,
				TParam7 param7,
				TParam8 param8,
				TParam9 param9,
				TParam10 param10,
				TParam11 param11);
	}

	public static interface Func13<TParam0, TParam1, TParam2, TParam3, TParam4, TParam5, TParam6, TParam7, TParam8, TParam9, TParam10, TParam11, TParam12, TReturn> {
		TReturn run(
				TParam0 param0,
				TParam1 param1,
				TParam2 param2,
				TParam3 param3,
				TParam4 param4,
				TParam5 param5,
				TParam6 param6,
				TParam7 param7,
				TParam8 param8,
				TParam9 param9,
				TParam10 param10,
				TParam11 param11,
				TParam12 param12);
	}

	public static interface Func14<TParam0, TParam1, TParam2, TParam3, TParam4, TParam5, TParam6, TParam7, TParam8, TParam9, TParam10, TParam11, TParam12, TParam13, TReturn> {
		TReturn run(
				TParam0 param0,
				TParam1 param1,
				TParam2 param2,
				TParam3 param3,
				TParam4 param4,
				TParam5 param5,
				TParam6 param6,
				TParam7 param7,
				TParam8 param8,
				TParam9 param9,
				TParam10 param10,
				TParam11 param11,
				TParam12 param12,
				TParam13 param13);
	}

	public static interface Func15<TParam0, TParam1, TParam2, TParam3, TParam4, TParam5, TParam6, TParam7, TParam8, TParam9, TParam10, TParam11, TParam12, TParam13, TParam14, TReturn> {
		TReturn run(
				TParam0 param0,
				TParam1 param1,
				TParam2 param2,
				TParam3 param3,
				TParam4 param4,
				TParam5 param5,
				TParam6 param6,
				TParam7 param7,
				TParam8 param8,
				TParam9 param9,
				TParam10 param10,
				TParam11 param11,
				TParam12 param12,
				TParam13 param13,
				TParam14 param14);
	}

	public static interface Func16<TParam0, TParam1, TParam2, TParam3, TParam4, TParam5, TParam6, TParam7, TParam8, TParam9, TParam10, TParam11, TParam12, TParam13, TParam14, TParam15, TReturn> {
		TReturn run(
				TParam0 param0,
				TParam1 param1,
				TParam2 param2,
				TParam3 param3,
				TParam4 param4,
				TParam5 param5,
				TParam6 param6,
				TParam7 param7,
				TParam8 param8,
				TParam9 param9,
				TParam10 param10,
				TParam11 param11,
				TParam12 param12,
				TParam13 param13,
				TParam14 param14,
				TParam15 param15);
	}

	public static interface Func17<TParam0, TParam1, TParam2, TParam3, TParam4, TParam5, TParam6, TParam7, TParam8, TParam9, TParam10, TParam11, TParam12, TParam13, TParam14, TParam15, TParam16, TReturn> {
		TReturn run(
				TParam0 param0,
				TParam1 param1,
				TParam2 param2,
				TParam3 param3,
				TParam4 param4,
				TParam5 param5,
				TParam6 param6,
				TParam7 param7,
				TParam8 param8,
				TParam9 param9,
				TParam10 param10,
				TParam11 param11,
				TParam12 param12,
				TParam13 param13,
				TParam14 param14,
				TParam15 param15,
				TParam16 param16);
	}

	public static interface Func18<TParam0, TParam1, TParam2, TParam3, TParam4, TParam5, TParam6, TParam7, TParam8, TParam9, TParam10, TParam11, TParam12, TParam13, TParam14, TParam15, TParam16, TParam17, TReturn> {
		TReturn run(
				TParam0 param0,
				TParam1 param1,
				TParam2 param2,
				TParam3 param3,
				TParam4 param4,
				TParam5 param5,
				TParam6 param6,
				TParam7 param7,
				TParam8 param8,
				TParam9 param9,
				TParam10 param10,
				TParam11 param11,
				TParam12 param12,
				TParam13 param13,
				TParam14 param14,
				TParam15 param15,
				TParam16 param16,
				TParam17 param17);
	}

	public static interface Func19<TParam0, TParam1, TParam2, TParam3, TParam4, TParam5, TParam6, TParam7, TParam8, TParam9, TParam10, TParam11, TParam12, TParam13, TParam14, TParam15, TParam16, TParam17, TParam18, TReturn> {
		TReturn run(
				TParam0 param0,
				TParam1 param1,
				TParam2 param2,
				TParam3 param3,
				TParam4 param4,
				TParam5 param5,
				TParam6 param6,
				TParam7 param7,
				TParam8 param8,
				TParam9 param9,
				TParam10 param10,
				TParam11 param11,
				TParam12 param12,
				TParam13 param13,
				TParam14 param14,
				TParam15 param15,
				TParam16 param16,
				TParam17 param17,
				TParam18 param18);
	}

	/** Returns a predicate that is true when both <tt>a</tt> and <tt>b</tt> are true. The second predicate is evaluated only if the first is true. */
	public static <T> Predicate<T> and(final Predicate<T> a, final Predicate<T> b) {
		// The anonymous predicate captures a and b and consults them on every apply call rather
		// than once.
		return new Predicate<T>() {
			@Override
			public boolean apply(T input) {
				// Because of &&, a false result from a skips b, so b may assume a held for that
				// input, e.g. a checks non-null and b reads a field.
				return a.apply(input) && b.apply(input);
			}
		};
	}

	/**
	 * Invokes func.apply exactly once and routes the result through Ensure.notNull, so the Nonnull
	 * marker on Func1.apply is backed by a runtime check here.
	 */
	public static <TParam0, TResult> TResult call(Func1<TParam0, TResult> func, TParam0 param0) {
		return Ensure.notNull(func.apply(param0));
	}

	/**
	 * @return an {@link Func1} interface that just returns its parameter.
	 */
	@SuppressWarnings("unchecked")
	public static final <S> Func1<S, S> identity() {
		// Every call returns the same identityInstance; the unchecked cast holds for any S because
		// that instance returns its argument unchanged.
		return (Func1<S, S>) identityInstance;
	}

	/**
	 * @return a function if wrapped functions true result is inverted.
	 */
	public static <T> Predicate<T> not(final Predicate<T> predicate) {
		return new Predicate<T>() {
			@Override
			public boolean apply(T input) {
				// Negates on each call, so the wrapper follows the wrapped predicate; not(not(p))
				// gives p's results through two layers.
				return !predicate.apply(input);
			}
		};
	}

	/** Returns a predicate that is true when either <tt>a</tt> or <tt>b</tt> is true. The second predicate is evaluated only if the first is false. */
	public static <T> Predicate<T> or(final Predicate<T> a, final Predicate<T> b) {
		return new Predicate<T>() {
			@Override
			public boolean apply(T input) {
				// Because of ||, a true result from a skips b, so for an input matching both only
				// a runs.
				return a.apply(input) || b.apply(input);
			}
		};
	}

	public static <TReturn> Callable<TReturn> toCallable(final Func<TReturn> func) {
		return new Callable<TReturn>() {
			@Override
			public TReturn call() throws Exception {
				// func.run runs on each call of the Callable, not when toCallable is invoked.
				return Ensure.notNull(func.run());
			}
		};
	}

	public static <TReturn> Func<TReturn> toFunc(final Callable<TReturn> callable) {
		return new Func<TReturn>() {
			@Override
			public TReturn run() {
				try {
					// Ensure.notNull sits inside the try, so any Exception it throws takes the
					// same catch as failures of callable.call.
					return Ensure.notNull(callable.call());
				} catch (Exception e) {
					// catch (Exception) also covers RuntimeException, so unchecked failures are
					// rethrown as ProgramError.insteadOf(e) as well; the throw keeps run from
					// falling off without a value.
					throw ProgramError.insteadOf(e);
				}
			}
		};
	}

	/**
	 * Stateless, so one instance serves every type parameter; as a static final field it is set
	 * during class initialization, before identity can be called from outside.
	 */
	private static final Func1<?, ?> identityInstance = new Func1<Object, Object>() {
		@Override
		public Object apply(Object input) {
			return input;
		}
	};

	/**
	 * Private and empty so the class only holds static members and cannot be instantiated.
	 */
	private Functions() {
	}
}
