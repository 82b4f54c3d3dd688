/*
 * Builds value-based composite keys from several elements, so that a group of values can act as a
 * single key in a map or set. Equality compares elements in order, the hash XORs the element
 * hashes, and toString joins the elements with underscores.
 */
package im.common.collections;

import im.common.Ensure;
import im.common.ProgramError;
import im.common.Safe;
import im.common.testing.TestBase;

import javax.annotation.Nullable;

import org.junit.Test;

/**
 * Useful for keying off multiple elements
 * 
 */
public class CompoundKey
{
	public static class Tests extends TestBase
	{
		@Test
		public void testEquals()
		{
			CompoundKey a = CompoundKey.from(23, "hello");
			CompoundKey b = CompoundKey.from(23, "goodbye");
			CompoundKey c = CompoundKey.from(23, "hello");

			assertEquals(a, c);
			assertFalse(a.equals(b));
			assertEquals(a.hashCode(), c.hashCode());
			// This check holds only because "hello" and "goodbye" hash differently; the two keys
			// share 23.
			assertFalse(a.hashCode() == b.hashCode());
		}

		@Test
		public void testtoString()
		{
			CompoundKey key = CompoundKey.from(1, "islessthan", 2);
			assertEquals("1_islessthan_2", key.toString());
		}
	}

	/**
	 * The varargs array itself becomes the key's storage. An array passed in explicitly is
	 * therefore shared with the caller, not copied.
	 */
	public static CompoundKey from(Object... values)
	{
		if (values.length == 0)
		{
			throw ProgramError.withMessage("you need some values");
		}
		return new CompoundKey(values);
	}

	private final Object[] _values;

	private CompoundKey(Object[] values)
	{
		_values = values;
	}

	@Override
	public boolean equals(@Nullable Object obj)
	{
		if (obj == null)
		{
			return false;
		}

		if (!(obj instanceof CompoundKey))
		{
			return false;
		}

		CompoundKey other = (CompoundKey) obj;
		Object[] otherValues = other._values;

		if (_values.length != otherValues.length)
		{
			return false;
		}

		for (int i = 0; i < _values.length; i++)
		{
			// Uses the left key's element equals, so a null element here throws
			// NullPointerException.
			if (!_values[i].equals(otherValues[i]))
			{
				return false;
			}
		}

		return true;
	}

	@Override
	public int hashCode()
	{
		int soFar = 0;
		for (Object _value : _values)
		{
			// XOR ignores order and cancels pairs. from(1, 2) and from(2, 1) hash alike but are
			// not equal, and from(5, 5) hashes to 0.
			soFar = soFar ^ _value.hashCode();
		}
		return soFar;
	}

	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		// The flag puts a separator only between elements, so from(1, "islessthan", 2) gives
		// "1_islessthan_2".
		boolean firstTime = true;
		for (Object value : _values)
		{
			if (firstTime)
			{
				firstTime = false;
			}
			else
			{
				builder.append("_");
			}
			builder.append(Safe.string(value));
		}
		return Ensure.notNull(builder.toString());
	}
}
