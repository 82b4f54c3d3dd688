package im.common.strings;

import im.common.Ensure;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Regex
	{
	/**
	 * Match the patterns against the input in turn. This returns the first
	 * matcher that successfully matches, otherwise the matcher of the last
	 * pattern.
	 */
	public static Matcher matchFirst(final CharSequence input,
		final Pattern... patterns)
		{
		var m = (Matcher) null;
		for (final Pattern p : patterns)
			{
			m = p.matcher(input);
			if (Ensure.notNull(m).matches())
				{
				break;
				}
			}
		return Ensure.notNull(m);
		}

	private Regex()
		{
		// do not instantiate
		}
	}
