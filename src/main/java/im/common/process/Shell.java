/*
 * Starts external processes with ProcessBuilder and hands back a ShellOutput, which either wraps
 * the running process or holds the exception that stopped it from starting. execute resolves the
 * first token to a full path, runs Windows batch files through cmd.exe /C and marks other commands
 * executable, starts the process in the command's directory and registers a cancel hook that
 * destroys it. Getting results starts one reader thread each for stdout and stderr, waits for the
 * exit code, removes the cancel hook and then joins the readers with a timeout. The tests at the
 * top are gated on the platform and return early elsewhere.
 */
package im.common.process;

import im.common.Disposable;
import im.common.Ensure;
import im.common.Habitat;
import im.common.ProgramError;
import im.common.Threads;
import im.common.functions.Actions;
import im.common.io.Filename;
import im.common.jobs.CancelToken;
import im.common.rx.Observable;
import im.common.testing.TestBase;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.junit.Ignore;
import org.junit.Test;

/**
 * Commands have arrays of tokens, and allow actual processes to be executed.
 */
public class Shell {
  public static class Tests extends TestBase {
    @Test
    public void runBatchFile42() {
      // On other platforms the test returns early and passes without checking anything.
      if (!Habitat.isWindows()) {
        return;
      }

      Filename file = tempDir().write("hello.bat", "exit /B 42\r\n");
      file.makeExecutable();

      ShellOutput output = Shell.execute(CancelToken.create(), file.fullPath());
      assertEquals(42, output.waitForCompletion().exitCode());
    }

    @Test
    public void runBatchFileZero() {
      if (!Habitat.isWindows()) {
        return;
      }

      Filename file = tempDir().write("hello.cmd", "exit /B 0\r\n");
      ShellOutput output = Shell.execute(CancelToken.create(), file.fullPath());
      assertEquals(0, output.waitForCompletion().exitCode());
    }

    @Test
    public void testCancelBeforeStart() {
      if (Habitat.isWindows()) {
        return;
      }

      Filename file = tempDir().write("hello", "sleep 10000\n");

      CancelToken cancel = CancelToken.create();
      // With the token already cancelled, execute returns a ShellOutputException before starting,
      // so the result is the empty one.
      cancel.cancel();

      ShellOutput output = Shell.execute(cancel, file.fullPath());
      assertTrue(output.wasException());
      assertEquals("", output.waitForCompletion().standardOutput());
    }

    @Test
    public void testCancelScript() {
      if (Habitat.isWindows()) {
        return;
      }

      Filename file = tempDir().write("hello", "sleep 10000\n");

      CancelToken cancel = CancelToken.create();
      ShellOutput output = Shell.execute(cancel, file.fullPath());

      // The pause lets the process start, so the cancel runs through the onCancel hook that
      // destroys it.
      Threads.sleep(1000);
      cancel.cancel();
      String text = output.waitForCompletion().standardOutput();
      System.out.println("the result was '" + text + "'");
    }

    @Ignore("for local fun")
    @Test
    public void testLocal() {
      ShellOutput output = Shell.execute(CancelToken.create(), "D:\\Temp\\ConsoleApplication1.exe");
      ShellResult result = output.waitForCompletion();
      System.out.println("Exit code is " + result.exitCode());
      System.out.println("Standard Output");
      System.out.println(result.standardOutput());
      System.out.println("Standard Error");
      System.out.println(result.standardError());
    }

    @Test
    public void testUnixScript() {
      if (Habitat.isWindows()) {
        return;
      }

      Filename file = tempDir().write("hello", "echo falafel");
      ShellOutput output = Shell.execute(CancelToken.create(), file.fullPath());
      String text = output.waitForCompletion().standardOutput();
      System.out.println("the result was '" + text + "'");
      // Lines are joined without a trailing newline, so a single echo yields exactly "falafel".
      assertEquals("falafel", text);
    }

    @Test
    public void testUnixScriptLines() {
      if (Habitat.isWindows()) {
        return;
      }

      Filename file = tempDir().write("hello", "echo falafel\necho kebab\n");
      ShellOutput output = Shell.execute(CancelToken.create(), file.fullPath());
      assertEquals("falafel\nkebab", output.waitForCompletion().standardOutput());
    }

    @Test
    public void testWindowsScript() {
      if (!Habitat.isWindows()) {
        return;
      }

      // The >&2 redirect sends "kebab" to stderr, and exit /b 11 sets the exit code checked below.
      Filename file = tempDir().write("hello.bat", "@echo off\r\necho falafel\r\necho kebab>&2\r\nexit /b 11");

      ShellOutput output = Shell.execute(CancelToken.create(), file.fullPath());
      ShellResult result = output.waitForCompletion();
      assertEquals("falafel", result.standardOutput());
      assertEquals("kebab", result.standardError());
      assertEquals(11, result.exitCode());
    }
  }

  /*
   Executes command as a shell and returns the result.
   */
  public static ShellOutput execute(CancelToken cancel, List<String> commands) {
    // A null environment leaves the child with the environment ProcessBuilder inherits.
    return execute(cancel, null, commands);
  }

  /**
   Executes command as a shell and returns the result.
   */
  public static ShellOutput execute(CancelToken cancel, @Nullable Map<String, String> environmentVariables, List<String> commands) {
    try {
      // An empty list throws here, and the catch below returns that as a ShellOutputException.
      Filename theCommand = Filename.from(Ensure.notNull(commands.get(0)));
      List<String> actualCommands = new ArrayList<String>(commands);

      // The list is copied first, so the caller's list is not changed.
      actualCommands.set(0, theCommand.fullPath());

      // The extension test uses the token as given, e.g. [a.bat, x] becomes [cmd.exe, /C, full
      // path of a.bat, x].
      if (Habitat.isWindows() && (commands.get(0).endsWith(".bat") || commands.get(0).endsWith(".cmd"))) {
        List<String> newList = new ArrayList<String>(actualCommands);
        newList.add(0, "C:\\windows\\system32\\cmd.exe");
        newList.add(1, "/C");
        actualCommands = newList;
      } else {
        Filename first = Filename.from(Ensure.notNull(commands.get(0)));
        first.makeExecutable();
      }

      ProcessBuilder pb = new ProcessBuilder(actualCommands);
      // The working directory is the directory that holds the command.
      pb.directory(theCommand.directory().asFile());
      addEnvironmentVariables(pb, environmentVariables);
      // Cancellation is checked only here, before start; a cancel after start goes through the
      // hook below.
      if (cancel.isCancelled()) {
        return new ShellOutputException(ProgramError.withMessage("cancelled"));
      }
      final Process process = Ensure.notNull(pb.start());

      // The returned Disposable is kept so the hook can be removed once the process has exited.
      Disposable closer = cancel.onCancel(new Actions.Action() {
        @Override
        public void run() {
          process.destroy();
        }
      });

      return new ShellOutputImpl(closer, process);
    } catch (Exception ex) {
      return new ShellOutputException(ex);
    }
  }

  public static ShellOutput execute(CancelToken cancel, Map<String, String> environment, String... commands) {
    return execute(cancel, environment, Ensure.notNull(Arrays.asList(commands)));
  }


  public static ShellOutput execute(CancelToken cancel, String... commands) {
    return execute(cancel, Ensure.notNull(Arrays.asList(commands)));
  }

  /**
   * Gathers every line of one stream into a single string on its own thread; output() is complete
   * only after the thread has finished.
   */
  private static class CollectingStreamReader extends StreamReader {
    private final StringBuilder _buffer = new StringBuilder(10000);
    private boolean _hasLine;

    public static CollectingStreamReader create(InputStream in) {
      CollectingStreamReader reader = new CollectingStreamReader(in);
      reader.start();
      return reader;
    }

    private CollectingStreamReader(InputStream in) {
      super(in);
    }

    public String output() {
      return Ensure.notNull(_buffer.toString());
    }

    @Override
    protected void processException(Exception ex) {
      // Read errors become part of the collected text rather than being raised.
      _buffer.append(ex);
    }

    @Override
    protected void processLine(String line) {
      // A separator goes before every line except the first, e.g. lines a and b give "a\nb", and
      // an empty stream gives "".
      if (_hasLine) {
        _buffer.append('\n');
      }
      _hasLine = true;
      _buffer.append(line);
    }
  }

  private static void addEnvironmentVariables(ProcessBuilder builder, @Nullable Map<String, String> environmentVariables) {
    if (environmentVariables != null) {
      // Given entries override inherited variables that have the same name.
      builder.environment().putAll(environmentVariables);
    }
  }

  /**
   * Passes each line to the callback as soon as it is read, on the reader thread.
   */
  private static class OutputStreamReader extends StreamReader {
    private final Actions.Action1<String> _output;

    public static OutputStreamReader create(InputStream in, Actions.Action1<String> output) {
      OutputStreamReader reader = new OutputStreamReader(in, output);
      reader.start();
      return reader;
    }

    private OutputStreamReader(InputStream in, Actions.Action1<String> output) {
      super(in);
      _output = output;
    }

    @Override
    protected void processException(Exception ex) {
    }

    @Override
    protected void processLine(String line) {
      _output.run(line);
    }
  }

  /**
   Used when an exception occurs before the output stream was created.
   */
  private static class ShellOutputException implements ShellOutput {
    private final Throwable _exception;

    public ShellOutputException(Throwable exception) {
      _exception = exception;
    }

    @Nullable
    @Override
    public Throwable exception() {
      return _exception;
    }

    public String toString() {
      return Ensure.notNull(_exception.toString());
    }

    @Override
    public Observable<ShellUpdate> updates() {
      // The stored exception is delivered as an error to subscribers.
      return Observable.error(_exception);
    }

    @Override
    public ShellResult waitForCompletion() {
      return ShellResultEmpty.instance;
    }

    @Override
    public int waitForCompletion(ShellOutputListener subject) {
      // Returns -1 without calling any method of the listener.
      return -1;
    }

    @Override
    public boolean wasException() {
      return true;
    }
  }

  private static class ShellOutputImpl implements ShellOutput {
    private final Disposable _closer;
    private final Process _process;

    public ShellOutputImpl(Disposable closer, Process process) {
      _closer = closer;
      _process = process;
    }

    @Nullable
    @Override
    public Throwable exception() {
      return null;
    }

    @Override
    public Observable<ShellUpdate> updates() {
      throw ProgramError.notImplementedYet();
    }

    /*
     Waits until the output is complete.
     This does not close the process.
    */
    public ShellResult waitForCompletion() {
      try {
        // Both readers start before waitFor, so both pipes are drained while the child runs; a
        // child blocked on a full pipe would otherwise never exit.
        CollectingStreamReader stdout = CollectingStreamReader.create(Ensure.notNull(_process.getInputStream()));
        CollectingStreamReader stderr = CollectingStreamReader.create(Ensure.notNull(_process.getErrorStream()));
        int exitCode = _process.waitFor();
        // The hook is removed after exit, so a later cancel no longer acts on this process.
        _closer.close();

        // The joins make output() see the lines read before the limit, waiting up to five seconds
        // for each reader.
        stdout.join(5000); // should only take a second or so but this is just to not kill ourselves
        stderr.join(5000); // should only take a second or so but this is just to not kill ourselves

        stdout.close();
        stderr.close();
        return new ShellResultImpl(exitCode, stdout.output(), stderr.output());
      } catch (Exception ex) {
        // Any failure, including interruption, gives exit code -1 and empty text, the same as a
        // failed start.
        return ShellResultEmpty.instance;
      }
    }

    @Override
    public int waitForCompletion(final ShellOutputListener handler) {
      StreamReader stdout = OutputStreamReader.create(Ensure.notNull(_process.getInputStream()), new Actions.Action1<String>() {
        @Override
        public void run(String data) {
          handler.onStdout(data);
        }
      });

      StreamReader stderr = OutputStreamReader.create(Ensure.notNull(_process.getErrorStream()), new Actions.Action1<String>() {
        @Override
        public void run(String data) {
          handler.onStderr(data);
        }
      });

      try {
        int exitCode = _process.waitFor();
        _closer.close();

        stdout.join(5000); // should only take a second or so but this is just to not kill ourselves
        stderr.join(5000); // should only take a second or so but this is just to not kill ourselves

        stdout.close();
        stderr.close();

        // onTerminate runs after both joins, so it comes after the lines that were delivered
        // within the timeout.
        handler.onTerminate(exitCode);
        return exitCode;
      } catch (InterruptedException e) {
        // Unlike the collecting variant, interruption here is rethrown as a ProgramError.
        throw ProgramError.insteadOf(e);
      }
    }

    @Override
    public boolean wasException() {
      return false;
    }
  }

  /**
   Used when an exception occurs before the output stream was created.
   */
  private static class ShellResultEmpty implements ShellResult {
    /**
     * Holds no state, so one shared instance serves every failed result.
     */
    public static final ShellResult instance = new ShellResultEmpty();

    @Override
    public int exitCode() {
      return -1;
    }

    @Override
    public String standardError() {
      return "";
    }

    @Override
    public String standardOutput() {
      return "";
    }
  }

  private static class ShellResultImpl implements ShellResult {
    public int _exitCode;
    public String _standardError;
    public String _standardOutput;

    /**
     * Takes stdout before stderr, matching the order used when the collected output is built.
     */
    public ShellResultImpl(int exitCode, String standardOutput, String standardError) {
      _exitCode = exitCode;
      _standardOutput = standardOutput;
      _standardError = standardError;
    }

    public int exitCode() {
      return _exitCode;
    }

    public String standardError() {
      return _standardError;
    }

    public String standardOutput() {
      return _standardOutput;
    }
  }

  /**
   * Runs as a thread that reads its stream line by line until the end; subclasses decide what to
   * do with each line and each error.
   */
  private static abstract class StreamReader extends Thread {
    private final InputStream in;

    public StreamReader(InputStream in) {
      this.in = in;
    }

    public void close() {
      try {
        in.close();
      } catch (Exception ex) {
        // A failure to close is rethrown as a ProgramError to the caller of close.
        throw ProgramError.insteadOf(ex);
      }
    }

    @Override
    public void run() {
      BufferedReader br = null;
      try {
        // InputStreamReader without a charset decodes with the platform default.
        br = new BufferedReader(new InputStreamReader(in));
        String line = null;
        // readLine strips line terminators, including the \r\n that Windows scripts write.
        while ((line = br.readLine()) != null) {
          processLine(line);
        }
      } catch (Exception e) {
        processException(e);
      } finally {
        try {
          Ensure.notNull(br).close();
        } catch (IOException e) {
          processException(e);
        }
      }
    }

    protected abstract void processException(Exception ex);

    protected abstract void processLine(String line);
  }
}
