package im.common;

import im.common.communication.Support;
import im.common.logs.Log;
import im.common.testing.TestBase;
import im.common.time.Clock;

import org.junit.Test;

/**
 * Any kind of error that happens in the program
 */
public class Errors {
  @SuppressWarnings("javadoc")
  public static class Tests extends TestBase {
    @Test
    public void testhandleSilently() {
      Errors.handleSilently(ProgramError.withMessage("this is valid"), "test handle silently doesn't throw");
    }
  }

  /**
   * Prints the error and notifies support about it
   * 
   * @param theError
   */
  public static void handle(Throwable theError) {
    System.err.println(theError.toString());
    theError.printStackTrace();
    final String subject = "Error on " + Habitat.machineName() + " " + Clock.now().toStringSortable();
    final String body = Ensure.notNull(theError.toString());
    Support.notify(ThrowableEx.locationKey(theError), subject, body);
  }

  /**
   * Logs the error and moves on.
   * 
   * @param theError
   * @param message
   */
  public static void handleSilently(Throwable theError, String message) {
    Log.error(theError.toString() + "\n" + message);
    Log.stackTrace(theError);
  }

  private Errors() {
    // prevent construction
  }
}
