package im.common.logs;

/**
 * Logs to the console: information to standard output, errors to standard error.
 */
public class ConsoleLogger extends PrintStreamLogger {
  public static final ConsoleLogger instance = new ConsoleLogger();

  private ConsoleLogger() {
    super(System.out, System.err);
  }

  /** Follows System.out and System.err, which tests may redirect */
  @Override
  protected void checkStreams() {
    setStreams(System.out, System.err);
  }
}
