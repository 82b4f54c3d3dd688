/*
 * Sends static error and info calls to one process-wide default logger, with per-category loggers
 * kept in a map that loggerFor consults. The default starts as the console logger and is replaced
 * by toConsole or toDirectory. Directory targets fall back to the console when a debugger is
 * detected.
 */
package im.common.logs;

import im.common.Habitat;
import im.common.ThrowableEx;
import im.common.collections.MapEx;
import im.common.io.Filename;
import im.common.testing.TemporaryDirectory;

import java.util.HashMap;
import java.util.Map;

/**
 * Common logging functionality for ProgramError etc.
 */
public final class Log {
  private Log() {}

  public static void error(String message) {
    _logger.error(message);
  }

  public static void error(String format, Object... args) {
    _logger.error(format, args);
  }

  public static void error(Throwable error, String message) {
    _logger.error(error, message);
  }

  public static void error(Throwable error, String format, Object... args) {
    _logger.error(error, format, args);
  }

  public static void info(String message) {
    _logger.info(message);
  }

  public static void info(String format, Object... args) {
    _logger.info(format, args);
  }

  public static Logger loggerFor(String category) {
    // An unmapped category gets the default logger current at this call; a later toDirectory does
    // not change a logger already handed out.
    return MapEx.getDefault(_categoryLogger, category, _logger);
  }

  /** Dumps the stack trace of theException.  A replacement for printStackTrace(); */
  public static void stackTrace(Throwable theError) {
    // Any failure while formatting or writing the trace is swallowed, so reporting an error cannot
    // itself throw.
    try {
      error(ThrowableEx.stackTrace(theError));
    } catch (Throwable t) {
      // rather literally: when you have an exception while logging an exception.
    }
  }

  public static void toConsole() {
    _logger = ConsoleLogger.instance;
  }

  public static void toConsole(String category) {
    _categoryLogger.put(category, ConsoleLogger.instance);
  }

  public static void toDirectory(Filename directory) {

    if (Habitat.isUnderDebugger()) {
      toConsole();
    } else {
      // Only the default logger is replaced; category loggers already registered keep their
      // targets.
      _logger = FileLogger.create(directory);
    }
  }

  public static void toDirectory(String category, Filename directory) {

    if (Habitat.isUnderDebugger()) {
      toConsole(category);
    } else {
      _categoryLogger.put(category, FileLogger.create(directory, category));
    }
  }

  /**
   Creates a directory in the user's temp directory, and directs the logging there.
   */
  public static void toTempDirectory() {
    toDirectory(TemporaryDirectory.createButKeepAround().path());
  }

  /**
   * Keyed by category name; registering the same category again replaces its earlier logger.
   */
  private static final Map<String, Logger> _categoryLogger = new HashMap<String, Logger>();

  private static Logger _logger = ConsoleLogger.instance;
}
