package im.common;

import im.common.testing.TestBase;

import javax.annotation.Nullable;

import org.junit.Test;

/**
 * Catchall for the little formatting operations, guarded against errors.
 */
public class Safe {

  @SuppressWarnings("javadoc")
  public static class Tests extends TestBase {
    @Test
    public void testSafeString() {
      assertEquals("", Safe.string(null));
      assertEquals("1", Safe.string(1));
      assertEquals("hello", Safe.string("hello"));
    }
  }

  /**
   * @param message
   * @param arguments
   * @return a string.format-ed message
   */
  public static String format(final String message, final Object... arguments) {
    try {
      return Ensure.notNull(String.format(message, arguments));
    } catch (final Exception theError) {
      Errors.handleSilently(theError, "Failed to format string - message was " + message);
      return "[ERROR]";
    }
  }

  /**
   * @param toParse
   * @return the parsed integer or 0 if it can't be parsed
   */
  public static int integer(final String toParse) {
    try {
      return Integer.parseInt(toParse);
    } catch (final Exception theException) {
      return 0;
    }
  }

  /**
   * @param value
   * @return calls the to-string of the value, guarding against nulls and errors
   */
  public static String string(@Nullable final Object value) {
    try {
      if (value == null) {
        return "";
      }
      final String result = value.toString();
      return result == null ? "" : result;
    } catch (final Throwable theError) {
      Errors.handleSilently(theError, "trying to get a string representation");
      return "[ERROR]";
    }
  }

  /**
   * don't allow instances
   */
  private Safe() {}
}
