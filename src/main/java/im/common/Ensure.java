/*
 * Static guards that throw ProgramError on a null or empty argument and otherwise return the
 * value, so they can wrap an expression inline.
 */
package im.common;

import javax.annotation.Nullable;

/**
 * Checked casting and other assertions
 */
@SuppressWarnings("unchecked")
public class Ensure {

  private static Object _nullValue = new Object();
  static {
    try {
      // Reflection overwrites the field with null once the class loads, so nullValue returns null;
      // a failure here becomes a ProgramError.
      Ensure.class.getDeclaredField("_nullValue").set(null, null);
    } catch (final Exception theException) {
      throw ProgramError.insteadOf(theException);
    }
  }

  /**
   * Only an empty string counts as blank, so "  " passes; the name is checked before the value.
   */
  public static String notBlank(String name, @Nullable String value) {
    if (name.isEmpty()) {
      throw new ProgramError("Parameter name was blank");
    }
    if (value == null) {
      throw new ProgramError("Parameter " + name + " was null");
    }
    if (value.isEmpty()) {
      throw new ProgramError("Parameter " + name + " was blank");
    }
    return value;
  }

  public static <T> T notNull(String name, @Nullable T value) {
    if (name.isEmpty()) {
      throw new ProgramError("Parameter name was blank");
    }
    if (value == null) {
      throw new ProgramError("Parameter " + name + " was null");
    }
    return value;
  }

  public static <T> T notNull(@Nullable T value) {
    if (value == null) {
      throw new ProgramError("value was null");
    }
    return value;
  }

  /**
   * @param <T>
   * @return a value to represent {@code null}
   */
  public static <T> T nullValue() {
    // The unchecked cast lets callers receive null as any type T.
    return (T) _nullValue;
  }

  private Ensure() {
    // prevent instances
  }
}
