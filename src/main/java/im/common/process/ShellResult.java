package im.common.process;

/**
 * The exit code and collected output of a finished process.
 */
public interface ShellResult {
  int exitCode();

  String standardError();

  String standardOutput();
}
