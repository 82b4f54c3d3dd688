package im.common;

import im.common.collections.LinqList;
import im.common.json.Json;
import im.common.testing.TestBase;

import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.junit.Test;

/**
 * String Helpers
 */
public class StringEx {
  @SuppressWarnings("javadoc")
  public static class Tests extends TestBase {
    @Test
    public void testIsNullOrEmpty() {
      assertTrue(StringEx.isNullOrEmpty(null));
      assertTrue(StringEx.isNullOrEmpty(""));
      assertFalse(StringEx.isNullOrEmpty(" "));
      assertFalse(StringEx.isNullOrEmpty("hi"));
    }

    @Test
    public void testLeftElipsis() {
      assertEquals("[null]", StringEx.leftElipsis(null, 10));
      assertEquals("[null]", StringEx.leftElipsis(new Object() {
        @Override
        @Nullable
        public String toString() {
          return null;
        }
      }, 10));
      assertEquals("", StringEx.leftElipsis("", 10));
      assertEquals("apple", StringEx.leftElipsis("apple", -1289));
      assertEquals("apple", StringEx.leftElipsis("apple", 4));
      assertEquals("apple", StringEx.leftElipsis("apple", 10));
      assertEquals("appleba...", StringEx.leftElipsis("applebanana", 10));
      assertEquals("app...", StringEx.leftElipsis("applebanana", -3));
    }
  }

  /**
   * Render this object using json or [null] if null
   * 
   * @param obj
   * @return the json rendering, cut to at most 1000 characters
   */
  public static String defaultToString(@Nullable Object obj) {
    if (obj == null) {
      return "[null]";
    }

    return StringEx.leftElipsis(Json.encode(obj), 1000);
  }

  /**
   * Simply replaces a null with a default value
   * 
   * @param value1
   * @param value2
   *          default string if the value is null
   * @return value1 if it is not null otherwise default
   */
  public static String denull(@Nullable String value1, String value2) {
    return value1 != null ? value1 : value2;
  }

  /**
   * Simply replaces a null with a default value
   * 
   * @param value1
   * @param value2
   * @param value3
   *          default string if the value is null
   * @return value1 if it is not null otherwise default
   */
  public static String denull(@Nullable String value1, @Nullable String value2, String value3) {
    return value1 != null ? value1 : value2 != null ? value2 : value3;
  }

  /**
   * Simply replaces a null with a default value
   * 
   * @param value1
   * @param value2
   *          default string if the value is null
   * @return value1 if it is not null and not empty otherwise default
   */
  public static String deNullOrEmpty(@Nullable String value1, String value2) {
    return value1 != null && value1.length() > 0 ? value1 : value2;
  }

  /**
   * Simply replaces a null or empty string with a default value
   * 
   * @param value
   *          may be {@code null}
   * @param default1
   *          substituted for a return value if value is null or empty
   * @param default2
   *          substituted for a return value if value and default1 are null or
   *          empty
   * @return value if it is not null or empty otherwise default1 or default2
   */
  public static String deNullOrEmpty(@Nullable String value, @Nullable String default1, String default2) {
    return value != null && value.length() > 0 ? value : default1 != null && default1.length() > 0 ? default1 : default2;
  }

  /**
   * @param s
   * @return is it null or empty?
   */
  public static boolean isNullOrEmpty(@Nullable String s) {
    return s == null || s.length() == 0;
  }

  /**
   * @param obj
   * @param length
   * @return Get at most the left {@code length} number of characters from the
   *         string.
   */
  public static String leftElipsis(@Nullable Object obj, int length) {
    String value;
    if (obj == null) {
      value = "[null]";
    } else {
      value = obj.toString();
      if (value == null) {
        value = "[null]";
      }
    }

    if (length < 6) {
      length = 6;
    }

    if (value.length() <= length) {
      return value;
    }

    return value.substring(0, length - 3) + "...";
  }

  /**
   * Simply split on spaces
   * 
   * @param commandLine
   * @return the parts of the command line
   */
  public static String[] parseCommandLine(String commandLine) {
    return Ensure.notNull(commandLine.split(" "));
  }

  /**
   * @param s
   * @param prefix
   * @return s without the prefix if prefix was not null and s started with
   *         prefix
   */
  public static String removePrefix(String s, @Nullable String prefix) {
    if (prefix == null) {
      return s;
    } else if (s.startsWith(prefix)) {
      return Ensure.notNull(s.substring(prefix.length()));
    }

    return s;
  }

  /**
   * Splits on a character
   * 
   * @param s
   * @param delimiter
   * @return an array of strings
   */
  public static String[] split(String s, char delimiter) {
    return split(s, Ensure.notNull(String.valueOf(delimiter)));
  }

  /**
   * Splits on a string
   * 
   * @param s
   * @param delimiter
   * @return an array of strings
   */
  public static String[] split(String s, String delimiter) {
    return Ensure.notNull(s.split(Pattern.quote(delimiter)));
  }

  /**
   * @param s
   * @param regex
   * @return a split linq list
   */
  public static LinqList<String> splitRegex(final String s, final String regex) {
    return LinqList.fromArray(Ensure.notNull(s.split(regex)));
  }

  private StringEx() {
    // prevent new
  }
}
