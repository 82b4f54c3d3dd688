package im.common.process;

import im.common.rx.Observable;

import javax.annotation.Nullable;

/**
 * The running (or failed) process started by Shell.execute.
 */
public interface ShellOutput {
  /**
   * The exception that stopped the process from starting, if any.
   */
  @Nullable
  Throwable exception();

  Observable<ShellUpdate> updates();

  /**
   * Waits for the process to finish and returns everything it wrote.
   */
  ShellResult waitForCompletion();

  /**
   * Waits for the process to finish, passing each line to the listener as it arrives, and returns the exit code.
   */
  int waitForCompletion(ShellOutputListener listener);

  boolean wasException();
}
