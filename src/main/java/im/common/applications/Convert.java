package im.common.applications;

import im.common.Ensure;
import im.common.ProgramError;

/** Converter for Strings to pass to target types (such as int).  Used for
 * parsing command line input. */
public class Convert
{
	/** Convert the given text to an object of type destination. */
	public static Object to(String text, Class<?> destination)
	{
		if (destination == String.class)
			return text;

		if (destination == Integer.class)
			return Ensure.notNull(Integer.parseInt(text));

		if (destination == Integer.TYPE)
			return Ensure.notNull(Integer.parseInt(text));
		
		throw ProgramError.withMessage("Don't know how to convert to " + destination.getName());
	}

	// <private

	private Convert()
	{
		// There's no reason to instantiate this
	}

	// private>
}
