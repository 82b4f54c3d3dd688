/*
 * Adds two boxed numbers of the same runtime class by unboxing them to the matching primitive or
 * BigDecimal and boxing the sum again. The nested JUnit class checks the matching-type sums and
 * the mismatch error.
 */
package im.common.math;

import im.common.Ensure;
import im.common.ProgramError;
import im.common.testing.TestBase;

import java.math.BigDecimal;

import org.junit.Test;

/**
 * {@link java.lang.Number} extensions
 */
@SuppressWarnings("unchecked")
public class NumberEx {
  private NumberEx() {}

  /**
   * Adds the numbers.  a and b must be of the same type.
   */
  public static Number add(Number a, Number b) {
    // The classes are compared exactly, so Integer and Long never mix, and a subclass of
    // BigDecimal falls through to the unsupported-type error.
    Class aClass = a.getClass();
    Class bClass = b.getClass();
    if (aClass != bClass) {
      throw ProgramError.withMessage("a and b are of incompatible types");
    }

    if (aClass == Integer.class) {
      // Integer addition wraps on overflow, e.g. Integer.MAX_VALUE plus 1 gives Integer.MIN_VALUE.
      return ((Integer) a).intValue() + ((Integer) b).intValue();
    } else if (aClass == Long.class) {
      return ((Long) a).longValue() + ((Long) b).longValue();
    } else if (aClass == Short.class) {
      // Short operands are promoted to int, so the cast narrows the sum back, e.g. 30000 plus
      // 30000 gives -5536.
      return (short) (((Short) a).shortValue() + ((Short) b).shortValue());
    } else if (aClass == Byte.class) {
      // Same narrowing for bytes, e.g. 100 plus 100 gives -56.
      return (byte) (((Byte) a).byteValue() + ((Byte) b).byteValue());
    } else if (aClass == Double.class) {
      return ((Double) a).doubleValue() + ((Double) b).doubleValue();
    } else if (aClass == Float.class) {
      return ((Float) a).floatValue() + ((Float) b).floatValue();
    } else if (aClass == BigDecimal.class) {
      return Ensure.notNull(((BigDecimal) a).add((BigDecimal) b));
    }
    throw ProgramError.withMessage("Unsupported Number type " + aClass);
  }

  public static class Tests extends TestBase {

    @Test
    public void testAdd() {
      assertEquals(5, add(2, 3));
      assertEquals((long) 5, NumberEx.add((long) 2, (long) 3));
      assertEquals(3.14, NumberEx.add(3.00, .14));

      // An Integer and a Double have different classes, so the class check throws before any
      // arithmetic.
      expectProgramError("Check incompatible types",
          new TestBase.Code() { public void run() throws Throwable { add(2, 3.50); }});
    }
  }
}
