/*
 * Splits command-line tokens into flags with values and loose extra values. The builder walks the
 * tokens in order: a token starting with '-' opens a flag, and any flag still open is stored with
 * an empty value. The next plain token becomes the open flag's value, and plain tokens with no
 * open flag go to the extra list. Flag names are lower-cased both when stored and when looked up,
 * so matching ignores case.
 */
package im.common.applications;

import im.common.Ensure;
import im.common.StringEx;
import im.common.json.Json;
import im.common.testing.TestBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.junit.Test;

/** Utility to store a command line; usually passed to an application's main method.
 * The command line arguments are expected to include a series of flags preceded by '-'.
 * Any other arguments that are not the value of a flag are stored in a list - see extraValues(). */
public class CommandLine
{
	public static class Tests extends TestBase
	{
		@Test
        public void testcreateFromString()
        {
			CommandLine commandLine = CommandLine.from("-a 10 -b 20");
			System.out.println(commandLine.toString());
			assertEquals("10", commandLine.valueOf("a"));
			assertEquals("20", commandLine.valueOf("b"));
        }

		@Test
		public void testflagsAndValues()
		{
			String[] values = new String[] { "-a", "-b", "hello", "-c", "goodbye", "forever", "and ever" };
			CommandLine arguments = CommandLine.from(values);
			assertTrue("check for a", arguments.hasFlag("a"));
			assertTrue("check for b", arguments.hasFlag("b"));
			assertTrue("check for c", arguments.hasFlag("c"));
			assertFalse("check for d", arguments.hasFlag("d"));
			// Passes because hasFlag lower-cases its argument and so matches the stored key c.
			assertTrue("check for C", arguments.hasFlag("C"));
			assertEquals("hello", arguments.valueOf("b"));
			assertEquals("goodbye", arguments.valueOf("c"));
			// After goodbye closes c, forever and "and ever" have no open flag and become extras;
			// "and ever" stays one token because it is given as one array element.
			assertEquals(Integer.valueOf(2), Integer.valueOf(arguments.extraValues().length));
			assertEquals("forever", arguments.extraValues()[0]);
			assertEquals("and ever", arguments.extraValues()[1]);
			System.out.println(arguments.toString());
		}

		@Test
        public void testJustValues()
		{
			String[] values = new String[] { "hello", "world", "this", "is", "a", "test" };
			CommandLine arguments = CommandLine.from(values);
			assertEquals(Integer.valueOf(6), Integer.valueOf(arguments.extraValues().length));
        }

		@Test
        public void testnoValues()
		{
			String[] values = new String[0];
			// An empty array yields no flags and no extras; the test only checks that nothing
			// throws.
			CommandLine.from(values);
        }
	}

	public static CommandLine from(String commandLine)
	{
		return from(StringEx.parseCommandLine(commandLine));
	}

	public static CommandLine from(String[] args)
	{
		CommandLineArgumentsBuilder builder = new CommandLineArgumentsBuilder();
		for (String arg : args)
			builder.add(Ensure.notNull(arg));
		return builder.finish();
	}

	// <private
	private final Map<String, String> _arguments;

	/** The extra values found on the command line that are not values of flags. */
    private final String[] _extra;
    
	// private>

	public CommandLine(Map<String, String> arguments, List<String> extra)
	{
		_arguments = arguments;

		// The list is copied into an array, so later changes to the caller's list do not show
		// here; the map is kept as passed.
		_extra = new String[extra.size()];
		extra.toArray(_extra);
	}

	public String[] extraValues()
	{
		return Ensure.notNull(_extra);
	}

	public boolean hasFlag(String flag)
	{
		// True even for a flag given without a value, since such flags are stored with an empty
		// string.
		return _arguments.containsKey(flag.toLowerCase());
	}

	@Override
	public String toString()
	{
		return Json.encode(this);
	}

	@Nullable
	public String valueOf(String flag)
	{
		// Returns null for an absent flag and an empty string for a flag given with no value, e.g.
		// a in "-a -b x".
		return _arguments.get(flag.toLowerCase());
	}

	// <private

    private static class CommandLineArgumentsBuilder
	{
		private final Map<String, String> _arguments = new HashMap<String, String>();

		/** The current argument's flag that hasn't finished processing yet. */
		@Nullable
        private String _currentArgument;

		private final List<String> _extra = new ArrayList<String>();

		public void add(String next)
		{
			// Any token starting with '-', including one such as -5, opens a new flag rather than
			// serving as a value.
			if (next.startsWith("-"))
			{
				// Closes a flag still waiting for a value with an empty string, e.g. "-a -b"
				// stores a as empty.
				finishCurrentArgument("");
				_currentArgument = next.substring(1);
			}
			else if (_currentArgument != null)
				finishCurrentArgument(next);
			else
				_extra.add(next);
		}

		public CommandLine finish()
		{
			// Closes a trailing flag, such as the -help in "x -help", storing it with an empty
			// value.
			finishCurrentArgument("");
			return new CommandLine(Ensure.notNull(_arguments), Ensure.notNull(_extra));
		}

        private void finishCurrentArgument(String value)
		{
			String argument = _currentArgument;
			if (argument == null)
				return;
			// A repeated flag overwrites its earlier value, so the last occurrence wins.
			_arguments.put(argument.toLowerCase(), value);
			_currentArgument = null;
		}
	}

	// private>
}
