package im.common.process;

/**
 * Receives the output of a process line by line, and its exit code at the end.
 */
public interface ShellOutputListener {
  void onStderr(String data);

  void onStdout(String data);

  void onTerminate(int exitCode);
}
