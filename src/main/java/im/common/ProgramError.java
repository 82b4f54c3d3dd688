package im.common;

import im.common.testing.TestBase;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

/**
 * Represents a program in an unexpected state, lightly more structured than
 * simply IllegalStateException
 */
public class ProgramError extends RuntimeException {
  /**
   * A fixed value keeps the serialized form stable across recompiles.
   */
  private static final long serialVersionUID = -4905059742337319990L;

  @SuppressWarnings("javadoc")
  public static class Tests extends TestBase {
    @Test
    public void testInsteadOfExceptionWithoutMessage() {
      final IOException cause = new IOException();
      // IOException is checked, so insteadOf must wrap it rather than return it.
      assertEquals(cause, ProgramError.insteadOf(cause).getCause());
    }
  }

  /**
   * @param throwable
   *          exception this is wrapping
   * @return a new ProgramError wrapping the supplied Error
   */
  public static ProgramError alwaysInsteadOf(Throwable throwable) {
    // Wraps even a RuntimeException, unlike insteadOf.
    return new ProgramError(Safe.string(throwable.getMessage()), throwable);
  }

  /**
   * @param throwable
   *          exception this is wrapping
   * @return a new ProgramError wrapping the supplied Error if necessary
   */
  public static RuntimeException insteadOf(Throwable throwable) {
    // Unchecked exceptions pass through unchanged, keeping their own type for callers that catch
    // it.
    if (throwable instanceof RuntimeException) {
      return (RuntimeException) throwable;
    }

    return new ProgramError(Safe.string(throwable.getMessage()), throwable);
  }

  /**
   * @param throwable
   *          exception this is wrapping
   * @param extraMessage
   * @param arguments
   * @return a new ProgramError wrapping the supplied Error
   */
  public static RuntimeException insteadOf(Throwable throwable, String extraMessage, Object... arguments) {
    // Message reads "extra - original"; a null original message appears as the text "null".
    return new ProgramError(Ensure.notNull(Safe.format(extraMessage, arguments) + " - " + throwable.getMessage()), throwable);
  }

  /**
   * @return a prefab error for not done yet
   */
  public static RuntimeException notImplementedYet() {
    return ProgramError.withMessage("not implemented yet");
  }

  /**
   * @param message
   *          message to attach to the Exception
   * @return a Program Error
   */
  public static RuntimeException withMessage(String message) {
    return new ProgramError(message);
  }

  /**
   * @param format
   *          String format to use for the message
   * @param arguments
   *          arguments to substitute into the format
   * @return a Program Error
   */
  public static RuntimeException withMessage(String format, Object... arguments) {
    // A format that does not match its arguments throws from String.format before any error is
    // built.
    return ProgramError.withMessage(Ensure.notNull(String.format(format, arguments)));
  }

  /**
   * Per-instance flag that breaks recursion in toString.
   */
  private final AtomicBoolean _inToString = new AtomicBoolean();

  /**
   * create the new ProgramError
   */
  protected ProgramError() {
    super();
  }

  /**
   * create the new ProgramError
   * 
   * @param message
   */
  protected ProgramError(String message) {
    super(message);
  }

  /**
   * create the new ProgramError
   * 
   * @param message
   * @param cause
   */
  protected ProgramError(String message, Throwable cause) {
    super(message, cause);
  }

  /**
   * @param cause
   */
  protected ProgramError(Throwable cause) {
    super(cause);
  }

  /**
   * @return a description of the error including message and stack
   */
  public String longMessage() {
    return ThrowableEx.longMessage(this);
  }

  @Override
  public String toString() {
    // guard against recursion when the long message prints this error
    if (!_inToString.compareAndSet(false, true)) {
      return "";
    }
    try {
      return longMessage();
    } finally {
      _inToString.set(false);
    }
  }
}
