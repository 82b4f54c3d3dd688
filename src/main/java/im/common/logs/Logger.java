/*
 * Lets callers write log messages at two levels, error and info, as plain or formatted text, with
 * error also taking a throwable.
 */
package im.common.logs;

/**
 * Somewhere to write log messages
 */
public interface Logger {
  void error(String message);

  void error(String format, Object... args);

  void error(Throwable error, String message);

  void error(Throwable error, String format, Object... args);

  void info(String message);

  void info(String format, Object... args);
}
