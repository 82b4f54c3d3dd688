package im.common.testing;

import im.common.Ensure;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/** Captures what is written to System.out and System.err until released */
public class ConsoleTrap
	{
	public static ConsoleTrap create()
		{
		return new ConsoleTrap();
		}

	private final ByteArrayOutputStream _captured = new ByteArrayOutputStream();
	private final PrintStream _err = Ensure.notNull(System.err);
	private final PrintStream _out = Ensure.notNull(System.out);

	private ConsoleTrap()
		{
		final PrintStream trap = new PrintStream(_captured, true);
		System.setOut(trap);
		System.setErr(trap);
		}

	/** Restores the console and returns what was written to it meanwhile */
	public String release()
		{
		System.out.flush();
		System.err.flush();
		System.setOut(_out);
		System.setErr(_err);
		return Ensure.notNull(_captured.toString());
		}
	}
