package im.common.io;

import im.common.Disposable;
import im.common.ProgramError;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

/**
 * A file opened for reading.
 */
public class FileInput implements Disposable {
  public static FileInput from(Filename file) {
    try {
      return new FileInput(new FileInputStream(file.asFile()));
    } catch (IOException e) {
      throw ProgramError.insteadOf(e);
    }
  }

  private final InputStream _input;

  private FileInput(InputStream input) {
    _input = input;
  }

  @Override
  public void close() {
    IOUtils.closeQuietly(_input);
  }

  /**
   * Copies the rest of the file to the output.
   */
  public void copyTo(OutputStream output) {
    Streams.copy(_input, output);
  }

  /**
   * Skips the given number of bytes, or to the end of the file.
   */
  public void skip(long count) {
    try {
      IOUtils.skip(_input, count);
    } catch (IOException e) {
      throw ProgramError.insteadOf(e);
    }
  }
}
