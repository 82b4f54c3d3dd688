/*
 * Base class for JUnit 4 tests run by CustomRunner, giving assertion helpers that build failure
 * messages with expected and got values and end in fail, which calls Assert.fail. Before each
 * test, baseSetup empties the shared teardown stack and calls onSetup. After each test,
 * baseTearDown calls onTearDown and then closes every AutoCloseable registered through addTeardown
 * or tempDir, newest first. Equality assertions go through areEqual, which also checks that equals
 * gives the same answer in both directions.
 */
package im.common.testing;

import im.common.Ensure;
import im.common.ProgramError;
import im.common.Result;
import im.common.Safe;
import im.common.StringEx;
import im.common.ValueResult;
import im.common.time.Clock;

import java.util.Stack;

import javax.annotation.Nullable;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.runner.RunWith;

@RunWith(CustomRunner.class)
public abstract class TestBase
	{
	/**
	 * Code that is expected to throw, run by expectException.
	 */
	protected abstract class Code
		{
		public abstract void run() throws Throwable;
		}

	/**
	 * Static, so one stack is shared by all instances and test classes in the JVM; it holds only
	 * the current test's items because baseSetup clears it and baseTearDown drains it.
	 */
	private static Stack<AutoCloseable> _tearDowns = new Stack<AutoCloseable>();

	public static <T extends AutoCloseable> T addTeardown(final T tearDown)
		{
		// Pushing onto a stack means items are closed in reverse order of registration, so the
		// last one registered is closed first.
		_tearDowns.push(tearDown);
		return tearDown;
		}

	/**
	 * If v1 is v2 then true. If either one is null then false. Otherwise v1 is
	 * tested against v2 and v2 is tested against v1 (using equals) to check that
	 * both agree. If they don't agree that is considered an error. If they both
	 * agree, that value is returned.
	 */
	private <T> boolean areEqual(@Nullable final T expected,
		@Nullable final T actual)
		{
		if (expected == actual)
			{
			return true;
			}

		if (expected == null || actual == null)
			{
			return false;
			}

		// Both directions are computed because an equals that is not symmetric would make an
		// assertion pass or fail depending on argument order; a disagreement is raised as a
		// ProgramError instead.
		final var oneWay = expected.equals(actual);
		final var otherWay = actual.equals(expected);

		if (oneWay != otherWay)
			{
			throw ProgramError.withMessage("Equals mismatch\n"
				+ "Comparing %s with %s\nforwards is %s, backwards is %s", expected, actual,
				oneWay, otherWay);
			}

		return oneWay;
		}

	public void assertContains(final String expected, final String actual)
		{
		assertContains("check for " + expected + " in string", expected, actual);
		}

	public void assertContains(final String message, final String expected,
		final String actual)
		{
		assertNotNull("actual value", actual);
		if (actual.contains(expected))
			{
			return;
			}

		failWithValues(expected, actual, message);
		}

	public <T> void assertContains(final String message, final T expected,
		final Iterable<T> actual)
		{
		for (final T value : actual)
			{
			// expected must be non-null because its equals is called directly; null elements in
			// actual are allowed. Only the forward direction is checked here, not the two-way
			// check of areEqual.
			if (expected.equals(value))
				{
				return;
				}
			}

		failWithValues(Safe.string(expected), Safe.string(actual), message);
		}

	public <T> void assertContains(final T expected, final Iterable<T> actual)
		{
		assertContains("check the list contains " + Safe.string(expected),
			expected, actual);
		}

	public void assertDoesNotContain(final String expected, final String actual)
		{
		assertDoesNotContain("check string doesn't have " + expected, expected,
			actual);
		}

	public void assertDoesNotContain(final String message, final String expected,
		final String actual)
		{
		if (actual.contains(expected))
			{
			failWithValues(expected, actual, message);
			}
		}

	public <T> void assertDoesNotContain(final String message, final T expected,
		final Iterable<T> actual)
		{
		for (final T value : actual)
			{
			if (expected.equals(value))
				{
				failWithValues(Safe.string(expected), Safe.string(actual), message);
				}
			}
		}

	public <T> void assertDoesNotContain(final T expected, final Iterable<T> actual)
		{
		assertDoesNotContain("check the list does not contain "
			+ Safe.string(expected), expected, actual);
		}

	public void assertEndsWith(final String expected, @Nullable final String actual)
		{
		assertEndsWith("wanting a string that ends with " + expected, expected,
			actual);
		}

	public void assertEndsWith(final String message, final String expected,
		@Nullable final String actual)
		{
		assertNotNull(message, actual);
		final var safeActual = Ensure.notNull(actual);

		// Example: expected "world" and actual "hello world" give len 5 and compare substring(6,
		// 11), which is "world". If actual is shorter than expected, all of actual is compared and
		// cannot match, so the assertion fails without a negative index.
		final int len = Math.min(expected.length(), safeActual.length());
		final String endOfActual = safeActual.substring(
			safeActual.length() - len, safeActual.length());

		if (endOfActual.equals(expected))
			{
			return;
			}

		failWithValues(expected, safeActual, message);
		}

	/**
	 * Asserts that the objects are equal. This will execute the equals methods
	 * on both to make sure that they give the same answer (in either direction).
	 */
	public <T> void assertEquals(final String message, @Nullable final T expected,
		@Nullable final T actual)
		{
		if (areEqual(expected, actual))
			{
			return;
			}

		failWithValues(Safe.string(expected), Safe.string(actual), message);
		}

	public <T> void assertEquals(@Nullable final T expected,
		@Nullable final T actual)
		{
		assertEquals("checking the two are equal", expected, actual);
		}

	public <T> void assertEqualsAnyOf(final String message, final T[] expecteds,
		@Nullable final T actual)
		{
		final var sb = new StringBuilder().append(message).append(
			": expected one of");
		for (final var expected : expecteds)
			{
			// Each candidate is appended before it is tested, so a failure message lists every
			// candidate in order, each passed through StringEx.leftElipsis with a limit of 160.
			sb.append("\n  ").append(StringEx.leftElipsis(expected, 160));
			if (areEqual(expected, actual))
				{
				return;
				}
			}

		sb.append("\ngot: ").append(actual);
		Assert.fail(sb.toString());
		}

	public <T> void assertEqualsAnyOf(final T[] expecteds,
		@Nullable final T actual)
		{
		assertEqualsAnyOf("checking the actual equals one of", expecteds, actual);
		}

	public void assertFalse(final boolean expression)
		{
		if (expression)
			{
			fail("assert false failed");
			}
		}

	public void assertFalse(final String message, final boolean expression)
		{
		if (expression)
			{
			fail(message);
			}
		}

	public <T> void assertNotNull(final String name, @Nullable final T value)
		{
		if (value != null)
			{
			return;
			}
		fail("expected " + name + " not to be null");
		}

	public void assertStartsWith(final String expected,
		@Nullable final String actual)
		{
		assertStartsWith("wanting a string that starts with " + expected, expected,
			actual);
		}

	public void assertStartsWith(final String message, final String expected,
		@Nullable final String actual)
		{
		assertNotNull(message, actual);
		final var safeActual = Ensure.notNull(actual);

		final int len = Math.min(expected.length(), safeActual.length());
		final String beginningOfActual = safeActual.substring(0, len);

		if (beginningOfActual.equals(expected))
			{
			return;
			}

		failWithValues(expected, safeActual, message);
		}

	public void assertSuccess(final Result result)
		{
		assertSuccess("Expecting success", result);
		}

	public void assertSuccess(final String message, final Result result)
		{
		if (result.wasSuccessful())
			{
			return;
			}
		fail(message + "\n- got " + result.errorMessage());
		}

	public <T> void assertSuccess(final String message, final T expectedValue,
		final ValueResult<T> result)
		{
		if (!result.wasSuccessful())
			{
			fail(message + "\n- got " + result.errorMessage());
			}
		// fail throws, so the value is compared only when the result was successful.
		assertEquals(message, expectedValue, result.value());
		}

	public <T> void assertSuccess(final T expectedValue,
		final ValueResult<T> result)
		{
		assertSuccess("Expecting success", expectedValue, result);
		}

	public void assertTrue(final boolean expression)
		{
		if (expression)
			{
			return;
			}
		fail("assert true failed");
		}

	public void assertTrue(final String message, final boolean expression)
		{
		if (expression)
			{
			return;
			}
		fail(message);
		}

	@Before
	public void baseSetup()
		{
		// Clearing here drops anything left on the shared stack from before this test, so only
		// items registered during this test are closed afterwards.
		_tearDowns.clear();
		Clock.setRealTime();
		onSetup();
		}

	@After
	public final void baseTearDown()
		{
		onTearDown();

		// Every item is closed even when one throws. Only the exception from the last failing
		// close, which belongs to the earliest-registered failing item, is rethrown, wrapped by
		// ProgramError.insteadOf.
		Throwable lastException = null;
		while (!_tearDowns.isEmpty())
			{
			final var item = _tearDowns.pop();
			try
				{
				item.close();
				}
			catch (final Exception ex)
				{
				lastException = ex;
				}
			}

		if (lastException != null)
			{
			throw ProgramError.insteadOf(lastException);
			}
		}

	/**
	 * Checks to make sure an exception occurs
	 * 
	 * @param expectedType
	 *            the type of exception we're looking for (can be a base type)
	 */
	public void expectException(final String message,
		final Class<? extends Throwable> expectedType, final Code code)
		{
		try
			{
			// Any Throwable from code is caught, including an AssertionError from a failed check
			// inside it, so with Throwable as the expected type such a failure also counts as the
			// expected exception.
			code.run();
			}
		catch (final Throwable throwable)
			{
			final var actualType = throwable.getClass();
			if (expectedType.isAssignableFrom(actualType))
				{
				return;
				}

			// This fail sits inside the catch, not the try, so its AssertionError propagates to
			// the test instead of being caught.
			fail(message + ": exception was thrown of type " + actualType
				+ " which does not inherit from " + expectedType);
			}

		fail(message + ": exception was expected but not thrown");
		}

	/**
	 * Any exception good enough
	 */
	public void expectException(final String message, final Code code)
		{
		expectException(message, Throwable.class, code);
		}

	public void expectProgramError(final String message, final Code code)
		{
		expectException(message, ProgramError.class, code);
		}

	public void fail(final String message, final Object... arguments)
		{
		// Formatting happens only when arguments are given, so a message with no arguments keeps
		// any percent signs as plain text.
		Assert.fail(arguments.length == 0 ? message : String.format(message, arguments));
		}

	/**
	 * Can be used to fail a test with the way a message should be formatted
	 */
	public void failWithValues(final String expected, final String actual,
		final String message, final Object... arguments)
		{
		// message is always used as a format pattern here, even with no arguments, so a percent
		// sign in it, including one from an expected value built into a default message, is read
		// as a format specifier.
		final String m = String.format(message, arguments);
		final String formattedMessage = String.format(
			"%s\nexpected:\t%s\n     got:\t%s", m, expected, actual);
		fail(Ensure.notNull(formattedMessage));
		}

	protected void onSetup()
		{
		// override to perform your own setup once per test
		}

	protected void onTearDown()
		{
		// override to perform your own teardown once per test
		}

	protected TemporaryDirectory tempDir()
		{
		// Registered for teardown, so baseTearDown closes the directory after the test.
		return addTeardown(TemporaryDirectory.create());
		}
	}
