/*
 * Runs a command-line program: the instance's annotated public fields are filled from the
 * arguments by OptionApplier, and a usage error prints the usage and exits with 1 (no arguments)
 * or 2 (bad arguments). After that the support address is recorded, logging is set up and execute
 * runs. Habitat.exit ends the run with 0 on success, 3 when the Result failed, or 4 when anything
 * is thrown. A Habitat.FakeExit is let through so callers can catch it. Subclasses supply execute
 * and may override initializeLog.
 */
package im.common.applications;

import im.common.Ensure;
import im.common.Errors;
import im.common.Habitat;
import im.common.ProgramError;
import im.common.Result;
import im.common.StringEx;
import im.common.communication.Support;
import im.common.logs.Log;

import javax.annotation.Nullable;

/** Default base class for command line applications. */
public abstract class Application
{
	public static void start(Application app, Console console, String[] args)
	{
		try
		{
			app.realStart(console, args);
		}
		catch (Habitat.FakeExit fakeExit)
		{
			// Rethrown ahead of the Throwable catch below, so a FakeExit is not reported as an
			// unhandled error with status 4.
			throw fakeExit;
		}
		catch (Throwable unhandled)
		{
			Errors.handle(unhandled);
			Habitat.exit(exitStatusUnhandled);
		}
	}

	public static void start(Application app, String commandline)
	{
		String[] parsed = StringEx.parseCommandLine(commandline);
		Application.start(app, Console.real(), parsed);
	}

	public static void start(Application app, String[] args)
	{
		start(app, Console.real(), args);
	}

	/**
	 * newInstance needs an accessible no-argument constructor; reflection failures are rethrown as
	 * a ProgramError.
	 */
	public static void start(Class<? extends Application> appClass, Console console, String[] args)
	{
		try
		{
			Application app = Ensure.notNull(appClass.newInstance());
			Application.start(app, console, args);
		}
		catch (Exception theException)
		{
			throw ProgramError.insteadOf(theException);
		}
	}

	public static void start(Class<? extends Application> appClass, String[] args)
	{
		start(appClass, Console.real(), args);
	}

	/**
	 * OptionApplier always records an error for -help, so this prints the usage and exits with
	 * status 2; with exits trapped, that exit is caught here and printed.
	 */
	public static void testHelpFor(Application application)
	{
		Habitat.trapExit();

		try
		{
			Application.start(application, "-help");
		}
		catch (Habitat.FakeExit exit)
		{
			System.out.println("exited with exit code " + exit);
		}
	}

	public abstract Result execute();

	protected void initializeLog()
	{
	}

	private static final int exitStatusFailed = 3;

	private static final int exitStatusInvalidArguments = 2;

	private static final int exitStatusNoArguments = 1;

	private static final int exitStatusUnhandled = 4;

	@Optional(
		defaultValue = "support@vendor.example",
		description = "who to notify on error",
		flag = "support"
	)
	@Nullable
	public String configSupportEmail;

	private void realStart(Console console, String[] args)
	{
		OptionApplier.Usage error = OptionApplier.apply(args, this);

		if (error != null)
		{
			error.showOn(console);
			// An empty argument array gives status 1; any other argument array that produced
			// errors, including one with only -help, gives 2.
			Habitat.exit(args.length == 0
				? exitStatusNoArguments
				: exitStatusInvalidArguments);
		}
		
		// Reached only after option parsing recorded no errors, because configSupportEmail is set
		// by OptionApplier.
		Support.setEmailAddress(Ensure.notNull(configSupportEmail));

		setupLogging();
		Result result = execute();
		if (result.failed())
		{
			console.show(result);
			Habitat.exit(exitStatusFailed);
		}

		Habitat.exit(0);
	}

	private void setupLogging()
	{
		// Runs first so the startup line below goes to whatever log a subclass configures.
		initializeLog();
		Log.info("application: " + Habitat.applicationName() + ", user: " + Habitat.userName() + ", pid: "
		        + Habitat.processId() + ", os: " + Habitat.operatingSystem());
		Habitat.logEnvironment();
	}
}
