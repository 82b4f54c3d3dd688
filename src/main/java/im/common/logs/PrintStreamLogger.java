package im.common.logs;

import im.common.Safe;
import im.common.ThrowableEx;
import im.common.time.Clock;

import java.io.PrintStream;

/**
 * A Logger that writes information to one stream and errors to another, each line stamped with the time.
 */
public class PrintStreamLogger implements Logger {
  private PrintStream _out;
  private PrintStream _err;

  public PrintStreamLogger(PrintStream out, PrintStream err) {
    _out = out;
    _err = err;
  }

  @Override
  public void error(String message) {
    write(true, "ERROR " + message);
  }

  @Override
  public void error(String format, Object... args) {
    error(Safe.format(format, args));
  }

  @Override
  public void error(Throwable error, String message) {
    error(message + "\n" + ThrowableEx.stackTrace(error));
  }

  @Override
  public void error(Throwable error, String format, Object... args) {
    error(error, Safe.format(format, args));
  }

  @Override
  public void info(String message) {
    write(false, "INFO " + message);
  }

  @Override
  public void info(String format, Object... args) {
    info(Safe.format(format, args));
  }

  /** Called before each write, so that a subclass may change the streams */
  protected void checkStreams() {
  }

  protected synchronized void setStreams(PrintStream out, PrintStream err) {
    _out = out;
    _err = err;
  }

  private synchronized void write(boolean isError, String message) {
    checkStreams();
    (isError ? _err : _out).println(Clock.now().toString() + " " + message);
  }
}
