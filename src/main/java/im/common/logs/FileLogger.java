package im.common.logs;

import im.common.Ensure;
import im.common.Habitat;
import im.common.ProgramError;
import im.common.Unique;
import im.common.functions.Functions;
import im.common.io.Filename;
import im.common.testing.TemporaryDirectory;
import im.common.testing.TestBase;
import im.common.time.Clock;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.channels.FileChannel;

import javax.annotation.Nullable;

import org.apache.commons.io.output.NullOutputStream;
import org.junit.Test;

/**
 * An implementation of the Logger interface that writes to a file.
 */
public class FileLogger extends PrintStreamLogger {
  /**
   Creates a file name that does not already exist in the given directory.
   */
  private static Filename calculateFilename(Filename directory, final String logFileStem) {
    for (int i = 0; i < 10000; i++) {
      Filename candidate = directory.slash(logFileStem + "." +
          Clock.now().toStringSortableShort() +
          ((i > 0) ? String.format("_%04d.log", i) : ".log"));
      if (!candidate.exists()) {
        return candidate;
      }
    }
    return directory.slash(logFileStem + "." +
        Clock.now().toStringSortableShort() +
        Unique.id() + ".log");
  }

  /**
   * Creates a file based log which rolls over after the default roll threshold size
   */
  public static FileLogger create(Filename directory) {
    return create(directory, Habitat.applicationName(), defaultRollThreshold);
  }

  /**
   * Creates a file based log which rolls over at the given threshold.
   */
  public static FileLogger create(Filename directory, long rollThreshold) {
    return create(directory, Habitat.applicationName(), rollThreshold);
  }

  /**
   * Creates a file based log which rolls over after the default roll threshold size
   */
  public static FileLogger create(Filename directory, String logFileStem) {
    return create(directory, logFileStem, defaultRollThreshold);
  }

  /**
   * Creates a file based log which rolls over at the given threshold.
   */
  public static FileLogger create(final Filename directory, final String logFileStem, long rollThreshold) {
    directory.ensureDirectory();
    FileLogger result = new FileLogger(new Functions.Func<FileOutputStream>() {
      @Override
      public FileOutputStream run() {
        try {
          return new FileOutputStream(calculateFilename(directory, logFileStem).asFile(), true);
        } catch (FileNotFoundException theException) {
          throw ProgramError.insteadOf(theException);
        }
      }
    }, rollThreshold);
    result.changeStreams();
    return result;
  }

  /**
   By default, the log file rolls over if it gets bigger than 10 MB.
   */
  public static long defaultRollThreshold = 10000000;

  /**
   * Constructor is private.
   * @param streamOpener   A function that provides a Stream to write to.  It gets called once when
   *            the logger is created, and again whenever the log rolls over to a new file.
   */
  private FileLogger(Functions.Func<FileOutputStream> streamOpener, long rollThreshold) {
    super(dummy, dummy);
    _streamOpener = streamOpener;
    _rollThreshold = Math.max(rollThreshold, 100000);
  }

  // Creates the streams, also used when we roll over to a new file.
  protected void changeStreams() {
    FileOutputStream stream = Ensure.notNull(_streamOpener.run());
    _outputChannel = Ensure.notNull(stream.getChannel());
    PrintStream printStream = new PrintStream(stream, true);
    setStreams(printStream, printStream);
  }

  // Switch to a new file if it's beyond the threshold.
  @Override
  protected void checkStreams() {
    try {
      FileChannel channel = Ensure.notNull(_outputChannel);
      if (channel.size() > _rollThreshold) {
        changeStreams();
      }
    } catch (Exception theException) {
      throw ProgramError.insteadOf(theException);
    }
  }

  // In order to set fields from the base class.
  private static PrintStream dummy = new PrintStream(NullOutputStream.NULL_OUTPUT_STREAM);

  @Nullable
  private FileChannel _outputChannel;
  private final long _rollThreshold;
  private final Functions.Func<FileOutputStream> _streamOpener;

  public static class Tests extends TestBase {
    @Test
    public void testFileLogger() {
      try (TemporaryDirectory dir = TemporaryDirectory.create()) {
        Filename name = dir.slash("theLog");
        FileLogger logger = FileLogger.create(name);
        logger.info("green smelly things");
        assertTrue(name.exists());
      }
    }
  }
}
