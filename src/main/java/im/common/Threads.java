package im.common;

import im.common.testing.TestBase;
import im.common.threading.ThreadEx;

import org.junit.Test;

/**
 * Calls to manipulate Threads
 * 
 * @deprecated use {@link ThreadEx}
 */
@Deprecated
public class Threads extends ThreadEx {
  @SuppressWarnings("javadoc")
  public static class Tests extends TestBase {
    @Test
    public void testForCoverage() {
      DoNothing.with(new Threads());
    }
  }
}
