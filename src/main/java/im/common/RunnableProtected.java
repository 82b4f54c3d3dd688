package im.common;

/**
 * Runs a task so that its exceptions are handled instead of escaping to the
 * thread that runs it
 */
public class RunnableProtected {
  /**
   * @param runnable
   * @return a runnable that runs the given one and handles what it throws
   */
  public static Runnable insteadOf(final Runnable runnable) {
    return new Runnable() {
      @Override
      public void run() {
        try {
          runnable.run();
        } catch (Throwable e) {
          Errors.handle(e);
        }
      }
    };
  }

  private RunnableProtected() {
    // prevent construction
  }
}
