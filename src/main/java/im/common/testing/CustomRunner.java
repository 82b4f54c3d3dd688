/*
 * Runs each JUnit 4 test method of a class like the standard block runner, but opens a ConsoleTrap
 * before every test that is not ignored and attaches a per-test Listener to the notifier. When
 * that test fails or fails an assumption, the listener releases the trap and prints a banner with
 * the test name, message, trace, exception and the released output. When the test finishes, any
 * trap still held is released and dropped. The _trap field is shared: runChild sets it and the
 * listener callbacks clear it.
 */
package im.common.testing;

import im.common.Ensure;
import im.common.Safe;

import javax.annotation.Nullable;

import org.junit.runner.Description;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunListener;
import org.junit.runner.notification.RunNotifier;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;

public class CustomRunner extends BlockJUnit4ClassRunner
	{
	/**
	 * Trap for the test in progress. It is null when the test is ignored, or once a callback has
	 * released it, which keeps a later callback from releasing it twice.
	 */
	@Nullable
	private ConsoleTrap _trap;

	private class Listener extends RunListener
		{
		@Override
		public void testAssumptionFailure(@Nullable final Failure failure)
			{
			final var result = Ensure.notNull("failure", failure);
			if (_trap != null)
				{
				// Released and cleared before printing, so the testFinished callback that follows
				// finds null and does not release again.
				final String output = _trap.release();
				_trap = null;
				System.out
					.println("---------------------------------------------------------");
				System.out.println(" Test " + result.getDescription().getDisplayName());
				System.out
					.println("---------------------------------------------------------");

				System.out.println("message = " + Safe.string(result.getMessage()));
				System.out.println("trace = " + Safe.string(result.getTrace()));
				System.out.println("error = " + Safe.string(result.getException()));
				System.out.println("output = " + Safe.string(output));
				}
			}

		@Override
		public void testFailure(@Nullable final Failure failure)
				throws Exception
			{
			final var result = Ensure.notNull("failure", failure);
			if (_trap != null)
				{
				final String output = _trap.release();
				_trap = null;
				System.out
					.println("---------------------------------------------------------");
				System.out.println(" Test " + result.getDescription().getDisplayName());
				System.out
					.println("---------------------------------------------------------");

				System.out.println("message = " + Safe.string(result.getMessage()));
				System.out.println("trace = " + Safe.string(result.getTrace()));
				System.out.println("exception = " + Safe.string(result.getException()));
				System.out.println("output = " + output);
				}
			}

		@Override
		public void testFinished(@Nullable final Description description)
				throws Exception
			{
			// Reached for passing tests too; their trapped output is released and discarded
			// without being printed.
			if (_trap != null)
				{
				_trap.release();
				_trap = null;
				}
			}

		@Override
		public void testRunFinished(@Nullable final Result resultRaw)
				throws Exception
			{
			final var result = Ensure.notNull("resultRaw", resultRaw);
			if (result.wasSuccessful())
				{
				return;
				}

			System.out.println("Failed");
			final var failures = result.getFailures();
			for (final var failure : failures)
				{
				System.out.println(failure.getDescription().getDisplayName());
				}
			}
		}

	public CustomRunner(final Class<?> klass) throws InitializationError
		{
		super(klass);
		}

	@Override
	protected void runChild(@Nullable final FrameworkMethod method,
		@Nullable final RunNotifier notifier)
		{
		if (method == null)
			{
			return;
			}

		if (notifier == null)
			{
			return;
			}

		if (!isIgnored(method))
			{
			_trap = ConsoleTrap.create();
			}

		final var listener = new Listener();
		// The listener is added just for this child and removed in finally, even if the child
		// throws, so a listener from an earlier test never receives a later test's events.
		notifier.addListener(listener);
		try
			{
			super.runChild(method, notifier);
			}
		finally
			{
			notifier.removeListener(listener);
			}
		}
	}
