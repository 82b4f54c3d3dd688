package im.common.io;

import im.common.ProgramError;
import im.common.functions.Actions;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

/**
 * Stream helpers. Text is UTF-8.
 */
public class Streams {
  /**
   * Reads the rest of the stream as text. The stream is left open.
   */
  public static String captureString(InputStream in) {
    try {
      return IOUtils.toString(in, StandardCharsets.UTF_8);
    } catch (IOException e) {
      throw ProgramError.insteadOf(e);
    }
  }

  /**
   * Copies the rest of the input to the output. Neither is closed.
   */
  public static void copy(InputStream in, OutputStream out) {
    try {
      IOUtils.copy(in, out);
    } catch (IOException e) {
      throw ProgramError.insteadOf(e);
    }
  }

  /**
   * What the action prints.
   */
  public static String printToString(Actions.Action1<PrintStream> action) {
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    try (PrintStream out = new PrintStream(buffer, true, StandardCharsets.UTF_8)) {
      action.run(out);
    }
    return buffer.toString(StandardCharsets.UTF_8);
  }
}
