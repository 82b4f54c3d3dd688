package im.common;

import im.common.functions.Actions;
import im.common.io.Streams;

import java.io.PrintStream;
import java.util.Arrays;

/**
 * Utilities on top of throwable
 */
public class ThrowableEx {
  /**
   * @param theError
   * @return a key to represent the location the error occurred
   */
  public static String locationKey(Throwable theError) {
    // do /not/ use toString as toString exists to show context and such
    // information as the values of parameters.
    return "T" + Integer.toHexString(Arrays.hashCode(theError.getStackTrace()));
  }

  /**
   * @param throwable
   *          the throwable to describe
   * @return a description of the error more detailed than toString
   */
  public static String longMessage(final Throwable throwable) {
    return throwable.getMessage() + "\n" + stackTrace(throwable);
  }

  /**
   * Output the stack trace as a string
   * 
   * @param throwable
   *          exception to output
   * @return the stack trace as a string
   */
  public static String stackTrace(final Throwable throwable) {
    return Streams.printToString(new Actions.Action1<PrintStream>() {
      @Override
      public void run(PrintStream ps) {
        throwable.printStackTrace(ps);
      }
    });
  }

  /**
   * don't allow instances
   */
  private ThrowableEx() {}

}
