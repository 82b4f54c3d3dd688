package im.common.applications;

import im.common.Ensure;
import im.common.Result;

import java.io.PrintStream;

/** Where a command line application writes what the user should see. */
public class Console
{
	public static Console real()
	{
		return new Console(Ensure.notNull(System.out));
	}

	public final PrintStream out;

	private Console(PrintStream out)
	{
		this.out = out;
	}

	public void show(Result result)
	{
		out.println(result.toString());
	}
}
